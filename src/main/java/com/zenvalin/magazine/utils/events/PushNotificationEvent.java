package com.zenvalin.magazine.utils.events;

/**
 * Posted on the EventBus when a push message with data has arrived; the message is in
 * PushNotificationManager.
 */
public class PushNotificationEvent {
}
