package com.zenvalin.magazine.managers;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends app log entries to the Zenvalin API.
 */
public class LogManager {
    private static final String TAG = "LogManager";

    private static final LogManager ourInstance = new LogManager();

    public static LogManager getInstance() {
        return ourInstance;
    }

    private LogManager() {
    }

    /**
     * Sends one entry as JSON text: level, message and the time in epoch milliseconds. A failure
     * to send is only logged locally.
     */
    public void addLog(String level, String message) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("level", level);
            entry.put("message", message);
            entry.put("date", System.currentTimeMillis());
        } catch (JSONException e) {
            Log.e(TAG, "addLog - " + e.getLocalizedMessage());
            return;
        }

        NetworkManager.getInstance().sendLogs(entry.toString(), new NetworkManager.NetworkManagerCallback() {
            @Override
            public void onNetworkManagerResponse(Object object) {
            }

            @Override
            public void onNetworkManagerFailure(Throwable throwable) {
                Log.e(TAG, "addLog - not sent: " + throwable.getLocalizedMessage());
            }
        });
    }
}
