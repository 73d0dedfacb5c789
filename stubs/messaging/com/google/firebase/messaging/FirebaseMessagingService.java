// Stand-in for Firebase Cloud Messaging: com.google.firebase.messaging.FirebaseMessagingService.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's push service. No push network reaches the stand-in: a test delivers a message
 * by calling onMessageReceived(new RemoteMessage(data)) and a new token by calling onNewToken(token)
 * on the service it created.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
