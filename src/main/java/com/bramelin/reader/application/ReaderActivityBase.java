/*
 * Provides the shared behaviour of the reader's screens as an abstract Activity that keeps its
 * state on the application object, so flags, the selected issue and listeners outlive any one
 * screen. When the navigation drawer is enabled, content views are wrapped in the drawer layout,
 * and touches and menu items go to the drawer first. Choosing an issue sets the shared selection
 * and schedules background caching: a one-second timer stops the current caching and registers a
 * stop callback that starts the new issue, while a 500 ms poller turns cache progress into status
 * strings for registered drawer cells. Download errors lead to a login screen, a captive-network
 * popup or a retry dialog. The class also animates the top and bottom bars, hosts the shared audio
 * player, and observes the products manager between onStart and onStop.
 */
package com.bramelin.reader.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bramelin.reader.billing.ProductsManager;
import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentTagFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.DynamicConfigFile;
import com.bramelin.reader.lib.model.FontSize;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.BramelinHttpException;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.Title;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.CacheIssueManager;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.ui.parts.AudioPlayerView;
import com.bramelin.reader.ui.parts.IssueListDrawerCellView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses must supply getLayoutResId. As a products-manager observer, this activity is
 * registered only between onStart and onStop.
 */
public abstract class ReaderActivityBase extends Activity implements ProductsManager.IProductsManagerObserver {
    static final String TAG = ReaderActivityBase.class.getSimpleName();
    /**
     * When true, every lifecycle callback logs its name together with ActivityCounter.
     */
    private static final Boolean LOG_ACTIVITY_LIFECYCLE = false;
    public static final String DRAWER_ALL_ISSUES_CURRENT_OPEN = "drawer_all_issues_current_open";

    /**
     * Goes up in every onResume and down two seconds after every onPause. Example: A is resumed
     * (1); A pauses and B resumes (2); two seconds later A's delayed decrement runs (1). The count
     * therefore never drops to zero during a quick switch between two screens.
     */
    public static int ActivityCounter = 0;
    public static final int GROUP_ID = 11;

    /**
     * Assigned in onCreate. Almost every method here dereferences it, so none of them may run
     * before onCreate.
     */
    public ReaderLibApplicationBase readerLibApplication = null;
    /**
     * Supplied by subclasses. While either one is null, showBars and the auto-hide task skip that
     * bar.
     */
    public ViewGroup topBar, bottomBar;
    /**
     * Replaced on every showBars call, so only the most recent call's three-second hide task is
     * still pending.
     */
    public Timer hideTimer;
    /**
     * While non-null, showProgressDialog shows nothing new. dismissProgressDialog resets it to
     * null.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Created lazily by getNavigationDrawer. onDestroy reads its timer only if it was created.
     */
    private NavigationDrawerBase navigationDrawerBase;

    /**
     * Set by AttachAudioPlayer once this activity hosts the shared player view. It stays null when
     * audio is disabled.
     */
    protected AudioPlayerView audioPlayer;

    /**
     * Holds the URL of the last issue whose caching this activity scheduled. An empty value forces
     * the next startCachingDrawerIssue call to schedule caching.
     */
    protected String currentIssueURL = "";

    protected Timer timerStartCachingIssue;
    protected Timer timerCacheIssueStatus;

    /**
     * Created with the activity and bound to the thread that constructs it, which is the UI
     * thread. It is used only for the delayed counter decrement.
     */
    private Handler activityCounterHandler = new Handler();

