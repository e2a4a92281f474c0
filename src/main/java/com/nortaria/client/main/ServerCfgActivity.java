/*
 * Edits the server address and port used for login. onCreate preloads both fields from the
 * CLIENTSHARED preferences and presets RESULT_CANCELED, so leaving by the title button reports no
 * change. Saving checks that neither field is empty, updates GseStatic.serveraddress and
 * GseStatic.SERVERPORT, writes both back to the same preferences, and returns RESULT_OK.
 */
package com.nortaria.client.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.util.GseUtil;

public class ServerCfgActivity extends AppCompatActivity implements View.OnClickListener {
    public EditText mEditServerAddr;
    public EditText mEditServerPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_server_cfg);

        Toolbar toolbar = (Toolbar) findViewById(R.id.SYSTEM_TOOLBAR);
        setSupportActionBar(toolbar);
        setResult(Activity.RESULT_CANCELED);//设置返回值

        mEditServerAddr = (EditText) findViewById(R.id.EDIT_SERVER_ADDR);
        mEditServerPort = (EditText) findViewById(R.id.EDIT_SERVER_PORT);
        SharedPreferences globalshared = getSharedPreferences(
                "CLIENTSHARED", Context.MODE_PRIVATE);
        mEditServerAddr.setText(globalshared.getString("PARAM_LOGIN_SERVERADDR", ""));
        // A port that was never saved shows 8008; the key is read with getInt, so it must always
        // be written as an int, as the save branch does, or SharedPreferences throws
        // ClassCastException.
        mEditServerPort.setText("" + globalshared.getInt("PARAM_LOGIN_SERVERPORT2", 8008));

        findViewById(R.id.BTN_SYS_TITLE_LEFT).setOnClickListener(this);
        findViewById(R.id.BTN_SERVER_CFG_SAVE).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.BTN_SYS_TITLE_LEFT) {
            finish();
        }

        // This is a separate if rather than an else, but the two ids differ, so at most one branch
        // runs.
        if (v.getId() == R.id.BTN_SERVER_CFG_SAVE) {
            String strServerAddr = mEditServerAddr.getText().toString();
            String strServerPort;
            // Only an exact empty string is rejected; the text is not trimmed, so a value of
            // spaces passes.
            if (strServerAddr.equals("")) {
                Toast.makeText(this, "服务器地址不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            strServerPort = mEditServerPort.getText().toString();
            if (strServerPort.equals("")) {
                Toast.makeText(this, "端口不能为空", Toast.LENGTH_SHORT).show();
                return;
            }

            GseStatic.serveraddress = strServerAddr;
            // Parsing the port text is left to GseUtil.parseInt; the field itself is checked only
            // for emptiness.
            GseStatic.SERVERPORT = GseUtil.parseInt(strServerPort);

            SharedPreferences globalshared = getSharedPreferences(
                    "CLIENTSHARED", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = globalshared.edit();
            editor.putString("PARAM_LOGIN_SERVERADDR", GseStatic.serveraddress);
            editor.putInt("PARAM_LOGIN_SERVERPORT2", GseStatic.SERVERPORT);
            // commit writes synchronously, so the new values are stored before the caller receives
            // RESULT_OK.
            editor.commit();

            setResult(Activity.RESULT_OK);//设置返回值
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
