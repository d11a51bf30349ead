package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Analytics' AnalyticsReceiver (play-services-analytics, not served). The
 * analytics service it would wake is not here, so a broadcast handed to it ends with it.
 */
public final class AnalyticsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
