// Stand-in for MPAndroidChart (PercentFormatter), written for this project: writes a value as a
// percentage with one decimal, e.g. "12.5 %".
package com.github.mikephil.charting.utils;

import java.text.DecimalFormat;

public class PercentFormatter {

    private final DecimalFormat mFormat = new DecimalFormat("0.0");

    public PercentFormatter() {
    }

    public String getFormattedValue(float value) {
        return mFormat.format(value) + " %";
    }
}
