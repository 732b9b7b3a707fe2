/*
 * Holds one process-wide Application instance that screens and download code reach through
 * getInstance(), together with the screen, selection and drawer state they share. onCreate must
 * run first: it makes the data directory, loads any saved page sizes, starts the two handler
 * threads and then builds the services and the root and tags feeds. Downloads flow through
 * queueDownloadForContent, which files content into one of eleven priority lists under the
 * pendingLevels lock and posts startPendingDownloads to the download thread. That runnable moves
 * the oldest item of the most urgent level into activeDownloads, four at most, and
 * contentDownloadComplete frees a slot and posts it again. Request headers, page geometry and
 * access checks draw on the stored device UUID, the saved display sizes and the optional products
 * manager.
 */
package com.bramelin.reader.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bramelin.reader.billing.ProductsManager;
import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.drawer.ListViewDrawer;
import com.bramelin.reader.lib.drawer.SlideLayoutAdapter;
import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentAdvertGroup;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.DynamicConfigFile;
import com.bramelin.reader.lib.model.FontSize;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.SearchResult;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.CacheIssueManager;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.socialMedia.FacebookCommentsActivityBase;
import com.bramelin.reader.socialMedia.LinkedInCommentsActivityBase;
import com.bramelin.reader.socialMedia.ShareActivityBase;
import com.bramelin.reader.socialMedia.TwitterCommentsActivityBase;
import com.bramelin.reader.ui.parts.AudioPlayerView;
import com.google.android.gcm.GCMMessaging;
import com.google.android.gcm.GCMReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Application object of the reader library. It owns the download queue and its threads, the root
 * and tags feeds, the services (config, analytics, billing, issue caching) and the screen state
 * shared by all activities. Apps subclass it to pick their screens through the getXxxClass()
 * methods and fill VarsBase in their constructor, so everything is set up in onCreate().
 */
public class ReaderLibApplicationBase extends Application {

    private static final String TAG = ReaderLibApplicationBase.class.getSimpleName();

    /**
     * Name of the private preferences file that holds the device UUID, the cache-issues flag and
     * the saved page sizes. getAppSharedPreferences and getDeviceUuid both open this file.
     */
    private static final String APP_PREFERENCES = "ReaderLibAppSettings";
    private static final String PREF_DEVICE_UUID = "DeviceUUID";
    private static final String PREF_CACHE_ISSUES = "CacheIssues";
    /**
     * Key prefixes, not full keys: saveDisplaySize and loadDisplaySize append "Width" and
     * "Height", so the portrait width is stored under "AppDisplaySizePortraitWidth".
     */
    private static final String PREF_DISPLAY_SIZE_PORTRAIT = "AppDisplaySizePortrait";
    private static final String PREF_DISPLAY_SIZE_LANDSCAPE = "AppDisplaySizeLandscape";

    // Broadcast announcing a finished push registration, received by GCMReceiver.
    private static final String GCM_REGISTRATION_COMPLETE = "registrationComplete";

    // Download priorities 0 (most urgent) to 10, one pending list per level.
    private static final int NO_OF_PENDING_LEVELS = 11;
    /**
     * startPendingDownloads stops taking pending items once activeDownloads holds this many, so at
     * most four downloads are started and not yet reported complete.
     */
    private static final int MAX_ACTIVE_DOWNLOADS = 4;

    // Article HTML side margin in CSS pixels.
    private static final int HTML_PAGE_MARGIN = 10;
    // A print page can be zoomed to this many times its portrait full-page width.
    private static final float PAGE_MAX_ZOOM = 2.0f;

    /**
     * Set in the constructor, so getInstance returns null until the system has created the
     * Application object.
     */
    private static ReaderLibApplicationBase instance;
    /**
     * Volatile so that getDeviceID's unlocked null check sees a value written inside
     * getDeviceUuid's synchronized block on another thread.
     */
    private static volatile String deviceId;

    /**
     * Read from preferences once in onCreate and null when no size was saved, in which case the
     * Get methods compute a size from live metrics. The Save methods only write preferences, so a
     * newly saved size takes effect from the next onCreate.
     */
    public static Size AppDisplaySize_Portrait = null;
    public static Size AppDisplaySize_Landscape = null;
    /**
     * LogMemory reports this as the bitmap count.
     */
    public static int bmpCounter = 0;

    // Services and data
    public DynamicConfigFile dynamicConfigFile;
    public AnalyticsManager analyticsManager;
    public ProductsManager productsManager;
    public CacheIssueManager cacheIssueManager;
    public ContentFeed rootFeed;
    public ContentFeed tagsFeed;
    public ArrayList<ContentAdvertGroup> advertGroupDefinitions;
    public TransitionHelper transitionHelper;
    public AudioPlayerView sharedAudioPlayerView;
    public AlertDialog missingInternetConectionDialog;

