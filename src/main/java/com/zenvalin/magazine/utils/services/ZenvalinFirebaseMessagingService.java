/*
 * Handles Firebase Cloud Messaging callbacks. For each message that carries a data payload, it
 * stores the payload on PushNotificationManager, alerts EventBus subscribers and shows a system
 * notification built from the payload's fields. A refreshed registration token is handed to
 * CountlyPush. sendNotification chooses what a tap opens, optionally downloads an image with
 * Glide, makes sure the channel exists on Android O and later, and posts the notification.
 */
package com.zenvalin.magazine.utils.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvalin.magazine.R;
import com.zenvalin.magazine.activities.ShelfActivity;
import com.zenvalin.magazine.managers.PushNotificationManager;
import com.zenvalin.magazine.utils.events.PushNotificationEvent;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import ly.count.android.sdk.messaging.CountlyPush;

public class ZenvalinFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "ZenvalinFCMService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        Map<String,String> data = remoteMessage.getData();
        // A message with an empty data map is only logged; nothing is stored, posted or shown for
        // it.
        if (data.size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // The payload is stored before the event is posted, and the event is built without
            // arguments, so this field is where the payload sits when subscribers react.
            PushNotificationManager.getInstance().message = remoteMessage.getData();
            // notify any subscriber that a push message has arrived
            if (EventBus.getDefault().hasSubscriberForEvent(PushNotificationEvent.class)) {
                PushNotificationEvent pushNotificationEvent = new PushNotificationEvent();
                EventBus.getDefault().post(pushNotificationEvent);
            }
            // A missing key gives null. Title and message are then passed on as null, and the
            // image and link stay null Uris, which selects the fallbacks in sendNotification.
            String title = data.get("title");
            String message = data.get("message");
            String messageImage = data.get("c.m");
            Uri imageUrl = null;
            if(messageImage != null){
                imageUrl = Uri.parse(messageImage);
            }
            String clickUrl = data.get("c.l");
            Uri actionUrl = null;
            if(clickUrl != null){
                actionUrl = Uri.parse(clickUrl);
            }
            sendNotification(title, message, imageUrl, actionUrl);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        CountlyPush.onTokenRefresh(token);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void sendNotification(String messageTitle, String messageBody, Uri messageImage, Uri clickUrl) {
        // With a link in the payload, a tap opens it through ACTION_VIEW and lets the system pick
        // a handler; otherwise a tap opens ShelfActivity.
        Intent intent;
        if(clickUrl != null){
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(clickUrl);
        }else{
            intent = new Intent(this, ShelfActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = CountlyPush.CHANNEL_ID;
        String channelName = getString(R.string.countly_channel_name);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap largeIcon = null;
        // submit().get() blocks until Glide finishes loading, a wait that onMessageReceived can
        // afford because it runs off the main thread. On failure or interruption the stack trace
        // is printed and largeIcon stays null, so the notification appears without an image.
        if(messageImage != null){
            try {
                largeIcon = Glide.with(this)
                        .asBitmap()
                        .load(messageImage)
                        .submit()
                        .get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setLargeIcon(largeIcon)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this for every message leaves a single channel matching the builder's channelId.
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // With the fixed id 0, each new notification replaces the one shown before it instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
