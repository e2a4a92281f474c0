/*
 * Lets the logged-in operator change their password. onCreate binds three input fields and two
 * buttons, and onClick either closes the screen or checks the inputs in a fixed order, stopping at
 * the first failure with a toast. Valid input goes out as one request through CommonOkHttpClient,
 * and the listener's onSuccess decides by the response's head.errorcode. On success it replaces
 * the in-memory GseStatic.password and removes the stored login password; on any failure the
 * screen stays open.
 */
package com.nortaria.client.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.dispcomm.DispCmdHelper;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;
import com.nortaria.client.util.GseUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "GSETAG";
    private EditText mEditPswdOld;
    private EditText mEditPswdNew;
    private EditText mEditPswdCnf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.SYSTEM_TOOLBAR);
        setSupportActionBar(toolbar);

        mEditPswdOld = (EditText) findViewById(R.id.EDIT_PASSWORD_OLD);
        mEditPswdNew = (EditText) findViewById(R.id.EDIT_PASSWORD_NEW);
        mEditPswdCnf = (EditText) findViewById(R.id.EDIT_PASSWORD_CNF);
        findViewById(R.id.BUTTON_PASSWORD_SUBMIT).setOnClickListener(this);
        findViewById(R.id.BTN_SYS_TITLE_LEFT).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.BTN_SYS_TITLE_LEFT) {
            finish();
        } else if (v.getId() == R.id.BUTTON_PASSWORD_SUBMIT) {
            // Each field is trimmed before checking, so "abc " and "abc" count as the same
            // password.
            String strPswdOld = mEditPswdOld.getText().toString().trim();
            if (GseUtil.isEmpty(strPswdOld)) {
                Toast.makeText(this, "请输入原密码", Toast.LENGTH_SHORT).show();
                mEditPswdOld.requestFocus();
                return;
            } else if (strPswdOld.length() > 30) {
                Toast.makeText(this, "密码位数不能超过30位", Toast.LENGTH_SHORT).show();
                return;
            }
            String strPswdNew = mEditPswdNew.getText().toString().trim();
            if (GseUtil.isEmpty(strPswdNew)) {
                Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
                mEditPswdNew.requestFocus();
                return;
            }
            String strPswdCnf = mEditPswdCnf.getText().toString().trim();
            if (GseUtil.isEmpty(strPswdCnf)) {
                Toast.makeText(this, "请输入确认密码", Toast.LENGTH_SHORT).show();
                mEditPswdCnf.requestFocus();
                return;
            } else if (strPswdNew.length() > 30 || strPswdCnf.length() > 30) {
                Toast.makeText(this, "密码位数不能超过30位", Toast.LENGTH_SHORT).show();
                return;
            }
            // The old password is checked locally against GseStatic.password, not by the server,
            // so a mismatch never sends a request.
            if (!GseStatic.password.equals(strPswdOld)) {
                Toast.makeText(this, "原密码错误", Toast.LENGTH_SHORT).show();
                return;
            } else if (strPswdNew.equals(strPswdOld)) {
                Toast.makeText(this, "新密码不能与原密码一样", Toast.LENGTH_SHORT).show();
                return;
            } else if (!strPswdNew.equals(strPswdCnf)) {
                Toast.makeText(this, "确认密码错误", Toast.LENGTH_SHORT).show();
                return;
            }
            RequestParams params = new RequestParams();
            params.put("cmd", Cmd.STR_CMD_MODPASSWORD);
            params.put("operatorno", GseStatic.operatorno);
            // Both passwords pass through GseUtil.md5Decode32 before sending; the plain new value
            // is kept in strPswdNew for the success branch.
            params.put("oldpassword", GseUtil.md5Decode32(strPswdOld));
            params.put("newpassword", GseUtil.md5Decode32(strPswdNew));
            CommonOkHttpClient.get(params, new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj, Object obj) {
                    try {
                        // A body without a head object or an errorcode throws JSONException, which
                        // ends in the generic failure toast.
                        JSONObject head = new JSONObject((String) responseObj).getJSONObject("head");
                        if (head.getInt("errorcode") == 0) {
                            // The saved login password is removed because it no longer matches;
                            // commit writes this synchronously before the screen closes.
                            GseStatic.password = strPswdNew;
                            getSharedPreferences(GseStatic.STR_SHARED_NAME, Activity.MODE_PRIVATE).edit()
                                    .remove(GseStatic.PARAM_LOGIN_PASSWORD).commit();
                            Toast.makeText(PasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // A non-zero errorcode appends the server's errormsg, or nothing if it
                            // is absent, and keeps the screen open for another try.
                            Toast.makeText(PasswordActivity.this, "密码修改失败：" + head.optString("errormsg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(PasswordActivity.this, "密码修改失败", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Object reasonObj, Object obj) {
                    Toast.makeText(PasswordActivity.this, "密码修改失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish() call, so the title back button and a successful change share the
        // same slide-right exit.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes BACK while a dispatch command popup is up, so the popup cannot
        // be left by closing this screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && DispCmdHelper.isCmdPopShowing) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