    // Download threads
    public Thread downloadThread;
    /**
     * Bound to the "DownloadThread" looper by startDownloadThreads and null before onCreate.
     * preDownloadThreadHandler runs on a second thread, and nothing in this class posts to it.
     */
    public Handler downloadThreadHandler;
    public Handler preDownloadThreadHandler;
    public final ArrayList<IssueListBase.CacheIssueStatusListener> cacheIssueStatusListeners = new ArrayList<IssueListBase.CacheIssueStatusListener>();

    // Selection and navigation state
    public ContentFeed currentSelectedIssue;
    public IContent currentSelectedFeed;
    public ContentArticle currentSelectedArticle;
    public ContentArticle lastOpenArticle;
    public int currentSelectedIssueId;
    public int currentPage;
    public int switchActivity;
    public ClickHolder clickHolder;
    public ClickHolder clickHolderSearch;
    public List<GroupItem> items;
    public int groupID;
    public Calendar lastCheckTime;
    public boolean alreadyInitializeExecuted;
    public boolean shouldStartCachingIssue;
    public boolean clearWebHistory;
    public boolean stopParsing;
    public boolean isTestDevice;
    public boolean isTextOnly;
    public FontSize webViewFontSize = FontSize.FontSizeMedium;

    // Screen flags
    public boolean isSettings;
    public boolean isSocialMedia;
    public boolean isPrintPage;
    public boolean isGallery;
    public boolean isHelp;
    public boolean isIssueList;
    public boolean isTagsManager;
    public boolean isArticle;
    public boolean isShareActivity;
    public boolean hHeaderSum;
    public int heightHeader;
    public int CurrentOrientation;

    // Navigation drawer
    public DrawerLayout mDrawerLayout;
    public ActionBarDrawerToggle mDrawerToggle;
    public View drawer;
    public LinearLayout fullLayout;
    public FrameLayout actContent;
    public Toolbar toolBar;
    public SliderLayout mSliderLayout;
    public SlideLayoutAdapter slideLayoutAdapter;
    public ListViewDrawer listViewDrawer;
    public View smallListViewFooter;
    public View btnSettings;
    public View btnHelp;
    public boolean isDrawerOpened;
    public boolean drawerIsOpenAtLeastOnce;

    // Search
    public boolean isSearchOpen;
    public String searchText = "";
    public ArrayList<SearchResult> searchResults;
    public SearchDrawerBase.SearchResultsAdapter searchAdapter;
    public int searchItemPosition;

    // Video and link boxes on print pages
    public BoxLink currentBox;
    public int currentIndexForBox;
    public boolean isPlay;
    public boolean isFullscreen;
    public long currentVideoPosition;

    // Article layout
    public int htmlPageMargin;
    public int landscapeImageWidth;

    /**
     * Filled lazily by getDataDirectory and ends with a path separator.
     */
    private String dataDirectory;
    /**
     * Both storage flags are written only by checkExternalStorage and stay false until it is
     * called.
     */
    private boolean externalStorageAvailable;
    private boolean externalStorageCorrect;
    /**
     * Set by screens through setCurrentActivity. barsHeight passes it to Util.getStatusBarHeight,
     * so it can still be null while onCreate runs.
     */
    private Activity currentActivity;
    private boolean cacheCleared;
    private boolean clearCacheBySettings;
    /**
     * Created on first use by getExecutor.
     */
    private ExecutorService executor;
    /**
     * getProductIdsToInvalidate returns this same set rather than a copy.
     * invalidateIssuesWithInvalidProductIds locks on it while it reads and clears it.
     */
    private final Set<String> productIdsToInvalidate = new HashSet<String>();

    /**
     * One list per priority, indexed by level. This list object is also the lock that guards both
     * itself and activeDownloads. startDownloadThreads fills it, so it is empty until onCreate.
     */
    private final ArrayList<ArrayList<Content>> pendingLevels = new ArrayList<ArrayList<Content>>();
    /**
     * Contents handed to startDownloadNow whose completion has not yet been reported through
     * contentDownloadComplete. Membership is tested with Content's equals.
     */
    private final ArrayList<Content> activeDownloads = new ArrayList<Content>();

    public ReaderLibApplicationBase() {
        // The system creates the Application before any component, so storing this here lets the
        // static helpers reach it.
        instance = this;
    }

    public static ReaderLibApplicationBase getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Done before any service or feed is built, so downloads have a directory to write into.
        initDataDirectory();