    /**
     * Handles clicks on breadcrumb segments. The clicked view's tag must hold the Content it
     * stands for; segments without a tag or without a URL are ignored.
     */
    public View.OnClickListener titleSegmentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Content segment = (Content) v.getTag();
            if (segment != null && !TextUtils.isEmpty(segment.getUrl())) {
                // The label that marks the "my tags" segment comes from resources. A valid dynamic
                // config file that has the myTagsInBreadcrumb key replaces it.
                String myTagsString = getResources().getString(R.string.my_tags);
                if (VarsBase.useDynamicConfigFile
                        && readerLibApplication.dynamicConfigFile != null
                        && readerLibApplication.dynamicConfigFile.isValid()
                        && readerLibApplication.dynamicConfigFile.getStringList().containsKey("myTagsInBreadcrumb")) {
                    myTagsString = (String) readerLibApplication.dynamicConfigFile.getStringList()
                            .get("myTagsInBreadcrumb");
                }
                // A segment whose URL equals that label opens the tag feed of the group held in
                // clickHolder. Without a clickHolder the click does nothing. Every other segment
                // opens its own content.
                if (segment.getUrl().equals(myTagsString)) {
                    if (readerLibApplication.clickHolder != null) {
                        ContentMyTagFeed content = segment.getDcsm()
                                .getContentTagsFeed(readerLibApplication.clickHolder.getGroupId());
                        Util.openCurrentContent(ReaderActivityBase.this, content);
                    }
                } else {
                    Util.openCurrentContent(ReaderActivityBase.this, segment);
                }
            }
        }
    };

    /**
     * Creates the drawer helper once per activity and returns the same instance after that.
     */
    public NavigationDrawerBase getNavigationDrawer() {
        if (navigationDrawerBase == null)
            navigationDrawerBase = new NavigationDrawerBase(this);
        return navigationDrawerBase;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before any content is added, so this
        // call comes before super.onCreate.
        if (useFullScreenMode()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);

        if (LOG_ACTIVITY_LIFECYCLE)
            Log.e(TAG, "onCreate [" + ActivityCounter + "]" + getClass().getSimpleName());

        // Has to come before clearFlags and every other use of readerLibApplication below.
        readerLibApplication = (ReaderLibApplicationBase) getApplication();
        // Every new screen starts with all application screen flags false and header height 0. A
        // flag that a subclass needs must therefore be set after this call.
        clearFlags();
        if (useFullScreenMode()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // FLAG_FORCE_NOT_FULLSCREEN would override the fullscreen flag, so it is cleared as
            // well.
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // A valid config file decides the orientation, with a separate value for phones and
        // tablets chosen by Util.isNotLargeDevice. Any value other than portrait or landscape
        // leaves the requested orientation unchanged. Without a valid config file, useOnlyPortrait
        // locks phones only.
        if (VarsBase.useDynamicConfigFile
                && readerLibApplication.dynamicConfigFile != null
                && readerLibApplication.dynamicConfigFile.isValid()) {
            if (Util.isNotLargeDevice(getBaseContext())) {
                if (readerLibApplication.dynamicConfigFile
                        .getAppOrientationPhone() == DynamicConfigFile.OrientationType.portrait) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (readerLibApplication.dynamicConfigFile.getAppOrientationPhone() == DynamicConfigFile.OrientationType.landscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else {
                if (readerLibApplication.dynamicConfigFile.getAppOrientationTablet() == DynamicConfigFile.OrientationType.portrait) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (readerLibApplication.dynamicConfigFile.getAppOrientationTablet() == DynamicConfigFile.OrientationType.landscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        } else if (VarsBase.useOnlyPortrait && Util.isNotLargeDevice(getBaseContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The drawer runnable in onResume reads this value through getCurrentActivity to decide
        // whether to move the content.
        readerLibApplication.setCurrentActivity(this);
        // Drops any stop callback left behind by startCachingDrawerIssue, so a stop that happens later
        // does not start caching for an earlier selection.
        readerLibApplication.cacheIssueManager.setOnCacheIssueManagerStopped(null);
    }

    /**
     * Resets the application-wide flags that tell which kind of screen is showing. onBackPressed
     * and initView read these flags, so a stale true would make Back close an extended window that
     * is no longer there.
     */
    public void clearFlags() {
        readerLibApplication.stopParsing = false;
        readerLibApplication.isSettings = false;
        readerLibApplication.isSocialMedia = false;
        readerLibApplication.isPrintPage = false;
        readerLibApplication.isGallery = false;
        readerLibApplication.isHelp = false;
        readerLibApplication.hHeaderSum = false;
        readerLibApplication.heightHeader = 0;
        readerLibApplication.isIssueList = false;
        readerLibApplication.isTagsManager = false;
        readerLibApplication.isArticle = false;
        readerLibApplication.isShareActivity = false;

        // With this reset, the first selection made in a new activity always schedules caching,
        // even for the same issue.
        currentIssueURL = "";
    }

    /**
     * Inflation or wrapping failures are logged and swallowed, so the activity keeps whatever
     * content it had before.
     */
    @Override
    public void setContentView(int layoutResID) {
        try {
            if (VarsBase.useNavigationDrawer) {
                initView(layoutResID);
            } else {
                super.setContentView(layoutResID);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Unlike the resource-id overload, this one has no try/catch, so exceptions from initView
     * reach the caller.
     */
    @Override
    public void setContentView(View view) {
        if (VarsBase.useNavigationDrawer) {
            initView(view);
        } else {
            super.setContentView(view);
        }
    }

    /**
     * Works in two ways. If content_frame is already in the hierarchy, the drawer is in place and
     * only the frame's children are swapped. Otherwise the drawer layout is built and the
     * application's fullLayout becomes the window content.
     */
    public void initView(int layoutResID) {
        View view = getLayoutInflater().inflate(layoutResID, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ViewGroup content = (ViewGroup) findViewById(R.id.content_frame);
        if (content != null) {
            // The progress bar is looked up before removeAllViews, since afterwards it would no
            // longer be found in the hierarchy. It is added back first, so the new view draws on
            // top of it in the FrameLayout.
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.drawer_content_progressBar);
            content.removeAllViews();
            if (progressBar != null)
                content.addView(progressBar);
            content.addView(view, params);
        } else {
            // initDrawerLayout runs before the view is placed in the application's actContent.
            // fullLayout is then set as this window's content.
            getNavigationDrawer().initDrawerLayout();
            readerLibApplication.actContent.addView(view, params);
            super.setContentView(readerLibApplication.fullLayout);
            readerLibApplication.fullLayout.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
        // Social-media screens also refresh the toolbar's buttons after the content changes.
        if (readerLibApplication.isSocialMedia) {
            getNavigationDrawer().setToolBarButtonsVisibility(readerLibApplication.toolBar);
            getNavigationDrawer().initToolBar();
        }
    }

    /**
     * Follows the same two paths as initView(int), for a view that is already built.
     */
    public void initView(View view) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ViewGroup content = (ViewGroup) findViewById(R.id.content_frame);
        if (content != null) {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.drawer_content_progressBar);
            content.removeAllViews();
            if (progressBar != null)
                content.addView(progressBar);
            content.addView(view, params);
        } else {
            getNavigationDrawer().initDrawerLayout();
            readerLibApplication.actContent.addView(view, params);
            super.setContentView(readerLibApplication.fullLayout);
            readerLibApplication.fullLayout.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
        if (readerLibApplication.isSocialMedia) {
            getNavigationDrawer().setToolBarButtonsVisibility(readerLibApplication.toolBar);
            getNavigationDrawer().initToolBar();
        }
    }

    /**
     * onCreate calls this twice, once before and once after super.onCreate, so an override must
     * return the same value both times.
     */
    protected boolean useFullScreenMode() {
        return VarsBase.useFullScreenMode;
    }

    /**
     * Every touch is offered to the drawer first so a swipe can open it. The drawer's handling
     * never consumes the event, and normal dispatch always follows.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (VarsBase.useNavigationDrawer && readerLibApplication.mDrawerLayout != null) {
            getNavigationDrawer().handleOpenDrawerBySwipeOnFirstScreen(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * When a drawer toggle exists, its answer is returned and super is not called.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return readerLibApplication.mDrawerToggle != null
                ? readerLibApplication.mDrawerToggle.onOptionsItemSelected(item)
                : super.onOptionsItemSelected(item);
    }

    /**
     * Cycles the web view font size Small → Medium → Large → Small. A null size becomes Medium.
     * Example: Large becomes Small on the next call.
     */
    protected void changeFonts() {
        if (readerLibApplication.webViewFontSize != null) {
            if (readerLibApplication.webViewFontSize == FontSize.FontSizeSmall) {
                readerLibApplication.webViewFontSize = FontSize.FontSizeMedium;
            } else if (readerLibApplication.webViewFontSize == FontSize.FontSizeMedium) {
                readerLibApplication.webViewFontSize = FontSize.FontSizeLarge;
            } else if (readerLibApplication.webViewFontSize == FontSize.FontSizeLarge) {
                readerLibApplication.webViewFontSize = FontSize.FontSizeSmall;
            }
        } else
            readerLibApplication.webViewFontSize = FontSize.FontSizeMedium;
    }

    /**
     * This and the following empty methods do nothing here. A subclass overrides the ones it
     * supports.
     */
    protected void openPrintPage() {
    }

    protected void backUp() {
    }

    protected void prevPage() {
    }

    protected void nextPage() {
    }

    protected void refreshContent() {
    }

    protected void checkVisibilityWebViewBtn() {
        getNavigationDrawer().setVisibilityWebViewBtn();
    }

    /**
     * The drawer sets the toolbar buttons from the content alone.
     */
    protected void checkVisibilityButtons(IContent content, int pageToView) {
        getNavigationDrawer().setVisibilityButtonsInToolBar(content);
    }

    public void setTitle(Title title) {
        getNavigationDrawer().setBreadcrumbTitle(title);
    }

    protected void setCounterPage(String counterPage, boolean isLeftArrowVisible, boolean isRightArrowVisible) {
        getNavigationDrawer().setCounterPageInToolBar(counterPage, isLeftArrowVisible, isRightArrowVisible);
    }

    /**
     * Returns true if any group from indexGroup onward has more than one item, or is a tag group
     * with at least one item. Example: item counts [1, 1, 3] from index 0 give true at index 2.
     */
    private boolean checkAllNext(int indexGroup) {
        for (int i = indexGroup; i < readerLibApplication.items.size(); i++) {
            if (readerLibApplication.items.get(i).getItems().size() > 1
                    || (readerLibApplication.items.get(i).getType() == GroupItem.GroupTypeTag
                    && readerLibApplication.items.get(i).getItems().size() > 0))
                return true;
        }
        return false;
    }

    /**
     * Uses the same test as checkAllNext but returns the first matching index. When no group
     * matches, including when indexGroup is past the end, it returns 1. Example: counts [1, 3]
     * from 0 give 1; counts [1, 1] from 0 also give 1.
     */
    private int findGroupWhereIsMoreThanOneIssue(int indexGroup) {
        for (int i = indexGroup; i < readerLibApplication.items.size(); i++) {
            if (readerLibApplication.items.get(i).getItems().size() > 1
                    || (readerLibApplication.items.get(i).getType() == GroupItem.GroupTypeTag
                    && readerLibApplication.items.get(i).getItems().size() > 0))
                return i;
        }

        return 1;
    }

    /**
     * Before building the holder, it marks the position as selected in the slide adapter, if there
     * is one.
     */
    public ClickHolder getClickHolderInstance(View view, int position, long id,
                                              String groupId,
                                              int firstVisiblePosition, int topPadding) {
        if (readerLibApplication.slideLayoutAdapter != null) {
            readerLibApplication.slideLayoutAdapter.setCurrentSelected(position);
        }
        return new ClickHolder(view, position, id, groupId, firstVisiblePosition, topPadding);
    }

    /**
     * A my-tag feed only becomes the current, text-only selection; no caching is scheduled and no
     * page view opens. All other content goes through selectItemDrawer.
     */
    public void selectItem(Content issue) {
        if (issue instanceof ContentMyTagFeed) {
            readerLibApplication.currentSelectedIssue = (ContentMyTagFeed) issue;
            readerLibApplication.isTextOnly = true;
        } else {
            selectItemDrawer(issue);
        }
    }

    /**
     * Finds the issue's index in the list that startCachingDrawerIssue will read, then selects it.
     * shouldStartCachingIssue is set so caching restarts even when the same issue is picked again.
     */
    public void selectItemDrawer(Content issue) {
        int position = 0;
        readerLibApplication.shouldStartCachingIssue = true;
        if (issue instanceof ContentTagFeed) {
            ContentTagFeed issueFeed = (ContentTagFeed) issue;
            // With a clicked group, the index comes from that group's paid-only tag list.
            // Otherwise it comes from the available-only list, and in that case startCachingDrawerIssue
            // returns at once because clickHolder is null.
            if (readerLibApplication.clickHolder != null) {
                ContentMyTagFeed contentMyTagFeed =
                        readerLibApplication.tagsFeed.getDcsm()
                                .getContentTagsFeed(
                                        readerLibApplication.clickHolder.getGroupId());
                // indexOf gives -1 when the issue is not in the list. startCachingDrawerIssue then
                // does nothing.
                position = contentMyTagFeed.getAtomArrayWithPaidOnly()
                        .indexOf(issue);
            } else {
                position = readerLibApplication.tagsFeed.getAtomArray_AvailableOnly().indexOf(issue);
            }
            readerLibApplication.currentSelectedIssue = issueFeed;
            // Text-only issues keep currentPage unchanged in this branch. The feed branch below
            // always resets it.
            if (issueFeed.isTextOnlyIssue()) {
                readerLibApplication.isTextOnly = true;
            } else {
                readerLibApplication.isTextOnly = false;
                readerLibApplication.currentPage = 0;
                // On a page-only issue, the page view is started when the PDF control is off or
                // the device is below API 21. finish only schedules this activity's destruction,
                // so the timer and caching calls below still run.
                if (issueFeed.isPageOnlyIssue() && (!VarsBase.usePDFControlIfCan || Build.VERSION.SDK_INT < 21)) {
                    startPageView();
                    finish();
                }
            }

            // The poller is restarted before caching is scheduled. It reports only for
            // currentSelectedIssue, which was set above.
            startDrawerCacheTimer();
            startCachingDrawerIssue(position, true);
        } else {
            // Anything that is not a ContentTagFeed must be a ContentFeed here, or the cast
            // throws.
            ContentFeed issueFeed = (ContentFeed) issue;
            position = readerLibApplication.rootFeed.getAtomArray_AvailableOnly()
                    .indexOf(issue);
            readerLibApplication.currentSelectedIssue = issueFeed;
            readerLibApplication.currentPage = 0;
            if (issueFeed.isTextOnlyIssue()) {
                readerLibApplication.isTextOnly = true;
            } else {
                readerLibApplication.isTextOnly = false;
                // Besides page-only issues, the drawer's print-page default also sends a
                // page-capable issue to the page view under the same PDF and API condition.
                if ((issueFeed.isPageOnlyIssue() || getNavigationDrawer().shouldOpenPrintPageByDefault())
                        && (!VarsBase.usePDFControlIfCan || Build.VERSION.SDK_INT < 21)) {
                    startPageView();
                    finish();
                }
            }

            startDrawerCacheTimer();
            startCachingDrawerIssue(position, false);
        }
    }

    /**
     * Records the access, clears the cache manager's queue and opens the page-view activity from
     * page 0. onActivityResult does not match request code 999; that result only reaches the
     * products manager.
     */
    protected void startPageView() {
        trackAccessToIssue(readerLibApplication.currentSelectedIssue);

        readerLibApplication.cacheIssueManager.ClearQueue();
        readerLibApplication.currentPage = 0;
        final Intent i = new Intent(getBaseContext(),
                readerLibApplication.getPageViewClass());
        startActivityForResult(i, 999);
    }

    /**
     * Does nothing when the navigation drawer is disabled.
     */
    public void openCurrentIssue() {
        if (VarsBase.useNavigationDrawer) {
            final Intent i = new Intent(getBaseContext(),
                    readerLibApplication.getIssueListClass());
            startActivity(i);
        }
    }

    /**
     * Follows the same steps as startPageView but opens the PDF view class.
     */
    protected void startPDFView() {
        trackAccessToIssue(readerLibApplication.currentSelectedIssue);

        readerLibApplication.cacheIssueManager.ClearQueue();
        readerLibApplication.currentPage = 0;
        final Intent i = new Intent(getBaseContext(),
                readerLibApplication.getPDFViewClass());
        startActivityForResult(i, 999);
    }

    public void trackAccessToIssue(ContentFeed issueFeed) {
        ReaderLibApplicationBase.getInstance().analyticsManager.trackEventContentAccess(issueFeed);
    }

    /**
     * Cancels any earlier poller, then polls every 500 ms after a 500 ms delay. The task runs on
     * the Timer's own thread, not the UI thread, so listeners receive onStatusUpdate off the UI
     * thread.
     */
    protected void startDrawerCacheTimer() {
        if (timerCacheIssueStatus != null) {
            timerCacheIssueStatus.cancel();
            timerCacheIssueStatus.purge();
        }

        timerCacheIssueStatus = new Timer(IssueListBase.class.getSimpleName());
        TimerTask timerTask = new TimerTask() {
            // Steps through 0..3 to animate the dots. Successive "analysing" ticks give "analysing
            // ", "analysing.  ", "analysing.. " and "analysing...". At the last one counter
            // becomes -1, and the increment brings it back to 0.
            private int counter = 0;

            @Override
            public void run() {
                try {
                    // With no listeners, progress is not read at all.
                    if (readerLibApplication.cacheIssueStatusListeners.size() > 0) {
                        final CacheIssueManager.CacheIssueManagerStatus cimStatus = readerLibApplication.cacheIssueManager
                                .getProgress();

                        // only report progress for the currently selected issue
                        if (readerLibApplication.currentSelectedIssue == null
                                || !cimStatus.issueUrl
                                .equals(readerLibApplication.currentSelectedIssue
                                        .getUrl())) {
                            return;
                        }

                        cimStatus.statusStr = "";
                        // Chooses the text by exact float match: 1.0 is downloaded, -1 analysing,
                        // -2 empty, -3 stopping. Any other value is a fraction, for example 0.4567
                        // gives "downloading : 45.67%" (String.format uses the default locale's
                        // decimal separator).
                        if (cimStatus.percent == 1.0f) {
                            cimStatus.statusStr = "downloaded";
                            if (VarsBase.useNavigationDrawer) {
                                GroupItem groupItem = Util.findIndexGroupForContent(readerLibApplication.currentSelectedIssue);
                                // A downloaded issue that is alone in its group gets a new cell
                                // registered as a listener. attachDrawerCacheIssueStatusListener drops
                                // duplicates by URL, so repeated ticks add at most one.
                                if (groupItem != null && groupItem.getItems().size() == 1) {
                                    // getActivity returns this activity, so the cell is built on
                                    // its context.
                                    IssueListDrawerCellView cell = new IssueListDrawerCellView(getActivity());
                                    cell.issueFeed = (ContentFeed) readerLibApplication.currentSelectedIssue;
                                    cell.context = getActivity();
                                    attachDrawerCacheIssueStatusListener(cell);
                                }
                            }
                        } else if (cimStatus.percent == -1.0f) {
                            cimStatus.statusStr = "analysing";
                            if (counter == 0) {
                                cimStatus.statusStr += "   ";
                            } else if (counter == 1) {
                                cimStatus.statusStr += ".  ";
                            } else if (counter == 2) {
                                cimStatus.statusStr += ".. ";
                            } else if (counter == 3) {
                                cimStatus.statusStr += "...";
                                counter = -1;
                            }
                            counter++;
                        } else if (cimStatus.percent == -2.0f) {
                            cimStatus.statusStr = "";
                        } else if (cimStatus.percent == -3.0f) {
                            cimStatus.statusStr = "stopping";
                        } else {
                            cimStatus.statusStr = "downloading : "
                                    + String.format("%.2f",
                                    cimStatus.percent * 100f) + "%";
                        }
                        // This locks the same list object that clearDrawerCacheIssueListeners locks, so
                        // the list is not cleared in the middle of this loop.
                        synchronized (readerLibApplication.cacheIssueStatusListeners) {
                            for (final IssueListBase.CacheIssueStatusListener cacheIssueStatusListener : readerLibApplication.cacheIssueStatusListeners) {
                                cacheIssueStatusListener
                                        .onStatusUpdate(cimStatus);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                }
            }
        };
        timerCacheIssueStatus.schedule(timerTask, 500, 500);
    }

    /**
     * Every listener in the list, and the one passed in, is cast to IssueListDrawerCellView, so
     * only such cells may be attached. A cell whose issue URL equals, ignoring case, that of a
     * cell already listed is dropped, and the first one stays.
     */
    public void attachDrawerCacheIssueStatusListener(
            IssueListBase.CacheIssueStatusListener cacheIssueStatusListener) {
        synchronized (readerLibApplication.cacheIssueStatusListeners) {
            boolean isInList = false;
            IssueListDrawerCellView cellToAdd = (IssueListDrawerCellView) cacheIssueStatusListener;
            for (IssueListBase.CacheIssueStatusListener statusListener :
                    readerLibApplication.cacheIssueStatusListeners) {
                IssueListDrawerCellView cell = (IssueListDrawerCellView) statusListener;
                if (cell.issueFeed.getUrl().equalsIgnoreCase(cellToAdd.issueFeed.getUrl())) {
                    isInList = true;
                    break;
                }
            }
            if (!isInList) {
                readerLibApplication.cacheIssueStatusListeners.add(cellToAdd);
            }
        }
    }

    /**
     * The lock is shared with the poller's notification loop, so removal waits until the current
     * tick's notifications finish.
     */
    public void removeDrawerCacheIssueStatusListener(
            IssueListBase.CacheIssueStatusListener cacheIssueStatusListener) {
        synchronized (readerLibApplication.cacheIssueStatusListeners) {
            readerLibApplication.cacheIssueStatusListeners.remove(cacheIssueStatusListener);
        }
    }

    /**
     * The index whose stop callback ran last. The next callback compares against it to decide
     * whether caching must restart.
     */
    protected int prevIndex = -1;

    /**
     * Does nothing for index -1 or when the chosen list is missing. isTags picks the clicked
     * group's paid-only tag list, otherwise the root feed's paid-only list. The list is copied so
     * later changes to the feed do not affect the lookup.
     */
    protected void startCachingDrawerIssue(int newIndex, boolean isTags) {
        if (newIndex != -1) {
            final ArrayList<IContent> atomArray;
            if (isTags) {
                if (readerLibApplication.tagsFeed != null && readerLibApplication.clickHolder != null) {
                    ContentMyTagFeed contentMyTagFeed = readerLibApplication.tagsFeed.getDcsm()
                            .getContentTagsFeed(readerLibApplication.clickHolder.getGroupId());
                    if (contentMyTagFeed != null && contentMyTagFeed.getAtomArrayWithPaidOnly() != null) {
                        atomArray = new ArrayList<>(contentMyTagFeed.getAtomArrayWithPaidOnly());
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                if (readerLibApplication.rootFeed != null && readerLibApplication.rootFeed.getAtomArrayWithPaidOnly() != null) {
                    atomArray = new ArrayList<>(readerLibApplication.rootFeed.getAtomArrayWithPaidOnly());
                } else {
                    return;
                }
            }
            // Requires newIndex < size. Example: with three entries, index 2 is used and index 3
            // is ignored.
            if (newIndex + 1 <= atomArray.size()) {
                IContent entry = atomArray.get(newIndex);
                final int currentNewIndex = newIndex;
                // Entries are cast to ContentFeed. Feed and article selections are cleared because
                // a new issue is now current.
                readerLibApplication.currentSelectedIssue = (ContentFeed) entry;
                readerLibApplication.currentSelectedFeed = null;
                readerLibApplication.currentSelectedArticle = null;
                readerLibApplication.currentSelectedIssueId = currentNewIndex;
                // When issue caching is turned off, the selection is still recorded but nothing is
                // scheduled.
                if (readerLibApplication.getCacheIssues()) {
                    final ContentFeed selectedContentFeed = (ContentFeed) readerLibApplication.currentSelectedIssue;
                    // Schedules only when no issue has been started yet, when the URL differs from
                    // the last one, or when shouldStartCachingIssue forces it.
                    if (currentIssueURL == ""
                            || !currentIssueURL
                            .equals(selectedContentFeed.getUrl())
                            || readerLibApplication.shouldStartCachingIssue) {
                        Log.e(CacheIssueManager.class.getSimpleName(),
                                "IssueList - start caching: " + selectedContentFeed.getUrl());
                        currentIssueURL = selectedContentFeed.getUrl();
                        // Called on the calling thread before the new timer exists.
                        readerLibApplication.cacheIssueManager.WaitForThreadReady();
                        // Cancels a start that is still pending. Example: selecting A and then B
                        // within one second cancels A's task, so only B's runs.
                        destroyTimer(timerStartCachingIssue);
                        timerStartCachingIssue = new Timer(IssueListBase.class
                                .getSimpleName()
                                + "_timerStartCachingIssue");
                        // After one second, the stop callback is registered before stop is
                        // requested, so a stop that completes quickly still finds the callback.
                        timerStartCachingIssue.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // caching of the new issue starts once the current one has stopped
                                readerLibApplication.cacheIssueManager
                                        .setOnCacheIssueManagerStopped(new CacheIssueManager.IOnCacheIssueManagerStopped() {
                                            @Override
                                            public void onCacheIssueManagerStopped() {
                                                // Starts caching when the index changed since the
                                                // last stop, or when the flag forces it. The flag is
                                                // cleared so a later stop on the same index does not
                                                // start again. prevIndex is updated in every case.
                                                if (prevIndex != currentNewIndex
                                                        || readerLibApplication.shouldStartCachingIssue) {
                                                    readerLibApplication.shouldStartCachingIssue = false;
                                                    readerLibApplication.cacheIssueManager
                                                            .startCachingIssue(
                                                                    IssueListBase.class
                                                                            .getSimpleName(),
                                                                    selectedContentFeed);
                                                }
                                                prevIndex = currentNewIndex;
                                            }
                                        });
                                readerLibApplication.cacheIssueManager
                                        .stopCachingIssue(IssueListBase.class
                                                .getSimpleName());
                            }
                        }, 1000);
                    }
                }
            }
        }
    }

    /**
     * Empties the shared list under the same lock the poller and attach use.
     */
    public void clearDrawerCacheIssueListeners() {
        synchronized (readerLibApplication.cacheIssueStatusListeners) {
            readerLibApplication.cacheIssueStatusListeners.clear();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d(TAG, "onPostCreate");
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (readerLibApplication.mDrawerToggle != null)
            readerLibApplication.mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (readerLibApplication.mDrawerToggle != null) {
            readerLibApplication.mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Set when the captive popup reports a cancel. The next onResume then skips the storage check,
     * and with it initializeData, once and clears the flag.
     */
    protected boolean showingCaptiveAlert = false;

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        ActivityCounter++;

        if (LOG_ACTIVITY_LIFECYCLE)
            Log.e(TAG, "onResume [" + ActivityCounter + "]" + getClass().getSimpleName());

        // Only on the resume right after the captive popup was cancelled is the check skipped.
        if (!showingCaptiveAlert)
            checkExternalStorage();
        else
            showingCaptiveAlert = false;

        // The drawer and its toolbar buttons are rebuilt on every resume, since another activity
        // may have changed the shared selection.
        if (VarsBase.useNavigationDrawer) {
            getNavigationDrawer().initMainDrawer();
            getNavigationDrawer().setVisibilityButtonsInToolBar(readerLibApplication.currentSelectedIssue);
            getNavigationDrawer().setVisibilityWebViewBtn();
        }

        // After the cache was cleared from settings, search state is reset once. The settings flag
        // is turned off so later resumes skip this.
        if (readerLibApplication.isCacheCleared()
                && VarsBase.useNavigationDrawer
                && readerLibApplication.isClearCacheBySettings()) {
            readerLibApplication.setClearCacheBySettings(false);
            readerLibApplication.searchAdapter = null;
            readerLibApplication.isSearchOpen = false;
            readerLibApplication.clickHolderSearch = null;
            readerLibApplication.groupID = 0;
            getNavigationDrawer().onResume();
        }

        if (readerLibApplication.mDrawerLayout != null
                && readerLibApplication.drawer != null) {
            // Posted so the check runs after the pending layout pass. The content is moved only
            // when the drawer is open and the current screen is neither settings nor help.
            readerLibApplication.mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer)
                            && !(readerLibApplication.getCurrentActivity() instanceof SettingsBase
                            || readerLibApplication.getCurrentActivity() instanceof HelpActivityBase)) {
                        getNavigationDrawer().moveContent();
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clears every cell in the application-wide list, not just this activity's, so no pause
        // leaves stale cells receiving updates.
        clearDrawerCacheIssueListeners();
        dismissProgressDialog();

        // The decrement waits two seconds, as described at ActivityCounter.
        activityCounterHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityCounter--;
                if (LOG_ACTIVITY_LIFECYCLE)
                    Log.e(TAG, "activityCounterHandler [" + ActivityCounter + "]");

            }
        }, 2000);

        if (LOG_ACTIVITY_LIFECYCLE)
            Log.e(TAG, "onPause [" + ActivityCounter + "]" + getClass().getSimpleName());

        if (audioPlayer != null) {
            if (!audioPlayer.ignoreActivityPause) {
                if (audioPlayer.isPlaying()) {

                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (LOG_ACTIVITY_LIFECYCLE)
            Log.e(TAG, "onStop [" + ActivityCounter + "]" + getClass().getSimpleName());

        // Mirrors the registration in onStart, so billing callbacks reach only started activities.
        if (isProductsManagerAvailable()) {
            getProductsManager().unregisterProductsManagerObserver(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels this activity's progress poller and, if the drawer helper exists, the drawer's
        // own poller.
        destroyTimer(timerCacheIssueStatus);
        if (navigationDrawerBase != null)
            destroyTimer(navigationDrawerBase.timerCacheIssueStatus);

        if (LOG_ACTIVITY_LIFECYCLE)
            Log.e(TAG, "onDestroy [" + ActivityCounter + "]" + getClass().getSimpleName());
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (LOG_ACTIVITY_LIFECYCLE)
            Log.e(TAG, "onStart [" + ActivityCounter + "]" + getClass().getSimpleName());

        // A null products manager means billing is unavailable, so no observer is registered.
        if (isProductsManagerAvailable()) {
            getProductsManager().registerProductsManagerObserver(this);
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (LOG_ACTIVITY_LIFECYCLE)
            Log.e(TAG, "onRestart [" + ActivityCounter + "]" + getClass().getSimpleName());
    }

    /**
     * Runs when the storage check passes and after the captive popup reports a login. Subclasses
     * that load data put that work here.
     */
    protected void initializeData() {

    }

    /**
     * Safe with null. A cancelled Timer cannot schedule again, which is why callers always create
     * a new one.
     */
    public void destroyTimer(Timer t) {
        if (t != null) {
            t.cancel();
            t.purge();
        }
    }

    /**
     * Billing callbacks that need no reaction here.
     */
    @Override
    public void transactionsRestoredWithResponseCode(int responseCode) {

    }

    /**
     * One player view lives on the application and is inflated once without a parent. When audio
     * is disabled, this returns whatever is already stored, which is null if none was ever made.
     */
    public AudioPlayerView getSharedAudioPlayer() {
        if (VarsBase.enableAudio
                && readerLibApplication.sharedAudioPlayerView == null) {
            LayoutInflater inflater = (LayoutInflater) getBaseContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            readerLibApplication.sharedAudioPlayerView = (AudioPlayerView) inflater.inflate(
                    R.layout.audio_player_view, null);
        }
        return readerLibApplication.sharedAudioPlayerView;
    }

    public void AttachAudioPlayer() {
        if (VarsBase.enableAudio) {
            AudioPlayerView audioPlayer = getSharedAudioPlayer();

            if (audioPlayer != null) {
                // A view can have only one parent, so the shared player is removed from any
                // earlier screen's hierarchy before being added to this one.
                ViewGroup vg = (ViewGroup) (ViewGroup) audioPlayer.getParent();
                if (vg != null)
                    vg.removeView(audioPlayer);

                float density = getResources().getDisplayMetrics().density;
                // Sizes the player from screen density. addContentView overlays it on top of the
                // existing content.
                Size playerSize = AudioPlayerView.getDefaultPlayerSize(density);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        playerSize.width, playerSize.height);
                addContentView(audioPlayer, lp);
                this.audioPlayer = audioPlayer;
            }
        }

        // audioPlayer here is the field, since the local of the same name ends with the block
        // above. When this screen did not take the player but one exists, its playback is paused
        // and cleared.
        if (readerLibApplication.sharedAudioPlayerView != null && audioPlayer == null) {
            readerLibApplication.sharedAudioPlayerView.Pause();
            readerLibApplication.sharedAudioPlayerView.Clear();
        }
    }

    /**
     * Shows at most one progress dialog at a time. show is called as cancelable, then
     * setCancelable(false) makes Back unable to dismiss it.
     */
    protected void showProgressDialog(String title, String message) {
        if (progressDialog == null) {
            Util.getProgressDialog(this);
            progressDialog = ProgressDialog.show(this, title, message, true, true);
            progressDialog.setCancelable(false);
        }
    }

    protected AlertDialog alertDialog = null;

    /**
     * The OK button dismisses the alertDialog field, so the caller must store the created dialog
     * there before it can be clicked, as showCannotConnectToBillingAlert does.
     */
    protected AlertDialog.Builder getAlertDialogBuilderWithSimpleOk(String resultMessage) {
        return new AlertDialog.Builder(this) //
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(resultMessage)
                .setCancelable(false)
                .setNeutralButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        alertDialog.dismiss();
                                    }
                                });
                            }
                        });
    }

    public void showCannotConnectToBillingAlert() {
        // check not Amazon devices
        if (!Build.MANUFACTURER.equals("Amazon")) {
            alertDialog = getAlertDialogBuilderWithSimpleOk("Cannot connect to billing service. " +
                    "Please try again later").create();
            alertDialog.show();
        }
    }

    /**
     * If dismiss fails, for example because the window is gone, the error is logged. The field is
     * nulled in every case, so the next showProgressDialog builds a new dialog.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " + e.getMessage());
            }
        }
        progressDialog = null;
    }

    /**
     * Refreshes the application's storage state first. If storage is not usable, a dialog offers
     * Retry, which runs this check again and shows a new dialog if it still fails, or Exit, which
     * finishes the screen. initializeData runs only once storage is correct.
     */
    private void checkExternalStorage() {
        readerLibApplication.checkExternalStorage();
        if (!readerLibApplication.isExternalStorageCorrect()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setTitle("External Storage Problem")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {
                                    checkExternalStorage();
                                }
                            })
                    .setNegativeButton("Exit",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {
                                    finish();
                                }
                            });
            // A missing card and a read-only card get different messages.
            if (!readerLibApplication.isExternalStorageAvailable()) {
                dialog.setMessage(R.string.externalStorageAlertText_NoCard);
            } else {
                dialog.setMessage(R.string.externalStorageAlertText_ReadOnlyCard);
            }
            // show throws when the activity's window is no longer valid. The error is logged and
            // no dialog appears.
            try {
                dialog.create();
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " + e.getMessage());
            }
        } else {
            // subclasses that load data override initializeData
            initializeData();
        }
    }

    /**
     * Content of type tocIndex receives the error itself. Only an exception whose class is exactly
     * BramelinHttpException goes any further; subclasses and other exceptions stop here after
     * logging.
     */
    public void onDownloadError(final IContent content, Exception exception) {
        dismissProgressDialog();

        if (exception != null)
            Log.d(TAG, "Error: " + exception.getMessage());

        // tocIndex content must implement IDownloadedContentLoader, or this cast throws.
        if (content != null && content.getContentType() == ContentType.tocIndex) {
            ((IDownloadedContentLoader) content).onDownloadError(content, exception);
        }
        if (exception == null || !exception.getClass().equals(BramelinHttpException.class)) {
            return;
        }

        BramelinHttpException ex = (BramelinHttpException) exception;
        // -2: captive network login required
        if (ex.bramelinExceptionCode == -2) {
            startPopupWebViewActivity();
        } else {
            String message = ex.originalException.getMessage();
            // The password and signup page URLs are stored globally before any branch, whatever
            // the code turns out to be.
            VarsBase.subscriptionServicePasswordUrl = ex.Webpage_password;
            VarsBase.subscriptionServiceSignupUrl = ex.Webpage_signup;
            // A null message becomes "-1", which matches none of the codes below and leads to the
            // failure dialog.
            if (message == null)
                message = "-1";
            // Each of these three codes opens the user account screen for a result, passing this
            // activity's class, and then finishes this screen.
            if (message.equals("521")) {
                Intent i = new Intent(getApplicationContext(), readerLibApplication.getUserAccountClass());
                i.putExtra("login_from_app", true);
                i.putExtra("UserAccountBase_className", getClass());
                startActivityForResult(i, 0);
                finish();
            } else if (message.equals("522")) {
                Intent i = new Intent(getApplicationContext(), readerLibApplication.getUserAccountClass());
                i.putExtra("login_from_app", true);
                i.putExtra("UserAccountBase_className", getClass());
                startActivityForResult(i, 0);
                finish();
            } else if (message.equals("530")) {
                Intent i = new Intent(getApplicationContext(), readerLibApplication.getUserAccountClass());
                i.putExtra("login_from_app", true);
                i.putExtra("UserAccountBase_className", getClass());
                startActivityForResult(i, 0);
                finish();
            } else {
                // Every other message gets the retry dialog for the same content.
                showLoadingFailed("Download Failed", getResources().getString(R.string.downloadFailedAlertTextView_Text), content, this);
            }
        }
    }

    /**
     * Shows the retry dialog with the captive-network text. Callers may pass null content; then
     * Retry and Cancel do nothing beyond closing it.
     */
    public void showLoadingFailedCaptive(final IContent lastContentSender) {
        showLoadingFailed("Unable to receive data", getResources().getString(R.string.downloadFailedAlertTextView_CaptiveNetwork), lastContentSender, this);
    }

    /**
     * BadTokenException means this activity's window is gone. No dialog is shown then.
     */
    protected void showPurchaseNetworkUnavailableDialog() {
        try {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Unable to connect")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(
                            "Make sure you are connected to the Internet and try again.")
                    .setNegativeButton("Continue",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {
                                    dialog.cancel();
                                }
                            }).create();
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Continue finishes this screen, so a failed purchase also closes it.
     */
    private void showPurchaseFailedDialog() {
        try {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Unable to complete purchase")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(
                            "Unfortunately we have been unable to complete your purchase on this occasion. " +
                                    "Please check you have sufficient funds and try again")
                    .setNegativeButton("Continue",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {
                                    finish();
                                }
                            }).create();
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * While alertDialog is showing, any dialog stored there, including purchase dialogs, blocks a
     * new one, so repeated failures produce only one. Retry reloads the content only when this
     * activity implements IDownloadedContentLoader.
     */
    private void showLoadingFailed(String title, String message, final IContent content, final ReaderActivityBase readerActivityBase) {
        try {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(message)
                        .setCancelable(false)
                        .setNeutralButton("Retry",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Button clicks already arrive on the UI thread, where
                                        // runOnUiThread runs the task at once.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (content != null && readerActivityBase instanceof IDownloadedContentLoader)
                                                    ((Content) content).startLoadingWithDisplayTarget((IDownloadedContentLoader) readerActivityBase, true, 0);

                                            }
                                        });
                                    }
                                })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cancel on a feed goes to the subclass hook. Other
                                        // content receives a new, empty Exception through
                                        // onDownloadError. Null content does nothing.
                                        if (content instanceof ContentFeed || content instanceof ContentMyTagFeed) {
                                            onLoadingFailedCancelButton();
                                        } else if (content != null) {
                                            ((Content) content).onDownloadError(content, new Exception());
                                        }
                                    }
                                });
                            }
                        }).create();
                alertDialog.show();
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    protected void onLoadingFailedCancelButton() {
    }

    /**
     * Runs at the end of every three-second hide tick, even when autoHide is false.
     */
    public void hideBarsTimerFired() {
    }

    /**
     * These overloads default to auto-hide on, both bars, with animation.
     */
    public void showBars() {
        showBars(true);
    }

    public void showBars(final boolean autoHide) {
        showBars(autoHide, false);
    }

    public void showBars(final boolean autoHide, boolean topBarOnly) {
        showBars(autoHide, topBarOnly, true);
    }

    /**
     * Animates in 300 ms, or 1 ms without animation. The top bar appears only without the drawer.
     * The bottom bar appears only when the current issue has more than one available page, so
     * currentSelectedIssue must be non-null whenever that check is reached.
     */
    public void showBars(final boolean autoHide, boolean topBarOnly, boolean showWithAnimation) {
        int duration = 300;
        if (!showWithAnimation)
            duration = 1;

        if (topBar != null && topBar.getVisibility() != View.VISIBLE && !VarsBase.useNavigationDrawer) {
            topBar.setVisibility(View.VISIBLE);
            animateBar(topBar, this, true, true, duration);
        }
        if (bottomBar != null && bottomBar.getVisibility() != View.VISIBLE && !topBarOnly
                && readerLibApplication.currentSelectedIssue.getIssuePagesArray_AvailableOnly().size() > 1) {
            bottomBar.setVisibility(View.VISIBLE);
            animateBar(bottomBar, this, true, false, duration);
        }

        // A player that is playing or loading is shown along with the bars.
        if (audioPlayer != null && (audioPlayer.getStatus() == AudioPlayerView.AudioPlayerStatus.Playing ||
                audioPlayer.getStatus() == AudioPlayerView.AudioPlayerStatus.Loading)) {
            readerLibApplication.sharedAudioPlayerView.Show(true);
        }

        // Replacing the timer restarts the three-second countdown on every call.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer.purge();
        }
        hideTimer = new Timer("PageViewHideTimer");

        TimerTask hideTimerTask = new TimerTask() {
            public void run() {
                // The Timer thread cannot touch views, so hiding runs on the UI thread. Bars use
                // the default 300 ms animation, and a closed player is hidden as well.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (autoHide && topBar != null)
                            animateBar(topBar, ReaderActivityBase.this, false, true);

                        if (autoHide && bottomBar != null)
                            animateBar(bottomBar, ReaderActivityBase.this, false, false);

                        if (audioPlayer != null && audioPlayer.IsClosed())
                            readerLibApplication.sharedAudioPlayerView.Hide(true);

                        hideBarsTimerFired();
                    }
                });
            }
        };
        hideTimer.schedule(hideTimerTask, 3000);
    }

    protected void animateBar(final ViewGroup panel, Context ctx, final boolean appearing, final boolean isTop) {
        animateBar(panel, ctx, appearing, isTop, 300);
    }

    /**
     * Moves the panel vertically by fractions of its own height. A top bar appearing goes from -1
     * to 0, sliding down into place; a bottom bar hiding goes from 0 to 1. The set runs as a
     * layout animation on the panel's children with no stagger, and postInvalidate requests a
     * redraw.
     */
    protected void animateBar(final ViewGroup panel, Context ctx, final boolean appearing, final boolean isTop, int duration) {
        AnimationSet set = new AnimationSet(true);

        float to = 0, from = 0;
        if (!appearing) {
            to = isTop ? -1.0f : 1.0f;
        } else {
            from = isTop ? -1.0f : 1.0f;
        }

        Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                from, TranslateAnimation.RELATIVE_TO_SELF,
                to);
        animation.setDuration(duration);
        set.addAnimation(animation);
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.0f);

        // Appearing panels turn visible when the animation starts. Hidden ones become INVISIBLE
        // when it ends, which keeps their layout space.
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                if (appearing)
                    panel.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (!appearing)
                    panel.setVisibility(View.INVISIBLE);
            }
        });

        panel.setLayoutAnimation(controller);
        panel.postInvalidate();
    }

    /**
     * Horizontal version of animateBar with a fixed 300 ms. The left side uses -1 and the right
     * side +1 of the panel's width.
     */
    public static void animateSideBar(final ViewGroup panel, Context ctx, final boolean appearing, final boolean isLeft) {
        AnimationSet set = new AnimationSet(true);

        float to = 0, from = 0;
        if (!appearing) {
            to = isLeft ? -1.0f : 1.0f;
        } else {
            from = isLeft ? -1.0f : 1.0f;
        }

        Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                from, TranslateAnimation.RELATIVE_TO_SELF,
                to, TranslateAnimation.RELATIVE_TO_SELF,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                0.0f);
        animation.setDuration(300);
        set.addAnimation(animation);
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.0f);

        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                if (appearing)
                    panel.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (!appearing)
                    panel.setVisibility(View.INVISIBLE);
            }
        });

        panel.setLayoutAnimation(controller);
        panel.postInvalidate();
    }

    /**
     * Does nothing when audio is disabled and no shared player was ever created.
     */
    public void PlayContentAudio(ContentAudio contentAudio) {
        AudioPlayerView audioPlayer = getSharedAudioPlayer();
        if (audioPlayer != null) {
            audioPlayer.PlayContentAudio(contentAudio);
        }
    }

    /**
     * The current issue's URL goes in the intent, so currentSelectedIssue must be set. The
     * transition helper is stored on the application for the next screen to read.
     */
    public void startUpsellActivity(TransitionHelper transitionHelper) {
        final Intent i = new Intent(getBaseContext(), readerLibApplication.getUpSellClass());
        i.putExtra("bramelin:UPSELL_ISSUE_URL", readerLibApplication.currentSelectedIssue.getUrl());
        readerLibApplication.transitionHelper = transitionHelper;
        startActivity(i);
        overridePendingTransition(R.anim.upsell_enter, R.anim.upsell_enter);
    }

    public void startPopupWebViewActivity() {
        final Intent i = new Intent(getBaseContext(), readerLibApplication.getPopupWebViewClass());
        // 16876: popup web view request code
        startActivityForResult(i, 16876);
        // Called right after starting the popup so the popup's enter animation is used.
        overridePendingTransition(R.anim.captive_popup_enter, R.anim.captive_popup_enter);
    }

    protected ProductsManager getProductsManager() {
        return readerLibApplication.productsManager;
    }

    /**
     * Billing is optional: every products-manager use here checks for null first.
     */
    protected Boolean isProductsManagerAvailable() {
        return getProductsManager() != null;
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode == 16876) {
            // 2: logged in, 1: cancelled
            if (responseCode == 2) {
                // A login reloads this screen's data through initializeData.
                dismissProgressDialog();
                initializeData();
            } else if (responseCode == 1) {
                // A cancel sets the flag read by onResume, then shows the captive failure dialog
                // without content.
                showingCaptiveAlert = true;
                showLoadingFailedCaptive(null);
            }
        }
        // Every result, including the popup's, is also passed to the products manager when in-app
        // billing is on.
        if (getProductsManager() != null && VarsBase.isInAppBillingEnabled) {
            getProductsManager().onActivityResult(requestCode, responseCode, data);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The menu key is consumed on both down and up, so no options menu opens.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // On settings, help, tags manager, social media and share screens, Back closes the
        // extended window instead of leaving the activity.
        if (readerLibApplication.isSettings
                || readerLibApplication.isHelp
                || readerLibApplication.isTagsManager
                || readerLibApplication.isSocialMedia
                || readerLibApplication.isShareActivity) {
            getNavigationDrawer().closeExtendedWindow();
        } else {
            super.onBackPressed();
        }
    }

    public abstract int getLayoutResId();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is ever shown.
        return false;
    }

    /**
     * Returns this activity. The status poller also uses it as the context for new cells.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void OnProductStateChanged(String productId, boolean isAvailable) {
        Log.e(TAG, "OnProductStateChanged " + productId + ": " + isAvailable);
        // When a product of the current issue becomes unavailable, the purchase-failed dialog
        // appears, and its Continue finishes this screen. currentSelectedIssue must be non-null on
        // this path.
        if (!isAvailable) {
            if (readerLibApplication.currentSelectedIssue.getIssueProducts().contains(productId)) {
                showPurchaseFailedDialog();
            }
        }
        // Every product id, available or not, is queued for invalidation under the set's own lock.
        synchronized(readerLibApplication.getProductIdsToInvalidate()) {
            readerLibApplication.getProductIdsToInvalidate().add(productId);
        }
    }

    @Override
    public void OnCantConnectToBillingService() {

    }

    @Override
    public void OnOwnedProductsChanged() {
        // Owned-product changes are only logged here.
        Log.e("ProductObserver", "OnOwnedProductsChanged");
    }

    @Override
    public void OnBillingSupportedChanged() {

    }
}
