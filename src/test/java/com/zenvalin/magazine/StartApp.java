/*
 * Starts the shelf activity through its full lifecycle, waits until the article manager reports a
 * total above zero, then prints each list row's first text, or the adapter item when the row has
 * no TextView.
 */
package com.zenvalin.magazine;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvalin.magazine.activities.ShelfActivity;
import com.zenvalin.magazine.managers.ArticleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: `bash start.sh` runs this to start the app under Robolectric against the API stand-in
 * and print what the shelf shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        // await keeps idling the main looper, so the fetch started by the shelf can deliver its
        // result.
        TestApplicationManager.await(() -> ArticleManager.getInstance().articlesTotal > 0);
        ListView list = find(shelf.getWindow().getDecorView(), ListView.class);
        Adapter adapter = list.getAdapter();
        System.out.println("Shelf (" + adapter.getCount() + " articles):");
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with no recycled view builds a fresh row for the item.
            TextView text = find(adapter.getView(i, null, list), TextView.class);
            System.out.println("  " + (text != null ? text.getText() : adapter.getItem(i)));
        }
    }

    /**
     * Depth-first, checking the view itself before its children, and returns the first match or
     * null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
