// Stand-in for Firebase Auth: com.google.firebase.auth.GoogleAuthProvider.
package com.google.firebase.auth;

public final class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    /** A Google credential from a sign-in's id token and/or access token (one of them is needed). */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        if (idToken == null && accessToken == null)
            throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        // This is an anonymous credential, not the real GoogleAuthCredential type.
        return new AuthCredential(idToken, accessToken) {
        };
    }
}
