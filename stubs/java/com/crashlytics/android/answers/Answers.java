package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Fabric's Answers kit: custom events are kept in memory, nothing is sent. */
public class Answers {
    private final List<CustomEvent> events = new ArrayList<>();

    public synchronized void logCustom(CustomEvent event) {
        if (event == null) {
            throw new NullPointerException("event must not be null");
        }
        events.add(event);
    }

    /** Stand-in only: the events logged so far, oldest first. */
    public synchronized List<CustomEvent> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
