/*
 * A form where the user enters a fault's cause, the tools used and the solution, then posts them
 * to the server. The event ID and bridge name come from the launching Intent and are sent along
 * with the operator number from GseStatic. Pressing OK validates the form, shows a progress dialog
 * and posts the request. The reply's head.errorcode decides whether the screen closes or shows a
 * retry message. Back and Cancel both close the screen without sending anything.
 */
package com.nortaria.client.mtnc;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.util.GseUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FaultSoluAddActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "GSETAG";
    /**
     * Created on the first upload and reused for later ones; onDestroy dismisses it if it exists.
     */
    private ProgressDialog waitDlg;

    private EditText    editCause;
    private EditText    editTools;
    private EditText    editSolut;

    private String  strBridge;
    private String  strEventID;
    private String  strOperNo;

    private String  strCause;
    private String  strTools;
    private String  strSolut;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_fault_soluadd);

        Toolbar toolbar = (Toolbar)this.findViewById(R.id.SYSTEM_TOOLBAR);
        setSupportActionBar(toolbar);

        // getStringExtra gives null for any extra the caller did not supply.
        strEventID= getIntent().getStringExtra("EVENTID");
        strOperNo = getIntent().getStringExtra("OPERNO");
        strBridge = getIntent().getStringExtra("BRIDGE");

        findViewById(R.id.BTN_SYS_TITLE_LEFT).setOnClickListener(this);

        editCause = (EditText) findViewById(R.id.EDIT_ADDSUPP_CAUSE);
        editTools = (EditText) findViewById(R.id.EDIT_ADDSUPP_TOOLS);
        editSolut = (EditText) findViewById(R.id.EDIT_ADDSUPP_SOLUTION);

        findViewById(R.id.BTN_ADD_SOLUT_CANCEL ).setOnClickListener( this);
        findViewById(R.id.BTN_ADD_SOLUT_OK ).setOnClickListener( this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (waitDlg != null) waitDlg.dismiss();
    }

    @Override
    public void finish() {
        // Hides the soft keyboard before closing, since every exit path, including a successful
        // upload, goes through here.
        GseUtil.hideInput(this);
        super.finish();

        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }


    @Override
    public void onClick(View view) {

        if( view.getId() == R.id.BTN_SYS_TITLE_LEFT){

            finish();
        }

        else if( view.getId() == R.id.BTN_ADD_SOLUT_CANCEL){

            finish();

        } else if( view.getId() == R.id.BTN_ADD_SOLUT_OK){

            uploadParams();
        }
    }

    /**
     * Only the solution is required; cause and tools may be empty strings.
     */
    protected void uploadParams(){

        // 判断数据填写格式是否正确
        strCause = editCause.getText().toString();
        strTools = editTools.getText().toString();
        strSolut = editSolut.getText().toString();


        if( GseUtil.isEmpty(strSolut)){

            Toast.makeText(this, "请填写解决方案", Toast.LENGTH_SHORT).show();
            return;
        }


        if( waitDlg == null){

            waitDlg = new ProgressDialog( this );
            waitDlg.setTitle("请稍候");
            waitDlg.setMessage("正在保存..");

        }

        // Shown before the request starts and dismissed in both callbacks, so every way out of the
        // request hides it.
        waitDlg.show();

        // 上传


        RequestParams params = new RequestParams();
        // cmd selects the server operation; the other keys carry the fault's identity and the form
        // fields.
        params.put("cmd", "82");
        params.put("EventID",           strEventID);
        params.put("OperatorNo",        GseStatic.operatorno);
        params.put("BridgeName",        strBridge);
        params.put("FailureCause",      strCause);
        params.put("SupportTool",       strTools);
        params.put("FailureSolution",   strSolut);

        CommonOkHttpClient.post(params, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj, Object mark) {

                waitDlg.dismiss();

                try {

                    JSONObject jsonObj = new JSONObject( (String)responseObj);
                    JSONObject headobj = jsonObj.getJSONObject("head");

                    int errorcode = headobj.getInt("errorcode");

                    // Only errorcode 0 closes the screen. Any other code keeps the entered text so
                    // the user can try again.
                    if( errorcode == 0){
                        Toast.makeText(FaultSoluAddActivity.this, "故障解决方案上传成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(FaultSoluAddActivity.this, "上传失败，请稍后再试..", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    Log.d(TAG, "FaultSolutAddActivity onSuccess: e=" + e.toString());
                    Toast.makeText(FaultSoluAddActivity.this, "数据解析异常，请稍后再试..", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Object reasonObj, Object mark) {

                waitDlg.dismiss();

                // A failed request leaves the form as it was, ready for another try.
                Toast.makeText(FaultSoluAddActivity.this, "上传失败，请稍后再试..", Toast.LENGTH_SHORT).show();
            }
        });

    }

}
