/*
 * Runs PDFHelper over synthetic issues: issue(n) builds a feed of n pages of 620 x 877, puts an
 * audio box and two link boxes on page 0, and makes the feed current in both the application and
 * the helper. Each test starts from a new helper in portrait orientation and switches to landscape
 * where needed. The tests cover landscape framing and page lookup, which box a tap hits under a
 * fitting or zooming matrix, where the audio icon is drawn, and an inline video whose player can't
 * be made.
 */
package com.bramelin.reader.lib.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules print pages rest on: frames and pages of the pager and thumbnail bar, the hit test of
 * link boxes on a fitted and zoomed page, the play icons drawn over boxes, and an inline video
 * whose player can't be made.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFHelperTest {

    ReaderLibApplicationBase app;
    DownloadedContentSetManager dcsm;
    PDFHelper helper;

    /** An issue of pages 620 x 877; the first has an audio, a URL and an article box. */
    void issue(int pages) {
        // Every call starts a new feed, so a second call in one test replaces the helper's issue
        // rather than adding pages to it.
        ContentFeed issue = new ContentFeed(dcsm, "http://reader-content.example/Content/Feed/dpcdemo/issue");
        for (int i = 0; i < pages; i++) {
            // Each page is added to both the available and the paid lists, so the helper sees the
            // same pages whichever list it reads.
            ContentPDF page = new ContentPDF(dcsm, "http://reader-content.example/Pdf/dpcdemo/issue/" + i + ".pdf");
            page.setImageWidth(620);
            page.setImageHeight(877);
            issue.getIssuePDFPagesArray_AvailableOnly().add(page);
            issue.getIssuePDFPagesArrayWithPaidOnly().add(page);
        }
        ContentPDF first = issue.getIssuePDFPagesArray_AvailableOnly().get(0);
        // The box string is read as left top right bottom, giving 100..300 x 100..200, as the tap
        // and icon checks below show.
        first.recordBoxChild(dcsm.getContentExternalAudio("http://reader-content.example/media/dpcdemo/tone.wav"), dcsm, "100 100 300 200", 1, 0);
        // The URL and article boxes share one rectangle, so only the kind flag passed to the hit
        // test decides between them.
        first.getBoxLinks().add(box(ContentType.externalUrl, "http://www.publisher.example/", 40, 300, 580, 500));
        first.getBoxLinks().add(box(ContentType.article, "http://reader-content.example/Content/Article/dpcdemo/a", 40, 300, 580, 500));
        // The issue is set in both places because the helper is told about it separately from the
        // application.
        app.currentSelectedIssue = issue;
        helper.setCurrentIssueFeed(issue);
    }

    static BoxLink box(ContentType type, String url, int left, int top, int right, int bottom) {
        BoxLink box = new BoxLink();
        box.contentType = type.getCode();
        box.url = url;
        box.rect = new Rect(left, top, right, bottom);
        return box;
    }

    @Before
    public void setUp() {
        app = ReaderLibApplicationBase.getInstance();
        dcsm = new DownloadedContentSetManager(app, null);
        helper = new PDFHelper(app, null);
        // Portrait is the default for every test; the landscape test switches it explicitly.
        helper.setCurrentOrientation(Configuration.ORIENTATION_PORTRAIT);
    }

    @Test
    public void landscapeFramesShowTheFirstAndLastPageAloneAndTheOthersAsSpreads() {
        // For five pages: frame 0 holds page 0, frame 1 pages 1 and 2, frame 2 pages 3 and 4, so
        // there are three frames.
        issue(5);
        helper.setCurrentOrientation(Configuration.ORIENTATION_LANDSCAPE);
        helper.SetSizeAdapter();
        assertEquals(3, helper.getSize());
        assertArrayEquals(new int[] {0}, helper.landscapeGetPagesForFrame(0, 5));
        assertArrayEquals(new int[] {1, 2}, helper.landscapeGetPagesForFrame(1, 5));
        assertArrayEquals(new int[] {3, 4}, helper.landscapeGetPagesForFrame(2, 5));
        assertEquals(2, helper.pageIndexToFrame(3, false));
        assertEquals(2, helper.pageIndexToFrame(4, false));
        // With the flag true, page 4 gives 4, its page index, instead of its landscape frame 2.
        assertEquals(4, helper.pageIndexToFrame(4, true));

        // Four pages give [0], [1, 2] and [3], still three frames, with the last page alone.
        issue(4);
        helper.SetSizeAdapter();
        assertEquals(3, helper.getSize());
        assertArrayEquals(new int[] {3}, helper.landscapeGetPagesForFrame(2, 4));
        // Past the last frame the thumbnail bar gets nothing.
        assertFalse(helper.getThumbsForFrame(3, false, new com.bramelin.reader.ui.parts.ImageTile[2]));
    }

    @Test
    public void tapsHitTheBoxOfTheirKindOnTheFittedAndZoomedPage() {
        issue(2);
        helper.setCurrentPage(0);
        // The page fitted at half size, 5 px from the left: the URL and article box is 25..295 x 150..250.
        Matrix global = new Matrix();
        global.setTranslate(5, 0);
        List<BoxLink> boxes = helper.getBoxsForPage(0);
        // The arguments 310 and 438.5 are half of 620 and 877; the final true picks the URL box,
        // index 1, and false picks the article box, index 2.
        assertSame(boxes.get(1), helper.getBoxForPosition(30, 160, 1, 310, 438.5f, 0, 0, global, true, true));
        assertSame(boxes.get(2), helper.getBoxForPosition(30, 160, 1, 310, 438.5f, 0, 0, global, true, false));
        // The audio box 100..300 x 100..200 at half size, shifted by 5, covers 55..155 x 50..100,
        // so (100, 75) hits it.
        assertSame(boxes.get(0), helper.getBoxForPosition(100, 75, 1, 310, 438.5f, 0, 0, global, true, true));
        // x = 20 lies left of the box edge at 25.
        assertNull(helper.getBoxForPosition(20, 160, 1, 310, 438.5f, 0, 0, global, true, true));

        // Zoomed twice and panned by (-100, -50): the same box is -60..480 x 250..450.
        global.setScale(2, 2);
        global.postTranslate(-100, -50);
        // After zooming, y = 160 is above the box's new top at 250, so nothing is hit.
        assertNull(helper.getBoxForPosition(30, 160, 2, 310, 438.5f, 0, 0, global, true, true));
        BoxLink url = helper.getBoxForPosition(470, 440, 2, 310, 438.5f, 0, 0, global, true, true);
        assertSame(boxes.get(1), url);
        // The hit test stores the box's screen rectangle in deviceRect, here left 40 - 100 = -60
        // and top 300 - 50 = 250.
        assertEquals(-60, url.deviceRect.left, 0.01);
        assertEquals(250, url.deviceRect.top, 0.01);
    }

    @Test
    public void theAudioIconIsDrawnCentredInItsBox() {
        issue(2);
        helper.setAudioBoxIcon(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        List<Matrix> drawn = new ArrayList<>();
        // The canvas records a copy of each matrix instead of drawing, so that a matrix reused by
        // the caller can't change what was recorded.
        Canvas canvas = new Canvas(Bitmap.createBitmap(620, 877, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                drawn.add(new Matrix(matrix));
            }
        };
        // With identity matrices, scale 1 and the full page size, page coordinates equal canvas
        // coordinates.
        helper.drawBoxs(canvas, new Paint(), new Matrix(), 0, new Matrix(), 1, 620, 877, 0);
        // One icon, for the visible audio box 200 x 100: unscaled, 68 in and 18 down.
        assertEquals(1, drawn.size());
        float[] values = new float[9];
        drawn.get(0).getValues(values);
        assertEquals(1, values[Matrix.MSCALE_X], 0.001);
        // The box left of 100 plus 68 gives 168, and the box top of 100 plus 18 gives 118.
        assertEquals(168, values[Matrix.MTRANS_X], 0.001);
        assertEquals(118, values[Matrix.MTRANS_Y], 0.001);
    }

    @Test
    public void anInlineVideoWithoutAPlayerIsLeftAlone() {
        issue(2);
        BoxLink video = box(ContentType.externalVideo, "http://reader-content.example/media/dpcdemo/clip.mp4", 320, 520, 580, 740);
        // The device rectangle is the box at half size: 320/2 = 160, 520/2 = 260, 580/2 = 290 and
        // 740/2 = 370.
        video.setDeviceRect(new android.graphics.RectF(160, 260, 290, 370));
        // The helper's context is no activity, so no player can be put over it.
        helper.playMp4VideoInBox(video, 0);
        // No player was created, so the shared player list stays empty.
        assertEquals(0, helper.sharedVideoPlayers.size());
    }
}
