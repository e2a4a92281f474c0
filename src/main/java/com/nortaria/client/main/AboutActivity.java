/*
 * Shows the about screen with the app version from GseUtil and a toolbar whose left button closes
 * it. Every close goes through finish, which plays a slide-to-right transition. The back key is
 * swallowed while DispCmdHelper.isCmdPopShowing is set.
 */
package com.nortaria.client.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.nortaria.client.cgo.R;
import com.nortaria.client.dispcomm.DispCmdHelper;
import com.nortaria.client.util.GseUtil;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ///////布局延伸到状态栏////////
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.SYSTEM_TOOLBAR);
        setSupportActionBar(toolbar);

        findViewById(R.id.BTN_SYS_TITLE_LEFT).setOnClickListener(this);

        TextView version = (TextView)findViewById(R.id.TEXT_ABOUT_VERSION);
        version.setText(GseUtil.getVersion(this));
    }

    @Override
    public void onClick(View view) {
        // Only the left title button registers this listener, so any click means close.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so that this animation replaces the default exit transition.
        overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(DispCmdHelper.isCmdPopShowing){
                // Returning true consumes both the down and up back events, so the screen stays
                // open while that popup is showing.
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }


}
