/*
 * Hosts the app in tests: onCreate starts one shared MockWebServer per JVM, clears its routes and
 * recorded requests, halts Countly, empties the billing store and Glide, ensures an Android ID,
 * then runs the real startup and resets singleton state by reflection. Tests register responses
 * with route and read what the app sent with request or requests; await drives the main looper
 * until a condition holds.
 */
package com.zenvalin.magazine;

import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.bumptech.glide.Glide;
import com.zenvalin.magazine.managers.ApplicationManager;
import com.zenvalin.magazine.managers.AppPageManager;
import com.zenvalin.magazine.managers.ArticleManager;
import com.zenvalin.magazine.managers.ArticleStreamingContentManager;
import com.zenvalin.magazine.managers.CountryManager;
import com.zenvalin.magazine.managers.StreamingContentManager;
import com.zenvalin.magazine.models.DaoSession;
import com.zenvalin.magazine.models.Reader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import ly.count.android.sdk.Countly;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Robolectric hosts it in tests: the real ApplicationManager, with the native library
 * folder and the Android ID that a device always has (SoLoader and the API's user id need them), and
 * NetworkManager pointed at one MockWebServer whose routes and recorded requests start empty for every
 * test, like the Play store stand-in.
 */
public class TestApplicationManager extends ApplicationManager {
    /**
     * Static, so one server and port serve every test in the JVM.
     */
    private static MockWebServer server;
    /**
     * Concurrent because dispatch reads it on the server's threads while tests write it on the
     * test thread.
     */
    private static final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    /**
     * Guarded by locking the list itself, both where dispatch appends and where tests copy it.
     */
    private static final List<RecordedRequest> requests = new ArrayList<>();

    @Override
    public ApplicationInfo getApplicationInfo() {
        ApplicationInfo info = super.getApplicationInfo();
        // Only filled when the framework left it unset, so a real folder is kept.
        if (info.nativeLibraryDir == null) {
            info.nativeLibraryDir = new File(getDataDir(), "lib").getPath();
        }
        return info;
    }

    @Override
    public void onCreate() {
        // Started before the app's own startup so the API URL property is already set for anything
        // that reads it there.
        startServer();
        routes.clear();
        synchronized (requests) {
            requests.clear();
        }
        Countly.sharedInstance().halt();
        BillingClient.clearStore();
        Glide.tearDown();
        // Only written when missing, so an ID already present is kept.
        if (Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        }
        super.onCreate();
        // Runs after super.onCreate, so these resets override whatever the real startup left in
        // the singletons.
        startFresh();
    }

    /**
     * The app's singletons outlive each test's app: start each test as a new process would, on its
     * own device, with a new EventBus, the content managers on this app's database and files, a
     * first launch and no reader.
     */
    private void startFresh() {
        try {
            set(null, EventBus.class, "defaultInstance", null);
            set(CountryManager.getInstance(), CountryManager.class, "deviceCountry", null);
            set(CountryManager.getInstance(), CountryManager.class, "deviceLanguage", null);
            // The content manager keeps the DAOs and file paths of the first app it saw; pointing
            // them at this app's session and files folder keeps each test's data apart.
            ArticleStreamingContentManager content = ArticleStreamingContentManager.getInstance();
            DaoSession session = getDaoSession();
            set(content, ArticleStreamingContentManager.class, "articleDao", session.getArticleDao());
            set(content, ArticleStreamingContentManager.class, "assetDao", session.getAssetDao());
            set(content, ArticleStreamingContentManager.class, "categoryDao", session.getCategoryDao());
            set(content, StreamingContentManager.class, "downloadingAssetIds", new HashSet<String>());
            set(content, StreamingContentManager.class, "assetsFile", new File(getFilesDir(), "assets"));
            // Runs after assetsFile is replaced, so the folder is created under this app's files
            // folder.
            content.createDirectoryAssets();
            ArticleManager articles = ArticleManager.getInstance();
            // Counters go back to a first load with nothing paged; StartApp waits for
            // articlesTotal to rise above zero.
            articles.isInitialLoad = true;
            articles.articlesOffset = 0;
            articles.articlesTotal = 0;
            set(articles, ArticleManager.class, "categoryId", 0);
            set(articles, ArticleManager.class, "paramCategoryId", 0);
            set(AppPageManager.getInstance(), AppPageManager.class, "isFirstLaunch", true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Ends any reader session left by an earlier test, so every test starts signed out.
        Reader.getInstance().logoutUser(this, false);
    }

    /**
     * Sets a field declared on type itself, static when target is null; getDeclaredField finds no
     * inherited fields, which is why the StreamingContentManager fields are set through that
     * class.
     */
    public static void set(Object target, Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static void startServer() {
        // Started once; later test apps reuse the same server and its port.
        if (server != null) return;
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (requests) {
                    requests.add(request);
                }
                // The query string is dropped, so routes match on the path alone.
                String path = request.getPath().split("\\?")[0];
                String best = null;
                for (String prefix : routes.keySet()) {
                    // Longest matching prefix wins, e.g. with routes /api/ and
                    // /api/app/v1/readers/ a request to /api/app/v1/readers/signin gets the
                    // second.
                    if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                        best = prefix;
                    }
                }
                // Unrouted paths get a 404 with a JSON error body.
                return best != null ? routes.get(best)
                        : new MockResponse().setResponseCode(404).setBody("{\"error\":\"not found\"}");
            }
        });
        try {
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // A URL set from outside is kept, so the app can be pointed at another server.
        if (System.getProperty("zenvalin.api.url") == null) {
            System.setProperty("zenvalin.api.url", server.url("/").toString());
        }
    }

    public static void route(String pathPrefix, MockResponse response) {
        routes.put(pathPrefix, response);
    }

    public static List<RecordedRequest> requests() {
        synchronized (requests) {
            // A copy, so callers can iterate while the server keeps appending.
            return new ArrayList<>(requests);
        }
    }

    /** The last request whose path starts with pathPrefix, or null. */
    public static RecordedRequest request(String pathPrefix) {
        RecordedRequest found = null;
        for (RecordedRequest r : requests()) {
            // Keeps overwriting, so the last match wins; unlike routing, the query string is part
            // of the path tested here.
            if (r.getPath().startsWith(pathPrefix)) found = r;
        }
        return found;
    }

    public static String serverUrl(String path) {
        // Starts the server if no test app has been created yet, so URLs can be built before the
        // first one exists.
        startServer();
        return server.url(path).toString();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) {
        // A wall-clock deadline, since idling the paused looper does not move real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in 20 s");
            // Each pass runs the due main-looper tasks, then sleeps 10 ms so other threads, such
            // as the mock server's, can deliver.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