        // Loaded before landscapeImageWidth is computed, because GetAppDisplaySizeLandscape
        // returns the saved size whenever one exists.
        AppDisplaySize_Portrait = loadDisplaySize(PREF_DISPLAY_SIZE_PORTRAIT);
        AppDisplaySize_Landscape = loadDisplaySize(PREF_DISPLAY_SIZE_LANDSCAPE);
        htmlPageMargin = HTML_PAGE_MARGIN;
        // With no saved landscape size this falls back to live metrics less barsHeight(), at a
        // point where currentActivity is still null.
        landscapeImageWidth = GetAppDisplaySizeLandscape().width;

        // Started before the services and feeds are built, so the pending lists and
        // downloadThreadHandler exist whenever queueDownloadForContent is reached from them.
        startDownloadThreads();

        analyticsManager = new AnalyticsManager();
        cacheIssueManager = new CacheIssueManager(this);
        setupRootFeed();

        // Without billing, productsManager stays null; the entitlement methods below treat null as
        // "no purchase needed" or "no product".
        if (VarsBase.isInAppBillingEnabled) {
            productsManager = new ProductsManager(this);
        }

        if (VarsBase.useDynamicConfigFile) {
            dynamicConfigFile = new DynamicConfigFile(getDataDirectory());
            // The config file is kept in the same data directory as the downloaded content.
            dynamicConfigFile.download();
        }

