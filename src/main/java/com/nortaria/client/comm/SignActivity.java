/*
 * Shows a full-screen signature pad and returns the drawing to the caller. The result is
 * RESULT_CANCELED until a confirm succeeds, so the title button or any other exit reports a
 * cancel. On confirm, the pad is written to two files in the app's external files directory.
 * gsesign.png goes back as the pngpath extra, and gsesign_src.png is redrawn when a later launch
 * passes LOAD_LAST_SIGN. The two clear buttons and the two confirm buttons each share one handler.
 */
package com.nortaria.client.comm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.util.LinePathView;

import java.io.IOException;

public class SignActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = "GSETAG";
    private LinePathView mLinePathView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout flags let content extend under the status bar, and FLAG_FULLSCREEN set after
        // setContentView hides the bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_sign);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mLinePathView = (LinePathView) findViewById(R.id.PAINT_SIGN);
        // Set early so that leaving by any path other than a successful confirm reports a cancel.
        setResult(Activity.RESULT_CANCELED); //返回结果

        findViewById(R.id.BTN_SYS_TITLE_LEFT).setOnClickListener(this);
        findViewById(R.id.BTN_SIGN_CLEAR).setOnClickListener(this);
        findViewById(R.id.BTN_SIGN_OK).setOnClickListener(this);
        findViewById(R.id.FABTN_SIGN_CLEAR).setOnClickListener(this);
        findViewById(R.id.FABTN_SIGN_OK).setOnClickListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The saved gsesign_src.png is drawn into the canvas only when the caller passes
        // LOAD_LAST_SIGN=true. Without the extra nothing is loaded.
        if(getIntent().getBooleanExtra("LOAD_LAST_SIGN", false)) {
            String png = getExternalFilesDir("/")+"/gsesign_src.png";
            mLinePathView.initDrwBitmap(png);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
        case R.id.BTN_SYS_TITLE_LEFT:
            setResult(Activity.RESULT_CANCELED); //返回结果
            finish();
            break;
        case R.id.FABTN_SIGN_CLEAR:
        case R.id.BTN_SIGN_CLEAR:
            mLinePathView.clear();
            break;
        case R.id.FABTN_SIGN_OK:
        case R.id.BTN_SIGN_OK:
            // An untouched pad is refused with a prompt, and the activity stays open.
            if(!mLinePathView.getTouched()){
                Toast.makeText(this, "请签名", Toast.LENGTH_SHORT).show();
                return;
            }
            String png = getExternalFilesDir("/")+"/gsesign.png";
            String srcPng = getExternalFilesDir("/")+"/gsesign_src.png";
            try {
                // Both files must save before the result is set. On an IOException a
                // storage-permission hint appears and the activity stays open, still holding the
                // cancel result.
                mLinePathView.save(png);
                mLinePathView.saveSrcBitmap(srcPng);
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "sign save exception e="+e.toString());
                Toast.makeText(this, "签名异常，请设置存储权限", Toast.LENGTH_SHORT).show();
                return;
            }
            Log.d(TAG, "onClick: save path=" + png);
            Intent data = new Intent();
            data.putExtra("pngpath", png);
            setResult(Activity.RESULT_OK, data); //返回结果
            finish();
            break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
    }
}
