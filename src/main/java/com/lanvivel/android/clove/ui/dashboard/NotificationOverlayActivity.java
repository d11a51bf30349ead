/*
 * Shows a full-screen overlay and writes false under FIRST_TIME_NOTIFY_OVERLAY as soon as it is
 * set up; a tap anywhere on the overlay, or Back, closes it.
 */
package com.lanvivel.android.clove.ui.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;

import com.renvaria.android.titanwe.R;

import unnamed.PrefKey;
import unnamed.PreferenceHelper;

public class NotificationOverlayActivity extends Activity {
    private FrameLayout overlayLayout;
    private final static int NOTIFICATION_OVERLAY_REQUEST = 888;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.overlay_activity);
        setUpOverlay();
    }

    private void setUpOverlay() {
        overlayLayout = (FrameLayout) findViewById(R.id.overlay_layout);
        PreferenceHelper.putValue(NotificationOverlayActivity.this, PrefKey.FIRST_TIME_NOTIFY_OVERLAY, false);
        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // NOTIFICATION_OVERLAY_REQUEST goes out as the result code, so the caller reads 888 from
        // resultCode; overlay taps route through here, so both ways of closing report it.
        setResult(NOTIFICATION_OVERLAY_REQUEST);
        super.onBackPressed();
    }
}
