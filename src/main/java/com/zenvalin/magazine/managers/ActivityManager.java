package com.zenvalin.magazine.managers;

import com.zenvalin.magazine.activities.ArticleActivity;

import java.lang.ref.WeakReference;

/**
 * Singleton that lets the article screen's fragments reach their host without keeping it alive.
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

    private ActivityManager() {
    }

    public WeakReference<ArticleActivity> getArticleActivityInstance() {
        return articleActivityInstance;
    }

    public void setArticleActivityInstance(ArticleActivity articleActivity) {
        articleActivityInstance = new WeakReference<>(articleActivity);
    }
}
