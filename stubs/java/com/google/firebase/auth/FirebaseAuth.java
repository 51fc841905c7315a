/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served by Maven
 * Central): one current user per process, signed in with an email account kept in memory, until
 * signOut. The first sign-in of an email creates its account. Results come back as
 * already-completed Tasks.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** Email accounts: email -> password. */
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in an account; an email not known yet gets an account with this password. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String stored = passwords.putIfAbsent(email, password);
        // A wrong password fails with the base FirebaseAuthException here; Firebase Authentication
        // fails it with its subclass FirebaseAuthInvalidCredentialsException.
        if (stored != null && !stored.equals(password)) {
            return Tasks.forException(new FirebaseAuthException("The password is invalid."));
        }
        currentUser = new FirebaseUser(email);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
