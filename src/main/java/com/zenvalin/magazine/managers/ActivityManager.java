package com.zenvalin.magazine.managers;

import com.zenvalin.magazine.activities.ArticleActivity;
import com.zenvalin.magazine.activities.ShelfActivity;

import java.lang.ref.WeakReference;

/**
 * Singleton that lets screens reach the running shelf and article screens without keeping them
 * alive.
 */
public class ActivityManager {

    private static final ActivityManager ourInstance = new ActivityManager();

    public static ActivityManager getInstance() {
        return ourInstance;
    }

    /**
     * Null until an ArticleActivity sets itself.
     */
    private WeakReference<ArticleActivity> articleActivityInstance;

    /**
     * Null until a ShelfActivity sets itself.
     */
    private WeakReference<ShelfActivity> shelfActivityInstance;

    private ActivityManager() {
    }

    public WeakReference<ArticleActivity> getArticleActivityInstance() {
        return articleActivityInstance;
    }

    public void setArticleActivityInstance(ArticleActivity articleActivity) {
        articleActivityInstance = new WeakReference<>(articleActivity);
    }

    public WeakReference<ShelfActivity> getShelfActivityInstance() {
        return shelfActivityInstance;
    }

    public void setShelfActivityInstance(ShelfActivity shelfActivity) {
        shelfActivityInstance = new WeakReference<>(shelfActivity);
    }
}
