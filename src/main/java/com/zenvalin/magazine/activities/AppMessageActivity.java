/*
 * Looks up the page named by the extra "pageId" in AppPageManager, shows its title as text and its
 * HTML content in a web view, and gives a close button; with no such page the screen finishes
 * before any layout is set.
 */
package com.zenvalin.magazine.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.AppPageManager;
import com.zenvalin.magazine.models.AppPage;

/**
 * Shows the app page named by the extra "pageId"; closes itself when AppPageManager has no such
 * page.
 */
public class AppMessageActivity extends BasePopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so every event this screen sends through recordEvent carries
        // this screen name.
        screenTitle = "screen_app_page";
        super.onCreate(savedInstanceState);

        AppPage page = AppPageManager.getInstance().getPageById(getIntent().getStringExtra("pageId"));
        if (page == null) {
            finish();
            // Returning right after finish keeps the layout from being set and the view lookups
            // below from running on a screen that is closing.
            return;
        }
        setContentView(R.layout.activity_app_message);

        ((TextView) findViewById(R.id.label_title)).setText(page.getTitle());
        WebView webView = findViewById(R.id.webview_content);
        // The content is HTML text, not a web address; with a null base URL the page has no origin
        // for its relative links.
        webView.loadDataWithBaseURL(null, page.getContent(), "text/html; charset=UTF-8", "utf-8", null);
        findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
