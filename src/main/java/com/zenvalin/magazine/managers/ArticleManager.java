/*
 * Holds the paging state of the article list and feeds each server response into
 * ArticleStreamingContentManager, which keeps the articles themselves. downloadArticles works out
 * whether the category changed and requests a page through NetworkManager. Its callback hands
 * validated records to the listener before updateData stores them and advances the offset. A first
 * load or a category change replaces the stored articles and restarts paging, while other
 * responses go to processArticlesData. isNeedLoadMoreArticles compares the offset with the
 * server's total to decide whether another page is due.
 */
package com.zenvalin.magazine.managers;

import android.util.Log;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Singleton object to hold the data model for articles
public class ArticleManager {
    public static final String TAG = "StoryManager";

    /**
     * Refreshed from ArticleStreamingContentManager after every updateData; starts empty.
     */
    public JSONArray articles = new JSONArray();
    public Integer articlesTotal = 0;  // Total number of articles
    public Integer articlesOffset = 0; // Current offset
    /**
     * Category of the stored list, where 0 means unfiltered; comparing it with the requested one
     * decides whether the next response replaces the list.
     */
    private Integer categoryId = 0;
    public Boolean isInitialLoad = true;
    int paramCategoryId = 0;

    /**
     * Set per request in downloadArticles and read by updateData, so processData reuses the last
     * request's value.
     */
    boolean isRequestArticleDifferentCategory;

    private static final ArticleManager ourInstance = new ArticleManager();
    public static ArticleManager getInstance() {
        return ourInstance;
    }

    private ArticleListener mListener;

    private ArticleManager() {
    }

    /**
     * Applies a response without a network request; null is ignored and JSON errors are only
     * printed.
     */
    public void processData(JSONObject json) {
        // Exit if json is null
        if (json == null) return;

        // Process received json
        try {
            updateData(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Process the data from the response
    private void updateData(JSONObject json) throws JSONException {
        JSONArray loadedArticles = json.getJSONArray("records");

        // First download, replace all content
        if (isInitialLoad || isRequestArticleDifferentCategory) {
            ArticleStreamingContentManager.getInstance().replaceArticlesData(loadedArticles);
            // Restarting at 0 makes the offset computed below equal this batch's length.
            articlesOffset = 0;
            if (isInitialLoad) {
                isInitialLoad = false;
            }
        } else {
            ArticleStreamingContentManager.getInstance().processArticlesData(loadedArticles);
        }
        articles = loadLocalArticles();

        // Update current page and total
        articlesOffset = isInitialLoad ? 0 : articlesOffset + loadedArticles.length();
        articlesTotal = json.getInt("total");
    }

    // Download appStories from the server
    public void downloadArticles(Map<String, String> params, final ArticleListener listener) {

        // A category_id of zero means no category filter
        if (params.containsKey("category_id")) {
            // A null value throws NullPointerException and a non-numeric one
            // NumberFormatException, both before any request is made.
            paramCategoryId = Integer.parseInt(Objects.requireNonNull(params.get("category_id")));
            if (paramCategoryId == 0)
                params.remove("category_id");
        }
        // With no category_id in params, paramCategoryId keeps the previous call's value, so the
        // request counts as the same category. Example: stored 0 and requested 5 gives true, and
        // the next response replaces the list.
        isRequestArticleDifferentCategory = !categoryId.equals(paramCategoryId);
        if (isRequestArticleDifferentCategory) {
            //We request the articleList for another category
            categoryId = paramCategoryId;
        }

        // Execute the request
        NetworkManager.getInstance().appStories(
                params,
                new NetworkManager.NetworkManagerCallback() {
                    @Override
                    public void onNetworkManagerResponse(Object object) {
                        // The listener is told before updateData runs, so during onArticlesLoaded
                        // the articles field and the offset still hold the previous state.
                        JSONObject json = (JSONObject) object;
                        try {
                            JSONArray loadedArticles = json.getJSONArray("records");

                            // Validate the loaded articles
                            JSONArray validArticles = ArticleStreamingContentManager.getInstance().validateArticlesData(loadedArticles);

                            // Inform listener the articles are ready
                            if (listener != null)
                                listener.onArticlesLoaded(validArticles);

                            // Update datamodel
                            updateData(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A missing total makes updateData throw after onArticlesLoaded has
                            // run, so the listener can get both calls for one response.
                            if (listener != null) listener.onArticlesLoadedFailure(e);
                        }
                    }

                    @Override
                    public void onNetworkManagerFailure(Throwable throwable) {
                        Log.e(TAG, "DownloadStoriesError = " + throwable.getMessage());
                        if (listener != null) listener.onArticlesLoadedFailure(throwable);
                        LogManager.getInstance().addLog("error", TAG + " - DownloadStoriesError = " + throwable.getLocalizedMessage());
                    }
                });
    }

    // Retrieve articles from storage
    private JSONArray loadLocalArticles() {
        return ArticleStreamingContentManager.getInstance().getArticlesData();
    }

    // Deletes all articles
    public void deleteArticles() {
        ArticleStreamingContentManager.getInstance().deleteArticles();
    }

    // Return if we should load more articles
    public Boolean isNeedLoadMoreArticles () {
        // False before any response, since both values start at 0.
        return articlesTotal > articlesOffset;
    }

    /**
     * Stored for callers of getListener; downloadArticles reports to the listener passed to it
     * instead.
     */
    public void setListener(ArticleListener listener) {
        this.mListener = listener;
    }

    public ArticleListener getListener() {
        return mListener;
    }

    public interface ArticleListener {
        void onArticlesLoaded(JSONArray articles);
        void onArticlesLoadedFailure(Throwable throwable);
    }

}
