package com.zenvalin.magazine.managers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton over the app's private preferences file. Values are strings; a null value removes the
 * key.
 */
public class SharedPreferenceManager {
    private static final String TAG = "SharedPreferenceManager";
    private static final String PREFERENCES_NAME = "zenvalin";

    private static final SharedPreferenceManager ourInstance = new SharedPreferenceManager();

    public static SharedPreferenceManager getInstance() {
        return ourInstance;
    }

    private SharedPreferenceManager() {
    }

    private SharedPreferences getPreferences() {
        return ApplicationManager.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is absent.
     */
    public String getStringWithKey(String key) {
        return getPreferences().getString(key, null);
    }

    public void saveStringWithKey(String key, String value) {
        if (value == null) {
            getPreferences().edit().remove(key).apply();
        } else {
            getPreferences().edit().putString(key, value).apply();
        }
    }
}
