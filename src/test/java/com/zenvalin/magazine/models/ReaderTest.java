/*
 * Checks that the Reader's session data is saved as it is set, that a new Reader reads it back,
 * and that logout clears it, shows a toast and posts one session-changed event.
 */
package com.zenvalin.magazine.models;

import com.zenvalin.magazine.managers.ApplicationManager;
import com.zenvalin.magazine.managers.SharedPreferenceManager;
import com.zenvalin.magazine.utils.events.UserSessionChangedEvent;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private final List<UserSessionChangedEvent> events = new ArrayList<>();

    public void onEvent(UserSessionChangedEvent event) {
        events.add(event);
    }

    @Test
    public void sessionSurvivesRestartUntilLogout() throws Exception {
        Reader reader = Reader.getInstance();
        // Sets up a full unconfirmed session.
        reader.setReaderData(new JSONObject("{\"id\":1,\"email\":\"a@b.c\",\"token\":\"t\",\"name\":\"Ann\","
                + "\"lastname\":\"Lee\",\"confirmed\":false,\"newsletter\":true}"));
        // A partial update changes only confirmed; the email and the names stay as they were.
        reader.setReaderData(new JSONObject("{\"confirmed\":true}"));
        // Caches a password so the test can check that a new Reader does not keep it.
        SharedPreferenceManager.getInstance().saveStringWithKey(AppConfiguration.KEY_CACHE_USER_PASSWORD, "pw1234");

        // A fresh instance reads the session back from storage rather than from the singleton.
        Reader restarted = new Reader();
        assertTrue(restarted.isUserSession());
        assertTrue(restarted.isUserConfirmed());
        assertEquals("a@b.c", restarted.email);
        assertEquals("Ann", restarted.firstName);
        assertTrue(restarted.isSubscribeNewsletter);
        assertNull(restarted.password);
        // After the Reader is built, neither its password field nor the cached password key holds
        // a value.
        assertNull(SharedPreferenceManager.getInstance().getStringWithKey(AppConfiguration.KEY_CACHE_USER_PASSWORD));

        EventBus.getDefault().register(this);
        // Passing true shows the "Signed out" toast; the session-changed event is posted while
        // this test is registered.
        reader.logoutUser(ApplicationManager.getInstance(), true);
        EventBus.getDefault().unregister(this);
        assertEquals(1, events.size());
        assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
        assertFalse(reader.isUserSession());
        // Logout also clears the stored data, so a new Reader starts without a session.
        Reader after = new Reader();
        assertFalse(after.isUserSession());
        assertNull(after.password);
    }
}
