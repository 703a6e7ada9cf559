/*
 * Runs the shelf. onCreate registers the screen with ActivityManager and attaches the billing
 * manager to its lifecycle. It then wires the list, the profile button and the scroll paging,
 * registers with EventBus, shows the stored articles at once and then asks for the first page of
 * the feed and the app data. The articles list and the adapter rows are kept in the same order, so
 * a clicked row position picks its article. Each later load, session change or purchase ends in
 * showArticles, which rebuilds both from ArticleStreamingContentManager.
 */
package com.zenvalin.magazine.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvalin.iab.BillingManager;
import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.managers.AppPageManager;
import com.zenvalin.magazine.managers.ArticleManager;
import com.zenvalin.magazine.managers.ArticleStreamingContentManager;
import com.zenvalin.magazine.managers.InAppPurchaseManager;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.managers.NetworkManager;
import com.zenvalin.magazine.models.AppPage;
import com.zenvalin.magazine.models.Article;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.models.ShelfStatus;
import com.zenvalin.magazine.utils.events.UserSessionChangedEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: the list of articles, the way to the reader's account, and the unlock actions of
 * locked articles.
 */
public class ShelfActivity extends BaseActivity {

    private static final String TAG = "ShelfActivity";

    private ListView mListArticles;
    private ArrayAdapter<String> mAdapterArticles;
    /**
     * Must stay in step with the adapter rows, because a clicked position indexes into it;
     * showArticles replaces both together.
     */
    private List<Article> articles = new ArrayList<>();
    /**
     * True from the start of a download until its answer is shown or it fails; it stops onScroll
     * from asking again for the same offset while a request is pending.
     */
    private boolean isLoadingArticles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shelf);
        // The article screens it opens reach it here (ArticleActivity.shelfActivity)
        ActivityManager.getInstance().setShelfActivityInstance(this);

        // Lets the billing refresh the purchases whenever the shelf comes back
        BillingManager billingManager = InAppPurchaseManager.getInstance().getBillingManager();
        // Null when InAppPurchaseManager.initialize has not run; the shelf then works without the
        // refresh on resume.
        if (billingManager != null) {
            getLifecycle().addObserver(billingManager);
        }

        mListArticles = findViewById(R.id.list_articles);
        mAdapterArticles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        mListArticles.setAdapter(mAdapterArticles);
        mListArticles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openArticle(articles.get(position));
            }
        });
        findViewById(R.id.button_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account button leads to the profile when a session exists, otherwise to sign
                // in.
                Class<?> screen = Reader.getInstance().isUserSession() ? ProfileActivity.class : SigninActivity.class;
                startActivity(new Intent(ShelfActivity.this, screen));
            }
        });

        mListArticles.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last row is shown: the next page of the feed, one request at a time
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount
                        && !isLoadingArticles && ArticleManager.getInstance().isNeedLoadMoreArticles()) {
                    // Later pages send only the offset ArticleManager holds, for example "20" when
                    // 20 articles are stored; the first request at onCreate sends no parameters.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("offset", String.valueOf(ArticleManager.getInstance().articlesOffset));
                    downloadArticles(params);
                }
            }
        });

        // Lets onEventMainThread get the session changes; onDestroy unregisters so the bus keeps
        // no closed screen.
        EventBus.getDefault().register(this);

        // Stored articles appear right away, before the network answers.
        showArticles();
        downloadArticles(new HashMap<String, String>());
        loadAppData();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Lists the stored articles, newest first, and marks the locked ones. The list keeps its
     * scroll position.
     */
    public void showArticles() {
        articles = ArticleStreamingContentManager.getInstance().getArticles();
        // Clearing and refilling keeps exactly one row per article, in the same order as articles.
        mAdapterArticles.clear();
        for (Article article : articles) {
            // A locked article shows the SHELF_LOCKED_ARTICLE text, which is formatted with its
            // title, instead of the bare title.
            mAdapterArticles.add(isLocked(article) ? getString(R.string.SHELF_LOCKED_ARTICLE, article.getArticleTitle()) : article.getArticleTitle());
        }
    }

    private boolean isLocked(Article article) {
        // The status comes from the unlock type alone; only ARTICLE_STATUS_UNLOCKABLE counts as
        // locked.
        String status = ArticleStreamingContentManager.getInstance().getStatusFromUnlockType(article.getArticleUnlockType());
        return status.equals(ArticleStreamingContentManager.ARTICLE_STATUS_UNLOCKABLE);
    }

    private void downloadArticles(Map<String, String> params) {
        isLoadingArticles = true;
        ArticleManager.getInstance().downloadArticles(params, new ArticleManager.ArticleListener() {
            @Override
            public void onArticlesLoaded(JSONArray loadedArticles) {
                // ArticleManager stores the articles, and the next offset, right after this call
                // returns
                mListArticles.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared inside the posted runnable, so no scroll can start the next page
                        // before ArticleManager has stored the new offset and the list shows the
                        // new rows.
                        isLoadingArticles = false;
                        showArticles();
                    }
                });
            }

            @Override
            public void onArticlesLoadedFailure(Throwable throwable) {
                // Clearing the flag on failure lets the next scroll to the last row try the same
                // offset again.
                isLoadingArticles = false;
                Log.e(TAG, "DownloadArticlesError = " + throwable.getMessage());
            }
        });
    }

    /**
     * Keeps the app data's version and pages, then shows the page meant for the launch.
     */
    private void loadAppData() {
        NetworkManager.getInstance().appData(null, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void onNetworkManagerResponse(@Nullable Object response) {
                JSONObject json = (JSONObject) response;
                // last_update is kept even when the answer has no pages; optString gives an empty
                // string when the key is missing.
                ShelfStatus.getInstance().setShelfLastUpdate(json.optString("last_update"));
                JSONArray pages = json.optJSONArray("pages");
                // Without a pages array the stored pages and the menu stay as they were.
                if (pages != null) {
                    AppPageManager.getInstance().updatePages(pages);
                    AppPageManager.getInstance().showPageOnLaunch();
                    // The side menu pages go into the options menu
                    AppPageManager.getInstance().checkPageForSideMenu();
                    // Makes onCreateOptionsMenu run again, so the menu lists the side-menu pages
                    // just loaded.
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onNetworkManagerFailure(@NonNull Throwable error) {
                Log.e(TAG, "ApiRequestError = " + error.toString());
                LogManager.getInstance().addLog("warning", "ShelfActivity - ApiRequestError = " + error.getLocalizedMessage());
            }
        });
    }

    /**
     * The side menu: the app pages meant for it, by title. An item's id is the page's place in
     * the list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        List<AppPage> pages = AppPageManager.getInstance().getPagesSideMenus();
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                // The id and the order of each item are its index, which onOptionsItemSelected
                // maps back; the third page, for example, gets id 2.
                menu.add(Menu.NONE, i, i, pages.get(i).getTitle());
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        List<AppPage> pages = AppPageManager.getInstance().getPagesSideMenus();
        // Ids outside the current list, such as items added by the superclass, go to the default
        // handling.
        if (pages != null && item.getItemId() >= 0 && item.getItemId() < pages.size()) {
            AppPageManager.getInstance().showPageOnSideMenu(pages.get(item.getItemId()).getPageId());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openArticle(Article article) {
        // Rows that are locked never open; they lead to the action that unlocks them.
        if (isLocked(article)) {
            triggerArticleUnlockAction(article);
        } else {
            Intent intent = new Intent(this, ArticleActivity.class);
            intent.putExtra("articleId", article.getArticleId());
            startActivity(intent);
        }
    }

    /**
     * Leads to what unlocks the article: sign in for "optin", the subscription for "subscribe".
     */
    public void triggerArticleUnlockAction(Article article) {
        String unlockType = article.getArticleUnlockType();
        // Any unlock type other than these two leaves the tap without effect.
        if (unlockType.equals("optin")) {
            startActivity(new Intent(this, SigninActivity.class));
        } else if (unlockType.equals("subscribe")) {
            openSubscribeScreen();
        }
    }

    /**
     * Starts the purchase of the app's subscription.
     */
    public void openSubscribeScreen() {
        // The shelf is the activity the purchase flow is launched from; when the bundle has no
        // subscription id nothing starts.
        InAppPurchaseManager.getInstance().subscribe(this);
    }

    /**
     * Opens the app's page in the store.
     */
    public void rateUs() {
        // The market: scheme asks for the store app's page of this package.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    /**
     * EventBus calls this on the main thread after SigninActivity posts the event.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(UserSessionChangedEvent event) {
        // Signing in or out changes which articles are locked
        showArticles();
    }
}
