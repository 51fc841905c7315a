/*
 * Stand-in for FirebaseUI for Realtime Database (com.firebaseui:firebase-ui-database; its build
 * needs the real firebase-database, which Maven Central does not serve, so it cannot run over the
 * database stand-in). Turns one child's snapshot into the adapter's model.
 */
package com.firebase.ui.database;

import com.google.firebase.database.DataSnapshot;

public interface SnapshotParser<T> {

    T parseSnapshot(DataSnapshot snapshot);
}
