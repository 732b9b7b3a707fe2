/*
 * Runs the reader's side navigation drawer. After the root feed loads, it groups the issues and
 * builds either stacked per-group lists (when the groups fit on screen) or a two-page flipper of
 * groups and items (when they do not). Item clicks become an open operation stored on a click
 * holder. Nearly all state is kept on the ReaderLibApplicationBase singleton (current issue, click
 * holder, drawer views, shared adapter), so these methods mainly read and write that shared state
 * rather than fields of their own. The usual order is: initializeData posts the feed download;
 * onContentLoaded builds the drawer with initMainDrawer and picks content with initContentToOpen
 * and openPageOrArticle; a click goes through openPrintPageOrArticle to runOpenContent, which
 * waits on a worker thread and then calls openContent. The class also wires toolbar buttons,
 * search, colours and images from the dynamic config, swipe-to-open gestures, and a timer that
 * reports caching progress to listeners.
 */
package com.bramelin.reader.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gcm.GCMMessaging;
import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.drawer.GroupListAdapter;
import com.bramelin.reader.lib.drawer.ListViewDrawer;
import com.bramelin.reader.lib.drawer.SlideLayoutAdapter;
import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.helper.ResizeAnimation;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentTagArticle;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.DynamicConfigFile;
import com.bramelin.reader.lib.model.DynamicFont;
import com.bramelin.reader.lib.model.DynamicImage;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Title;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.CacheIssueManager;
import com.bramelin.reader.lib.repository.HttpConnection;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.lib.repository.TransitionTarget;
import com.bramelin.reader.ui.parts.PopoverMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements IDownloadedContentLoader so the feed download started from downloadThreads reports
 * back through onContentLoaded and onDownloadError, with this object as the display target.
 */
public class NavigationDrawerBase implements IDownloadedContentLoader {

    /**
     * Child indexes passed to ViewFlipper.setDisplayedChild on the small-screen flipper:
     * initIssueListInSmallView and the header click show GROUP_LIST_VIEW, and a group click passes
     * ITEM_LIST_VIEW.
     */
    public static final int GROUP_LIST_VIEW = 0;
    public static final int ITEM_LIST_VIEW = 1;
    private static final String TAG = NavigationDrawerBase.class.getSimpleName();
    /**
     * In onFling this limit is compared with the value from Util.distanceY; in onScroll it is
     * compared with the raw per-event distanceY. Both must stay below it for a move to count as
     * horizontal.
     */
    private static final int MAX_CLICK_DISTANCE = 2;
    /**
     * The horizontal step that an onScroll event must exceed, in raw pixels, before a scroll can
     * open the drawer; smaller steps are ignored.
     */
    private static final int MIN_SWIPE_DISTANCE = 5;
    /**
     * Feed whose completion onContentLoaded waits for. initializeIssueData sets it to rootFeed,
     * and the match is by identity (==), so replacing rootFeed afterwards stops that feed's
     * completion from being recognised.
     */
    protected ContentFeed currentAtomFeed;
    protected Timer timerCacheIssueStatus;
    /**
     * Set by initializeData and read later by downloadThreads on the download thread, so the value
     * seen is the one at the time the runnable runs.
     */
    protected boolean forceLoadIssue = false;
    /**
     * Checked both before and inside the UI-thread block of onContentLoaded; when true, the drawer
     * refresh for the current feed is skipped.
     */
    protected boolean contentAdded = false;
    /**
     * Cache of the last lookup; getListGroupSmallView refreshes it with findViewById on every
     * call, so the field can hold null when the small-screen layout is not inflated.
     */
    ListView listGroupSmallView;
    ViewFlipper flipper = null;
    /**
     * Listeners that receive caching progress from the timer in startCacheTimer. The list is also
     * the lock for attach, remove and the timer's loop.
     */
    public ArrayList<IssueListBase.CacheIssueStatusListener> cacheIssueStatusListeners = new ArrayList<>();
    /**
     * hideToolbarWithDelay removes and then reposts runnable on this handler, so only the latest
     * request fires, TOOLBAR_SHOW_DELAY milliseconds (3000 = 3 s) after the last call.
     */
    Handler hToolbar = new Handler();
    int TOOLBAR_SHOW_DELAY = 3000;
    Runnable runnable = null;
    private Activity activity;
    private ViewGroup navigationContainer;
    private GestureDetector gestureDetector;
    private ReaderLibApplicationBase readerLibApplication;
    /**
     * Last answer from the swipe checks in the gesture listeners; true means the drawer was
     * allowed to open on that gesture.
     */
    private boolean isBlocked = true;
    /**
     * Start X for the next pre-Honeycomb TranslateAnimation, so each short slide animation
     * continues from the previous offset instead of jumping back to 0.
     */
    private float lastTranslate = 0.0f;
    /**
     * Posted to the application's download thread by initializeIssueData. On a forced load it
     * restamps lastCheckTime, which restarts the one-hour window tested in initializeData. It then
     * loads currentAtomFeed with this object as the target and, when in-app billing is on,
     * refreshes issue access after a forced load.
     */
    Runnable downloadThreads = new Runnable() {
        @Override
        public void run() {
            if (forceLoadIssue) {
                readerLibApplication.lastCheckTime = Calendar.getInstance();
            }
            currentAtomFeed.startLoadingWithDisplayTarget(NavigationDrawerBase.this, forceLoadIssue, 0);
            if (forceLoadIssue && VarsBase.isInAppBillingEnabled) {
                readerLibApplication.productsManager.getBillingService().refreshAccessToIssues();
            }
        }
    };

    /**
     * Handles a tap on an issue row. It marks the row in the shared adapter and in the tapped
     * list's own adapter, records the issue as current, and builds a ClickHolder that also stores
     * the scroll state so the list can later be restored to the same spot.
     */
    AdapterView.OnItemClickListener onClickChild = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Selection is updated only when a shared adapter exists; the issue is opened below
            // either way.
            if (readerLibApplication.slideLayoutAdapter != null) {
                readerLibApplication.slideLayoutAdapter.setCurrentSelected(position);

                if (parent.getAdapter() instanceof SlideLayoutAdapter) {
                    SlideLayoutAdapter adapter = ((SlideLayoutAdapter) parent.getAdapter());

                    adapter.setCurrentSelected(position);
                    adapter.notifyDataSetChanged();
                }

                // Once a header or footer view is added, ListView wraps its adapter in
                // HeaderViewListAdapter, so the inner SlideLayoutAdapter has to be reached through
                // getWrappedAdapter before it can be marked.
                if (((ListViewDrawer) parent).getAdapter() instanceof HeaderViewListAdapter) {
                    if (((HeaderViewListAdapter) ((ListViewDrawer) parent).getAdapter()).getWrappedAdapter() instanceof SlideLayoutAdapter) {
                        ((SlideLayoutAdapter) ((HeaderViewListAdapter) ((ListViewDrawer) parent).getAdapter()).getWrappedAdapter()).setCurrentSelected(position);
                        ((ListViewDrawer) parent).setItemChecked(position, true);
                    }
                }
            }

