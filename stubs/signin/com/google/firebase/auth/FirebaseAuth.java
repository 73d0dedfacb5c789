// Stand-in for Firebase Auth: com.google.firebase.auth.FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** The app's Firebase sign-in state: signed in with one credential, or signed out. */
public class FirebaseAuth {
    private static FirebaseAuth instance;

    private AuthCredential signedInCredential;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** Succeeds for a credential that carries a non-empty token; fails otherwise. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Any non-empty token is accepted without the server check the real sign-in makes, and the
        // task is already complete.
        if (credential == null || (isEmpty(credential.idToken) && isEmpty(credential.accessToken))) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed."));
        }
        signedInCredential = credential;
        return Tasks.forResult(new AuthResult() {
        });
    }

    public synchronized void signOut() {
        signedInCredential = null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
