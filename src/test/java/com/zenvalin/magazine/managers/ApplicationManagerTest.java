/*
 * Boots the whole app on a French device and checks that settings force English onto the default
 * locale and resources. It also checks that the database, job manager, push notification channel,
 * analytics and billing are ready, and that the Firebase token reaches the analytics request
 * queue. Finally it checks that the shelf opens without finishing.
 */
package com.zenvalin.magazine.managers;

import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zenvalin.magazine.TestApplicationManager;
import com.zenvalin.magazine.activities.ShelfActivity;
import com.zenvalin.magazine.models.Settings;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest {

    /** Started on a French device: the app's language from settings.json applies. */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void startsTheWholeAppAndOpensTheShelf() {
        // getInstance returns the running application.
        ApplicationManager app = ApplicationManager.getInstance();
        assertEquals("en", Settings.getInstance().getAppLanguage());
        assertEquals("en", Locale.getDefault().getLanguage());
        // The resources' configuration follows the app language, not the device's fr-rFR
        // qualifier.
        assertEquals("en", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertNotNull(app.getDaoSession().getArticleDao().loadAll());
        assertNotNull(app.getJobManager());
        // The channel is created under the analytics SDK's push channel id.
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel("ly.count.android.sdk.CountlyPush.CHANNEL_ID"));
        assertTrue(AnalyticManager.getInstance().isInitialized());
        // Billing finishes setting up asynchronously, so the test waits for it.
        TestApplicationManager.await(() -> InAppPurchaseManager.getInstance().getBillingManager().isInitialized());

        // The FCM token reaches Countly's request queue
        String[] token = new String[1];
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> token[0] = task.getResult());
        // Waits until the token is known and the stored CONNECTIONS queue holds "android_token="
        // followed by it.
        TestApplicationManager.await(() -> token[0] != null && app.getSharedPreferences("COUNTLY_STORE",
                Context.MODE_PRIVATE).getString("CONNECTIONS", "").contains("android_token=" + token[0]));

        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        assertFalse(shelf.isFinishing());
    }
}
