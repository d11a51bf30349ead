package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Analytics' CampaignTrackingReceiver (play-services-analytics, not served).
 * The campaign service it would pass the install referrer to is not here; the app keeps the
 * referrer itself (InstallReferrerReceiver), so nothing more is done with it.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
