package unnamed;

import android.content.Context;

/**
 * Holds the application context for code that has no Context of its own. init is called from
 * the Application's onCreate; the getters return null before that.
 */
public class AppContext {

    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static Context get() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }

    public static Context getInstance() {
        return context;
    }
}
