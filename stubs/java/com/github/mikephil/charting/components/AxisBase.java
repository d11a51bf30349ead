package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

/** Stand-in for MPAndroidChart's AxisBase: the settings shared by the x and y axes. */
public abstract class AxisBase extends ComponentBase {
    protected int mAxisLineColor = 0xff808080;
    protected float mAxisLineWidth = 1f;
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled;
    protected IndexAxisValueFormatter mAxisValueFormatter;

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public void setAxisLineWidth(float width) {
        mAxisLineWidth = width;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    /** Minimum step between axis values; also turns the granularity on, as in the library. */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public void setValueFormatter(IndexAxisValueFormatter formatter) {
        mAxisValueFormatter = formatter;
    }

    public IndexAxisValueFormatter getValueFormatter() {
        return mAxisValueFormatter;
    }
}
