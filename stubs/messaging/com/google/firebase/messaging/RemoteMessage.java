// Stand-in for Firebase Cloud Messaging: com.google.firebase.messaging.RemoteMessage.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A received push message: its data payload as key/value pairs. */
public class RemoteMessage {
    private final Map<String, String> data;

    /** TEST ONLY: builds the message that a test delivers to FirebaseMessagingService.onMessageReceived. */
    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
