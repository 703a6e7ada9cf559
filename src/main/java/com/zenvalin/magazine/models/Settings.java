/*
 * Reads the app's configuration from the settings.json asset into one shared instance and exposes
 * each value through a getter. That instance is built when the class is first initialized, so the
 * asset is parsed once and every caller of getInstance sees the values from that single read. The
 * constructor pulls each field by a fixed key. AppConfiguration uses the app id and access token
 * from here as fallbacks when the Bundle singleton has none.
 */
package com.zenvalin.magazine.models;

import com.zenvalin.magazine.utils.helper.FileHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
    private static final String TAG = "Settings";

    /**
     * Created during class initialization, so the first use of Settings is what triggers reading
     * and parsing the asset.
     */
    private static final Settings ourInstance = new Settings();

    public static Settings getInstance() {
        return ourInstance;
    }

    private final String PATH_SETTINGS = "settings.json";

    private String appId;
    private String appName;
    private List<String> plugins;
    private String googlePlayLicenseKey;
    private String newsStandManifestUrl;
    private String purchaseConfirmationUrl;
    private String purchasesUrl;
    private String bundleAuthUrl;
    private String bundleUrl;
    private String readerSignInUrl;
    private String readerSignOutUrl;
    private String readerSignUpUrl;
    private String readerResendConfirmUrl;
    private String readerForgotPasswordUrl;
    private String readerUpdateProfileUrl;
    private String readerProfileUrl;
    private String readerRedeemCodeUrl;
    private String zenvalinAccessToken;
    private boolean isRTL;
    private String appLanguage;
    private String countlyHostUrl;
    private String countlyAppKey;
    private String reactBundleUrl;
    private String appLaunchType;
    private String noteListUrl;
    private String noteUpdateUrl;
    private String supportEmail;

    /**
     * Fields are filled in the order written. A JSONException from any absent or unusable key
     * jumps to the catch, so that field and every field after it keep their defaults: null for
     * strings, false for isRTL, and null for plugins. For example, a file lacking countly_host_url
     * leaves countlyHostUrl through supportEmail null and plugins null.
     */
    public Settings() {
        JSONObject jsonObject = loadSettings();

        try {
            appId = jsonObject.getString("app_id");
            appName = jsonObject.getString("app_name");
            googlePlayLicenseKey = jsonObject.getString("google_play_license_key");
            newsStandManifestUrl = jsonObject.getString("news_stand_manifest_url");
            purchaseConfirmationUrl = jsonObject.getString("purchase_confirmation_url");
            purchasesUrl = jsonObject.getString("purchases_url");
            // The key is spelled bundle_Auth_url with a capital A, and JSON keys match
            // case-sensitively, so the settings file must use exactly this spelling.
            bundleAuthUrl = jsonObject.getString("bundle_Auth_url");
            bundleUrl = jsonObject.getString("bundle_url");
            readerSignInUrl = jsonObject.getString("reader_sign_in_url");
            readerSignOutUrl = jsonObject.getString("reader_sign_out_url");
            readerSignUpUrl = jsonObject.getString("reader_sign_up_url");
            readerResendConfirmUrl = jsonObject.getString("reader_resend_confirm_url");
            readerForgotPasswordUrl = jsonObject.getString("reader_forgot_password_url");
            readerUpdateProfileUrl = jsonObject.getString("reader_update_profile_url");
            readerProfileUrl = jsonObject.getString("reader_profile_url");
            readerRedeemCodeUrl = jsonObject.getString("reader_redeem_code_url");
            // From here on several keys are camelCase while the earlier ones are snake_case; each
            // string must match the file exactly.
            zenvalinAccessToken = jsonObject.getString("zenvalinAccessToken");
            isRTL = jsonObject.getBoolean("appRtlLayout");
            appLanguage = jsonObject.getString("appLanguage");
            countlyHostUrl = jsonObject.getString("countly_host_url");
            countlyAppKey = jsonObject.getString("countly_app_key");
            reactBundleUrl = jsonObject.getString("reactBundleUrl");
            appLaunchType = jsonObject.getString("appLaunchType");
            noteListUrl = jsonObject.getString("noteListUrl");
            noteUpdateUrl = jsonObject.getString("noteUpdateUrl");
            supportEmail = jsonObject.getString("supportEmail");
            // The list is created only after every scalar key has been read, so it stays null if
            // any earlier key failed. Entries keep the array's order, and duplicates are kept.
            plugins = new ArrayList<>();
            JSONArray jsonPlugins = jsonObject.getJSONArray("plugins");
            for (int i = 0; i < jsonPlugins.length(); i++) {
                String plugin = jsonPlugins.getString(i);
                plugins.add(plugin);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject loadSettings() {
        return FileHelper.getJsonObjectFromAsset(PATH_SETTINGS);
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Returns the stored list itself, so additions or removals by one caller are seen by every
     * later caller. It is null when loading stopped before the plugins array.
     */
    public List<String> getPlugins() {
        return plugins;
    }

    public String getGooglePlayLicenseKey() {
        return googlePlayLicenseKey;
    }

    public String getNewsStandManifestUrl() {
        return newsStandManifestUrl;
    }

    public String getPurchaseConfirmationUrl() {
        return purchaseConfirmationUrl;
    }

    public String getPurchasesUrl() {
        return purchasesUrl;
    }

    public String getBundleAuthUrl() {
        return bundleAuthUrl;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public String getReaderSignInUrl(){
        return readerSignInUrl;
    }

    public String getReaderSignOutUrl(){
        return readerSignOutUrl;
    }

    public String getReaderSignUpUrl() {
        return readerSignUpUrl;
    }

    public String getReaderResendConfirmUrl() {
        return readerResendConfirmUrl;
    }

    public String getReaderForgotPasswordUrl() {
        return readerForgotPasswordUrl;
    }

    public String getReaderUpdateProfileUrl() {
        return readerUpdateProfileUrl;
    }

    public String getReaderProfileUrl() {
        return readerProfileUrl;
    }

    public String getReaderRedeemCodeUrl() {
        return readerRedeemCodeUrl;
    }

    /**
     * AppConfiguration.getAccessToken falls back to this only when the Bundle has no token and
     * this value is non-empty.
     */
    public String getZenvalinAccessToken() {
        return zenvalinAccessToken;
    }

    /**
     * Taken from the appRtlLayout key. It is false when that key, or any key read before it,
     * failed to load.
     */
    public boolean isRTL() {
        return isRTL;
    }

    public String getAppLanguage() {
        return appLanguage;
    }

    public String getCountlyHostUrl() {
        return countlyHostUrl;
    }

    public String getReactBundleUrl() {
        return reactBundleUrl;
    }

    public String getAppLaunchType() { return appLaunchType; }

    public String getNoteListUrl() {
        return noteListUrl;
    }

    public String getNoteUpdateUrl() {
        return noteUpdateUrl;
    }

    public String getCountlyAppKey() {
        return countlyAppKey;
    }

    public String getSupportEmail() {
        return supportEmail;
    }
}
