/*
 * Shows a full-screen image overlay and records that the first-time phone overlay has been shown.
 * A tap anywhere on the layout closes it the same way the back key does.
 */
package com.lanvivel.android.clove.ui.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvaria.android.titanwe.R;

import unnamed.PrefKey;
import unnamed.PreferenceHelper;

public class FindPhoneOverlayActivity extends Activity {
    private FrameLayout overlayLayout;
    private ImageView overlayImage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.overlay_activity);
        setupOverlay();
    }

    /**
     * setup the overlay screen layout
     */
    private void setupOverlay() {
        overlayLayout = (FrameLayout) findViewById(R.id.overlay_layout);
        overlayImage = (ImageView) findViewById(R.id.overlay_image);
        overlayImage.setImageResource(R.drawable.find_my_phone_overlay);

        // The flag is cleared as soon as the overlay is built, not when it is dismissed, so it
        // counts as seen even if the activity is closed some other way.
        PreferenceHelper.savePreference(FindPhoneOverlayActivity.this,
                PrefKey.FIRST_TIME_PHONE_OVERLAY, false);

        // The default Activity.onBackPressed finishes the activity, so a tap dismisses the
        // overlay.
        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
