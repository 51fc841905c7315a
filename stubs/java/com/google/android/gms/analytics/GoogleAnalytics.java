package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics for Android (play-services-analytics is not served): hands out trackers that
 * record the hits they are given and send nothing.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }
}
