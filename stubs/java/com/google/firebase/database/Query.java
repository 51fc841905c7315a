/*
 * Stand-in for the Firebase Realtime Database SDK (not served by Maven Central): listening to the
 * data at one location.
 */
package com.google.firebase.database;

public class Query {

    final FirebaseDatabase database;
    final Path path;

    Query(FirebaseDatabase database, Path path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Called with the current data, then again after every change to it, until removed.
     */
    public void addValueEventListener(ValueEventListener listener) {
        // Returns nothing here; the real SDK returns the listener it was given.
        database.repo.addValueListener(getRef(), listener, false);
    }

    /** Called once with the current data. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.repo.addValueListener(getRef(), listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.repo.removeValueListener(path, listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }
}
