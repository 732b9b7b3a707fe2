package com.obrelio.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.DynamicConfigFile;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.CacheIssueManager;
import com.bramelin.reader.ui.parts.IssueListDrawerCellView;
import com.bramelin.reader.ui.parts.IssueListTableIssueCellView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The download layer as the app joins it, against the content server stand-in: the device config,
 * the root feed, an issue and its articles and the caching of a whole issue that then opens
 * offline.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest extends WithServer {

    static final String ROOT = "0a9f1f43-9f03-4ca9-aed6-0075d727f280";
    static final String SPRING = "9b1d5f0a-1c2e-4d3f-8a4b-000000000001";

    ReaderLibApplicationBase app;

    @Before
    public void setUp() {
        app = ReaderLibApplicationBase.getInstance();
    }

    @After
    public void online() {
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @Test
    public void configIsDownloadedParsedKeptAndUsedOffline() throws Exception {
        Host.waitFor(() -> app.dynamicConfigFile.getColorsList().size() > 0, 20000);
        DynamicConfigFile config = app.dynamicConfigFile;
        assertTrue(config.isValid());
        assertEquals("#FF1E5AA8", config.getColorsList().get("leftSideMenuHeaderBackground"));
        assertEquals("Manage my topics", config.getStringList().get("manageMyTags"));
        assertEquals(DynamicConfigFile.StartupType.issueList, config.getStartupType());
        assertTrue(config.getLoginExists());
        File data = new File(app.getDataDirectory());
        assertTrue(new File(data, "config.json").isFile());
        Host.waitFor(() -> new File(data, "images/largeLogo.png").length() > 0, 20000);

        offline();
        DynamicConfigFile kept = new DynamicConfigFile(app.getDataDirectory());
        kept.download();
        assertEquals("Manage my topics", kept.getStringList().get("manageMyTags"));
        assertTrue(kept.getImages().get("largeLogo").isDownloaded());
    }

    @Test
    public void rootFeedFillsTheDrawerAndAnOpenedIssueLoadsItsArticles() throws Exception {
        Activity list = startApp();
        List<String> groups = new ArrayList<>();
        for (GroupItem g : app.items) {
            groups.add(g.getTitle());
        }
        assertEquals("[Magazine, Specials, My topics, More]", groups.toString());
        assertEquals("Spring 2024", ((ContentFeed) app.items.get(0).getItems().get(0)).getTitle());
        assertEquals("Summer 2024", ((ContentFeed) app.items.get(0).getItems().get(1)).getTitle());
        assertTrue(new File(app.getDataDirectory(), ROOT + "/" + ROOT + ".json").isFile());

        ContentFeed spring = openIssue(list, "Spring 2024");
        Host.waitFor(() -> loadedArticles(spring) > 0, 30000);
        assertEquals("Welcome to Spring", spring.getAtomArray_AvailableOnly().get(0).getTitle());
        assertTrue(new File(app.getDataDirectory(), ROOT + "/" + SPRING + ".json").isFile());
        // The first article's file is written on the download thread, maybe after another article.
        Host.waitFor(() -> new File(app.getDataDirectory(), SPRING + "/a7c3e1d2-5b4a-4f6e-8d9c-000000000011.html").isFile(), 30000);
    }

    /** An issue whose saved file is gone is downloaded and parsed again. */
    @Test
    public void anIssueWhoseSavedFileIsGoneLoadsAgain() {
        Host.load(app.rootFeed, false);
        ContentFeed spring = app.rootFeed.getDcsm().getContentFeed("http://reader-content.example/Content/Feed/dpcdemo/" + SPRING);
        Host.load(spring, false);
        new File(app.getDataDirectory(), ROOT + "/" + SPRING + ".json").delete();
        spring.needsParsing = true;
        Host.load(spring, false);
    }

    @Test
    public void cachedIssueDownloadsWithProgressAndOpensOffline() throws Exception {
        Activity list = startApp();
        // On only now, so that the issue list's start does not cache the first issue before it is
        // opened.
        app.setCacheIssues(true);
        final List<String> statuses = new ArrayList<>();
        IssueListDrawerCellView recorder = new IssueListDrawerCellView(list) {
            @Override
            public void onStatusUpdate(CacheIssueManager.CacheIssueManagerStatus status) {
                synchronized (statuses) {
                    statuses.add(status.statusStr);
                }
            }
        };
        // The status timer ticks every 500 ms and a small issue downloads within a few ticks, so
        // the fraction behind the "downloading" status is also sampled on a thread of its own.
        final float[] between = {-1};
        Thread sampler = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                float p = app.cacheIssueManager.getProgress().percent;
                if (p > 0 && p < 1) {
                    between[0] = p;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        recorder.issueFeed = cell(list, "Spring 2024").issueFeed;
        synchronized (app.cacheIssueStatusListeners) {
            app.cacheIssueStatusListeners.add(0, recorder);
        }
        sampler.start();
        openIssue(list, "Spring 2024");
        Host.waitFor(() -> {
            synchronized (statuses) {
                return statuses.contains("downloaded");
            }
        }, 60000);
        sampler.interrupt();
        assertTrue("no progress between 0 and 1 seen: " + statuses, between[0] > 0);
        File issueDir = new File(app.getDataDirectory(), SPRING);
        assertTrue(new File(issueDir, "pdf/c0ffee00-1111-4222-8333-000000000102.pdf").isFile());
        assertTrue(new File(issueDir, "a7c3e1d2-5b4a-4f6e-8d9c-000000000013.html").isFile());

        offline();
        // As at a new start: no model in memory, nothing selected, the drawer not yet loaded.
        app.setupRootFeed();
        app.items = null;
        app.clickHolder = null;
        app.currentSelectedIssue = null;
        app.alreadyInitializeExecuted = false;
        Activity again = startApp();
        ContentFeed offlineSpring = openIssue(again, "Spring 2024");
        Host.waitFor(() -> loadedArticles(offlineSpring) > 0, 30000);
        for (IContent article : offlineSpring.getAtomArray_AvailableOnly()) {
            if (article.getContentType() == ContentType.article) {
                assertFalse(article.getUrl(), ((Content) article).needsDownload());
            }
        }
    }

    @Test
    public void aFeedTheServerAnswersWithAnErrorCodeShowsDownloadFailed() throws Exception {
        startApp();
        ContentFeed unknown = app.rootFeed.getIssueDcsm().getContentFeed(
                "http://" + VarsBase.domain + "/Content/Feed/dpcdemo/9b1d5f0a-1c2e-4d3f-8a4b-0000000000ff");
        final List<String> calls = new ArrayList<>();
        unknown.startLoadingWithDisplayTarget(new IDownloadedContentLoader() {
            @Override
            public void onContentLoaded(IContent content) {
                calls.add("loaded");
            }

            @Override
            public void onDownloadError(IContent content, Exception e) {
                calls.add("error");
            }
        }, false, 0);
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
        assertEquals("Download Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Only 521, 522 and 530 go to the listeners (the login screen); a 404 leaves them waiting.
        assertTrue(calls.toString(), calls.isEmpty());
        assertFalse(new File(unknown.getLocalFilePath()).exists());
    }

    // ------------------------------------------------------------------------------------------

    /** StartActivity, then the issue list it opens, once the root feed has filled the drawer. */
    private Activity startApp() throws Exception {
        Activity list = Host.next(Robolectric.buildActivity(StartActivity.class).setup().get(), 20000);
        Host.waitFor(() -> app.items != null && app.items.size() == 4 && !cells(list).isEmpty(), 30000);
        // The drawer opens its group's table again 330 ms later, from a worker thread.
        Host.settle(500);
        return list;
    }

    /** Taps the issue's cover in the issue table, as the user opens an issue. */
    private static ContentFeed openIssue(Activity list, String title) {
        IssueListTableIssueCellView cell = cell(list, title);
        cell.getCoverImageViewTile().performClick();
        // The drawer opens the tapped issue 330 ms later, from a worker thread.
        Host.settle(500);
        return cell.issueFeed;
    }

    private static IssueListTableIssueCellView cell(Activity list, String title) {
        for (IssueListTableIssueCellView cell : cells(list)) {
            if (cell.issueFeed.getTitle().equals(title)) {
                return cell;
            }
        }
        throw new AssertionError("no issue " + title);
    }

    /** Articles of the issue whose HTML has been parsed. */
    private static int loadedArticles(ContentFeed issue) {
        int n = 0;
        for (IContent c : new ArrayList<>(issue.getAtomArray_AvailableOnly())) {
            if (c instanceof ContentArticle && !((ContentArticle) c).getClass().getSimpleName().contains("Advert")
                    && ((ContentArticle) c).getContentString() != null && ((ContentArticle) c).getContentString().length() > 0) {
                n++;
            }
        }
        return n;
    }

    private static List<IssueListTableIssueCellView> cells(Activity activity) {
        return Host.findAll(activity.getWindow().getDecorView(), IssueListTableIssueCellView.class, c -> c.issueFeed != null);
    }

    /** No network, and the app's requests reach no server. */
    private void offline() throws IOException {
        Host.goOffline();
        System.setProperty("http.proxyPort", String.valueOf(Host.closedPort()));
    }
}
