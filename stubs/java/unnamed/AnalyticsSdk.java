package unnamed;

import android.app.Application;

/**
 * Stand-in for an unidentified analytics SDK that the decompiled code names AnalyticsSdk (only
 * init(Application, appId) and setBuildType are called, with placeholder app ids). It keeps the
 * values it is given; nothing is sent.
 */
public final class AnalyticsSdk {
    private static Application application;
    private static String appId;
    private static String buildType;

    private AnalyticsSdk() {
    }

    public static synchronized void init(Application app, String id) {
        application = app;
        appId = id;
    }

    public static synchronized void setBuildType(String type) {
        buildType = type;
    }

    public static synchronized String getAppId() {
        return appId;
    }

    public static synchronized String getBuildType() {
        return buildType;
    }
}
