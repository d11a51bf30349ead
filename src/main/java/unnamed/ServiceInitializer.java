package unnamed;

import android.app.Application;

/**
 * Starts the app-wide services once the application context is in place.
 */
public class ServiceInitializer {

    public static void init(Application application) {
        RequestManager.getInstance();
    }
}