            // The cast assumes the row at this position holds a ContentFeed, and the position is
            // passed to the adapter unchanged.
            ContentFeed issue = (ContentFeed) ((ListViewDrawer) parent).getAdapter().getItem(position);
            readerLibApplication.currentSelectedIssue = issue;
            // The offset is the first visible child's top minus the list's top padding. For
            // example, a top of -30 with padding 10 gives -40, which initListWithGroups later
            // passes to setSelectionFromTop to restore the scroll to the pixel.
            View v = parent.getChildAt(0);
            int offset = (v == null) ? 0 : v.getTop() - parent.getPaddingTop();
            // The holder takes the tapped view, position, id, the list's group id, the first
            // visible position and the pixel offset; openPrintPageOrArticle then chooses its open
            // operation.
            ClickHolder clickHolder = ((ReaderActivityBase) activity).getClickHolderInstance(view, position, id, ((ListViewDrawer) parent).getGroupId(), parent.getFirstVisiblePosition(), offset);
            openPrintPageOrArticle(issue, clickHolder);
        }
    };

    public ContentFeed getCurrentAtomFeed() {
        return currentAtomFeed;
    }

    /**
     * Handles a tap in the small-screen group list. It clears the row selection (-1), points the
     * shared item list at the group, highlights the group, loads its items and flips to
     * ITEM_LIST_VIEW, and then runGroupBehavior opens the group's content. The whole handler is
     * timed.
     */
    AdapterView.OnItemClickListener onClickGroup = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            long time = System.nanoTime();

            GroupItem groupItem = (GroupItem) parent.getAdapter().getItem(position);

            if (readerLibApplication.slideLayoutAdapter != null) {
                readerLibApplication.slideLayoutAdapter.setCurrentSelected(-1);
                readerLibApplication.slideLayoutAdapter.notifyDataSetChanged();
            }

            if (readerLibApplication.listViewDrawer != null) {
                readerLibApplication.listViewDrawer.setGroup(groupItem);
            }

            if (getListGroupSmallView().getAdapter() instanceof GroupListAdapter) {
                ((GroupListAdapter) getListGroupSmallView().getAdapter()).setSelectedGroup(groupItem.getGroupId());
                ((GroupListAdapter) getListGroupSmallView().getAdapter()).notifyDataSetChanged();
            }

            groupItemPerformClick(groupItem, ITEM_LIST_VIEW);

            runGroupBehavior(groupItem);
            long elapsedTime = System.nanoTime() - time;
            // Nanoseconds to seconds, for the debug log only; for example 250,000,000 ns logs
            // 0.25.
            double seconds = (double) elapsedTime / 1000000000.0;
            Log.d(TAG, "Time in seconds:" + seconds + " group click method");
        }
    };



    /**
     * Needs an activity that is also a ReaderActivityBase, since most methods cast it. It records
     * the current orientation on the singleton at construction.
     */
    public NavigationDrawerBase(Activity activity) {
        this.activity = activity;
        readerLibApplication = ReaderLibApplicationBase.getInstance();

        readerLibApplication.CurrentOrientation = activity.getResources().getConfiguration().orientation;
    }

    /**
     * Looks the container up on every call, so the result follows the current content view; it is
     * null when the layout lacks this id.
     */
    private ViewGroup getNavigationContainer() {
        navigationContainer = (ViewGroup) activity.findViewById(R.id.drawer_navigation_container);
        return navigationContainer;
    }

    /**
     * Looked up fresh each time for the same reason as the navigation container; the flipper
     * exists only in the small-screen layout.
     */
    private ViewFlipper getSmallFlipper() {
        flipper = (ViewFlipper) activity.findViewById(R.id.drawer_smallScreen_flipper);
        return flipper;
    }

    private ListView getListGroupSmallView() {
        listGroupSmallView = (ListView) activity.findViewById(R.id.drawer_group_list);
        return listGroupSmallView;
    }

    /**
     * Decides whether the issue data must be (re)loaded. A reload is forced when the last check is
     * more than an hour old or the cache was cleared; otherwise initializeIssueData runs only on
     * the first call after alreadyInitializeExecuted was reset.
     */
    public void initializeData() {
        forceLoadIssue = false;

        if (readerLibApplication.lastCheckTime != null) {
            Calendar now = Calendar.getInstance();
            // Example: last check at 10:00, now 11:30. One hour back is 10:30, and 10:00 is
            // earlier, so compareTo is negative and the load is forced. A check at 10:45 would not
            // force it.
            now.add(Calendar.HOUR, -1);
            if (readerLibApplication.lastCheckTime.compareTo(now) < 0) {
                forceLoadIssue = true;
            }
        }

        if (readerLibApplication.isCacheCleared()) {
            forceLoadIssue = true;
        }

        // onResume, closeExtendedWindow, setupContentToShow and the small-screen list setup reset
        // this flag to false, which makes the next call here run initializeIssueData again.
        if (!readerLibApplication.alreadyInitializeExecuted || forceLoadIssue) {
            initializeIssueData();
            readerLibApplication.alreadyInitializeExecuted = true;
        }
    }

    /**
     * Initialize issue data
     */
    private void initializeIssueData() {
        // Clears the shared audio player before the feed is reloaded.
        if (readerLibApplication.sharedAudioPlayerView != null) {
            readerLibApplication.sharedAudioPlayerView.Clear();
        }

        // On a forced reload the selection is dropped, any progress dialog is closed and the root
        // feed is rebuilt. The activity's current issue URL and previous index (-1) are also reset
        // so no stale page is restored.
        if (forceLoadIssue) {
            readerLibApplication.currentSelectedIssue = null;
            ((ReaderActivityBase) activity).dismissProgressDialog();
            readerLibApplication.setupRootFeed();
            ((ReaderActivityBase) activity).currentIssueURL = "";
            ((ReaderActivityBase) activity).prevIndex = -1;
        }

        if (VarsBase.GCM_ENABLED) {
            //GCM
            final String regId = GCMMessaging.getRegistrationId(activity.getApplicationContext());

            // Device registration runs on a background thread, and its result is only logged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isDeviceRegistered = HttpConnection.registerDevice(regId);
                    if (isDeviceRegistered) {
                        Log.d(TAG, "Device registered properly");
                    } else {
                        Log.d(TAG, "Device not registered");
                    }
                }
            }).start();
        }

        // Must come after setupRootFeed above, so the identity check in onContentLoaded targets
        // the feed that is about to load.
        currentAtomFeed = readerLibApplication.rootFeed;
        readerLibApplication.currentSelectedFeed = null;
        readerLibApplication.currentSelectedArticle = null;

        boolean isRefresh = forceLoadIssue;
        // Polls every 50 ms until the application's download handler exists, blocking the calling
        // thread until then; interruptions are swallowed and the wait continues.
        while(readerLibApplication.downloadThreadHandler==null){
            try{
                Thread.sleep(50);
            }catch (InterruptedException e) {}
        }
        // The download itself runs on the handler's thread; forceLoadIssue is read there when the
        // runnable runs.
        readerLibApplication.downloadThreadHandler.post(downloadThreads);
    }

    /**
     * May be called from the download thread. A root-feed result tracks the page view and rebuilds
     * the drawer. Completion of currentAtomFeed is handled on the UI thread, where the identity
     * and contentAdded checks are repeated because currentAtomFeed can change between posting and
     * running.
     */
    @Override
    public void onContentLoaded(IContent content) {
        if (content.getContentType() == ContentType.rootfeed) {
            ReaderLibApplicationBase.getInstance().analyticsManager.trackSelectIssueViewPageView();
            initMainDrawer();
        }

        // For current Issue root Feed
        if (content == currentAtomFeed) {

            if (!contentAdded) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (content == currentAtomFeed) {
                            if (!contentAdded) {

                                // Mark the flag as cleared
                                readerLibApplication.setCacheCleared(false);

                                // Marks the feed as updated with its downloaded value once its
                                // content is in hand.
                                currentAtomFeed.setUpdated(currentAtomFeed.getDownloaded());

                                // Feed may have some managed objects...copy to db
                                currentAtomFeed.syncContentObjectWithDatabase();

                                // Destroy clicked content...
                                readerLibApplication.currentSelectedFeed = null;
                                readerLibApplication.currentSelectedArticle = null;

                                // Groups are rebuilt from rootFeed before any content is chosen,
                                // because initContentToOpen and openPageOrArticle look up groups
                                // in items.
                                readerLibApplication.items = Util.groupTheIssue(readerLibApplication.rootFeed);
                                initContentToOpen();
                                openPageOrArticle();

                                ((ReaderActivityBase) activity).dismissProgressDialog();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Chooses the issue to show after a load. With no click holder and a group marked to be
     * expanded at start, a tag group goes to setupTagsToShow, and any other group's first issue is
     * taken before setupContentToShow. In every other case the existing holder is checked against
     * the current issue first.
     */
    public void initContentToOpen() {
        GroupItem groupItem = Util.getExpandedGroupOnStart(readerLibApplication.items);

        // set value for the currentIssue
        if (groupItem != null && readerLibApplication.clickHolder == null) { // if undefined holder and expanded group
            if (groupItem.getType() == GroupItem.GroupTypeTag) {
                setupTagsToShow(groupItem);
            } else {
                setupIssueToShow(groupItem);
                setupContentToShow();
            }
        } else {    // click holder exist (title in groups)
            // verifyClickHolder reads clickHolder.getGroupId, so this branch expects a holder to
            // be set.
            verifyClickHolder();
            setupContentToShow();
        }
    }

    /**
     * Lets the holder's group win when it differs from the group that indexes the current issue. A
     * tag group is routed to setupTagsToShow; another group's first item becomes the current
     * issue. When no group indexes the issue, nothing changes.
     */
    private void verifyClickHolder() {
        GroupItem groupItem;
        GroupItem indexGroup = Util.findIndexGroupForContent(readerLibApplication.currentSelectedIssue);

        if (indexGroup != null) {
            // Same group: the current issue already matches the holder, so it is kept.
            if (readerLibApplication.clickHolder.getGroupId().equals(indexGroup.getGroupId())) {
//                    do noting because the current issue is set
            } else {    // check if there is item with same id as current issue in another part of group
                groupItem = Util.getGroupByID(readerLibApplication.clickHolder.getGroupId(), readerLibApplication.items);
                if (groupItem != null) {
                    if (groupItem.getType() == GroupItem.GroupTypeTag) {
                        setupTagsToShow(groupItem);
                    } else {
                        readerLibApplication.currentSelectedIssue = (ContentFeed) groupItem.getItems().get(0);
                    }
                }
            }
        }
    }

    /**
     * For a tag group, either opens its single item as an issue (config valid, exactly one item,
     * open-single-tag-group-as-issue on) with row position 0, or opens the tags feed for the group
     * id with row position -1, which means no row is checked.
     */
    public void setupTagsToShow(GroupItem groupItem) {
        if (readerLibApplication.dynamicConfigFile != null
                && readerLibApplication.dynamicConfigFile.isValid()
                && groupItem.getItems().size() == 1
                && readerLibApplication.dynamicConfigFile.getOpenSingleTagGroupAsIssue()) {

            readerLibApplication.currentSelectedIssue = (ContentFeed) groupItem.getItems().get(0);
            readerLibApplication.clickHolder = ((ReaderActivityBase) activity).getClickHolderInstance(null, 0, 0, groupItem.getGroupId(), 0, 0);
        } else {
            readerLibApplication.currentSelectedIssue = readerLibApplication.tagsFeed.getDcsm().getContentTagsFeed(groupItem.getGroupId());
            readerLibApplication.clickHolder = ((ReaderActivityBase) activity).getClickHolderInstance(null, -1, 0, groupItem.getGroupId(), 0, 0);
        }
    }

    /**
     * Opens the first issue of a non-empty group with position -1, so the group is highlighted but
     * no row is checked. A null or empty group leaves the state unchanged.
     */
    public void setupIssueToShow(GroupItem groupItem) {
        if (groupItem != null && groupItem.getItems().size() > 0) {
            readerLibApplication.currentSelectedIssue = (ContentFeed) groupItem.getItems().get(0);
            readerLibApplication.clickHolder = ((ReaderActivityBase) activity).getClickHolderInstance(null, -1, 0, groupItem.getGroupId(), 0, 0);
        }
    }

    @Override
    public void onDownloadError(IContent content, Exception err) {
        ((ReaderActivityBase) activity).onDownloadError(content, err);
    }

    /**
     * Resetting the flag makes the next initializeData call reinitialise the issue data even when
     * no reload is forced.
     */
    public void onResume() {
        readerLibApplication.alreadyInitializeExecuted = false;
    }

    /**
     * Chooses how the current issue opens. With a valid dynamic config and issue startup,
     * text-only and regular issues open in the web view (operation 3) and others as print pages.
     * Other startup types pick operation 3 or 1 on the click holder and then run it. Without a
     * valid config, only the issue kind decides.
     */
    public void openPageOrArticle() {
        if (readerLibApplication.currentSelectedIssue != null) {
            if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                if (readerLibApplication.dynamicConfigFile.getStartupType() == DynamicConfigFile.StartupType.issue) {

                    if (readerLibApplication.currentSelectedIssue.isTextOnlyIssue() || readerLibApplication.currentSelectedIssue.isRegularIssue()) { // text only open first atricle
                        if (readerLibApplication.clickHolder != null) {
                            // Operation 3 is the case openContent handles with selectItem, which
                            // opens the holder's content as an article.
                            readerLibApplication.clickHolder.setOpenOperation(3);
                        }
                        if (activity instanceof ContentWebViewBase) {
                            ((ContentWebViewBase) activity).init();
                            autoOpenDrawer();
                        }
                    } else {
                        openPrintPages();
                    }
                } else {
                    if (readerLibApplication.clickHolder != null) {
                        // For a tag feed, or a holder whose operation is still 0, an operation is
                        // chosen here; any other operation already on the holder is kept.
                        if (readerLibApplication.currentSelectedIssue instanceof ContentMyTagFeed) {
                            readerLibApplication.clickHolder.setOpenOperation(3);
                        } else if (readerLibApplication.clickHolder.getOpenOperation() == 0) {
                            GroupItem groupItem = Util.getGroupByID(readerLibApplication.clickHolder.getGroupId(), readerLibApplication.items);
                            // Example: single-issue groups open as an issue and the group holds 1
                            // issue, so operation 3 (open the issue). With 4 issues, or the flag
                            // off, operation 1 (issue list table).
                            if (readerLibApplication.dynamicConfigFile.getOpenSingleIssueGroupAsIssue() && groupItem != null && groupItem.getItems().size() < 2) {
                                readerLibApplication.clickHolder.setOpenOperation(3);
                            } else {
                                readerLibApplication.clickHolder.setOpenOperation(1);
                            }
                        }
                    } else {
                        ClickHolder clickHolder;
                        if (readerLibApplication.items != null && readerLibApplication.items.size() > 0) {
                            // With no holder, one is made for the first group and the same
                            // under-2-items rule chooses between operations 3 and 1.
                            clickHolder = ((ReaderActivityBase) activity).getClickHolderInstance(null, -1, 0, readerLibApplication.items.get(0).getGroupId(), 0, 0);
                            GroupItem groupItem = Util.getGroupByID(clickHolder.getGroupId(), readerLibApplication.items);
                            if (readerLibApplication.dynamicConfigFile.getOpenSingleIssueGroupAsIssue() && groupItem != null && groupItem.getItems().size() < 2) {
                                clickHolder.setOpenOperation(3);
                            } else {
                                clickHolder.setOpenOperation(1);
                            }
                        } else {
                            // No groups at all: a holder with an empty group id always gets
                            // operation 1.
                            clickHolder = ((ReaderActivityBase) activity).getClickHolderInstance(null, -1, 0, "", 0, 0);
                            clickHolder.setOpenOperation(1);
                        }

                        readerLibApplication.clickHolder = clickHolder;

                    }
                    ((ReaderActivityBase) activity).getNavigationDrawer().runOpenContent();
                    if (activity instanceof ContentWebViewBase) {
                        ((ContentWebViewBase) activity).init();
                    }

                    autoOpenDrawer();
                }
            } else {
                if (readerLibApplication.currentSelectedIssue.isTextOnlyIssue() || readerLibApplication.currentSelectedIssue.isRegularIssue()) {
                    if (activity instanceof ContentWebViewBase) {
                        ((ContentWebViewBase) activity).init();
                    }
                } else {
                    openPrintPages();
                }
            }
        } else {
            Log.d(TAG, "Error: current selected issue is null!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * On Lollipop and later, with PDF control enabled, the issue is tracked, the cache queue is
     * cleared and operation 5 (print-page issue table) runs. Otherwise the activity's own page
     * view starts.
     */
    public void openPrintPages() {
        if (VarsBase.usePDFControlIfCan && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((ReaderActivityBase) activity).trackAccessToIssue(readerLibApplication.currentSelectedIssue);
            readerLibApplication.cacheIssueManager.ClearQueue();
            if (readerLibApplication.clickHolder != null) {
                readerLibApplication.clickHolder.setOpenOperation(5);
            }
            ((ReaderActivityBase) activity).getNavigationDrawer().runOpenContent();
        } else {
            // Issue already exists - just load pages
            ((ReaderActivityBase) activity).startPageView();
        }
    }

    /**
     * Opens the drawer at most once per process: the singleton flag is set before the config is
     * checked, so even a run that opens nothing uses up the one chance.
     */
    public void autoOpenDrawer() {
        if (readerLibApplication.mDrawerLayout != null && !readerLibApplication.drawerIsOpenAtLeastOnce) {
            readerLibApplication.drawerIsOpenAtLeastOnce = true;
            if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                if (readerLibApplication.isTabletDevice()) {
                    if (readerLibApplication.dynamicConfigFile.getIsMenuVisibleOnStartupTablet()) {
                        readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                    }
                } else {
                    // On phones the drawer is also checked for being open already, so openDrawer
                    // is not called twice.
                    if (readerLibApplication.dynamicConfigFile.getIsMenuVisibleOnStartupPhone() && !readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer)) {
                        readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                    }
                }
            }
        }
    }

    /**
     * Makes sure an issue is selected and a click holder describes it. With no issue, it takes the
     * first item of the first group, or else the first available issue of the feed. With an issue
     * already chosen, only the holder is rebuilt. A null current feed triggers a fresh
     * initialisation.
     */
    public void setupContentToShow() {
        if (readerLibApplication.currentSelectedIssue == null && currentAtomFeed != null) {
            // No available issues leaves the current issue null, and no holder is built.
            if (currentAtomFeed.getAtomArray_AvailableOnly() != null && currentAtomFeed.getAtomArray_AvailableOnly().size() > 0) {
                // open first first issue
                if (readerLibApplication.items != null && readerLibApplication.items.size() > 0 && readerLibApplication.items.get(0).getItems() != null && readerLibApplication.items.get(0).getItems().size() > 0) {
                    readerLibApplication.currentSelectedIssue = (ContentFeed) readerLibApplication.items.get(0).getItems().get(0);
                } else { // open first avalible issue
                    readerLibApplication.currentSelectedIssue = (ContentFeed) currentAtomFeed.getAtomArray_AvailableOnly().get(0);
                }
                initClickHolder();
            } else {
                readerLibApplication.currentSelectedIssue = null;
            }
        } else {
            if (readerLibApplication.currentSelectedIssue != null) { // issue was set and open with ClickHolder
                initClickHolder();
            }
            // currentAtomFeed is null before initializeIssueData has run, so the flag is reset and
            // initialisation is started from here.
            if (currentAtomFeed == null) {
                readerLibApplication.alreadyInitializeExecuted = false;
                initializeData();
            }
        }
    }

    /**
     * Rebuilds the click holder for the group that indexes the current issue. Under issue-list
     * startup, a tag group goes through setupTagsToShow, which may also replace the current issue,
     * and other groups get position -1. Otherwise the holder gets the issue's row position inside
     * its group. When no group is found, the holder is left unchanged.
     */
    public void initClickHolder() {
        GroupItem indexGroup = Util.findIndexGroupForContent(readerLibApplication.currentSelectedIssue);

        if (indexGroup != null) {
            if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                if (readerLibApplication.dynamicConfigFile.getStartupType() == DynamicConfigFile.StartupType.issueList) {
                    if (indexGroup.getType() == GroupItem.GroupTypeTag) {
                        setupTagsToShow(indexGroup);
                    } else {
                        readerLibApplication.clickHolder = ((ReaderActivityBase) activity).getClickHolderInstance(null, -1, 0, indexGroup.getGroupId(), 0, 0);
                    }
                } else {
                    readerLibApplication.clickHolder = ((ReaderActivityBase) activity).getClickHolderInstance(null, Util.findPositionInGroupForContent(readerLibApplication.currentSelectedIssue), 0, indexGroup.getGroupId(), 0, 0);
                }
            } else {
                readerLibApplication.clickHolder = ((ReaderActivityBase) activity).getClickHolderInstance(null, Util.findPositionInGroupForContent(readerLibApplication.currentSelectedIssue), 0, indexGroup.getGroupId(), 0, 0);
            }
        }
    }

    public void initDrawerLayout() {
        // Inflated without a parent; the caller attaches fullLayout, while actContent and toolBar
        // are kept on the singleton for the slide listener to move.
        readerLibApplication.fullLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.navigation_drawer, null);
        readerLibApplication.actContent = (FrameLayout) readerLibApplication.fullLayout.findViewById(R.id.content_frame);
        readerLibApplication.toolBar = (Toolbar) readerLibApplication.fullLayout.findViewById(R.id.toolbar);

    }

    /**
     * Builds the drawer contents. The settings, help and tags-manager screens skip the issue lists
     * and only set up the drawer chrome. Other screens post the work to the container's queue,
     * replace its children with the small or big layout, fill the lists and then set up the
     * chrome.
     */
    public void initMainDrawer() {
        Log.d(TAG, "initMainDrawer");

        if (readerLibApplication.rootFeed != null) {
            readerLibApplication.items = Util.groupTheIssue(readerLibApplication.rootFeed);
        }

        if (readerLibApplication.isSettings || readerLibApplication.isHelp || readerLibApplication.isTagsManager) {
            initDrawerDesign();
        } else {
            Log.e(TAG, "inflate big layout!!");
            // The post runs after the current UI work. The size check and both layouts use items
            // as they are when it runs, not when it was posted.
            getNavigationContainer().post(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "Items is null: " + (readerLibApplication.items == null));
                    // With no items, no list layout is inflated, but initDrawerDesign still runs
                    // below so the toolbar and buttons work.
                    if (readerLibApplication.items != null && activity != null && readerLibApplication.items.size() > 0) {
                        Log.e(TAG, "Items is empty: " + readerLibApplication.items.size());
                        getNavigationContainer().removeAllViews();
                        if (isNotEnoughSpaceForGroups()) {
                            Log.e(TAG, "Small screen");
                            ViewGroup container = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.navigation_drawer_small_screen, null);
                            getNavigationContainer().addView(container);
                            initListWithGroupsForSmallScreen();
                        } else {
                            Log.e(TAG, "Big screen");
                            ViewGroup container = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.navigation_drawer_big_screen, null);
                            getNavigationContainer().addView(container);

                            initListWithGroups();
                        }
                    }
                    initDrawerDesign();
                }
            });

        }

    }

    /**
     * Returns true only when the stacked group headers would not fit in the screen height. Needed
     * space = status bar + two toolbar heights + (visible groups + 3) list-item heights.
     */
    public boolean isNotEnoughSpaceForGroups() {

        if (readerLibApplication.items != null && activity != null) {

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int height = size.y;
            int statusBarHeightAsX = Util.getStatusBarHeight(activity);

            float borderHeight = activity.getResources().getDimension(R.dimen.drawer_toolbar_height) * 2;

            // Example: a 1280 px screen, 50 px status bar, 56 px toolbar (112 for two) and 48 px
            // items. With 20 visible groups, 23 × 48 = 1104 and the sum is 1266, leaving 14 px
            // free, so false. With 21 groups the sum is 1314, so -34 and true.
            float groupHeight = activity.getResources().getDimension(R.dimen.drawer_list_item_height) * (Util.getNumberOfVisibleGroups(readerLibApplication.items) + 3);

            float sumHeight = statusBarHeightAsX + groupHeight + borderHeight;

            float freeSpaceHeight = (float) (height - sumHeight);

            Log.e(TAG, "Free space: " + freeSpaceHeight + " screen height: " + height + " sume height: " + sumHeight);

            // Exactly 0 px free still counts as enough space; only a negative value selects the
            // small-screen layout.
            if (freeSpaceHeight < 0)
                return true;
        }
        return false;
    }

    /**
     * Small-screen setup. Groups are filtered on a background thread, keeping tag groups and
     * groups with permitted content. Then on the UI thread the group list is filled, the holder's
     * group is selected, and the item list for that group (or the first kept group) is built.
     */
    private void initListWithGroupsForSmallScreen() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long sTime = System.nanoTime();
                final List<GroupItem> groupItemsAfterFiltered = new ArrayList<GroupItem>();
                if (readerLibApplication.items != null && getListGroupSmallView() != null) {
                    for (GroupItem group : readerLibApplication.items) {
                        List<IContent> iContentList = Util.groupHavePermissions(group);

                        // && binds tighter than ||, so a tag group is kept even when it has no
                        // permitted content.
                        if (iContentList != null && iContentList.size() > 0 || group.getType() == GroupItem.GroupTypeTag) {
                            groupItemsAfterFiltered.add(group);
                        }
                    }
                }
                long elapsedTime = System.nanoTime() - sTime;
                double seconds = (double) elapsedTime / 1000000000.0;
                Log.d(TAG, "Time in seconds:" + seconds + " filtered method");
                final long ssTime = System.nanoTime();
                activity.runOnUiThread(new Runnable() {


                    @Override
                    public void run() {
                        // With no kept groups or no group list in the layout, nothing is set up.
                        if (getListGroupSmallView() != null && groupItemsAfterFiltered.size() > 0) {
                            GroupListAdapter groupListAdapter = new GroupListAdapter(activity, groupItemsAfterFiltered);
                            getListGroupSmallView().setAdapter(groupListAdapter);
                            getListGroupSmallView().setDivider(null);
                            getListGroupSmallView().setDividerHeight(0);
                            GroupItem groupToSelect = null;
                            int indexToSelect = -1;

                            if (readerLibApplication.clickHolder != null) {
                                for (GroupItem groupItem : groupItemsAfterFiltered) {
                                    if (groupItem.getGroupId().equals(readerLibApplication.clickHolder.getGroupId())) {
                                        // The loop does not stop at a match, so if several groups
                                        // share the holder's id, the last one is selected.
                                        int indexSelected = groupItemsAfterFiltered.indexOf(groupItem);
                                        indexToSelect = indexSelected;
                                        groupToSelect = groupItem;
                                    }
                                }
                            } else {
                                // No holder yet: initialisation is restarted; the group index
                                // stays -1, so no group is selected here.
                                readerLibApplication.alreadyInitializeExecuted = false;
                                initializeData();
                            }

                            groupListAdapter.setSelectedPosition(indexToSelect);
                            getListGroupSmallView().setSelection(indexToSelect);
                            getListGroupSmallView().setOnItemClickListener(onClickGroup);

                            // get(0) is reached only when at least one group passed the filter,
                            // because of the size check above.
                            initIssueListInSmallView(groupToSelect != null ? groupToSelect : groupItemsAfterFiltered.get(0));

                            // When the holder's group is found and the holder says it is not
                            // expanded, a group click is simulated to flip straight to that
                            // group's item list.
                            if (readerLibApplication.clickHolder != null && !readerLibApplication.clickHolder.isExpanded() && groupToSelect != null) {
                                groupListAdapter.setSelectedGroup(readerLibApplication.clickHolder.getGroupId());
                                final GroupItem finalGroupToSelect = groupToSelect;
                                groupItemPerformClick(finalGroupToSelect, ITEM_LIST_VIEW);
                            }
                        }
                    }
                });
                // Measures only the time taken to post the UI runnable, not the time the runnable
                // takes to run.
                double sseconds = (double) (System.nanoTime() - ssTime) / 1000000000.0;
                Log.d(TAG, "Time in seconds:" + sseconds + " second thing method");
            }
        }).start();
    }

    /**
     * Builds the one item list that the small screen reuses for every group. A header and
     * ListViewDrawer are created with a new shared SlideLayoutAdapter, stored on the singleton for
     * groupItemPerformClick, and placed in drawer_items, with the flipper showing the group list.
     */
    private void initIssueListInSmallView(GroupItem groupItem) {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = setupDrawerHeader(mInflater, groupItem);
        final TextView title;
        title = initSelectedHeaderSmallView(groupItem, header);
        ListViewDrawer listItems = new ListViewDrawer(activity, readerLibApplication.mSliderLayout, groupItem);
        readerLibApplication.slideLayoutAdapter = new SlideLayoutAdapter(activity, groupItem.getItems());
        readerLibApplication.slideLayoutAdapter.setHeader(header);

        readerLibApplication.listViewDrawer = listItems;

        listItems.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        listItems.setOnItemClickListener(onClickChild);
        listItems.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listItems.setDivider(null);
        listItems.setDividerHeight(0);

        if (groupItem.getType() == GroupItem.GroupTypeTag && groupItem.isManageable()) {
            // The manage-tags footer is added at most once. The view is kept on the singleton so
            // groupItemPerformClick can remove it when a non-tag group is shown.
            if (readerLibApplication.listViewDrawer.getFooterViewsCount() <= 0) {
                readerLibApplication.smallListViewFooter = addManageTagsButton(mInflater, groupItem, listItems);
            }
        }

        // The adapter is set after the footer: on older Android releases a footer added after
        // setAdapter is not shown.
        listItems.setAdapter(readerLibApplication.slideLayoutAdapter);
        selectCurrentItemSmallView(title, listItems, groupItem);

        ViewGroup viewGroupList = (ViewGroup) activity.findViewById(R.id.drawer_items);
        if (viewGroupList != null) {
            viewGroupList.removeAllViews();
            viewGroupList.addView(header);
            viewGroupList.addView(listItems);
            if (getSmallFlipper() != null) {
                getSmallFlipper().setDisplayedChild(GROUP_LIST_VIEW);
            }
        }
    }

    /**
     * Sets up the small-screen header for a group. It tags the header with the GroupItem,
     * replacing the id string set by setupDrawerHeader, applies the selected background and
     * indicator, and on tap returns to the group list after running the group's behaviour. Returns
     * the header title for the caller to colour.
     */
    private TextView initSelectedHeaderSmallView(GroupItem groupItem, View header) {
        header.setTag(groupItem);
        TextView title = (TextView) header.findViewById(R.id.title_header_sidebar);
        ViewGroup viewGroup = (ViewGroup) header.findViewById(R.id.drawer_header_for_event);
        if (viewGroup != null) {
            if (Util.isGroupColorFromCMS()) {
                // A CMS colour of 0 counts as unset and the default selected colour is used, so
                // fully transparent can't be chosen from the CMS.
                if (groupItem.getSelectedBgColor() != 0) {
                    viewGroup.setBackgroundColor(groupItem.getSelectedBgColor());
                } else {
                    viewGroup.setBackgroundColor(Util.getBackgroundGroupColor(true));
                }
            } else {
                viewGroup.setBackgroundColor(Util.getBackgroundGroupColor(true));
            }
        }

        ImageView indicator = (ImageView) header.findViewById(R.id.header_navigation_image);
        if (indicator != null) {
            Util.setIndicator(indicator, true);
        }

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is a GroupItem here because both this method and groupItemPerformClick
                // store one on the header.
                GroupItem group = (GroupItem) v.getTag();
                if (getListGroupSmallView().getAdapter() instanceof GroupListAdapter) {
                    ((GroupListAdapter) getListGroupSmallView().getAdapter()).setSelectedGroup(group.getGroupId());
                    ((GroupListAdapter) getListGroupSmallView().getAdapter()).notifyDataSetChanged();
                }

                if (getSmallFlipper() != null && group != null) {
                    runGroupBehavior(group);
                    getSmallFlipper().setDisplayedChild(GROUP_LIST_VIEW);
                }
            }
        });
        return title;
    }

    private void selectCurrentItemSmallView(TextView title, ListViewDrawer listItems, GroupItem groupItem) {
        // With a checked row (position 0 or more), that row is marked and the header title takes
        // the unselected colour; with position -1, the title takes the selected colour instead.
        if (readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.getPosition() > -1) {
            if (readerLibApplication.slideLayoutAdapter != null) {
                readerLibApplication.slideLayoutAdapter.setCurrentSelected(readerLibApplication.clickHolder.getPosition());
            }
            listItems.setItemChecked(readerLibApplication.clickHolder.getPosition(), true);

            if (title != null) {
                if (Util.isGroupColorFromCMS()) {
                    if (groupItem.getUnSelectedFontColor() != 0) {
                        title.setTextColor(groupItem.getUnSelectedFontColor());
                    } else {
                        title.setTextColor(Util.getTextGroupColor(false));
                    }
                } else {
                    title.setTextColor(Util.getTextGroupColor(false));
                }
            }
        } else {
            if (title != null) {
                if (Util.isGroupColorFromCMS()) {
                    if (groupItem.getSelectedFontColor() != 0) {
                        title.setTextColor(groupItem.getSelectedFontColor());
                    } else {
                        title.setTextColor(Util.getTextGroupColor(true));
                    }
                } else {
                    title.setTextColor(Util.getTextGroupColor(true));
                }
            }
        }
    }

    View.OnClickListener manageTagsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The group id is stored under this key by addManageTagsButton, so the same listener
            // can serve footers of several groups.
            String groupID = (String) v.getTag(R.string.drawer_group_id_string);
            openManageTags(groupID);


        }
    };

    /**
     * Builds the manage-tags footer for a tag group and appends it to the list. Text and colours
     * come from the dynamic config when present; otherwise the layout's defaults stay. The
     * returned view lets callers remove it later.
     */
    public View addManageTagsButton(LayoutInflater mInflater, GroupItem group, ListViewDrawer listItems) {
        View v = mInflater.inflate(R.layout.tag_list_drawer_manage_button, null);

        TextView manage_my_tags = (TextView) v.findViewById(R.id.tags_manage_info_txt);
        if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {

            if (readerLibApplication.dynamicConfigFile.getStringList().containsKey("manageMyTags")) {
                manage_my_tags.setText(readerLibApplication.dynamicConfigFile.getStringList().get("manageMyTags"));
            }

            if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("leftSideMenuItemBackgroundUnselected")) {
                // Color.parseColor throws IllegalArgumentException when the config string is not a
                // colour it can parse.
                manage_my_tags.setBackgroundColor(Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList().get("leftSideMenuItemBackgroundUnselected")));
            }
            if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("leftSideMenuItemTextColorUnselected")) {
                manage_my_tags.setTextColor(Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList().get("leftSideMenuItemTextColorUnselected")));
            }
        }
        Util.setFontsForItem(manage_my_tags);

        v.setOnClickListener(manageTagsListener);
        v.setTag(R.string.drawer_group_id_string, group.getGroupId());
        // Must run before setAdapter on the list for the footer to appear on older Android
        // releases; both callers add the footer before setting the adapter.
        listItems.addFooterView(v);

        return v;
    }

    public void initDrawerDesign() {
        // The drawer layout is looked up first because initDrawer, initButtons and the toolbar
        // handlers all use mDrawerLayout.
        readerLibApplication.mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        initDrawer();
        initToolBar();
        initButtons();
        initTestDevice();
        initFlipper();
        initSearch();
        initShare();
    }

    /**
     * Big-screen setup. For each kept group the slider gets a header and a list, each list with
     * its own adapter. Only the holder's group is visible, and its adapter becomes the shared one.
     * Max heights then expand that list and collapse the others, and the holder's checked row and
     * scroll position are restored.
     */
    private void initListWithGroups() {
        final List<ListViewDrawer> controls = new ArrayList<>();
        readerLibApplication.mSliderLayout = (SliderLayout) activity.findViewById(R.id.slider_layout);

        if (readerLibApplication.mSliderLayout != null) {
            // Posted so the slider is rebuilt from the UI queue after the current layout work.
            readerLibApplication.mSliderLayout.post(new Runnable() {
                @Override
                public void run() {
                    LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    readerLibApplication.mSliderLayout.removeAllViews();
                    int count = 0;
                    boolean atLeastOne = false;
                    ListViewDrawer listToInit = null;
                    boolean noOneOpen = true;

                    if (readerLibApplication.items != null) {
                        for (GroupItem group : readerLibApplication.items) {
                            List<IContent> iContentList = Util.groupHavePermissions(group);

                            if (iContentList != null && iContentList.size() > 0 || group.getType() == GroupItem.GroupTypeTag) {
                                atLeastOne = true;
                                ListViewDrawer listItems = new ListViewDrawer(activity, readerLibApplication.mSliderLayout, group);
                                SlideLayoutAdapter slideLayoutAdapter = new SlideLayoutAdapter(activity, group.getItems());
                                listItems.setAdapter(slideLayoutAdapter);
                                listItems.setOnItemClickListener(onClickChild);
                                listItems.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                                listItems.setDivider(null);
                                listItems.setDividerHeight(0);

                                if (group.getType() == GroupItem.GroupTypeTag && group.isManageable()) {
                                    addManageTagsButton(mInflater, group, listItems);
                                }

                                // The list whose group id matches the holder becomes the one to
                                // restore; its adapter replaces the shared slideLayoutAdapter.
                                if (readerLibApplication.clickHolder != null && group.getGroupId().equals(readerLibApplication.clickHolder.getGroupId())) {
                                    listToInit = listItems;
                                    readerLibApplication.slideLayoutAdapter = slideLayoutAdapter;
                                    listItems.setVisibility(View.VISIBLE);
                                    noOneOpen = false;
                                } else {
                                    listItems.setVisibility(View.INVISIBLE);
                                }

                                // Headers and lists are added in pairs, header first, so the
                                // slider's children alternate header, list.
                                View header = setupDrawerHeader(mInflater, group);
                                readerLibApplication.mSliderLayout.addView(header);
                                readerLibApplication.mSliderLayout.addView(listItems, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                controls.add(listItems);
                                count++;
                            }
                        }
                    }

                    // If no list matched the holder, the first list with more than one row is made
                    // visible instead.
                    if (noOneOpen) {
                        ListViewDrawer isNeedFirstOpened = getControlWithMoreThanOne(controls, 0);
                        if (isNeedFirstOpened != null) {
                            isNeedFirstOpened.setVisibility(View.VISIBLE);
                        }
                    }

                    readerLibApplication.mSliderLayout.initGroups((ReaderActivityBase) activity);

                    for (ListViewDrawer list : controls) {
                        GroupItem groupItem = list.getGroupItem();

                        String groupID = list.getGroupId();

                        boolean isTagGroup = Util.IsTagsGroup(readerLibApplication, groupID);

                        if (readerLibApplication.clickHolder != null) {
                            if (isTagGroup || groupItem.isExpendable()) {
                                if (readerLibApplication.clickHolder.getGroupId().equals(groupID)) {
                                    // Full height is rows × item height; for example 4 rows of 48
                                    // px give 192. An empty tag group gets one row's height (48)
                                    // so its manage button has room.
                                    float height = list.getAdapter().getCount() * activity.getResources().getDimension(R.dimen.drawer_list_item_height);

                                    if (isTagGroup && height == 0) {
                                        height = activity.getResources().getDimension(R.dimen.drawer_list_item_height);
                                    }
                                    readerLibApplication.mSliderLayout.updateMaxHeight(list, (int) height);
                                } else {
                                    readerLibApplication.mSliderLayout.updateMaxHeight(list, 0);
                                }
                            } else {
                                readerLibApplication.mSliderLayout.updateMaxHeight(list, 0);
                            }
                        } else {
                            // Without a holder, only the first kept list is expanded and all the
                            // others get height 0.
                            if (controls.indexOf(list) == 0) {
                                float height = list.getAdapter().getCount() * activity.getResources().getDimension(R.dimen.drawer_list_item_height);

                                if (isTagGroup && height == 0) {
                                    height = activity.getResources().getDimension(R.dimen.drawer_list_item_height);
                                }
                                readerLibApplication.mSliderLayout.updateMaxHeight(list, (int) height);
                            } else {
                                readerLibApplication.mSliderLayout.updateMaxHeight(list, 0);
                            }
                        }
                    }
                    if (listToInit != null && readerLibApplication.clickHolder != null) {

                        // Position -1 means no row is checked, so only the scroll position is
                        // restored.
                        if (readerLibApplication.clickHolder.getPosition() != -1) {
                            if (readerLibApplication.slideLayoutAdapter != null) {
                                readerLibApplication.slideLayoutAdapter.setCurrentSelected(readerLibApplication.clickHolder.getPosition());
                            }
                            listToInit.setItemChecked(readerLibApplication.clickHolder.getPosition(), true);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Restores the first visible row and its pixel offset captured in
                            // onClickChild; only on Lollipop and later.
                            listToInit.setSelectionFromTop(readerLibApplication.clickHolder.getFirstVisiblePosition(), readerLibApplication.clickHolder.getTopPadding());
                        }
                    }
                    readerLibApplication.mSliderLayout.expandView();
                }

            });
        }
    }

    /**
     * Inflates a group header without attaching it, tags it with the group id string and applies
     * the group title font.
     */
    public View setupDrawerHeader(LayoutInflater mInflater, GroupItem group) {
        View header = mInflater.inflate(R.layout.drawer_list_header, null, false);
        header.setTag(group.getGroupId());
        TextView titleGroup = (TextView) header.findViewById(R.id.title_header_sidebar);
        titleGroup.setText(group.getTitle());
        Util.setFontsForGroup(titleGroup);
        return header;
    }

    /**
     * Finds the first list at or after position whose adapter has more than one row, searching
     * recursively; returns null when none does. Example: row counts [1, 1, 3] return the third
     * list.
     */
    private ListViewDrawer getControlWithMoreThanOne(List<ListViewDrawer> controls, int position) {
        if (controls == null || controls.size() == 0 || position >= controls.size()) {
            return null;
        }
        if (controls.get(position).getAdapter().getCount() > 1) {
            return controls.get(position);
        } else
            return getControlWithMoreThanOne(controls, ++position);
    }

    public void initDrawer() {
        initGestureDetector();

        // The drawer view must be set before initDynamicConfiguration. runOnUiThread runs at once
        // when called on the UI thread, and the border colour code reads this field.
        readerLibApplication.drawer = readerLibApplication.mDrawerLayout.findViewById(R.id.drawer);

        initDynamicConfiguration();

        readerLibApplication.mDrawerToggle = new ActionBarDrawerToggle(activity, readerLibApplication.mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            /** Moves the content and the toolbar together with the sliding drawer. */
            public void onDrawerSlide(final View drawerView, final float slideOffset) {

                // The shift follows the drawer's visible width; for example a 300 px drawer at
                // offset 0.5 moves the content and toolbar by 150 px.
                float moveFactor = (drawerView.getWidth() * slideOffset);
                final ViewGroup content = readerLibApplication.actContent;
                final Toolbar toolbar = readerLibApplication.toolBar;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (content != null) {
                        // A page view is scrolled back by the shift from its current position
                        // instead of being translated, so its page content moves with the drawer.
                        if (activity instanceof PageViewBase) {
                            PageViewBase pageViewBase = (PageViewBase) activity;
                            int x = (int) (pageViewBase.getPageView().getCurrentScrollPosition() - moveFactor);
                            pageViewBase.getPageView().scrollTo(x, 0);
                        } else {
                            content.setTranslationX(moveFactor);
                        }
                    }
                    if (toolbar != null)
                        toolbar.setTranslationX(moveFactor);
                } else {
                    // Before Honeycomb there is no setTranslationX, so a 50 ms animation from the
                    // last offset to the new one is run and held with fillAfter.
                    TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
                    anim.setDuration(50);
                    anim.setFillAfter(true);
                    if (content != null)
                        content.startAnimation(anim);
                    if (toolbar != null)
                        toolbar.startAnimation(anim);

                    lastTranslate = moveFactor;
                }
            }

            public void onDrawerClosed(View view) {
                readerLibApplication.isDrawerOpened = false;
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                readerLibApplication.isDrawerOpened = true;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                DrawerLayout mDrawerLayout = readerLibApplication.mDrawerLayout;
                // When settling starts while the drawer is not reported open, video overlays in
                // the PDF helpers are moved to 0,0 and the page view's video player is cleared.
                if (DrawerLayout.STATE_SETTLING == newState) {
                    if (!readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer)) {
                        if (activity instanceof ContentWebViewBase) {
                            if (((ContentWebViewBase) activity).pdfViewBaseWithoutActivity != null && ((ContentWebViewBase) activity).pdfViewBaseWithoutActivity.getPdfHelper() != null) {
                                ((ContentWebViewBase) activity).pdfViewBaseWithoutActivity.getPdfHelper().moveVideoPosition(0,0);
                            }
                        } else if (activity instanceof PDFViewBase) {
                            if (((PDFViewBase) activity).getPdfHelper() != null) {
                               ((PDFViewBase) activity).getPdfHelper().moveVideoPosition(0,0);
                            }
                        } else if (activity instanceof PageViewBase) {
                            if (((PageViewBase) activity).getPageView() != null) {
                                ((PageViewBase) activity).getPageView().clearVideoPlayer();
                            }
                        }
                    }
                }
            }
        };

        // Set the drawer toggle as the DrawerListener
        readerLibApplication.mDrawerLayout.setDrawerListener(readerLibApplication.mDrawerToggle);
    }

    /**
     * init dinamic configuration
     */
    public void initDynamicConfiguration() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initDynamicButtonImages();
                // Button images are applied whether or not the config is valid; colours and fonts
                // only with a valid config.
                if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                    initDynamicColors();
                    initDynamicFonts();
                } else {
                    // Without a valid config the scrim is transparent, so opening the drawer does
                    // not dim the content.
                    readerLibApplication.mDrawerLayout.setScrimColor(android.graphics.Color.TRANSPARENT);
                }
            }
        });
    }

    /**
     * init dynamic fonts
     */
    private void initDynamicFonts() {
        // The font entry names a key in the font-files map. Both lookups must succeed before the
        // font is loaded onto the two page counters.
        if (readerLibApplication.dynamicConfigFile.getFonts() != null && readerLibApplication.dynamicConfigFile.getFontsFiles() != null
                && readerLibApplication.dynamicConfigFile.getFonts().containsKey("toolbarBreadcrumbTextFont")
                && readerLibApplication.dynamicConfigFile.getFontsFiles().containsKey(readerLibApplication.dynamicConfigFile.getFonts().get("toolbarBreadcrumbTextFont"))) {
            DynamicFont font = readerLibApplication.dynamicConfigFile.getFontsFiles().get(readerLibApplication.dynamicConfigFile.getFonts().get("toolbarBreadcrumbTextFont"));

            TextView counter = (TextView) activity.findViewById(R.id.drawer_counter_page);
            TextView counterGallery = (TextView) activity.findViewById(R.id.drawer_gallery_counter);
            if (counter != null) {
                font.loadFont(counter);
            }
            if (counterGallery != null) {
                font.loadFont(counterGallery);
            }

        }
    }

    /**
     * init dynamic colors for all elements
     */
    public void initDynamicColors() {
        if (readerLibApplication.dynamicConfigFile.getColorsList() != null) {

            // overlay color for background when drawer is opened
            if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("overlayRGBA")) {
                // overlayRGBA becomes the scrim colour shown over the content while the drawer is
                // open; when the key is missing, the scrim is transparent.
                String color = readerLibApplication.dynamicConfigFile.getColorsList().get("overlayRGBA");
                readerLibApplication.mDrawerLayout.setScrimColor(Color.parseColor(color));
            } else {
                readerLibApplication.mDrawerLayout.setScrimColor(android.graphics.Color.TRANSPARENT);
            }

            // background for header in side navigation panel
            if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("leftSideMenuHeaderBackground")) {
                String sideMenuHeaderBackground = readerLibApplication.dynamicConfigFile.getColorsList().get("leftSideMenuHeaderBackground");

                if (!TextUtils.isEmpty(sideMenuHeaderBackground)) {
                    ViewGroup sideMenuHeader = (ViewGroup) activity.findViewById(R.id.drawer_header_panel);
                    if (sideMenuHeader != null) {
                        sideMenuHeader.setBackgroundColor(Color.parseColor(sideMenuHeaderBackground));
                    }
                }
            }

            // background for toolbar (header)
            if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("toolbarBackground")) {
                String toolbarBackground = readerLibApplication.dynamicConfigFile.getColorsList().get("toolbarBackground");

                if (!TextUtils.isEmpty(toolbarBackground)) {
                    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                    if (toolbar != null) {
                        toolbar.setBackgroundColor(Color.parseColor(toolbarBackground));
                    }
                }
            }

            // color for path in toolbar (header)
            if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("toolbarBreadcrumbTextColorUnselected")) {
                String toolbarTextColor = readerLibApplication.dynamicConfigFile.getColorsList().get("toolbarBreadcrumbTextColorUnselected");

                if (!TextUtils.isEmpty(toolbarTextColor)) {
                    TextView titleColor = (TextView) activity.findViewById(R.id.drawer_manage_title);
                    if (titleColor != null) {
                        titleColor.setTextColor(Color.parseColor(toolbarTextColor));
                    }
                }
            }

            // color for path in toolbar (panel with print page, zoom and etc)
            if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("toolbarBreadcrumbTextColorUnselected")) {
                // The same breadcrumb colour is also applied to the page counter and the gallery
                // counter; empty values are skipped.
                String toolbarTextColor = readerLibApplication.dynamicConfigFile.getColorsList().get("toolbarBreadcrumbTextColorUnselected");

                if (!TextUtils.isEmpty(toolbarTextColor)) {
                    TextView titleColor = (TextView) activity.findViewById(R.id.drawer_counter_page);
                    TextView titleGalleryColor = (TextView) activity.findViewById(R.id.drawer_gallery_counter);
                    if (titleColor != null) {
                        titleColor.setTextColor(Color.parseColor(toolbarTextColor));
                    }
                    if (titleGalleryColor != null) {
                        titleGalleryColor.setTextColor(Color.parseColor(toolbarTextColor));
                    }
                }
            }

            // color for footer in side navigation panel
            if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("leftSideMenuBottomBackground")) {
                String sideMenuBottom = readerLibApplication.dynamicConfigFile.getColorsList().get("leftSideMenuBottomBackground");

                if (!TextUtils.isEmpty(sideMenuBottom)) {
                    ViewGroup titleColor = (ViewGroup) activity.findViewById(R.id.drawer_bottom_panel);
                    if (titleColor != null) {
                        titleColor.setBackgroundColor(Color.parseColor(sideMenuBottom));
                    }
                }
            }

            // color for right border of drawer panel
            if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("menuRightBorder")) {
                // Recolours the border layer inside the drawer_background layer-list and sets the
                // result as the drawer's background. The singleton's drawer is used when set;
                // otherwise the view is looked up by id.
                String menuRightBorder = readerLibApplication.dynamicConfigFile.getColorsList().get("menuRightBorder");

                if (!TextUtils.isEmpty(menuRightBorder)) {
                    LayerDrawable layers;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        layers = (LayerDrawable) activity.getResources().getDrawable(R.drawable.drawer_background, null);
                    } else {
                        layers = (LayerDrawable) activity.getResources().getDrawable(R.drawable.drawer_background);
                    }
                    if (layers != null) {
                        // The cast expects the drawer_background_border layer to be a
                        // GradientDrawable.
                        GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.drawer_background_border);
                        shape.setColor(Color.parseColor(menuRightBorder));
                        if (readerLibApplication.drawer != null) {
                            readerLibApplication.drawer.setBackground(layers);
                        } else {
                            ViewGroup drawer = (ViewGroup) activity.findViewById(R.id.drawer);
                            if (drawer != null) {
                                drawer.setBackground(layers);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * init dynamic images for buttons
     */
    public void initDynamicButtonImages() {
        ImageView logo = (ImageView) activity.findViewById(R.id.logoSideBar);
        if (logo != null) {
            SharedPreferencesManager manager = SharedPreferencesManager.getSharedInstance();
            String end = manager.getCurrentEndpoint();
            // The logo depends on the stored endpoint: that endpoint uses the largeLogoAlternative
            // image or the alternative bundled logo, and any other endpoint uses largeLogo or the
            // default logo.
            if (end.equals("scotland_endpoint")) {
                if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("largeLogoAlternative")) {
                    DynamicImage image = readerLibApplication.dynamicConfigFile.getImages().get("largeLogoAlternative");
                    image.loadImage(logo);
                } else {
                    logo.setImageResource(R.drawable.logo_scot);
                }
            } else {
                if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("largeLogo")) {
                    DynamicImage image = readerLibApplication.dynamicConfigFile.getImages().get("largeLogo");
                    image.loadImage(logo);
                } else {
                    logo.setImageResource(R.drawable.logo);
                }
            }
        }

        // Each button below follows one rule: use the config image when its key exists, otherwise
        // the bundled drawable; buttons missing from the layout are skipped. Config validity is
        // not checked in this method.
        ImageButton imageOpenClose = (ImageButton) activity.findViewById(R.id.drawer_open_close);
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("drawerButton")) {
            DynamicImage image = readerLibApplication.dynamicConfigFile.getImages().get("drawerButton");
            if (imageOpenClose != null) {
                image.loadImage(imageOpenClose);
            }
        } else if (imageOpenClose != null) {
            imageOpenClose.setImageResource(R.drawable.drawer_open_close);
        }

        ImageButton imageHelp = (ImageButton) activity.findViewById(R.id.btnHelp);
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("helpButton")) {
            DynamicImage image = readerLibApplication.dynamicConfigFile.getImages().get("helpButton");
            if (imageHelp != null) {
                image.loadImage(imageHelp);
            }
        } else if (imageHelp != null) {
            imageHelp.setImageResource(R.drawable.drawer_help);
        }

        ImageButton imageSearch = (ImageButton) activity.findViewById(R.id.btnSearch);
        // The hide-search flag takes priority over any search button image.
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getHideSearchButton()) {
            if (imageSearch != null) {
                imageSearch.setVisibility(View.GONE);
            }
        } else if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("searchButton")) {
            if (imageSearch != null) {
                DynamicImage image = readerLibApplication.dynamicConfigFile.getImages().get("searchButton");
                image.loadImage(imageSearch);
            }
        } else if (imageSearch != null) {
            imageSearch.setImageResource(R.drawable.drawer_search);
        }

        ImageButton imageSettings = (ImageButton) activity.findViewById(R.id.btnSettingsId);
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("settingsButton")) {
            DynamicImage image = readerLibApplication.dynamicConfigFile.getImages().get("settingsButton");
            if (imageSettings != null) {
                image.loadImage(imageSettings);
            }
        } else if (imageSettings != null) {
            imageSettings.setImageResource(R.drawable.drawer_settings);
        }

        ImageButton imageGoRoPrintPage = (ImageButton) activity.findViewById(R.id.drawer_printpage);
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("goToPrintPageButton")) {
            DynamicImage image = readerLibApplication.dynamicConfigFile.getImages().get("goToPrintPageButton");
            if (imageGoRoPrintPage != null) {
                image.loadImage(imageGoRoPrintPage);
            }
        } else if (imageGoRoPrintPage != null) {
            imageGoRoPrintPage.setImageResource(R.drawable.drawer_printpage);
        }

        ImageButton imageArticle = (ImageButton) activity.findViewById(R.id.drawer_article);
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("goToArticleButton")) {
            DynamicImage image = readerLibApplication.dynamicConfigFile.getImages().get("goToArticleButton");
            if (imageArticle != null) {
                image.loadImage(imageArticle);
            }
        } else if (imageArticle != null) {
            imageArticle.setImageResource(R.drawable.drawer_article);
        }

        ImageButton imageFont = (ImageButton) activity.findViewById(R.id.drawer_font);
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("sizeTextInArticleButton")) {
            DynamicImage image = readerLibApplication.dynamicConfigFile.getImages().get("sizeTextInArticleButton");
            if (imageFont != null) {
                image.loadImage(imageFont);
            }
        } else if (imageFont != null) {
            imageFont.setImageResource(R.drawable.drawer_font);
        }

        ImageButton imageShare = (ImageButton) activity.findViewById(R.id.drawer_share);
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("shareButton")) {
            DynamicImage image = readerLibApplication.dynamicConfigFile.getImages().get("shareButton");
            if (imageShare != null) {
                image.loadImage(imageShare);
            }
        } else if (imageShare != null) {
            imageShare.setImageResource(R.drawable.drawer_share);
        }

        // Done, previous and next each apply one image to both the toolbar button and its gallery
        // counterpart.
        ImageButton imageDone = (ImageButton) activity.findViewById(R.id.drawer_done);
        ImageButton imageGalleryDone = (ImageButton) activity.findViewById(R.id.drawer_gallery_done);
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("doneButton")) {
            DynamicImage image = readerLibApplication.dynamicConfigFile.getImages().get("doneButton");
            if (imageDone != null) {
                image.loadImage(imageDone);
            }
            if (imageGalleryDone != null) {
                image.loadImage(imageGalleryDone);
            }
        } else {
            if (imageDone != null) {
                imageDone.setImageResource(R.drawable.drawer_done);
            }
            if (imageGalleryDone != null) {
                imageGalleryDone.setImageResource(R.drawable.drawer_done);
            }
        }

        ImageButton imagePrev = (ImageButton) activity.findViewById(R.id.drawer_left);
        ImageButton imageGalleryPrev = (ImageButton) activity.findViewById(R.id.drawer_gallery_left);
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("prevPrintPageButton")) {
            DynamicImage image = readerLibApplication.dynamicConfigFile.getImages().get("prevPrintPageButton");
            if (imagePrev != null) {
                image.loadImage(imagePrev);
            }
            if (imageGalleryPrev != null) {
                image.loadImage(imageGalleryPrev);
            }
        } else {
            if (imagePrev != null) {
                imagePrev.setImageResource(R.drawable.drawer_left);
            }
            if (imageGalleryPrev != null) {
                imageGalleryPrev.setImageResource(R.drawable.drawer_left);
            }
        }

        ImageButton imageRight = (ImageButton) activity.findViewById(R.id.drawer_right);
        ImageButton imageGalleryNext = (ImageButton) activity.findViewById(R.id.drawer_gallery_right);
        if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.getImages().containsKey("nextPrintPageButton")) {
            DynamicImage image = readerLibApplication.dynamicConfigFile.getImages().get("nextPrintPageButton");
            if (imageRight != null) {
                image.loadImage(imageRight);
            }
            if (imageGalleryNext != null) {
                image.loadImage(imageGalleryNext);
            }
        } else {
            if (imageRight != null) {
                imageRight.setImageResource(R.drawable.drawer_right);
            }
            if (imageGalleryNext != null) {
                imageGalleryNext.setImageResource(R.drawable.drawer_right);
            }
        }
    }

    /**
     * Shifts the content and toolbar by the full drawer width, as if the drawer were fully open.
     * It does so only when the content still sits at x 0 on screen and the drawer is shown, so a
     * second call does not shift it twice.
     */
    public void moveContent() {
        final ViewGroup content = (ViewGroup) activity.findViewById(R.id.content_frame);
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        if (content != null) {
            content.post(new Runnable() {
                @Override
                public void run() {

                    float moveFactor = readerLibApplication.drawer.getWidth();

                    int[] array = new int[2];
                    content.getLocationOnScreen(array);

                    // getLocationOnScreen fills both slots, so the check comes down to the
                    // content's left edge being 0 and the drawer being visible.
                    if (array != null && array.length > 0 && array[0] == 0 && readerLibApplication.drawer.isShown()) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            if (content != null) {
                                if (activity instanceof PageViewBase) {
                                    PageViewBase pageViewBase = (PageViewBase) activity;
                                    int x = (int) (pageViewBase.getPageView().getCurrentScrollPosition() - moveFactor);
                                    pageViewBase.getPageView().scrollTo(x, 0);
                                } else {
                                    content.setTranslationX(moveFactor);
                                }
                            }
                            if (toolbar != null)
                                toolbar.setTranslationX(moveFactor);
                        } else {
                            TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
                            anim.setDuration(50);
                            anim.setFillAfter(true);
                            if (content != null)
                                content.startAnimation(anim);
                            if (toolbar != null)
                                toolbar.startAnimation(anim);

                            lastTranslate = moveFactor;
                        }
                        content.invalidate();
                    }
                }
            });
        }
    }

    /**
     * method, which start thread to open profer content. Begore it will perform delay method to wait untill the drawer is closed
     */
    public void runOpenContent() {
        if (readerLibApplication.clickHolder != null) {

            // A holder opens only once unless its operation is 2, so a repeated call for the same
            // click does nothing; openManageTags clears the opened flag before calling.
            if (!readerLibApplication.clickHolder.isOpened() || readerLibApplication.clickHolder.getOpenOperation() == 2) {
                readerLibApplication.clickHolder.setIsOpened(true);
                // The wait and openContent run on a new thread: openContent itself hops to the UI
                // thread for operations 3 and 4, while 1, 5 and 2 start activities from this
                // worker thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Waits 330 ms, which lets the drawer close first, when the config hides
                        // the menu after selection on this device type, or always when no valid
                        // config is used.
                        if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                            if (readerLibApplication.isTabletDevice()) {
                                if (readerLibApplication.dynamicConfigFile.getHideMenuAfterIssueSelectionTablet()) {
                                    sleepThread(330);
                                }
                            } else {
                                if (readerLibApplication.dynamicConfigFile.getHideMenuAfterIssueSelectionPhone()) {
                                    sleepThread(330);
                                }
                            }
                        } else {
                            sleepThread(330);
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (readerLibApplication.mSliderLayout != null) {

                                }
                            }
                        });
                        openContent();
                    }
                }).start();
            }
        }
    }

    /**
     * sleep thread for current thread
     *
     * @param time - milliseconds time to sleep
     */
    public void sleepThread(int time) {
        // Sleeps the calling thread; an interrupt only prints the stack trace and returns early.
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * method, which open required content in array row
     */
    public void openContent() {

        // Dispatches on the holder's operation: 3 opens the holder's content with selectItem, 4
        // opens a search result, 5 opens the issue table in print-page mode, 1 in issue-list mode,
        // and 2 the tags manager. Any other value only refreshes the toolbar.
        switch (readerLibApplication.clickHolder.getOpenOperation()) {
            case 3:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ReaderActivityBase) activity).selectItem(readerLibApplication.clickHolder.getContentToOpen());
                    }
                });

                break;
            case 4:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openSearchContent();
                    }
                });
                break;
            case 5:
                readerLibApplication.isIssueList = false;
                readerLibApplication.isPrintPage = true;
                openAllIssuesTable();
                break;
            case 1:
                readerLibApplication.isIssueList = true;
                readerLibApplication.isPrintPage = false;
                openAllIssuesTable();
                break;
            case 2:
                openTagsManager(readerLibApplication.clickHolder.isTagsManager());
        }
        // The toolbar is refreshed after every operation; its visibility part is posted to the UI
        // thread.
        initToolBar();
    }

    /**
     * Opens a search hit. It takes the issue and article from the holder and clears the selected
     * feed. In the article web-view activity it reinitialises in place; otherwise it starts that
     * activity through TransitionHelper.
     */
    public void openSearchContent() {
        readerLibApplication.currentSelectedArticle = readerLibApplication.clickHolder.getArticleToOpen();
        readerLibApplication.currentSelectedIssue = (ContentFeed) readerLibApplication.clickHolder.getContentToOpen();
        readerLibApplication.currentSelectedFeed = null;

        // An exact class match, not instanceof, so a subclass of the article web view is handled
        // by starting a new activity.
        if (activity.getClass() == readerLibApplication.getArticleWebViewClass()) {
            ((ContentWebViewBase) activity).clearFlags();
            ((ContentWebViewBase) activity).init();
            ((ContentWebViewBase) activity).findCurrentContent();
            ((ContentWebViewBase) activity).showCurrentPage();
        } else {
            final Intent intent = new Intent();
            intent.setClass(activity, readerLibApplication.getArticleWebViewClass());

            TransitionTarget target = new TransitionTarget(readerLibApplication.clickHolder.getContentToOpen(), intent);
            final TransitionHelper transitionHelper = new TransitionHelper((ReaderActivityBase) activity, target, true);
            transitionHelper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                @Override
                public void onWillOpenTarget() {

                    ((ReaderActivityBase) activity).destroyTimer(timerCacheIssueStatus);
                    // When the target opens, the old status timer is destroyed and either a new
                    // one starts (issue caching on) or caching is stopped.
                    if (readerLibApplication.getCacheIssues()) {
                        timerCacheIssueStatus = new Timer("IssueList_timerCacheIssueStatus");
                        startCacheTimer();
                    } else {
                        readerLibApplication.cacheIssueManager.stopCachingIssue("onContentLoaded");
                    }
                }

                @Override
                public void onWillCancel() {

                }
            });
            transitionHelper.go();
        }
    }

    /**
     * Start timer to update current downloading status
     */
    protected void startCacheTimer() {
        // Cancels and purges any previous timer, so only one status timer runs at a time.
        if (timerCacheIssueStatus != null) {
            timerCacheIssueStatus.cancel();
            timerCacheIssueStatus.purge();
        }

        timerCacheIssueStatus = new Timer("IssueListBase");
        // First run after 500 ms, then every 500 ms. Progress is read only while listeners exist,
        // and it is forwarded only when it belongs to the currently selected issue's URL.
        timerCacheIssueStatus.schedule(new TimerTask() {
            // Animation step for the analysing dots; it belongs to this timer task and starts at 0
            // for each new timer.
            private int counter = 0;

            @Override
            public void run() {
                if (cacheIssueStatusListeners.size() > 0) {
                    CacheIssueManager.CacheIssueManagerStatus cimStatus = readerLibApplication.cacheIssueManager.getProgress();
                    // If the issue is not the one that is selected, lets forget it.
                    if (readerLibApplication.currentSelectedIssue != null
                            && cimStatus.issueUrl.equals(readerLibApplication.currentSelectedIssue.getUrl())) {
                        cimStatus.statusStr = "";

                        // Maps the percent field to text: 1.0 is downloaded, -1 analysing, -2
                        // empty text, -3 stopping, and any other value is a fraction shown as a
                        // percentage.
                        if (cimStatus.percent == 1.0f) {
                            cimStatus.statusStr = "downloaded";
                        } else if (cimStatus.percent == -1.0f) {
                            cimStatus.statusStr = "analysing";
                            if (counter == 0) {
                                // The counter cycles 0, 1, 2, 3 to give "   ", ".  ", "..", "...";
                                // at 3 it is set to -1 so the increment below brings it back to 0.
                                // Padding keeps the text the same width.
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
                            // Example: 0.4567 becomes "downloading : 45.67%", the fraction × 100
                            // with two decimals.
                            cimStatus.statusStr = "downloading : " + String.format("%.2f", cimStatus.percent * 100) + "%";
                        }

                        // Holds the same lock as attach and remove while iterating, so the list
                        // cannot change mid-loop on the timer thread.
                        synchronized (cacheIssueStatusListeners) {
                            for (IssueListBase.CacheIssueStatusListener cacheIssueStatusListener : cacheIssueStatusListeners) {
                                cacheIssueStatusListener.onStatusUpdate(cimStatus);
                            }
                        }
                    }
                }
            }
        }, 500l, 500l);

    }

    /**
     * Attach download progress listener
     *
     * @param cacheIssueStatusListener
     */
    public void attachCacheIssueStatusListener(IssueListBase.CacheIssueStatusListener cacheIssueStatusListener) {
        synchronized (cacheIssueStatusListeners) {
            // Adding a listener that is already in the list does nothing, so it is notified once
            // per tick.
            if (!cacheIssueStatusListeners.contains(cacheIssueStatusListener)) {
                cacheIssueStatusListeners.add(cacheIssueStatusListener);
            }
        }
    }


    public void removeCacheIssueStatusListener(IssueListBase.CacheIssueStatusListener cacheIssueStatusListener) {
        synchronized (cacheIssueStatusListeners) {
            cacheIssueStatusListeners.remove(cacheIssueStatusListener);
        }
    }

    /**
     * The flag picks between the tags manager class and the tags manager screen class; the current
     * activity then finishes.
     */
    private void openTagsManager(boolean isTagsManager) {
        Intent intent;

        if (isTagsManager) {
            intent = new Intent(activity.getApplicationContext(), readerLibApplication.getTagsManagerClass());
        } else {
            intent = new Intent(activity, readerLibApplication.getTagsManagerScreenClass());
        }
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Opens the issue table. Inside that activity class it reinitialises in place and starts
     * caching from the current issue's index in the available list (-1 when absent). From any
     * other activity it starts the table with the holder's group id and finishes the current one.
     */
    public void openAllIssuesTable() {

        if (activity.getClass() == readerLibApplication.getArticleListClass()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initToolBar();
                    ((ContentWebViewBase) activity).init();
                    // rootFeed is read here, so this branch expects it to be loaded.
                    int position = readerLibApplication.rootFeed.getAtomArray_AvailableOnly().indexOf(readerLibApplication.currentSelectedIssue);
                    ((ReaderActivityBase) activity).startDrawerCacheTimer();
                    ((ReaderActivityBase) activity).startCachingDrawerIssue(position, false);
                }
            });
        } else {
            Intent issuesList = new Intent(activity, readerLibApplication.getArticleListClass());
            // The group id travels as an extra so the new table knows which group to show;
            // clickHolder must be set here.
            issuesList.putExtra("drawer_all_issues_current_open", readerLibApplication.clickHolder.getGroupId());
            activity.startActivity(issuesList);
            // Zero animation resources suppress the transition so the swap between activities is
            // not animated.
            activity.overridePendingTransition(0, 0);
            activity.finish();
        }
    }

    public void initToolBar() {
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        if (toolbar != null) {
            // The toggle button opens or closes the drawer from its current state.
            toolbar.findViewById(R.id.drawer_open_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer)) {
                        readerLibApplication.mDrawerLayout.closeDrawer(readerLibApplication.drawer);
                    } else {
                        readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                    }
                }
            });

            setToolBarButtonsVisibility(toolbar);

            // Gallery, social-media and share screens each get a done button that clears flags,
            // reopens the current issue and finishes the activity.
            if (readerLibApplication.isGallery) {
                toolbar.findViewById(R.id.drawer_gallery_done).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ReaderActivityBase) activity).clearFlags();
                        ((ReaderActivityBase) activity).openCurrentIssue();
                        activity.finish();
                    }
                });
            }

            if (readerLibApplication.isSocialMedia || readerLibApplication.isShareActivity) {
                toolbar.findViewById(R.id.drawer_done).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ReaderActivityBase) activity).clearFlags();
                        ((ReaderActivityBase) activity).openCurrentIssue();
                        activity.finish();
                    }
                });
            }


            // Settings, help and the tags manager close through closeExtendedWindow. Other screens
            // wire print page, article, font size, previous and next.
            if (readerLibApplication.isSettings ||
                    readerLibApplication.isHelp ||
                    readerLibApplication.isTagsManager) {
                toolbar.findViewById(R.id.drawer_done).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeExtendedWindow();
                            }
                        });
            } else {
                toolbar.findViewById(R.id.drawer_printpage).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((ReaderActivityBase) activity).openPrintPage();
                            }
                        });
                toolbar.findViewById(R.id.drawer_article).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((ReaderActivityBase) activity).openPrintPage();
                            }
                        });
                toolbar.findViewById(R.id.drawer_font).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((ReaderActivityBase) activity).changeFonts();
                            }
                        });

                toolbar.findViewById(R.id.drawer_left).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((ReaderActivityBase) activity).prevPage();
                            }
                        });

                toolbar.findViewById(R.id.drawer_right).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((ReaderActivityBase) activity).nextPage();
                            }
                        });
            }
        }
    }

    /**
     * Clears flags, resets the initialisation flag so the issue data reloads, reopens the current
     * issue and finishes the extended screen.
     */
    public void closeExtendedWindow() {
        ((ReaderActivityBase) activity).clearFlags();
        readerLibApplication.alreadyInitializeExecuted = false;
        ((ReaderActivityBase) activity).openCurrentIssue();
        activity.finish();

    }

    public void setToolBarButtonsVisibility(final Toolbar toolbar) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (readerLibApplication.mDrawerLayout != null) {
                    // Unlocked first; the gallery, settings-style and tags-manager branches lock
                    // it closed again.
                    readerLibApplication.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    toolbar.findViewById(R.id.drawer_panel_title_issue).setVisibility(View.GONE);

                    // Branch order sets priority: the issue list (or an article opened with
                    // operation 1) is checked before gallery, settings-style screens and the tags
                    // manager, and the reader view is the fallback.
                    if (readerLibApplication.isIssueList || (readerLibApplication.clickHolder != null
                            && readerLibApplication.clickHolder.getOpenOperation() == 1
                            && readerLibApplication.isArticle)) {
                        toolbar.findViewById(R.id.drawer_panel_settings).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_article).setVisibility(View.VISIBLE);
                        toolbar.findViewById(R.id.drawer_panel_print_page).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_gallery).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_share).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_printpage).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_font).setVisibility(View.GONE);

                    } else if (readerLibApplication.isGallery) {

                        toolbar.findViewById(R.id.drawer_panel_settings).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_gallery).setVisibility(View.VISIBLE);
                        toolbar.findViewById(R.id.drawer_panel_article).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_print_page).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_open_close).setVisibility(View.GONE);
                        readerLibApplication.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                    } else if (readerLibApplication.isSettings || readerLibApplication.isHelp || readerLibApplication.isSocialMedia || readerLibApplication.isShareActivity) {
                        toolbar.findViewById(R.id.drawer_panel_settings).setVisibility(View.VISIBLE);
                        toolbar.findViewById(R.id.drawer_panel_article).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_print_page).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_open_close).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_gallery).setVisibility(View.GONE);
                        readerLibApplication.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                    } else if (readerLibApplication.isTagsManager) {
                        toolbar.findViewById(R.id.drawer_panel_settings).setVisibility(View.VISIBLE);
                        toolbar.findViewById(R.id.drawer_panel_article).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_print_page).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_open_close).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_gallery).setVisibility(View.GONE);
                        readerLibApplication.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        toolbar.findViewById(R.id.drawer_panel_settings).setVisibility(View.GONE);
                        toolbar.findViewById(R.id.drawer_panel_article).setVisibility(View.VISIBLE);

                        // In the reader view, isPrintPage picks the print-page panel over the
                        // article panel.
                        if (readerLibApplication.isPrintPage) {
                            toolbar.findViewById(R.id.drawer_panel_article).setVisibility(View.GONE);
                            toolbar.findViewById(R.id.drawer_panel_print_page).setVisibility(View.VISIBLE);
                        } else {
                            toolbar.findViewById(R.id.drawer_panel_article).setVisibility(View.VISIBLE);
                            toolbar.findViewById(R.id.drawer_panel_print_page).setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    public void hideAllPanelsInToolBar() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

                if (toolbar != null && readerLibApplication.mDrawerLayout != null) {
                    toolbar.findViewById(R.id.drawer_panel_settings).setVisibility(View.GONE);
                    toolbar.findViewById(R.id.drawer_panel_article).setVisibility(View.GONE);
                    toolbar.findViewById(R.id.drawer_panel_print_page).setVisibility(View.GONE);
                    toolbar.findViewById(R.id.drawer_panel_gallery).setVisibility(View.GONE);
                    toolbar.findViewById(R.id.drawer_share).setVisibility(View.GONE);
                    toolbar.findViewById(R.id.drawer_printpage).setVisibility(View.GONE);
                    toolbar.findViewById(R.id.drawer_font).setVisibility(View.GONE);
                }
            }
        });
    }

    private void initCheckShareVisibility(View share, boolean forceHideShare) {
        // With a valid config, share shows only if a social network is enabled and the caller does
        // not force it hidden. Without a config, forceHideShare alone decides.
        if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
            if (readerLibApplication.dynamicConfigFile.getSocialMediaFacebookEnable()
                    || readerLibApplication.dynamicConfigFile.getSocialMediaTwitterEnable()
                    || readerLibApplication.dynamicConfigFile.getSocialMediaLinkedinEnable()) {

                if (forceHideShare) {
                    share.setVisibility(View.GONE);
                } else {
                    share.setVisibility(View.VISIBLE);
                }
            } else {
                share.setVisibility(View.GONE);
            }
        } else {
            if (forceHideShare) {
                share.setVisibility(View.GONE);
            } else {
                share.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initButtons() {
        // Settings and help open their own activity and finish the current one.
        readerLibApplication.btnSettings = readerLibApplication.mDrawerLayout.findViewById(R.id.btnSettingsId);
        if (readerLibApplication.btnSettings != null) {
            readerLibApplication.btnSettings.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity.getApplicationContext(), readerLibApplication.getSettingsClass());
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
        }

        readerLibApplication.btnHelp = readerLibApplication.mDrawerLayout.findViewById(R.id.btnHelp);
        if (readerLibApplication.btnHelp != null) {
            readerLibApplication.btnHelp.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity.getApplicationContext(), readerLibApplication.getHelpActivityClass());
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
        }
    }

    private void initTestDevice() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView testDevice = (TextView) activity.findViewById(R.id.drawer_testDevice);
                if (testDevice != null) {
                    // INVISIBLE rather than GONE keeps the label's space in the layout.
                    testDevice.setVisibility(readerLibApplication.isTestDevice ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    private void initFlipper() {
        final boolean[] isClick = { false };
        final ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.drawer_flipper);
        if (flipper != null) {
            final Animation slideInLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_prev_up_enter);
            final Animation slideOutRight = AnimationUtils.loadAnimation(activity, R.anim.slide_prev_up_exit);
            final Animation slideInRight = AnimationUtils.loadAnimation(activity, R.anim.slide_next_down_enter);
            final Animation slideOutLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_next_down_exit);


            // isSearchOpen lives on the singleton, so a recreated drawer reopens on the search
            // page (child 1).
            if (readerLibApplication.isSearchOpen) {
                flipper.setDisplayedChild(1);
            }

            final ImageButton btnSearch = (ImageButton) activity.findViewById(R.id.btnSearch);
            if (btnSearch != null) {
                btnSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!readerLibApplication.isSearchOpen) {
                            readerLibApplication.isSearchOpen = true;
                            flipper.setInAnimation(slideInRight);
                            flipper.setOutAnimation(slideOutLeft);
                            // With two children, showPrevious and showNext both swap pages; the
                            // pair only changes which slide animation is used.
                            flipper.showPrevious();
                            isClick[0] = false;

                        } else {
                            readerLibApplication.isSearchOpen = false;
                            flipper.setInAnimation(slideInLeft);
                            flipper.setOutAnimation(slideOutRight);
                            flipper.showNext();
                            isClick[0] = true;
                        }
                    }
                });
            }

            // Closing search always moves back with showNext, matching the second branch of the
            // search button.
            View v = activity.findViewById(R.id.drawer_search_close);
            if (v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        readerLibApplication.isSearchOpen = false;
                        flipper.setInAnimation(slideInLeft);
                        flipper.setOutAnimation(slideOutRight);
                        flipper.showNext();
                        isClick[0] = false;
                    }
                });
            }

        }
    }

    private void initSearch() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // SearchDrawerBase acts as query, close, scroll and item listener, and it also
                // owns the result adapter.
                final SearchDrawerBase searchDrawerBase = new SearchDrawerBase(activity, readerLibApplication);
                searchDrawerBase.setTVFound((TextView) activity.findViewById(R.id.drawer_search_result_count));
                final SearchView searchView = (SearchView) activity.findViewById(R.id.drawer_search);

                if (searchView != null) {
                    searchView.setFocusable(true);
                    searchView.setIconifiedByDefault(false);
                    searchView.setOnQueryTextListener(searchDrawerBase);

                    // Set search close button (X) listener
                    int searchCloseButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
                    // Internal SearchView child ids are looked up by name because SearchView does
                    // not expose these views directly.
                    ImageView closeButton = (ImageView) searchView.findViewById(searchCloseButtonId);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "Close");
                            searchView.setQuery("", false);
                            searchDrawerBase.clearText();
                        }
                    });

                    setSearchViewLook(searchDrawerBase, searchView);
                    searchView.setOnCloseListener(searchDrawerBase);

                    // At the end of list there will be spinner to show progress. This progress is for loading more search results
                    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // A centred spinner in a FrameLayout serves as the list footer while more
                    // results load.
                    params.gravity = Gravity.CENTER;
                    final FrameLayout progressBar = new FrameLayout(activity);
                    final ProgressBar bar = new ProgressBar(activity);
                    bar.setLayoutParams(params);
                    progressBar.addView(bar);
                    searchDrawerBase.setProgressBar(progressBar);

                    final ListView listView = (ListView) activity.findViewById(R.id.drawer_search_result_list);
                    // Adding the footer before setAdapter makes ListView use a header-aware
                    // adapter, so SearchDrawerBase can add this footer again later. It is removed
                    // right after, so it is hidden until needed.
                    listView.addFooterView(progressBar);
                    listView.setAdapter(searchDrawerBase.getAdapter());
                    listView.setOnScrollListener(searchDrawerBase);
                    listView.setOnItemClickListener(searchDrawerBase);
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    listView.removeFooterView(progressBar);
                    searchDrawerBase.setLvFound(listView);
                    searchDrawerBase.setSearchView(searchView);

                    // A previous query is restored along with its checked and visible result row
                    // when both the text and the search click holder are present.
                    if (!readerLibApplication.searchText.isEmpty() && readerLibApplication.clickHolderSearch != null) {
                        searchView.setQuery(readerLibApplication.searchText, false);
                        listView.setItemChecked(readerLibApplication.clickHolderSearch.getPosition(), true);
                        listView.setSelection(readerLibApplication.clickHolderSearch.getPosition());
                    }
                }
            }
        });
    }

    private void setSearchViewLook(SearchDrawerBase searchDrawerBase, SearchView searchView) {
        // This is the field that contains the edit field
        int searchEditTextId = searchView.getContext().getResources().getIdentifier("android:id/search_bar", null, null);
        // The bar gets 10 dp side margins and the search field drawable as its background.
        LinearLayout layout = (LinearLayout) searchView.findViewById(searchEditTextId);
        if (layout != null) {
            LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            searchParams.setMargins((int) Util.dp2px(activity.getResources(), 10), 0, (int) Util.dp2px(activity.getResources(), 10), 0);
            layout.setLayoutParams(searchParams);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layout.setBackground(activity.getResources().getDrawable(R.drawable.drawer_search_field, null));
            } else {
                layout.setBackground(activity.getResources().getDrawable(R.drawable.drawer_search_field));
            }
        }

        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlateView = searchView.findViewById(searchPlateId);
        // Set color for background invisible
        if (searchPlateView != null) {
            // The plate's own background is made transparent so only the search field drawable
            // shows.
            searchPlateView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
        }

        int searchPlateTxt = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText searchPlate = (EditText) searchView.findViewById(searchPlateTxt);
        if (searchPlate != null) {
            searchPlate.setTextColor(activity.getResources().getColor(R.color.search_edittext_color));
            searchPlate.setHintTextColor(activity.getResources().getColor(R.color.search_edittext_hint_color));
            Util.setFontsForGroup(searchPlate);
        }

        int magId = activity.getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView magImage = (ImageView) searchView.findViewById(magId);
        if (magImage != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) magImage.getLayoutParams();
            layoutParams.leftMargin = 0;
            magImage.setLayoutParams(layoutParams);
            magImage.setPadding(0,
                    (int) Util.dp2px(activity.getResources(), 5),
                    (int) Util.dp2px(activity.getResources(), 5),
                    (int) Util.dp2px(activity.getResources(), 5));
            magImage.setImageResource(R.drawable.searchicon);
        }

        int closeButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView) searchView.findViewById(closeButtonId);
        if (closeButton != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) closeButton.getLayoutParams();
            // The close button uses a -10 px right margin and right padding in raw pixels, not dp,
            // while the other paddings are 10 dp.
            layoutParams.rightMargin = -10;
            closeButton.setLayoutParams(layoutParams);
            closeButton.setPadding((int) Util.dp2px(activity.getResources(), 10), (int) Util.dp2px(activity.getResources(), 10), -10, (int) Util.dp2px(activity.getResources(), 10));
            closeButton.setImageResource(R.drawable.drawer_search_close);
            // Registered so SearchDrawerBase can manage the close button.
            searchDrawerBase.setCloseBtn(closeButton);
        }
    }

    private void initShare() {
        activity.findViewById(R.id.drawer_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share popover is shown only in web-view activities, and, with a valid
                // config, only when at least one social network is enabled.
                if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                    if (readerLibApplication.dynamicConfigFile.getSocialMediaFacebookEnable()
                            || readerLibApplication.dynamicConfigFile.getSocialMediaTwitterEnable()
                            || readerLibApplication.dynamicConfigFile.getSocialMediaLinkedinEnable()) {

                        if (activity instanceof ContentWebViewBase) {
                            PopoverMenu popover = new PopoverMenu(activity);
                            popover.show(activity.findViewById(R.id.drawer_share));
                        }
                    }
                } else if (activity instanceof ContentWebViewBase) {
                    PopoverMenu popover = new PopoverMenu(activity);
                    popover.show(activity.findViewById(R.id.drawer_share));
                }
            }
        });
    }


    public void setVisibilityWebViewBtn() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View btn = activity.findViewById(R.id.drawer_article);
                // Page-only issues have no articles, so the article button is hidden for them.
                if (readerLibApplication.currentSelectedIssue != null && readerLibApplication.currentSelectedIssue.isPageOnlyIssue()) {
                    btn.setVisibility(View.GONE);
                } else {
                    btn.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    public void setVisibilityButtonsInToolBar(final IContent content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                if (toolbar != null) {
                    setToolBarButtonsVisibility(toolbar);
                }

                // Stays true for null content, which keeps share hidden unless that is reversed
                // below.
                boolean forceHideShare = true;
                final View btnPrintPage = activity.findViewById(R.id.drawer_printpage);

                if (content != null) {
                    // Issues, feeds and table-of-contents indexes hide font size and share; other
                    // content types show them.
                    if (content.getContentType().equals(ContentType.issue)) { // hidden buttons when needed
                        activity.findViewById(R.id.drawer_font).setVisibility(View.GONE);
                        activity.findViewById(R.id.drawer_share).setVisibility(View.GONE);
                        forceHideShare = true;
                    } else if (content.getContentType().equals(ContentType.feed)
                            || content.getContentType().equals(ContentType.tocIndex)) { // hidden buttons when needed
                        activity.findViewById(R.id.drawer_font).setVisibility(View.GONE);
                        activity.findViewById(R.id.drawer_share).setVisibility(View.GONE);
                        forceHideShare = true;
                    } else {
                        activity.findViewById(R.id.drawer_font).setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.drawer_share).setVisibility(View.VISIBLE);
                        forceHideShare = false;
                    }
                }

                // This final decision can hide share again, for example when a valid config
                // enables no social network.
                initCheckShareVisibility(activity.findViewById(R.id.drawer_share), forceHideShare);

                boolean isPrintPageAvailable = Util.checkPrintPagesExist(content);
                if (btnPrintPage != null && content != null) {
                    ContentFeed parent = Util.foundIssue(content);

                    // The print-page button shows when the content has print pages and its issue
                    // is not text-only, or no parent issue was found; null content leaves the
                    // button as it was.
                    if (isPrintPageAvailable && (parent == null || !parent.isTextOnlyIssue())) {
                        btnPrintPage.setVisibility(View.VISIBLE);
                    } else {
                        btnPrintPage.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public void setBreadcrumbTitle(final Title title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown by default; a valid config can turn it off separately for tablets and
                // phones.
                Boolean showBreadcrumb = true;

                if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                    if (readerLibApplication.isTabletDevice()) {
                        showBreadcrumb = readerLibApplication.dynamicConfigFile.getShowPathHeaderTablet();
                    } else {
                        showBreadcrumb = readerLibApplication.dynamicConfigFile.getShowPathHeaderPhone();
                    }
                }

                // Settings, help and the tags manager show the title path as text only; the issue
                // list shows the table-issues view, and only when there are segments.
                if (readerLibApplication.isSettings || readerLibApplication.isHelp || readerLibApplication.isTagsManager) {
                    TextView txt = (TextView) activity.findViewById(R.id.drawer_manage_title);
                    if (txt != null) {
                        title.setDynamicTypeFace(txt);
                        txt.setText(title.getPath());
                    }
                } else if (readerLibApplication.isIssueList) {
                    ViewGroup viewGroup = (ViewGroup) activity.findViewById(R.id.drawer_panel_title);
                    if (viewGroup != null) {
                        if (showBreadcrumb) {
                            viewGroup.setVisibility(View.VISIBLE);
                            viewGroup.removeAllViews();
                            if (title != null && title.getSegments() != null && title.getSegments().size() > 0) {
                                viewGroup.addView(title.getViewForTableIssues());
                            }
                        } else {
                            viewGroup.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    ViewGroup viewGroup = (ViewGroup) activity.findViewById(R.id.drawer_panel_title);

                    if (viewGroup != null) {
                        if (showBreadcrumb) {
                            viewGroup.setVisibility(View.VISIBLE);
                            viewGroup.removeAllViews();
                            if (title != null) {
                                // When the last of several segments is a tag article, the my-tags
                                // parent view is shown instead of the normal path view.
                                if (title.getSegments() != null && title.getSegments().size() > 1 && title.getSegments().get(title.getSegments().size() - 1).getContent() instanceof ContentTagArticle) {
                                    viewGroup.addView(title.getViewForMyTagsParent());
                                }else {
                                    viewGroup.addView(title.getView());
                                }
                                title.validateTitleLength(viewGroup);
                            }
                        } else {
                            viewGroup.setVisibility(View.INVISIBLE);
                        }
                    }

                    // The original-issue button needs both the breadcrumb and this config flag; by
                    // default it is shown.
                    Boolean showOriginalIssueButtonInHeader = true;
                    if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                        showOriginalIssueButtonInHeader = readerLibApplication.dynamicConfigFile.getShowOriginalIssueButtonInHeader();
                    }

                    ViewGroup titleIssue = (ViewGroup) activity.findViewById(R.id.drawer_panel_title_issue);
                    if (titleIssue != null) {
                        if (showBreadcrumb && showOriginalIssueButtonInHeader) {
                            titleIssue.setVisibility(View.VISIBLE);
                            // The original-issue link appears only on tablets for a tag article
                            // whose source issue belongs to a group; otherwise it is removed with
                            // GONE.
                            if (readerLibApplication.isTabletDevice() && title != null && title.getSegments() != null && title.getSegments().size() > 1 && title.getSegments().get(title.getSegments().size() - 1).getContent() instanceof ContentTagArticle)  {
                                // Resolves the tag article's source issue id to a feed through the
                                // root feed, then finds its group.
                                ContentFeed contentFeed = ReaderLibApplicationBase.getInstance().rootFeed.getDcsm().getContentFeedById(((ContentTagArticle) title.getSegments().get(title.getSegments().size() - 1).getContent()).getOriginalSourceIssueId());
                                GroupItem groupItem = Util.findIndexGroupForContent(contentFeed);

                                if (groupItem != null) {
                                    titleIssue.removeAllViews();
                                    titleIssue.addView(title.getViewTitleOriginalSourceIssue());
                                    titleIssue.setVisibility(View.VISIBLE);
                                } else {
                                    titleIssue.setVisibility(View.GONE);
                                }
                            } else {
                                titleIssue.setVisibility(View.GONE);
                            }
                        } else {
                            // INVISIBLE keeps the space when breadcrumbs or the button are
                            // switched off, unlike the GONE cases above.
                            titleIssue.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });
    }

    public void setCounterPageInToolBar(final String counterPage, final boolean isLeftArrowVisible, final boolean isRightArrowVisible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView counter = (TextView) activity.findViewById(R.id.drawer_counter_page);
                if (counter != null) {
                    counter.setText(counterPage);
                }

                View left = activity.findViewById(R.id.drawer_left);
                if (left != null) {
                    // Hidden arrows stay INVISIBLE so the counter does not shift when one side has
                    // no page.
                    left.setVisibility(isLeftArrowVisible ? View.VISIBLE : View.INVISIBLE);
                }

                View right = activity.findViewById(R.id.drawer_right);
                if (right != null) {
                    right.setVisibility(isRightArrowVisible ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }


    /**
     * handle swipe on the first screen of the content (should open drawer)
     *
     * @param ev
     */
    public void handleOpenDrawerBySwipeOnFirstScreen(MotionEvent ev) {
        // Called with each touch. An open drawer closes when the touch lands on the content rather
        // than the menu, and the event then goes to the gesture detector built for this activity
        // type.
        if (readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer)) {
            if (!isTouchInMenu(ev)) {
                Log.e(TAG, "Dispatcher close drawer!!!");
                readerLibApplication.mDrawerLayout.closeDrawer(readerLibApplication.drawer);
            }
        }
        // Only these activity types get a detector in initGestureDetector; others never open the
        // drawer by swipe.
        if (activity instanceof ContentWebViewBase || activity instanceof PDFViewBase || activity instanceof PageViewBase || activity instanceof IssueListTableBase) {
            if (gestureDetector != null)
                gestureDetector.onTouchEvent(ev);
        }
    }

    /**
     * Shows toolbar, if it is not shown,AND after specified delay- hides it
     */
    private void showToolBarIfItNotShownAlready() {
        if (activity != null) {
            final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            ViewGroup content = (ViewGroup) activity.findViewById(R.id.drawer_content);
            if (toolbar != null) {

                // Shows the toolbar only when it is hidden, but reschedules the hide in both
                // cases.
                if (!toolbarIsShown(toolbar)) {
                    showToolBar(toolbar, content);
                }
                hideToolbarWithDelay();
            }
        }
    }

    /**
     * @param toolbar
     * @return true if toolbar is shown
     */
    private boolean toolbarIsShown(Toolbar toolbar) {
        int[] array = new int[2];
        toolbar.getLocationOnScreen(array);

        // The toolbar counts as hidden when its top is above the status bar's height. Example:
        // status bar 24, toolbar top -56, so -56 < 24 and it is hidden.
        if (array != null && array.length > 1 && array[1] < Util.getStatusBarHeight(activity)) {
            return false;
        } else {
            return true;
        }

    }

    private void hideToolbarWithDelay() {

        // Removing before posting keeps a single pending hide, timed from the latest call.
        hToolbar.removeCallbacks(runnable);

        hToolbar.postDelayed(runnable, TOOLBAR_SHOW_DELAY);
    }

    private void hideToolBar(final Toolbar toolbar, final ViewGroup content) {
        // The toolbar animation is not started explicitly; ViewPropertyAnimator starts it on the
        // next frame.
        toolbar.animate().translationY(-toolbar.getHeight()).setInterpolator(new AccelerateInterpolator(2));

        content.animate().translationY(-toolbar.getHeight())
                .setInterpolator(new AccelerateInterpolator(2))
                .start();
        // The content slides up by the toolbar's height and grows by the same amount over 600 ms.
        // Example: content 1000 px and toolbar 56 px give a target height of 1056.
        ResizeAnimation resizeAnimation = new ResizeAnimation(content, content.getHeight() + toolbar.getHeight());
        resizeAnimation.setDuration(600);
        content.startAnimation(resizeAnimation);
        content.invalidate();
    }

    private void showToolBar(final Toolbar toolbar, final ViewGroup content) {
        toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));

        content.animate().translationY(0)
                .setInterpolator(new DecelerateInterpolator(2))
                .start();
        // The target is the current height, so the content slides back to 0 while its size stays
        // as it is.
        ResizeAnimation resizeAnimation = new ResizeAnimation(content, content.getHeight());
        resizeAnimation.setDuration(600);
        content.startAnimation(resizeAnimation);
        content.invalidate();
    }

    /*
    * this method should return true when the user tap on the view group not view
    * */
    private boolean isTouchInMenu(MotionEvent event) {

        // Defaults to true, so a failed reflection or an empty hit leaves the drawer open.
        boolean isTouchInDrawer = true;

        try {
            // Reads DrawerLayout's private field for the left-edge ViewDragHelper by reflection,
            // then asks it which child lies under the touch.
            Field mRightDraggerField = readerLibApplication.mDrawerLayout.getClass().getDeclaredField("mLeftDragger");
            mRightDraggerField.setAccessible(true);

            ViewDragHelper mRightDragger = (ViewDragHelper) mRightDraggerField.get(readerLibApplication.mDrawerLayout);
            View view = mRightDragger.findTopChildUnder((int) event.getX(), (int) event.getY());
            // A touch on the main content (a child without gravity) counts as outside the menu.
            if (view != null && isContentView(view)) {
                isTouchInDrawer = false;
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return isTouchInDrawer;
    }

    boolean isContentView(View child) {
        // In DrawerLayout the drawer children carry a gravity and the main content has NO_GRAVITY,
        // which is how the two are told apart.
        return ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity == Gravity.NO_GRAVITY;
    }

    /**
     * behavihor whene you clicked on group title
     *
     * @param groupItem - the item, to which you clicked
     */
    private void runGroupBehavior(GroupItem groupItem) {
        if (groupItem != null && groupItem.getItems() != null) {
            // Groups with more than one item open the issue list or my-tags view; single or empty
            // groups open their first issue unless a valid config turns off opening single-issue
            // groups as an issue. A null item list does nothing.
            if (groupItem.getItems().size() > 1) {
                Util.openAllIssueOrMyTags(readerLibApplication, ((ReaderActivityBase) activity), groupItem);
            } else {
                if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                    if (readerLibApplication.dynamicConfigFile.getOpenSingleIssueGroupAsIssue()) {
                        Util.openFirstIssueOrMyTags(readerLibApplication, ((ReaderActivityBase) activity), groupItem);
                    } else {
                        Util.openAllIssueOrMyTags(readerLibApplication, ((ReaderActivityBase) activity), groupItem);
                    }
                } else {
                    Util.openFirstIssueOrMyTags(readerLibApplication, ((ReaderActivityBase) activity), groupItem);
                }
            }
        }
    }

    /**
     * add condition to open drawer when swipe on not issue
     */
    private void initGestureDetector() {
        // Builds the swipe-to-open detector for the current activity. A rightward, mostly
        // horizontal fling or scroll opens the drawer only at the start of the content: the web
        // view asks checkSwipe, the PDF view needs page 0, the page view needs index 0, and the
        // issue table has no page check.
        if (activity instanceof ContentWebViewBase && (readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.getOpenOperation() == 3)) {

            final ContentWebViewBase contentWebViewBase = (ContentWebViewBase) activity;
            gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (e1 != null && e2 != null && readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.getOpenOperation() == 3) {
                        // Start minus end on screen, so a rightward fling gives a negative
                        // distance; checkSwipe receives it with that sign.
                        int dist = (int) (e1.getRawX() - e2.getRawX());

                        // Compares the start X inside the view with the end X on screen, so the
                        // test is made against screen position rather than within one coordinate
                        // system.
                        if (e1.getX() < e2.getRawX() &&
                                Util.distanceY(activity.getResources(), e1.getY(), e2.getY()) < MAX_CLICK_DISTANCE) {
                            // Only a true answer from checkSwipe opens the drawer; the web-view
                            // branch is built only when the holder's operation is 3, and the
                            // listeners check that again.
                            isBlocked = (boolean) contentWebViewBase.checkSwipe(dist);
                            if (isBlocked) {
                                readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                            }
                        }
                    }

                    return super.onFling(e1, e2, velocityX, velocityY);
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    if (e1 != null && e2 != null &&
                            e1.getX() < e2.getRawX() &&
                            Math.abs(distanceY) < MAX_CLICK_DISTANCE &&
                            Math.abs(distanceX) > MIN_SWIPE_DISTANCE &&
                            readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.getOpenOperation() == 3) {
                        isBlocked = (boolean) contentWebViewBase.checkSwipe((int) distanceX);
                        if (isBlocked) {
                            if (!readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer)) {
                                readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                            }
                        }
                    }

                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
            });
        } else if (activity instanceof PDFViewBase) {

            final PDFViewBase pdfViewBase = (PDFViewBase) activity;
            gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (e1 != null && e2 != null && e1.getX() < e2.getRawX() &&
                            Util.distanceY(activity.getResources(), e1.getY(), e2.getY()) < MAX_CLICK_DISTANCE) {
                        // The PDF view allows the swipe only on its first page (index 0).
                        isBlocked = pdfViewBase.getPdfHelper().getCurrentPage() == 0 ? true : false;
                        if (isBlocked) {
                            readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                        }
                    }

                    return super.onFling(e1, e2, velocityX, velocityY);
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    if (e1 != null && e2 != null && e1.getX() < e2.getRawX() && Math.abs(distanceY) < MAX_CLICK_DISTANCE && Math.abs(distanceX) > MIN_SWIPE_DISTANCE) {
                        isBlocked = pdfViewBase.getPdfHelper().getCurrentPage() == 0 ? true : false;
                        if (isBlocked) {
                            if (!readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer)) {
                                readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                            }
                        }
                    }

                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
            });
        } else if (activity instanceof PageViewBase) {
            final PageViewBase pageViewBase = (PageViewBase) activity;
            gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    Log.e(TAG, "Dispatcher on fling!!");
                    if (e1 != null && e2 != null &&
                            e1.getX() < e2.getRawX() &&
                            Util.distanceY(activity.getResources(), e1.getY(), e2.getY()) < MAX_CLICK_DISTANCE) {
                        // Same rule for the page view: only index 0 opens the drawer.
                        isBlocked = pageViewBase.getPageView().getCurrentPageIndex() == 0 ? true : false;
                        if (isBlocked) {
                            readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                        }
                    }

                    return super.onFling(e1, e2, velocityX, velocityY);
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    Log.e(TAG, "Dispatcher on scroll!!");
                    if (e1 != null && e2 != null && e1.getX() < e2.getRawX() && Math.abs(distanceY) < MAX_CLICK_DISTANCE && Math.abs(distanceX) > MIN_SWIPE_DISTANCE) {
                        isBlocked = pageViewBase.getPageView().getCurrentPageIndex() == 0 ? true : false;
                        if (isBlocked) {
                            if (!readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer)) {
                                readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                            }
                        }
                    }

                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
            });
        } else if (activity instanceof IssueListTableBase) {
            gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // The issue table's fling uses a stricter vertical limit of 1.0 instead of
                    // MAX_CLICK_DISTANCE.
                    if (e1 != null && e2 != null && e1.getX() < e2.getRawX() &&
                            Util.distanceY(activity.getResources(), e1.getY(), e2.getY()) < 1.0f) {
                        readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                    }

                    return super.onFling(e1, e2, velocityX, velocityY);
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // Here both X values are view-relative, unlike the other listeners, which
                    // compare getX with getRawX.
                    if (e1 != null && e2 != null && e1.getX() < e2.getX() && Math.abs(distanceY) < MAX_CLICK_DISTANCE && Math.abs(distanceX) > MIN_SWIPE_DISTANCE) {
                        if (!readerLibApplication.mDrawerLayout.isDrawerOpen(readerLibApplication.drawer)) {
                            readerLibApplication.mDrawerLayout.openDrawer(readerLibApplication.drawer);
                        }
                    }

                    return super.onScroll(e1, e2, distanceX, distanceY);
                }

            });
        }

    }

    /**
     * should open page by default or not
     *
     * @return - true if drawer should open default print page
     */
    public Boolean shouldOpenPrintPageByDefault() {
        // Only a valid config can make print pages the default, and only for a current issue that
        // is not text-only; the per-device flag then decides.
        if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
            if (readerLibApplication.isTabletDevice()) {
                if (readerLibApplication.currentSelectedIssue != null && !readerLibApplication.currentSelectedIssue.isTextOnlyIssue()) {
                    return readerLibApplication.dynamicConfigFile.getDefaultToPrintPageViewTablet();
                }
            } else {
                if (readerLibApplication.currentSelectedIssue != null && !readerLibApplication.currentSelectedIssue.isTextOnlyIssue()) {
                    return readerLibApplication.dynamicConfigFile.getDefaultToPrintPageViewPhone();
                }
            }
        }

        return false;
    }

    /**
     * method open print page or article depends on the issue params
     *
     * @param issue - issue to open
     * @param clickHolder - click holder object, which hold the info of open (openOperation)
     */
    public void openPrintPageOrArticle(ContentFeed issue, ClickHolder clickHolder) {
        readerLibApplication.currentSelectedIssue = issue;
        // Grouped as (not page-only AND not print-by-default) OR below Lollipop. Example: a
        // page-only issue on Lollipop gets 5 (print-page table); the same issue on an older
        // release gets 3 (article).
        if (!issue.isPageOnlyIssue() && !shouldOpenPrintPageByDefault() || (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
            clickHolder.setOpenOperation(issue, 3);
        } else {
            clickHolder.setOpenOperation(issue, 5);
            // Print-page mode starts from the first page.
            readerLibApplication.currentPage = 0;
        }

        // When isThisSame reports a match, the stored holder stays and the new one's operation is
        // not copied over, so runOpenContent uses the stored holder and its opened flag.
        if (!clickHolder.isThisSame(readerLibApplication.clickHolder)) {
            hideAllPanelsInToolBar();
            clearCounterForPrintPages();
            readerLibApplication.clickHolder = clickHolder;
        }

        // Without access, the user account screen opens with the activity's class so it can return
        // here, and the current activity finishes. The drawer is left as it is.
        if (!readerLibApplication.hasUserAccessToIssue(issue)) {
            // The user-account screen gets the current activity's class so it can return to it;
            // the current activity finishes and the drawer is left as it is.
            Intent intent = new Intent(activity, readerLibApplication.getUserAccountClass());
            intent.putExtra("login_from_app", true);
            intent.putExtra("UserAccountBase_className", activity.getClass());
            activity.startActivity(intent);
            activity.finish();
        } else {
            // With no root feed, nothing is opened after the access check passes.
            if (readerLibApplication.rootFeed != null) {
                // The drawer closes after a selection when the config says so for this device
                // type, or always without a valid config.
                if (readerLibApplication.mDrawerLayout != null) {
                    if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                        if (readerLibApplication.isTabletDevice()) {
                            if (readerLibApplication.dynamicConfigFile.getHideMenuAfterIssueSelectionTablet()) {
                                readerLibApplication.mDrawerLayout.closeDrawer(readerLibApplication.drawer);
                            }
                        } else {
                            if (readerLibApplication.dynamicConfigFile.getHideMenuAfterIssueSelectionPhone()) {
                                readerLibApplication.mDrawerLayout.closeDrawer(readerLibApplication.drawer);
                            }
                        }
                    } else {
                        readerLibApplication.mDrawerLayout.closeDrawer(readerLibApplication.drawer);
                    }
                }


                // runOpenContent reads the singleton holder, which the check above may have left
                // as the earlier one.
                this.runOpenContent();
            }
        }
    }

    /**
     * clear flags for counter print page, when you open another issue
     */
    private void clearCounterForPrintPages() {
        if (activity instanceof ContentWebViewBase) {
            // Resets the print-page counter to 0/0 with both arrows hidden before another issue
            // opens.
            if (((ContentWebViewBase) activity).pdfViewBaseWithoutActivity != null) {
                ((ContentWebViewBase) activity).pdfViewBaseWithoutActivity.setCounterPage("0/0", false, false);
            }

        }
    }

    /**
     * Perform group item click behavior
     *
     * @param groupItem - group item to handle
     * @param openViewID - view to open {@link #ITEM_LIST_VIEW} or {@link #GROUP_LIST_VIEW} depends on view mode
     */
    public void groupItemPerformClick(GroupItem groupItem, int openViewID) {
        // Reuses the shared adapter, header and list built in initIssueListInSmallView, so it
        // needs the small-screen setup to have run. It restyles the header as selected, swaps in
        // the group's items, manages the footer and flips to the requested page.
        readerLibApplication.slideLayoutAdapter.getHeader().setTag(groupItem);
        ViewGroup viewGroup = (ViewGroup) readerLibApplication.slideLayoutAdapter.getHeader().findViewById(R.id.drawer_header_for_event);
        if (viewGroup != null) {
            if (Util.isGroupColorFromCMS()) {
                if (groupItem.getSelectedBgColor() != 0) {
                    viewGroup.setBackgroundColor(groupItem.getSelectedBgColor());
                } else {
                    viewGroup.setBackgroundColor(Util.getBackgroundGroupColor(true));
                }
            } else {
                viewGroup.setBackgroundColor(Util.getBackgroundGroupColor(true));
            }
        }

        TextView txt = (TextView) readerLibApplication.slideLayoutAdapter.getHeader().findViewById(R.id.title_header_sidebar);
        if (txt != null) {
            if (Util.isGroupColorFromCMS()) {
                if (groupItem.getSelectedFontColor() != 0) {
                    txt.setTextColor(groupItem.getSelectedFontColor());
                } else {
                    txt.setTextColor(Util.getTextGroupColor(true));
                }
            } else {
                txt.setTextColor(Util.getTextGroupColor(true));
            }

            txt.setText(groupItem.getTitle());
        }

        // An empty non-tag group only restyles the header; its items, footer and page stay as they
        // were.
        if (groupItem.getItems().size() > 0 || groupItem.getType() == GroupItem.GroupTypeTag) {

            readerLibApplication.slideLayoutAdapter.setItems(groupItem.getItems());
            if (groupItem.getType() == GroupItem.GroupTypeTag && groupItem.isManageable()) {
                // Tag groups that can be managed get the footer once; other groups drop the stored
                // footer, if one exists.
                if (readerLibApplication.listViewDrawer.getFooterViewsCount() <= 0) {
                    LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    readerLibApplication.smallListViewFooter = addManageTagsButton(mInflater, groupItem, readerLibApplication.listViewDrawer);
                }
            } else {
                if (readerLibApplication.smallListViewFooter != null) {
                    readerLibApplication.listViewDrawer.removeFooterView(readerLibApplication.smallListViewFooter);
                }
            }

            // Both notifications are sent so the list reloads its rows after setItems.
            readerLibApplication.slideLayoutAdapter.notifyDataSetChanged();
            readerLibApplication.slideLayoutAdapter.notifyDataSetInvalidated();

            // The flipper moves only for expandable groups; otherwise the current page stays.
            if (getSmallFlipper() != null && groupItem.isExpendable()) {
                getSmallFlipper().setDisplayedChild(openViewID);
            }
        }
    }

    public void openManageTags(String groupID) {

        if (readerLibApplication.clickHolder != null) {
            // Operation 2 opens the tags manager, and clearing the opened flag makes sure
            // runOpenContent acts on it.
            readerLibApplication.clickHolder.setOpenOperation(2);
            readerLibApplication.clickHolder.setIsTagsManager(true);
            readerLibApplication.clickHolder.setIsOpened(false);
        } else {
            // Without a holder, one is made for the footer's group with no row checked (-1).
            readerLibApplication.clickHolder = ((ReaderActivityBase) activity).getClickHolderInstance(null, -1, 0, groupID, 0, 0);
            readerLibApplication.clickHolder.setOpenOperation(2);
            readerLibApplication.clickHolder.setIsTagsManager(true);
            readerLibApplication.clickHolder.setIsOpened(false);
        }
        runOpenContent();
    }
}
