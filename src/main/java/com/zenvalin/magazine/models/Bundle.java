/*
 * Builds the single instance while the class loads, by parsing bundle.json through FileHelper.
 * Keys are read in a fixed order inside one try block. Every getter returns whatever was filled
 * before a failure, or the Java default. The two id lists are final and start empty, so they are
 * never null.
 */
package com.zenvalin.magazine.models;

import com.zenvalin.magazine.utils.helper.FileHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton holding the values from the bundled bundle.json asset: the app's
 * identity on the Zenvalin API, its feature switches and its store products. Read once, like
 * Settings.
 */
public class Bundle {
    private static final String TAG = "Bundle";

    private static final Bundle ourInstance = new Bundle();

    public static Bundle getInstance() {
        return ourInstance;
    }

    /**
     * An instance field, but its initializer runs before the constructor body reads it.
     */
    private final String PATH_BUNDLE = "bundle.json";

    private String appId;
    private String accessToken;
    private String appBundleDefaultVersion;
    private boolean isShowNewsletterSetting;
    private boolean isEnableEmailChange;
    private boolean isEnableRelatedArticles;
    /**
     * Empty when the file or the key is missing, so callers can loop over it without a null check.
     */
    private final List<String> productIds = new ArrayList<>();
    private final List<String> subscriptionIds = new ArrayList<>();

    /**
     * Public, so each direct call parses the file again; getInstance returns the instance built
     * when the class loaded.
     */
    public Bundle() {
        JSONObject jsonObject = FileHelper.getJsonObjectFromAsset(PATH_BUNDLE);
        // With no readable file, every string stays null, every flag stays false and both lists
        // stay empty.
        if (jsonObject == null) {
            return;
        }

        // As in Settings, the first missing key leaves it and every later field at its default.
        try {
            appId = jsonObject.getString("app_id");
            accessToken = jsonObject.getString("access_token");
            appBundleDefaultVersion = jsonObject.getString("app_bundle_default_version");
            isShowNewsletterSetting = jsonObject.getBoolean("show_newsletter_setting");
            isEnableEmailChange = jsonObject.getBoolean("enable_email_change");
            isEnableRelatedArticles = jsonObject.getBoolean("enable_related_articles");
            // Read only after all six scalar keys succeed. If subscription_ids is missing, the
            // products already added stay: product_ids ["a","b"] with no subscription_ids gives
            // productIds [a, b] and an empty subscriptionIds.
            JSONArray jsonProducts = jsonObject.getJSONArray("product_ids");
            for (int i = 0; i < jsonProducts.length(); i++) {
                productIds.add(jsonProducts.getString(i));
            }
            JSONArray jsonSubscriptions = jsonObject.getJSONArray("subscription_ids");
            for (int i = 0; i < jsonSubscriptions.length(); i++) {
                subscriptionIds.add(jsonSubscriptions.getString(i));
            }
        } catch (JSONException e) {
            // Only printed, so the constructor never throws and getInstance always has an
            // instance.
            e.printStackTrace();
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAppBundleDefaultVersion() {
        return appBundleDefaultVersion;
    }

    public boolean getIsShowNewsletterSetting() {
        return isShowNewsletterSetting;
    }

    public boolean isEnableEmailChange() {
        return isEnableEmailChange;
    }

    public boolean isEnableRelatedArticles() {
        return isEnableRelatedArticles;
    }

    /**
     * Non-consumable in-app products.
     */
    public List<String> getProductIds() {
        // Returns the held list itself, so a change made by a caller is seen by every later
        // caller.
        return productIds;
    }

    /**
     * PurchaseManager.getIsSubscribed checks each id here, so an empty list means the reader never
     * counts as subscribed.
     */
    public List<String> getSubscriptionIds() {
        return subscriptionIds;
    }
}
