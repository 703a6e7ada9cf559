/*
 * Application subclass that sets up the app's shared services once per process in onCreate and
 * exposes them through a static instance. The constructor stores that instance, so other managers
 * can use getInstance as their context. onCreate runs in a fixed order: locale, database session,
 * purchases, connectivity state and receiver, fonts, old-platform cookies, job queue, notification
 * channel, analytics, then Countly push and an asynchronous FCM token request. The connectivity
 * flag starts from a one-time check and afterwards changes only through setHasInternetConnection.
 */
package com.zenvalin.magazine.managers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.multidex.MultiDexApplication;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.log.CustomLogger;
import com.facebook.soloader.SoLoader;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenvalin.magazine.R;
import com.zenvalin.magazine.models.DaoMaster;
import com.zenvalin.magazine.models.DaoSession;
import com.zenvalin.magazine.models.Settings;
import com.zenvalin.magazine.utils.receivers.Reachability;
import com.yariksoffice.lingver.Lingver;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import ly.count.android.sdk.Countly;
import ly.count.android.sdk.messaging.CountlyPush;

import org.greenrobot.greendao.database.Database;

public class ApplicationManager extends MultiDexApplication {
    private static final String TAG = "ApplicationManager";
    /**
     * Set in the constructor, before onCreate, so it is non-null once the system has created the
     * application.
     */
    private static ApplicationManager instance;
    private DaoSession daoSession;
    private boolean hasInternetConnection = true;
    private JobManager jobManager;

    public ApplicationManager() {
        instance = this;
    }

    public static ApplicationManager getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SoLoader.init(this, false);

        // Apply the saved app language
        String appLanguage = Settings.getInstance().getAppLanguage();
        // An empty saved language leaves Lingver uninitialised, so no language is applied here.
        if (appLanguage.length() > 0) {
            Lingver.init(this, appLanguage);
        }
        // Initialize database connection
        Database db = new DaoMaster.DevOpenHelper(this, "ZenvaLin").getWritableDb();
        daoSession = new DaoMaster(db).newSession();

        // Initialize in app purchases
        InAppPurchaseManager.getInstance().initialize((getApplicationContext()));

        // Configure Reachability: Android 7 and later deliver the connectivity broadcast only to
        // receivers registered at run time
        hasInternetConnection = Reachability.hasInternet(getApplicationContext());
        registerReceiver(new Reachability(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Setup font to application
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/OpenSans-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Add cookie manager for SDK < 5.0
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            // These cookie calls run only below API 21.
            CookieSyncManager.createInstance(this);
            CookieManager.setAcceptFileSchemeCookies(true);
            CookieManager.getInstance().setAcceptCookie(true);
        }

        // Initialize JobManager
        configureJobManager();

        // Initialize notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a channel.
            String channelName = getString(R.string.countly_channel_name);
            // Uses Countly's channel id, so notifications Countly posts land in this
            // low-importance channel; it is created before CountlyPush.init below.
            NotificationChannel notificationChannel = new NotificationChannel(CountlyPush.CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Initialize analytics after initializing the jobManager
        AnalyticManager.getInstance().initialize(this);

        // Register for FCM messages
        CountlyPush.init(this, Countly.CountlyMessagingMode.PRODUCTION);

        // The token arrives asynchronously; a failed fetch is only logged, and Countly gets no
        // token in that run.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Initialize analytics if not yet initialized
                if (!AnalyticManager.getInstance().isInitialized()) {
                    AnalyticManager.getInstance().initialize(ApplicationManager.this);
                }

                // Get new FCM registration token
                String token = task.getResult();

                // Pass token to Countly
                CountlyPush.onTokenRefresh(token);
            }
        });

    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * The job logger tags output JOBS, enables debug output only when the debug_mode resource is
     * true, and drops verbose messages.
     */
    private void configureJobManager() {
        // Create a new configuration object
        Configuration configuration = new Configuration.Builder(this)
                .customLogger(new CustomLogger() {
                    private static final String TAG = "JOBS";
                    @Override
                    public boolean isDebugEnabled() {
                        return getResources().getBoolean(R.bool.debug_mode);
                    }
                    @Override
                    public void d(String text, Object... args) {
                        Log.d(TAG, String.format(text, args));
                    }
                    @Override
                    public void e(Throwable t, String text, Object... args) {
                        Log.e(TAG, String.format(text, args), t);
                    }
                    @Override
                    public void e(String text, Object... args) {
                        Log.e(TAG, String.format(text, args));
                    }
                    @Override
                    public void v(String text, Object... args) { }
                })
                .loadFactor(1)
                .build();

        // Configure the jobmanager
        jobManager = new JobManager(configuration);
    }

    /**
     * Null until configureJobManager has run in onCreate.
     */
    public JobManager getJobManager() {
        return jobManager;
    }

    public boolean isNetworkConnected() {
        return hasInternetConnection;
    }

    public void setHasInternetConnection(boolean newStatus) {
        hasInternetConnection = newStatus;
    }

    /**
     * Reads this package's versionCode; a failed lookup yields 0.
     */
    public int getVersion() {
        try {
            return instance.getPackageManager()
                    .getPackageInfo(instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

}
