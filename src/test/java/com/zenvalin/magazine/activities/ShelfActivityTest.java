/*
 * Drives the shelf screen under Robolectric against routed server replies and checks what the user
 * sees. Stored articles and downloaded ones are merged into one list, newest first, and scrolling
 * to the end asks the server for the next page. Pages from the info reply open on launch or
 * through the side menu, a completed subscription unlocks articles, and locked items or the
 * profile button lead to sign-in until a session event arrives. Routes, stored records and
 * injected managers must be in place before open() runs, because building the activity starts its
 * loading.
 */
package com.zenvalin.magazine.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.zenvalin.iab.BillingManager;
import com.zenvalin.iab.BillingManagerTest;
import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.AppPageManager;
import com.zenvalin.magazine.managers.InAppPurchaseManager;
import com.zenvalin.magazine.managers.ArticleManager;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.models.ShelfStatus;
import com.zenvalin.magazine.utils.events.UserSessionChangedEvent;

import de.greenrobot.event.EventBus;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.BillingClient.SkuType.SUBS;
import static com.zenvalin.magazine.TestApplicationManager.*;
import static com.zenvalin.magazine.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShelfActivityTest {
    /**
     * The same path is both routed and read back with request(), so a single constant keeps the
     * reply and the checked request on one endpoint.
     */
    private static final String ARTICLES = "/api/app/v1/articles/";
    private ShelfActivity shelf;
    private ListView list;

    @Before
    public void setUp() {
        // The stored articles stay when the shelf loads the feed
        ArticleManager.getInstance().isInitialLoad = false;
    }

    /**
     * Runs the full activity lifecycle through setup(), so anything the screen loads on creation
     * must already be stored or routed when this is called.
     */
    private void open() {
        shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        list = shelf.findViewById(R.id.list_articles);
    }

    /**
     * Gives the short class name of the next activity the shelf started, such as
     * ".activities.SigninActivity"; it throws if nothing was started.
     */
    private String next() {
        return shadowOf(shelf).getNextStartedActivity().getComponent().getShortClassName();
    }

    /**
     * Pages are read from the application's shadow rather than the shelf's, which is where these
     * tests find the started page activity and its "pageId" extra.
     */
    private static String page() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("pageId");
    }

    /**
     * Each id becomes a free record, and total is the server's full count that paging compares
     * against; feed(2, 2) serves one record with id 2 out of a total of 2.
     */
    private static void feed(int total, long... ids) throws Exception {
        JSONArray records = new JSONArray();
        for (long id : ids) records.put(rec(id, "free"));
        route(ARTICLES, new MockResponse().setBody(new JSONObject().put("records", records).put("total", total).toString()));
    }

    @Test
    public void showsStoredAndDownloadedArticlesAndOpensOne() throws Exception {
        store(rec(1, "free"));
        feed(2, 2);
        open();
        // The stored id 1 plus the downloaded id 2 give two rows, but only once the asynchronous
        // download has landed.
        await(() -> list.getCount() == 2);
        // The higher id is the newer date, so T2 is listed first and T1 second.
        assertEquals("T2", list.getItemAtPosition(0));
        assertEquals("T1", list.getItemAtPosition(1));
        // Position 1 is T1, so the started intent must carry articleId 1.
        list.performItemClick(null, 1, 1);
        Intent article = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(1, article.getLongExtra("articleId", 0));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // The first page holds 10 of 12 records.
        feed(12, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3);
        open();
        await(() -> list.getCount() == 10);
        // The route is replaced before scrolling, so the follow-up request receives the last two
        // ids.
        feed(12, 2, 1);
        // Selecting row 9, the last loaded one, is what triggers loading the next page.
        list.setSelection(9);
        await(() -> list.getCount() == 12);
        // The offset equals the 10 rows already loaded.
        assertTrue(request(ARTICLES).getPath().contains("offset=10"));
        assertEquals("T1", list.getItemAtPosition(11));
    }

    @Test
    public void loadsAppDataAndShowsTheLaunchPageAndTheSideMenu() {
        // Page 1 has trigger 0 and is shown on launch; page 2 has trigger 9 and becomes a
        // side-menu entry.
        route("/api/app/v1/info/", new MockResponse().setBody("{\"last_update\":\"2026-12-01\",\"pages\":[{\"id\":\"1\","
                + "\"trigger\":0,\"visibility\":[\"android\"],\"title\":\"Welcome\",\"content\":\"<p>Hi</p>\"},"
                + "{\"id\":\"2\",\"trigger\":9,\"visibility\":[\"android\"],\"title\":\"About\"}]}"));
        open();
        // The stored last-update value shows that the info reply has been processed.
        await(() -> "2026-12-01".equals(ShelfStatus.getInstance().getShelfLastUpdate()));
        // The launch page is started from a main-looper task that needs up to a second of idle
        // time here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The message screen is built from the started intent itself, so its extras decide the
        // title and content.
        AppMessageActivity message = Robolectric.buildActivity(AppMessageActivity.class, page).setup().get();
        assertEquals("Welcome", ((TextView) message.findViewById(R.id.label_title)).getText().toString());
        assertEquals("<p>Hi</p>", shadowOf((WebView) message.findViewById(R.id.webview_content)).getLastLoadDataWithBaseURL().data);
        message.findViewById(R.id.button_close).performClick();
        assertTrue(message.isFinishing());

        // Side-menu pages appear as options-menu items, and choosing one starts its page.
        Menu menu = shadowOf(shelf).getOptionsMenu();
        assertEquals("About", menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertEquals("2", page());
    }

    @Test
    public void honouredSubscriptionUnlocksTheShelfAndShowsItsPage() throws Exception {
        store(rec(1, "subscribe"));
        // Trigger 7 is the page shown after a subscription.
        route("/api/app/v1/info/", new MockResponse().setBody("{\"pages\":[{\"id\":\"7\",\"trigger\":7,\"visibility\":[\"android\"]}]}"));
        BillingManagerTest.details(SUBS, BillingManagerTest.MONTHLY);
        BillingManager billing = new BillingManager(RuntimeEnvironment.getApplication(), BillingManagerTest.PUBLIC_KEY, InAppPurchaseManager.getInstance());
        set(InAppPurchaseManager.getInstance(), InAppPurchaseManager.class, "billingManager", billing);
        open();
        // Waiting for page 7 makes sure the info reply is in before the purchase fires.
        await(() -> AppPageManager.getInstance().getPageById("7") != null);
        assertEquals("T1 (locked)", list.getItemAtPosition(0));
        // Primes the billing client so the next flow returns OK with a monthly purchase.
        BillingClient.setNextBillingFlowResult(OK, BillingManagerTest.purchase("s1", false, BillingManagerTest.MONTHLY));
        billing.purchase(shelf, BillingManagerTest.MONTHLY);
        // Idling delivers the purchase callback, which relabels the list and starts the subscribe
        // page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("T1", list.getItemAtPosition(0));
        assertEquals("7", page());
    }

    @Test
    public void lockedArticleAndAccountLeadToSignInThenToTheProfile() throws Exception {
        // An optin article is locked without a signed-in reader.
        store(rec(1, "optin"));
        open();
        assertEquals("T1 (locked)", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 1);
        assertEquals(".activities.SigninActivity", next());
        shelf.findViewById(R.id.button_profile).performClick();
        assertEquals(".activities.SigninActivity", next());

        // Setting reader data and posting the event refreshes the list at once; no looper idle is
        // needed before the check.
        Reader.getInstance().setReaderData(new JSONObject("{email:'a@b.c',token:'t'}"));
        EventBus.getDefault().post(new UserSessionChangedEvent());
        assertEquals("T1", list.getItemAtPosition(0));
        shelf.findViewById(R.id.button_profile).performClick();
        assertEquals(".activities.ProfileActivity", next());
    }
}
