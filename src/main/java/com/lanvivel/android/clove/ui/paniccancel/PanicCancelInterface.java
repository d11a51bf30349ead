/*
 * Callbacks for the countdown dialog: time ran out, or the slide finished.
 */
package com.lanvivel.android.clove.ui.paniccancel;

public interface PanicCancelInterface {
    void onTimeout();
    void onSlideConfirmed();
}
