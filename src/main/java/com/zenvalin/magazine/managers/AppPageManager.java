/*
 * Filters the server's page list down to pages visible on Android, keeps it sorted by descending
 * page id, and picks which page to open for launch, subscribe, purchase and side-menu events by
 * each page's trigger number. Until updatePages runs the list is empty and every lookup finds
 * nothing. Reader flags and per-page shown marks are read from SharedPreferenceManager through
 * isKept, and showPageActivity writes the shown mark before starting AppMessageActivity.
 * checkPageForSideMenu has to run after updatePages, because updatePages resets the side-menu list
 * to empty.
 */
package com.zenvalin.magazine.managers;

import android.content.Intent;
import android.os.Handler;

import com.zenvalin.magazine.activities.AppMessageActivity;
import com.zenvalin.magazine.models.AppPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eagerly created singleton that holds the pages filtered for this platform and the session flags
 * the launch triggers check. The flags and the pages' shown marks are kept in the shared
 * preferences, so later starts know them.
 */
public class AppPageManager {

    private static final AppPageManager ourInstance = new AppPageManager();

    public static AppPageManager getInstance() {
        return ourInstance;
    }

    private static final String TAG = "AppPageManager";
    public static final String APP_PAGE_CACHE_ISSUE_DOWNLOADED = "com.zenvalin.AppPageIssueDownloaded";
    public static final String APP_PAGE_CACHE_USER_SUBSCRIBED = "com.zenvalin.AppPageUserSubscribed";
    public static final String APP_PAGE_CACHE_USER_PURCHASED = "com.zenvalin.AppPageUserPurchased";
    public static final String APP_PAGE_CACHE_USER_HAS_LOGIN = "com.zenvalin.AppPageUserHasLogin";
    public static final String APP_PAGE_CACHE_USER_HAS_REGISTER = "com.zenvalin.AppPageUserHasRegister";
    private static final String APP_PAGE_CACHE_PAGE_SHOWN = "com.zenvalin.AppPageShown.";
    private static final String PAGE_VISIBILITY_Android = "android";

    /**
     * Replaced as a whole by updatePages; getPageByTriggers and getPageById scan it in its sorted
     * order.
     */
    private List<AppPage> appPages = new ArrayList<>();
    /**
     * Cleared by the first isNeedDisplay call, so a launch page can pass at most once per run of
     * this singleton, whatever its trigger.
     */
    private boolean isFirstLaunch = true;

    /**
     * Public mirrors of the kept flags; they change only when loadReaderState runs, from
     * keepReaderState or showPageOnLaunch.
     */
    public boolean isDownloaded;
    public boolean isSubscribed;
    public boolean isPurchased;
    public boolean isUserHasLogin;
    public boolean isUserHasRegister;

    private List<AppPage> pagesSideMenus;

    private AppPageManager() {
    }

