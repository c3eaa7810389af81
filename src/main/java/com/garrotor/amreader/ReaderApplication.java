/*
 * Fills static fields that screens read directly once onCreate runs: resources, screen class,
 * online flag, token flag and user name. Everything else is served through getInstance. It keeps
 * an object cache, per-issue download item lists, several issue-state id lists, progress counters
 * and the login token with its expiry. The token, user id and downloading ids are persisted so a
 * restart can restore them. Many methods are aliases returning the same collection or value, so a
 * change made through one name is seen through all of them.
 */
package com.garrotor.amreader;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.Toast;

import com.garrotor.amreader.database.DatabaseManager;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.UserInfo;
import com.garrotor.amreader.settings.AccountManager;
import com.garrotor.amreader.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application: sets the statics every screen reads before any activity starts, and holds the
 * shared state (object cache, download map, issue states, login token).
 */
public class ReaderApplication extends Application {
    /**
     * These statics are null until onCreate assigns them, so getResourceId and anything else that
     * reads them must run after it.
     */
    public static Resources resources;
    public static String packageName, screenSize = "normal", deviceId, appId, userName = "Anonymous";
    public static DatabaseManager database;
    public static boolean isOnline, hasToken, isLandscape, isTablet, isSmallScreen, isMobile = true, readerModeEnabled, issueListMode,
            keepDownloading = true, isIssueInfoEnabled, isSandbox, homeActivityRunning, addAccountPending;
    public static int landscapeListWidth, portraitListWidth;
    private static ReaderApplication instance;

    private SharedPreferences prefs;
    private String accessToken, userId, currentIssueId;
    private long tokenExpiry;
    /**
     * Synchronized so several threads can get and put; iterating the map still needs a lock on it.
     */
    private final Map<String, Object> cache = Collections.synchronizedMap(new HashMap<String, Object>());
    /**
     * Maps an issue id to that issue's download items; ConcurrentHashMap rejects null keys and
     * values.
     */
    private final Map<String, ArrayList<DownloadItem>> downloads = new ConcurrentHashMap<String, ArrayList<DownloadItem>>();
    /**
     * Copy-on-write lists: a loop over one sees a snapshot, so downloads can add or remove ids
     * while a screen iterates.
     */
    private final List<String> downloadingIssues = new CopyOnWriteArrayList<String>(), preparingIssues = new CopyOnWriteArrayList<String>(),
            pendingIssues = new CopyOnWriteArrayList<String>(), queuedIssues = new CopyOnWriteArrayList<String>(),
            partialIssues = new CopyOnWriteArrayList<String>(), designPackIssues = new CopyOnWriteArrayList<String>(),
            openedIssues = new CopyOnWriteArrayList<String>(), cancelledIssues = new CopyOnWriteArrayList<String>();
    /**
     * Plain lists that the database loaders and setEntitlements replace wholesale, so a reference
     * taken earlier may go stale.
     */
    private ArrayList<String> purchasedIssueIds = new ArrayList<String>(), downloadedIssueIds = new ArrayList<String>(),
            previewIssueIds = new ArrayList<String>(), updatedIssueIds = new ArrayList<String>();
    private final Map<String, Integer> totalItems = new ConcurrentHashMap<String, Integer>(), downloadedSize = new ConcurrentHashMap<String, Integer>(),
            resumedSize = new ConcurrentHashMap<String, Integer>();
    private final ArrayList<Issue> issues = new ArrayList<Issue>();
    private final LayoutSpec layoutSpec = new LayoutSpec();
    private Issue currentIssue;
    private boolean loaded;
    /**
     * Plain public fields for the current screen objects; the setters below only assign them.
     */
    public ImageView activeButton;
    public Activity currentActivity;
    public Context currentContext;
    public Fragment fontSizeListener, readerFragment;

    public static ReaderApplication getInstance() { return instance; }

