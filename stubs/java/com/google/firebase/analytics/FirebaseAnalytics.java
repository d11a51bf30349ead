package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics, a host service that can't run here. One instance per process;
 * the events, user id, user properties and current screen are kept in memory (nothing is sent).
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final List<Event> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();
    private String userId;
    private String currentScreen;
    private String currentScreenClass;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Keeps the event with a copy of its parameters. */
    public synchronized void logEvent(String name, Bundle params) {
        events.add(new Event(name, params != null ? new Bundle(params) : null));
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    /** A null value removes the property, as in the real client. */
    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    /** The screen class defaults to the activity's class name when no override is given. */
    public synchronized void setCurrentScreen(Activity activity, String screenName,
                                              String screenClassOverride) {
        currentScreen = screenName;
        currentScreenClass = screenClassOverride != null
                ? screenClassOverride : activity.getClass().getSimpleName();
    }

    /** Stand-in only: the events logged so far, oldest first. */
    public synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** Stand-in only. */
    public synchronized String getUserId() {
        return userId;
    }

    /** Stand-in only. */
    public synchronized String getUserProperty(String name) {
        return userProperties.get(name);
    }

    /** Stand-in only. */
    public synchronized String getCurrentScreen() {
        return currentScreen;
    }

    /** Stand-in only. */
    public synchronized String getCurrentScreenClass() {
        return currentScreenClass;
    }

    /** Stand-in only: one logged event. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }
}
