/*
 * Detail screen for one flight. onCreate reads the FlightInfo stored under "FLIGHT_OBJ", copies
 * its fields into a ChargeParam and a TaskInfo, and shows a ChargeFragment built from both as the
 * only tab of a ViewPager linked to a TabLayout. The title-bar left button and finish close the
 * screen with the reverse of the slide used to open it.
 */
package com.nortaria.client.disptakecomm;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.nortaria.client.cgo.R;
import com.nortaria.client.charge.ChargeFragment;
import com.nortaria.client.charge.ChargeParam;
import com.nortaria.client.comm.FlightInfo;
import com.nortaria.client.dispcomm.TaskInfo;
import com.nortaria.client.util.CommonFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

public class TakeChargeActivity extends AppCompatActivity {
    private static final String TAG = "GSETAG";
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    protected List<String> mTitleList = new ArrayList<>();
    protected List<Fragment> mFragmentList = new ArrayList<>();

    private ChargeFragment mChargeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 布局延伸到状态栏下方，保持布局稳定
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_take_charge);

        Toolbar toolbar = (Toolbar) findViewById(R.id.SYSTEM_TOOLBAR);
        setSupportActionBar(toolbar);

        findViewById(R.id.BTN_SYS_TITLE_LEFT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mTabLayout = (TabLayout) findViewById(R.id.TABLAYOUT_DISP_DETAIL);
        mViewPager = (ViewPager) findViewById(R.id.VIEWPAGER_DISP_DETAIL);

        mTabLayout.setupWithViewPager(mViewPager);
        // The extra must be present, because every field below is read from this object.
        FlightInfo f = (FlightInfo) getIntent().getSerializableExtra("FLIGHT_OBJ");
        ChargeParam p = new ChargeParam();
        // ChargeParam stores the stand as strFlsite and the in and out times as arrival and leave
        // times.
        p.nCmbID = f.nCmbID;
        p.strFlsite = f.strFlightSite;
        p.strFlightNoIn = f.strFlightNoIn;
        p.strFlightNoOu = f.strFlightNoOu;
        p.strFStateIn = f.strFStateIn;
        p.strFStateOu = f.strFStateOu;
        p.nFlsiteType = f.nFlightSiteType;
        p.strArrvTime = f.strTimeIn;
        p.strLeavTime = f.strTimeOu;
        // TaskInfo holds the same flight for the task view and adds the route, craft type, craft
        // number and stand name.
        TaskInfo ti = new TaskInfo();
        ti.nCmbID = f.nCmbID;
        ti.strFlightNoIn = f.strFlightNoIn;
        ti.strFlightNoOu = f.strFlightNoOu;
        ti.strFStateIn = f.strFStateIn;
        ti.strFStateOu = f.strFStateOu;
        ti.strTimeIn = f.strTimeIn;
        ti.strTimeOu = f.strTimeOu;
        ti.strAirLine = f.strAirLine;
        ti.strPlaneType = f.strPlaneType;
        ti.strPlaneNo = f.strPlaneNo;
        ti.strFlightSite = f.strFlightSite;

        // Titles and fragments are paired by index, so each title must be added together with its
        // fragment.
        mTitleList.add("收费信息");
        mChargeFragment = ChargeFragment.newInstance(ti, p);
        mFragmentList.add(mChargeFragment);

        mViewPager.setAdapter(new CommonFragmentAdapter(getSupportFragmentManager(), mFragmentList, mTitleList));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        super.finish();

        // Called after super.finish so the slide-back animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
