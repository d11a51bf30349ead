package lanvivel.commons;

import android.support.multidex.MultiDexApplication;

/**
 * Base of the Application classes of the app variants. Shared code asks it which variant runs.
 */
public abstract class CloveCommonApplication extends MultiDexApplication {

    public enum ApplicationType {
        APPLICATION_TYPE_CLOVE,
        APPLICATION_TYPE_CLOVENET,
        UNSUPPORTED
    }

    public abstract ApplicationType getApplicationType();
}
