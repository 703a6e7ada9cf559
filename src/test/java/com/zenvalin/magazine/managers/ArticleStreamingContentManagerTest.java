/*
 * Exercises the article manager through its public calls, using feed records built by rec and
 * wrapped by arr. The tests check the stored feed's order, status and html. They check how a later
 * feed rebuilds changed articles, updates unchanged ones and drops missing ones along with their
 * asset and category rows. They also cover related-article selection and asset downloads against
 * the mock server, including retries and duplicate assets. The tests share the manager singleton
 * in m, the download events collected by onEventMainThread, and the server's request log that hits
 * counts.
 */
package com.zenvalin.magazine.managers;

import com.zenvalin.magazine.models.Article;
import com.zenvalin.magazine.models.Asset;
import com.zenvalin.magazine.models.DaoSession;
import com.zenvalin.magazine.utils.events.DownloadAssetCompleteEvent;

import de.greenrobot.event.EventBus;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zenvalin.magazine.TestApplicationManager.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ArticleStreamingContentManagerTest {
    private ArticleStreamingContentManager m;
    private final List<DownloadAssetCompleteEvent> events = new ArrayList<>();

    static JSONObject rec(long id, long date, long updated, String unlock, long... cats) throws Exception {
        JSONArray c = new JSONArray();
        for (long cat : cats) {
            c.put(new JSONObject("{title:'C',color:'#fff',position:1,created_at:1,updated_at:1}").put("id", cat));
        }
        JSONObject asset = new JSONObject().put("extension", "png").put("url", serverUrl("/files/a" + id + ".png"));
        return new JSONObject("{cover:'c',info:'i',thumb:'t',url:'u'}").put("id", id).put("date", date)
                .put("updated_at", updated).put("title", "T" + id).put("unlock_type", unlock)
                .put("html", "<img src=\"asset://a" + id + "\">").put("assets", new JSONObject().put("a" + id, asset))
                .put("categories", c);
    }

    /**
     * Keeps the records in the order given, so each test controls the feed order.
     */
    static JSONArray arr(JSONObject... records) {
        return new JSONArray(Arrays.asList(records));
    }

    /**
     * Counts the mock server's recorded requests whose path starts with the prefix; the tests use
     * it as the number of download attempts.
     */
    private static long hits(String prefix) {
        return requests().stream().filter(r -> r.getPath().startsWith(prefix)).count();
    }

    @Before
    public void setUp() throws Exception {
        m = ArticleStreamingContentManager.getInstance();
    }

    /**
     * Receives download-complete events only while a test has registered this instance with the
     * EventBus.
     */
    public void onEventMainThread(DownloadAssetCompleteEvent event) {
        events.add(event);
    }

    @Test
    public void storesTheFeedAndReplacesIt() throws Exception {
        // Record 2 has the later date (200 against 100) and the subscribe unlock type; record 1 is
        // free and has category 5.
        m.replaceArticlesData(arr(rec(1, 100, 1, "free", 5), rec(2, 200, 1, "subscribe")));

        JSONArray data = m.getArticlesData();
        // The stored feed lists the newest date first, so id 2 is at index 0; its subscribe record
        // reads back as unlockable.
        assertEquals(2, data.getJSONObject(0).getLong("id"));
        assertEquals("unlockable", data.getJSONObject(0).getString("status"));
        JSONObject first = data.getJSONObject(1);
        assertEquals("remote", first.getString("status"));
        assertEquals("<img src=\"a1.png\">", first.getString("html"));
        // Assets read back as an array of single-key objects, with the extension reported as type.
        assertEquals("png", first.getJSONArray("assets").getJSONObject(0).getJSONObject("a1").getString("type"));
        assertEquals(5, first.getJSONArray("categories").getJSONObject(0).getLong("id"));

        // 1 changed: rebuilt with its new rows; 2 unchanged: takes the feed's unlock type
        DaoSession s = ApplicationManager.getInstance().getDaoSession();
        // Article 1's updated_at moves from 1 to 2 and it gains category 6; article 2 keeps
        // updated_at 1 but switches to free.
        m.replaceArticlesData(arr(rec(1, 100, 2, "free", 5, 6), rec(2, 200, 1, "free")));
        assertEquals(1, m.getAssetsByArticle(m.getArticleById(1L)).size());
        // Categories 5 and 6 both belong to the rebuilt article 1.
        assertEquals(2, s.getCategoryDao().count());
        assertEquals("free", m.getArticleById(2L).getArticleUnlockType());

        // Leaving article 1 out of the feed deletes it together with its asset and its categories;
        // the one remaining asset is article 2's, and article 2 has no categories.
        m.replaceArticlesData(arr(rec(2, 200, 1, "subscribe")));
        assertNull(m.getArticleById(1L));
        assertEquals(1, s.getAssetDao().count());
        assertEquals(0, s.getCategoryDao().count());
    }

    @Test
    public void changedArticleIsRebuiltUnchangedOnlyTakesUnlockType() throws Exception {
        m.replaceArticlesData(arr(rec(1, 100, 1, "free"), rec(2, 200, 1, "free")));
        Asset asset = m.getAssetsByArticle(m.getArticleById(1L)).get(0);
        // Marks the asset as downloaded so the test can show that a rebuild replaces this row.
        asset.setAssetStatusDownload(true);
        ApplicationManager.getInstance().getDaoSession().getAssetDao().save(asset);

        // Article 1's updated_at changes, so its new title is taken. Article 2's updated_at is
        // unchanged, so only its unlock type is taken and the title "Old" is ignored.
        m.processArticlesData(arr(rec(1, 100, 2, "free").put("title", "New"), rec(2, 200, 1, "optin").put("title", "Old")));

        Article rebuilt = m.getArticleById(1L);
        assertEquals("New", rebuilt.getArticleTitle());
        // The rebuilt article's asset row is new, so the downloaded flag set above is gone.
        assertFalse(m.isAllAssetsDownloaded(rebuilt));
        assertEquals("T2", m.getArticleById(2L).getArticleTitle());
        assertEquals("optin", m.getArticleById(2L).getArticleUnlockType());
    }

    @Test
    public void recordWithoutAssetsIsSkippedWithoutHtmlKeptEmpty() throws Exception {
        JSONObject noAssets = rec(1, 100, 1, "free", 5);
        noAssets.remove("assets");
        JSONObject noHtml = rec(2, 200, 1, "free");
        noHtml.remove("html");

        // The record without assets is skipped entirely, while the record without html is still
        // stored.
        m.replaceArticlesData(arr(noAssets, noHtml));

        assertNull(m.getArticleById(1L));
        // The skipped record's category 5 is not stored either.
        assertEquals(0, ApplicationManager.getInstance().getDaoSession().getCategoryDao().count());
        Article article = m.getArticleById(2L);
        assertNull(article.getArticleHtml());
        assertEquals(1, m.getAssetsByArticle(article).size());
    }

    @Test
    public void relatedArticlesShareACategoryFirstThenOldestOthers() throws Exception {
        // Article 3 has categories 7 and 9. Articles 1 and 4 share category 7, article 2 shares
        // nothing and is dated 200, and article 5 shares nothing and is dated 50.
        m.replaceArticlesData(arr(rec(1, 100, 1, "free", 7), rec(2, 200, 1, "free", 8), rec(3, 300, 1, "free", 7, 9),
                rec(4, 400, 1, "free", 7), rec(5, 50, 1, "free")));

        List<Long> ids = new ArrayList<>();
        for (Article a : m.getRelatedArticles(m.getArticleById(3L), 3)) {
            ids.add(a.getArticleId());
        }
        // The two articles that share a category fill the first slots, and the last of the three
        // slots goes to 5 ahead of 2 because 5 is older.
        assertEquals(Arrays.asList(1L, 4L, 5L), ids);
    }

    @Test
    public void downloadsAssetsIntoTheAssetsFolder() throws Exception {
        // Every path under /files/ answers with the body PNG.
        route("/files/", new MockResponse().setBody("PNG"));
        EventBus.getDefault().register(this);
        m.replaceArticlesData(arr(rec(1, 100, 1, "free")));
        // Waits for the single asset's completion event, delivered to onEventMainThread.
        await(() -> events.size() == 1);
        EventBus.getDefault().unregister(this);

        assertEquals(Long.valueOf(1), events.get(0).getAsset().getArticleId());
        // Clears the asset DAO's cached entities so the next check reads the download flag as
        // stored.
        ApplicationManager.getInstance().getDaoSession().getAssetDao().detachAll();
        assertTrue(m.isAllAssetsDownloaded(m.getArticleById(1L)));
        // Completing the downloads also writes the downloaded-issue cache key.
        assertNotNull(SharedPreferenceManager.getInstance().getStringWithKey(AppPageManager.APP_PAGE_CACHE_ISSUE_DOWNLOADED));
        File file = new File(m.getPath().substring("file://".length()), "a1.png");
        assertEquals("PNG", Files.readString(file.toPath()));

        // nothing pending: a missing file is downloaded again
        file.delete();
        // No download is pending, so restarting checks the files on disk and fetches a1.png again.
        m.startDownloadingArticleAssets();
        await(file::exists);

        // Deleting articles removes the downloaded files but keeps the assets folder itself and
        // empties the article list.
        m.deleteArticles();
        assertFalse(file.exists());
        assertTrue(m.assetsFile.isDirectory());
        assertEquals(0, m.getArticles().size());
    }

    @Test
    public void failedDownloadStaysPendingAndIsRetried() throws Exception {
        route("/files/", new MockResponse().setBody("PNG"));
        // Removes the assets folder so the first download of a1 fails while its asset stays
        // pending.
        m.deleteAssets();
        m.replaceArticlesData(arr(rec(1, 100, 1, "free")));
        List<Asset> assets = m.getAssetsByArticle(m.getArticleById(1L));

        // A one-element array lets the anonymous callback hand its result back to the test thread.
        Throwable[] error = {null};
        NetworkManager.getInstance().downloadFileWithUrl(serverUrl("/files/x"), "x", "assets", new NetworkManager.DownloadManagerCallback() {
            public void onDownloadProgress(int progress, long done, long size) {
            }

            public void onDownloadComplete(String filename) {
                // Completion is unexpected here, so it is recorded as an error to end the wait and
                // fail the type check.
                error[0] = new AssertionError("complete");
            }

            public void onDownloadError(Throwable throwable) {
                error[0] = throwable;
            }
        });
        await(() -> error[0] != null);
        // Downloading into the missing assets folder fails with FileNotFoundException.
        assertTrue(error[0] instanceof FileNotFoundException);

        // the first attempt failed: still pending and no longer in progress, so it is asked again
        await(() -> {
            m.checkAssetsQueue(assets);
            // Polls the queue until the server has seen a second request for a1, which shows that
            // the failed asset was requeued.
            return hits("/files/a1") == 2;
        });
        // Once the folder exists again, the next retry can write the file and mark the asset
        // downloaded.
        m.createDirectoryAssets();
        await(() -> {
            m.checkAssetsQueue(assets);
            return m.isAllAssetsDownloaded(m.getArticleById(1L));
        });
        assertTrue(new File(m.assetsFile, "a1.png").exists());
    }

    @Test
    public void duplicateAssetIdIsDownloadedOnce() throws Exception {
        route("/files/", new MockResponse().setBody("PNG"));
        // Both articles reference the same asset id a1 with the same URL.
        JSONObject second = rec(2, 200, 1, "free").put("assets", rec(1, 0, 0, "free").get("assets"));
        m.replaceArticlesData(arr(rec(1, 100, 1, "free"), second));
        m.checkAssetsQueue(ApplicationManager.getInstance().getDaoSession().getAssetDao().loadAll());

        await(() -> m.isAllAssetsDownloaded(m.getArticleById(1L)) && m.isAllAssetsDownloaded(m.getArticleById(2L)));
        // The server sees only one request for the shared asset, even though both articles end up
        // downloaded.
        assertEquals(1, hits("/files/"));
    }
}
