package com.nortaria.client.chrt;

/**
 * 延误统计: pie chart and list of cmd 96 with charttype 1, loaded as ChrtOverallFragment loads.
 */
public class ChrtDelayedFragment extends ChrtOverallFragment {

    public ChrtDelayedFragment() {
        mChartType = 1;
        mChartTitle = "延误统计";
    }

    public static ChrtDelayedFragment newInstance() {
        return new ChrtDelayedFragment();
    }
}
