/*
 * Base activity for an issue list screen. It measures the screen, wires optional help, settings
 * and search buttons, loads the root feed of issues, and opens a selected issue in a page, PDF,
 * article-list or account screen. The selection reaches those screens through shared fields on
 * readerLibApplication (currentSelectedIssue, currentSelectedFeed, currentSelectedArticle), which
 * each opening path sets before it starts an activity. Background caching of the selected issue is
 * deferred by a one-second timer and restarted through the cache manager's stop callback. A second
 * timer polls the cache manager every 500 ms and pushes formatted status to registered listeners.
 */
package com.bramelin.reader.application;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.CacheIssueManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the layout through getLayoutResId and call the caching, opening and listener
 * methods. The activity itself is passed as the display target when the feed starts loading.
 */
public abstract class IssueListBase extends ReaderActivityBase implements IDownloadedContentLoader {

    /**
     * Filled from the default display in onCreate and read by initIssuseCoverSize; both stay zero
     * until onCreate has run.
     */
    protected int screenHeight  = 0;
    protected int screenWidth   = 0;
    /**
     * Index last handled by the cache restart callback. -1 means none, so the first request for
     * any index 0 or above differs from it and starts caching; a forced reload resets it to -1.
     */
    protected int prevIndex         = -1;
    protected int currentIndex  = 0;

    protected boolean forceLoadIssue = false;
    protected ContentFeed currentAtomFeed;

    protected Size _coverTileSize = new Size();
    /**
     * URL of the issue whose caching was last scheduled. It is emptied in onCreate and on a forced
     * reload, so the next caching request passes the URL check.
     */
    protected String currentIssueURL = "";

    /**
     * Guarded by synchronizing on the list itself, both in the attach, remove and clear methods
     * and while the status timer walks it on its own thread.
     */
    public ArrayList<CacheIssueStatusListener> cacheIssueStatusListeners = new ArrayList<CacheIssueStatusListener>();

    /**
     * timerCacheIssueStatus polls caching progress; timerStartCachingIssue delays the start of
     * caching for a newly selected issue.
     */
    protected Timer timerCacheIssueStatus;
    protected Timer timerStartCachingIssue;

    /**
     * Invoked from the status Timer's background thread, not the UI thread, so an implementation
     * that touches views has to post that work to the UI thread.
     */
    public interface CacheIssueStatusListener {
        void onStatusUpdate(CacheIssueManager.CacheIssueManagerStatus status);
    }

    // ---------------------------------
    // Android lifecycle
    // ---------------------------------

    @Override
    protected void onLoadingFailedCancelButton() {
        super.onLoadingFailedCancelButton();
    }


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Marks on the shared application object that the issue list screen is the one being
        // created.
        readerLibApplication.isIssueList = true;
        setContentView(getLayoutResId());

        setTestDevice();
        currentIssueURL = "";   // reset cache

        //
        // Initiate the screen height
        //

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight= displaymetrics.heightPixels;

        //
        // Help button
        //

