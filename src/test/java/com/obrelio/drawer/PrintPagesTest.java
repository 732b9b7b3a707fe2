package com.obrelio.drawer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.SeekBar;

import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.GalleryActivityBase;
import com.bramelin.reader.application.PDFViewBase;
import com.bramelin.reader.application.PageViewBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentVideo;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.pdf.PDFHelper;
import com.bramelin.reader.pageview.PDFView;
import com.bramelin.reader.pageview.PageView;
import com.bramelin.reader.pageview.PageViewArticleListCellGalleryElement;
import com.bramelin.reader.pageview.PageViewArticleListCellVideoElement;
import com.bramelin.reader.media.video.VideoPlayer;
import com.bramelin.reader.ui.parts.AudioPlayerView;
import com.bramelin.reader.ui.parts.ImageTile;
import com.bramelin.reader.ui.parts.ImageViewTile;
import com.bramelin.reader.ui.parts.PageViewThumbnailBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Print pages in place, their hotspots, the gallery, audio and video, driven from
 * StartActivity against the content server stand-in. Robolectric has no PDF renderer and no media
 * decoder: the renderer stand-in below records the file handed to PdfRenderer, and the page's
 * rendering is given to the PDFView the way PDFWorker would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintPagesTest.RecordingPdfRenderer.class)
public class PrintPagesTest extends WithServer {

