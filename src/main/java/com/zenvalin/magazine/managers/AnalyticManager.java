/*
 * A singleton over Countly. initialize configures Countly once with the Application and the app
 * key and server from Settings. recordEvent turns the string segmentation into the object map
 * Countly takes and records a single occurrence.
 */
package com.zenvalin.magazine.managers;

import android.app.Application;

import com.zenvalin.magazine.models.Settings;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;
import ly.count.android.sdk.CountlyConfig;

/**
 * Analytics through Countly, with the server and app key from the settings.
 */
public class AnalyticManager {
    private static final String TAG = "AnalyticManager";

    private static final AnalyticManager ourInstance = new AnalyticManager();

    public static AnalyticManager getInstance() {
        return ourInstance;
    }

    private AnalyticManager() {
    }

    public void initialize(Application application) {
        // The key and the server address are read from Settings at this call, so Settings must
        // hold them before initialize runs.
        CountlyConfig config = new CountlyConfig(application, Settings.getInstance().getCountlyAppKey(),
                Settings.getInstance().getCountlyHostUrl());
        Countly.sharedInstance().init(config);
    }

    public boolean isInitialized() {
        return Countly.sharedInstance().isInitialized();
    }

    /**
     * Records one occurrence of the event; duration is in seconds.
     */
    public void recordEvent(String key, Map<String, String> segmentation, double sum, int duration) {
        // Copied into a map with Object values because Countly takes that type; a null
        // segmentation stays null and the event is sent without segments.
        Map<String, Object> segments = segmentation != null ? new HashMap<String, Object>(segmentation) : null;
        // The count is always 1; sum and duration pass through unchanged, and BasePopupActivity
        // sends 0 for both.
        Countly.sharedInstance().events().recordEvent(key, segments, 1, sum, duration);
    }
}