        View btnHelp = findViewById(R.string.btnHelpId);
        // Each button is optional. When a layout lacks the id, findViewById returns null and no
        // listener is attached.
        if (btnHelp != null) {
            btnHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getBaseContext(), readerLibApplication.getHelpActivityClass());
                    startActivity(i);
                }
            });
        }

        //
        // Settings button
        //

        View btnSettings = findViewById(R.string.btnSettingsId);
        if (btnSettings != null) {
            btnSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), readerLibApplication.getSettingsClass());
                    startActivity(i);
                }
            });
        }

        //
        // Search button
        //

        View btnSearch = findViewById(R.string.btnSearchId);
        if (btnSearch != null) {
            btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), readerLibApplication.getSearchClass()));
                }
            });
        }

        // Dev mode only: shows the density bucket and raw dpi in a centered long toast. A dpi
        // outside the five listed buckets, e.g. 420, keeps "UNKNOWN".
        if (VarsBase.isInDevMode) {
            String density = "UNKNOWN";
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int densityDpi = metrics.densityDpi;

            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    density = "LOW";
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    density = "MEDIUM";
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    density = "HIGH";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    density = "XHIGH";
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    density = "XXHIGH";
                    break;
            }

            Toast t = Toast.makeText(this, "APP IN DEV MODE [DENSITY:" + density + ", dpi:" + densityDpi + "]!", Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }

    /**
     * Targets 80% of screen height at a width/height aspect of 0.7553192. When the resulting width
     * exceeds 70% of screen width, the width is clamped to that and the height derived from it.
     * For 1080x1920: height 1536 gives width 1160, which is more than 756, so the result is 756
     * wide and 756/0.7553192 = 1000 tall. Otherwise the else branch sets the width to 70% of
     * screen height and the height to that value divided by the aspect.
     */
    protected Size initIssuseCoverSize() {

        Size result = new Size();

        float aspect = 0.7553192f;  // width / height

        float height = screenHeight * 0.8f;   // 80% screen height
        float width  = height * aspect;

        if (width > screenWidth * 0.7f) {
            width = screenWidth * 0.7f;
            result.height = (int) ((float) width / aspect);
            result.width  = (int) width;
        }
        else {
            height = screenHeight * 0.7f;
            result.height = (int) ((float) height / aspect);
            result.width  = (int) height;
        }

        return result;
    }

    /**
     * Computes the size only while _coverTileSize is null and otherwise returns the stored object,
     * so every caller shares one Size instance.
     */
    protected Size getCoverTileSiz() {

        if (_coverTileSize == null) {
            _coverTileSize = initIssuseCoverSize();
        }

        return _coverTileSize;
    }

    @Override
    protected void initializeData() {

        super.initializeData();

        if (readerLibApplication.sharedAudioPlayerView != null) readerLibApplication.sharedAudioPlayerView.Clear();
        //-------------------------------
        // Download or cache issues
        //-------------------------------

        forceLoadIssue = false;
        // if updating not more than 1 hour - do not call online check
        if (readerLibApplication.lastCheckTime != null) {
            // Forces a load when the last check is older than one hour. Example: last check at
            // 10:00 and now 11:30 give a threshold of 10:30, and 10:00 is before it. A null
            // lastCheckTime never forces a load here.
            Calendar now = Calendar.getInstance();
            now.add(Calendar.HOUR, -1);
            if (readerLibApplication.lastCheckTime.compareTo(now) < 0) {
                forceLoadIssue = true;
            }
        }

        // if cleared the issues cache - load issue
        if (readerLibApplication.isCacheCleared()) {
            forceLoadIssue = true;
        }

        // A forced load drops the selected issue, replaces any progress dialog with a
        // non-cancelable "Loading..." one, and rebuilds the root feed. It also resets the caching
        // memory so the next selection recaches.
        if (forceLoadIssue) {
            readerLibApplication.currentSelectedIssue = null;
            dismissProgressDialog();

            Util.getProgressDialog(this);
            progressDialog = ProgressDialog.show(this, "", "Loading...", true, false);

            // load root feed
            readerLibApplication.setupRootFeed();
            currentIssueURL = "";   // reset cache url
            prevIndex = -1;
        }

        currentAtomFeed = readerLibApplication.rootFeed;
        readerLibApplication.currentSelectedFeed = null;
        readerLibApplication.currentSelectedArticle = null;

        // Copied to a final local because the Runnable runs later on the download thread. It must
        // see the value as it was when posted, even if forceLoadIssue changes afterwards.
        final boolean doForce = forceLoadIssue;

        // wait for thread to intialize
        while (readerLibApplication.downloadThreadHandler == null) {
            // Blocks the calling thread, polling every 50 ms, until the application has created
            // the download handler. An interrupt is swallowed and polling simply continues.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {}
        }

        readerLibApplication.downloadThreadHandler.post(new Runnable() {
            public void run() {
                if (doForce) {
                    // Only forced loads move lastCheckTime, so the one-hour window is counted from
                    // the last online check.
                    readerLibApplication.lastCheckTime = Calendar.getInstance();
                }
                currentAtomFeed.startLoadingWithDisplayTarget(IssueListBase.this, doForce, 0);

                // A forced load also refreshes the user's access to issues when in-app billing is
                // enabled.
                if (doForce && VarsBase.isInAppBillingEnabled) {
                    readerLibApplication.productsManager.getBillingService().refreshAccessToIssues();
                }
            }
        });
    }

    /**
     * Shows the test-device label only when the application flags a test device. INVISIBLE rather
     * than GONE keeps the label's space in the layout.
     */
    protected void setTestDevice() {
        TextView txtTestDevice = (TextView) findViewById(R.string.txtIssueListTestDeviceId);
        if (txtTestDevice != null) {
            txtTestDevice.setVisibility(readerLibApplication.isTestDevice ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // ---------------------------------
    // Start views
    // ---------------------------------

    protected void startPageViewForIssue(ContentFeed issueFeed) {

        // With clearWebHistory set, an issue opens only while online; offline, the internet dialog
        // is shown and the selection is left unchanged. When online, setDownloaded(null) is
        // applied to the feed before it opens.
        if (readerLibApplication.clearWebHistory && !readerLibApplication.isNetworkAvailable()) {
            readerLibApplication.showInternetDialog(this);
        }
        else {

            if (readerLibApplication.clearWebHistory) {
                issueFeed.setDownloaded(null);
            }

            readerLibApplication.currentSelectedIssue = issueFeed;
            readerLibApplication.currentSelectedFeed = null;
            readerLibApplication.currentSelectedArticle = null;

            // The PDF screen is used only when VarsBase allows the PDF control and the device runs
            // API 21 (Lollipop) or newer; every other case opens the page view.
            if (VarsBase.usePDFControlIfCan && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                startPDFView();
            }
            else {
                startPageView();
            }
        }
    }

    /**
     * Follows the same online and selection rules as startPageViewForIssue, but opens the article
     * list. It records the access itself because it does not go through startPageView.
     */
    protected void startTextViewForIssue(ContentFeed issueFeed) {

        if (readerLibApplication.clearWebHistory && !readerLibApplication.isNetworkAvailable()) {
            readerLibApplication.showInternetDialog(this);
        }
        else {

            if (readerLibApplication.clearWebHistory) {
                issueFeed.setDownloaded(null);
            }

            readerLibApplication.currentSelectedIssue = issueFeed;
            readerLibApplication.currentSelectedFeed = null;
            readerLibApplication.currentSelectedArticle = null;

            Intent i = new Intent(getBaseContext(), this.readerLibApplication.getArticleListClass());
            this.startActivity(i);

            ReaderLibApplicationBase.getInstance().analyticsManager.trackEventContentAccess(issueFeed);
        }


    }

    /**
     * Stores the selection like the other openers, then opens the account screen for a result with
     * request code 0. The UserAccountBase_className extra names the reading screen for the issue,
     * chosen by the text-only and PDF rules; a null issue sends no such extra.
     */
    protected void showLoginViewForIssue(ContentFeed issueFeed) {

        readerLibApplication.currentSelectedIssue = issueFeed;
        readerLibApplication.currentSelectedFeed = null;
        readerLibApplication.currentSelectedArticle = null;

        Intent i = new Intent(getApplicationContext(), readerLibApplication.getUserAccountClass());
        i.putExtra("login_from_app", true);
        if (issueFeed != null) {

            // text only
            if (issueFeed.isTextOnlyIssue()) {
                i.putExtra("UserAccountBase_className", readerLibApplication.getArticleListClass());
            }
            else {
                if (VarsBase.usePDFControlIfCan && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    i.putExtra("UserAccountBase_className", readerLibApplication.getPDFViewClass());
                }
                else {
                    i.putExtra("UserAccountBase_className", readerLibApplication.getPageViewClass());
                }
            }
        }
        startActivityForResult(i, 0);
    }

    /**
     * The page and PDF openers both record access, clear the cache manager's queue, reset to page
     * 0 and start for a result with request code 999.
     */
    @Override
    protected void startPageView() {
        trackAccessToIssue(readerLibApplication.currentSelectedIssue);

        readerLibApplication.cacheIssueManager.ClearQueue();
        readerLibApplication.currentPage = 0;
        Intent i = new Intent(getBaseContext(), this.readerLibApplication.getPageViewClass());
        startActivityForResult(i, 999);
    }

    @Override
    protected void startPDFView() {
        trackAccessToIssue(readerLibApplication.currentSelectedIssue);

        readerLibApplication.cacheIssueManager.ClearQueue();
        readerLibApplication.currentPage = 0;
        Intent i = new Intent(getBaseContext(), this.readerLibApplication.getPDFViewClass());
        startActivityForResult(i, 999);
    }

    // -------------------------
    // Caching
    // -------------------------

    protected void startCachingIssue(ContentFeed issueContentFeed) {
        // Caches only an issue that is in the paid-only atom list and that the user can access.
        // The feed is mapped to its position in that list.
        if (currentAtomFeed != null) {
            if (currentAtomFeed.getAtomArrayWithPaidOnly() != null) {
                if (currentAtomFeed.getAtomArrayWithPaidOnly().contains(issueContentFeed)) {
                    if (readerLibApplication.hasUserAccessToIssue(issueContentFeed)) {
                        startCachingIssue(currentAtomFeed.getAtomArrayWithPaidOnly().indexOf(issueContentFeed));
                    }
                }
            }
        }
    }

    /**
     * Makes the issue at newIndex the current selection. If issue caching is enabled and its URL
     * differs from currentIssueURL, or shouldStartCachingIssue is set, it schedules a caching
     * restart one second later.
     */
    protected void startCachingIssue(int newIndex) {

        if (currentAtomFeed != null) {

            if (currentAtomFeed.getAtomArrayWithPaidOnly() != null) {

                // Works on a copy of the list, so the size check and get use one snapshot.
                ArrayList<IContent> atomArray = new ArrayList<IContent>(currentAtomFeed.getAtomArrayWithPaidOnly());

                // Equivalent to newIndex < size: with 5 issues, index 4 passes and index 5 is
                // ignored.
                if ((newIndex + 1) <= atomArray.size()) {

                    IContent entry = atomArray.get(newIndex);

                    readerLibApplication.currentSelectedIssue = (ContentFeed) entry;
                    readerLibApplication.currentSelectedFeed = null;
                    readerLibApplication.currentSelectedArticle = null;
                    readerLibApplication.currentSelectedIssueId = newIndex;

                    if (readerLibApplication.getCacheIssues()) {

                        // start loading the issue
                        final ContentFeed selectedContentFeed = readerLibApplication.currentSelectedIssue;

                        if (currentIssueURL == "" || !currentIssueURL.equals(selectedContentFeed.getUrl()) || readerLibApplication.shouldStartCachingIssue) {

                            Log.e("CacheIssueManager", "IssueList - start caching: " + selectedContentFeed.getUrl());
                            currentIssueURL = selectedContentFeed.getUrl();

                            readerLibApplication.cacheIssueManager.WaitForThreadReady();
                            destroyTimer(timerStartCachingIssue);

                            timerStartCachingIssue = new Timer("IssueList_timerStartCachingIssue");

                            // After one second the task registers a stop callback and then stops
                            // the current caching. Caching of the new issue starts only from that
                            // callback, so the old job is reported stopped before the new one
                            // begins.
                            timerStartCachingIssue.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    readerLibApplication.cacheIssueManager.setOnCacheIssueManagerStopped(new CacheIssueManager.IOnCacheIssueManagerStopped() {
                                        @Override
                                        public void onCacheIssueManagerStopped() {
                                            // Skips the restart when the index equals the one
                                            // remembered last time, unless the application flag
                                            // asks for it; the flag is cleared once it is used.
                                            if (prevIndex != newIndex || readerLibApplication.shouldStartCachingIssue) {
                                                readerLibApplication.shouldStartCachingIssue = false;
                                                readerLibApplication.cacheIssueManager.startCachingIssue("IssueListBase", selectedContentFeed);
                                            }

                                            // remember the selected index
                                            prevIndex = newIndex;
                                        }
                                    });

                                    readerLibApplication.cacheIssueManager.stopCachingIssue("IssueListBase");
                                }
                            }, 1000);
                        }
                    }

                }
            }
        }
    }

    /**
     * Adds a listener only once; adding one already in the list leaves the list unchanged.
     */
    public void attachCacheIssueStatusListener(CacheIssueStatusListener cacheIssueStatusListener) {
        synchronized (cacheIssueStatusListeners) {
            if (!cacheIssueStatusListeners.contains(cacheIssueStatusListener)) {
                cacheIssueStatusListeners.add(cacheIssueStatusListener);
            }
        }
    }

    public void removeCacheIssueStatusListener(CacheIssueStatusListener cacheIssueStatusListener) {
        synchronized (cacheIssueStatusListeners) {
            cacheIssueStatusListeners.remove(cacheIssueStatusListener);
        }
    }

    public void clearCacheIssueListeners() {
        synchronized (cacheIssueStatusListeners) {
            cacheIssueStatusListeners.clear();
        }
    }

    @Override
    public void trackAccessToIssue(ContentFeed issueFeed) {
        ReaderLibApplicationBase.getInstance().analyticsManager.trackEventContentAccess(issueFeed);
    }

    /**
     * Replaces any running status timer, then polls every 500 ms after an initial 500 ms delay.
     */
    protected void startCacheTimer() {
        if (timerCacheIssueStatus != null) {
            timerCacheIssueStatus.cancel();
            timerCacheIssueStatus.purge();
        }

        timerCacheIssueStatus = new Timer("IssueListBase");

        timerCacheIssueStatus.schedule(new TimerTask() {
            // Drives the "analysing" dots across ticks. It lives in the TimerTask, so its value
            // carries over from one run to the next.
            private int counter = 0;

            @Override
            public void run() {
                // Status is reported only when listeners exist and the manager's issueUrl matches
                // the selected issue's URL.
                if (cacheIssueStatusListeners.size() > 0) {
                    CacheIssueManager.CacheIssueManagerStatus cimStatus;
                    cimStatus = readerLibApplication.cacheIssueManager.getProgress();
                    if (readerLibApplication.currentSelectedIssue != null) {
                        if (cimStatus.issueUrl.equals(readerLibApplication.currentSelectedIssue.getUrl())) {
                            cimStatus.statusStr = "";
                            // percent encodes the state: 1 is fully downloaded, -1 analysing, -2
                            // an empty label, -3 stopping. Any other value is a fraction shown as
                            // a percentage, e.g. 0.4567 gives "downloading : 45.67%".
                            if (cimStatus.percent == 1) {
                                cimStatus.statusStr = IssueListBase.this.getResources().getString(R.string.cache_downloaded);
                            }
                            else if (cimStatus.percent == -1) {
                                cimStatus.statusStr = "analysing";

                                // Cycles 0, 1, 2, 3 through "   ", ".  ", ".. " and "...". Each
                                // suffix is padded to three characters, so the label keeps a fixed
                                // width.
                                if (counter == 0) {
                                    cimStatus.statusStr += "   ";
                                }
                                else if (counter == 1) {
                                    cimStatus.statusStr += ".  ";
                                }
                                else if (counter == 2) {
                                    cimStatus.statusStr += ".. ";
                                }
                                else if (counter == 3) {
                                    cimStatus.statusStr += "...";
                                    counter = -1; // this is because the counter is increased every time by 1
                                }
                                counter++;
                            }
                            else if (cimStatus.percent == -2) {
                                cimStatus.statusStr = "";
                            }
                            else if (cimStatus.percent == -3) {
                                cimStatus.statusStr = "stopping";
                            }
                            else {
                                cimStatus.statusStr = "downloading : " + String.format("%.2f", cimStatus.percent * 100) + "%";
                            }

                            // Iteration holds the list lock, so attach, remove and clear calls
                            // from other threads cannot change the list mid-loop.
                            synchronized (cacheIssueStatusListeners) {
                                for (CacheIssueStatusListener cacheIssueStatusListener : cacheIssueStatusListeners) {
                                    cacheIssueStatusListener.onStatusUpdate(cimStatus);
                                }
                            }
                        }
                    }
                }
            }
        }, 500, 500);
    }

    /**
     * Queues the product id for invalidation under the collection's own lock, then invalidates the
     * affected issues straight away.
     */
    @Override
    public void OnProductStateChanged(String productId, boolean isProductAvailable) {

        Log.e("ProductObserver", "OnProductStateChanged " + productId + ": " + isProductAvailable);

        synchronized (readerLibApplication.getProductIdsToInvalidate()) {
            readerLibApplication.getProductIdsToInvalidate().add(productId);
        }

        readerLibApplication.invalidateIssuesWithInvalidProductIds();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While resumed with a products manager available, this activity observes product changes
        // and refreshes issue access. Issues with invalid product ids are invalidated in either
        // case.
        if (isProductsManagerAvailable()) {
            getProductsManager().registerProductsManagerObserver(this);
            readerLibApplication.productsManager.getBillingService().refreshAccessToIssues();
        }

        // Invalidate list of issues with invalid product ids
        readerLibApplication.invalidateIssuesWithInvalidProductIds();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the loading dialog when the screen leaves view, so it does not stay attached
        // to a stopped activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the status polling timer before the activity is torn down, so it stops calling
        // listeners after destruction.
        if (timerCacheIssueStatus != null) {
            timerCacheIssueStatus.cancel();
            timerCacheIssueStatus = null;
        }
        super.onDestroy();
    }
}
