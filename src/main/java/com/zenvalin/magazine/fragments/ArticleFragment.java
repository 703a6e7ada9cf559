/*
 * Shows one article's HTML in a WebView and turns taps on links in the page into app actions.
 * onCreateView looks up the article by the id in the arguments, configures the WebView and unlock
 * bar, and loads the page. If the article's assets are still incomplete, the fragment registers on
 * EventBus so that onEventMainThread reloads the page once all of them are present. The
 * WebViewClient handles custom-scheme, mail and phone links itself and passes the rest to
 * ZenvalinURL. After each page finishes, it rewrites link targets and injects a related-articles
 * widget. A TimerManager runs from the time the fragment becomes visible until onPause, and its
 * count is reported as a "read_article" event.
 */
package com.zenvalin.magazine.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.activities.ArticleActivity;
import com.zenvalin.magazine.activities.SigninActivity;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.managers.AnalyticManager;
import com.zenvalin.magazine.managers.ArticleStreamingContentManager;
import com.zenvalin.magazine.managers.EncryptManager;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.managers.TimerManager;
import com.zenvalin.magazine.managers.ValidationManager;
import com.zenvalin.magazine.models.Article;
import com.zenvalin.magazine.models.Asset;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.events.DownloadAssetCompleteEvent;
import com.zenvalin.magazine.utils.helper.DateFormatter;
import com.zenvalin.webview.ZenvalinURL;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleFragment extends Fragment {

    private static final String TAG = "ArticleFragment";
    /**
     * Bundle key for the article id; onCreateView falls back to 0 when no arguments are present.
     */
    private static final String ARG_ARTICLE_ID = "article_id";

    @BindView(R.id.webView) WebView mWebView;
    @BindView(R.id.progressBar) ProgressBar mProgressBar;
    @BindView(R.id.layout_unlock) RelativeLayout mLayoutUnlock;
    @BindView(R.id.text_unlock) TextView mTextUnlock;

    @BindString(R.string.ARTICLE_RELATED_ARTICLES) String sRelatedArticles;
    @BindString(R.string.SUBSCRIBE_BUTTON_TEXT) String sSubscribe;
    @BindString(R.string.SIGNIN_TITLE) String sLogin;

    /**
     * Hosting activity, read once from a weak reference in onCreateView; while null, unlockArticle
     * and invalidateOptionsMenu do nothing.
     */
    private ArticleActivity articleActivity;
    /**
     * Article currently shown; following a "remote" related-article link replaces it, so unlock,
     * analytics and asset events then refer to the new article.
     */
    private Article article;
    private TimerManager timerManager;

    //##### fragments lifecycle and general overrides #####//

    public static ArticleFragment newInstance(Long articleId) {
        // The id goes into the arguments so it survives fragment recreation; a null articleId
        // cannot be unboxed for putLong.
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ARTICLE_ID, articleId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Last value passed to setUserVisibleHint; lets onCreateView start the timer when the hint
     * arrived before the view existed, and gates menu refresh in onPageFinished.
     */
    private boolean isViewVisible = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isViewVisible = isVisibleToUser;
        // Only becoming visible is acted on; hiding does not stop the timer, which is stopped in
        // onPause.
        if (isVisibleToUser){
            invalidateOptionsMenu();
            startTimer();
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article, container, false);
        ButterKnife.bind(this, view);

        WeakReference<ArticleActivity> activityInstance = ActivityManager.getInstance().getArticleActivityInstance();
        if (activityInstance != null) {
            articleActivity = activityInstance.get();
        }

        // When the article id is 0 or not found, article stays null: setup still configures the
        // WebView, but nothing is loaded and the unlock bar keeps its inflated state.
        Long articleId = 0l;
        if(getArguments() != null){
            articleId = getArguments().getLong(ARG_ARTICLE_ID, 0);
        }
        article = ArticleStreamingContentManager.getInstance().getArticleById(articleId);

        // setup must run before activate so that the WebView's settings and client are in place
        // before the first page loads; otherwise that page's links would not be intercepted.
        setup();
        if(article != null){
            activate();
        }

        // Covers the case where the visibility hint arrived before the view was created.
        if(isViewVisible) {
            startTimer();
        }

        return view;
    }

    @Override public void onResume() {
        super.onResume();
        // Forwarding pause and resume lets the WebView suspend its page timers and media while the
        // fragment is not in the foreground.
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override public void onDestroyView() {
        // Registration only happens while assets are pending, hence the check; unregistering here
        // keeps download events from reaching a fragment whose views are gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    @Override public void onPause() {
        super.onPause();

        // The value returned by stopingTimer is passed as the last argument to recordEvent; for
        // example, 42 records "read_article" with the article's id and title, while 0 records
        // nothing.
        int timerCount = 0;
        if (timerManager != null) {
            timerCount = timerManager.stopingTimer();
        }

        if (mWebView != null) {
            mWebView.onPause();
            // The event is only recorded while the WebView is bound and an article is loaded.
            if (timerCount != 0 && article != null) {
                Map<String, String> eventOptions = new HashMap<>();
                eventOptions.put("id", String.valueOf(article.getArticleId()));
                eventOptions.put("title", article.getArticleTitle());
                AnalyticManager.getInstance().recordEvent("read_article", eventOptions, 0.0, timerCount);
            }
        }
    }

    //##### butterknife listeners #####//

    @OnClick(R.id.button_unlock) public void unlock(View view) {
        // Uses the article field, which may be a related article that was opened in place.
        unlockArticle(article);
    }

    /**
     * Closes the article screen first, then asks the shelf activity to run the unlock flow for the
     * given article.
     */
    private void unlockArticle(Article article) {
        if (articleActivity != null) {
            articleActivity.finish();
            if (articleActivity.shelfActivity != null) {
                articleActivity.shelfActivity.triggerArticleUnlockAction(article);
            }
        }
    }

    //##### fragment methods #####//

    private void setup() {
        setupWebView();
        setupArticleUnlockType();
    }

    private void setupArticleUnlockType() {
        if (article == null) return;
        String unlockType = article.getArticleUnlockType();
        String unlockStatus = ArticleStreamingContentManager.getInstance().getStatusFromUnlockType(unlockType);
        // The bar is hidden only for status "remote". For any other status it is shown: "optin" is
        // labelled with the sign-in title, "subscribe" with the subscribe text, and other types
        // keep the layout's default text.
        mLayoutUnlock.setVisibility(unlockStatus.equals("remote") ? View.GONE : View.VISIBLE);
        if (unlockType.equals("optin")) {
            mTextUnlock.setText(sLogin);
        }
        else if (unlockType.equals("subscribe")) {
            mTextUnlock.setText(sSubscribe);
        }
    }

    /**
     * JavaScript, file and content access are enabled because the article HTML is loaded against
     * the manager's base path and its scripts run in the page. The view starts invisible and is
     * only shown in onPageFinished.
     */
    @SuppressLint("SetJavaScriptEnabled") private void setupWebView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.setVisibility(View.INVISIBLE);

        // Mixed-content mode exists only from API 21; compatibility mode lets a secure page load
        // some insecure resources.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mWebView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {

            // The branches are tested in order and the first match wins. The progress bar is shown
            // for every link; each branch that handles the link itself hides the bar, while
            // branches that return false leave it visible until onPageFinished.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {

                mProgressBar.setVisibility(View.VISIBLE);

                // For example, "...related-article?article_id=12" looks up article 12. A "remote"
                // article opens in place; any other status closes the screen and runs the unlock
                // flow for it.
                if (url.contains("zenvalin://article/related-article")) {
                    if (url.contains("article_id")) {
                        String articleId = Uri.parse(url).getQueryParameter("article_id");

                        Article relatedArticle;
                        relatedArticle = ArticleStreamingContentManager.getInstance().getArticleById(Long.valueOf(articleId));

                        if(relatedArticle != null) {
                            String unlockType = relatedArticle.getArticleUnlockType();
                            String status = ArticleStreamingContentManager.getInstance().getStatusFromUnlockType(unlockType);
                            if (status.equals("remote")) {

                                // Reassigned before loading so that asset events, the
                                // related-articles widget and analytics use the new article.
                                article = relatedArticle;
                                if (ArticleStreamingContentManager.getInstance().isAllAssetsDownloaded(relatedArticle)) {
                                    loadFromArticle(relatedArticle);
                                }
                                else {
                                    // The page loads even with missing assets; the EventBus
                                    // registration reloads it once the last asset completes.
                                    loadFromArticle(relatedArticle);
                                    if (!EventBus.getDefault().isRegistered(ArticleFragment.this)) {
                                        EventBus.getDefault().register(ArticleFragment.this);
                                    }
                                    List<Asset> assets = ArticleStreamingContentManager.getInstance().getAssetsByArticle(relatedArticle);
                                    ArticleStreamingContentManager.getInstance().checkAssetsQueue(assets);
                                }
                            }
                            else {
                                mProgressBar.setVisibility(View.INVISIBLE);
                                unlockArticle(relatedArticle);
                            }
                        }
                        else {
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                    else {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                    // Every related-article link is consumed, including those with no id or an
                    // unknown article.
                    return true;

                }
                else if (url.endsWith(".mp3")) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    articleActivity.playMp3(url);
                    return true;
                }
                else if (url.contains(view.getUrl())) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    return true;
                }
                else if (url.contains("zenvalin://action/itunes-review")) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    articleActivity.finish();
                    articleActivity.shelfActivity.rateUs();
                    return true;
                }
                else if (url.contains("zenvalin://action/subscriptions-dialog")) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    articleActivity.finish();
                    articleActivity.shelfActivity.openSubscribeScreen();
                    return true;
                }
                else if (url.contains("zenvalin://action/close-issue")) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    articleActivity.finish();
                    return true;
                }
                else if (url.contains("zenvalin://action/social-share")) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    articleActivity.share();
                    return true;
                }
                else if (url.contains("zenvalin://action/back")) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    articleActivity.finish();
                    return true;
                }
                else if (url.contains("auth")) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    Uri uri = Uri.parse(url);
                    // Only the article's own page may sign the reader in, not an outside page loaded in place
                    if("auth".equals(uri.getHost()) && !URLUtil.isNetworkUrl(view.getUrl())) {
                        // Any existing session is logged out first, so sign-in starts from the
                        // credentials in the link.
                        if(Reader.getInstance().isUserSession()) {
                            Reader.getInstance().logoutUser(articleActivity, false);
                        }

                        // The first path segment is taken as the email and the second as the
                        // password, and extra segments are ignored. With fewer segments or failed
                        // validation nothing opens, but the link is still consumed.
                        List<String> params = uri.getPathSegments();
                        if( params != null && params.size() > 1 ) {
                            String email = params.get(0);
                            String password = params.get(1);
                            if(ValidationManager.isValidEmail(email) && ValidationManager.isValidLength(password, 6)) {

                                // The credentials reach SigninActivity as JSON text in the
                                // "parameterLogin" extra, together with two boolean flags.
                                JSONObject parameterLogin = new JSONObject();
                                try {
                                    parameterLogin.put("email", email);
                                    parameterLogin.put("password", password);
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Intent intent = new Intent(articleActivity, SigninActivity.class);
                                intent.putExtra("isRedeemCode", false);
                                intent.putExtra("isAccessFromIssue", true);
                                intent.putExtra("parameterLogin", parameterLogin.toString());
                                articleActivity.startActivity(intent);
                            }
                        }
                        return true;
                    }
                }
                // Recipient, cc, subject and body come from MailTo; the message/rfc822 type offers
                // email apps in the chooser.
                if (url.startsWith("mailto:")) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    MailTo mt = MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    i.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
                    i.setType("message/rfc822");
                    articleActivity.startActivity(Intent.createChooser(i, "Send Email Using: "));
                    return true;
                }
                else if (url.startsWith("tel:")) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    // The "tel:" prefix is stripped only for the confirmation text; ACTION_DIAL
                    // receives the full URL and opens the dialer without placing a call, and any
                    // failure is logged instead of crashing.
                    final String number = url.replace("tel:", "");
                    new AlertDialog.Builder(articleActivity)
                            .setTitle(R.string.ALERT_MESSAGE_TITLE)
                            .setMessage("do you want to call this number : " + number + "?")
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    try{
                                        Intent callIntent = new Intent(android.content.Intent.ACTION_DIAL);
                                        callIntent.setData(Uri.parse(url));
                                        articleActivity.startActivity(callIntent);
                                    }
                                    catch (Exception e){
                                        Log.e(TAG, "error : "+e.getMessage());
                                        LogManager.getInstance().addLog("warning", "ZenvaLinWebView - error open tel: " + e.getLocalizedMessage());
                                    }
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) { }
                            })
                            .show();
                    return true;
                }
                else {
                    // ZenvalinURL reads the referrer tag added by invalidateUrls. Invalid URLs are
                    // swallowed. Files and WebView-tagged links load inside this WebView,
                    // External-tagged links open in the activity's modal, and anything else goes
                    // to an ACTION_VIEW intent.
                    ZenvalinURL zenvalinURL = new ZenvalinURL(url);
                    if (zenvalinURL.isValid()) {
                        if (zenvalinURL.isFile()) {
                            return false;
                        }
                        else {
                            if (zenvalinURL.getReferrer() == ZenvalinURL.REFERRER_EXTERNAL) {
                                mProgressBar.setVisibility(View.INVISIBLE);
                                articleActivity.openLinkInModal(zenvalinURL.toString());
                                return true;
                            }
                            else if (zenvalinURL.getReferrer() == ZenvalinURL.REFERRER_WEBVIEW) {
                                return false;
                            }
                            else {
                                mProgressBar.setVisibility(View.INVISIBLE);
                                Intent intent = new Intent(Intent.ACTION_VIEW, zenvalinURL.getUri());
                                articleActivity.startActivity(intent);
                                return true;
                            }
                        }
                    }
                    else {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        return true;
                    }
                }
            }

            // Runs for every finished load, including reloads after asset downloads and related
            // articles, so links are rewritten and the widget is injected each time.
            @Override public void onPageFinished(WebView view, String url) {
                invalidateUrls();
                mProgressBar.setVisibility(View.INVISIBLE);
                mWebView.setVisibility(View.VISIBLE);

                generateRelatedArticles();
                if(isViewVisible) {
                    invalidateOptionsMenu();
                }
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
    }

    /**
     * Created lazily once and reused; startTimer is called again each time the fragment becomes
     * visible.
     */
    private void startTimer() {
        if (timerManager == null) {
            timerManager = new TimerManager();
        }
        timerManager.startTimer();
    }

    // Opens all links in the same view and tags each href with a referrer parameter
    private void invalidateUrls() {
        // Example: a _blank link "p.html" becomes "p.html?referrer=External", and a _self link
        // "p.html?a=1" becomes "p.html?a=1&referrer=WebView". Links whose href already contains
        // "referrer", and links with no target or another target, keep their href.
        final String invalidateURLs = "javascript:for(var i = 0;i < document.links.length; i++){   if(document.links.item(i).target == '_blank') {       document.links.item(i).target = '_self';       if(!document.links.item(i).href.includes('referrer')) {           document.links.item(i).href += (document.links.item(i).href.split('?')[1] ? '&':'?') + `referrer=External`;       };   }else if(document.links.item(i).target == '_self' || document.links.item(i).target == '_parent' || document.links.item(i).target == '_top') {       document.links.item(i).target = '_self';       if(!document.links.item(i).href.includes('referrer')) {           document.links.item(i).href += (document.links.item(i).href.split('?')[1] ? '&':'?') + `referrer=WebView`;       };   };};";

        mWebView.evaluateJavascript(invalidateURLs, null);
    }

    /**
     * Adds up to 5 related articles as JSON with id, date, image, title, unlockType and status.
     * The list is base64-encoded so its quotes cannot end the single-quoted attribute, and the
     * widget is appended to the page's first page-widget element.
     */
    private void generateRelatedArticles() {
        if(com.zenvalin.magazine.models.Bundle.getInstance().isEnableRelatedArticles()) {
            List<Article> relatedArticles = ArticleStreamingContentManager.getInstance().getRelatedArticles(article, 5);
            List<JSONObject> jsonRelatedArticles = new ArrayList<>();
            for (Article relatedArticle : relatedArticles) {

                JSONObject jsonRelatedArticle = new JSONObject();

                String unlockType = relatedArticle.getArticleUnlockType();
                String unlockStatus = ArticleStreamingContentManager.getInstance().getStatusFromUnlockType(unlockType);

                try {
                    jsonRelatedArticle.put("id", relatedArticle.getArticleId());
                    jsonRelatedArticle.put("date", DateFormatter.reformatEpochDate(relatedArticle.getArticleDate()));
                    jsonRelatedArticle.put("image", relatedArticle.getArticleThumb());
                    jsonRelatedArticle.put("title", relatedArticle.getArticleTitle());
                    jsonRelatedArticle.put("unlockType", unlockType);
                    jsonRelatedArticle.put("status", unlockStatus);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonRelatedArticles.add(jsonRelatedArticle);
            }

            String data = listToString(jsonRelatedArticles);

            String executableJs = "javascript:var relatedArticles = document.createElement('related-articles-widget');" +
                    "relatedArticles.setAttribute('label', '" + sRelatedArticles + "');" +
                    "relatedArticles.setAttribute('articles', '" + data + "');" +
                    "document.getElementsByTagName('page-widget')[0].appendChild(relatedArticles);";

            mWebView.evaluateJavascript(executableJs, null);
        }
    }

    /**
     * List.toString joins each JSONObject's JSON text as "[{...}, {...}]", which is valid JSON
     * array text before it is base64-encoded.
     */
    private String listToString(List<JSONObject> jsonRelatedArticles) {
        return EncryptManager.base64Encode(jsonRelatedArticles.toString());
    }

    private void invalidateOptionsMenu() {
        // Both the page and the article are needed, because the activity builds its menu from the
        // WebView.
        if (mWebView == null || article == null) return;
        if (articleActivity != null) {
            articleActivity.invalidateOptionsMenuWithWebView(mWebView);
        }
    }

    //##### article #####//

    private void activate() {
        if (mWebView == null) {
            return;
        }
        loadArticle();
    }

    private void loadArticle() {
        // Both branches load the page at once; they differ only in that incomplete assets also
        // register for download events and are queued via checkAssetsQueue.
        if (ArticleStreamingContentManager.getInstance().isAllAssetsDownloaded(article)) {
            loadFromArticle(article);
        }
        else {
            loadFromArticle(article);
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            List<Asset> assets = ArticleStreamingContentManager.getInstance().getAssetsByArticle(article);
            ArticleStreamingContentManager.getInstance().checkAssetsQueue(assets);
        }
    }

    /**
     * The manager's path is used as the base URL, so relative references in the article HTML
     * resolve against it.
     */
    private void loadFromArticle(Article article) {
        String path = ArticleStreamingContentManager.getInstance().getPath();
        String data = article.getArticleHtml();
        mWebView.loadDataWithBaseURL(path, data, "text/html; charset=UTF-8", null, null);
    }

    public Article getArticle() {
        return article;
    }

    public WebView getWebView() {
        return mWebView;
    }

    //##### event bus #####//

    public void onEventMainThread(DownloadAssetCompleteEvent event) {
        Asset asset = event.getAsset();
        // Events for other articles' assets are ignored; a matching event reloads the page only
        // when isAllAssetsDownloaded reports every asset present.
        if (article == null || !asset.getArticleId().equals(article.getArticleId())) return;
        if (ArticleStreamingContentManager.getInstance().isAllAssetsDownloaded(article)) {
            loadFromArticle(article);
        }
    }
}