    public void updatePages(JSONArray pages) {
        List<AppPage> pagesAndroid = new ArrayList<>();
        for (int i = 0; i < pages.length(); i++) {
            try {
                JSONObject objectPage = pages.getJSONObject(i);
                // A page without a visibility array throws here and the catch skips it; so is any
                // entry that is not an object.
                JSONArray visibility = objectPage.getJSONArray("visibility");
                for (int j = 0; j < visibility.length(); j++) {
                    String visible = visibility.getString(j);
                    if (visible.equals(PAGE_VISIBILITY_Android)) {
                        AppPage page = new AppPage(objectPage);
                        // A page counts as due again only when no shown mark is stored for its id;
                        // trigger 1 relies on this.
                        page.setNeedDisplay(!isKept(APP_PAGE_CACHE_PAGE_SHOWN + page.getPageId()));
                        pagesAndroid.add(page);
                        // The break stops a page that lists android twice from being added twice.
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        appPages = pagesAndroid;

        // The side-menu list is emptied here and refilled only by checkPageForSideMenu.
        pagesSideMenus = new ArrayList<> ();
        // Sort pages by page id, descending
        PageComparator pComparator = new PageComparator();
        // Ids compare as strings, so descending order puts "9" before "2" before "10".
        Collections.sort(appPages, Collections.reverseOrder(pComparator));
    }

    /**
     * Sets the flag kept under key (one of the APP_PAGE_CACHE_ keys) where its event happens.
     */
    public void keepReaderState(String key) {
        // isKept tests only for presence, so the value written just has to be non-null; reloading
        // right after keeps the public flags in step with storage.
        SharedPreferenceManager.getInstance().saveStringWithKey(key, "true");
        loadReaderState();
    }

    private void loadReaderState() {
        isDownloaded = isKept(APP_PAGE_CACHE_ISSUE_DOWNLOADED);
        isSubscribed = isKept(APP_PAGE_CACHE_USER_SUBSCRIBED);
        isPurchased = isKept(APP_PAGE_CACHE_USER_PURCHASED);
        isUserHasLogin = isKept(APP_PAGE_CACHE_USER_HAS_LOGIN);
        isUserHasRegister = isKept(APP_PAGE_CACHE_USER_HAS_REGISTER);
    }

    private boolean isKept(String key) {
        // Any stored string, not only "true", reads as kept.
        return SharedPreferenceManager.getInstance().getStringWithKey(key) != null;
    }

    public void showPageOnLaunch(){
        loadReaderState();
        // Launch triggers
        List<Integer> triggers = Arrays.asList(0, 1, 4, 6, 2, 3, 5);
        AppPage appPage = getPageByTriggers(triggers);
        // isNeedDisplay then decides by that page's own trigger; because it clears isFirstLaunch,
        // a second call in the same run shows nothing.
        if(appPage != null && isNeedDisplay(appPage)){
            showPageActivity(appPage, true);
        }
    }

    public void showPageOnSubscribe(){
        // Subscribe trigger
        List<Integer> triggers = Collections.singletonList(7);
        AppPage appPage = getPageByTriggers(triggers);
        if(appPage != null) {
            showPageActivity(appPage, false);
        }
    }

    public void showPageOnPurchase() {
        // Purchase trigger
        List<Integer> triggers = Collections.singletonList(8);
        AppPage appPage = getPageByTriggers(triggers);
        if (appPage != null) {
            showPageActivity(appPage, false);
        }
    }

    public void showPageOnSideMenu(String page_id) {
        if (page_id != null) {
            AppPage appPage = getPageById(page_id);
            // getPageById returns null for an unknown id, and showPageActivity then does nothing.
            showPageActivity(appPage, false);
        }
    }

    public void checkPageForSideMenu() {
        // Side menu trigger
        List<Integer> triggers = Collections.singletonList(9);
        // Unlike the single-page triggers, this keeps every trigger-9 page, in descending id
        // order.
        pagesSideMenus = getPagesByTriggers(triggers);
    }

    private boolean isNeedDisplay(AppPage appPage){
        boolean isNeedDisplay = false;
        // Trigger 0 shows on the first check, trigger 1 only if the page was never shown, and 2 to
        // 6 only while the matching reader flag is unset; any other trigger leaves false.
        switch(appPage.getPageTrigger()){
            case 0: isNeedDisplay = isFirstLaunch;
                break;
            case 1: isNeedDisplay = (isFirstLaunch && appPage.isNeedDisplay());
                break;
            case 4: isNeedDisplay = (isFirstLaunch && !isDownloaded);
                break;
            case 5: isNeedDisplay = (isFirstLaunch && !isSubscribed);
                break;
            case 6: isNeedDisplay = (isFirstLaunch && !isPurchased);
                break;
            case 2: isNeedDisplay = (isFirstLaunch && !isUserHasLogin);
                break;
            case 3: isNeedDisplay = (isFirstLaunch && !isUserHasRegister);
                break;
        }
        // Cleared even when the answer is false, so only the first launch check in a run can
        // succeed.
        isFirstLaunch = false;
        return  isNeedDisplay;
    }

    public AppPage getPageById(String pageId){
        AppPage returnPage = null;
        for (AppPage page:appPages) {
            // The first page whose id equals pageId is returned, or null if none does.
            if(page.getPageId().equals(pageId)){
                returnPage = page;
                break;
            }
        }
        return returnPage;
    }

    /**
     * Given the descending sort, the last match has the lowest id in string order: for matches
     * "9", "2" and "10", "10" is returned.
     */
    private AppPage getPageByTriggers(List<Integer> triggers){//last page with matching triggers
        AppPage returnPage = null;
        for (AppPage appPage : appPages) {
            if (triggers.contains(appPage.getPageTrigger())) {
                returnPage = appPage;
            }
        }
        return returnPage;
    }

    private List<AppPage> getPagesByTriggers(List<Integer> triggers) {
        List<AppPage> pages = new ArrayList<>();
        for (AppPage appPage : appPages) {
            if (triggers.contains(appPage.getPageTrigger())) {
                pages.add(appPage);
            }
        }
        return pages;
    }

    public List<AppPage> getPagesSideMenus() {
        return pagesSideMenus;
    }

    /**
     * Marks the page as shown, for this and later starts, before launching. Trigger 1 checks that
     * flag, so the page is not shown again through it.
     */
    private void showPageActivity(AppPage appPage, boolean isDelayed) {
        if (appPage != null) {
            appPage.setNeedDisplay(false);
            SharedPreferenceManager.getInstance().saveStringWithKey(APP_PAGE_CACHE_PAGE_SHOWN + appPage.getPageId(), "true");
            final Intent intentAppPages = new Intent(ApplicationManager.getInstance(), AppMessageActivity.class);
            intentAppPages.putExtra("pageId", appPage.getPageId());
            // Starting an activity from the application context rather than an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            intentAppPages.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (isDelayed) {
                // new Handler() binds to the calling thread's Looper, so the delayed path must be
                // called from a thread that has one; the start then waits 1000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationManager.getInstance().startActivity(intentAppPages);
                    }
                }, 1000);
            } else {
                ApplicationManager.getInstance().startActivity(intentAppPages);
            }
        }
    }

    private class PageComparator implements Comparator<AppPage> {
        private boolean isOrderDescending = true;

        @Override
        public int compare(AppPage lhs, AppPage rhs) {
            // Plain string comparison of page ids; updatePages reverses it to get descending
            // order.
            return lhs.getPageId().compareTo(rhs.getPageId());
        }
    }
}
