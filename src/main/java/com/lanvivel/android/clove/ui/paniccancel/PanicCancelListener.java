/*
 * Callbacks the quiz adapter fires when a tapped guardian option is right or wrong.
 */
package com.lanvivel.android.clove.ui.paniccancel;

public interface PanicCancelListener {

    public void onSafetyAnswerCorrect();

    public void onSafetyAnswerWrong();
}
