/*
 * Robolectric tests that run the library's other screens as an app configured through TableApp or
 * SwipeApp would pick them: the issue grid, the cover flow, the standalone article view, the
 * orientation start screens, and the update check. Each test builds an activity with Robolectric
 * and waits through Host for the background loads to finish. It follows navigation by reading the
 * next started activity from the activity's shadow, then builds that activity from the same
 * intent. The class-level @Config installs TableApp; the cover-flow and orientation tests swap in
 * SwipeApp. The selected issue, article and preferences live on the one application instance that
 * app() returns, which the tests both read and set.
 */
package com.bramelin.reader.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.AppVersionChecker;
import com.bramelin.reader.ui.parts.IssueListTableIssueCellView;
import com.bramelin.reader.ui.parts.IssueListView;
import com.bramelin.reader.ui.parts.tabbar.TabBar;
import com.bramelin.reader.ui.parts.tabbar.TabBarItem;
import com.obrelio.drawer.Host;
import com.obrelio.drawer.WithServer;
import com.obrelio.drawer.ReaderLibApplication;
import com.obrelio.drawer.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The library's screens that an app picks through the ReaderLibApplicationBase getters, run as
 * such an app would: the test Applications below return them, the rest is the app's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryScreensTest.TableApp.class)
public class LibraryScreensTest extends WithServer {

    /**
     * An app that keeps the library's issue grid and standalone article view, screens with their
     * own bars in place of the navigation drawer.
     */
    public static class TableApp extends ReaderLibApplication {
        public TableApp() {
            // Set in the constructor so the flag is already false before the application's
            // onCreate and the first activity run.
            VarsBase.useNavigationDrawer = false;
        }

        @Override
        public Class<?> getIssueListClass() {
            // The start screen goes on to whatever this returns; openGrid depends on it being the
            // grid, because it casts the next activity to IssueListTableBase.
            return IssueListTableBase.class;
        }

        @Override
        public Class<?> getArticleWebViewClass() {
            // articleViewShowsTheArticleAndSwipesToTheNext expects a swipe to start this class
            // again for the next article.
            return ArticleWebViewBase.class;
        }
    }

    /** An app that picks the cover flow as its issue list. */
    public static class SwipeApp extends TableApp {
        @Override
        public Class<?> getIssueListClass() {
            // Only the issue list changes; the article view and the drawer flag are inherited from
            // TableApp.
            return IssueListSwipeBase.class;
        }
    }

    /** An app's start screen that checks for an update before it goes on. */
    public static class CheckingStartActivity extends StartActivityBase {
        @Override
        protected void showSplashScreen() {
            // The splash step is replaced by the update check, so each build of this activity runs
            // the check before the start screen goes on to the issue list.
            CheckAndCleanOldData();
        }
    }

    static ReaderLibApplicationBase app() {
        // Every test shares this instance: openGrid, the article test and the preference checks
        // all read from it, and the article test also writes to it.
        return ReaderLibApplicationBase.getInstance();
    }

    static String nextClass(Activity activity) {
        // Peeks without taking the intent off the queue, so a waitFor condition and a later
        // assertion both see the same intent; null while the activity has started nothing.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Starts the app and follows it to its issue list, the grid, until the grid has issues. */
    static ActivityController<IssueListTableBase> openGrid() throws Exception {
        // setup() runs create, start and resume; the start screen's work goes on in the
        // background, hence the wait until it has started something.
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Host.waitFor(() -> nextClass(start) != null, 15000);
        // This time the intent is taken off the queue, and the grid is built from exactly what the
        // start screen sent.
        ActivityController<IssueListTableBase> controller =
                Robolectric.buildActivity(IssueListTableBase.class, shadowOf(start).getNextStartedActivity()).setup();
        IssueListTableBase grid = controller.get();
        // The adapter is set and filled asynchronously. Waiting for a non-empty count lets callers
        // read titles at once.
        Host.waitFor(() -> grid.issueListMiddle.getAdapter() != null && grid.issueListMiddle.getAdapter().getCount() > 0, 15000);
        return controller;
    }

    static String titles(ListAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Titles are joined in adapter order with ", " between them, e.g. two issues give
            // "Spring 2024, Summer 2024"; an empty adapter gives "", which the My topics check
            // relies on.
            sb.append(i > 0 ? ", " : "").append(((IContent) adapter.getItem(i)).getTitle());
        }
        return sb.toString();
    }

    static void selectTab(IssueListTableBase grid, String title) {
        TabBar tabBar = (TabBar) grid.findViewById(R.string.issueListTable_tabBarId);
        ViewGroup content = (ViewGroup) tabBar.findViewById(R.string.issueListTable_tabBarContentId);
        for (int i = 0; i < content.getChildCount(); i++) {
            TabBarItem item = (TabBarItem) content.getChildAt(i);
            // Tabs are matched by the text of their unselected-state label, not by position;
            // performClick runs the same listener a tap would.
            if (title.equals(((TextView) item.findViewById(R.string.issueListTable_tabBarItem_UnselectedTxtId)).getText().toString())) {
                item.performClick();
                return;
            }
        }
        // A title with no tab fails the test instead of leaving the previous page selected.
        throw new AssertionError("no tab " + title);
    }

