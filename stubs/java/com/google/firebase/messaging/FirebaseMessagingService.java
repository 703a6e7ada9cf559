// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging),
// which needs Google Play services, absent on these machines. Members the app overrides only.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the service that receives the messages and token changes of this app instance.
 * Messages are handed to onMessageReceived off the main thread.
 */
public class FirebaseMessagingService extends Service {

    /** Called for a message sent to this app instance. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when the registration token of this app instance changes. */
    public void onNewToken(String token) {
    }

    /** Called when pending messages were deleted before they could be delivered. */
    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
