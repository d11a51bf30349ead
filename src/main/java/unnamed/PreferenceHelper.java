/*
 * Stores typed values in two private preference files: the main file, keyed by PrefKey names, and
 * a separate feature-flag file keyed by free strings. get and put pick the typed accessor from the
 * runtime type of the default or the value, and every alias method forwards unchanged to one of
 * them.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's shared preferences by PrefKey. The type of the default (or of the
 * value) picks the stored type: String, Integer, Long, Boolean or Float. The other method names
 * are the same two operations under the names the callers use.
 */
public class PreferenceHelper {

    private static final String PREFS_NAME = "clove_preferences";

    private static SharedPreferences prefs(Context context) {
        // Going through the application context keeps an Activity from being held, and every
        // caller of the same file name shares one preferences object.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, PrefKey key, T defaultValue) {
        SharedPreferences prefs = prefs(context);
        String name = key.name();
        // The default decides the read type, so it must match how the key was written; reading a
        // key stored as an int with a Boolean default makes SharedPreferences throw
        // ClassCastException.
        if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(prefs.getBoolean(name, (Boolean) defaultValue));
        } else if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(prefs.getInt(name, (Integer) defaultValue));
        } else if (defaultValue instanceof Long) {
            return (T) Long.valueOf(prefs.getLong(name, (Long) defaultValue));
        } else if (defaultValue instanceof Float) {
            return (T) Float.valueOf(prefs.getFloat(name, (Float) defaultValue));
        }
        // Any other default, including null, reads a string, and with a null default an unset key
        // returns null. A non-null default that is not a String would fail this cast.
        return (T) prefs.getString(name, (String) defaultValue);
    }

    public static <T> void put(Context context, PrefKey key, T value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        String name = key.name();
        if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(name, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(name, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(name, (Float) value);
        } else {
            // Types without their own branch, such as Double, are stored as their toString() text,
            // so they read back only with a String default. A null value removes the key.
            editor.putString(name, value == null ? null : value.toString());
        }
        // apply() writes to disk in the background while the in-memory values change at once, so a
        // get right after put already sees the new value.
        editor.apply();
    }

    /**
     * On/off flags of the watch features, keyed by the feature names of CloveAppConstants (e.g.
     * "locator" for find-my-phone) in the preferences file "feature-prefs"; false while unset.
     */
    public static boolean getFlag(Context context, String name) {
        return featurePrefs(context).getBoolean(name, false);
    }

    public static void setFlag(Context context, String name, boolean value) {
        featurePrefs(context).edit().putBoolean(name, value).apply();
    }

    private static SharedPreferences featurePrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("feature-prefs", Context.MODE_PRIVATE);
    }

    /** Removes every stored preference, e.g. when the session has expired. */
    public static void clearAll(Context context) {
        // Clears only the main file; the flags in feature-prefs stay.
        prefs(context).edit().clear().apply();
    }

    public static <T> T getString(Context context, PrefKey key, T defaultValue) {
        return get(context, key, defaultValue);
    }

    public static <T> T getBoolean(Context context, PrefKey key, T defaultValue) {
        return get(context, key, defaultValue);
    }

    public static <T> T getBooleanPref(Context context, PrefKey key, T defaultValue) {
        return get(context, key, defaultValue);
    }

    public static <T> T getPrefString(Context context, PrefKey key, T defaultValue) {
        return get(context, key, defaultValue);
    }

    public static <T> T getPreference(Context context, PrefKey key, T defaultValue) {
        return get(context, key, defaultValue);
    }

    public static <T> T getValue(Context context, PrefKey key, T defaultValue) {
        return get(context, key, defaultValue);
    }

    public static <T> void putString(Context context, PrefKey key, T value) {
        put(context, key, value);
    }

    public static <T> void putBoolean(Context context, PrefKey key, T value) {
        put(context, key, value);
    }

    public static <T> void putValue(Context context, PrefKey key, T value) {
        put(context, key, value);
    }

    public static <T> void savePreference(Context context, PrefKey key, T value) {
        put(context, key, value);
    }

    public static <T> void setBooleanPref(Context context, PrefKey key, T value) {
        put(context, key, value);
    }

    public static <T> void setValue(Context context, PrefKey key, T value) {
        put(context, key, value);
    }
}
