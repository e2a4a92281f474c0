/*
 * Lets the user toggle vibration and alarm sound. Each switch starts from its GseStatic flag, and
 * one shared listener updates that flag and saves it to CLIENTSHARED, so both the running app and
 * later launches see the change.
 */
package com.nortaria.client.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.nortaria.client.cgo.R;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    private Switch mSwitchSettingsVibrate;
    private Switch mSwitchSettingsSound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.SYSTEM_TOOLBAR);
        setSupportActionBar(toolbar);

        findViewById(R.id.BTN_SYS_TITLE_LEFT).setOnClickListener(this);

        mSwitchSettingsVibrate = (Switch) findViewById(R.id.SWITCH_VIBRATE);
        mSwitchSettingsSound = (Switch) findViewById(R.id.SWITCH_SOUND);
        // The saved state is applied before the listener is attached, so setting up the switches
        // does not write back to preferences.
        mSwitchSettingsVibrate.setChecked(GseStatic.isVibrateEnabled);
        mSwitchSettingsSound.setChecked(GseStatic.isAlarmSoundEnabled);
        mSwitchSettingsVibrate.setOnCheckedChangeListener(oncheckedchangelistener);
        mSwitchSettingsSound.setOnCheckedChangeListener(oncheckedchangelistener);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.BTN_SYS_TITLE_LEFT) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Initialised at construction, so the listener already exists when onCreate attaches it; the
     * switch id picks which flag and preference key change.
     */
    private CompoundButton.OnCheckedChangeListener oncheckedchangelistener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences globalshared = getSharedPreferences("CLIENTSHARED",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = globalshared.edit();
            if (buttonView.getId() == R.id.SWITCH_VIBRATE) {
                GseStatic.isVibrateEnabled = isChecked;
                editor.putBoolean("PARAM_VIBRATEENABLED", isChecked);
            } else if (buttonView.getId() == R.id.SWITCH_SOUND) {
                GseStatic.isAlarmSoundEnabled = isChecked;
                editor.putBoolean("PARAM_ALARMSOUNDENABLED", isChecked);
            }
            // commit runs even when the id matches neither switch, in which case it writes
            // nothing.
            editor.commit();
        }
    };
}
