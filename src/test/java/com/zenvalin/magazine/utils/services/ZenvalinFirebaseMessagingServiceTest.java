/*
 * Runs the push messaging service on a worker thread and checks what it does with a data message.
 * It stores the data in PushNotificationManager, posts one PushNotificationEvent, and shows a
 * notification whose large icon and tap target come from the c.m and c.l keys. Before each test,
 * setUp clears the stored message and subscribes to events; afterwards, tearDown unsubscribes and
 * resets Glide.
 */
package com.zenvalin.magazine.utils.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvalin.magazine.TestApplicationManager;
import com.zenvalin.magazine.activities.ShelfActivity;
import com.zenvalin.magazine.managers.PushNotificationManager;
import com.zenvalin.magazine.utils.events.PushNotificationEvent;

import de.greenrobot.event.EventBus;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZenvalinFirebaseMessagingServiceTest {
    /**
     * Counts events posted from the service thread; volatile makes the writes visible to the test
     * thread.
     */
    private volatile int events;

    public void onEvent(PushNotificationEvent event) {
        events++;
    }

    @Before
    public void setUp() {
        // Clears any message left from earlier so the assertions see only this test's data.
        PushNotificationManager.getInstance().message = null;
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Resets Glide's singleton so each test starts with a fresh image loader.
        Glide.tearDown();
    }

    /** Hands the message to a fresh service off the main thread, as FCM does. */
    private List<Notification> receive(String... keyValues) throws Exception {
        Bundle extras = new Bundle();
        extras.putString("from", "sender");
        // Reads the arguments as key-value pairs; an odd count would index past the end.
        for (int i = 0; i < keyValues.length; i += 2) extras.putString(keyValues[i], keyValues[i + 1]);
        ZenvalinFirebaseMessagingService service =
                Robolectric.buildService(ZenvalinFirebaseMessagingService.class).create().get();
        Thread thread = new Thread(() -> service.onMessageReceived(new RemoteMessage(extras)));
        thread.start();
        // Waits for the service to finish before notifications are read.
        thread.join();
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void dataMessageIsStoredPostedAndShownWithImageAndLink() throws Exception {
        // Encodes a real 4x4 PNG so that the image fetched from c.m can be decoded into the large
        // icon.
        Buffer png = new Buffer();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        TestApplicationManager.route("/push.png", new MockResponse().setBody(png));

        List<Notification> shown = receive("title", "Hello", "message", "New issue",
                "c.m", TestApplicationManager.serverUrl("/push.png"), "c.l", "https://example.com/a");

        // The message data is stored on the manager under its keys.
        assertEquals("Hello", PushNotificationManager.getInstance().message.get("title"));
        assertEquals(1, events);
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New issue", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getLargeIcon());
        // With a c.l link, tapping the notification opens that URL through ACTION_VIEW.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.com/a", tap.getDataString());
    }

    @Test
    public void withoutLinkTheTapOpensTheShelf() throws Exception {
        // Without c.m there is no large icon, and without c.l the tap opens ShelfActivity.
        Notification n = receive("title", "Hello").get(0);

        assertNull(n.getLargeIcon());
        assertEquals(ShelfActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void messageWithoutDataShowsNothing() throws Exception {
        // A message with no data keys stores nothing, posts nothing and shows nothing.
        assertTrue(receive().isEmpty());
        assertNull(PushNotificationManager.getInstance().message);
        assertEquals(0, events);
    }
}
