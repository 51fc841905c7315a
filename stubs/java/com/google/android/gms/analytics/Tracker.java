package com.google.android.gms.analytics;

/**
 * Stand-in for the Google Analytics tracker (see GoogleAnalytics): keeps its settings, sends nothing.
 */
public class Tracker {
    public final int configResId;
    private boolean advertisingIdCollection;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }
}
