package com.google.android.gms.analytics;

/**
 * Stand-in for the Google Analytics tracker (see GoogleAnalytics): sends nothing.
 */
public class Tracker {

    public void enableAdvertisingIdCollection(boolean enabled) {
    }
}
