/*
 * Turns each connectivity broadcast into a yes/no connection flag on ApplicationManager;
 * hasInternet can also be called on its own with any Context.
 */
package com.zenvalin.magazine.utils.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenvalin.magazine.managers.ApplicationManager;

/**
 * Connectivity receiver: keeps ApplicationManager's connection flag current.
 */
public class Reachability extends BroadcastReceiver {
    private static final String TAG = "Reachability";

    @Override
    public void onReceive(Context context, Intent intent) {
        ApplicationManager.getInstance().setHasInternetConnection(hasInternet(context));
    }

    /**
     * True when the active network is connected or connecting.
     */
    @SuppressWarnings("deprecation")
    public static boolean hasInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the device counts as offline, so the cast result is never
        // dereferenced when null.
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network gives null and counts as offline; a network that is still connecting
        // already counts as online.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
