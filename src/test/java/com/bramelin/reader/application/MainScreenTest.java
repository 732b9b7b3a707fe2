/*
 * Robolectric tests of ContentWebViewBase, the drawer-based main screen, driven as a user would
 * drive it: drawer, issue table, opening an issue, tapping entries and links, swiping, text size,
 * adverts, media and the dialogs and popups after failed loads. Helpers find views by their text
 * or by resource entry name. tapEntry and tap call the web view's shadowed WebViewClient directly,
 * in place of the page's script or a tap in the WebView. Network failures come from a local
 * HttpServer whose port is written to the http.proxyPort system property; useContentServer writes
 * the test server's port back, and each failure test does that in a finally block. Loads run in
 * the background, so every step waits through Host before it checks anything.
 */
package com.bramelin.reader.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.ui.parts.AudioPlayerView;
import com.obrelio.drawer.Host;
import com.obrelio.drawer.WithServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen (ContentWebViewBase in the navigation drawer) against the content server
 * stand-in: drawer, issue table, reader, article links, text size, adverts and load errors.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends WithServer {

    static ContentWebViewBase startMainScreen() {
        ContentWebViewBase a = Robolectric.buildActivity(ContentWebViewBase.class).setup().get();
        // The table must exist and must also hold the Spring 2024 cell, so every test starts from
        // a filled table.
        Host.waitFor(() -> a.issueTable != null && cell(a, "Spring 2024") != null, 20000);
        return a;
    }

    /** Visible-or-not TextViews with exactly this text. */
    static List<TextView> texts(Activity a, String text) {
        return Host.texts(a.getWindow().getDecorView(), text);
    }

    static String idName(View v) {
        try {
            // A view without an id (id of 0 or less) or whose id has no resource entry gives "",
            // so it never matches a name.
            return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The issue-table cell of the issue with this title. */
    static View cell(Activity a, String title) {
        for (TextView t : texts(a, title)) {
            // Only the label carrying the cell title id counts, since the same title also appears
            // in the drawer; from there the loop climbs parents up to the enclosing cell view.
            if ("issueListTable_Cell_TitleTxtId".equals(idName(t))) {
                View v = t;
                while (!(v instanceof com.bramelin.reader.ui.parts.IssueListTableIssueCellView)) {
                    v = (View) v.getParent();
                }
                return v;
            }
        }
        // null while the table has not built this cell yet, which startMainScreen polls for.
        return null;
    }

    /** A slow drag across most of the screen: dx < 0 goes to the next content. */
    static void swipe(ContentWebViewBase a, boolean next) {
        int w = a.metrics.widthPixels;
        // The drag covers 80% of the width. For a width of 480, "next" runs from x 432 to x 48 in
        // four moves of 96 px, 400 ms apart, with the up at 2000 ms.
        float from = next ? w * 0.9f : w * 0.1f;
        float to = next ? w * 0.1f : w * 0.9f;
        long t0 = SystemClock.uptimeMillis();
        // Events go straight to the screen's onTouch with its root view, not through view
        // dispatch.
        a.onTouch(a.root, MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, from, 300, 0));
        for (int i = 1; i <= 4; i++) {
            a.onTouch(a.root, MotionEvent.obtain(t0, t0 + i * 400, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, 300, 0));
        }
        a.onTouch(a.root, MotionEvent.obtain(t0, t0 + 2000, MotionEvent.ACTION_UP, to, 300, 0));
        // Gives the screen time to react before the caller reads the current content.
        Host.settle(300);
    }

    static String titleOf(ContentWebViewBase a) {
        // null before any content is current.
        return a.currContent == null ? null : a.currContent.getTitle();
    }

    // ------------------------------------------------------------------ drawer

    @Test
    public void drawerListsGroupsIssuesBadgesAndDefaultGroup() {
        ContentWebViewBase a = startMainScreen();
        for (String group : new String[] {"Magazine", "Specials", "My topics", "More"}) {
            // Each group must appear as a drawer header (title_header_sidebar), not merely as text
            // somewhere on screen.
            assertTrue(group, texts(a, group).stream().anyMatch(t -> t.getId() == R.id.title_header_sidebar));
        }
        // The "default" group is the one shown as More; its first item is Members Extra, and one
        // of its items passes the permission check with the test's default permissions.
        com.bramelin.reader.lib.model.GroupItem more = com.bramelin.reader.lib.helper.Util.getGroupByID("default", a.readerLibApplication.items);
        assertEquals("Members Extra", more.getItems().get(0).getTitle());
        assertEquals(1, com.bramelin.reader.lib.helper.Util.groupHavePermissions(more).size());
        // Issue badges appear only after loading, so this waits for the Spring 2024 row's badge.
        Host.waitFor(() -> freeBadge(a, "Spring 2024") == View.VISIBLE, 10000);
        // Group header badges: VISIBLE for Magazine, INVISIBLE (its space kept) for More.
        assertEquals(View.VISIBLE, header(a, "Magazine").findViewById(R.id.drawer_group_free).getVisibility());
        assertEquals(View.INVISIBLE, header(a, "More").findViewById(R.id.drawer_group_free).getVisibility());
    }

    static View header(Activity a, String group) {
        // The header view is the parent of its title label; get() fails if the group has no
        // header.
        return (View) texts(a, group).stream().filter(t -> t.getId() == R.id.title_header_sidebar).findFirst().get().getParent();
    }

    /** Visibility of the free badge of the drawer row with this issue title. */
    static int freeBadge(Activity a, String title) {
        TextView t = texts(a, title).stream().filter(v -> v.getId() == R.id.title_sidebar).findFirst().get();
        // The badge is looked up only inside the row that holds the title_sidebar label, so
        // another row's badge cannot match.
        return ((View) t.getParent()).findViewById(R.id.drawer_issue_free).getVisibility();
    }

    static View child(View parent, String idName) {
        // Matches views by resource entry name through idName.
        return Host.find(parent, View.class, v -> idName.equals(idName(v)));
    }

    // ------------------------------------------------------------------ issue table

    @Test
    public void issueTableShowsCoversButtonsAndWebsiteButtons() throws Exception {
        ContentWebViewBase a = startMainScreen();
        View spring = cell(a, "Spring 2024");
        android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) child(a.getWindow().getDecorView(), "issue_list_table");
        // The table's adapter holds two issues.
        assertEquals(2, grid.getAdapter().getCount());
        // The second cell is built straight from the adapter, so the check does not depend on it
        // being laid out on screen.
        View summer = grid.getAdapter().getView(1, null, (ViewGroup) grid);
        assertEquals("Summer 2024", ((TextView) child(summer, "issueListTable_Cell_TitleTxtId")).getText().toString());
        // Spring offers both page view and text view; Summer has no text-view button.
        assertEquals(View.VISIBLE, child(spring, "issueListTable_Cell_PageViewBtnId").getVisibility());
        assertEquals(View.VISIBLE, child(spring, "issueListTable_Cell_TextViewBtnId").getVisibility());
        assertEquals(View.GONE, child(summer, "issueListTable_Cell_TextViewBtnId").getVisibility());
        android.widget.ImageView cover = (android.widget.ImageView) child(spring, "issueListTable_Cell_CoverImageId");
        // The cover image is set asynchronously.
        Host.waitFor(() -> cover.getDrawable() != null, 10000);

        View website = child(a.getWindow().getDecorView(), "website_button");
        assertNotNull(website);
        // The website button must start WebsiteActivityBase, which loads the publisher's home page
        // in its WebView.
        website.performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(WebsiteActivityBase.class.getName(), intent.getComponent().getClassName());
        Activity site = Robolectric.buildActivity(WebsiteActivityBase.class, intent).setup().get();
        Host.settle(200);
        WebView web = Host.find(site.getWindow().getDecorView(), WebView.class, v -> true);
        assertEquals("http://www.publisher.example/", shadowOf(web).getLastLoadedUrl());

        // Text opens the issue's contents, not the table again.
        child(spring, "issueListTable_Cell_TextViewBtnId").performClick();
        ContentWebViewBase text = Robolectric.buildActivity(ContentWebViewBase.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The new screen has no issue table and shows Spring 2024 as its current content.
        Host.waitFor(() -> text.issueTable == null && "Spring 2024".equals(titleOf(text)), 20000);
    }

    // ------------------------------------------------------------------ reader

    /** Opens Spring 2024 with a tap on its cover and returns the screen showing its contents page. */
    static ContentWebViewBase openSpring(ContentWebViewBase a) throws Exception {
        child(cell(a, "Spring 2024"), "issueListTable_Cell_CoverImageId").performClick();
        Host.settle(200);
        // A cover tap may start a new main screen or reuse this one; Host.next decides which
        // screen to wait on.
        Activity next = Host.next(a);
        ContentWebViewBase reader = next == null ? a : (ContentWebViewBase) next;
        // Waits for everything the swipe and tap helpers need: the centre display, the issue as
        // current content, a loaded contents page, and the next content already prepared on the
        // right.
        Host.waitFor(() -> reader.contentCenter != null && reader.currContent != null
                && reader.currContent.getContentType() == ContentType.issue
                && shadowOf(reader.contentCenter.mWebView).getLastLoadedUrl() != null
                && reader.nextContent != null && reader.contentRight != null, 20000);
        return reader;
    }

    /** What the list template does once loaded: the page finishes, then the reader taps entry n. */
    static void tapEntry(ContentWebViewBase a, int n) {
        // The contents page must have finished loading and the issue must have available articles
        // before an entry can be tapped.
        Host.waitFor(() -> !a.contentCenter.isLoading()
                && ((com.bramelin.reader.lib.model.ContentFeed) a.currContent).getAtomArray_AvailableOnly().size() > 0, 20000);
        WebView web = a.contentCenter.mWebView;
        String url = shadowOf(web).getLastLoadedUrl();
        // Page finished first, then the list template's custom-scheme request with index n, in the
        // order the page's script would produce them.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "implerearticleslist://showArticleAtIndex?" + n);
        Host.settle(200);
        // While the startup content is still being opened the contents page may be shown again;
        // the reader then taps once more.
        for (int i = 0; i < 3 && a.currContent.getContentType() == ContentType.issue && a.contentCenter.mWebView != null; i++) {
            Host.settle(1000);
            web = a.contentCenter.mWebView;
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "implerearticleslist://showArticleAtIndex?" + n);
            Host.settle(200);
        }
    }

    static String breadcrumb(ContentWebViewBase a) {
        StringBuilder sb = new StringBuilder();
        // Visible title-bar labels, each followed by "|", e.g. "Magazine| → |Spring 2024|"; hidden
        // segments are left out.
        for (TextView t : Host.findAll(a.findViewById(R.id.drawer_panel_title), TextView.class, v -> v.getVisibility() == View.VISIBLE)) {
            sb.append(t.getText()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void issueOpensContentsSwipesAndBackClimbs() throws Exception {
        ContentWebViewBase a = openSpring(startMainScreen());
        // The issue's contents page is the default template from the app's assets.
        assertEquals("file:///android_asset/Templates/Default/index.html", shadowOf(a.contentCenter.mWebView).getLastLoadedUrl());
        tapEntry(a, 0);
        Host.waitFor(() -> "Welcome to Spring".equals(titleOf(a)), 20000);
        Host.waitFor(() -> shadowOf(a.contentCenter.mWebView).getLastLoadDataWithBaseURL() != null, 20000);
        // The title bar shows the group, an arrow and the issue as three visible segments.
        assertEquals("Magazine| → |Spring 2024|", breadcrumb(a));
        // Swipe order in Spring 2024: Welcome to Spring, Spring sale, Shapes in a row; a backward
        // swipe returns to Spring sale.
        swipe(a, true);
        Host.waitFor(() -> "Spring sale".equals(titleOf(a)), 10000);
        swipe(a, true);
        Host.waitFor(() -> "Shapes in a row".equals(titleOf(a)), 10000);
        swipe(a, false);
        Host.waitFor(() -> "Spring sale".equals(titleOf(a)), 10000);
        // The first Back climbs from the article to the issue's contents page.
        a.onBackPressed();
        Host.waitFor(() -> a.currContent.getContentType() == ContentType.issue, 10000);
        // The second Back climbs to the table, after which the click holder's open operation reads
        // 1.
        a.onBackPressed();
        Host.waitFor(() -> a.issueTable != null && a.readerLibApplication.clickHolder.getOpenOperation() == 1, 10000);
    }

    // ------------------------------------------------------------------ article links

    /** Opens the article at index n of Spring 2024 and waits for its HTML. */
    static ContentWebViewBase openSpringArticle(int n, String title) throws Exception {
        // Entry indices on the contents page: 0 Welcome to Spring, 1 Shapes in a row, 2 Listen and
        // watch. The advert Spring sale sits in the swipe order but is not one of these indices.
        ContentWebViewBase a = openSpring(startMainScreen());
        tapEntry(a, n);
        // Also waits for an ArticleDisplay, so mWebView is the article's view and not the contents
        // page's.
        Host.waitFor(() -> title.equals(titleOf(a)) && a.contentCenter instanceof ArticleDisplay
                && shadowOf(a.contentCenter.mWebView).getLastLoadDataWithBaseURL() != null, 20000);
        return a;
    }

    static String html(ContentWebViewBase a) {
        // The HTML most recently passed to loadDataWithBaseURL.
        return shadowOf(a.contentCenter.mWebView).getLastLoadDataWithBaseURL().data;
    }

    /** The implereguidlink: URL of the link whose text is given, as the article HTML has it. */
    static String link(ContentWebViewBase a, String text) {
        // Captures the href of the anchor whose text is exactly the given text up to the next "<".
        // The text goes into the pattern unescaped, so it must hold no regex special characters.
        java.util.regex.Pattern link = java.util.regex.Pattern.compile("href=\"(implereguidlink:[^\"]+)\"[^>]*>" + text + "<");
        // The display may still show the page it held before the article is rendered into it.
        Host.waitFor(() -> link.matcher(html(a)).find(), 10000);
        // A fresh matcher on the current HTML, since the one in the wait may have seen an earlier
        // page.
        java.util.regex.Matcher m = link.matcher(html(a));
        assertTrue(text, m.find());
        return m.group(1);
    }

    /** What the WebView does when the reader taps a link: asks the client. */
    static Intent tap(ContentWebViewBase a, String url) {
        WebView web = a.contentCenter.mWebView;
        // Only the client's shouldOverrideUrlLoading is called; the link's effect is whatever that
        // handler does.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        Host.settle(200);
        // Takes the next started activity off the queue, so consecutive taps each see their own;
        // null when the link is handled inside the web view.
        return shadowOf(a).getNextStartedActivity();
    }

    static String chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Unwraps a chooser into "action data", e.g. the VIEW action followed by the target URL.
        return target.getAction() + " " + target.getDataString();
    }

    @Test
    public void articleLinksGiveTheirResults() throws Exception {
        ContentWebViewBase a = openSpringArticle(1, "Shapes in a row");
        // The call link is checked with CALL_PHONE granted and telephony present.
        shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        shadowOf(a.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);

        // Plain web links leave the app through a chooser holding a VIEW intent.
        assertEquals("android.intent.action.VIEW http://www.publisher.example/shapes", chosen(tap(a, link(a, "the publisher"))));
        assertEquals("android.intent.action.VIEW http://www.publisher.example/www", chosen(tap(a, link(a, "www"))));
        // The inline link starts nothing and loads in the article's own web view.
        assertNull(tap(a, link(a, "inline")));
        assertEquals("http://www.publisher.example/inline", shadowOf(a.contentCenter.mWebView).getLastLoadedUrl());
        Intent call = tap(a, link(a, "call us"));
        // The phone link starts ACTION_CALL directly, without a chooser.
        assertEquals(Intent.ACTION_CALL + " tel:+15550100", call.getAction() + " " + call.getDataString());
        Intent mail = tap(a, link(a, "write"));
        // The mail link goes through a chooser whose target holds the address in EXTRA_EMAIL.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("editor@publisher.example", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Advert links and external links, in both their file-URL and lower-case forms, all open
        // the embedded URL through a chooser.
        assertEquals("android.intent.action.VIEW http://www.publisher.example/sale",
                chosen(tap(a, "REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:http://www.publisher.example/sale")));
        assertEquals("android.intent.action.VIEW http://www.publisher.example/ext",
                chosen(tap(a, "file:///EXTERNAL_LINK:http://www.publisher.example/ext")));
        // A web engine lower-cases the link's scheme.
        assertEquals("android.intent.action.VIEW http://www.publisher.example/ext",
                chosen(tap(a, "external_link:http://www.publisher.example/ext")));

        // The gallery link sits in a window.location script instead of an href, so it needs its
        // own pattern.
        java.util.regex.Matcher gallery = java.util.regex.Pattern.compile("window.location='(implereguidlink:[^']+)'").matcher(html(a));
        assertTrue(gallery.find());
        Intent g = tap(a, gallery.group(1));
        // It opens whichever gallery class the application names.
        assertEquals(a.readerLibApplication.getGalleryClass().getName(), g.getComponent().getClassName());

        tap(a, "bramelinTemplate://enablePagination?enable=1&pages=3");
        // The template command sets up pagination; pagesIndicators is read by reflection and must
        // hold 3 entries for pages=3.
        assertEquals(3, ((View[]) org.robolectric.util.ReflectionHelpers.getField(a.contentCenter, "pagesIndicators")).length);

        // The "page 2" link opens the PDF view with currentPage 1, a zero-based index.
        assertEquals(PDFViewBase.class.getName(), tap(a, link(a, "page 2")).getComponent().getClassName());
        assertEquals(1, a.readerLibApplication.currentPage);

        // A link into another issue opens Autumn notes in this same screen.
        tap(a, link(a, "autumn"));
        Host.waitFor(() -> "Autumn notes".equals(titleOf(a)), 20000);
    }

    /** Taps the audio link of "Listen and watch". */
    static void tapAudio(ContentWebViewBase a) {
        // The first implereguidlink in the HTML, quoted with ' or ", is the audio link of this
        // article.
        java.util.regex.Matcher audio = java.util.regex.Pattern.compile("(implereguidlink:[^'\"]+)").matcher(html(a));
        assertTrue(audio.find());
        tap(a, audio.group(1));
    }

    /** Taps the audio link of "Listen and watch" and waits until the shared player plays it. */
    static AudioPlayerView playAudio(ContentWebViewBase a) {
        // Every data source reports 1000 ms of duration and no preparation delay, so the shadow
        // player can prepare whatever the link gives it.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        tapAudio(a);
        // The shared player is created on demand, hence the null check before its status is read.
        Host.waitFor(() -> a.readerLibApplication.sharedAudioPlayerView != null
                && a.readerLibApplication.sharedAudioPlayerView.getStatus() == AudioPlayerView.AudioPlayerStatus.Playing, 10000);
        return a.readerLibApplication.sharedAudioPlayerView;
    }

    @Test
    public void audioLinkPlaysInTheAudioPlayer() throws Exception {
        ContentWebViewBase a = openSpringArticle(2, "Listen and watch");
        // While playing, the shared player is on screen.
        assertEquals(View.VISIBLE, playAudio(a).getVisibility());
    }

    @Test
    public void audioWhoseDownloadFailsLeavesThePlayerEmpty() throws Exception {
        ContentWebViewBase a = openSpringArticle(2, "Listen and watch");
        AudioPlayerView player = a.getSharedAudioPlayer();
        // A thread-safe list, because the listener may run on another thread while the test thread
        // reads it.
        List<Thread> emptyOn = new java.util.concurrent.CopyOnWriteArrayList<>();
        player.setAudioPlayerListener(status -> {
            if (status == AudioPlayerView.AudioPlayerStatus.Empty) {
                emptyOn.add(Thread.currentThread());
            }
        });
        // Every request now gets 404, so the audio download fails.
        com.sun.net.httpserver.HttpServer net = network(404);
        try {
            tapAudio(a);
            Host.waitFor(() -> !emptyOn.isEmpty(), 10000);
        } finally {
            // The server is pointed back before the local one stops, even when the wait fails.
            useContentServer();
            net.stop(0);
        }
        // The player's views change on the main thread, as its listener hears.
        assertEquals(android.os.Looper.getMainLooper().getThread(), emptyOn.get(0));
        // After the failure, play is enabled again and the loading indicator is hidden.
        assertTrue(player.findViewById(R.id.audioPlayer_PlayBtn).isEnabled());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.audioPlayer_LoadingIndicator3).getVisibility());
    }

    // ------------------------------------------------------------------ web video

    @Test
    public void webVideoGoesFullScreenInTheArticleAndBack() throws Exception {
        ContentWebViewBase a = openSpringArticle(2, "Listen and watch");
        assertTrue(html(a).contains("<video"));
        // Audio is started first, so the test can check that full-screen video pauses it.
        AudioPlayerView player = playAudio(a);
        WebView web = a.contentCenter.mWebView;
        android.webkit.WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<String> hidden = new ArrayList<>();
        View video = new View(a);
        // What the WebView does when the article's <video> asks for full screen.
        chrome.onShowCustomView(video, () -> hidden.add("video"));
        View container = a.contentCenter.root.findViewById(R.id.custom_view_container);
        // The custom view container shows the video, the article's web view is hidden and the
        // audio is paused.
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(video.getParent(), container);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(AudioPlayerView.AudioPlayerStatus.Paused, player.getStatus());
        // A second request while one is shown is turned down.
        chrome.onShowCustomView(new View(a), () -> hidden.add("second"));
        assertEquals("[second]", hidden.toString());
        // Hiding runs the first callback, detaches the video and brings the web view back.
        chrome.onHideCustomView();
        assertEquals("[second, video]", hidden.toString());
        assertEquals(View.GONE, container.getVisibility());
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    // ------------------------------------------------------------------ text size

    @Test
    public void textSizeCyclesAndReRendersTheArticle() throws Exception {
        ContentWebViewBase a = openSpringArticle(0, "Welcome to Spring");
        String before = html(a);
        View font = a.findViewById(R.id.drawer_font);
        assertEquals(View.VISIBLE, font.getVisibility());
        List<String> sizes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Compared by reference, since each re-render passes a new load-data object.
            Object last = shadowOf(a.contentCenter.mWebView).getLastLoadDataWithBaseURL();
            font.performClick();
            Host.waitFor(() -> shadowOf(a.contentCenter.mWebView).getLastLoadDataWithBaseURL() != last, 10000);
            sizes.add(String.valueOf(a.readerLibApplication.webViewFontSize));
            // Pulls the font-size of the body rule out of the CSS in the rendered HTML.
            sizes.add(html(a).replaceFirst("(?s).*?body \\{[^}]*font-size: (\\d+px).*", "$1"));
        }
        // Each click moves one step: Large at 21px, Small at 14px, Medium at 17px; three clicks
        // come back to where the cycle started.
        assertEquals("[FontSizeLarge, 21px, FontSizeSmall, 14px, FontSizeMedium, 17px]", sizes.toString());
    }

    // ------------------------------------------------------------------ adverts

    @Test
    public void interstitialAdvertSitsInTheSwipeSequence() throws Exception {
        ContentWebViewBase a = openSpringArticle(0, "Welcome to Spring");
        swipe(a, true);
        // The advert is the next content after the first article and is shown in an ArticleDisplay
        // like an article.
        Host.waitFor(() -> "Spring sale".equals(titleOf(a)) && a.contentCenter instanceof ArticleDisplay
                && shadowOf(a.contentCenter.mWebView).getLastLoadDataWithBaseURL() != null, 10000);
        assertEquals(ContentType.interstitialAdvert, a.currContent.getContentType());
        java.util.regex.Matcher area = java.util.regex.Pattern.compile("href='(REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:[^']+)'").matcher(html(a));
        assertTrue(area.find());
        // Its advert area link leaves the app through a chooser.
        assertEquals("android.intent.action.VIEW http://www.publisher.example/sale", chosen(tap(a, area.group(1))));
        swipe(a, true);
        // The swipe after the advert reaches the next article.
        Host.waitFor(() -> "Shapes in a row".equals(titleOf(a)), 10000);
    }

    // ------------------------------------------------------------------ load errors

    /** A stand-in network on this machine that answers every request with the given status and no marker header. */
    static com.sun.net.httpserver.HttpServer network(int status) throws Exception {
        return network(status, false);
    }

    /** As network(status); when once, only the first request gets that answer and the next ones reach the content server. */
    static com.sun.net.httpserver.HttpServer network(int status, boolean once) throws Exception {
        // Port 0 picks a free port on the loopback address.
        com.sun.net.httpserver.HttpServer net = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        net.createContext("/", ex -> {
            if (once) {
                // In once mode the first request puts the content server back, so this answer goes
                // out once and every later request reaches the content server.
                useContentServer();
            }
            // The same small HTML page is sent whatever the status; with 200 it looks like a login
            // page in place of the expected content.
            byte[] body = "<html><head><title>Hotspot login</title></head><body>Log in</body></html>".getBytes("UTF-8");
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        net.start();
        // Only the proxy port changes; useContentServer writes the test server's port back.
        System.setProperty("http.proxyPort", String.valueOf(net.getAddress().getPort()));
        return net;
    }

    static void useContentServer() {
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    static android.app.AlertDialog dialog() {
        // The most recent alert dialog, or null when none has been shown.
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogTitle() {
        // String.valueOf turns a missing title into "null", so a comparison fails instead of
        // throwing.
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    /**
     * Opens Spring 2024, then, behind a captive network, taps an article not downloaded yet, and
     * returns the screen once it asked for the captive popup.
     */
    static ContentWebViewBase behindCaptiveNetwork() throws Exception {
        ContentWebViewBase a = openSpring(startMainScreen());
        com.sun.net.httpserver.HttpServer net = network(200);
        try {
            // Entry 1, Shapes in a row, has not been downloaded yet, so it is fetched and gets the
            // 200 login page.
            tapEntry(a, 1);
            // The screen reacts by starting an activity for result, the captive popup.
            Host.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 20000);
            return a;
        } finally {
            useContentServer();
            net.stop(0);
        }
    }

    @Test
    public void captiveNetworkPopupSuccessReturnsToTheReader() throws Exception {
        ContentWebViewBase a = behindCaptiveNetwork();
        org.robolectric.shadows.ShadowActivity.IntentForResult popup = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PopupWebViewActivityBase.class.getName(), popup.intent.getComponent().getClassName());
        // The popup is started with its own request code, which the screen uses to match the
        // result.
        assertEquals(PopupWebViewActivityBase.POPUP_RESULT_REQUEST_CODE, popup.requestCode);
        PopupWebViewActivityBase p = Robolectric.buildActivity(PopupWebViewActivityBase.class, popup.intent).setup().get();
        // The popup loads its test page.
        assertEquals("http://cms.publisher.example/test.html", shadowOf(p.webView).getLastLoadedUrl());
        // The test page's script reports its title through the bridge the popup exposes to it.
        Object bridge = shadowOf(p.webView).getJavascriptInterface("HTMLOUT");
        java.lang.reflect.Method report = bridge.getClass().getMethod("handleBramelinSuccessStatus", String.class);
        // The annotation is required for page script to call the method on current Android
        // versions.
        assertNotNull(report.getAnnotation(android.webkit.JavascriptInterface.class));
        // "true" closes the popup with POPUP_RESULT_OK.
        report.invoke(bridge, "true");
        assertTrue(p.isFinishing());
        assertEquals(PopupWebViewActivityBase.POPUP_RESULT_OK, shadowOf(p).getResultCode());
        // The result is fed back to the main screen by hand, as the system would deliver it.
        shadowOf(a).receiveResult(popup.intent, PopupWebViewActivityBase.POPUP_RESULT_OK, null);
        Host.settle(200);
        // Back on the open network the article comes when the reader opens it again.
        a.onBackPressed();
        // Back returns to the issue's contents in a FeedDisplay, from which the article is opened
        // again.
        Host.waitFor(() -> a.currContent.getContentType() == ContentType.issue && a.contentCenter instanceof FeedDisplay, 10000);
        tapEntry(a, 1);
        Host.waitFor(() -> "Shapes in a row".equals(titleOf(a))
                && shadowOf(a.contentCenter.mWebView).getLastLoadDataWithBaseURL() != null, 20000);
    }

    @Test
    public void captiveNetworkPopupFailureOffersRetry() throws Exception {
        ContentWebViewBase a = behindCaptiveNetwork();
        org.robolectric.shadows.ShadowActivity.IntentForResult popup = shadowOf(a).getNextStartedActivityForResult();
        PopupWebViewActivityBase p = Robolectric.buildActivity(PopupWebViewActivityBase.class, popup.intent).setup().get();
        // Cancel reloads the test page instead of closing the popup.
        p.findViewById(R.string.popupWebView_cancelButtonId).performClick();
        // The test page loads again and its title is still not the success one.
        shadowOf(p.webView).getWebViewClient().onPageFinished(p.webView, "http://cms.publisher.example/test.html");
        Object bridge = shadowOf(p.webView).getJavascriptInterface("HTMLOUT");
        // "false" closes the popup with POPUP_RESULT_FAILED.
        bridge.getClass().getMethod("handleBramelinSuccessStatus", String.class).invoke(bridge, "false");
        assertTrue(p.isFinishing());
        assertEquals(PopupWebViewActivityBase.POPUP_RESULT_FAILED, shadowOf(p).getResultCode());
        shadowOf(a).receiveResult(popup.intent, PopupWebViewActivityBase.POPUP_RESULT_FAILED, null);
        Host.settle(200);
        // The failed result makes the screen show "Unable to receive data" with Retry as its
        // neutral button.
        assertEquals("Unable to receive data", dialogTitle());
        assertEquals("Retry", dialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void articleRetriedAfterAFailedDownloadShowsInItsDisplay() throws Exception {
        ContentWebViewBase a = openSpringArticle(0, "Welcome to Spring");
        // The content to the right must be loaded first, so that the coming swipe asks for the
        // following article while the network fails.
        Host.waitFor(() -> a.contentRight != null && !a.contentRight.isLoading(), 10000);
        com.sun.net.httpserver.HttpServer net = network(500);
        try {
            // Onto the advert; the article after it, Shapes in a row, is asked for and fails.
            swipe(a, true);
            // The failed prefetch shows a Download Failed dialog.
            Host.waitFor(() -> dialog() != null && dialog().isShowing() && "Download Failed".equals(dialogTitle()), 20000);
        } finally {
            useContentServer();
            net.stop(0);
        }
        // Retry after the server is back, then swiping on to the article must show it.
        dialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        swipe(a, true);
        Host.waitFor(() -> "Shapes in a row".equals(titleOf(a)) && !a.contentCenter.isLoading()
                && shadowOf(a.contentCenter.mWebView).getLastLoadDataWithBaseURL() != null, 20000);
    }

    @Test
    public void articleFailingWhenOpenedShowsAfterBothOfItsDialogsAreRetried() throws Exception {
        ContentWebViewBase a = openSpring(startMainScreen());
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Only the first request fails; every later one reaches the content server.
        com.sun.net.httpserver.HttpServer net = network(500, true);
        try {
            // One failure shows two Download Failed dialogs: the screen's and the article's.
            tapEntry(a, 1);
            // Two dialogs showing at once.
            Host.waitFor(() -> shown.stream().filter(android.app.Dialog::isShowing).count() == 2, 20000);
        } finally {
            useContentServer();
            net.stop(0);
        }
        // Retried from the last shown to the first; after each Retry the article must be on screen
        // and loaded.
        for (int i = shown.size() - 1; i >= 0; i--) {
            ((android.app.AlertDialog) shown.get(i)).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
            Host.waitFor(() -> "Shapes in a row".equals(titleOf(a)) && !a.contentCenter.isLoading()
                    && shadowOf(a.contentCenter.mWebView).getLastLoadDataWithBaseURL() != null, 20000);
            Host.settle(1000);
        }
        // After the retries the swipe sequence works both ways: onward to Listen and watch, then
        // two back to Spring sale.
        swipe(a, true);
        Host.waitFor(() -> "Listen and watch".equals(titleOf(a)), 10000);
        swipe(a, false);
        swipe(a, false);
        Host.waitFor(() -> "Spring sale".equals(titleOf(a)), 10000);
    }

    @Test
    public void captiveNetworkPopupClosedAfterTheLoginReturnsSuccess() throws Exception {
        ContentWebViewBase a = behindCaptiveNetwork();
        PopupWebViewActivityBase p = Robolectric.buildActivity(PopupWebViewActivityBase.class,
                shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        // Cancel reloads the test page.
        p.findViewById(R.string.popupWebView_cancelButtonId).performClick();
        // The test page loads again, now with the success title.
        Object bridge = shadowOf(p.webView).getJavascriptInterface("HTMLOUT");
        // Here the reload reports success, so the popup closes with POPUP_RESULT_OK.
        bridge.getClass().getMethod("handleBramelinSuccessStatus", String.class).invoke(bridge, "true");
        assertTrue(p.isFinishing());
        assertEquals(PopupWebViewActivityBase.POPUP_RESULT_OK, shadowOf(p).getResultCode());
    }

    @Test
    public void loginErrorCodesOpenTheLoginPageOthersOfferRetry() throws Exception {
        // Status 521 is treated as a login error.
        com.sun.net.httpserver.HttpServer net = network(521);
        try {
            ContentWebViewBase a = Robolectric.buildActivity(ContentWebViewBase.class).setup().get();
            Host.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 20000);
            // The login page is started for result with login_from_app set, and the main screen
            // finishes.
            Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(LoginWebBase.class.getName(), login.getComponent().getClassName());
            assertTrue(login.getBooleanExtra("login_from_app", false));
            assertTrue(a.isFinishing());
        } finally {
            useContentServer();
            net.stop(0);
        }
    }

    @Test
    public void otherServerErrorsOfferRetryAndCancel() throws Exception {
        // Status 500 is not a login error, so a dialog is shown instead of the login page.
        com.sun.net.httpserver.HttpServer net = network(500);
        ContentWebViewBase a;
        try {
            a = Robolectric.buildActivity(ContentWebViewBase.class).setup().get();
            Host.waitFor(() -> dialog() != null && dialog().isShowing(), 20000);
        } finally {
            useContentServer();
            net.stop(0);
        }
        // The dialog offers Retry as the neutral button and Cancel as the negative one.
        assertEquals("Download Failed", dialogTitle());
        assertEquals("Retry", dialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Cancel", dialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Retry, with the server back, must go on to fill the issue table.
        dialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        // An effectively final copy for the lambda, since a is assigned inside the try.
        ContentWebViewBase screen = a;
        Host.waitFor(() -> screen.issueTable != null && cell(screen, "Spring 2024") != null, 20000);
    }

    @Test
    public void missingStorageShowsTheStorageDialogOnResume() throws Exception {
        java.io.File data = new java.io.File(ReaderLibApplicationBase.getInstance().getDataDirectory());
        // The config download may still be writing there.
        Host.waitFor(() -> {
            org.apache.commons.io.FileUtils.deleteQuietly(data);
            try {
                return data.createNewFile();
            } catch (java.io.IOException e) {
                return false;
            }
        }, 10000);
        // External storage is reported as removed as well.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
        // setup() runs through onResume, which must show the storage dialog with the no-card
        // message and Retry as its positive button.
        Robolectric.buildActivity(ContentWebViewBase.class).setup();
        assertEquals("External Storage Problem", dialogTitle());
        assertEquals(ReaderLibApplicationBase.getInstance().getString(R.string.externalStorageAlertText_NoCard), String.valueOf(shadowOf(dialog()).getMessage()));
        assertEquals("Retry", dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void issuesNeedingOtherPermissionsAreLeftOut() {
        // The user has only the basic permission for this test.
        SharedPreferencesManager.getSharedInstance().setUserPermissions("basic");
        ContentWebViewBase a = startMainScreen();
        com.bramelin.reader.lib.model.GroupItem more = com.bramelin.reader.lib.helper.Util.getGroupByID("default", a.readerLibApplication.items);
        // None of the default group's items pass the check with only basic.
        assertTrue(com.bramelin.reader.lib.helper.Util.groupHavePermissions(more).isEmpty());
        List<com.bramelin.reader.lib.model.IContent> all = a.readerLibApplication.rootFeed.getAtomArray_AvailableOnly();
        assertEquals(4, all.size());
        // An empty permission string lets all four issues through, basic lets three through, and
        // basic and premium together, joined by ";", let all four through.
        assertEquals(4, com.bramelin.reader.lib.helper.Util.checkPermissionOnIssueList("", all).size());
        assertEquals(3, com.bramelin.reader.lib.helper.Util.checkPermissionOnIssueList("basic", all).size());
        assertEquals(4, com.bramelin.reader.lib.helper.Util.checkPermissionOnIssueList("basic;premium", all).size());
    }

    @Test
    public void swipeStopsAtTheIssueEndsAndTheFirstArticleLeadsBack() throws Exception {
        ContentWebViewBase a = openSpring(startMainScreen());
        // A backward swipe on the contents page stays on the issue.
        swipe(a, false);
        assertEquals(ContentType.issue, a.currContent.getContentType());
        tapEntry(a, 0);
        Host.waitFor(() -> "Welcome to Spring".equals(titleOf(a)) && a.prevContent != null, 20000);
        // A backward swipe from the first article leads back to the issue's contents.
        swipe(a, false);
        Host.waitFor(() -> a.currContent.getContentType() == ContentType.issue
                && a.contentCenter instanceof FeedDisplay && a.nextContent != null, 10000);
        tapEntry(a, 2);
        Host.waitFor(() -> "Listen and watch".equals(titleOf(a)) && a.nextContent != null, 20000);
        // After the last article (index 2) the next content is the issue itself.
        assertEquals(ContentType.issue, a.nextContent.getContentType());
        // A forward swipe from the last article does not move.
        swipe(a, true);
        assertEquals("Listen and watch", titleOf(a));
    }

    @Test
    public void breadcrumbSegmentsOpenTheirContent() throws Exception {
        ContentWebViewBase a = openSpringArticle(0, "Welcome to Spring");
        TextView issue = texts(a, "Spring 2024").stream()
                .filter(t -> t.getParent().getParent() == a.findViewById(R.id.drawer_panel_title)).findFirst().get();
        issue.performClick();
        Host.waitFor(() -> a.currContent.getContentType() == ContentType.issue, 10000);
        // Clicking the issue segment opens the issue's contents, and the title bar then reads the
        // group and the issue.
        assertEquals("Magazine| → |Spring 2024|", breadcrumb(a));
    }
}
