/*
 * Shows a radio-button picker for choosing one daily task string from a list passed to show. Of
 * the three options, only those whose marker (HQ, DT, HH) appears in some list entry are made
 * visible. The marker of the checked option then picks the first entry that contains it. The
 * result goes to OnDailySelectedListener, with an empty string on cancel.
 */
package com.nortaria.client.fngxng;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.util.PupopBaseDlg;

import java.util.List;

public class FangxDailySelectDlg extends PupopBaseDlg implements View.OnClickListener {
    private static final String TAG = "GSETAG";
    /**
     * The order matters: nDailyTaskIndex indexes this array, and show tests the markers in this
     * order.
     */
    private static final String[] DLARR = {"HQ", "DT", "HH"};

    public interface OnDailySelectedListener {
        public void onDailyTaskSelected(String dailyTask);
    }

    private OnDailySelectedListener mListener = null;

    private List<String> mDailyList = null;
    /**
     * Index into DLARR of the checked option, or -1 when nothing is checked, which blocks OK.
     */
    private int nDailyTaskIndex = -1;

    public FangxDailySelectDlg(int nLayout, boolean canOutTouch, OnDailySelectedListener listener) {
        super(nLayout, canOutTouch, true, null);
        mListener = listener;
    }

    public static FangxDailySelectDlg instance(OnDailySelectedListener listener) {
        return new FangxDailySelectDlg(R.layout.showdailytaskselect, false, listener);
    }

    @Override
    public void show(Activity activity, Object data) {
        super.show(activity, data);
        nDailyTaskIndex = -1;
        // data must be a List<String>. The cast is unchecked, and the list is kept for the lookup
        // on OK.
        mDailyList = (List<String>) data;

        RadioGroup radioGroup = shareView.findViewById(R.id.RADIOGRP_DAILYTASK);
        radioGroup.clearCheck();
        radioGroup.setOnCheckedChangeListener(checkedChangeListener);

        shareView.findViewById(R.id.BTN_DAILY_CANCEL).setOnClickListener(this);
        shareView.findViewById(R.id.BTN_DAILY_OK).setOnClickListener(this);

        RadioButton optionHq = shareView.findViewById(R.id.RADIO_OPTION_DAILY_HQ);
        RadioButton optionDt = shareView.findViewById(R.id.RADIO_OPTION_DAILY_DT);
        RadioButton optionHh = shareView.findViewById(R.id.RADIO_OPTION_DAILY_HH);

        optionHq.setVisibility(View.GONE);
        optionDt.setVisibility(View.GONE);
        optionHh.setVisibility(View.GONE);

        // The else-if chain reveals at most one option for each entry, so an entry containing both
        // HQ and DT only reveals HQ. An empty list leaves every option hidden.
        for (String task : mDailyList) {
            if (task.contains(DLARR[0])) {
                optionHq.setVisibility(View.VISIBLE);
            } else if (task.contains(DLARR[1])) {
                optionDt.setVisibility(View.VISIBLE);
            } else if (task.contains(DLARR[2])) {
                optionHh.setVisibility(View.VISIBLE);
            }
        }
    }

    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.RADIO_OPTION_DAILY_HQ:
                    nDailyTaskIndex = 0;
                    break;
                case R.id.RADIO_OPTION_DAILY_DT:
                    nDailyTaskIndex = 1;
                    break;
                case R.id.RADIO_OPTION_DAILY_HH:
                    nDailyTaskIndex = 2;
                    break;
            }
            Log.d(TAG, "onCheckedChanged: nDailyTaskIndex=" + nDailyTaskIndex);
        }
    };

    @Override
    public void onDismiss() {
        super.onDismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BTN_DAILY_CANCEL:
                Dismiss();
                if (mListener != null) {
                    // Cancel reports an empty string, the same value OK sends when no entry
                    // contains the chosen marker.
                    mListener.onDailyTaskSelected("");
                }
                break;
            case R.id.BTN_DAILY_OK:
                String dailyTask = "";
                if (nDailyTaskIndex == -1) {
                    Toast.makeText(mContext, "请选择航班任务", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The dialog closes before the listener runs. With no listener, OK only closes it.
                Dismiss();
                if (mListener != null) {
                    // The first match wins: with entries "HQ1" and "HQ2" and HQ checked, "HQ1" is
                    // sent.
                    for (String task : mDailyList) {
                        if (task.contains(DLARR[nDailyTaskIndex])) {
                            dailyTask = task;
                            break;
                        }
                    }
                    mListener.onDailyTaskSelected(dailyTask);
                }
                break;
        }
    }
}
