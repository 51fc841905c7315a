/*
 * Stand-in for Firebase Authentication (not served by Maven Central): a user signed in with an
 * email account. Such an account carries no name or photo until a profile is set, which nothing
 * here does.
 */
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {

    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public boolean isAnonymous() {
        return false;
    }
}
