/*
 * Drives ArticleManager.downloadArticles against a routed articles endpoint and reads the outcome
 * through a listener that records either callback. It checks how records are tagged, when
 * category_id is sent, when a page replaces the list and when it is appended, the offset and total
 * bookkeeping, and that failures reach both the listener and the log endpoint.
 */
package com.zenvalin.magazine.managers;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static com.zenvalin.magazine.TestApplicationManager.*;
import static com.zenvalin.magazine.managers.ArticleStreamingContentManagerTest.arr;
import static com.zenvalin.magazine.managers.ArticleStreamingContentManagerTest.rec;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ArticleManagerTest {
    private final ArticleManager am = ArticleManager.getInstance();

    /**
     * Whichever callback fires fills its field, and load() waits until one of the two is set.
     */
    static class Listener implements ArticleManager.ArticleListener {
        JSONArray articles;
        Throwable failure;

        public void onArticlesLoaded(JSONArray articles) {
            this.articles = articles;
        }

        public void onArticlesLoadedFailure(Throwable throwable) {
            failure = throwable;
        }
    }

    /**
     * Routes one page with the given total, then requests it for the category and blocks until a
     * callback arrives.
     */
    private Listener load(String categoryId, int total, JSONObject... records) throws Exception {
        route("/api/app/v1/articles/", new MockResponse().setBody(new JSONObject().put("records", arr(records)).put("total", total).toString()));
        Map<String, String> params = new HashMap<>();
        params.put("category_id", categoryId);
        Listener listener = new Listener();
        am.downloadArticles(params, listener);
        await(() -> listener.articles != null || listener.failure != null);
        return listener;
    }

    @Test
    public void downloadsArticlesIntoTheModel() throws Exception {
        Listener listener = load("0", 3, rec(1, 100, 1, "free"), rec(2, 200, 1, "subscribe"));

        // The subscribe record at index 1 is marked "unlockable".
        assertEquals("unlockable", listener.articles.getJSONObject(1).getString("status"));
        // Category "0" sends no category_id parameter at all.
        assertNull(request("/api/app/v1/articles/").getRequestUrl().queryParameter("category_id"));
        assertEquals(2, am.articles.length());
        // The newer record, id 2, comes first.
        assertEquals(2, am.articles.getJSONObject(0).getLong("id"));
        assertEquals(Integer.valueOf(2), am.articlesOffset);
        assertEquals(Integer.valueOf(3), am.articlesTotal);
        // With 2 of 3 loaded, more articles are still needed.
        assertTrue(am.isNeedLoadMoreArticles());
    }

    @Test
    public void firstPageAndOtherCategoryReplaceNextPageAdds() throws Exception {
        // This stored record is gone after the first page loads, which leaves one article.
        ArticleStreamingContentManager.getInstance().processArticlesData(arr(rec(9, 900, 1, "free")));

        load("3", 3, rec(1, 100, 1, "free"));
        assertEquals(1, am.articles.length());
        assertEquals("3", request("/api/app/v1/articles/").getRequestUrl().queryParameter("category_id"));

        // A further page for the same category is appended, so there are 2 articles with offset 2.
        load("3", 3, rec(2, 200, 1, "free"));
        assertEquals(2, am.articles.length());
        assertEquals(Integer.valueOf(2), am.articlesOffset);

        // Another category replaces the list, and with 1 of 1 loaded there is nothing more to
        // fetch.
        load("4", 1, rec(3, 300, 1, "free"));
        assertEquals(1, am.articles.length());
        assertEquals(3, am.articles.getJSONObject(0).getLong("id"));
        assertFalse(am.isNeedLoadMoreArticles());
    }

    @Test
    public void failureReachesListenerAndLog() throws Exception {
        route("/api/app/v1/articles/", new MockResponse().setResponseCode(500).setBody("{\"error\":\"down\"}"));
        Listener listener = new Listener();
        am.downloadArticles(new HashMap<>(), listener);
        await(() -> listener.failure != null);

        // The failure message is the error reply's body as it stands.
        assertEquals("{\"error\":\"down\"}", listener.failure.getMessage());
        assertNull(listener.articles);
        // The error is also posted to the log endpoint asynchronously, so the test waits for that
        // request.
        await(() -> request("/api/app/v1/logs/") != null);
        assertTrue(request("/api/app/v1/logs/").getBody().readUtf8().contains("DownloadStoriesError"));
    }
}
