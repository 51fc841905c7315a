/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served by Maven
 * Central): it sends nothing, it records the exceptions and log lines it is given in memory so
 * that tests can read them.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<Throwable> exceptions = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void recordException(Throwable throwable) {
        // A null throwable is stored here as it is; the real SDK logs a warning and ignores it.
        exceptions.add(throwable);
    }

    public synchronized void log(String message) {
        messages.add(message);
    }

    /** Stand-in only (tests): the exceptions recorded so far, oldest first. */
    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(exceptions);
    }

    /** Stand-in only (tests): the log lines recorded so far, oldest first. */
    public synchronized List<String> getLogMessages() {
        return new ArrayList<>(messages);
    }

    /** Stand-in only (tests): forgets everything recorded. */
    public synchronized void clear() {
        exceptions.clear();
        messages.clear();
    }
}
