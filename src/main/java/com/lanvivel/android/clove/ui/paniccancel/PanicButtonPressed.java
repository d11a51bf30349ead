/*
 * Wraps the time of a panic button press; the constructor always replaces the -1 default.
 */
package com.lanvivel.android.clove.ui.paniccancel;

public class PanicButtonPressed {

    private long mPanicPressedTime = -1;


    public PanicButtonPressed(long time) {
        mPanicPressedTime = time;
    }

    public long getPanicPressedTime() {
        return mPanicPressedTime;
    }
}
