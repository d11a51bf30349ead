/*
 * Process-wide setup. It registers the application instance, installs MultiDex, and until signup
 * is done turns Bluetooth on and starts SignupBluetoothHelperService shortly afterwards. It then
 * initialises the analytics client, AppContext and ServiceInitializer.
 */
package com.renvaria.android.titanwe;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.support.multidex.MultiDex;

import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.analytics.CloveAnalyticsClient;

import com.lanvivel.android.clove.ble.SignupBluetoothHelperService;

import unnamed.AppContext;
import unnamed.AppInstance;
import unnamed.AppPreferences;
import unnamed.ServiceInitializer;

public class CloveApplication extends CloveCommonApplication {

    private long firstSeenTime = -1;
    private long lastSeenTime = -1;

    static int startAttempts;

    String[] healthCheckUrls = {"https://api.vendor-one.example:10675/service/health",
            "https://ap2.vendor-one.example:10675/service/health",
            "https://api.vendor-two.example:10675/service/health",
            "https://ap2.vendor-two.example:10675/service/health"};

    static int enableAttempts;

    @Override
    public void onCreate() {
        super.onCreate();

        AppInstance.getInstance().register(this);

        MultiDex.install(this);

        // The Bluetooth helper is started only while signup is incomplete, and again on every
        // process start until it completes.
        if (!AppPreferences.isSignupDone(this)) {
            enableBluetoothService();
        }

        CloveAnalyticsClient.getInstance().initialize(getApplicationContext());

        AppContext.init(getApplicationContext());
        ServiceInitializer.init(this);
    }

    @Override
    public ApplicationType getApplicationType() {
        return ApplicationType.APPLICATION_TYPE_CLOVE;
    }

    public void enableBluetoothService() {

        // enable() only requests that the radio turn on and returns before it is ready. The
        // service start is therefore posted 100 ms later rather than run here.
        BluetoothAdapter.getDefaultAdapter().enable();

        // The Handler is bound to the calling thread's looper; from onCreate this is the main
        // thread, so the Runnable runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(CloveApplication.this, SignupBluetoothHelperService.class);
                startService(intent);
            }
        }, (long) 100);
    }
}
