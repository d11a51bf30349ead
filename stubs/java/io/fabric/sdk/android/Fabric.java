package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Fabric (the Fabric repository is gone): with(context, kits) registers the kits (here
 * com.crashlytics.android.Crashlytics) so that their getInstance() finds them; nothing is reported
 * anywhere.
 */
public final class Fabric {
    private static final List<Object> kits = new ArrayList<>();

    private Fabric() {
    }

    /** Registers the kits; a kit of a class already registered keeps the first one. */
    public static synchronized void with(Context context, Object... newKits) {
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
