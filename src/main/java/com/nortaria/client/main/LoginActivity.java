/*
 * Shows the login form: department picker, account and password fields, a server-configuration
 * button and an NFC status tip. onCreate fills the form from saved preferences and the GseStatic
 * fields. LoginProc validates the input, stores it in GseStatic and calls LoginClient.Login, which
 * answers through onLoginResult. A successful result saves the settings, loads site data and opens
 * the main screen for the chosen department. An invalid-device result, or a successful return from
 * the configuration screen, leads instead to VerifyActivity. A layout listener hides decorative
 * views while the form frame is shorter than its first measured height.
 */
package com.nortaria.client.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.chrt.MainChrtActivity;
import com.nortaria.client.dispcomm.MainDispTaskActivity;
import com.nortaria.client.disptakecomm.MainTakeCommActivity;
import com.nortaria.client.fngxng.MainDispFngxngActivity;
import com.nortaria.client.mtnc.MainMtncActivity;
import com.nortaria.client.okhttp.LoginClient;
import com.nortaria.client.util.GseUtil;

/**
 * Implementing ILoginListener lets LoginProc pass this activity to LoginClient.Login and receive
 * the outcome in onLoginResult.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, LoginClient.ILoginListener{
    private static final String TAG = "GSETAG";
    /**
     * Matched in onActivityResult to recognise the return from LoginCfgActivity.
     */
    private static final int REQUEST_CODE_SERVERCFG=1;

    private LinearLayout mLayoutFrame;
    private LinearLayout mLayoutDept;
    private EditText mEditWorkID;
    private EditText mEditPassword;
    private TextView mTextDept;
    private PopupMenu mPopupMenuDept;
    private ImageView mImgArrow;
    private TextView mNfcTip;
    private TextView mVersion;
    private LinearLayout mLayoutLogo;
    /**
     * The first height of the form frame seen by the layout listener; 0 means it has not been
     * measured yet.
     */
    private int nLayoutInitHeight=0;
    private ProgressDialog waitDlg;
    /**
     * The checked department item. It stays null when the saved department matches no menu item's
     * order, and then the login button only shows a toast.
     */
    private MenuItem mSelMenuItem=null;
    private Handler mHander= new Handler();
    private boolean isNfcSupport=false;
    /**
     * Compares each new frame height with the first one. If the initial height is 1200 and the
     * frame shrinks to 700, the background becomes a plain colour and the NFC tip and version
     * hide; settings and logo stay because 1200 is not under 760. When the height returns to 1200,
     * everything is shown again.
     */
    private View.OnLayoutChangeListener onLayoutChangeListener=new View.OnLayoutChangeListener() {
        private int nLastHeight=0;
        @Override
        public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
            int nHeight=mLayoutFrame.getHeight();
            // The first callback only records the reference height and changes no views.
            if (nLayoutInitHeight==0)
                nLayoutInitHeight=nHeight;
            else if (nLastHeight!=nHeight){
                nLastHeight=nHeight;
                Log.d(TAG, "onLayoutChange: height="+nHeight);
                if (nHeight== nLayoutInitHeight){
                    findViewById(R.id.LAYOUT_SETTINGS).setVisibility(View.VISIBLE);
                    mLayoutFrame.setBackgroundResource(R.mipmap.login_bg);
                    mLayoutLogo.setVisibility(View.VISIBLE);
                    mNfcTip.setVisibility(View.VISIBLE);
                    mVersion.setVisibility(View.VISIBLE);
                }else {
                    // Only frames whose initial height is under 760 px also hide the settings row
                    // and the logo, to free room on short screens.
                    if (nLayoutInitHeight<760){
                        findViewById(R.id.LAYOUT_SETTINGS).setVisibility(View.GONE);
                        mLayoutLogo.setVisibility(View.GONE);
                    }
                    mLayoutFrame.setBackgroundColor(getResources().getColor(R.color.colorLoginBg));
                    mNfcTip.setVisibility(View.GONE);
                    mVersion.setVisibility(View.GONE);
                }
                // Asks the logo for a new layout 100 ms later, after the visibility changes above
                // have been applied.
                mHander.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLayoutLogo.requestLayout();
                    }
                },100);
            }

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the content draw behind the system bars, so the background fills the whole window.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_login);
        mImgArrow=(ImageView)findViewById(R.id.IMG_ARROWDOWN);
        mVersion=(TextView)findViewById(R.id.TEXT_VERSION);
        mVersion.setText("当前版本："+GseUtil.getVersion(this));
        mLayoutFrame=(LinearLayout)findViewById(R.id.LAYOUT_FRAME);
        mLayoutFrame.addOnLayoutChangeListener(onLayoutChangeListener);
        mNfcTip=(TextView)findViewById(R.id.TEXT_NFC_ENABLETIP);
        mLayoutDept=(LinearLayout)findViewById(R.id.LAYOUT_LOGIN_DEPT);
        mLayoutDept.setOnClickListener(this);
        findViewById(R.id.BTN_LOGIN).setOnClickListener(this);
        mTextDept=(TextView)findViewById(R.id.EDIT_LOGIN_DEPT);
        mEditWorkID=(EditText)findViewById(R.id.EDIT_LOGIN_WORKERID);
        mEditPassword=(EditText)findViewById(R.id.EDIT_LOGIN_PASSWORD);
        mLayoutLogo=(LinearLayout)findViewById(R.id.LAYOUT_LOGO);

        mPopupMenuDept=new PopupMenu(this,mTextDept);
        mPopupMenuDept.getMenuInflater().inflate(R.menu.login_dept,mPopupMenuDept.getMenu());
        mPopupMenuDept.setOnMenuItemClickListener(this);
        findViewById(R.id.BTN_LOGIN_CFG).setOnClickListener(this);
        mPopupMenuDept.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                setArrow(false);
            }
        });

        // Marks the system as not yet in any working state while the login screen is shown.
        GseStatic.systemstatus=GseStatic.SYSSTATUS_INVALID;
        SharedPreferences preferences = getSharedPreferences(GseStatic.STR_SHARED_NAME, Activity.MODE_PRIVATE);
        // The stored department defaults to USER_DEPT_BRIDGE, and the server port to 8008, when
        // nothing has been saved.
        GseStatic.logindept=preferences.getInt(GseStatic.PARAM_USER_DEPT,GseStatic.USER_DEPT_BRIDGE);
        GseStatic.serveraddress=preferences.getString(GseStatic.PARAM_LOGIN_SERVERADDR,"");
        GseStatic.SERVERPORT =preferences.getInt(GseStatic.PARAM_LOGIN_SERVERPORT,8008);
        GseStatic.operatorno=preferences.getString(GseStatic.PARAM_LOGIN_OPERATORNO,"");
        GseStatic.sysdevice_code=preferences.getString(GseStatic.PARAM_DEVICE_VERIFY_CODE,"");
        GseStatic.password=preferences.getString(GseStatic.PARAM_LOGIN_PASSWORD,"");
        GseStatic.telephoneno=preferences.getString(GseStatic.PARAM_LOGIN_TELEPHONE,"");

        // Selects the menu item whose order equals the saved department code; the loop stops at
        // the first match.
        Menu menu=mPopupMenuDept.getMenu();
        for (int i=0;i<menu.size();i++){
            MenuItem menuItem=menu.getItem(i);
            if (menuItem.getOrder()==GseStatic.logindept){
                mSelMenuItem=menuItem;
                menuItem.setChecked(true);
                mTextDept.setText(menuItem.getTitle());
                break;
            }
        }
        // The password field is usually empty, because a successful login deletes the stored
        // password.
        mEditWorkID.setText(GseStatic.operatorno);
        mEditPassword.setText(GseStatic.password);
        GseStatic.jpushalias="";
        Log.d(TAG, "onCreate: LoginActivity");

        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        Log.d(TAG,"onCreate: WelcomeActivity");
        Log.d(TAG,"手机widthPixels ===="+dm.widthPixels);
        Log.d(TAG,"手机heightPixels===="+dm.heightPixels);
        Log.d(TAG,"手机dpi         ===="+dm.densityDpi);
        Log.d(TAG,"手机widthDip    ===="+ GseUtil.px2dip(this,dm.widthPixels));
        Log.d(TAG,"onCreate: getFontSize="+ GseUtil.getFontSize(this));

    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //配置成功之后，需要重新获取设备认证
        if(requestCode==REQUEST_CODE_SERVERCFG&&resultCode==RESULT_OK){
            Intent intent=new Intent(LoginActivity.this,VerifyActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // The login button refuses to proceed until a department item is selected.
        switch (view.getId()){
            case R.id.LAYOUT_LOGIN_DEPT:
                mPopupMenuDept.show();
                setArrow(true);
                break;
            case R.id.BTN_LOGIN:
                if (mSelMenuItem==null)
                    Toast.makeText(this,"请选择部门",Toast.LENGTH_SHORT).show();
                else
                    LoginProc();
                break;
            case R.id.BTN_LOGIN_CFG:
                Intent intent=new Intent(LoginActivity.this,LoginCfgActivity.class);
                startActivityForResult(intent,REQUEST_CODE_SERVERCFG);
                // Slides the configuration screen in from the right, matching the transition in
                // finish.
                LoginActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (mSelMenuItem!=null)
            mSelMenuItem.setChecked(false);
        mSelMenuItem=menuItem;
        mTextDept.setText(menuItem.getTitle());
        menuItem.setChecked(true);
        GseStatic.logindept=menuItem.getOrder();
        return false;
    }

    /**
     * Rotates the arrow about its centre: 180 degrees while the popup is open, and back to 0 when
     * it is dismissed.
     */
    protected void setArrow(boolean isUp) {
        mImgArrow.setPivotX(mImgArrow.getWidth()/2);
        mImgArrow.setPivotY(mImgArrow.getHeight()/2);
        mImgArrow.setRotation(isUp?180:0);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // NFC is checked again on each resume so that turning it on in the system settings updates
        // the tip. When NFC is available and enabled, the tip is set to an empty string.
        isNfcSupport=false;
        NfcAdapter nfcAdapter= NfcAdapter.getDefaultAdapter(getApplicationContext());
        String strShow="";
        if (nfcAdapter==null)                           //设备不支持NFC功能
            strShow="提示：设备不支持NFC，无法进行刷卡操作";
        else if (!nfcAdapter.isEnabled())               //设备未开启NFC功能
            strShow="提示：设备未开启NFC，无法进行刷卡操作";
        else
            isNfcSupport=true;
        mNfcTip.setText(strShow);
    }

    /**
     * Checks the server address, then the account, then the password, and returns at the first
     * empty one. It stores the trimmed values in GseStatic only when all three are present.
     */
    public void LoginProc() {
        if (GseStatic.serveraddress.equals("")){
            Toast.makeText(this,"请设置服务器地址",Toast.LENGTH_SHORT).show();
            return;
        }

        String strText=mEditWorkID.getText().toString().trim();         //获取文本框的用户名
        if (GseUtil.isEmpty(strText)) {
            Toast.makeText(this, "请填写员工账号", Toast.LENGTH_SHORT).show();
            mEditWorkID.requestFocus();
            return;
        }
        String strPassword=mEditPassword.getText().toString().trim();
        if (GseUtil.isEmpty(strPassword)) {
            Toast.makeText(this, "请填写登录密码", Toast.LENGTH_SHORT).show();
            mEditPassword.requestFocus();
            return;
        }
        GseStatic.operatorno=strText;
        GseStatic.password=strPassword;

        // The progress dialog stays open until onLoginResult dismisses it in every branch, or
        // until loadFlsite finishes.
        waitDlg=ProgressDialog.show(this,"请稍候","正在登录..");
        GseUtil.hideInput(LoginActivity.this);
        LoginClient.Login(this);
    }

    @Override
    public void onLoginResult(int code,int deptid) {
        // On success, builds the push alias from the airport code, which the login client is
        // expected to have set.
        if (code==LoginClient.ERROR_CODE_CONNSERVICE_SUCCESS){
            if (GseUtil.isEmpty(GseStatic.airportcode))
                GseStatic.jpushalias=GseStatic.operatorno;
            else
                GseStatic.jpushalias=GseStatic.airportcode+"_"+GseStatic.operatorno;
            SharedPreferences preferences = getSharedPreferences(GseStatic.STR_SHARED_NAME, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor=preferences.edit();
            editor.putInt(GseStatic.PARAM_USER_DEPT,GseStatic.logindept);
            editor.putString(GseStatic.PARAM_LOGIN_OPERATORNO,GseStatic.operatorno);
            editor.putBoolean(GseStatic.PARAM_CONNECT_WWW,GseStatic.isUseJpush);
            // Saves the department, the account and the push flag, but removes the password, so
            // the next start shows an empty password field.
            editor.remove(GseStatic.PARAM_LOGIN_PASSWORD);
            editor.commit();
            waitDlg.setMessage("加载数据..");
            // The main screen opens only after site data has loaded. The activity received as
            // context is then finished.
            GseUtil.loadFlsite(new GseUtil.OnLoadFlsListener() {
                @Override
                public void onLoadFinished(final Context context) {
                    waitDlg.dismiss();
                    Log.d(TAG, "onLoadFinished: GseStatic.logindept="+ GseStatic.logindept);
                    // Chooses the main screen by department code. A code with no case, such as
                    // USER_DEPT_UNKNOWN, opens nothing, but the login screen is still finished.
                    switch (GseStatic.logindept){
                        case GseStatic.USER_DEPT_BRIDGE:
                        case GseStatic.USER_DEPT_DEVICE:
                            startActivity(new Intent(context,MainDispTaskActivity.class));
                            break;
                        case GseStatic.USER_DEPT_WHEELC:
                            Log.d(TAG, "onLoadFinished: USER_DEPT_WHEELC!!!");
                            startActivity(new Intent(context,MainDispTaskActivity.class));
                            break;
                        case GseStatic.USER_DEPT_MAINTAIN:
                            startActivity(new Intent(context,MainMtncActivity.class));
                            break;
                        case GseStatic.USER_DEPT_FNGXNG:
                            startActivity(new Intent(context,MainDispFngxngActivity.class));
                            break;
                        case GseStatic.USER_DEPT_KETICH:
                        case GseStatic.USER_DEPT_PASSRV:
                        case GseStatic.USER_DEPT_QWLCAR:
                        case GseStatic.USER_DEPT_CLEANS:
                        case GseStatic.USER_DEPT_ICEWIP:
                            startActivity(new Intent(context,MainTakeCommActivity.class));
                            break;
                        case GseStatic.USER_DEPT_SCHEDALL:
                            startActivity(new Intent(context,MainChrtActivity.class));
                            break;
                    }
                    ((Activity)context).finish();
                }
            },LoginActivity.this);
        }
        else if (code==LoginClient.ERROR_CODE_DEVICE_INVALID){
            // Offers re-verification. Confirming resets the saved verify status to NONE and opens
            // VerifyActivity; cancelling leaves the user on the form.
            waitDlg.dismiss();
            AlertDialog errorDialog= new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_dialog_warning)
                    .setTitle("错误")
                    .setMessage("设备权限错误，请重新申请验证！")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //设备权限错误，需要申请认证
                            dialogInterface.dismiss();
                            SharedPreferences preferences = LoginActivity.this.getSharedPreferences(GseStatic.STR_SHARED_NAME, Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt(GseStatic.PARAM_DEVICE_VERIFY_STATUS, GseStatic.VERIFY_STATUS_NONE);
                            editor.commit();
                            Intent it=new Intent(LoginActivity.this,VerifyActivity.class);
                            startActivity(it);
                            LoginActivity.this.finish();
                        }
                    })
                    .setNegativeButton("取消",null).show();
            // Styles the dialog after show(), once it exists on screen.
            GseUtil.setAlertDialog(LoginActivity.this,errorDialog, 14, R.color.colorError);
        }
        else if (code==LoginClient.ERROR_CODE_AIRPORTCODE_INVALID) {
            // Clears the alias so that a failed attempt leaves no value for later code to use.
            waitDlg.dismiss();
            GseStatic.jpushalias="";
            Toast.makeText(LoginActivity.this,"机场码异常",Toast.LENGTH_SHORT).show();
        }
        else{
            waitDlg.dismiss();
            GseStatic.jpushalias="";
            Toast.makeText(LoginActivity.this,"登录失败#"+code,Toast.LENGTH_SHORT).show();
            return;
        }

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
