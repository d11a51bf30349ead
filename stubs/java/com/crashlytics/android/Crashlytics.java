package com.crashlytics.android;

import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

/**
 * Stand-in for Fabric's Crashlytics kit (the Fabric repository is gone). It carries the Answers
 * kit; crash reports are not sent anywhere. Like the real kit, getInstance() gives the instance
 * registered through Fabric.with and fails before that.
 */
public class Crashlytics {
    public final Answers answers = new Answers();

    public static Crashlytics getInstance() {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        if (kit == null) {
            throw new IllegalStateException("Must Initialize Fabric before using singleton()");
        }
        return kit;
    }
}
