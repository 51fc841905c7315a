/*
 * Stand-in for the Firebase Realtime Database SDK (not served by Maven Central).
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    /** Placeholder that a write replaces with the current time in ms (a Long). */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