    @Test
    public void issueGridListsTheIssuesAndOpensOne() throws Exception {
        IssueListTableBase grid = openGrid().get();

        // The grid's first page shows exactly these two issues, in this order.
        assertEquals("Spring 2024, Summer 2024", titles(grid.issueListMiddle.getAdapter()));
        // Gives the grid time to create its child views, so getChildAt(0) is the Spring cell.
        Host.settle(100);
        IssueListTableIssueCellView cell = (IssueListTableIssueCellView) grid.issueListMiddle.getChildAt(0);
        // Tapping the cover tile must open the PDF reader and record the issue as the
        // application's current selection.
        cell.getCoverImageViewTile().performClick();

        assertEquals(PDFViewBase.class.getName(), nextClass(grid));
        assertEquals("Spring 2024", app().currentSelectedIssue.getTitle());
    }

    @Test
    public void issueGridPagesByPublicationGroupAndKeepsTheChosenPage() throws Exception {
        ActivityController<IssueListTableBase> controller = openGrid();
        IssueListTableBase grid = controller.get();

        // Specials holds one issue and My topics none. Going back to Specials before teardown
        // makes it the page the next grid should remember.
        selectTab(grid, "Specials");
        assertEquals("Autumn Special", titles(grid.issueListMiddle.getAdapter()));
        selectTab(grid, "My topics");
        assertEquals("", titles(grid.issueListMiddle.getAdapter()));
        selectTab(grid, "Specials");
        // A full teardown, so the next grid cannot reuse this instance; the chosen page has to
        // come from whatever the grid stored.
        controller.pause().stop().destroy();

        // Built without an intent, as a relaunch would be, and expected to open on Specials
        // instead of the first group.
        IssueListTableBase again = Robolectric.buildActivity(IssueListTableBase.class).setup().get();
        Host.waitFor(() -> again.issueListMiddle.getAdapter() != null && again.issueListMiddle.getAdapter().getCount() > 0, 15000);
        assertEquals("Autumn Special", titles(again.issueListMiddle.getAdapter()));
    }

    @Test
    @Config(application = SwipeApp.class)
    public void coverFlowListsTheIssuesAndOpensTheSelectedOne() throws Exception {
        // Follows the start screen to the activity it started, which under SwipeApp must be the
        // cover flow.
        IssueListSwipeBase list = (IssueListSwipeBase) Host.next(Robolectric.buildActivity(StartActivity.class).setup().get(), 15000);
        TextView name = (TextView) list.findViewById(R.string.txtIssueNameId);
        // The issue name is filled in once the feed has loaded.
        Host.waitFor(() -> name.getText().length() > 0, 15000);

        assertEquals("Spring 2024", name.getText().toString());
        // The loaded feed holds four entries.
        assertEquals(4, list.currentAtomFeed.getAtomArrayWithPaidOnly().size());
        // For the selected issue the page-view button is offered and the buy button is gone.
        assertEquals(View.VISIBLE, list.btnPageView.getVisibility());
        assertEquals(View.GONE, list.btnBuyIssue.getVisibility());

        IssueListView covers = list.issueListView;
        covers.computeScroll();
        covers.computeScroll();
        // A down and an up at the same centre point, 50 ms apart, is a tap on the cover in the
        // middle, which must open the PDF reader.
        float x = covers.getWidth() / 2f;
        float y = covers.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        covers.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        covers.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        assertEquals(PDFViewBase.class.getName(), nextClass(list));
    }

    @Test
    public void articleViewShowsTheArticleAndSwipesToTheNext() throws Exception {
        ContentFeed root = app().rootFeed;
        // Loads the root feed with no loader view and waits for its four entries.
        root.startLoadingWithDisplayTarget(Host.NO_LOADER, false, 0);
        Host.waitFor(() -> root.getAtomArrayWithPaidOnly().size() == 4, 15000);
        ContentFeed issue = (ContentFeed) root.getAtomArrayWithPaidOnly().get(0);
        issue.startLoadingWithDisplayTarget(Host.NO_LOADER, false, 0);
        // More than one available article is needed, so that a next article exists to swipe to.
        Host.waitFor(() -> issue.getAtomArray_AvailableOnly().size() > 1, 15000);
        // The article screen is built without an intent, so it takes its issue and article from
        // the application; both must be set before buildActivity.
        app().currentSelectedIssue = issue;
        app().currentSelectedArticle = (ContentArticle) issue.getAtomArray_AvailableOnly().get(0);

        ArticleWebViewBase article = Robolectric.buildActivity(ArticleWebViewBase.class).setup().get();
        TextView title = (TextView) article.findViewById(R.string.articleViewTopBar_txtArticleName);
        Host.waitFor(() -> title.getText().length() > 0, 15000);
        assertEquals(app().currentSelectedArticle.getTitle(), title.getText().toString());
        ShadowWebView web = shadowOf((WebView) article.findViewById(R.string.web_viewId));
        // The article HTML arrives through loadDataWithBaseURL; looking for "<" only shows that
        // markup was loaded.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<"));
        IContent next = issue.getAtomArray_AvailableOnly().get(1);

        View webView = article.findViewById(R.string.web_viewId);
        long now = SystemClock.uptimeMillis();
        // A leftward drag of 200 px in three events, from x 250 down to x 50 within 40 ms, is the
        // swipe to the next article.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 200, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 150, 200, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 50, 200, 0));

        // The next article opens in a new ArticleWebViewBase while this one finishes, and the
        // application's current article already points at the next one.
        assertEquals(ArticleWebViewBase.class.getName(), nextClass(article));
        assertSame(next, app().currentSelectedArticle);
        assertTrue(article.isFinishing());
    }

