/*
 * Hosts the web work card for one task in a WebView and serves its page through the "jsObj"
 * bridge. The page calls the Js methods to take photos, request signatures and submit radio, check
 * and edit values. Photo and signature results come back through onActivityResult. They are
 * base64-encoded, passed to the page through cameraResult and uploaded with FangxOkHttpClient. The
 * task info from the intent, the single imageUri fixed in onCreate and the static PhotoUtils.param
 * fields carry state from a bridge call to its later activity result. isWebviewDisabled, set once
 * in onCreate, makes every bridge action refuse to run.
 */
package com.nortaria.client.fngxng;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.comm.SignActivity;
import com.nortaria.client.dispcomm.DispCmdHelper;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that the two title buttons and the floating back button all land
 * in onClick.
 */
public class FangxWorkcardActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "GSETAG";
    private FangxInfo mFangxInfo;
    private FangxWebView mFangxWebView;
    /**
     * Queue of outgoing packets: onNoticeMessage adds "JwFxProcess" packets to it, and onDestroy
     * calls StopWork on it.
     */
    public  NetDealData mNetDealData;
    /**
     * Lets onActivityResult tell a SignActivity result apart from a camera result (PHOTO_REQUEST).
     */
    public  static final int REQUEST_CODE_SIGN  = 20;
    /**
     * Every Js bridge method checks this flag before acting. The page itself still loads and
     * displays normally.
     */
    private boolean isWebviewDisabled = false;  //true时表示Webview不可用

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG , "[FangxWorkcardActivity] onCreate: !!!!");
        super.onCreate(savedInstanceState);
        // Lets the layout extend under the status bar while keeping insets stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_fangx_workcard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.SYSTEM_TOOLBAR);
        setSupportActionBar(toolbar);

        View v = findViewById(R.id.BTN_SYS_TITLE_LEFT);
        v.setOnClickListener(this);
        v = findViewById(R.id.BTN_SYS_TITLE_RIGHT);
        v.setOnClickListener(this);
        findViewById(R.id.IMGBTN_FLOAT_BACK).setOnClickListener(this);

        mFangxWebView = (FangxWebView) findViewById(R.id.WEBVIEW_FANGX);
        PhotoUtils.initPhotoError();
        // mkdir creates only this last directory level, so the external storage root must already
        // exist.
        File imgFilePath = new File(Environment.getExternalStorageDirectory().getPath() + "/GsePhoto");
        if(!imgFilePath.exists()){
            //文件夹目录不存在
            imgFilePath.mkdir();   //如果文件夹不存在，则重新创建文件夹
        }
        // Chosen once per activity instance, e.g. "/GsePhoto/<currentTimeMillis>.jpg". Every photo
        // taken while this activity lives targets this same path.
        String httpname = imgFilePath.getPath() + "/" + System.currentTimeMillis() + ".jpg";  //路径+文件名
        imageUri =  Uri.fromFile(new File(httpname));

        WebSettings settings = mFangxWebView.getSettings();
        // Enables pinch zoom with the built-in gestures but hides the on-screen zoom buttons.
        // JavaScript must stay enabled or the page cannot reach jsObj.
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setSupportZoom(true);              /* 支持缩放 */
        settings.setBuiltInZoomControls(true); /* 设置出现缩放工具 */
        settings.setUseWideViewPort(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setDefaultFontSize(12);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The launching intent must carry a FangxInfo under "DISP_TASKINFO_OBJ". The lines below
        // dereference it without a null check.
        mFangxInfo = (FangxInfo) this.getIntent().getSerializableExtra("DISP_TASKINFO_OBJ");
        // Copied into the static PhotoUtils.param so PhotoUtils code can read the plane number and
        // site without a reference to this activity.
        PhotoUtils.param.mstrPlaneNo = mFangxInfo.strPlaneNo;
        PhotoUtils.param.mstrFlightSite = mFangxInfo.strFlightSite;

        // Read-only mode applies when the check is marked complete (nJwCheckComplete == 1) or the
        // outbound state reads "起飞". strFStateOu must be non-null here.
        if(mFangxInfo.nJwCheckComplete == 1 || mFangxInfo.strFStateOu.equals("起飞")){
            isWebviewDisabled = true;
        }
        // The page path is the task type plus "/index", e.g. type "ABC" gives "ABC/index".
        // MakeWebUrl then combines it with the flight number, operator and bridge parameters.
        String strWebURL = mFangxInfo.strTaskType + "/index";
        RequestParams params = new RequestParams();
        params.put("flightNo", mFangxInfo.strFlightNo);
        params.put("Operator", GseStatic.operatorno);
        params.put("Bridge",   mFangxInfo.strFlightSite);
        String strFullUrl = FangxOkHttpClient.MakeWebUrl(strWebURL, params);
        mFangxWebView.loadUrl(strFullUrl);
        //js --> Android
        mFangxWebView.addJavascriptInterface(new Js(this), "jsObj");
        // Returning true after loading the URL here keeps every link inside this WebView instead
        // of handing it to another app.
        mFangxWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        // Replaces the JS alert with a native dialog. It is not cancelable, so the user must press
        // OK. That is the only path that calls result.confirm(), which releases the waiting
        // script.
        mFangxWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                //覆写 alert 方法, 使得 alert 覆写成 android 的 alert
                AlertDialog.Builder builder = new AlertDialog.Builder(FangxWorkcardActivity.this);

                builder.setMessage(message);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        result.confirm();
                    }
                });

                builder.setCancelable(false);
                builder.create().show();
                return true;
            }
        });

        // Created last in onCreate. onNoticeMessage and onDestroy both assume it exists.
        mNetDealData = new NetDealData();
    }

    public static final int REQUEST_CODE = 10;
    /**
     * Camera output target, passed to takePicture in goAppCamera. It is also the URI sent to the
     * media scanner after each photo.
     */
    private Uri imageUri ;
    public static final int PHOTO_REQUEST = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            // The camera returned an intent. With no data URI, the image can only come from the
            // bitmap in the "data" extra.
            if (intent != null) {
                Uri uri = intent.getData();
                if(uri == null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        Bitmap bmp = (Bitmap) bundle.get("data");
                        Log.d( TAG,"onActivityResult: uri == null bitmap="+bmp );
                        // Order per photo: stamp the date, save, media-scan imageUri, compress,
                        // encode, send to the page, then upload. The saved copy is therefore taken
                        // before compressImage runs.
                        bmp = PhotoUtils.drawDate2Bitmap(bmp);
                        PhotoUtils.saveBitmapFile(bmp);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
                        bmp = PhotoUtils.compressImage(bmp);
                        Log.d( TAG,"uri == null, bitmapToBase64被调了...");
                        String base64Str = PhotoUtils.bitmapToBase64(bmp, Bitmap.CompressFormat.JPEG);
                        // Code "1" makes sendCameraResult prefix a JPEG data-URI header.
                        sendCameraResult(String.valueOf(1), base64Str);
                        UploadPhoto(bmp,1);
                    }
                }else {
                    Log.d(TAG, "onActivityResult: PHOTO_REQUEST uri=" + uri.getPath());
                    // The data URI's path is decoded directly as a file path.
                    Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
                    bitmap = PhotoUtils.drawDate2Bitmap(bitmap);
                    PhotoUtils.saveBitmapFile(bitmap);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
                    bitmap = PhotoUtils.compressImage(bitmap);
                    Log.d("it520","uri != null, else中的bitmapToBase64被调了...");
                    String base64Str = PhotoUtils.bitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG);
                    sendCameraResult(String.valueOf(1), base64Str);
                    UploadPhoto(bitmap,1);
                }
            } else {
                Log.d(TAG, "intent == null...");
                // Decoding the file here serves as an existence check. A null result, e.g. the
                // camera never wrote imageUri, ends the flow with no page update and no upload.
                Bitmap bitmap = getLoacalBitmap(imageUri.getPath());
                if (bitmap == null) {
                    return;
                }
                try {
                    // Reloads through PhotoUtils. If that throws, the bitmap decoded above is
                    // kept.
                    bitmap = PhotoUtils.getBitmapFormUri(this, imageUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // This branch compresses before stamping the date, the opposite order from the two
                // branches above.
                bitmap = PhotoUtils.compressImage(bitmap);
                bitmap = PhotoUtils.drawDate2Bitmap(bitmap);
               Log.d("it520","intent == null, else中的bitmapToBase64被调了...");
                String base64Str = PhotoUtils.bitmapToBase64(bitmap,Bitmap.CompressFormat.JPEG);
                sendCameraResult(String.valueOf(1),base64Str);
                galleryAddPic();//这个方法是根据指定的图片路径loaded到图库.   添加到媒体库
                UploadPhoto(bitmap,1);
            }
        }else if (requestCode == REQUEST_CODE_SIGN && resultCode == Activity.RESULT_OK){
            // SignActivity hands back the path of the PNG it wrote under "pngpath".
            String strSignPath = intent.getStringExtra("pngpath");
            Log.d(TAG, "onActivityResult: REQUEST_CODE_SIGN strSignPath="+strSignPath);
            String enCodeMsg = PhotoUtils.fileToBase64(strSignPath);
            // An empty encoding skips the page update, but the file is still uploaded below.
            if(!enCodeMsg.equals("")){
                sendCameraResult(String.valueOf(0), enCodeMsg);
            }
            RequestParams params = new RequestParams();
            // Uploads identify the flight by nCmbID, while the page URL in onCreate used
            // strFlightNo.
            params.put("flightNo", "" + mFangxInfo.nCmbID);
            params.put("operatorNo", GseStatic.operatorno);
            params.put("bridgeNo", mFangxInfo.strFlightSite);
            // The image ID and imageAction "0" mark this as a signature. goSigned stored the ID
            // before starting SignActivity.
            params.put("imageID", PhotoUtils.param.mStrSignImageID);
            params.put("imageType", "png");
            params.put("imageAction", "0");
            params.put("maintenanceTask", mFangxInfo.strTaskType);
            //上传文件
            File signFile = new File(strSignPath);
            String signFileName = signFile.getName();
            // Only after a successful upload are the sign event and the position notice sent,
            // using the values goSigned saved. The activity passed as the last argument comes back
            // as obj and is cast to Context.
            FangxOkHttpClient.uploadFileFx("upload/infor/uploadImage", params, signFile, signFileName, new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj, Object obj) {
                    Toast.makeText((Context)obj, "上传签名成功", Toast.LENGTH_SHORT).show();
                    signNotice(PhotoUtils.param.mStrSignImageID, PhotoUtils.param.mStrShowSign);
                    onNoticeMessage(PhotoUtils.param.mStrPosition);
                }

                @Override
                public void onFailure(Object reasonObj, Object obj) {

                    Toast.makeText((Context)obj, "上传签名失败", Toast.LENGTH_SHORT).show();
                }
            },this);
        }
    }

    /**
     * Runs the page's cameraResult after 1000 ms on a Handler bound to the calling thread.
     * Example: code "0" with data M loads "javascript:
     * cameraResult('0','data:image/png;base64,M')". Code "1" gets a jpg header; any other code
     * gets no header.
     */
    public void sendCameraResult(final String code, final String encodeMsg) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                    String header = "";
                    if (code.equals("1")) {
                        header = "data:image/jpg;base64,";
                    } else {
                        header = "";
                    }
                    if (code.equals("0")) {
                        header = "data:image/png;base64,";
                    }
                mFangxWebView.loadUrl("javascript: cameraResult('" + code + "','" + header + encodeMsg + "')");    // header + encodeMsg
            }
        }, 1000);
    }


    /**
     * Asks the media scanner to index imageUri so the photo appears in the gallery.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(imageUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * 加载本地图片
     */
    public static Bitmap getLoacalBitmap(String url) {
        Bitmap bitmap = null;
        try {
            FileInputStream fis = new FileInputStream(url);
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * nSign becomes imageAction; camera uploads pass 1, while the signature upload sends "0". The
     * bitmap is written to a file by getBmpFile and named after nCmbID, e.g. 42 gives "42.jpg".
     * imageID is the one goAppCamera stored.
     */
    public void UploadPhoto(Bitmap bitmap, int nSign){
        RequestParams params = new RequestParams();
        params.put("flightNo", ""+mFangxInfo.nCmbID);
        params.put("operatorNo", GseStatic.operatorno);
        params.put("bridgeNo", mFangxInfo.strFlightSite);
        params.put("imageID", PhotoUtils.param.mStrCameraImageID);
        params.put("imageType", "jpg");
        params.put("imageAction", ""+nSign);
        params.put("maintenanceTask", mFangxInfo.strTaskType);
        //上传文件
        String strFileName = mFangxInfo.nCmbID + ".jpg";
        FangxOkHttpClient.uploadFileFx("upload/infor/uploadImage", params, FangxUploadFile.getBmpFile(this, bitmap), strFileName, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object obj) {
                Toast.makeText((Context)obj, "上传照片成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Object reasonObj, Object obj) {
                Toast.makeText((Context)obj, "上传照片失败", Toast.LENGTH_SHORT).show();
            }
        },this);
    }

    /**
     * Builds a JSON message with the session, operator, bridge, flight and position, and queues it
     * as a "JwFxProcess" packet. No network call happens here.
     */
    public void onNoticeMessage(String strMsg){
        String strTaskType = "";
        Log.d(TAG, "onNoticeMessage msg="+strMsg);
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("sessionid", GseStatic.sessionid);
            jsonObj.put("operatorno",GseStatic.operatorno);
            jsonObj.put("bridgename", mFangxInfo.strFlightSite);
            jsonObj.put("cmbid", ""+mFangxInfo.nCmbID);
            // Maps the task-type suffix to a number: "HQ" gives "1", "HH" gives "2", "DT" gives
            // "4". Any other suffix sends an empty tasktype.
            if (mFangxInfo.strTaskType.endsWith("HQ")) {
                strTaskType = "1";
            }
            else if (mFangxInfo.strTaskType.endsWith("DT")) {
                strTaskType = "4";
            }
            else if (mFangxInfo.strTaskType.endsWith("HH")) {
                strTaskType = "2";
            }
            jsonObj.put("tasktype", strTaskType);
            jsonObj.put("position", strMsg);

            HttpStreamPackage hsp = new HttpStreamPackage();
            hsp.SetCmd("JwFxProcess");
            hsp.SetContent(jsonObj.toString());
            mNetDealData.Add(hsp);
        }
        catch (JSONException ex) {
            // put with these string values does not normally throw, so any JSONException surfaces
            // as an unchecked error rather than being handled.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reports whether a signature was given (strIsNa) for strSignID over GET. Only a JSON reply
     * whose "code" is 0 counts as success.
     */
    public void signNotice(String strSignID, String strIsNa){
        Log.d(TAG, "signNotice: !!!!!");
        RequestParams params = new RequestParams();
        params.put("flightNo", ""+mFangxInfo.nCmbID);
        params.put("operatorNo", GseStatic.operatorno);
        params.put("bridgeNo", mFangxInfo.strFlightSite);
        params.put("signID", strSignID);
        params.put("maintenanceTask", mFangxInfo.strTaskType);
        params.put("isNa", strIsNa);

        FangxOkHttpClient.get("upload/infor/uploadSignEvent", params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object object) {
                Log.d(TAG, "[FangxWorkcardActivity] signNotice - onSuccess: "+responseObj.toString());
                try {
                    if (new JSONObject((String)responseObj).getInt("code") == 0) return;
                } catch (JSONException ex) {
                }
                // A non-zero code or an unparsable body is routed to onFailure, so every
                // non-success ends with the same toast.
                onFailure(responseObj, object);     // refused by the server
            }

            @Override
            public void onFailure(Object repoObj, Object obj) {
                // Uses the activity directly because null was passed as the listener's extra
                // object.
                Toast.makeText(FangxWorkcardActivity.this, "提交签名状态失败",Toast.LENGTH_SHORT).show();
            }
        }, null);
    }

    @Override
    public void onClick(View v) {
        // The left button closes the screen. The right button and the floating button toggle
        // between portrait and landscape.
        if(v.getId() == R.id.BTN_SYS_TITLE_LEFT){
            finish();
        }
        else if(v.getId() == R.id.BTN_SYS_TITLE_RIGHT || v.getId() == R.id.IMGBTN_FLOAT_BACK){
            int orientation = getResources().getConfiguration().orientation;
            // Orientations other than landscape and portrait, e.g. undefined, leave the request
            // unchanged.
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged: newConfig.orientation="+newConfig.orientation);
        // In portrait the toolbar's parent bar shows and the floating back button hides. In
        // landscape it is the reverse, so the floating button is then the way to rotate back.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "onConfigurationChanged: SCREEN_ORIENTATION_PORTRAIT");
            ((View) findViewById(R.id.SYSTEM_TOOLBAR).getParent()).setVisibility(View.VISIBLE);
            findViewById(R.id.IMGBTN_FLOAT_BACK).setVisibility(View.GONE);
        }else {
            Log.d(TAG, "onConfigurationChanged: SCREEN_ORIENTATION_LANDSCAPE");
            ((View) findViewById(R.id.SYSTEM_TOOLBAR).getParent()).setVisibility(View.GONE);
            findViewById(R.id.IMGBTN_FLOAT_BACK).setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the notice queue so it does not outlive the activity.
        mNetDealData.StopWork();
    }

    @Override
    public void finish() {
        // 退出时动画
        super.finish();
        // Applies the slide-out transition to every finish, including the left title button.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // dispatchKeyEvent sees both the down and up events for Back, and both are consumed in the
        // cases below.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            // While the dispatch command popup is showing, Back is swallowed so it cannot close
            // this screen.
            if (DispCmdHelper.isCmdPopShowing){ //派工命令窗口显示中
                return true;
            }

            int orientation = getResources().getConfiguration().orientation;
            // In landscape, Back rotates to portrait instead of leaving. Only in portrait does it
            // reach the default handling, which finishes the activity.
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Bridge object exposed to the page. Its methods act on the outer activity's fields and keep
     * the activity for launching the camera.
     */
    class Js{
        public Activity mActivity = null;
        public Js(Activity act){  mActivity = act; }
        @JavascriptInterface
        public void goAppCamera(String msg, String ID){
            Log.d(TAG, "goAppCamera: msg="+msg+"ID="+ID);
            if(isWebviewDisabled){
                Toast.makeText(FangxWorkcardActivity.this, "任务已完成或者航班已起飞，无法操作",Toast.LENGTH_SHORT).show();
                return;
            }
            PhotoUtils.param.mStrImageTitle = msg;
            PhotoUtils.param.mStrCameraImageID = ID;
            PhotoUtils.takePicture(mActivity,imageUri,PHOTO_REQUEST);
        }

        @JavascriptInterface
        public void goSigned(String imgID, String showSign, String position){
            Log.d(TAG, "goSigned: showSign="+showSign+", position="+position);
            if(isWebviewDisabled){
                Toast.makeText(FangxWorkcardActivity.this, "任务已完成或者航班已起飞，无法操作",Toast.LENGTH_SHORT).show();
                return;
            }
            // Saved before branching because the "1" path reads these static fields back after
            // SignActivity returns.
            PhotoUtils.param.mStrShowSign = showSign;
            PhotoUtils.param.mStrPosition = position;
            if(showSign.equals("0")) {
                PhotoUtils.param.mStrShowSign = "0";
                signNotice(imgID, showSign);
                onNoticeMessage(position);
            }
            else if(showSign.equals("1")){ //showSign 0不需要签名，1需要签名
                // For the signature path the stored flag becomes "0", which is what signNotice
                // receives after the upload.
                PhotoUtils.param.mStrShowSign = "0";
                PhotoUtils.param.mStrSignImageID = imgID; //保存签名名称
                Intent it = new Intent(FangxWorkcardActivity.this, SignActivity.class);
                startActivityForResult(it, REQUEST_CODE_SIGN);
            }
            else if(showSign.equals("2")){
                PhotoUtils.param.mStrShowSign = "1";
                signNotice(imgID, PhotoUtils.param.mStrShowSign);
                onNoticeMessage(position);
            }
        }

        @JavascriptInterface
        public void goNoticeMessage(String msg){
            if(isWebviewDisabled)  return;
            onNoticeMessage(msg);
        }

        @JavascriptInterface
        public void goRadio(String radioID, String radioValue){
            if(isWebviewDisabled){
                Toast.makeText(FangxWorkcardActivity.this, "任务已完成或者航班已起飞，无法操作",Toast.LENGTH_SHORT).show();
                return;
            }
            RequestParams params = new RequestParams();
            params.put("flightNo", ""+mFangxInfo.nCmbID);
            params.put("operatorNo", GseStatic.operatorno);
            params.put("bridgeNo", mFangxInfo.strFlightSite);
            params.put("radioID", radioID);
            params.put("radioValue", radioValue);
            params.put("maintenanceTask", mFangxInfo.strTaskType);

            FangxOkHttpClient.postFx("upload/infor/uploadRadio", params, new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj, Object obj) {
                    try {
                        JSONObject jsonObj = new JSONObject((String)responseObj);
                        int nResult = jsonObj.getInt("code");
                        if (nResult == 0) {
                            Toast.makeText(FangxWorkcardActivity.this, "提交参数成功",Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(FangxWorkcardActivity.this, "提交参数失败",Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ex) {
                        Toast.makeText(FangxWorkcardActivity.this, "提交参数返回失败",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Object reasonObj, Object obj) {
                    Toast.makeText(FangxWorkcardActivity.this, "提交参数失败",Toast.LENGTH_SHORT).show();
                }
            },null);
        }
        @JavascriptInterface
        public void goCheck(String checkID, String checkValue){
            if(isWebviewDisabled){
                Toast.makeText(FangxWorkcardActivity.this, "任务已完成或者航班已起飞，无法操作",Toast.LENGTH_SHORT).show();
                return;
            }
            RequestParams params = new RequestParams();
            params.put("flightNo", ""+mFangxInfo.nCmbID);
            params.put("operatorNo", GseStatic.operatorno);
            params.put("bridgeNo", mFangxInfo.strFlightSite);
            params.put("checkID", checkID);
            params.put("checkValue", checkValue);
            params.put("maintenanceTask", mFangxInfo.strTaskType);

            FangxOkHttpClient.postFx("upload/infor/uploadCheck", params, new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj, Object obj) {
                    try {
                        JSONObject jsonObj = new JSONObject((String)responseObj);
                        int nResult = jsonObj.getInt("code");
                        if (nResult == 0) {
                            Toast.makeText(FangxWorkcardActivity.this, "提交参数成功",Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(FangxWorkcardActivity.this, "提交参数失败",Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ex) {
                        Toast.makeText(FangxWorkcardActivity.this, "提交参数返回失败",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Object reasonObj, Object obj) {
                    Toast.makeText(FangxWorkcardActivity.this, "提交参数失败",Toast.LENGTH_SHORT).show();
                }
            },null);
        }
        @JavascriptInterface
        public void goEdit(String editID, String editValue){
            if(isWebviewDisabled){
                Toast.makeText(FangxWorkcardActivity.this, "任务已完成或者航班已起飞，无法操作",Toast.LENGTH_SHORT).show();
                return;
            }
            RequestParams params = new RequestParams();
            params.put("flightNo", ""+mFangxInfo.nCmbID);
            params.put("operatorNo", GseStatic.operatorno);
            params.put("bridgeNo", mFangxInfo.strFlightSite);
            params.put("editID", editID);
            params.put("editValue", editValue);
            params.put("maintenanceTask", mFangxInfo.strTaskType);

            FangxOkHttpClient.postFx("upload/infor/uploadEdit", params, new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj, Object obj) {
                    try {
                        JSONObject jsonObj = new JSONObject((String)responseObj);
                        int nResult = jsonObj.getInt("code");
                        if (nResult == 0) {
                            Toast.makeText(FangxWorkcardActivity.this, "提交参数成功",Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(FangxWorkcardActivity.this, "提交参数失败",Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ex) {
                        Toast.makeText(FangxWorkcardActivity.this, "提交参数返回失败",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Object reasonObj, Object obj) {
                    Toast.makeText(FangxWorkcardActivity.this, "提交参数失败",Toast.LENGTH_SHORT).show();
                }
            },null);
        }

    }
}
