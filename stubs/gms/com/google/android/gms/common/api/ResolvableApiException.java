// Stand-in for Google Play services: com.google.android.gms.common.api.ResolvableApiException.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

/** A failure that the user can resolve on the screen that resolution opens. */
public class ResolvableApiException extends ApiException {
    private final Intent resolution;

    public ResolvableApiException(int statusCode, String message, Intent resolution) {
        super(statusCode, message);
        this.resolution = resolution;
    }

    /** Opens the resolution screen; its outcome comes back to activity.onActivityResult(requestCode, ...). */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        try {
            // Play services starts a PendingIntent with startIntentSenderForResult; here a plain
            // Intent goes to startActivityForResult.
            activity.startActivityForResult(resolution, requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }
}
