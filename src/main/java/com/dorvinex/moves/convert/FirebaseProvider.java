/*
 * Eager singleton that hands out the FirebaseDatabase bound to the cloud games URL; callers reach
 * that database through getInstance().getDatabase(context).
 */
package com.dorvinex.moves.convert;

import android.content.Context;

import com.google.firebase.database.FirebaseDatabase;

/**
 * Gives the second Realtime Database, the one that holds the cloud (square-off) lobby,
 * challenges and active games. It is a different database from FirebaseDatabase.getInstance().
 */
public class FirebaseProvider {

    /**
     * URL of the cloud games database.
     */
    static final String DATABASE_URL = "https://cloud-games.firebaseio.example";

    private static final FirebaseProvider instance = new FirebaseProvider();

    private FirebaseProvider() {
    }

    public static FirebaseProvider getInstance() {
        return instance;
    }

    public FirebaseDatabase getDatabase(Context context) {
        // The instance is looked up by URL on each call rather than kept in a field.
        return FirebaseDatabase.getInstance(DATABASE_URL);
    }
}
