/*
 * Shows one fault as two tabs in a ViewPager, fault details and repair history, each a fragment
 * that reads the same FAULT_INFO_OBJ extra from this activity's intent. The title bar's left
 * button closes the screen. Its right button opens a popup menu whose add-solution item starts
 * FaultSoluAddActivity with the fault's event ID, its bridge and the current operator number.
 * Opening and closing use horizontal slide animations.
 */
package com.nortaria.client.mtnc;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.nortaria.client.cgo.R;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.util.CommonFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

public class FaultDetailActivity extends AppCompatActivity implements
        TabLayout.OnTabSelectedListener,
        View.OnClickListener,
        PopupMenu.OnMenuItemClickListener{

    public static final int REQUEST_CODE = 0;

    /**
     * Read from the intent at the end of onCreate; onMenuItemClick dereferences it, so the intent
     * has to carry the extra.
     */
    private FaultInfo mFaultInfo = null;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private PopupMenu mSysPopupMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_fault_detail);
        setSupportActionBar((Toolbar)findViewById(R.id.SYSTEM_TOOLBAR));

        mTabLayout = (TabLayout) findViewById(R.id.TABLAYOUT_FAULT_DETAIL);
        mViewPager = (ViewPager) findViewById(R.id.VIEWPAGER_FAULT_DETAIL);

        // Titles and fragments are paired by position, so the first title labels the detail
        // fragment and the second the history fragment.
        List<String> titles = new ArrayList<String>();
        titles.add("故障详情");
        titles.add("维修历史");
        List<Fragment> fragmentLst = new ArrayList<Fragment>();
        fragmentLst.add(FaultDetailFragment.newInstance());
        fragmentLst.add(FaultHistoryFragment.newInstance());
        mViewPager.setAdapter(new CommonFragmentAdapter(getSupportFragmentManager(), fragmentLst, titles));
        // setupWithViewPager builds the tabs from the pager adapter's page titles and keeps tab
        // and page selection in step.
        mTabLayout.setupWithViewPager(mViewPager);

        mTabLayout.addOnTabSelectedListener(this);

        findViewById(R.id.BTN_SYS_TITLE_LEFT).setOnClickListener(this);
        // The default result is 0, the same value as RESULT_CANCELED.
        setResult(REQUEST_CODE);

        ImageButton btnMenu = (ImageButton)findViewById(R.id.BTN_SYS_TITLE_RIGHT);
        btnMenu.setOnClickListener(this);
        // The menu is built once and anchored to the right title button; onClick only shows it.
        mSysPopupMenu = new PopupMenu(this, btnMenu);
        mSysPopupMenu.getMenuInflater().inflate(R.menu.sysmenu_mtnc_detail, mSysPopupMenu.getMenu());
        mSysPopupMenu.setOnMenuItemClickListener(this);

        mFaultInfo = (FaultInfo)getIntent().getSerializableExtra("FAULT_INFO_OBJ");
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if(item.getItemId() == R.id.action_addsolution) {
            Intent intent = new Intent(this, FaultSoluAddActivity.class);
            // These three extras are everything the add-solution screen receives; the operator
            // number comes from the global GseStatic, not from the fault.
            intent.putExtra("EVENTID", mFaultInfo.strEventID);
            intent.putExtra("OPERNO", GseStatic.operatorno);
            intent.putExtra("BRIDGE", mFaultInfo.strBridge);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }

        // false is returned for every item, whether or not it was handled.
        return false;
    }


    /**
     * Left empty because the pager, wired by setupWithViewPager, already switches pages on tab
     * taps.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.BTN_SYS_TITLE_LEFT){
            finish();
        }else if(v.getId() == R.id.BTN_SYS_TITLE_RIGHT){
            mSysPopupMenu.show();
        }
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }


}
