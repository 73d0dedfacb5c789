// Stand-in for Google sign-in (play-services-auth): com.google.android.gms.auth.api.signin.GoogleSignInApi.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Only this method is declared, while the real interface also has signOut, revokeAccess and
 * silentSignIn.
 */
public interface GoogleSignInApi {
    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