    /**
     * resources.getIdentifier returns 0 when no resource of that name and type exists in this
     * package.
     */
    public static int getResourceId(String name, String type) { return resources.getIdentifier(name, type, packageName); }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance and the resource statics come first, because updateScreenSize below reads the
        // static resources.
        instance = this;
        resources = getResources();
        packageName = getPackageName();
        appId = packageName;
        // Debuggable builds count as sandbox.
        isSandbox = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        updateScreenSize();
        database = DatabaseManager.getInstance(this);
        // prefs must be set before getAccessToken, which clears an expired token through prefs.
        prefs = getSharedPreferences("reader_app", MODE_PRIVATE);
        accessToken = prefs.getString("access_token", null);
        tokenExpiry = prefs.getLong("token_expiry", 0);
        userId = prefs.getString("user_id", null);
        // Read through getAccessToken, so a token saved with an expiry already past is cleared
        // here and hasToken ends false.
        hasToken = getAccessToken() != null;
        deviceId = AppUtils.getDeviceUuid();
        isOnline = AppUtils.isNetworkConnected();
        // Keeps isOnline current on every connectivity change; the receiver lives as long as the
        // application.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { isOnline = AppUtils.isNetworkConnected(); }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        loadSettings();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation or resize recomputes every screen static.
        updateScreenSize();
    }

    public void updateScreenSize() {
        Configuration config = resources.getConfiguration();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The size bucket alone decides the tablet flag: large and xlarge are tablets, small and
        // normal are phones, whatever the orientation.
        switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL: screenSize = "small"; break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE: screenSize = "large"; break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE: screenSize = "xlarge"; break;
            default: screenSize = "normal";
        }
        isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        isTablet = screenSize.equals("large") || screenSize.equals("xlarge");
        isMobile = isSmallScreen = !isTablet;
        // Stored as text so code reading the AppConfig flags by the value "true" stays in step.
        AppConfig.IS_TABLET = String.valueOf(isTablet);
        ReaderActivity.density = metrics.density;
        // Example: 1080 by 1920 pixels gives longSide 1920 and shortSide 1080, so
        // landscapeListWidth is 960 and portraitListWidth is 720, the same in either orientation.
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels), shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        landscapeListWidth = longSide / 2;
        portraitListWidth = shortSide * 2 / 3;
    }

    public int getScreenWidth() { return resources.getDisplayMetrics().widthPixels; }

    public int getScreenHeight() { return resources.getDisplayMetrics().heightPixels; }

    public boolean isLandscape() { return isLandscape; }

    public boolean isTablet() { return isTablet; }

    public boolean isMobile() { return isMobile; }

    public boolean isSmallScreen() { return isSmallScreen; }

    public boolean isWideScreen() { return screenSize.equals("xlarge"); }

    public boolean isCompactLayout() { return isMobile; }

    public boolean isDualPageMode() { return isTablet; }

    /**
     * Any mode except PDF_MODE allows text.
     */
    public boolean isTextModeSupported() { return AppConfig.readingMode != ReadingMode.PDF_MODE; }

    public boolean isReadingModeConfigured() { return AppConfig.readingMode != null; }

    public boolean isIssueListMode() { return issueListMode; }

    // No admin role comes from the server.
    public boolean isAdminUser() { return false; }

    public LayoutSpec getLayoutSpec() { return layoutSpec; }

    public LayoutSpec getAppStyle() { return layoutSpec; }

    public void showMessage(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    // Storage
    public String getStorageDirectory() { return getFilesDir().getAbsolutePath(); }

    public String getFilesPath() { return getStorageDirectory(); }

    public String getStorageRoot() { return getStorageDirectory(); }

    /**
     * Issues are stored under the Issue folder inside app-private files storage.
     */
    public String getIssuesPath() { return getStorageDirectory() + "/Issue"; }

    public String getCachePath() { return getCacheDir().getAbsolutePath(); }

    public String getBaseUrl() { return AppConfig.BASE_URL; }

    // Object cache
    public Object getCachedObject(Object key) { return cache.get(key); }

    public Object getCached(String key) { return getCachedObject(key); }

    public Object getCache(String key) { return getCachedObject(key); }

    public Object getSetting(Object key) { return getCachedObject(key); }

    public void cacheObject(String key, Object value) { cache.put(key, value); }

    public void putCache(String key, Object value) { cacheObject(key, value); }

    public void putCached(String key, Object value) { cacheObject(key, value); }

    public void putCachedObject(String key, Object value) { cacheObject(key, value); }

    public void removeCachedObject(String key) { cache.remove(key); }

    public void clearCache() { cache.clear(); }

    // Download items per issue id
    public Map<String, ArrayList<DownloadItem>> getDownloadItems() { return downloads; }

    public Map<String, ArrayList<DownloadItem>> getStoryDownloads() { return downloads; }

    public Map<String, ArrayList<DownloadItem>> getDownloads() { return downloads; }

    public Map<String, ArrayList<DownloadItem>> getDownloadQueues() { return downloads; }

    public Map<String, ArrayList<DownloadItem>> getStoryItemsMap() { return downloads; }

    /**
     * Linear search by story id that returns the first match, or null for a null list, a null id
     * or no match.
     */
    public DownloadItem findDownloadItem(List<DownloadItem> items, String storyId) {
        if (items != null && storyId != null) {
            for (DownloadItem item : items) {
                if (storyId.equals(item.getStoryId())) return item;
            }
        }
        return null;
    }

    public DownloadItem findStoryDownload(List<DownloadItem> items, String storyId) { return findDownloadItem(items, storyId); }

    public DownloadItem findStoryItem(List<DownloadItem> items, String storyId) { return findDownloadItem(items, storyId); }

    // Issue states
    public List<String> getDownloadingIssues() { return downloadingIssues; }

    // A cancelled download stays out of the set until its item starts it again, whatever its downloader still records.
    public void addDownloadingIssue(String issueId) { if (!downloadingIssues.contains(issueId) && !cancelledIssues.contains(issueId)) downloadingIssues.add(issueId); }

    /**
     * The cancel mark must be cleared first, because addDownloadingIssue refuses any id still in
     * cancelledIssues.
     */
    public void startDownloadingIssue(String issueId) { cancelledIssues.remove(issueId); addDownloadingIssue(issueId); }

    /**
     * The issue also leaves the preparing set; the queued and pending lists are left as they are.
     */
    public void cancelDownloadingIssue(String issueId) { cancelledIssues.add(issueId); removeDownloadingIssue(issueId); removePreparingIssue(issueId); }

    public void removeDownloadingIssue(String issueId) { downloadingIssues.remove(issueId); }

    // Saves the downloading ids so that the next start resumes them.
    public void markIssueDownloading(String issueId) {
        addDownloadingIssue(issueId);
        // The whole current list is saved, not just this id, so after each call the saved copy
        // matches memory.
        new AccountManager(this).saveDownloadingIssueIds(downloadingIssues);
    }

    public List<String> getPreparingIssues() { return preparingIssues; }

    public void removePreparingIssue(String issueId) { preparingIssues.remove(issueId); }

    public List<String> getPendingIssues() { return pendingIssues; }

    public void addPendingIssue(String issueId) { if (!pendingIssues.contains(issueId)) pendingIssues.add(issueId); }

    public List<String> getQueuedIssues() { return queuedIssues; }

    public List<String> getDownloadQueue() { return queuedIssues; }

    public void removeQueuedIssue(String issueId) { queuedIssues.remove(issueId); }

    public void removeFromDownloadQueue(String issueId) { removeQueuedIssue(issueId); }

    /**
     * Goes through the cancel check, so a queued issue cancelled earlier is not started; the id
     * also stays in the queue.
     */
    public void startQueuedIssue(String issueId) { addDownloadingIssue(issueId); }

    public List<String> getPartialIssues() { return partialIssues; }

    public List<String> getDesignPackIssues() { return designPackIssues; }

    public void addOpenedIssue(String issueId) { if (!openedIssues.contains(issueId)) openedIssues.add(issueId); }

    public ArrayList<String> getUpdatedIssueIds() { return updatedIssueIds; }

    public ArrayList<String> getPurchasedIssueIds() { return purchasedIssueIds; }

    public ArrayList<String> getLibraryIssueIds() { return getPurchasedIssueIds(); }

    /**
     * A null list becomes an empty one, so callers can always iterate getPurchasedIssueIds.
     */
    public void setEntitlements(ArrayList<String> ids) { purchasedIssueIds = ids != null ? ids : new ArrayList<String>(); }

    public ArrayList<String> getDownloadedIssueIds() { return downloadedIssueIds; }

    public ArrayList<String> getDownloadedIssues() { return getDownloadedIssueIds(); }

    public ArrayList<String> getPreviewIssueIds() { return previewIssueIds; }

    public boolean isIssueDownloaded(String issueId) { return downloadedIssueIds.contains(issueId); }

    public boolean isIssueLoaded(String issueId) { return isIssueDownloaded(issueId); }

    // A finished download: kept in the downloaded table, no longer resumed at start, and no longer a preview.
    public void setIssueDownloaded(String issueId) {
        // Order: the preview row and id go first, then the downloaded row and id are added, and
        // only then is the saved downloading list rewritten without this id.
        database.deleteDownloadedPreview(issueId);
        previewIssueIds.remove(issueId);
        database.saveDownloadedIssue(issueId);
        if (!downloadedIssueIds.contains(issueId)) downloadedIssueIds.add(issueId);
        removeDownloadingIssue(issueId);
        new AccountManager(this).saveDownloadingIssueIds(downloadingIssues);
    }

    public boolean isPreviewLoaded(String issueId) { return previewIssueIds.contains(issueId); }

    // A finished preview: kept in the preview table; the issue stays for sale.
    public void setPreviewLoaded(String issueId) {
        database.saveDownloadedPreview(issueId);
        if (!previewIssueIds.contains(issueId)) previewIssueIds.add(issueId);
        // Nothing is written to the downloaded table, so isIssueDownloaded stays false for a
        // preview.
        removeDownloadingIssue(issueId);
    }

    /**
     * Replaces the list with the database's, dropping any ids added in memory since.
     */
    public void loadIssueStates() { purchasedIssueIds = database.getPurchasedIssueIds(); }

    public void loadDownloadedIssues() {
        downloadedIssueIds = database.getDownloadedIssueIds();
        previewIssueIds = database.getDownloadedPreviewIds();
    }

    public void loadDownloadQueue() {
        // Goes through addDownloadingIssue, so duplicate ids collapse and ids cancelled in this
        // run are skipped.
        for (String issueId : new AccountManager(this).getDownloadingIssueIds()) addDownloadingIssue(issueId);
    }

    public void loadSettings() {
        UserInfo user = getCurrentUser();
        // Falls back to "Anonymous" when no user is saved or the saved user has no name.
        userName = user != null && user.getUserName() != null ? user.getUserName() : "Anonymous";
    }

    public void setLoaded(boolean loaded) { this.loaded = loaded; }

    public ArrayList<Issue> getIssues() { return issues; }

    /**
     * currentIssue and currentIssueId are set independently, and neither setter updates the other.
     */
    public void setCurrentIssue(Issue issue) { currentIssue = issue; }

    public void setCurrentIssueId(String issueId) { currentIssueId = issueId; }

    // Progress, counted in items: -1/-2 messages add to the downloaded size, -2 (a PDF page) also to the resumed size.
    public int getTotalSize(String issueId) { return valueOf(totalItems, issueId); }

    public void setTotalItems(String issueId, int count) { totalItems.put(issueId, count); }

    public int getDownloadedSize(String issueId) { return valueOf(downloadedSize, issueId); }

    public void setDownloadedSize(String issueId, int size) { downloadedSize.put(issueId, size); }

    public void clearDownloadedSize(String issueId) { downloadedSize.remove(issueId); }

    public int getResumedSize(String issueId) { return valueOf(resumedSize, issueId); }

    public void setResumedSize(String issueId, int size) { resumedSize.put(issueId, size); }

    public void clearResumedSize(String issueId) { resumedSize.remove(issueId); }

    /**
     * Totals are kept, so a restarted download counts up from zero against the same total.
     */
    public void resetIssueProgress(String issueId) {
        clearDownloadedSize(issueId);
        clearResumedSize(issueId);
    }

    public int getCompletedItems(String issueId) { return getDownloadedSize(issueId); }

    public Integer getDownloadedPageCount(String issueId) { return getResumedSize(issueId); }

    public Integer getLoadedPageCount(String issueId) { return getDownloadedPageCount(issueId); }

    /**
     * Returns 0 for a null id or for an id never set, so progress reads as nothing done before the
     * first update.
     */
    private static int valueOf(Map<String, Integer> map, String issueId) {
        Integer value = issueId != null ? map.get(issueId) : null;
        return value != null ? value : 0;
    }

    // Account
    public void setLoginToken(String token, int expiresIn) {
        accessToken = token;
        // expiresIn is in seconds: 3600 sets the expiry 3,600,000 ms from now, while zero or a
        // negative value stores 0, which means the token never expires.
        tokenExpiry = expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000L : 0;
        // apply writes in the background; the in-memory fields are already current for this
        // process.
        prefs.edit().putString("access_token", token).putLong("token_expiry", tokenExpiry).apply();
        hasToken = token != null;
    }

    public void clearLoginToken() {
        accessToken = null;
        tokenExpiry = 0;
        prefs.edit().remove("access_token").remove("token_expiry").apply();
        hasToken = false;
    }

    public String getAccessToken() {
        // An expired token is cleared on the first read after its deadline, and that also resets
        // hasToken.
        if (accessToken != null && tokenExpiry > 0 && System.currentTimeMillis() > tokenExpiry) clearLoginToken();
        return accessToken;
    }

    // Not getUserId(): Context has a hidden getUserId() returning int.
    public String getCurrentUserId() { return userId; }

    public void setUserId(String userId) {
        this.userId = userId;
        prefs.edit().putString("user_id", userId).apply();
    }

    public UserInfo getCurrentUser() { return new AccountManager(this).getSavedUser(); }

    // Signing out drops the token, the user id and that user's entitlements.
    public void clearUserData() {
        clearLoginToken();
        userId = null;
        prefs.edit().remove("user_id").apply();
        userName = "Anonymous";
        purchasedIssueIds = new ArrayList<String>();
        // Removed from both memory and the database, so loadIssueStates cannot bring back the
        // previous user's entitlements.
        database.clearTable("PURCHASED_TABLE");
    }

    // The Google account that store purchases are made with.
    public String getAccount() {
        android.accounts.Account[] accounts = android.accounts.AccountManager.get(this).getAccountsByType("com.google");
        // Null when the device has no Google account; when there are several, the first one listed
        // is used.
        return accounts.length > 0 ? accounts[0].name : null;
    }

    /**
     * The user id when logged in, otherwise the device id read at start-up.
     */
    public String getDeveloperPayload() { return userId != null ? userId : deviceId; }

    public void setActiveButton(ImageView button) { activeButton = button; }

    public void setCurrentActivity(Activity activity) { currentActivity = activity; }

    public void setCurrentContext(Context context) { currentContext = context; }

    public void setFontSizeListener(Fragment fragment) { fontSizeListener = fragment; }

    public void setReaderFragment(Fragment fragment) { readerFragment = fragment; }
}
