/*
 * Stand-in for the Firebase Realtime Database SDK (not served by Maven Central): why a listener
 * was cancelled. The in-memory database never cancels a listener, so nothing creates one.
 */
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
