/*
 * Sets up the application process when the app is created. It first runs the parent setup. It then
 * initializes, in this order, the shared instance singleton, multidex support, the analytics
 * client, the application context holder and the service initializer. getApplicationType reports a
 * fixed variant to the shared base class.
 */
package com.lanvivel.android.clove;

import android.support.multidex.MultiDex;

import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.analytics.CloveAnalyticsClient;

import unnamed.AppContext;
import unnamed.AppInstance;
import unnamed.ServiceInitializer;

public class CloveApplication extends CloveCommonApplication
{

    private long startTime = -1;
    private long endTime = -1;
    static int instanceCount = 0;
    static int startupCount = 0;
    //for health check
    String[] healthCheckUrls = new String[]{"https://api.service-one.example:10675/service/health",
            "https://ap2.service-one.example:10675/service/health",
            "https://api.service-two.example:10675/service/health",
            "https://ap2.service-two.example:10675/service/health"};

    public CloveApplication()
    {
        super();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AppInstance.getInstance().init(this);
        MultiDex.install(this);
        CloveAnalyticsClient.getInstance().initialize(getApplicationContext());
        AppContext.init(getApplicationContext());
        ServiceInitializer.init(this);
    }

    @Override
    public CloveCommonApplication.ApplicationType getApplicationType()
    {
        return CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE;
    }
}
