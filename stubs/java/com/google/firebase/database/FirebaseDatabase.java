/*
 * Stand-in for the Firebase Realtime Database SDK (com.google.firebase:firebase-database, not
 * served by Maven Central). Each instance keeps an in-memory tree shared by the whole process;
 * writes are applied at once and listeners are called on the main looper, as the real SDK does.
 * Only the members the app calls are here.
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the database stand-in. {@link #getInstance()} is the default database;
 * {@link #getInstance(String)} gives a separate database per URL (a second Firebase project).
 */
public class FirebaseDatabase {

    /** URL of the default instance. */
    static final String DEFAULT_URL = "https://default.firebaseio.example";

    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    final Repo repo = new Repo();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(DEFAULT_URL);
    }

    /**
     * The database at the given URL; each URL has its own tree.
     */
    public static synchronized FirebaseDatabase getInstance(String url) {
        // Each distinct string gets its own tree, even two spellings of one URL; the real SDK
        // parses and validates the URL and throws on one it can't parse.
        FirebaseDatabase db = INSTANCES.get(url);
        if (db == null) {
            db = new FirebaseDatabase();
            INSTANCES.put(url, db);
        }
        return db;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Path.ROOT);
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Path.ROOT.child(path));
    }

    /**
     * Stand-in only (tests): empties every database and drops all listeners.
     */
    public static synchronized void clearAll() {
        for (FirebaseDatabase db : INSTANCES.values()) {
            db.repo.clear();
        }
    }
}
