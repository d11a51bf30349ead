package com.renvaria.android.titanwe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;
import unnamed.RequestManager;

/** Runs the stand-in server for one test and points the app's base-URL setting at it. */
public class StandInServerRule extends ExternalResource {

    public StandInServer server;

    @Override
    protected void before() {
        server = StandInServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences(RequestManager.SETTINGS, Context.MODE_PRIVATE)
                .edit().putString(RequestManager.BASE_URL_SETTING, server.baseUrl()).commit();
        RequestManager.reset();
    }

    @Override
    protected void after() {
        RequestManager.reset();
        server.stop();
    }

    /** Runs the main looper until the condition holds (the app's requests answer on it), at most 10 s. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
