// Stand-in for Google sign-in (play-services-auth): com.google.android.gms.auth.api.signin.GoogleSignInClient.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /**
     * The intent that opens the sign-in screen, with what it is asked for in its extras. Its result
     * intent carries the account (see GoogleSignIn.createSignInResultIntent).
     */
    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        intent.setPackage(activity.getPackageName());
        intent.putExtra("serverClientId", options.serverClientId);
        intent.putExtra("requestEmail", options.requestEmail);
        return intent;
    }

    /** Nothing is held on this side once the account has been returned, so signing out completes at once. */
    public Task<Void> signOut() {
        // No last signed-in account is cleared, unlike play-services-auth.
        return Tasks.forResult(null);
    }

    /** As signOut: the stand-in keeps no grant to revoke. */
    public Task<Void> revokeAccess() {
        return Tasks.forResult(null);
    }
}
