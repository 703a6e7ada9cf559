/*
 * Checks that the application's network flag follows connectivity broadcasts delivered to a
 * receiver registered at run time: a null active network clears the flag and a connected Wi-Fi
 * network sets it again.
 */
package com.zenvalin.magazine.utils.receivers;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zenvalin.magazine.managers.ApplicationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReachabilityTest {

    @Test
    public void connectivityBroadcastKeepsTheFlagCurrent() {
        ApplicationManager app = ApplicationManager.getInstance();
        // The flag starts out true under the test environment.
        assertTrue(app.isNetworkConnected());
        // Registered at run time: Android 7 and later ignore the manifest for this broadcast
        assertTrue(app.getPackageManager().queryBroadcastReceivers(new Intent(ConnectivityManager.CONNECTIVITY_ACTION), 0).isEmpty());
        var cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        // With no active network, the next broadcast should clear the flag.
        cm.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so that the broadcast actually reaches the receiver before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.isNetworkConnected());

        // A connected Wi-Fi network should set the flag again.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isNetworkConnected());
    }
}
