package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's YAxis. */
public class YAxis extends AxisBase {
    private boolean mStartAtZero;

    /** True pins the axis minimum at zero (the library's deprecated form of setAxisMinimum(0)). */
    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
    }

    public boolean isStartAtZero() {
        return mStartAtZero;
    }
}
