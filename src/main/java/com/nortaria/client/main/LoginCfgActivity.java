/*
 * Shows the stored login server address and port and, after a confirmation dialog, wipes the saved
 * server and device-verification settings. It uses the same private "CLIENTSHARED" preferences as
 * MainActivity. It reports RESULT_OK to its caller only when the wipe is confirmed; every other
 * exit reports RESULT_CANCELED.
 */
package com.nortaria.client.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.nortaria.client.cgo.R;
import com.nortaria.client.util.GseUtil;

public class LoginCfgActivity extends AppCompatActivity implements View.OnClickListener{

    public EditText mEditServerAddr;
    public EditText mEditServerPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_login_cfg);
        //设置toolbar
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.SYSTEM_TOOLBAR);
        this.setSupportActionBar(toolbar);

        // Defaults the result to cancelled, so leaving by the back key or the title button reports
        // no change; only the confirm path overrides it.
        this.setResult(RESULT_CANCELED);

        mEditServerAddr	= (EditText)findViewById(R.id.EDIT_LOGIN_CFG_ADDR);
        mEditServerPort	= (EditText)findViewById(R.id.EDIT_LOGIN_CFG_PORT);

        SharedPreferences sp = this.getSharedPreferences("CLIENTSHARED",MODE_PRIVATE);
        mEditServerAddr.setText(sp.getString("PARAM_LOGIN_SERVERADDR",""));
        // The port is stored as an int under PARAM_LOGIN_SERVERPORT2 and falls back to 8008 when
        // unset; concatenating with an empty string turns it into text for the field.
        mEditServerPort.setText(""+sp.getInt("PARAM_LOGIN_SERVERPORT2",8008));

        findViewById(R.id.BTN_SYS_TITLE_LEFT).setOnClickListener(this);
        findViewById(R.id.BTN_LOGIN_CFG_GOTOREG).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.BTN_SYS_TITLE_LEFT) {
            setResult(RESULT_CANCELED);
            finish();
        } else if(view.getId()==R.id.BTN_LOGIN_CFG_GOTOREG) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_menu_help).setTitle("确认")
                    .setMessage("是否确认修改服务器并重新注册设备")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Confirming removes the stored address, port, verify status and
                            // PARAM_CONNECT_WWW, so the next read falls back to defaults such as
                            // the empty address and port 8008 used in onCreate.
                            SharedPreferences sp = getSharedPreferences("CLIENTSHARED",MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.remove("PARAM_DEVICE_VERIFY_STATUS");
                            editor.remove("PARAM_LOGIN_SERVERADDR");
                            editor.remove("PARAM_LOGIN_SERVERPORT2");
                            editor.remove("PARAM_CONNECT_WWW");
                            // commit() writes synchronously, so the keys are gone before the
                            // caller receives RESULT_OK.
                            editor.commit();
                            setResult(RESULT_OK);
                            finish();
                        }
                    }).setNegativeButton("取消", null).show();
            // Runs after show(), so it receives a dialog that is already built and displayed.
            GseUtil.setAlertDialog(this,alertDialog,14.0f,R.color.colorAccent);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every exit path, including the confirm dialog, so each exit slides out to the
        // right.
        this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
