/*
 * Hosts the logged-in main screen: a ViewPager of three tab fragments held in mMainFragments and
 * switched through the bottom navigation fragment, a start drawer for app-level actions, and an
 * end drawer holding a FlightRightNavFragment. onCreate builds the views and fragments.
 * onPostCreate starts NetService, the optional push and socket services and a delayed version
 * check, and onDestroy stops them and releases the wake lock. Tab selection and the activity's
 * pause and resume are forwarded to MainFragment, so only the selected tab counts as resumed.
 * Logout and exit both send an unregister request and then finish; logout also returns to
 * LoginActivity.
 */
package com.nortaria.client.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.nortaria.client.cgo.R;
import com.nortaria.client.comm.FlightRightNavFragment;
import com.nortaria.client.comm.MainFligFragment;
import com.nortaria.client.comm.MainMessFragment;
import com.nortaria.client.comm.MainPersFragment;
import com.nortaria.client.comm.MessgInfo;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.NetService;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.receiver.AliasHelper;
import com.nortaria.client.receiver.SockRecvService;
import com.nortaria.client.util.GseAlarm;
import com.nortaria.client.util.GseUtil;
import com.nortaria.client.util.ShowVerUpdateDlg;
import com.nortaria.client.util.VerHelper;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends RecvActivity implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener, BottomNavFragment.OnNavSelectedListener{

    public static final String TAG = "GSETAG";
    /**
     * Static, so it outlives this activity instance: while it holds an update, a newly created
     * MainActivity skips the version check in onPostCreate until the 15-minute timer or
     * onNoUpdateAvailable clears it.
     */
    public static VerHelper.VerBean mVerBean = null;

    private DrawerLayout mDrawerLayout;
    private LinearLayout mLayoutRightNav;

    protected ImageButton mBtnSysLeft,mBtnSysRight;
    protected TextView mTxtTitle;
    private LinearLayout mLayoutConnection;
    private ImageButton mBtnConnClose;
    protected ViewPager mMainViewPager;

    protected MainFragment mFragmentMain = null;
    protected MainFligFragment mFragmentFlig = null;
    protected MainMessFragment mFragmentMess = null;
    protected MainPersFragment mFragmentPers = null;

    protected MainFragment mMainFragSelected = null;

    protected List<MainFragment> mMainFragments;
    /**
     * Index last chosen through onNavSelectedChange; it must be a valid position in
     * mMainFragments, which is 0 to 2 with the three tabs added in onCreate.
     */
    protected int nFragmentSelectedIndex = 0;

    protected BottomNavFragment mBottomNavFragment = null;
    private PopupMenu mSysPopupMenu;

    private FlightRightNavFragment mSiteFavFragment;

    protected ProgressDialog waitDlg = null;

    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Checked by checkPermission; here it holds only NFC.
     */
    private String[] permissions = new String[]{
            Manifest.permission.NFC};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //布局延伸到状态栏
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_main);

        //设置toolbar
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.SYSTEM_TOOLBAR);
        this.setSupportActionBar(toolbar);

        //禁止待机
        mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MainActivity.class.getName());
        mWakeLock.acquire();

        //读取本地缓存
        SharedPreferences sp = this.getSharedPreferences("CLIENTSHARED",MODE_PRIVATE);
        // Both alarm settings are copied into GseStatic once per creation and default to enabled
        // when they were never saved.
        GseStatic.isVibrateEnabled = sp.getBoolean("PARAM_VIBRATEENABLED",true);
        GseStatic.isAlarmSoundEnabled = sp.getBoolean("PARAM_ALARMSOUNDENABLED",true);

        //初始化标题控件
        mBtnSysLeft = (ImageButton) this.findViewById(R.id.BTN_SYS_TITLE_LEFT);
        mBtnSysRight= (ImageButton)this.findViewById(R.id.BTN_SYS_TITLE_RIGHT);
        mTxtTitle = (TextView)this.findViewById(R.id.TEXT_SYS_TITLE_TEXT);
        mLayoutConnection = (LinearLayout)this.findViewById(R.id.LAYOUT_CONNECT_STATUS);
        mLayoutConnection.setVisibility(View.GONE);
        mBtnConnClose = (ImageButton)this.findViewById(R.id.IMGBTN_CONN_CLOSE);
        mBtnSysLeft.setOnClickListener(this);
        mBtnSysRight.setOnClickListener(this);
        mBtnConnClose.setOnClickListener(this);

        //设置drawlayout 并初始化抽屉
        mDrawerLayout = (DrawerLayout)findViewById(R.id.DRAWER_LAYOUT_MAIN);
        NavigationView navView = (NavigationView)this.findViewById(R.id.NAV_VIEW_MAIN);
        navView.setNavigationItemSelectedListener(this);

        //初始化MainViewPager
        mMainViewPager = (ViewPager) this.findViewById(R.id.VIEWPAGER_MAIN);
        // A limit of 4 covers every page of the three tabs, so none of them is destroyed when
        // scrolled off screen.
        mMainViewPager.setOffscreenPageLimit(4);
        mFragmentFlig = new MainFligFragment();
        mFragmentMess = new MainMessFragment();
        mFragmentPers = new MainPersFragment();
        // Order matters: the index given to onNavSelectedChange is used directly as a position
        // here, so 0 is mFragmentFlig, 1 is mFragmentMess and 2 is mFragmentPers.
        mMainFragments = new ArrayList<MainFragment>();
        mMainFragments.add(mFragmentFlig);
        mMainFragments.add(mFragmentMess);
        mMainFragments.add(mFragmentPers);

        mSiteFavFragment = FlightRightNavFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.LAYOUT_RIGHT_NAV_CONTENT, mSiteFavFragment);
        transaction.commit();

        //初始化Drawlayout右侧选择层
        mLayoutRightNav = (LinearLayout)this.findViewById(R.id.LAYOUT_RIGHT_NAV_CONTENT);
        //设置Layout宽度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        DrawerLayout.LayoutParams lp = (android.support.v4.widget.DrawerLayout.LayoutParams) mLayoutRightNav.getLayoutParams();
        // Multiplying before dividing keeps integer division from truncating early: a
        // 1080-pixel-wide screen gives 1080 * 4 / 5 = 864 pixels for the end drawer.
        lp.width = dm.widthPixels * 4 / 5;
        mLayoutRightNav.setLayoutParams(lp);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        //网络服务开启
        NetService.isServiceRunnable = true;
        Intent netService = new Intent(MainActivity.this,NetService.class);
        this.startService(netService);

        // mFragmentMain must be assigned by this point, otherwise this dereferences null. The call
        // marks that fragment as selected and resumed without going through onNavSelectedChange.
        mFragmentMain.initSelected();
        mSiteFavFragment.initOrg(GseStatic.mOrgList);

        if(GseStatic.isUseJpush) {
            Log.d(TAG, "onPostCreate: UseJpush...");
            JPushInterface.init(this);
            JPushInterface.resumePush(getApplicationContext());
            AliasHelper.registerPush(getApplicationContext());
        }
        if(GseStatic.isUseLngcn) {
            // The socket receiver service starts 2000 ms after this point rather than immediately.
            // Its flag is set just before startService, as for NetService.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onPostCreate: UseLngcn...");
                    //Socket数据接收服务
                    SockRecvService.isServiceRunnable = true;
                    Intent sockService = new Intent(MainActivity.this, SockRecvService.class);
                    startService(sockService);
                }
            },2000);
        }
        // The update check is delayed 2000 ms and is skipped while an earlier instance's result
        // still sits in the static mVerBean.
        if(mVerBean==null){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initVersion();
                }
            },2000);

        }
        // After 1000*60*15 = 900000 ms (15 minutes) the cached update info is dropped, so the next
        // MainActivity created after that checks again.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mVerBean = null;
            }
        },1000*60*15);
    }

    /**
     * Asks VerHelper for the version status. An available update is cached in mVerBean and shown
     * through ShowVerUpdateDlg; a "no update" result clears the cache.
     */
    protected void initVersion(){
        VerHelper.version(this, new VerHelper.OnVerResult() {
            @Override
            public void onNoUpdateAvailable() {
                mVerBean = null;
            }

            @Override
            public void onUpdateAvailable(VerHelper.VerBean verBean) {
                Log.d(TAG, "[MainActivity] onUpdateAvailable...");
                mVerBean = verBean;
                ShowVerUpdateDlg.instance().show(MainActivity.this, verBean);
            }
        });
    }

    /**
     * Requests again whenever a permission in the field list is still missing. It passes the array
     * given to this callback, which shadows the field of the same name.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!checkPermission()) {
            ActivityCompat.requestPermissions(this, permissions, 0);
        }
    }

    /**
     * Returns false at the first listed permission that is not granted, and true when all are
     * granted or the list is empty.
     */
    private boolean checkPermission() {
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }


    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.BTN_SYS_TITLE_LEFT) {
            mDrawerLayout.openDrawer(Gravity.START);
        } else if(view.getId()==R.id.BTN_SYS_TITLE_RIGHT) {
            // The popup exists only after setSysMenu has been called, so before that the right
            // button does nothing.
            if(mSysPopupMenu!=null) mSysPopupMenu.show();
        } else if(view.getId()==R.id.IMGBTN_CONN_CLOSE) {
            mLayoutConnection.setVisibility(View.GONE);
        }
    }

        /**
         * Closes the start drawer first for every item. Logout and exit each ask for confirmation
         * and then call logout with false or true. Returning false leaves the tapped item
         * unhighlighted in the NavigationView.
         */
        @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        mDrawerLayout.closeDrawer(Gravity.START);
        if(item.getItemId()==R.id.nav_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            this.startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } else if(item.getItemId()==R.id.nav_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            this.startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } else if(item.getItemId()==R.id.nav_password) {
            Intent intent = new Intent(this, PasswordActivity.class);
            this.startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } else if(item.getItemId()==R.id.nav_logout) {
            AlertDialog alertDialog1 = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_menu_help).setTitle("提示")
                    .setMessage("确定要退出登录吗")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            logout(false);
                        }
                    }).setNegativeButton("取消", null).show();
        } else if(item.getItemId()==R.id.nav_exit) {
            AlertDialog alertDialog1 = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_menu_help).setTitle("提示")
                    .setMessage("确定要退出程序吗")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            logout(true);
                        }
                    }).setNegativeButton("取消", null).show();
        }
        return false;
    }

    @Override
    public void onNavSelectedChange(int index) {
        // Moves the pager first, then deselects the previous fragment before selecting the new
        // one. Deselecting also clears the previous fragment's resumed flag through
        // MainFragment.setResume. An index outside mMainFragments makes get throw
        // IndexOutOfBoundsException.
        mMainViewPager.setCurrentItem(index);
        nFragmentSelectedIndex = index;
        MainFragment selectedFrag = mMainFragments.get(index);
        if(mMainFragSelected!=null) mMainFragSelected.onMainFragmentSelected(false);
        selectedFrag.onMainFragmentSelected(true);
        mMainFragSelected = selectedFrag;

        GseUtil.hideInput(this);
    }

    /**
     * Must run before onResume or setMessgUnread, because both dereference mBottomNavFragment. The
     * two int arguments go unchanged to BottomNavFragment.newInstance, and the label also becomes
     * the title.
     */
    public void initLayout(int navMainNor,int navMainAct,String label) {
        mBottomNavFragment = BottomNavFragment.newInstance(navMainNor, navMainAct, label);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.LAYOUT_BOTTOM_NAV,mBottomNavFragment);
        transaction.commit();
        setSysTitle(label);
    }

    public void setSysTitle(String title) {
        mTxtTitle.setText(title);
    }

    public void showSysBtnRight(boolean hasBtn) {
        mBtnSysRight.setVisibility(hasBtn?View.VISIBLE:View.INVISIBLE);
    }
    /**
     * Each call builds a new PopupMenu anchored on the right title button and replaces the
     * previous one. The button is made visible here, and showSysBtnRight can hide it again.
     */
    public void setSysMenu(int menu,PopupMenu.OnMenuItemClickListener listener) {
        mBtnSysRight.setVisibility(View.VISIBLE);
        mSysPopupMenu = new PopupMenu(this,mBtnSysRight);
        mSysPopupMenu.getMenuInflater().inflate(menu,mSysPopupMenu.getMenu());
        mSysPopupMenu.setOnMenuItemClickListener(listener);
    }

    public void setMessgUnread(boolean isUnread) {
        mBottomNavFragment.setMsgUnread(isUnread);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // MainFragment.setResume ANDs the value with the selection flag, so pausing clears every
        // tab while resuming marks only the selected tab.
        for(MainFragment frag:mMainFragments) {
            frag.setResume(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GseStatic.systemstatus = GseStatic.SYSSTATUS_MAIN;
        for(MainFragment frag:mMainFragments) {
            frag.setResume(true);
        }
        // Restores the unread badge if the message fragment still flags unread messages.
        if(mFragmentMess.isShowUnread) {
            mBottomNavFragment.setMsgUnread(true);
        }
        GseUtil.hideInput(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each service's running flag is cleared before its stopService call, mirroring the start
        // sequence in onPostCreate.
        NetService.isServiceRunnable = false;
        Intent netService = new Intent(MainActivity.this,NetService.class);
        this.stopService(netService);

        if(GseStatic.isUseJpush) {
            AliasHelper.deletePushReg();
            JPushInterface.stopPush(getApplicationContext());
        }
        if(GseStatic.isUseLngcn) {
            //Socket数据接收服务
            SockRecvService.isServiceRunnable = false;
            Intent sockService = new Intent(MainActivity.this, SockRecvService.class);
            this.stopService(sockService);
        }

        GseStatic.systemstatus = GseStatic.SYSSTATUS_INVALID;

        GseAlarm.stop();
        if(waitDlg!=null) waitDlg.dismiss();

        //解除待机
        if(mWakeLock!=null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * True for 2000 ms after a first back press; a second press in that window sends the task to
     * the background instead of finishing the activity.
     */
    private boolean exitEnabled = false;
    @Override
    public void onBackPressed() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                exitEnabled = false;
            }
        };

        if(exitEnabled) {
            Handler mhandler = new Handler();
            mhandler.removeCallbacks(runnable);
            this.moveTaskToBack(true);
        } else {
            exitEnabled = true;
            Toast.makeText(this,"再按一次程序后台运行", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(runnable,2000);
        }
    }


    /**
     * Sends the unregister command with GseStatic.operatorno and handles success and failure
     * identically, so leaving never depends on the server accepting the request. Each callback
     * casts its obj argument to Activity; this activity is passed as the last argument to
     * CommonOkHttpClient.get. With isExit false the login screen starts before the activity
     * finishes; with isExit true the activity only finishes.
     */
    public void logout(final boolean isExit) {

        // The dialog is created once and reused; only its message changes between logout and exit.
        if(waitDlg==null) {
            waitDlg = new ProgressDialog(this);
            waitDlg.setTitle("请稍候");
        }
        if(isExit) {
            waitDlg.setMessage("正在退出程序..");
        } else {
            waitDlg.setMessage("正在退出登录..");
        }
        waitDlg.show();

        RequestParams params = new RequestParams();
        params.put("cmd",Cmd.STR_CMD_UNREGISTER);
        params.put("operatorno",GseStatic.operatorno);
        CommonOkHttpClient.get(params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj,Object obj) {
                waitDlg.dismiss();
                if(!isExit) {
                    MainActivity.this.startActivity(new Intent((Activity)obj,LoginActivity.class));
                }
                ((Activity)obj).finish();
                MainActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }

            @Override
            public void onFailure(Object reasonObj,Object obj) {
                waitDlg.dismiss();
                if(!isExit) {
                    MainActivity.this.startActivity(new Intent((Activity)obj,LoginActivity.class));
                }
                ((Activity)obj).finish();
                MainActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        },this);

    }

    @Override
    public void onJPushReceive(Context context, Intent intent) {
        super.onJPushReceive(context, intent);

        // A flight message passes its MESSAGE_JPUSH extra to mFragmentFlig. A connection change
        // shows the banner only while disconnected and broadcasts a system message saying the
        // connection was established or broken.
        if("com.nortaria.client.MESSAGE_RECEIVED_ACTION_JPUSH".equals(intent.getAction())) {
            String flightno = intent.getStringExtra("MESSAGE_JPUSH");
            mFragmentFlig.jpushReveiver(flightno);
        } else if("com.nortaria.client.MESSAGE_ACTION_JPUSH_CONNECT".equals(intent.getAction())) {
            boolean isConnect = intent.getBooleanExtra("KEY_MESSAGE_CONNECT",false);
            mLayoutConnection.setVisibility(isConnect?View.GONE:View.VISIBLE);
            MessgInfo messgObj = new MessgInfo("系统消息","连接已"+(isConnect?"建立":"断开"));
            Intent messgIntent = new Intent("com.nortaria.client.MESSAGE_RECEIVED_ACTION_MESSAGE");
            Bundle bundle = new Bundle();
            bundle.putSerializable("MESSAGE_MESSAGE_OBJ",messgObj);
            messgIntent.putExtras(bundle);
            sendBroadcast(messgIntent);
        }

    }

    /**
     * Sets the data and listener before opening, so the drawer shows content for whose and reports
     * interactions to the listener the caller supplies.
     */
    public void openRightNav(String whose,FlightRightNavFragment.OnFragmentInteractionListener listener) {
        mSiteFavFragment.setData(whose);
        mSiteFavFragment.setOnFragmentListener(listener);
        mDrawerLayout.openDrawer(mLayoutRightNav);
    }

    /**
     * Closes every open drawer, the start drawer included, not just the end one.
     */
    public void closeRightNav() {
        mDrawerLayout.closeDrawers();
    }
}
