package unnamed;

import android.content.Context;

/**
 * On/off flags of the watch features, keyed by the feature names of CloveAppConstants (e.g.
 * "locator" for find-my-phone). A flag never set reads as off.
 */
public class LocatorPrefs {

    private static final String FEATURE_PREFS = "feature-prefs";

    public static boolean getFlag(Context context, String feature) {
        return context.getSharedPreferences(FEATURE_PREFS, Context.MODE_PRIVATE).getBoolean(feature, false);
    }

    public static void setFlag(Context context, String feature, boolean enabled) {
        context.getSharedPreferences(FEATURE_PREFS, Context.MODE_PRIVATE).edit().putBoolean(feature, enabled).apply();
    }
}