        // initPushNotification runs last and can be called again after later config parses.
        initPushNotification();
    }

    // -------------------------------------------------------------------------------------------
    // Screens

    public Class<?> getIssueListClass() {
        // Each of these screen getters returns a library base screen; subclasses override them to
        // substitute their own activity classes.
        return IssueListTableBase.class;
    }

    public Class<?> getArticleListClass() {
        return ContentWebViewBase.class;
    }

    public Class<?> getArticleWebViewClass() {
        return ArticleWebViewBase.class;
    }

    public Class<?> getHelpActivityClass() {
        return HelpActivityBase.class;
    }

    public Class<?> getUserAccountClass() {
        return UserAccountBase.class;
    }

    public Class<?> getPageViewClass() {
        return PageViewBase.class;
    }

    public Class<?> getPDFViewClass() {
        return PDFViewBase.class;
    }

    public Class<?> getGalleryClass() {
        return GalleryActivityBase.class;
    }

    public Class<?> getShareClass() {
        return ShareActivityBase.class;
    }

    public Class<?> getFacebookCommentsClass() {
        return FacebookCommentsActivityBase.class;
    }

    public Class<?> getTwitterCommentsClass() {
        return TwitterCommentsActivityBase.class;
    }

    public Class<?> getLinkedInCommentsClass() {
        return LinkedInCommentsActivityBase.class;
    }

    public Class<?> getSettingsClass() {
        return SettingsBase.class;
    }

    public Class<?> getSearchClass() {
        return SearchActivityBase.class;
    }

    public Class<?> getTagsManagerClass() {
        return TagsManagerBase.class;
    }

    public Class<?> getTagsManagerScreenClass() {
        return TagsManageScreenBase.class;
    }

    public Class<?> getUpSellClass() {
        return SelectProductToBuyActivityBase.class;
    }

    public Class<?> getPopupWebViewClass() {
        return PopupWebViewActivityBase.class;
    }

    // -------------------------------------------------------------------------------------------
    // Device and environment

    /**
     * The install UUID is generated on first use and kept in the app preferences.
     */
    public String getDeviceUuid(Context context) {
        // Locks on the class object, which every caller shares, so two threads cannot each
        // generate and store a different UUID.
        synchronized (ReaderLibApplicationBase.class) {
            if (deviceId == null) {
                SharedPreferences prefs = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                String uuid = prefs.getString(PREF_DEVICE_UUID, null);
                if (uuid == null) {
                    uuid = UUID.randomUUID().toString();
                    // commit() writes synchronously, so the UUID is on disk before it is handed
                    // out in any header.
                    prefs.edit().putString(PREF_DEVICE_UUID, uuid).commit();
                }
                deviceId = uuid;
            }
            return deviceId;
        }
    }

    public static String getDeviceID() {
        if (deviceId == null) {
            // Passes the application itself as context; deviceId is filled as a side effect of the
            // call.
            getInstance().getDeviceUuid(getInstance());
        }
        return deviceId;
    }

    public SharedPreferences getAppSharedPreferences() {
        return getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no active network, and that case counts as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public void showInternetDialog(final Activity activity) {
        // Posted to the UI thread so this can be called from the download thread or any other
        // background thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips activities that are closing, so no dialog is attached to a screen that is
                // going away.
                if (!activity.isFinishing()) {
                    new AlertDialog.Builder(activity)
                            .setTitle("No connection")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.no_network_connection_toast)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
    }

    /**
     * A tablet has a screen diagonal above the phone maximum, or a smallest side of at least
     * VarsBase.smallScreenSizeBoundary dp.
     */
    public boolean isTabletDevice() {
        DisplayMetrics dm = GetAppCurrentDisplayMetrics();
        // Example: 1200x1920 px at density 2.0 gives a smallest side of 600 dp. At 240 dpi on both
        // axes the sides are 5 and 8 inches, so the diagonal is about 9.43 inches.
        float smallestSideDp = Math.min(dm.widthPixels, dm.heightPixels) / dm.density;
        double widthInches = dm.widthPixels / dm.xdpi;
        double heightInches = dm.heightPixels / dm.ydpi;
        double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        return diagonalInches > VarsBase.phoneMaximumScreenSizeInInches
                || smallestSideDp >= VarsBase.smallScreenSizeBoundary;
    }

    public String getAppName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    public String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error: " + e.getMessage());
            // Falls back to an empty name, which is then sent as the consumer-version header.
            return "";
        }
    }

    /**
     * Downloaded content lives in the app's external files directory, or in its internal files
     * directory when there is no external storage. The path ends with a separator.
     */
    public String getDataDirectory() {
        if (dataDirectory == null) {
            // getExternalFilesDir returns null when shared storage is unavailable, hence the
            // fallback to internal storage.
            File dir = getExternalFilesDir(null);
            if (dir == null) {
                dir = getFilesDir();
            }
            // Cached after the first call, so the directory does not move if storage becomes
            // available later.
            dataDirectory = dir.getAbsolutePath() + File.separator;
        }
        return dataDirectory;
    }

    public void initDataDirectory() {
        File dir = new File(getDataDirectory());
        if (!dir.exists()) {
            // The result of mkdirs is ignored here; checkExternalStorage checks separately that
            // the directory exists and is writable.
            dir.mkdirs();
        }
    }

    public void checkExternalStorage() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts as available.
        externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        File dir = new File(getDataDirectory());
        // "Correct" means the data directory exists or can be created, and is writable.
        externalStorageCorrect = (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    public boolean isExternalStorageCorrect() {
        return externalStorageCorrect;
    }

    public boolean isExternalStorageAvailable() {
        return externalStorageAvailable;
    }

    /**
     * Synchronized so that concurrent first calls share one executor. Its single thread runs
     * submitted tasks one at a time, in order.
     */
    public synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    public boolean isPhoneCallLinkSupported() {
        PackageManager pm = getPackageManager();
        // Both the CALL_PHONE permission and telephony hardware are required; a tablet that holds
        // the permission but has no radio gets false.
        return pm.checkPermission("android.permission.CALL_PHONE", getPackageName()) == PackageManager.PERMISSION_GRANTED
                && pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public Intent createEmailIntent() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The email message MIME type, so the chooser offers apps that send mail.
        emailIntent.setType("message/rfc822");
        return emailIntent;
    }

    public Intent createEmailChooserIntent(Intent emailIntent) {
        return Intent.createChooser(emailIntent, "Send email");
    }

    public static void showBrowserActivityWithURL(String url, Context context) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Intent chooser = Intent.createChooser(browserIntent, "Select browser");
        // Starting an activity from a non-activity context, such as the Application, requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Asks the push service for a registration id for VarsBase.GCM_SENDER, and registers for the
     * registration broadcast when Google Play services are present. Called again on every config
     * parse that carries a sender id.
     */
    public void initPushNotification() {
        if (VarsBase.GCM_ENABLED) {
            // Registration is requested even when the Play services check below fails; only the
            // receiver registration depends on that check.
            GCMMessaging.register(this, VarsBase.GCM_SENDER);
        }
        if (VarsBase.GCM_ENABLED && GCMReceiver.checkPlayServices(this)) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            // Unregisters first so that repeated calls do not leave the same receiver registered
            // twice.
            broadcastManager.unregisterReceiver(GCMReceiver.mRegistrationBroadcastReceiver);
            broadcastManager.registerReceiver(GCMReceiver.mRegistrationBroadcastReceiver,
                    new IntentFilter(GCM_REGISTRATION_COMPLETE));
        }
    }

    // -------------------------------------------------------------------------------------------
    // Request headers

    /**
     * Identification headers sent with every content, login and billing request.
     */
    public static void setRequestHeaders(HttpURLConnection conn) {
        // Headers are set in the order identificationHeaders inserted them.
        for (Map.Entry<String, String> header : identificationHeaders().entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    private static Map<String, String> identificationHeaders() {
        // LinkedHashMap keeps insertion order, so the headers always go out in the order listed
        // below.
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("consumer-type", "android");
        headers.put("consumer-name", VarsBase.consumerName);
        headers.put("consumer-version", getInstance().getAppVersionName());
        // May generate and store the device UUID on first use.
        headers.put("device-id", getDeviceID());
        headers.put("device-hardware", Build.MODEL);
        headers.put("auth-service-name", VarsBase.subscriptionServiceName);
        return headers;
    }

    public static void setRequestHeaders(HttpURLConnection conn, String login, String password) {
        setRequestHeaders(conn);
        // Both values are URL-encoded, and null becomes an empty header value.
        conn.setRequestProperty("login", encodeHeaderValue(login));
        conn.setRequestProperty("password", encodeHeaderValue(password));
    }

    /**
     * The comment travels in headers; free-text values are URL-encoded as UTF-8.
     */
    public static void setRequestHeaders(HttpURLConnection conn, String articleGuid, String socialMedia,
                                         String accountName, String accountId, String location,
                                         String commentText, Boolean publishWithCms, String profileImage) {
        setRequestHeaders(conn);
        conn.setRequestProperty("article-guid", encodeHeaderValue(articleGuid));
        conn.setRequestProperty("social-media", encodeHeaderValue(socialMedia));
        conn.setRequestProperty("account-name", encodeHeaderValue(accountName));
        conn.setRequestProperty("account-id", encodeHeaderValue(accountId));
        conn.setRequestProperty("location", encodeHeaderValue(location));
        conn.setRequestProperty("comment-text", encodeHeaderValue(commentText));
        // Not encoded; a null Boolean is sent as the text "null".
        conn.setRequestProperty("publish-with-cms", String.valueOf(publishWithCms));
        conn.setRequestProperty("profile-image", encodeHeaderValue(profileImage));
    }

    private static String encodeHeaderValue(String value) {
        if (value == null) {
            // A null value yields an empty string, so the header is still sent but empty.
            return "";
        }
        try {
            // Example: "a b&c" becomes "a+b%26c", since URLEncoder turns spaces into '+'.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this fallback returns the raw text.
            return value;
        }
    }

    /**
     * The identification headers as a JSON object literal, for the login page's setParameters().
     */
    public static String getLoginHeaders() {
        JSONObject headers = new JSONObject();
        try {
            for (Map.Entry<String, String> header : identificationHeaders().entrySet()) {
                headers.put(header.getKey(), header.getValue());
            }
        } catch (JSONException e) {
            // A null header value makes JSONObject.put drop that key rather than fail, so the
            // login page can receive fewer keys than setRequestHeaders sends.
            Log.e(TAG, "Error: " + e.getMessage());
        }
        return headers.toString();
    }

    // -------------------------------------------------------------------------------------------
    // Assets and bitmaps

    public static String LoadStringFromAsset(String assetName) throws IOException {
        // ReadInputStreamToString closes the asset stream.
        return ReadInputStreamToString(getInstance().getAssets().open(assetName));
    }

    public static Bitmap BitmapFromAsset(String assetName) throws IOException {
        InputStream in = getInstance().getAssets().open(assetName);
        try {
            // decodeStream returns null for data it cannot decode, and the finally block closes
            // the stream either way.
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    public static Bitmap BitmapFromResources(Resources res, int resId) throws IOException {
        InputStream in = res.openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String ReadInputStreamToString(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        // Reads in 8 KB chunks so large files are not appended one character at a time.
        char[] buffer = new char[8192];
        int read;
        try {
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
        } finally {
            // Closing the reader also closes the wrapped stream, even when a read fails.
            reader.close();
        }
        return sb.toString();
    }

    public static void LogMemory() {
        Runtime runtime = Runtime.getRuntime();
        // The heap figures come from the Runtime and the native figure from Debug, all divided by
        // 1024 to give KB.
        Log.d(TAG, String.format("Memory: heap used %d KB of %d KB (max %d KB), native %d KB, bitmaps %d",
                (runtime.totalMemory() - runtime.freeMemory()) / 1024,
                runtime.totalMemory() / 1024,
                runtime.maxMemory() / 1024,
                Debug.getNativeHeapAllocatedSize() / 1024,
                bmpCounter));
    }

    // -------------------------------------------------------------------------------------------
    // Display geometry

    public DisplayMetrics GetAppCurrentDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    public Size GetAppCurrentDisplaySize() {
        DisplayMetrics dm = GetAppCurrentDisplayMetrics();
        // Width and height follow the current orientation, unlike the portrait and landscape
        // getters, which sort the sides.
        return new Size(dm.widthPixels, dm.heightPixels);
    }

    /**
     * The measured portrait size, or the display turned to portrait when none was measured, less
     * the bars above the page: the page views centre a page in this height below the status bar
     * and the drawer toolbar.
     */
    public Size GetAppDisplaySizePortrait() {
        if (AppDisplaySize_Portrait != null) {
            return AppDisplaySize_Portrait;
        }
        DisplayMetrics dm = GetAppCurrentDisplayMetrics();
        // Example: a 1080x1920 display with a 72 px status bar and a 168 px toolbar gives
        // 1080x1680.
        return new Size(Math.min(dm.widthPixels, dm.heightPixels), Math.max(dm.widthPixels, dm.heightPixels) - barsHeight());
    }

    /**
     * The measured landscape size, or the display turned to landscape when none was measured, less
     * the bars above the page as in GetAppDisplaySizePortrait.
     */
    public Size GetAppDisplaySizeLandscape() {
        if (AppDisplaySize_Landscape != null) {
            return AppDisplaySize_Landscape;
        }
        DisplayMetrics dm = GetAppCurrentDisplayMetrics();
        // With the same example, this gives 1920 x (1080 - 240) = 1920x840.
        return new Size(Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels) - barsHeight());
    }

    /** The status bar's height and, with the navigation drawer, its toolbar's. */
    private int barsHeight() {
        // currentActivity may still be null, for instance when this runs from onCreate.
        int height = Util.getStatusBarHeight(currentActivity);
        if (VarsBase.useNavigationDrawer) {
            // getDimension returns pixels as a float, and the cast drops the fraction.
            height += (int) getResources().getDimension(R.dimen.drawer_toolbar_height);
        }
        return height;
    }

    public void SaveAppDisplaySizePortrait(Size size) {
        saveDisplaySize(PREF_DISPLAY_SIZE_PORTRAIT, size);
    }

    public void SaveAppDisplaySizeLandscape(Size size) {
        saveDisplaySize(PREF_DISPLAY_SIZE_LANDSCAPE, size);
    }

    private void saveDisplaySize(String key, Size size) {
        // Only the preferences change; the static sizes are not updated by this.
        getAppSharedPreferences().edit()
                .putInt(key + "Width", size.width)
                .putInt(key + "Height", size.height)
                .commit();
    }

    private Size loadDisplaySize(String key) {
        SharedPreferences prefs = getAppSharedPreferences();
        // The width key alone decides whether a size was saved; a missing height reads as 0.
        if (!prefs.contains(key + "Width")) {
            return null;
        }
        return new Size(prefs.getInt(key + "Width", 0), prefs.getInt(key + "Height", 0));
    }

    /**
     * The image scaled to fit the display, keeping its aspect ratio.
     */
    public static Size CalcPortraitImageSize(Size imageSize, Size displaySize) {
        // Takes the smaller of the two ratios so the image fits both ways. Example: an 800x1200
        // image on a 1080x1680 display gives ratios 1.35 and 1.4, so the result is 1080x1620.
        float scale = Math.min((float) displaySize.width / imageSize.width,
                (float) displaySize.height / imageSize.height);
        return new Size(imageSize.width * scale, imageSize.height * scale);
    }

    /**
     * Like CalcPortraitImageSize, but with the navigation drawer's toolbar taken off the display
     * height, since the short landscape side has no room to spare under it.
     */
    public static Size CalcLandscapeImageSize(Size imageSize, Size displaySize, Context context) {
        int height = displaySize.height;
        if (VarsBase.useNavigationDrawer) {
            height -= (int) context.getResources().getDimension(R.dimen.drawer_toolbar_height);
        }
        return CalcPortraitImageSize(imageSize, new Size(displaySize.width, height));
    }

    /**
     * Factor from the image's own size to its fully zoomed size. Gallery images zoom up to their
     * own resolution; print pages up to PAGE_MAX_ZOOM times their portrait full-page width.
     */
    public float getPageScale(ContentImage page, boolean isGallery) {
        // A zero or negative image width returns 1 instead of dividing by it.
        if (isGallery || page.getImageWidth() <= 0) {
            return 1.0f;
        }
        Size fullPage = CalcPortraitImageSize(page.getSize(), GetAppDisplaySizePortrait());
        // Example: a 2000x3000 page (image width 2000) on a 1080x1680 portrait size fits at 1080
        // wide, so the factor is 2 * 1080 / 2000 = 1.08.
        return PAGE_MAX_ZOOM * fullPage.width / page.getImageWidth();
    }

    /**
     * Interstitial adverts are shown full screen in either orientation, so they are requested at
     * the landscape width; height 0 keeps the image's aspect ratio.
     */
    public Size getIntersitialAdvertSize() {
        return new Size(GetAppDisplaySizeLandscape().width, 0);
    }

    // -------------------------------------------------------------------------------------------
    // Activity and cache state

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public boolean isCacheCleared() {
        return cacheCleared;
    }

    public void setCacheCleared(boolean value) {
        cacheCleared = value;
    }

    public boolean isClearCacheBySettings() {
        return clearCacheBySettings;
    }

    public void setClearCacheBySettings(boolean value) {
        clearCacheBySettings = value;
    }

    public boolean getCacheIssues() {
        // Defaults to false when the setting was never stored.
        return getAppSharedPreferences().getBoolean(PREF_CACHE_ISSUES, false);
    }

    public void setCacheIssues(boolean value) {
        getAppSharedPreferences().edit().putBoolean(PREF_CACHE_ISSUES, value).commit();
    }

    // -------------------------------------------------------------------------------------------
    // Root feed and download queue

    /**
     * (Re)creates the root feed of the publication and the feed of the user's tag groups, each
     * with its own content set.
     */
    public void setupRootFeed() {
        DownloadedContentSetManager rootDcsm = new DownloadedContentSetManager(this, null);
        ContentFeed feed = rootDcsm.getContentFeed(VarsBase.getRootFeedUrl());
        // Typed as the root feed before it is handed to its content-set manager.
        feed.setContentType(ContentType.rootfeed);
        rootDcsm.setRootFeed(feed);
        // Replaces any earlier root feed, so a later call starts from a new content set.
        rootFeed = feed;

        DownloadedContentSetManager tagsDcsm = new DownloadedContentSetManager(this, null);
        // The tags feed gets a separate manager, so its downloads are kept apart from the root
        // feed's content set.
        tagsFeed = tagsDcsm.getContentFeed(VarsBase.getTagsFeedUrl());
    }

    private void startDownloadThreads() {
        // Eleven empty lists are created, with the list index equal to the priority level.
        for (int i = 0; i < NO_OF_PENDING_LEVELS; i++) {
            pendingLevels.add(new ArrayList<Content>());
        }

        HandlerThread thread = new HandlerThread("DownloadThread");
        thread.start();
        downloadThread = thread;
        // Every run of startPendingDownloads happens on this one thread, one run at a time.
        downloadThreadHandler = new Handler(thread.getLooper());

        HandlerThread preDownloadThread = new HandlerThread("PreDownloadThread");
        preDownloadThread.start();
        preDownloadThreadHandler = new Handler(preDownloadThread.getLooper());
    }

    /**
     * Queues a download; lower priorities start sooner. Content already running is left alone,
     * content already pending only moves to a better level. Downloads start on the download
     * thread, so their callbacks and parsing run there too.
     */
    public void queueDownloadForContent(Content content, int priority) {
        // Clamps to 0..10; for example, priority -3 files at level 0 and 15 at level 10.
        int level = Math.max(0, Math.min(priority, NO_OF_PENDING_LEVELS - 1));
        synchronized (pendingLevels) {
            // Content that is already downloading is neither queued again nor moved.
            if (activeDownloads.contains(content)) {
                return;
            }
            for (int i = 0; i < NO_OF_PENDING_LEVELS; i++) {
                if (pendingLevels.get(i).contains(content)) {
                    // Example: content pending at level 3 stays there when requested at 5.
                    // Requested at 1, it is taken out of level 3 and appended to level 1.
                    if (i <= level) {
                        return;
                    }
                    pendingLevels.get(i).remove(content);
                    break;
                }
            }
            // Appended at the end, so content within one level starts oldest first.
            pendingLevels.get(level).add(content);
        }
        // Uses the raw priority: 0, 1 and any negative value jump ahead of the messages already
        // waiting on the download thread.
        if (priority < 2) {
            downloadThreadHandler.postAtFrontOfQueue(startPendingDownloads);
        } else {
            downloadThreadHandler.post(startPendingDownloads);
        }
    }

    /**
     * The content is removed from activeDownloads before the post, so the runnable sees the slot
     * as free.
     */
    public void contentDownloadComplete(Content content) {
        synchronized (pendingLevels) {
            activeDownloads.remove(content);
        }
        downloadThreadHandler.post(startPendingDownloads);
    }

    private final Runnable startPendingDownloads = new Runnable() {
        @Override
        public void run() {
            // Keeps starting downloads until four are active or nothing is pending.
            while (true) {
                Content next = null;
                synchronized (pendingLevels) {
                    if (activeDownloads.size() >= MAX_ACTIVE_DOWNLOADS) {
                        return;
                    }
                    // Scans from level 0 upward and takes the oldest item of the first non-empty
                    // level.
                    for (ArrayList<Content> level : pendingLevels) {
                        if (!level.isEmpty()) {
                            next = level.remove(0);
                            break;
                        }
                    }
                    if (next == null) {
                        return;
                    }
                    // Added under the same lock as the removal, so a concurrent
                    // queueDownloadForContent call sees it as active and does not queue it again.
                    activeDownloads.add(next);
                }
                // Called outside the lock, so other threads can queue or complete downloads while
                // this one starts.
                next.startDownloadNow();
            }
        }
    };

    /**
     * Clears every level from 0 through maxLevel; running downloads are untouched.
     */
    public void cleanPendingLevels(int maxLevel) {
        clearPendingLevelsFromLevel(0, maxLevel);
    }

    /**
     * Removes by equals from levels 0 through maxLevel only; higher levels and active downloads
     * are kept.
     */
    public void clearPendingLevels(int maxLevel, List<IContent> items) {
        synchronized (pendingLevels) {
            for (int i = 0; i <= maxLevel && i < NO_OF_PENDING_LEVELS; i++) {
                pendingLevels.get(i).removeAll(items);
            }
        }
    }

    public void clearPendingLevelsFromLevel(int fromLevel, int toLevel) {
        synchronized (pendingLevels) {
            // A negative fromLevel is raised to 0, and a toLevel above 10 stops at the last level.
            for (int i = Math.max(fromLevel, 0); i <= toLevel && i < NO_OF_PENDING_LEVELS; i++) {
                pendingLevels.get(i).clear();
            }
        }
    }

    /**
     * Drops every pending download, so that the content asked for next goes first.
     */
    public void clearAll() {
        // Downloads already running carry on and still free their slots when they complete.
        cleanPendingLevels(NO_OF_PENDING_LEVELS - 1);
    }

    public boolean canUseTemplates() {
        return true;
    }

    // -------------------------------------------------------------------------------------------
    // Entitlements

    public Set<String> getProductIdsToInvalidate() {
        return productIdsToInvalidate;
    }

    /**
     * Issues sold under a product whose state changed drop their downloaded feeds, so they load
     * again with the new entitlement.
     */
    public void invalidateIssuesWithInvalidProductIds() {
        // Locks the set so that ids added during the scan are not lost by the clear below.
        synchronized (productIdsToInvalidate) {
            if (productIdsToInvalidate.isEmpty()) {
                return;
            }
            // Only ContentFeed entries of the paid-inclusive list are checked; other content is
            // skipped.
            for (IContent content : rootFeed.getAtomArrayWithPaidOnly()) {
                if (content instanceof ContentFeed) {
                    ContentFeed issue = (ContentFeed) content;
                    if (issue.getIssueDcsm() != null
                            && !Collections.disjoint(issue.getIssueProducts(), productIdsToInvalidate)) {
                        issue.getIssueDcsm().invalidatePreviewFeeds();
                    }
                }
            }
            // Cleared after the scan, so each change is handled once.
            productIdsToInvalidate.clear();
        }
    }

    /**
     * Issues that require permissions need one of the user's; other issues need a purchase when
     * billing is on. Test devices may open everything.
     */
    public boolean hasUserAccessToIssue(ContentFeed issue) {
        if (isTestDevice) {
            return true;
        }
        if (!issue.hasNoPermissions()) {
            // Permission-based issues never consult the products manager.
            return issue.isIssueAccessibleForCurrentUser();
        }
        // Without a products manager (billing off), a permission-free issue is open to everyone.
        return productsManager == null || productsManager.canUserAccessIssueFeed(issue);
    }

    public boolean userHasAccessToCurrentIssue() {
        // False when no issue is selected.
        return currentSelectedIssue != null && hasUserAccessToIssue(currentSelectedIssue);
    }

    public boolean isIssueFreeForCurrentUser(ContentFeed issue) {
        // Requires the free flag and, when billing is on, no product attached to the issue.
        return issue.isIssueFree()
                && (!VarsBase.isInAppBillingEnabled || issue.getIssueProducts().isEmpty());
    }

    public boolean hasContentFeedSubscriptionProduct(ContentFeed issue) {
        // False when billing is off, because there is then no products manager.
        return productsManager != null && productsManager.hasContentFeedSubscriptionProduct(issue);
    }

    public boolean hasContentFeedNonSubscriptionProduct(ContentFeed issue) {
        return productsManager != null && productsManager.hasContentFeedProduct(issue);
    }
}
