package com.zenvalin.magazine.activities;

import android.os.Bundle;
import android.widget.Toast;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.AnalyticManager;
import com.zenvalin.magazine.managers.ApplicationManager;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the screens shown over the shelf (profile, sign in, app pages).
 */
public class BasePopupActivity extends BaseActivity {

    /**
     * Set by the subclass before super.onCreate; sent with the analytics events as "screen".
     */
    protected String screenTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens with onEventMainThread methods get the events; they unregister in onDestroy.
        // EventBus throws for a screen without such methods: it has nothing to receive.
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // nothing to receive
        }
    }

    /**
     * False, with a message to the reader, when the device is offline.
     */
    protected boolean checkInternetConnection() {
        boolean isConnected = ApplicationManager.getInstance().isNetworkConnected();
        if (!isConnected) {
            showToast(getString(R.string.ALERT_NO_INTERNET), Toast.LENGTH_LONG);
        }
        return isConnected;
    }

    protected void showToast(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    protected void recordEvent(String key) {
        Map<String, String> segmentation = new HashMap<>();
        segmentation.put("screen", screenTitle);
        AnalyticManager.getInstance().recordEvent(key, segmentation, 0, 0);
    }
}