    static final String PAGES = "stubs/content/dpcdemo/issues/";
    /** How often the tests look at the screens, in ms: sooner, they act while the pager is still being set up. */
    static final long LOOK = 200;
    /** PdfRenderer without a renderer: keeps the bytes of each file it is opened on. */
    @Implements(PdfRenderer.class)
    public static class RecordingPdfRenderer {
        static final List<byte[]> opened = new ArrayList<>();

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            synchronized (opened) {
                opened.add(new FileInputStream(input.getFileDescriptor()).readAllBytes());
            }
            throw new IOException("no PDF renderer on this host");
        }
    }

    @Before
    public void setUp() {
        synchronized (RecordingPdfRenderer.opened) {
            RecordingPdfRenderer.opened.clear();
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static View findText(View view, String text) {
        return Host.texts(view, text).stream().filter(t -> t.getVisibility() == View.VISIBLE).findFirst().orElse(null);
    }

    static boolean shows(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    /** StartActivity up to the drawer's screen, with the issues listed. */
    static ContentWebViewBase startApp() throws Exception {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Host.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null, 20000, LOOK);
        ContentWebViewBase activity = (ContentWebViewBase) Host.next(start);
        Host.waitFor(() -> shows(activity, "Summer 2024"), 20000, LOOK);
        return activity;
    }

    /** Taps the cover of an issue in the drawer. */
    static void openIssue(Activity activity, String issue) {
        // The issue table lays out only the cells on screen: scroll until the issue's is, again
        // while the table is still filled anew. The drawer may build the table again after the
        // issues show, so the one on screen is looked up each time.
        View[] found = new View[1];
        Host.waitFor(() -> {
            AbsListView table = (AbsListView) activity.findViewById(R.id.issue_list_table);
            for (int i = 0; (found[0] = findText(table, issue)) == null && i < table.getCount(); i++) {
                table.setSelection(i);
                Host.settle(100);
            }
            return found[0] != null;
        }, 20000, LOOK);
        View cell = found[0];
        ImageViewTile cover = null;
        while (cover == null) {
            cell = (View) cell.getParent();
            cover = Host.find(cell, ImageViewTile.class, v -> true);
        }
        cover.performClick();
    }

    /** Taps the drawer's print page button once it shows, and gives the print pages' helper as printPages does. */
    static PDFHelper openPrintPages(ContentWebViewBase activity) {
        Host.waitFor(() -> activity.findViewById(R.id.drawer_printpage).getVisibility() == View.VISIBLE, 20000, LOOK);
        // The opened issue slides onto its page for 100 ms; a tap before the slide ends drops
        // the page that the slide still moves.
        Host.settle(200);
        activity.findViewById(R.id.drawer_printpage).performClick();
        return printPages(activity);
    }

    /** The print pages' helper once its pager is on screen and has stayed so for a moment. */
    static PDFHelper printPages(ContentWebViewBase activity) {
        PDFHelper[] shown = new PDFHelper[1];
        Host.waitFor(() -> {
            PDFHelper before = shown[0];
            shown[0] = activity.pdfViewBaseWithoutActivity == null ? null : activity.pdfViewBaseWithoutActivity.getPdfHelper();
            return shown[0] != null && shown[0] == before && shown[0].getViewPager() != null
                    && shown[0].getViewPager().isAttachedToWindow();
        }, 20000, LOOK);
        return shown[0];
    }

    /** The PDFView of the current page, given the rendering that PdfRenderer would have made. */
    static PDFView renderedPage(PDFHelper helper) {
        ContentPDF page = helper.getCurrentPDF();
        PDFView[] view = new PDFView[1];
        int[] renders = {-1};
        // The pager may build its pages again after a move; wait until no more renderings come.
        Host.waitFor(() -> {
            View item = helper.getViewPager().findViewWithTag(page.getLocalFilePath());
            view[0] = item == null ? null : (PDFView) item.findViewById(R.id.image);
            int count = renders[0];
            synchronized (RecordingPdfRenderer.opened) {
                renders[0] = RecordingPdfRenderer.opened.size();
            }
            return count == renders[0] && new File(page.getLocalFilePath()).exists()
                    && view[0] != null && view[0].isAttachedToWindow() && view[0].getWidth() > 0;
        }, 10000, LOOK);
        view[0].setImageBitmap(Bitmap.createBitmap(620, 877, Bitmap.Config.ARGB_8888));
        return view[0];
    }

    static void touch(View view, int action, float x, float y, long down) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(view, MotionEvent.ACTION_UP, x, y, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static void doubleTap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, down);
        touch(view, MotionEvent.ACTION_UP, x, y, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, down);
        touch(view, MotionEvent.ACTION_UP, x, y, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** A point of page coordinates (620 x 877) on a page fitted into the view. */
    static float[] onPage(View view, float x, float y) {
        float scale = Math.min(view.getWidth() / 620f, view.getHeight() / 877f);
        return new float[] {(view.getWidth() - 620 * scale) / 2 + x * scale, (view.getHeight() - 877 * scale) / 2 + y * scale};
    }

    /** Whether the page view holds page 1's full-page tile, the one that its taps hit-test, with its image loaded. */
    static boolean firstPageDrawn(PageView view) {
        try {
            Method tile = PageView.class.getDeclaredMethod("getLoadedFullImageTile", int.class, Boolean.class);
            tile.setAccessible(true);
            ImageTile page = (ImageTile) tile.invoke(view, 0, true);
            return page != null && page.IsBitmapLoaded();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] served(String issue, String page) throws IOException {
        return Files.readAllBytes(new File(PAGES + issue + "/pages/" + page + ".pdf").toPath());
    }

    static boolean rendered(byte[] file) {
        synchronized (RecordingPdfRenderer.opened) {
            return RecordingPdfRenderer.opened.stream().anyMatch(bytes -> Arrays.equals(bytes, file));
        }
    }

    /** Waits for one of the issue's two pages to reach the renderer, then checks that only these two files did. */
    static void assertOnlyRendered(String issue, String firstPage, String secondPage) throws IOException {
        byte[] first = served(issue, firstPage);
        byte[] second = served(issue, secondPage);
        Host.waitFor(() -> rendered(first) || rendered(second), 20000, LOOK);
        synchronized (RecordingPdfRenderer.opened) {
            assertTrue(RecordingPdfRenderer.opened.stream().allMatch(bytes -> Arrays.equals(bytes, first) || Arrays.equals(bytes, second)));
        }
    }

    @Test
    public void pageOnlyIssueOpensItsPagesInPlace() throws Exception {
        ContentWebViewBase activity = startApp();
        openIssue(activity, "Summer 2024");
        PDFHelper helper = printPages(activity);

        Host.waitFor(() -> shows(activity, "1/2"), 10000, LOOK);
        assertEquals(2, helper.getViewPager().getAdapter().getCount());
        // The pages are downloaded and handed to the renderer from their own files.
        assertOnlyRendered("9b1d5f0a-1c2e-4d3f-8a4b-000000000002", "c0ffee00-1111-4222-8333-000000000201", "c0ffee00-1111-4222-8333-000000000202");

        // The page's URL box opens the browser chooser.
        PDFView page = renderedPage(helper);
        float[] p = onPage(page, 310, 460);
        tap(page, p[0], p[1]);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        Intent browser = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.publisher.example/summer", browser.getDataString());

        activity.findViewById(R.string.pageViewTopBar_ButtonNextId).performClick();
        Host.waitFor(() -> shows(activity, "2/2"), 5000, LOOK);
        assertEquals(1, helper.getViewPager().getCurrentItem());
        activity.findViewById(R.string.pageViewTopBar_ButtonPrevId).performClick();
        Host.waitFor(() -> shows(activity, "1/2"), 5000, LOOK);

        // Dragging the seek bar shows the thumbnail bar and jumps to the page let go on.
        SeekBar seekBar = activity.findViewById(R.string.pageViewBottomBar_seekBarId);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        assertEquals(View.VISIBLE, activity.findViewById(R.string.pageViewThumbnailBarId).getVisibility());
        seekBar.setProgress(1);
        drag.onStopTrackingTouch(seekBar);
        Host.waitFor(() -> shows(activity, "2/2"), 5000, LOOK);
        assertEquals(1, helper.getViewPager().getCurrentItem());
    }

    @Test
    public void audioBoxPlaysAndVideoBoxPausesIt() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ContentWebViewBase activity = startApp();
        openIssue(activity, "Spring 2024");
        PDFHelper helper = openPrintPages(activity);
        Host.waitFor(() -> shows(activity, "1/2"), 10000, LOOK);

        PDFView page = renderedPage(helper);
        float[] p = onPage(page, 170, 570);
        tap(page, p[0], p[1]);
        AudioPlayerView audio = activity.getSharedAudioPlayer();
        Host.waitFor(() -> audio.isPlaying(), 10000, LOOK);
        assertEquals(View.VISIBLE, audio.getVisibility());
        // It plays the file downloaded from the server.
        BoxLink box = helper.getBoxsForPage(0).get(1);
        String wav = helper.getCurrentIssueFeed().getIssueDcsm().getContentExternalAudio(box.url).getLocalFilePath();
        assertEquals(DataSource.toDataSource(wav), players.get(0).getDataSource());
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/dpcdemo/media/b2c3d4e5-0000-4000-8000-000000000601.wav").toPath()),
                Files.readAllBytes(new File(wav).toPath()));

        activity.findViewById(R.string.pageViewTopBar_ButtonNextId).performClick();
        Host.waitFor(() -> shows(activity, "2/2"), 5000, LOOK);
        page = renderedPage(helper);
        p = onPage(page, 450, 630);
        tap(page, p[0], p[1]);
        // The MP4 box plays inline from the server, and pauses the audio.
        assertEquals(1, helper.sharedVideoPlayers.size());
        VideoPlayer video = helper.sharedVideoPlayers.get(0);
        assertNotNull(video.getPlayer());
        assertTrue(video.box.url.endsWith("/b2c3d4e5-0000-4000-8000-000000000602.mp4"));
        Host.waitFor(() -> !audio.isPlaying(), 5000, LOOK);

        // A double tap takes it full screen; Back brings the page back.
        doubleTap(video.surfaceView, 10, 10);
        assertTrue(video.isFullscreen());
        assertTrue(ReaderLibApplicationBase.getInstance().isFullscreen);
        activity.onBackPressed();
        assertFalse(ReaderLibApplicationBase.getInstance().isFullscreen);
        assertNull(video.getPlayer());
        assertTrue(shows(activity, "2/2"));
    }

    @Test
    public void articleBoxAndGalleryRowOpenTheArticleAndGallery() throws Exception {
        ContentWebViewBase activity = startApp();
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        app.dynamicConfigFile.setEnableListViewOnPrintPage(true);
        app.dynamicConfigFile.setEnableGalleryOnListView(true);
        openIssue(activity, "Spring 2024");
        PDFHelper helper = openPrintPages(activity);

        // A double tap on page 1's article box opens the article.
        PDFView page = renderedPage(helper);
        float[] p = onPage(page, 310, 300);
        doubleTap(page, p[0], p[1]);
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getArticleWebViewClass().getName(), article.getComponent().getClassName());
        assertTrue(app.currentSelectedArticle.getUrl().endsWith("a7c3e1d2-5b4a-4f6e-8d9c-000000000011"));

        activity.findViewById(R.string.pageViewTopBar_ButtonNextId).performClick();
        Host.waitFor(() -> shows(activity, "2/2"), 5000, LOOK);

        View[] row = new View[1];
        Host.waitFor(() -> (row[0] = Host.find(activity.getWindow().getDecorView(), PageViewArticleListCellGalleryElement.class, v -> true)) != null, 20000, LOOK);
        row[0].performClick();
        Activity gallery = Host.next(activity);
        assertTrue(gallery instanceof GalleryActivityBase);
        Host.waitFor(() -> shows(gallery, "1 / 3"), 10000, LOOK);
        WebView caption = gallery.findViewById(R.string.galleryCaptionView_ItemCaptionId);
        assertTrue(shadowOf(caption).getLastLoadData().data.endsWith("A red square"));
        gallery.findViewById(R.id.drawer_gallery_done).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void imageBoxOpensItsArticlesGalleryAtTheImage() throws Exception {
        ContentWebViewBase activity = startApp();
        // The page's article list loads the page's articles, the gallery's among them.
        ReaderLibApplicationBase.getInstance().dynamicConfigFile.setEnableListViewOnPrintPage(true);
        openIssue(activity, "Spring 2024");
        PDFHelper helper = openPrintPages(activity);
        activity.findViewById(R.string.pageViewTopBar_ButtonNextId).performClick();
        Host.waitFor(() -> shows(activity, "2/2"), 5000, LOOK);

        // A double tap on page 2's image box, the second picture of 'Shapes in a row', once that
        // article has loaded.
        PDFView page = renderedPage(helper);
        float[] p = onPage(page, 170, 630);
        Host.waitFor(() -> {
            doubleTap(page, p[0], p[1]);
            return shadowOf(activity).peekNextStartedActivity() != null;
        }, 20000, LOOK);
        Activity gallery = Host.next(activity);
        assertTrue(gallery instanceof GalleryActivityBase);
        Host.waitFor(() -> shows(gallery, "2 / 3"), 10000, LOOK);
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheFirstAndLastPagesStandAlone() throws Exception {
        ContentWebViewBase activity = startApp();
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        app.dynamicConfigFile.setEnableListViewOnPrintPage(true);
        openIssue(activity, "Spring 2024");
        PDFHelper helper = openPrintPages(activity);
        Host.waitFor(() -> shows(activity, "1/2"), 10000, LOOK);
        assertEquals(2, helper.getViewPager().getAdapter().getCount());

        // Page 1 stands alone, and its article list holds its two articles.
        AbsListView list = activity.findViewById(R.string.pageViewArticleListId);
        assertEquals(VarsBase.showHeaderOfArticleListOnPPVC ? 3 : 2, list.getAdapter().getCount());

        // So does the last page: the article button opens its article.
        activity.findViewById(R.string.pageViewTopBar_ButtonNextId).performClick();
        Host.waitFor(() -> shows(activity, "2/2"), 5000, LOOK);
        activity.findViewById(R.id.drawer_article).performClick();
        assertTrue(app.currentSelectedArticle.getUrl().endsWith("a7c3e1d2-5b4a-4f6e-8d9c-000000000012"));
    }

    @Test
    public void videoRowOfThePageListOpensTheVideo() throws Exception {
        ContentWebViewBase activity = startApp();
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        app.dynamicConfigFile.setEnableListViewOnPrintPage(true);
        app.dynamicConfigFile.setEnableMultimediaOnListView(true);
        openIssue(activity, "Spring 2024");
        openPrintPages(activity);

        // Page 1 lists 'Listen and watch' with a row for its clip; the screen the row opens loads
        // the clip instead of the print pages.
        View[] row = new View[1];
        Host.waitFor(() -> (row[0] = Host.find(activity.getWindow().getDecorView(), PageViewArticleListCellVideoElement.class, v -> true)) != null, 20000, LOOK);
        row[0].performClick();
        ContentVideo clip = (ContentVideo) app.currentSelectedArticle;
        ContentWebViewBase video = (ContentWebViewBase) Host.next(activity);
        Host.waitFor(() -> new File(clip.getLocalFilePath()).exists(), 10000, LOOK);
        assertNull(video.pdfViewBaseWithoutActivity);
    }

    /** The "Pages" button in the issue table's cell of the issue. */
    static View pagesButton(Activity activity, String issue) {
        for (View title : Host.texts(activity.getWindow().getDecorView(), issue)) {
            for (View cell = title; cell.getParent() instanceof View; cell = (View) cell.getParent()) {
                View button = findText(cell, "Pages");
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    @Test
    public void issueTablePagesButtonOpensThePDFViewer() throws Exception {
        ContentWebViewBase activity = startApp();
        View[] pages = new View[1];
        Host.waitFor(() -> (pages[0] = pagesButton(activity, "Spring 2024")) != null, 10000, LOOK);
        pages[0].performClick();
        Activity pdfView = Host.next(activity);
        assertTrue(pdfView instanceof PDFViewBase);
        Host.waitFor(() -> shows(pdfView, "1/2"), 20000, LOOK);
        assertOnlyRendered("9b1d5f0a-1c2e-4d3f-8a4b-000000000001", "c0ffee00-1111-4222-8333-000000000101", "c0ffee00-1111-4222-8333-000000000102");
    }

    @Test
    public void withoutThePDFControlTheImagePagesOpenInPageViewBaseFittedUnderTheToolbar() throws Exception {
        VarsBase.usePDFControlIfCan = false;
        try {
            ContentWebViewBase activity = startApp();
            View[] pages = new View[1];
            Host.waitFor(() -> (pages[0] = pagesButton(activity, "Spring 2024")) != null, 10000, LOOK);
            pages[0].performClick();
            Activity pageView = Host.next(activity);
            assertTrue(pageView instanceof PageViewBase);
            Host.waitFor(() -> shows(pageView, "1/2"), 20000, LOOK);
            assertNotNull(Host.find(pageView.getWindow().getDecorView(), PageViewThumbnailBar.class, v -> true));
            // The page's image is made on a worker thread after the page number shows; a reader taps it once it is drawn.
            PageView view = Host.find(pageView.getWindow().getDecorView(), PageView.class, v -> true);
            Host.waitFor(() -> firstPageDrawn(view), 20000, LOOK);

            // Page 1 (620 x 877) fitted into the space under the toolbar; a double tap just inside
            // the top of its article box (40,120 - 580,480) opens the article.
            View frame = pageView.findViewById(R.id.content_frame);
            int[] at = new int[2];
            frame.getLocationInWindow(at);
            float scale = Math.min(frame.getWidth() / 620f, frame.getHeight() / 877f);
            doubleTap(pageView.getWindow().getDecorView(), at[0] + (frame.getWidth() - 620 * scale) / 2 + 310 * scale,
                    at[1] + (frame.getHeight() - 877 * scale) / 2 + 130 * scale);
            Intent article = shadowOf(pageView).getNextStartedActivity();
            assertNotNull(article);
            ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
            assertEquals(app.getArticleWebViewClass().getName(), article.getComponent().getClassName());
            assertTrue(app.currentSelectedArticle.getUrl().endsWith("a7c3e1d2-5b4a-4f6e-8d9c-000000000011"));
        } finally {
            VarsBase.usePDFControlIfCan = true;
        }
    }
}
