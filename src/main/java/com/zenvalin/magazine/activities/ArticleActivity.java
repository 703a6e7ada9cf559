package com.zenvalin.magazine.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.fragments.ArticleFragment;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.models.Article;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Shows one article (extra "articleId") and carries out the actions of its links.
 */
public class ArticleActivity extends BaseActivity {

    private static final String TAG = "ArticleActivity";

    /**
     * The shelf that opened the article; it carries out the unlock, store and subscribe actions.
     * Null when no shelf is running.
     */
    public ShelfActivity shelfActivity;

    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        WeakReference<ShelfActivity> shelfInstance = ActivityManager.getInstance().getShelfActivityInstance();
        if (shelfInstance != null) {
            shelfActivity = shelfInstance.get();
        }

        // The fragment finds its host here when it creates its view
        ActivityManager.getInstance().setArticleActivityInstance(this);

        ArticleFragment fragment = getArticleFragment();
        if (fragment == null) {
            fragment = ArticleFragment.newInstance(getIntent().getLongExtra("articleId", 0));
            getSupportFragmentManager().beginTransaction().add(R.id.article_container, fragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The only article on screen is the one being read, and timed again after each return
        getArticleFragment().setUserVisibleHint(true);
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    private ArticleFragment getArticleFragment() {
        return (ArticleFragment) getSupportFragmentManager().findFragmentById(R.id.article_container);
    }

    /**
     * Plays the audio at url (an asset file or a web address), stopping the one playing.
     */
    public void playMp3(String url) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "error : " + e.getMessage());
            LogManager.getInstance().addLog("warning", "ArticleActivity - error play mp3: " + e.getLocalizedMessage());
        }
    }

    /**
     * Offers the article's title and web address to the apps that share text.
     */
    public void share() {
        Article article = getArticleFragment().getArticle();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, article.getArticleTitle());
        intent.putExtra(Intent.EXTRA_TEXT, article.getArticleTitle() + " " + article.getArticleUrl());
        startActivity(Intent.createChooser(intent, getString(R.string.ARTICLE_SHARE_TITLE)));
    }

    /**
     * Shows the page at url in a dialog over the article.
     */
    public void openLinkInModal(String url) {
        WebView webView = new WebView(this);
        // Links in the page open in the dialog too
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        new AlertDialog.Builder(this)
                .setView(webView)
                .setPositiveButton(R.string.TITLE_CLOSE, null)
                .show();
    }

    /**
     * Called when the article's page changed; the menu is built again.
     */
    public void invalidateOptionsMenuWithWebView(WebView webView) {
        invalidateOptionsMenu();
    }
}
