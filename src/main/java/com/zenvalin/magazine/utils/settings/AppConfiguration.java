/*
 * Static helpers that gather app-wide values: identifiers, versions, fixed labels, device class,
 * storage paths and URL prefixes, plus shared key strings and small file and random-string
 * utilities. The app id and token prefer the Bundle singleton and fall back to Settings. User and
 * device ids are cached in SharedPreferenceManager after the first lookup. Storage paths prefer
 * the app's external directories when storage is mounted and fall back to internal ones, and the
 * magazine URL helpers build on those paths.
 */
package com.zenvalin.magazine.utils.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;

import com.zenvalin.magazine.managers.ApplicationManager;
import com.zenvalin.magazine.managers.SharedPreferenceManager;
import com.zenvalin.magazine.models.Bundle;
import com.zenvalin.magazine.models.Settings;
import com.zenvalin.magazine.models.ShelfStatus;

import java.io.File;
import java.util.Random;

public class AppConfiguration {
    private static final String TAG = "AppConfiguration";

    private AppConfiguration() {
    }

    /**
     * Bundle's id wins whenever it is non-null, even if it is empty. Settings is consulted only
     * otherwise, and the result is null when both are null.
     */
    public static String getAppId() {
        String bundleAppId = Bundle.getInstance().getAppId();
        String settingsAppId = Settings.getInstance().getAppId();
        String appId = null;
        if(bundleAppId != null){
            appId = bundleAppId;
        }else if(settingsAppId != null){
            appId = settingsAppId;
        }
        return appId;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion() {
        return "5.3.1";
    }
    /**
     * The shelf's last-update value is used only if it is non-empty; otherwise the Bundle default
     * is used. A null from both becomes an empty string. For example, shelf "" with default "3"
     * returns "3".
     */
    public static String getAppBundleVersion() {
        String version = ShelfStatus.getInstance().getShelfLastUpdate();
        String defaultVersion = Bundle.getInstance().getAppBundleDefaultVersion();
        if (version != null && version.length() > 0) {
            defaultVersion = version;
        }

        return defaultVersion != null ? defaultVersion : "";
    }

    public static String getStore() {
        return "google";
    }

    /**
     * The first call stores the Android ID under user_id, and every later call returns that stored
     * value.
     */
    public static String getUserId() {
        String userId;
        if ((userId = SharedPreferenceManager.getInstance().getStringWithKey("user_id")) == null) {
            userId = getAndroidID();
            SharedPreferenceManager.getInstance().saveStringWithKey("user_id", userId);
        }

        return userId;
    }

    public static String getPlatform() {
        return "android";
    }

    public static String getBuildType() {
        return "production";
    }

    public static String getSignupSource() {
        return "signup";
    }

    public static String getDeviceType() {
        String deviceType;
        // Masking screenLayout leaves the size class (small 1, normal 2, large 3, xlarge 4). Large
        // and xlarge count as tablet: xlarge 4 >= 3 gives tablet, while normal 2 gives phone.
        if ((ApplicationManager.getInstance().getApplicationContext().getResources()
                .getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE) {
            deviceType = "tablet";
        } else {
            deviceType = "phone";
        }

        return deviceType;
    }

    public static String getAndroidID() {
        String androidId;
        // The system ANDROID_ID is read only when nothing is stored under android_id, and it is
        // then saved there, so later calls return the saved string.
        if ((androidId = SharedPreferenceManager.getInstance().getStringWithKey("android_id")) == null) {
            androidId = android.provider.Settings.Secure.getString(ApplicationManager.getInstance().getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            SharedPreferenceManager.getInstance().saveStringWithKey("android_id", androidId);
        }

        return androidId;
    }

    /**
     * A non-null Bundle token wins even when it is empty. The Settings token is used only if it is
     * non-null and non-empty; otherwise the result is "". For example, Bundle null with Settings
     * "" gives "", and Bundle null with Settings "t" gives "t".
     */
    public static String getAccessToken() {
        String bundleToken = Bundle.getInstance().getAccessToken();
        String settingsToken = Settings.getInstance().getZenvalinAccessToken();
        String token = "";
        if(bundleToken != null){
            token = bundleToken;
        }else if(settingsToken != null && settingsToken.length() > 0){
            token = settingsToken;
        }
        return token;
    }

    public static String getFilesDirectory() {
        String baseFolder;
        // When storage is mounted, the app-specific external directory is used, falling back to
        // internal storage if the system returns null for it. getCacheDirectory makes the same
        // choice.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File publicDir = ApplicationManager.getInstance().getExternalFilesDir(null);
            baseFolder = (publicDir != null) ? publicDir.getPath() : ApplicationManager.getInstance().getFilesDir().getPath();
        } else {
            baseFolder = ApplicationManager.getInstance().getFilesDir().getPath();
        }
        return baseFolder;
    }

    public static final String MAGAZINES_FILES_DIR = "issues";

    public static String getMagazinesDirectory() {
        return getFilesDirectory() + File.separator + MAGAZINES_FILES_DIR;
    }

    public static String getCacheDirectory() {
        String baseFolder;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File publicDir = ApplicationManager.getInstance().getExternalCacheDir();
            baseFolder = (publicDir != null) ? publicDir.getPath() : ApplicationManager.getInstance().getCacheDir().getPath();
        } else {
            baseFolder = ApplicationManager.getInstance().getCacheDir().getPath();
        }

        return baseFolder;
    }

    public static boolean connectionIsWiFi() {
        ConnectivityManager cm = (ConnectivityManager) ApplicationManager.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports only whether the Wi-Fi network is connected, so a device online through another
        // transport gets false.
        return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    public static final String KEY_CACHE_USER_PURCHASED = "com.zenvalin.magazine.PURCHASED";
    public static final String KEY_CACHE_USER_PASSWORD = "com.zenvalin.magazine.USER_PASSWORD";
    public static final String KEY_CACHE_USER_HAS_LOGIN= "com.zenvalin.magazine.USER_HAS_LOGIN";
    public static final String KEY_CACHE_USER_HAS_REGISTER = "com.zenvalin.magazine.USER_HAS_REGISTER";
    public static final String KEY_CACHE_USER_SUBSCRIBED = "com.zenvalin.magazine.USER_SUBSCRIBED";
    public static final String KEY_CACHE_USER_ISSUE_DOWNLOADED = "com.zenvalin.magazine.USER_ISSUE_DOWNLOAD";
    public static final String KEY_TUTORIAL_SHELF = "com.zenvalin.TutorialShelf";
    public static final String KEY_TUTORIAL_ISSUE = "com.zenvalin.TutorialIssue";
    public static final String KEY_TUTORIAL_ARTICLE = "com.zenvalin.TutorialArticle";

    public static final String ISSUE_ID = "com.zenvalin.magazine.ISSUE_ID";
    public static final String ISSUE_ENABLE_TUTORIAL = "com.zenvalin.magazine.ISSUE_ENABLE_TUTORIAL";
    public static final String BOOK_NAME = "com.zenvalin.magazine.BOOK_NAME";
    public static final String BOOK_JSON_KEY = "com.zenvalin.magazine.BOOK_JSON_KEY";


    /**
     * Deletes depth-first, emptying nested folders by recursion before removing the folder itself.
     * A missing folder counts as success, and a null listing returns true without deleting
     * anything. The first plain file that can't be deleted returns false at once and leaves the
     * remaining entries in place. Otherwise the result is whether the folder itself was deleted.
     */
    public static boolean deleteDirectory(String directoryName) {
        boolean result = true;

        File dir = new File(directoryName);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null) {
                return true;
            }
            for (File file: files) {
                if (file.isDirectory()) {
                    deleteDirectory(file.getPath());
                } else if (!file.delete()) {
                    return false;
                }
            }
            result = dir.delete();
        }

        return result;
    }

