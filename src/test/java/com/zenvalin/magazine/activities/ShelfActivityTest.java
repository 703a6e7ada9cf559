package com.zenvalin.magazine.activities;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvalin.magazine.R;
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

import static com.zenvalin.magazine.TestApplicationManager.*;
import static com.zenvalin.magazine.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShelfActivityTest {
    private ShelfActivity shelf;
    private ListView list;

    @Before
    public void setUp() {
        // The stored articles stay when the shelf loads the feed
        ArticleManager.getInstance().isInitialLoad = false;
    }

    private void open() {
        shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        list = shelf.findViewById(R.id.list_articles);
    }

    private String next() {
        return shadowOf(shelf).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void showsStoredAndDownloadedArticlesAndOpensOne() throws Exception {
        store(rec(1, "free"));
        route("/api/app/v1/articles/", new MockResponse().setBody(new JSONObject()
                .put("records", new JSONArray().put(rec(2, "free"))).put("total", 2).toString()));
        open();
        await(() -> list.getCount() == 2);
        assertEquals("T2", list.getItemAtPosition(0));
        assertEquals("T1", list.getItemAtPosition(1));
        list.performItemClick(null, 1, 1);
        Intent article = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(1, article.getLongExtra("articleId", 0));
    }

    @Test
    public void loadsAppDataAndShowsTheLaunchPage() {
        route("/api/app/v1/info/", new MockResponse().setBody("{\"last_update\":\"2026-12-01\",\"pages\":[{\"id\":\"1\","
                + "\"trigger\":0,\"visibility\":[\"android\"],\"title\":\"Welcome\",\"content\":\"<p>Hi</p>\"}]}"));
        open();
        await(() -> "2026-12-01".equals(ShelfStatus.getInstance().getShelfLastUpdate()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AppMessageActivity message = Robolectric.buildActivity(AppMessageActivity.class, page).setup().get();
        assertEquals("Welcome", ((TextView) message.findViewById(R.id.label_title)).getText().toString());
        assertEquals("<p>Hi</p>", shadowOf((WebView) message.findViewById(R.id.webview_content)).getLastLoadDataWithBaseURL().data);
        message.findViewById(R.id.button_close).performClick();
        assertTrue(message.isFinishing());
    }

    @Test
    public void lockedArticleAndAccountLeadToSignInThenToTheProfile() throws Exception {
        store(rec(1, "optin"));
        open();
        assertEquals("T1 (locked)", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 1);
        assertEquals(".activities.SigninActivity", next());
        shelf.findViewById(R.id.button_profile).performClick();
        assertEquals(".activities.SigninActivity", next());

        Reader.getInstance().setReaderData(new JSONObject("{email:'a@b.c',token:'t'}"));
        EventBus.getDefault().post(new UserSessionChangedEvent());
        assertEquals("T1", list.getItemAtPosition(0));
        shelf.findViewById(R.id.button_profile).performClick();
        assertEquals(".activities.ProfileActivity", next());
    }
}
