/*
 * Opens the article screen for one stored article and checks its content, its unlock bar and its
 * reading-time events. Most of the file feeds URLs straight to the web view client's
 * shouldOverrideUrlLoading to see how each kind of link is routed: in place, in a modal, to an
 * outside viewer, to share, sign-in, store review, related article, mail, dial or close. open()
 * stores the record, sets up a shelf and then the article screen, and fakes the original URL a
 * device web view reports.
 */
package com.zenvalin.magazine.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.activities.ArticleActivity;
import com.zenvalin.magazine.activities.ShelfActivity;
import com.zenvalin.magazine.managers.ArticleStreamingContentManager;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static com.zenvalin.magazine.TestApplicationManager.serverUrl;
import static com.zenvalin.magazine.TestApplicationManager.set;
import static com.zenvalin.magazine.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleFragmentTest {
    private ActivityController<ArticleActivity> controller;
    private ArticleActivity activity;
    private WebView webView;

    /**
     * The shelf is set up before the article screen, which then looks up article id 1 from the
     * stored record.
     */
    private void open(String unlockType) throws Exception {
        store(rec(1, unlockType));
        Robolectric.buildActivity(ShelfActivity.class).setup();
        controller = Robolectric.buildActivity(ArticleActivity.class, new Intent().putExtra("articleId", 1L)).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // What a device's web view reports after loadDataWithBaseURL without a history URL
        set(shadowOf(webView), ShadowWebView.class, "originalUrl", "about:blank");
    }

    /**
     * A false result means the web view loads the URL itself; true means the client handled the
     * link.
     */
    private boolean follow(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheArticleWithTheAssetsFolderAsBase() throws Exception {
        open("free");
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
        // Relative asset references resolve against the streaming manager's folder because that
        // folder is the base URL.
        assertEquals(ArticleStreamingContentManager.getInstance().getPath(), load.baseUrl);
        assertEquals("<p>A1</p>", load.data);
        // A free article hides the unlock bar.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_unlock).getVisibility());

        // read 42 s, leave, come back, read 15 s more, leave: both times are recorded
        for (int seconds : new int[]{42, 15}) {
            // The clock advances by the reading time, and pause then records it as one event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            controller.pause().resume();
        }
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        String events = activity.getSharedPreferences("COUNTLY_STORE", 0).getString("EVENTS", "");
        // Both stays are stored in the analytics event store as separate durations, 42 and 15.
        assertTrue(events, events.contains("\"dur\":42") && events.contains("\"dur\":15"));
    }

    @Test
    public void lockedArticleOffersTheShelfsUnlockAction() throws Exception {
        open("optin");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_unlock).getVisibility());
        // The optin unlock action is labelled "Sign in".
        assertEquals("Sign in", ((TextView) activity.findViewById(R.id.text_unlock)).getText().toString());
        // click() also idles the main looper, because further clicks are ignored until that
        // happens.
        click(activity.findViewById(R.id.button_unlock));
        assertTrue(activity.isFinishing());
        assertEquals(".activities.SigninActivity", next().getComponent().getShortClassName());
    }

    @Test
    public void linksOpenWhereTheirReferrerSays() throws Exception {
        open("free");
        // referrer=WebView keeps the link inside the article web view.
        assertFalse(follow("https://x.com/a?referrer=WebView"));

        // referrer=External shows the page in a modal dialog.
        assertTrue(follow("https://x.com/a?b=1&referrer=External"));
        AlertDialog modal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(modal.isShowing());
        // The referrer parameter is removed, so "?b=1&referrer=External" loads as "?b=1".
        assertEquals("https://x.com/a?b=1", shadowOf((WebView) shadowOf(modal).getView()).getLastLoadedUrl());

        // A link without a referrer goes to an outside ACTION_VIEW intent.
        assertTrue(follow("https://x.com/a?b=1"));
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://x.com/a?b=1", view.getDataString());
    }

    @Test
    public void actionLinksShareSignInAndRate() throws Exception {
        open("free");
        assertTrue(follow("zenvalin://action/social-share"));
        // Sharing starts a chooser, and the real send intent sits in EXTRA_INTENT with the title,
        // a space and the article URL.
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("T1 http://x/a", send.getStringExtra(Intent.EXTRA_TEXT));

        // The two path segments after auth become the email and password in the "parameterLogin"
        // JSON.
        assertTrue(follow("zenvalin://auth/a@b.c/secret1"));
        Intent signIn = next();
        assertEquals(".activities.SigninActivity", signIn.getComponent().getShortClassName());
        assertEquals("{\"email\":\"a@b.c\",\"password\":\"secret1\"}", signIn.getStringExtra("parameterLogin"));
        // After another URL has loaded, the same auth link is still consumed (true) but nothing
        // starts, so it acts only while the about:blank original URL from open() is reported.
        webView.loadUrl("https://x.com/a");
        assertTrue(follow("zenvalin://auth/a@b.c/secret1"));
        assertNull(next());

        // The review action finishes the screen and opens the store page for the app's package.
        assertTrue(follow("zenvalin://action/itunes-review"));
        assertTrue(activity.isFinishing());
        assertEquals("market://details?id=com.zenvalin.magazine", next().getDataString());
    }

    @Test
    public void relatedArticleMailTelAndCloseLinks() throws Exception {
        open("free");
        // Article 2 carries one asset served by the test server.
        store(rec(2, "free").put("assets", new JSONObject().put("a2", new JSONObject().put("extension", "png").put("url", serverUrl("/x")))));
        store(rec(3, "optin"));
        // A free related article is loaded into the same web view.
        assertTrue(follow("zenvalin://article/related-article?article_id=2&referrer=WebView"));
        assertEquals("<p>A2</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.article_container);
        // The fragment showing the related article stays registered on the event bus.
        assertTrue(EventBus.getDefault().isRegistered(fragment));
        // A locked related article leads to sign-in instead.
        assertTrue(follow("zenvalin://article/related-article?article_id=3"));
        assertEquals(".activities.SigninActivity", next().getComponent().getShortClassName());

        assertTrue(follow("mailto:desk@x.com?subject=Hi&cc=ed@x.com"));
        // The mailto link is split into recipient, cc and subject extras on the send intent inside
        // a chooser.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"desk@x.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"ed@x.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(follow("tel:123"));
        // A tel link first asks in a dialog, and only the positive button dials.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());

        // close-issue finishes the screen.
        assertTrue(follow("zenvalin://action/close-issue"));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity unregisters the fragment from the event bus.
        assertFalse(EventBus.getDefault().isRegistered(fragment));
    }
}
