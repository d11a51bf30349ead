/*
 * Handles the install referrer broadcast. A non-empty "referrer" extra is saved and sent through
 * AppPreferences, then the same intent is handed to the Google Analytics campaign and analytics
 * receivers so they also record it.
 */
package com.renvaria.android.titanwe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.AnalyticsReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import unnamed.AppPreferences;
import unnamed.Logger;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // The intent must carry extras, since getExtras() is used without a check.
        String referrer = intent.getExtras().getString("referrer");
        // A missing or empty referrer skips saving and sending, but the broadcast is still
        // forwarded below.
        if (referrer != null && !referrer.isEmpty()) {
            Logger.log("Sam", "referrer " + referrer);
            AppPreferences.saveAppReferrerData(context, referrer);
            AppPreferences.sendAppReferral(context, referrer);
        }
       /* Pass this broadcast on to the Google Analytics broadcast receivers. */
        AnalyticsReceiver receiver = new AnalyticsReceiver();
        CampaignTrackingReceiver receiver2 = new CampaignTrackingReceiver();

        // The campaign tracking receiver is called first and the analytics receiver second, both
        // with the unchanged intent.
        receiver2.onReceive(context, intent);
        receiver.onReceive(context, intent);
    }
}