    @Test
    @Config(application = SwipeApp.class)
    public void portraitAndLandscapeRecordTheDisplaySizeAndOpenTheIssueList() throws Exception {
        Activity portrait = Robolectric.buildActivity(PortraitActivity.class).setup().get();
        // The portrait entry screen passes straight on to the issue list and finishes itself.
        assertEquals(IssueListSwipeBase.class.getName(), nextClass(portrait));
        assertTrue(portrait.isFinishing());

        // Switching the qualifiers gives the landscape activity a landscape configuration.
        RuntimeEnvironment.setQualifiers("land");
        Activity landscape = Robolectric.buildActivity(LandscapeActivity.class).setup().get();
        assertEquals(IssueListSwipeBase.class.getName(), nextClass(landscape));

        // Each orientation's width has been written to preferences and matches the static size.
        // The width–height comparisons show each size was measured in its own orientation.
        SharedPreferences prefs = app().getAppSharedPreferences();
        assertEquals(ReaderLibApplicationBase.AppDisplaySize_Portrait.width, prefs.getInt("AppDisplaySizePortraitWidth", 0));
        assertEquals(ReaderLibApplicationBase.AppDisplaySize_Landscape.width, prefs.getInt("AppDisplaySizeLandscapeWidth", 0));
        assertTrue(ReaderLibApplicationBase.AppDisplaySize_Portrait.width < ReaderLibApplicationBase.AppDisplaySize_Portrait.height);
        assertTrue(ReaderLibApplicationBase.AppDisplaySize_Landscape.width > ReaderLibApplicationBase.AppDisplaySize_Landscape.height);
    }

    /** Points the app at an APK file with the given time and leaves a cached file behind. */
    static File installAndCache(long apkTime) throws IOException {
        // An empty file in the cache directory becomes the install's source path. Its
        // last-modified time is the install time the tests vary: 1000000 twice, then 2000000.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "app.apk");
        apk.createNewFile();
        apk.setLastModified(apkTime);
        app().getApplicationInfo().sourceDir = apk.getPath();
        // One byte in the data directory; whether it still exists afterwards shows whether old
        // data was cleared.
        File cached = new File(app().getDataDirectory(), "cached.png");
        new FileWriter(cached).append("x").close();
        return cached;
    }

    @Test
    public void startScreenClearsOldDataOnceAfterAnUpdate() throws Exception {
        // First start, with no install time stored yet: the cached file must go, and the start
        // screen then goes on to the grid.
        File cached = installAndCache(1000000L);
        Activity start = Robolectric.buildActivity(CheckingStartActivity.class).setup().get();
        Host.waitFor(() -> nextClass(start) != null, 15000);
        assertFalse("first start clears", cached.exists());
        assertEquals(IssueListTableBase.class.getName(), nextClass(start));

        // Same install time again: the file must stay.
        cached = installAndCache(1000000L);
        Activity same = Robolectric.buildActivity(CheckingStartActivity.class).setup().get();
        Host.waitFor(() -> nextClass(same) != null, 15000);
        assertTrue("same install keeps", cached.exists());

        // A newer install time counts as an update, so the file must go again.
        cached = installAndCache(2000000L);
        Activity updated = Robolectric.buildActivity(CheckingStartActivity.class).setup().get();
        Host.waitFor(() -> nextClass(updated) != null, 15000);
        assertFalse("update clears", cached.exists());
    }

    @Test
    public void appVersionCheckerClearsOldDataOnceAfterAnUpdate() throws Exception {
        // One checker serves all four calls, so whatever it remembers between calls is part of
        // what is tested.
        AppVersionChecker checker = new AppVersionChecker(app());
        File cached = installAndCache(1000000L);
        checker.CheckAndCleanOldData();
        assertFalse("first start clears", cached.exists());

        cached = installAndCache(1000000L);
        checker.CheckAndCleanOldData();
        assertTrue("same install keeps", cached.exists());

        cached = installAndCache(2000000L);
        checker.CheckAndCleanOldData();
        assertFalse("update clears", cached.exists());
        // A fourth call at the same newer time must keep the file: clearing happens once per
        // install time.
        cached = installAndCache(2000000L);
        checker.CheckAndCleanOldData();
        assertTrue("not again", cached.exists());
    }
}
