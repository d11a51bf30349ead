package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID, a host service that can't run here. The token is made once
 * (a random id) and kept in the app's SharedPreferences file "firebase_iid" under "token", so it
 * stays the same across runs until the app data is cleared. Like the real getInstance() it takes no
 * Context: it uses the running Application (android.app.ActivityThread.currentApplication()); when
 * there is none the token lives only in memory.
 */
public final class FirebaseInstanceId {
    private static final String PREFS = "firebase_iid";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token != null) {
            return token;
        }
        Context app = currentApplication();
        SharedPreferences prefs = app != null
                ? app.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
        token = prefs != null ? prefs.getString(KEY_TOKEN, null) : null;
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            if (prefs != null) {
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
        }
        return token;
    }

    private static Context currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
