package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's ComponentBase (MPAndroidChart is only on JitPack): the switches
 * shared by axes, legend and description. The chart stand-in draws nothing; values are kept.
 */
public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected int mTextColor = 0xff000000;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
