/*
 * Checks which page the page manager starts for each trigger: 0 on launch, 1 once across starts, 7
 * after a subscription, 8 after a purchase and 9 from the side menu. Only pages visible to android
 * are used, and launch() idles a second because the launch page starts from a delayed task.
 */
package com.zenvalin.magazine.managers;

import android.content.Intent;
import android.os.Looper;

import com.zenvalin.magazine.TestApplicationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppPageManagerTest {
    private final AppPageManager pages = AppPageManager.getInstance();

    /** A new launch of the app. */
    private void firstLaunch() throws Exception {
        // Sets the private first-launch flag by reflection to stand for a fresh app start.
        TestApplicationManager.set(pages, AppPageManager.class, "isFirstLaunch", true);
    }

    /**
     * Takes flat triples of id, trigger and visibility; list("1", 1, "android") builds one page.
     */
    private static JSONArray list(Object... idTriggerVisibility) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < idTriggerVisibility.length; i += 3) {
            list.put(new JSONObject().put("id", idTriggerVisibility[i]).put("trigger", idTriggerVisibility[i + 1])
                    .put("visibility", new JSONArray().put(idTriggerVisibility[i + 2])));
        }
        return list;
    }

    private static String shown() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getStringExtra("pageId");
    }

    private String launch() {
        pages.showPageOnLaunch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shown();
    }

    @Test
    public void launchShowsTheSmallestIdAndroidPageOnlyOnce() throws Exception {
        // The ios page and the page without visibility are skipped, and "10" beats "2" because ids
        // compare as strings.
        JSONArray list = list("9", 0, "ios", "2", 0, "android", "10", 0, "android").put(new JSONObject("{id:'1',trigger:0}"));
        pages.updatePages(list);
        assertEquals("10", launch());
        // A second launch shows nothing, since the trigger-0 page shows only once.
        assertNull(launch());
    }

    @Test
    public void triggerOnePageShowsOnceAcrossStarts() throws Exception {
        pages.updatePages(list("1", 1, "android"));
        assertEquals("1", launch());
        // a new start builds the pages anew
        pages.updatePages(list("1", 1, "android"));
        firstLaunch();
        // Even after the pages are rebuilt and the first-launch flag is reset, the trigger-1 page
        // is not shown again.
        assertNull(launch());
    }

    @Test
    public void subscribePurchaseAndSideMenuPagesShowAtOnce() throws Exception {
        pages.updatePages(list("1", 7, "android", "2", 8, "android", "3", 9, "android"));
        // Subscribe, purchase and side-menu pages start at once, without idling the looper.
        pages.showPageOnSubscribe();
        assertEquals("1", shown());
        pages.showPageOnPurchase();
        assertEquals("2", shown());
        pages.checkPageForSideMenu();
        assertEquals("3", pages.getPagesSideMenus().get(0).getPageId());
        pages.showPageOnSideMenu("3");
        assertEquals("3", shown());
        // No trigger-0 page exists, so launch shows nothing.
        assertNull(launch());
    }
}
