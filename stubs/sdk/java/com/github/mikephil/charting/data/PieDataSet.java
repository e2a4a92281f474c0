// Stand-in for MPAndroidChart (PieDataSet), written for this project: the slices' values, colours
// and spacing. The label is not drawn (this stand-in draws no legend).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

    private final List<Entry> mEntries;
    private List<Integer> mColors = new ArrayList<Integer>();
    private float mSliceSpace = 0f;
    private boolean isDrawValues = true;

    public PieDataSet(List<Entry> yVals, String label) {
        mEntries = (yVals != null) ? yVals : new ArrayList<Entry>();
    }

    // Gap between neighbouring slices, in degrees.
    public void setSliceSpace(float degrees) {
        mSliceSpace = degrees;
    }

    public void setColors(List<Integer> colors) {
        mColors = (colors != null) ? colors : new ArrayList<Integer>();
    }

    public void setDrawValues(boolean enabled) {
        isDrawValues = enabled;
    }

    public List<Entry> getEntries() {
        return mEntries;
    }

    public float getSliceSpace() {
        return mSliceSpace;
    }

    // Colours are used in turn, starting again after the last.
    public int getColor(int index) {
        if (mColors.isEmpty()) return ColorTemplate.getHoloBlue();
        return mColors.get(index % mColors.size());
    }

    public boolean isDrawValuesEnabled() {
        return isDrawValues;
    }
}
