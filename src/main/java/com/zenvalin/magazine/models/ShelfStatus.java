package com.zenvalin.magazine.models;

import com.zenvalin.magazine.managers.SharedPreferenceManager;

/**
 * The shelf's state kept across starts: the last_update of the app data last received.
 */
public class ShelfStatus {
    private static final String TAG = "ShelfStatus";
    private static final String KEY_SHELF_LAST_UPDATE = "shelf_last_update";

    private static final ShelfStatus ourInstance = new ShelfStatus();

    public static ShelfStatus getInstance() {
        return ourInstance;
    }

    private ShelfStatus() {
    }

    /**
     * Null until the app data has been received once.
     */
    public String getShelfLastUpdate() {
        return SharedPreferenceManager.getInstance().getStringWithKey(KEY_SHELF_LAST_UPDATE);
    }

    public void setShelfLastUpdate(String lastUpdate) {
        SharedPreferenceManager.getInstance().saveStringWithKey(KEY_SHELF_LAST_UPDATE, lastUpdate);
    }
}
