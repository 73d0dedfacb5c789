// Stand-in for Google sign-in (play-services-auth): com.google.android.gms.auth.api.signin.GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import java.util.UUID;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * TEST ONLY: the result intent that the sign-in screen returns when the user picks the account
     * (email, displayName). It carries a GoogleSignInAccount with a freshly issued id token, which
     * Auth.GoogleSignInApi.getSignInResultFromIntent hands back. Nothing in the app calls this; a
     * test passes the intent to onActivityResult of the screen that started getSignInIntent().
     */
    public static Intent createSignInResultIntent(String email, String displayName) {
        Intent data = new Intent(ACTION_SIGN_IN);
        // The id token is a random string, not a JWT signed by Google like the one a real sign-in
        // returns.
        data.putExtra("googleSignInAccount",
                new GoogleSignInAccount(email, displayName, "idtoken-" + UUID.randomUUID()));
        return data;
    }
}
