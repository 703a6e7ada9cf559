package com.zenvalin.magazine.activities;

import android.os.Looper;
import android.view.View;

import com.zenvalin.magazine.managers.ArticleStreamingContentManager;

import org.json.JSONArray;
import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/** What the screen tests share: stored articles and clicks. */
public class Screens {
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
