// Stand-in for Firebase Auth: com.google.firebase.auth.AuthCredential.
package com.google.firebase.auth;

/** A provider's proof of sign-in that FirebaseAuth.signInWithCredential exchanges for a Firebase sign-in. */
public abstract class AuthCredential {
    /**
     * Only the two tokens are held; the real class also reports its provider.
     */
    final String idToken;
    final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
