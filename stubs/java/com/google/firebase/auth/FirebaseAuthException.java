/*
 * Stand-in for Firebase Authentication (not served by Maven Central): why a sign-in failed.
 */
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {

    /**
     * This exception takes no error code, unlike Firebase's, whose constructor takes both a code
     * and a message.
     */
    public FirebaseAuthException(String message) {
        super(message);
    }
}