    public static String getPrivateMagazineAssetPath(String filename) {
        // getFileStreamPath names an entry inside the internal files directory, and the trailing
        // separator lets callers append a file name directly.
        return ApplicationManager.getInstance().getApplicationContext().getFileStreamPath(filename).getPath() + File.separator;
    }

    public static String getPrivateMagazineAssetFilePath(String filename) {
        return "file://" + getPrivateMagazineAssetPath(filename);
    }

    public static String getPrivateAssetsPath() {
        return "file://" + ApplicationManager.getInstance().getApplicationContext().getFilesDir() + File.separator;
    }

    public static String getMagazineAssetPath() {
        return "file://" + getMagazinesDirectory() + File.separator;
    }

    public static String getTutorialAssetPath() {
        return "file:///android_asset".concat(File.separator);
    }

    /**
     * Each of the 16 characters is drawn independently from the 62-symbol alphabet, giving 62^16
     * possible strings. Results are not checked against earlier calls, so repeats are improbable
     * rather than excluded.
     */
    public static String generateUniqueHash() {
        final int length = 16;
        // 62 alphanumeric characters
        final String charsStr = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final char[] chars = charsStr.toCharArray();

        final StringBuilder sb = new StringBuilder(length);
        final Random random = new Random();

        for (int i = 0; i < length; i++) {
            final char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }

        return sb.toString();
    }

}
