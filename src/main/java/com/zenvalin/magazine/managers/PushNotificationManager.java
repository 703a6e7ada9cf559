package com.zenvalin.magazine.managers;

import android.os.Bundle;

import java.util.Map;

/**
 * PushNotificationManager
 * =======================
 * This class is playing the role of holder of the current push notification(s)
 *
 */
public class PushNotificationManager {

    private static final String TAG = "PushNotificationManager";

    /**
     * Single shared holder, created when the class loads. The private constructor prevents other
     * instances.
     */
    private static final PushNotificationManager ourInstance = new PushNotificationManager();

    /**
     * Both fields start null and are set directly by callers. Nothing here keeps the map and the
     * Bundle in step.
     */
    public Map<String, String> message;
    public Bundle bundle;

    public static PushNotificationManager getInstance() {
        return ourInstance;
    }

    private PushNotificationManager() {

    }

}
