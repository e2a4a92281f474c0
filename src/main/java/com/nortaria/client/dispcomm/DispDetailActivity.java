/*
 * Base screen for one dispatch task, built as a tabbed ViewPager. Subclasses add pages and titles
 * to mFragmentList and mTitleList in onCreate after calling super, and must also set
 * mDetailFragment. The adapter is attached in onPostCreate, so the lists are complete by then. The
 * task and element arrive as serializable intent extras and configure an NfcHelper that listens
 * only while the activity is resumed and an element is present. Selecting the first tab starts
 * card locating in the detail fragment, and any other tab stops it.
 */
package com.nortaria.client.dispcomm;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.nortaria.client.cgo.R;
import com.nortaria.client.charge.ChargeFragment;
import com.nortaria.client.util.CommonFragmentAdapter;
import com.nortaria.client.util.NfcHelper;

import java.util.ArrayList;
import java.util.List;

public class DispDetailActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {
    public static final String TAG = "GSETAG";
    public static final int REQUEST_CODE = 0;

    protected TaskInfo mTaskInfo =null;
    protected TaskElem mTaskElem=null;

    protected int nSignStatus=0;
    protected DispDetailFragment mDetailFragment;
    protected ChargeFragment mChargeFragment;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    protected List<String> mTitleList = new ArrayList<>();
    protected List<Fragment> mFragmentList = new ArrayList<>();

    protected NfcHelper mNfcHelper=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout extend under the status bar while keeping its insets stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        setContentView(R.layout.activity_disp_detail);
        Toolbar toolbar = findViewById(R.id.SYSTEM_TOOLBAR);
        setSupportActionBar(toolbar);

        //ViewPager导航
        mTabLayout = findViewById(R.id.TABLAYOUT_DISP_DETAIL);
        mViewPager = findViewById(R.id.VIEWPAGER_DISP_DETAIL);

        // Tabs stay empty until the adapter is set in onPostCreate; the TabLayout then builds them
        // from the adapter's titles.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.addOnTabSelectedListener(this);

        findViewById(R.id.BTN_SYS_TITLE_LEFT).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                finish();
            }
        });

        mNfcHelper = new NfcHelper(this, NfcHelper.NFC_TYPE_TASK);

        mTaskInfo = (TaskInfo) getIntent().getSerializableExtra("DISP_TASKINFO_OBJ");
        mTaskElem = (TaskElem) getIntent().getSerializableExtra("DISP_TASKELEM_OBJ");
        if(mTaskInfo != null) {
            nSignStatus = mTaskInfo.getSignStatus();
            // NFC parameters are set only when both extras are present; the combined ID is passed
            // as a string.
            if(mTaskElem != null)
                mNfcHelper.setNfcParams(""+mTaskInfo.nCmbID, mTaskElem.nTaskID);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Result code 0, the same value as RESULT_CANCELED, is set in advance, so the caller gets
        // it unless something later changes it.
        setResult(REQUEST_CODE);

        mViewPager.setAdapter(new CommonFragmentAdapter(getSupportFragmentManager(), mFragmentList, mTitleList));
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Log.d(TAG, "onTabSelected: tab.getPosition()="+tab.getPosition());

        // Locating needs both the task and the element; without them, switching to the first tab
        // does nothing.
        if(tab.getPosition() == 0) {
            if(mTaskInfo != null && mTaskElem != null)
                mDetailFragment.startLocateCard(mTaskInfo, mTaskElem);
        }
        else
            mDetailFragment.stopLocateCard();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // New intents delivered to this running activity are handed to the NFC helper.
        mNfcHelper.setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mTaskElem != null) {
            mNfcHelper.startListener();
            mNfcHelper.recvNfc();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopped every time, even when onResume never started it.
        mNfcHelper.stopListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
    }
}
