// Stand-in for MPAndroidChart (PieData), written for this project: the slice labels (x values),
// the data set and how values are written on the slices.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.utils.PercentFormatter;

import java.util.ArrayList;
import java.util.List;

public class PieData {

    private final List<String> mXVals;
    private final PieDataSet mDataSet;
    private PercentFormatter mFormatter = null;
    private float mValueTextSize = 13f;
    private int mValueTextColor = Color.BLACK;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        mXVals = (xVals != null) ? xVals : new ArrayList<String>();
        mDataSet = dataSet;
    }

    public void setValueFormatter(PercentFormatter formatter) {
        mFormatter = formatter;
    }

    // Size in dp
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public PieDataSet getDataSet() {
        return mDataSet;
    }

    // The formatter's text, or the plain number when none is set.
    public String formatValue(float value) {
        return (mFormatter != null) ? mFormatter.getFormattedValue(value) : String.valueOf(value);
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    public int getValueTextColor() {
        return mValueTextColor;
    }
}
