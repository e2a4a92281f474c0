/*
 * Gates the app on device verification. It asks the server for this device's verification status
 * and then shows either a status page or a registration form. The form collects airport,
 * department and phone number, and can be guarded by a six-digit SMS code that is generated on the
 * device and sent through an HTTP SMS service. It also attaches a position from the Baidu location
 * client. getVerify drives the flow: it runs after creation, when refresh is tapped, and when the
 * server settings screen returns OK. A status of 0 starts location updates, whose listener fills
 * the fields that submitVerify later posts, and each resolved status is stored in
 * GseStatic.sysdevice_status and in the CLIENTSHARED preferences.
 */
package com.nortaria.client.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.nortaria.client.cgo.R;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.util.GseUtil;
import com.nortaria.client.util.NetUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// 设备验证
public class VerifyActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "GSETAG";
    /**
     * Request code for ServerCfgActivity; onActivityResult re-runs getVerify only when this code
     * comes back with RESULT_OK.
     */
    private static final int REQUEST_CODE_SERVERCFG = 1;

    /**
     * The waiting/status panel and the registration form are shown one at a time; getVerify and
     * submitVerify switch between them.
     */
    private LinearLayout mLayoutWait;
    private LinearLayout mLayoutForm;
    private ImageView mImgStatus;
    private TextView mTextVerify;
    private Button mBtnRefresh;

    private EditText mEditAirport;
    private EditText mEditDept;
    private EditText mEditTel;
    private EditText mEditCheckCode;
    private Button mBtnGetCode;

	/**
	 * One progress dialog shared by the status query and the submit; each network callback and
	 * onDestroy dismisses it.
	 */
	private ProgressDialog waitDlg = null;
    /**
     * Created with the activity on the main thread, so runnables posted to it, including those
     * posted from the SMS worker thread, run on the UI thread.
     */
    private Handler mHandler = new Handler();

    private String strTelNo = "";//登录手机号码
    /**
     * submitVerify accepts a typed code only when it equals strCheckGenerated and the phone field
     * still equals strCheckTelNo, so changing the number after requesting a code fails the check.
     */
    private String strCheckGenerated = "";
    private String strCheckTelNo = "";//验证码发送的手机号码
    /**
     * Countdown shown on the get-code button: a positive value keeps the button disabled, 0
     * re-enables it, and -1 is set by the SMS thread to signal a failed send.
     */
    private int nTimeTick = 60;
    private LinearLayout mLayoutCheckcode;

    private LocationClient mLocClient;
    private TextView mTextLocation;
    private int nLocateCount = 0;

    /**
     * Holds the last fix from parseLocation; coordinates and address are overwritten by every fix,
     * while isLocationSuccess is true only when the last one had country, province and city.
     */
    private boolean isLocationSuccess = false;
    private double mLng = 0;
    private double mLat = 0;
    private String strCounty = "";
    private String strProvince = "";
    private String strCity = "";
    /**
     * Set by the reachability probe in onCreate; when true, the check-code row is visible and
     * submitVerify demands a matching code.
     */
    private boolean isNeedCheckcode = false;

    /**
     * Binds views, loads the server address and port (default 8008) from preferences into
     * GseStatic, shows the waiting panel, and configures the location client without starting it;
     * location starts only when getVerify finds the device unverified.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_verify);

        // 获得ToolBar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.SYSTEM_TOOLBAR);

        this.setSupportActionBar(mToolbar);
		waitDlg = new ProgressDialog(this);
		waitDlg.setTitle("请稍候");

        mLayoutWait = (LinearLayout) findViewById(R.id.LAYOUT_VERIFY_WAITING);
        mLayoutForm = (LinearLayout) findViewById(R.id.LAYOUT_VERIFY_FORM);
        mImgStatus = (ImageView) findViewById(R.id.IMG_VERIFY_STATUS);
        mTextVerify = (TextView) findViewById(R.id.TEXT_VERIFY_STATUS);
        mBtnRefresh = (Button) findViewById(R.id.BUTTON_VERIFY_REFRESH);

        mEditAirport = (EditText) findViewById(R.id.EDIT_VERIFY_AIRPORTNAME);
        mEditDept = (EditText) findViewById(R.id.EDIT_VERIFY_DEPT);
        mEditTel = (EditText) findViewById(R.id.EDIT_VERIFY_TELNO);
        mBtnGetCode = (Button) findViewById(R.id.BTN_VERIFY_GETCODE);
        mEditCheckCode = (EditText) findViewById(R.id.EDIT_VERIFY_CHECKCODE);
        mLayoutCheckcode = (LinearLayout) findViewById(R.id.LAYOUT_CHECKCODE);

        mTextLocation = (TextView) findViewById(R.id.TEXT_LOCATION);
        mBtnRefresh.setOnClickListener(this);
        findViewById(R.id.BUTTON_VERIFY_SUBMIT).setOnClickListener(this);
        findViewById(R.id.BTN_SYS_TITLE_RIGHT).setOnClickListener(this);
        mBtnGetCode.setOnClickListener(this);

        SharedPreferences sharedata = getSharedPreferences("CLIENTSHARED", MODE_PRIVATE);
        GseStatic.serveraddress = sharedata.getString("PARAM_LOGIN_SERVERADDR", "");
		GseStatic.SERVERPORT = sharedata.getInt("PARAM_LOGIN_SERVERPORT2", 8008);

        mLayoutWait.setVisibility(View.VISIBLE);
        mLayoutForm.setVisibility(View.GONE);
        mBtnRefresh.setText("刷新");

        mLocClient = new LocationClient(this);

        // Requests a high-accuracy fix with address every 1000 ms in BD-09 coordinates; the
        // address is required because parseLocation counts a fix only when country, province and
        // city are all present.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);                            //打开GPS
        option.setCoorType("bd09ll");//返回的定位结果是百度经纬度
        option.setScanSpan(1000);//设置发起定位请求的间隔时间为1000ms
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//高精度模式，还可以设置成Battery_Saving：低功耗模式； Device_Sensors：仅使用设备；
        option.setIsNeedAddress(true);//返回的定位结果包含地址信息
        mLocClient.setLocOption(option);

        // The check-code row stays hidden until the probe of the SMS host reports it reachable, so
        // while the probe fails the form can be submitted without a code.
        mLayoutCheckcode.setVisibility(View.GONE);
        NetUtil.isHostAvailable("m.5c.com.cn", 80, new NetUtil.OnConnectListener() {
            @Override
            public void onConnect(boolean isAilable) {
                isNeedCheckcode = isAilable;
                mLayoutCheckcode.setVisibility(isAilable? View.VISIBLE:View.GONE);
            }
        });
    }

    /**
     * Runs the first status query once creation is complete; the logged values are the GseStatic
     * state the query depends on, the code being sent as AppID.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d(TAG, "onPostCreate: GseStatic.sysdevice_status=" + GseStatic.sysdevice_status);
        Log.d(TAG, "onPostCreate: GseStatic.sysdevice_code=" + GseStatic.sysdevice_code);

        getVerify();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_SERVERCFG && resultCode == RESULT_OK){
            getVerify();
        }
    }

    /**
     * The refresh button doubles as "go to login" once the status is PASS and otherwise
     * re-queries; the title-bar right button opens server settings, whose OK result re-runs
     * getVerify through onActivityResult.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.BUTTON_VERIFY_REFRESH){
            if(GseStatic.sysdevice_status == GseStatic.VERIFY_STATUS_PASS){
                startActivity(new Intent(VerifyActivity.this, LoginActivity.class));
                finish();
            }else{
                getVerify();
            }
        }else if(v.getId() == R.id.BUTTON_VERIFY_SUBMIT){
            submitVerify();
        } else if (v.getId() == R.id.BTN_VERIFY_GETCODE) {
            getCheckcode();
        } else if(v.getId() == R.id.BTN_SYS_TITLE_RIGHT) {
            startActivityForResult(new Intent(this, ServerCfgActivity.class), REQUEST_CODE_SERVERCFG);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    /**
     * Every finish of this activity, including the one after moving to login, plays the slide
     * transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Validates the phone number (non-empty, 11 characters, then a mobile prefix pattern), starts
     * the button countdown and sends the code on a worker thread. The countdown starts before the
     * send result is known, and a failed send cuts it short.
     */
    private void getCheckcode() {
        strTelNo = mEditTel.getText().toString().trim();
        if (GseUtil.isEmpty(strTelNo)) {
            Toast.makeText(VerifyActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
            mEditTel.requestFocus();

            return;
        } else if (strTelNo.length() != 11) {
            Toast.makeText(VerifyActivity.this, "请输入正确的手机号（11位）", Toast.LENGTH_SHORT).show();
            mEditTel.requestFocus();

            return;
        }

        // Applied only after the length test, so the pattern sees 11-character input; for example
        // 13800000000 passes, with 13[0-9] matching the first three digits and \d{8} the remaining
        // eight.
        String strReg = "^((13[0-9])|(14[5,7,9])|(15([0-3]|[5-9]))|(166)|(17[0,1,3,5,6,7,8])|(18[0-9])|(19[8|9]))\\d{8}$";
        Pattern pattern = Pattern.compile(strReg);
        Matcher matcher = pattern.matcher(strTelNo);
        if (!matcher.matches()) {
            Toast.makeText(VerifyActivity.this, "请输入正确的手机号格式", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button for the countdown prevents a second request until mRunnableTick
        // re-enables it.
        nTimeTick = 60;
        mBtnGetCode.setText("重新获取(60)");
        mBtnGetCode.setEnabled(false);
        mBtnGetCode.setTextColor(Color.parseColor("#999999"));

        mHandler.postDelayed(mRunnableTick, 1000);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Six-digit zero-padded code: nextInt(1000000) yields 0..999999 and the 000000
                // pattern pads it, so 4217 becomes 004217. The code and number are stored before
                // the send, so they are kept even if the send fails.
                DecimalFormat format = new DecimalFormat("000000");
                strCheckGenerated = format.format(new SecureRandom().nextInt(1000000));
                strCheckTelNo = strTelNo;
                Log.v("GSETAG", "CheckCode Generated");

                String apikey = "YOUR_API_KEY";
                String content = "本次您的验证码是：" + strCheckGenerated + "，10分钟内有效。";
                String username = "YOUR_USERNAME";
                String password = "YOUR_PASSWORD";
                // The account parameters and the mobile number go into the query string unencoded;
                // only the message text is URL-encoded, as GBK.
                StringBuffer url = new StringBuffer("http://m.5c.com.cn/api/send/?");
                url.append("apikey="+apikey);
                url.append("&username="+username);
                url.append("&password="+password);
                url.append("&mobile=" + strCheckTelNo);
                boolean result = false;
                HttpURLConnection conn = null;
                try {
                    url.append("&content=" + URLEncoder.encode(content, "GBK"));
                    Log.v("GSETAG", "[CheckActivity] Send SMS");

                    conn = (HttpURLConnection) new URL(url.toString()).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(3000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String recv = reader.readLine();
                    Log.v("GSETAG", "CheckCode Recv = " + recv);
                    // Success means the first response line starts with "success"; an empty body
                    // gives a null line, whose startsWith throws into the catch and counts as
                    // failure.
                    result = recv.startsWith("success");
                } catch (Exception e) {
                    result = false;
                } finally {
                    if (conn != null) conn.disconnect();    // also closes the reader's stream
                }

                // On failure the pending tick is dropped and an immediate tick with -1 is posted,
                // which re-enables the button and shows the failure toast on the UI thread.
                if (!result) {
                    nTimeTick = -1;
                    mHandler.removeCallbacks(mRunnableTick);
                    mHandler.post(mRunnableTick);
                }
            }
        }).start();
    }

    /**
     * Each tick decrements and reschedules itself after 1200 ms. Starting from 60 with a first
     * delay of 1000 ms, the button shows 0 after 1000 + 59×1200 = 71.8 s and resets one interval
     * later, at about 73 s. At 0 the button is restored, and below 0 a failure toast is added.
     */
    private Runnable mRunnableTick = new Runnable() {
        @Override
        public void run() {
            if (nTimeTick <= 0) {
                mBtnGetCode.setText("重新获取");
                mBtnGetCode.setEnabled(true);
                mBtnGetCode.setTextColor(Color.parseColor("#000000"));
                if (nTimeTick < 0) {
                    Toast.makeText(VerifyActivity.this, "获取验证码失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            } else {
                mBtnGetCode.setText("重新获取(" + (--nTimeTick) + ")");
                mHandler.postDelayed(mRunnableTick, 1200);
            }
        }
    };

    /**
     * Without a server address it opens the settings screen instead and relies on onActivityResult
     * to call back here. Otherwise it shows the waiting panel and dialog and queries the status,
     * sending the device code as AppID.
     */
    private void getVerify(){
        if(GseUtil.isEmpty(GseStatic.serveraddress)){
            mTextVerify.setText("请设置服务器地址");
            Toast.makeText(VerifyActivity.this, "请设置服务器地址", Toast.LENGTH_SHORT).show();

            startActivityForResult(new Intent(VerifyActivity.this, ServerCfgActivity.class), REQUEST_CODE_SERVERCFG);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            return;
        }

        mLayoutWait.setVisibility(View.VISIBLE);
        mLayoutForm.setVisibility(View.GONE);
        mTextVerify.setText("正在获取验证状态，请稍候");
        mBtnRefresh.setText("刷新");

        waitDlg.setMessage("正在获取验证状态..");
        waitDlg.show();

        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_GETVERIFY_STATUS);
        params.put("AppID", GseStatic.sysdevice_code);

        CommonOkHttpClient.get(params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object reserved){
                waitDlg.dismiss();
                int nStatus;
                Log.d(TAG, "onSuccess: responseObj=" + responseObj);
                try {
                    JSONObject object = new JSONObject((String) responseObj);

                    // Maps the reply to a status: errorcode 0 takes body.result, errorcode 20 is
                    // treated as unverified (0), any other errorcode gives -1 and unparsable JSON
                    // gives -2. For example, a head with errorcode 20 opens the registration form.
                    int nResult = object.getJSONObject("head").getInt("errorcode");
                    if (nResult == 0) {
                        nStatus = object.getJSONObject("body").getInt("result");
                    }else if(nResult == 20){
                        nStatus = 0;
                    } else {
                        nStatus = -1;
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                    Log.d(TAG, "onSuccess: JSONException e=" + e.toString());
                    nStatus = -2;
                }

                // 0 未验证, 1 审核中, 2 已通过, 3 未通过
                if(nStatus < 0 || nStatus > 3){
                    Log.d(TAG, "VerifyActivity onSuccess: nStatus=" + nStatus);
                    mImgStatus.setImageResource(R.drawable.ic_verify_error);
                    mTextVerify.setText("验证获取失败，请稍后再试");
                    mBtnRefresh.setText("刷新");

                }else{
                    // Unverified: shows the form and starts location updates; resetting
                    // nLocateCount lets the listener again stop after three complete fixes.
                    if(nStatus == 0){
                        Toast.makeText(VerifyActivity.this, "设备未验证", Toast.LENGTH_SHORT).show();

                        mLayoutWait.setVisibility(View.GONE);
                        mLayoutForm.setVisibility(View.VISIBLE);

                        GseStatic.sysdevice_status = GseStatic.VERIFY_STATUS_NONE;

						nLocateCount = 0;
						mLocClient.registerLocationListener(mLocateListener);
						mLocClient.start();
                        mTextLocation.setText("正在定位..");

                    }else if(nStatus == 1){
                        mImgStatus.setImageResource(R.drawable.ic_verify_wait);
                        mTextVerify.setText("验证审核中，请稍候");
                        mBtnRefresh.setText("刷新");

                        GseStatic.sysdevice_status = GseStatic.VERIFY_STATUS_WAIT;

                    }else if(nStatus == 2){
                        // Passed: the refresh button is relabelled for login, and onClick honours
                        // that by checking for VERIFY_STATUS_PASS.
                        mImgStatus.setImageResource(R.drawable.ic_verify_pass);
                        mTextVerify.setText("已验证通过，请登录");
                        mBtnRefresh.setText("转到登录");

                        GseStatic.sysdevice_status = GseStatic.VERIFY_STATUS_PASS;

                    }else if(nStatus == 3){
                        mImgStatus.setImageResource(R.drawable.ic_verify_reject);
                        mTextVerify.setText("验证未通过");
                        mBtnRefresh.setText("刷新");

                        GseStatic.sysdevice_status = GseStatic.VERIFY_STATUS_REJC;
                    }

                    // Reached only for statuses 0..3; error results leave both
                    // GseStatic.sysdevice_status and the stored value unchanged.
                    SharedPreferences sharedata = getSharedPreferences("CLIENTSHARED", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedata.edit();
                    editor.putInt("PARAM_DEVICE_VERIFY_STATUS", GseStatic.sysdevice_status);
                    editor.commit();
                }
            }

            @Override
            public void onFailure(Object reasonObj, Object reserved){
                waitDlg.dismiss();
                Log.d(TAG, "VerifyActivity onFailure: reasonObj=" + reasonObj);
                mImgStatus.setImageResource(R.drawable.ic_verify_error);
                mTextVerify.setText("验证获取失败，请稍后再试");
                mBtnRefresh.setText("刷新");
            }
        });
    }

    /**
     * Checks the inputs in order and stops at the first failure, focusing that field: server
     * address, airport (1..30 characters after trim), department (1..30), phone (non-empty, 11
     * characters), then the check code when one is required.
     */
    private void submitVerify(){
        if(GseUtil.isEmpty(GseStatic.serveraddress)){
            Toast.makeText(VerifyActivity.this, "请设置服务器地址", Toast.LENGTH_SHORT).show();
            startActivityForResult(new Intent(VerifyActivity.this, ServerCfgActivity.class), REQUEST_CODE_SERVERCFG);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            return;
        }

        String strAirport = mEditAirport.getText().toString().trim();
        if(GseUtil.isEmpty(strAirport)){
            Toast.makeText(VerifyActivity.this, "请填写机场名称", Toast.LENGTH_SHORT).show();
            mEditAirport.requestFocus();
            return;
        }

        Log.d(TAG, "onClick: strAirport.length()=" + strAirport.length());
        if(strAirport.length() > 30){
            Toast.makeText(VerifyActivity.this, "机场名称过长（不能超过30个字）", Toast.LENGTH_SHORT).show();
            mEditAirport.requestFocus();
            return;
        }

        String strDept = mEditDept.getText().toString().trim();
        if(GseUtil.isEmpty(strDept)){
            Toast.makeText(VerifyActivity.this, "请填部门名称", Toast.LENGTH_SHORT).show();
            mEditDept.requestFocus();
            return;
        }

        if(strDept.length() > 30){
            Toast.makeText(VerifyActivity.this, "部门名称过长（不能超过30个字）", Toast.LENGTH_SHORT).show();
            mEditDept.requestFocus();
            return;
        }

        strTelNo = mEditTel.getText().toString().trim();
        if (GseUtil.isEmpty(strTelNo)) {
            Toast.makeText(VerifyActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
            mEditTel.requestFocus();

            return;
        } else if (strTelNo.length() != 11) {
            Toast.makeText(VerifyActivity.this, "请输入正确的手机号（11位）", Toast.LENGTH_SHORT).show();
            mEditTel.requestFocus();

            return;
        }

        if (isNeedCheckcode) {
            String checkCode = mEditCheckCode.getText().toString();
            if (GseUtil.isEmpty(checkCode)) {
                Toast.makeText(VerifyActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                mEditCheckCode.requestFocus();

                return;
            } else {
                // Both conditions must hold: the typed code equals the last generated code, and
                // the phone field still holds the number it was sent to. A mismatch clears the
                // code field.
                if (!checkCode.equals(strCheckGenerated) || !strTelNo.equals(strCheckTelNo)) {
                    Toast.makeText(VerifyActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                    mEditCheckCode.setText("");
                    mEditCheckCode.requestFocus();

                    return;
                }
            }
        }

        GseUtil.hideInput(VerifyActivity.this);
		// Location updates stop before posting, so the coordinates and address sent are those of
		// the last fix received, whether or not its address was complete; before any fix they are
		// 0 and empty strings.
		mLocClient.stop();

        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_VERIFY_SUBMIT);
        params.put("AppID", GseStatic.sysdevice_code);

        params.put("PhoneNum", strTelNo);
        params.put("AirPort", strAirport);
        params.put("Dept", strDept);
        params.put("latitude", "" + mLat);
        params.put("longitude", "" + mLng);
        params.put("country", strCounty);
        params.put("province", strProvince);
        params.put("city", strCity);

		waitDlg.setMessage("正在提交..");
		waitDlg.show();

        CommonOkHttpClient.post(params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object reservedObj){
                Log.d(TAG, "onSuccess: responseObj=" + responseObj);
				waitDlg.dismiss();
                int nResult;

                try {
                    JSONObject jsonObject = new JSONObject((String) responseObj);
                    JSONObject jsonHead = jsonObject.getJSONObject("head");
                    nResult = jsonHead.getInt("errorcode");
                }catch (JSONException e){
                    e.printStackTrace();
                    Log.d(TAG, "onSuccess: JSONException e=" + e.toString());
                    nResult = -2;
                }

                // errorcode 0 marks the device as waiting and stores the phone number under
                // PARAM_LOGIN_TELEPHONE. errorcode 23 means the device has already been submitted,
                // so it re-queries the server and lets getVerify show and persist the real status.
                if(nResult == 0){
                    GseStatic.sysdevice_status = GseStatic.VERIFY_STATUS_WAIT;

                    mLayoutWait.setVisibility(View.VISIBLE);
                    mLayoutForm.setVisibility(View.GONE);
                    Toast.makeText(VerifyActivity.this, "提交成功", Toast.LENGTH_SHORT).show();

                    SharedPreferences sharedata = getSharedPreferences("CLIENTSHARED", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedata.edit();
                    editor.putString("PARAM_LOGIN_TELEPHONE", strTelNo);//记住telno
                    editor.commit();

                }else if(nResult == 23){
                    // 设备已提交过验证
                    GseStatic.sysdevice_status = GseStatic.VERIFY_STATUS_WAIT;

                    mLayoutWait.setVisibility(View.VISIBLE);
                    mLayoutForm.setVisibility(View.GONE);

                    getVerify();

                }else{
                    Toast.makeText(VerifyActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Object reasonObj, Object reservedObj){
				waitDlg.dismiss();
                Toast.makeText(VerifyActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Counts only fixes that parseLocation accepts as complete and stops the client after the
     * third, so with 1000 ms scans it runs at least three scans; incomplete fixes keep it running.
     */
    private BDAbstractLocationListener mLocateListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if(location == null){
                return;
            }

            Log.d(TAG, "onReceiveLocation: nLocateCount=" + nLocateCount);
            Log.d(TAG, "onReceiveLocation: getLocType=" + location.getLocType() + ", lat=" + location.getLatitude() + ", lng=" + location.getLongitude());

            if(parseLocation(location)){
                nLocateCount++;
                if(nLocateCount >= 3){
                    mLocClient.stop();
                }
            }
        }
    };

    /**
     * Stops location updates, cancels any pending countdown tick so it cannot touch views after
     * destruction, and dismisses the shared dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLocClient.stop();
        mHandler.removeCallbacks(mRunnableTick);
        waitDlg.dismiss();
    }

    /**
     * Always copies the coordinates and address into the fields, even for an incomplete fix, but
     * reports success and updates the location text only when country, province and city are all
     * non-empty.
     */
    private boolean parseLocation(BDLocation location){
        boolean result = false;

        mLng = location.getLongitude();
        mLat = location.getLatitude();
        strCounty = location.getCountry();//国家
        strProvince = location.getProvince();//省份
        strCity = location.getCity();//城市
        Log.d(TAG, "parseLocation: mLng=" + mLng + ", mLat=" + mLat);
        Log.d(TAG, "parseLocation: adress=" + strCounty + " " + strProvince + " " + strCity);

        if(!GseUtil.isEmpty(strCounty) && !GseUtil.isEmpty(strProvince) && !GseUtil.isEmpty(strCity)){
            result = true;
        }

        isLocationSuccess = result;
        if(isLocationSuccess){
            mTextLocation.setText(strCounty + " " + strProvince + " " + strCity);
        }

        return result;
    }
}
