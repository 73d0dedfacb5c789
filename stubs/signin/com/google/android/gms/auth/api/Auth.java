// Stand-in for Google sign-in (play-services-auth): com.google.android.gms.auth.api.Auth, its GoogleSignInApi entry.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public final class Auth {

    /**
     * Reads the sign-in screen's result intent: success with the GoogleSignInAccount carried in its
     * extras (key "googleSignInAccount", as GoogleSignIn writes it), failure when none is there, and
     * null for no intent at all.
     */
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) return null;
            // Only the account extra is read here, while play-services-auth also reads a sign-in
            // status from the result intent.
            GoogleSignInAccount account = data.getParcelableExtra("googleSignInAccount");
            return new GoogleSignInResult(account);
        }
    };

    private Auth() {
    }
}
