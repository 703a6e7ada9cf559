package com.zenvalin.webview;

import android.net.Uri;
import android.text.TextUtils;

/**
 * A link followed in an article page. The page's script tags each link with a "referrer" query
 * parameter that tells where it should open; the URL itself is kept without that parameter.
 */
public class ZenvalinURL {

    /** No or an unknown referrer: the link leaves the app. */
    public static final int REFERRER_NONE = 0;
    /** "referrer=WebView": the link opens in the article's own web view. */
    public static final int REFERRER_WEBVIEW = 3;
    /** "referrer=External": the link opens in a modal over the article. */
    public static final int REFERRER_EXTERNAL = 4;

    private static final String REFERRER_PARAMETER = "referrer";

    private final Uri uri;
    private final int referrer;

    public ZenvalinURL(String url) {
        Uri parsed = Uri.parse(url);
        String referrerName = parsed.isHierarchical() ? parsed.getQueryParameter(REFERRER_PARAMETER) : null;
        if ("WebView".equals(referrerName)) {
            referrer = REFERRER_WEBVIEW;
        } else if ("External".equals(referrerName)) {
            referrer = REFERRER_EXTERNAL;
        } else {
            referrer = REFERRER_NONE;
        }
        uri = withoutReferrer(parsed);
    }

    /**
     * Drops the referrer parameters and keeps the others as they were encoded.
     */
    private static Uri withoutReferrer(Uri uri) {
        String query = uri.getEncodedQuery();
        if (query == null) {
            return uri;
        }
        StringBuilder keptQuery = new StringBuilder();
        for (String parameter : query.split("&")) {
            if (parameter.isEmpty() || parameter.split("=", 2)[0].equals(REFERRER_PARAMETER)) {
                continue;
            }
            if (keptQuery.length() > 0) {
                keptQuery.append('&');
            }
            keptQuery.append(parameter);
        }
        return uri.buildUpon().encodedQuery(keptQuery.length() > 0 ? keptQuery.toString() : null).build();
    }

    /**
     * An http or https URL with a host, or a file URL with a path.
     */
    public boolean isValid() {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return !TextUtils.isEmpty(uri.getHost());
        }
        return isFile() && !TextUtils.isEmpty(uri.getPath());
    }

    public boolean isFile() {
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * One of REFERRER_NONE, REFERRER_WEBVIEW, REFERRER_EXTERNAL.
     */
    public int getReferrer() {
        return referrer;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
