/*
 * Checks AppConfiguration's lookups: app id and token prefer Bundle over Settings, the bundle
 * version falls back from the shelf date to the bundle default and then to empty, the user id is
 * created once and kept, device type depends on screen size, and directory deletion is recursive.
 * The helper set changes singleton fields through reflection and records their first values, and
 * restore puts those values back after each test.
 */
package com.zenvalin.magazine.utils.settings;

import android.content.ContentResolver;

import com.zenvalin.magazine.managers.ApplicationManager;
import com.zenvalin.magazine.managers.SharedPreferenceManager;
import com.zenvalin.magazine.models.Bundle;
import com.zenvalin.magazine.models.Settings;
import com.zenvalin.magazine.models.ShelfStatus;

import java.io.File;
import java.lang.reflect.Field;
import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.provider.Settings.Secure.ANDROID_ID;
import static android.provider.Settings.Secure.putString;
import static com.zenvalin.magazine.utils.settings.AppConfiguration.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppConfigurationTest {
    /**
     * Maps each changed field to its owner and to the value it had before the test.
     */
    private final Map<Field, Object[]> saved = new HashMap<>();

    private void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // putIfAbsent keeps only the first original value, so restore puts back the value from
        // before the test even after repeated sets.
        saved.putIfAbsent(field, new Object[] {target, field.get(target)});
        field.set(target, value);
    }

    @After
    public void restore() throws Exception {
        for (Field f : saved.keySet()) f.set(saved.get(f)[0], saved.get(f)[1]);
    }

    @Test
    public void bundleBeforeSettingsForAppIdAndToken() throws Exception {
        // plugins and subscription ids are read last: each asset's earlier keys were all present
        assertEquals(Collections.emptyList(), Settings.getInstance().getPlugins());
        assertFalse(Bundle.getInstance().getSubscriptionIds().isEmpty());
        Settings s = Settings.getInstance();
        Bundle b = Bundle.getInstance();
        set(s, "appId", "s-app");
        set(s, "zenvalinAccessToken", "s-token");
        set(b, "appId", "");
        set(b, "accessToken", "");
        // An empty string in Bundle still wins over Settings; only null falls through.
        assertEquals("", getAppId());
        assertEquals("", getAccessToken());
        set(b, "appId", null);
        set(b, "accessToken", null);
        assertEquals("s-app", getAppId());
        assertEquals("s-token", getAccessToken());
        set(s, "appId", null);
        set(s, "zenvalinAccessToken", "");
        // With both app ids null the result is null, and the token reads the empty string from
        // Settings.
        assertNull(getAppId());
        assertEquals("", getAccessToken());
    }

    @Test
    public void bundleVersionFromShelfThenBundleThenEmpty() throws Exception {
        ShelfStatus.getInstance().setShelfLastUpdate("2026-12-01");
        // A non-empty shelf update date is used as the version.
        assertEquals("2026-12-01", getAppBundleVersion());
        ShelfStatus.getInstance().setShelfLastUpdate("");
        // An empty shelf date falls back to the bundle's default version, 1.0.0.
        assertEquals("1.0.0", getAppBundleVersion());
        set(Bundle.getInstance(), "appBundleDefaultVersion", null);
        // With the bundle default removed as well, the result is the empty string.
        assertEquals("", getAppBundleVersion());
    }

    @Test
    public void userIdIsMadeOnceAndKept() {
        SharedPreferenceManager prefs = SharedPreferenceManager.getInstance();
        // Clears both stored ids so the next call has to create a new user id.
        prefs.saveStringWithKey("user_id", null);
        prefs.saveStringWithKey("android_id", null);
        ContentResolver resolver = ApplicationManager.getInstance().getContentResolver();
        putString(resolver, ANDROID_ID, "first");
        // The first call builds the user id from ANDROID_ID "first".
        assertEquals("first", getUserId());
        putString(resolver, ANDROID_ID, "second");
        prefs.saveStringWithKey("android_id", null);
        // The stored user_id is reused even after ANDROID_ID changes and the cached android_id is
        // cleared.
        assertEquals("first", getUserId());
    }

    @Test
    public void deviceTypeFollowsScreenSize() {
        // A normal screen reports phone and a large one reports tablet.
        RuntimeEnvironment.setQualifiers("normal");
        assertEquals("phone", getDeviceType());
        RuntimeEnvironment.setQualifiers("large");
        assertEquals("tablet", getDeviceType());
    }

    @Test
    public void deleteDirectoryRemovesTheTree() throws Exception {
        File root = new File(getMagazinesDirectory());
        File nested = new File(root, "a/b");
        assertTrue(nested.mkdirs());
        assertTrue(new File(nested, "f").createNewFile());
        assertTrue(new File(root, "g").createNewFile());
        // Nested folders and files are removed along with the root, and the call reports success.
        assertTrue(deleteDirectory(root.getPath()));
        assertFalse(root.exists());
    }
}
