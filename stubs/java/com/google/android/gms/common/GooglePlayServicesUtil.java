package com.google.android.gms.common;

import android.content.Context;

/** Stand-in for Google Play services' GooglePlayServicesUtil; see GoogleApiAvailability. */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
