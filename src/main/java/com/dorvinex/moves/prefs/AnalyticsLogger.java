/*
 * Sends one analytics event that carries a single string parameter. Each call builds a fresh
 * Bundle and fetches the FirebaseAnalytics instance for the given context before logging.
 */
package com.dorvinex.moves.prefs;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

    public static void logBundleEvent(Context context, String eventName, String paramName, String paramValue) {

        Bundle params = new Bundle();
        params.putString(paramName, paramValue);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, params);
    }
}
