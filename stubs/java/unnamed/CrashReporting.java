package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric, under the name the decompiled code gives it):
 * init is Fabric.with(context, kits). The kits (here com.crashlytics.android.Crashlytics) are
 * registered so that their getInstance() finds them; nothing is reported anywhere.
 */
public final class CrashReporting {
    private static final List<Object> kits = new ArrayList<>();

    private CrashReporting() {
    }

    /** Registers the kits; a kit of a class already registered keeps the first one. */
    public static synchronized void init(Context context, Object... newKits) {
        for (Object kit : newKits) {
            if (getKit(kit.getClass()) == null) {
                kits.add(kit);
            }
        }
    }

    /** The registered kit of that class, or null before init. */
    public static synchronized <T> T getKit(Class<T> kitClass) {
        for (Object kit : kits) {
            if (kitClass.isInstance(kit)) {
                return kitClass.cast(kit);
            }
        }
        return null;
    }
}
