/*
 * Keeps one shared holder of the Application so code without a Context can reach it; getContext is
 * null until register or init runs.
 */
package unnamed;

import android.app.Application;
import android.content.Context;

/**
 * The running Application, registered by its onCreate.
 */
public class AppInstance {

    private static final AppInstance INSTANCE = new AppInstance();

    private Application application;

    public static AppInstance getInstance() {
        return INSTANCE;
    }

    public void register(Application application) {
        this.application = application;
    }

    /**
     * Same as register; a second call replaces the stored Application.
     */
    public void init(Application application) {
        register(application);
    }

    public Context getContext() {
        return application;
    }
}
