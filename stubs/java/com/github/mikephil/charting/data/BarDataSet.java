package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for MPAndroidChart's BarDataSet: the bars of one series and how they look. */
public class BarDataSet {
    private final List<BarEntry> mValues;
    private final String mLabel;
    private final List<Integer> mColors = new ArrayList<>();
    private int mBarShadowColor;
    private int mHighLightColor;
    private int mValueTextColor;
    private boolean mDrawValues = true;

    public BarDataSet(List<BarEntry> yVals, String label) {
        mValues = yVals != null ? yVals : new ArrayList<BarEntry>();
        mLabel = label;
    }

    public int getEntryCount() {
        return mValues.size();
    }

    public List<BarEntry> getValues() {
        return mValues;
    }

    public String getLabel() {
        return mLabel;
    }

    /** One colour for every bar. */
    public void setColor(int color) {
        mColors.clear();
        mColors.add(color);
    }

    /** One colour per bar, repeated when there are more bars than colours. */
    public void setColors(int... colors) {
        mColors.clear();
        for (int color : colors) {
            mColors.add(color);
        }
    }

    public List<Integer> getColors() {
        return mColors;
    }

    public void setBarShadowColor(int color) {
        mBarShadowColor = color;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }
}
