package com.nortaria.client.chrt;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 航班总览: pie chart and list of cmd 96 with charttype 0. ChrtDelayedFragment loads the same way
 * with its own chart type and title.
 */
public class ChrtOverallFragment extends ChartFragment {

    protected int mChartType = 0;
    protected String mChartTitle = "航班总览";

    // A load asked for before the view (and so waitDlg) existed; it runs once the view is created.
    private boolean isLoadPending = false;

    public ChrtOverallFragment() {
    }

    public static ChrtOverallFragment newInstance() {
        return new ChrtOverallFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (isLoadPending) {
            isLoadPending = false;
            // Run after the current layout pass, which is creating this view.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            });
        }
        return view;
    }

    // Loads only the first time it is called; later reloads go through loadData.
    public void initialLoadData() {
        if (!isInitialLoaded) {
            isInitialLoaded = true;
            loadData();
        }
    }

    public void loadData() {
        if (mFragmentView == null) {
            isLoadPending = true;
            return;
        }
        super.loadData(mChartType, mChartTitle);
    }
}
