/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served by Maven
 * Central): it sends nothing, it records what it is given in memory so that tests can read it.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {

    /** One logEvent call. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private final List<LoggedEvent> events = new ArrayList<>();
    private final List<String> screens = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Any name is recorded here; Firebase Analytics drops events with invalid names, such as
        // names longer than 40 characters or with reserved prefixes.
        events.add(new LoggedEvent(name, params == null ? null : new Bundle(params)));
    }

    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        screens.add(screenName);
    }

    public synchronized void setUserProperty(String name, String value) {
        // A null value stays stored under the name here, where Firebase Analytics clears the
        // property.
        userProperties.put(name, value);
    }

    /** Stand-in only (tests): the events logged so far, oldest first. */
    public synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** Stand-in only (tests): the screen names set so far, oldest first. */
    public synchronized List<String> getScreens() {
        return new ArrayList<>(screens);
    }

    /** Stand-in only (tests): the user properties last set. */
    public synchronized Map<String, String> getUserProperties() {
        return new HashMap<>(userProperties);
    }

    /** Stand-in only (tests): forgets everything recorded. */
    public synchronized void clear() {
        events.clear();
        screens.clear();
        userProperties.clear();
    }
}
