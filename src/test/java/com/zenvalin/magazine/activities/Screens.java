package com.zenvalin.magazine.activities;

import android.os.Looper;
import android.view.View;

import com.zenvalin.magazine.managers.AppPageManager;
import com.zenvalin.magazine.managers.ApplicationManager;
import com.zenvalin.magazine.managers.ArticleManager;
import com.zenvalin.magazine.managers.ArticleStreamingContentManager;
import com.zenvalin.magazine.managers.StreamingContentManager;
import com.zenvalin.magazine.models.DaoSession;
import com.zenvalin.magazine.models.Reader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/** Starts each test as a fresh app would: the singletons outlive each test's app. */
public class Screens {
    public static void reset() throws Exception {
        ArticleStreamingContentManager m = ArticleStreamingContentManager.getInstance();
        DaoSession s = ApplicationManager.getInstance().getDaoSession();
        set(m, ArticleStreamingContentManager.class, "articleDao", s.getArticleDao());
        set(m, ArticleStreamingContentManager.class, "assetDao", s.getAssetDao());
        set(m, ArticleStreamingContentManager.class, "categoryDao", s.getCategoryDao());
        set(m, StreamingContentManager.class, "assetsFile", new File(ApplicationManager.getInstance().getFilesDir(), "assets"));
        m.createDirectoryAssets();
        ArticleManager.getInstance().isInitialLoad = false;
        set(ArticleManager.getInstance(), ArticleManager.class, "categoryId", 0);
        set(ArticleManager.getInstance(), ArticleManager.class, "paramCategoryId", 0);
        set(AppPageManager.getInstance(), AppPageManager.class, "isFirstLaunch", true);
        set(null, EventBus.class, "defaultInstance", null);
        Reader.getInstance().logoutUser(ApplicationManager.getInstance(), false);
    }

    public static void set(Object target, Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** A feed record without assets, newer with a higher id. */
    public static JSONObject rec(long id, String unlockType) throws Exception {
        return new JSONObject("{cover:'c',info:'i',thumb:'t',url:'http://x/a',assets:{},categories:[],updated_at:1}")
                .put("id", id).put("date", id).put("title", "T" + id).put("unlock_type", unlockType).put("html", "<p>A" + id + "</p>");
    }

    public static void store(JSONObject record) {
        ArticleStreamingContentManager.getInstance().processArticlesData(new JSONArray().put(record));
    }

    /** ButterKnife ignores further clicks until the main looper ran. */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
