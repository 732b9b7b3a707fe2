/*
 * Displays an issue's page images as a horizontal strip of screen-wide frames, with one page per
 * frame in portrait and a two-page spread in landscape, and lets the reader page, zoom, pan and
 * tap link boxes. LoadIssueFeed sets the feed and the page, scrolls to that frame and queues
 * loading. Image tiles are created on this object but loaded on the application's download
 * handlers, and are shared through the imageTiles list, which every reader and writer locks. In
 * full-page mode paging moves scrollX and a Scroller snaps to frame boundaries; in zoomed mode a
 * 256-pixel tile grid is drawn through a transform matrix that drag, pinch, fling and
 * animated-zoom threads update under the matrixValues lock. When a frame settles, computeScroll
 * preloads zoomed tiles and starts autoplay boxes, and removeNotNeededTiles prunes tiles far from
 * the current frame. Page indices here refer to available pages, while the seek bar and thumbnails
 * also count locked pages.
 */
package com.bramelin.reader.pageview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.MailTo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bramelin.reader.application.AnalyticsManager;
import com.bramelin.reader.application.PageViewBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.ContentVideo;
import com.bramelin.reader.lib.model.Gallery;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.ContentsOnTheWayToRootLoader;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.MiscHelpers;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.lib.repository.TransitionTarget;
import com.bramelin.reader.ui.parts.IOnLowMemoryHandler;
import com.bramelin.reader.ui.parts.ImageTile;
import com.bramelin.reader.ui.parts.PageViewThumbnailBar;
import com.bramelin.reader.ui.parts.VideoPlayer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides drawing, the view serves as the low-memory handler, the thumbnail bar's data source, the
 * callback for finished tile loads, the target of ReaderGestureDetector's drag and zoom events,
 * and the loader listener that completes deferred link-click analytics.
 */
public class PageView extends ViewGroup
        implements IOnLowMemoryHandler,
        com.bramelin.reader.ui.parts.PageViewThumbnailBar.IPageViewThumbnailBarDataSource,
        ImageTile.ImageTileOnLoadedListener,
        ReaderGestureDetector.OnReaderGestureDetectorListener,
        IDownloadedContentLoader {
    /**
     * fullPage draws whole pages at matrix scale 1 and pages by scrollX; zoomed draws through a
     * matrix scaled above 1 and adds the 256-pixel tile grid on top of the page bitmap.
     */
    public enum OperatingMode {
        fullPage,
        zoomed
    }

    static final String TAG = PageView.class.getSimpleName();

    protected Context context;
    /**
     * Changed only through setMode, which also resets the zoom matrix when it returns to fullPage.
     */
    protected OperatingMode mode = OperatingMode.fullPage;
    /**
     * Index into getIssuePagesArray_AvailableOnly, not into the paid-inclusive list; the current
     * frame is always derived from it by pageIndexToFrame rather than stored separately.
     */
    protected int currentPageIndex;
    public ContentFeed currentIssueFeed;
    /**
     * Holds full-page and zoomed tiles for both orientations at once; load threads add and remove
     * entries while the UI thread draws, so every access synchronizes on the list itself.
     */
    protected ArrayList<ImageTilePageView> imageTiles = new ArrayList<ImageTilePageView>();
    /**
     * Thumbnail tiles keyed by index in the paid-inclusive page list, filled lazily by
     * prepareImageTileThumb and recycled only by releaseResources.
     */
    private Hashtable<Integer, ImageTile> imageTilesThumbs = new Hashtable<Integer, ImageTile>();
    public Boolean currentOrientationIsPortrait = true;
    /**
     * Zoom limits per orientation: zoomed page width divided by fitted page width, never below 1.
     * They cap pinch and animated zoom and gate zoomed tile drawing.
     */
    private float zoomedPortraitPageScale = 1f;
    private float zoomedLandscapePageScale = 1f;
    private Paint boxPaint = new Paint();
    private Paint permanentlyVisibleBoxPaint = new Paint();
    public Bitmap videoBoxIcon = null;
    public Bitmap audioBoxIcon = null;
    /**
     * Frame for which computeScroll last queued zoomed tiles and autoplay, so that work runs once
     * per settled frame; -1 means none yet.
     */
    int preloadImageTilesZoomedForFrame_LastFrameIndex = -1;
    /**
     * Scratch list handed to clearPendingLevels; it is cleared before each use.
     */
    ArrayList<IContent> itemsToRemove = new ArrayList<IContent>();
    /**
     * Scratch geometry reused by the draw paths to avoid allocations per frame; tileMatrix is
     * reset before each tile is drawn.
     */
    Matrix tileMatrix = new Matrix();
    RectF boxRectSrc = new RectF();
    RectF boxRectDst = new RectF();
    Rect boxRect = new Rect();
    public PageViewThumbnailBar thumbnailBar;
    SeekBar seekBar = null;
    public ReaderActivityBase readerActivityBase;

    protected ImageButton prev = null;
    protected ImageButton next = null;
    public PageView.OnPageViewStateChangeListener pageViewStateChangedListener;
    private ReaderGestureDetector myGestureDetector;
    private GestureDetector mGestureDetector;
    private Scroller mScroller;
    /**
     * Set on finger down and cleared on touch up; while it is non-null, dispatchDraw highlights
     * the link box under the finger.
     */
    PointF touchPoint = null;
    /**
     * Zoom and pan transform applied after the scroll in dispatchDraw. Gestures rebuild it from
     * savedMatrix, the snapshot taken when a drag or zoom begins.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    /**
     * Scratch values for matrix reads and writes, and also the lock object that keeps the UI
     * thread and the fling and zoom threads from interleaving matrix updates.
     */
    private float[] matrixValues = new float[9];
    private Paint dragPaint;
    private Paint filteredPaint;
    /**
     * Any of these motion flags makes getBoxBitmapDrawingPaint return the unfiltered paint;
     * isZoomAnimating additionally blocks user drags while an edge-tap page turn or zoom animation
     * runs.
     */
    private Boolean isDragging = false;
    private Boolean isZooming = false;
    private Boolean isZoomAnimating = false;
    private Boolean isAnimating = false;
    /**
     * Passed as the y value to scrollTo in LoadIssueFeed; nothing in this class assigns it, so it
     * stays 0.
     */
    private int startIndex;

    public PageView(Context context) {
        super(context);
        Init(context);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    TranslateAnimation fullPageTranslateAnimation;
    public Rect pageRect;
    /**
     * Inline mp4 players for boxes on the current screen; InitVideoPlayer reuses an entry whose
     * box rectangle equals the requested one.
     */
    public List<com.bramelin.reader.media.video.VideoPlayer> sharedVideoPlayers = new ArrayList<com.bramelin.reader.media.video.VideoPlayer>();
    protected VideoPlayer sharedVideoPlayer;
    /**
     * Extent of the last zoomed tile grid, rounded up to whole 256-pixel tiles, written by
     * prepareImageTilesZoomed and read by isTileOnScreen.
     */
    public Rect surfaceResolution;
    /**
     * Pending analytics state: the clicked box and the content whose enclosing feeds are loading;
     * onContentLoaded matches the loaded content against it by identity.
     */
    BoxLink boxLinkWaitingToTrack;
    Content contentOfLinkWaitingForEnclosingFeedsToTrack;
    ContentsOnTheWayToRootLoader contentsOnTheWayToRootLoader;

    /**
     * Anything other than landscape, including an undefined orientation, counts as portrait.
     */
    private Boolean getIsPortrait() {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public Boolean getCurrentOrientationIsPortrait() {
        return currentOrientationIsPortrait;
    }

    protected ReaderLibApplicationBase getReaderLibApplication() {
        // Casts the view's context, so the view must be hosted in a ReaderActivityBase.
        return ((ReaderActivityBase) context).readerLibApplication;
    }

    protected float getPageScale(ContentImage page) {
        // Goes through readerActivityBase, which the host must assign before any page is loaded.
        return readerActivityBase.readerLibApplication.getPageScale(page, false);
    }

    protected Size getFullPageSizePortrait(ContentImage page) {
        Size pageImageSize = new Size(page.getImageWidth(), page.getImageHeight());
        return ReaderLibApplicationBase.CalcPortraitImageSize(pageImageSize, getReaderLibApplication().GetAppDisplaySizePortrait());
    }

    protected Size getFullPageSizeLandScape(ContentImage page) {
        Size pageImageSize = new Size(page.getImageWidth(), page.getImageHeight());
        return ReaderLibApplicationBase.CalcLandscapeImageSize(pageImageSize, getReaderLibApplication().GetAppDisplaySizeLandscape(), getReaderLibApplication().getBaseContext());
    }

    /**
     * When already in newMode this does nothing, so an ongoing zoom keeps its matrix; switching to
     * fullPage sets savedMatrix to identity and copies it into matrix, dropping any zoom and pan.
     */
    protected void setMode(OperatingMode newMode) {
        if (mode != newMode) {
            mode = newMode;
            if (newMode == OperatingMode.fullPage) {
                savedMatrix.reset();
                matrix.set(savedMatrix);
            }
        }
    }

    protected boolean weHaveEnclosingContent() {
        // True when a feed is set and at least one of its available page lists, image or PDF,
        // exists.
        return currentIssueFeed != null &&
                (
                        currentIssueFeed.getIssuePagesArray_AvailableOnly() != null ||
                                currentIssueFeed.getIssuePDFPagesArray_AvailableOnly() != null
                );
    }


    /**
     * Ignored entirely when no feed content is loaded. The seek bar and thumbnail positions use
     * excludeLockedPages so they count the locked pages of the paid-inclusive list.
     */
    protected void setCurrentPageIndex(int newCurrentPageIndex) {
        if (weHaveEnclosingContent()) {
            currentPageIndex = newCurrentPageIndex;
            if (seekBar != null)
                seekBar.setProgress(pageIndexToFrame(currentPageIndex, currentOrientationIsPortrait, true));
            if (thumbnailBar != null)
                thumbnailBar.currentFrameNoChanged(pageIndexToFrame(currentPageIndex, currentOrientationIsPortrait, true), seekBar.getMax());

            // Box video players are placed for the old page's boxes, so each page change pauses,
            // hides and drops them before listeners hear about the new page.
            if (sharedVideoPlayers != null) {
                clearVideoPlayer();
                destroyVideoPlayer();
            }
            if (pageViewStateChangedListener != null) {
                pageViewStateChangedListener.onCurrentPageChanged(newCurrentPageIndex);
            }
        }
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    /**
     * Box highlight alpha is 127 of 255 for the touch highlight and 76 for permanently visible
     * boxes. Two detectors are created: ReaderGestureDetector drives drag and zoom callbacks on
     * this object, while GestureDetector handles taps, double taps, fling and long press.
     */
    public void Init(Context context) {
        dragPaint = new Paint();
        filteredPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        this.context = context;
        boxPaint.setColor(Color.BLACK);
        boxPaint.setAlpha(127);
        permanentlyVisibleBoxPaint.setColor(Color.BLACK);
        permanentlyVisibleBoxPaint.setAlpha(76);
        currentOrientationIsPortrait = getIsPortrait();

        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new PageViewGestureDetectorListener());
        mGestureDetector.setOnDoubleTapListener(new PageViewDoubleClickListener());
        myGestureDetector = new ReaderGestureDetector(this);
    }


    /**
     * There are no child views to place; everything is drawn in dispatchDraw.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void dispatchDraw(Canvas c) {
        // The canvas matrix already contains the scroll translation; postConcat applies the zoom
        // matrix after it, in screen space. The lock keeps a fling or zoom thread from changing
        // matrix halfway through the read.
        Matrix m1 = c.getMatrix();
        synchronized (matrixValues) {
            m1.postConcat(matrix);
        }
        c.setMatrix(m1);
        if (mode == OperatingMode.fullPage)
            drawFullPage(c);
        else
            drawTiles(c);
        // Draws the touch highlight after the page so it sits on top; it draws only while
        // touchPoint is set.
        drawBoxes(c, null); //this is for indicating box on touch
        // Runs on every draw so that inline video surfaces follow their boxes during scroll, zoom
        // and pan.
        updateVideoPlayerPosition();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Orientation changes the frame layout, so the zoom is dropped and the feed is reloaded at
        // the same page index, which recomputes frames, scroll position and preloads.
        currentOrientationIsPortrait = getIsPortrait();
        setMode(OperatingMode.fullPage);
        LoadIssueFeed(currentIssueFeed, currentPageIndex);
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Both detectors see every event, and the result is true if either consumes it. Long press
        // is re-enabled on each event because onDoubleTap turns it off for the second tap.
        boolean result = myGestureDetector.onTouch(event);
        mGestureDetector.setIsLongpressEnabled(true);
        if (mGestureDetector.onTouchEvent(event))
            result = true;

        return result;
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, its position is applied and another frame is requested.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            invalidate();
        } else if (mode == OperatingMode.fullPage) {
            int screenWidth = getReaderLibApplication().GetAppCurrentDisplaySize().width;
            int scrollX = getScrollX();
            if (scrollX % screenWidth == 0 && preloadImageTilesZoomedForFrame_LastFrameIndex != getCurrentFrameIndex()) {
                preloadImageTilesZoomedForFrame_LastFrameIndex = getCurrentFrameIndex();
                prepareImageTilesZoomedForFrame_LoadThread(getCurrentFrameIndex(), 3);
                isZoomAnimating = false;
                invalidate();
                handleAutoplayAudioAndVideoBoxes();

            }
        }
    }

    private void setCurrentIssueFeed(ContentFeed currentIssueFeed) {
        this.currentIssueFeed = currentIssueFeed;
    }

    /**
     * Pixel scroll position of the current frame, for example 1080 × 3 = 3240 for frame 3.
     */
    public int getCurrentScrollPosition() {
        int screenWidth = getReaderLibApplication().GetAppCurrentDisplaySize().width;
        int currentFrameIndex = getCurrentFrameIndex();
        return screenWidth * currentFrameIndex;
    }


    /**
     * The order matters: the feed must be set before seekBarSetMax and setCurrentPageIndex, which
     * read it, and the frame used for scrolling is derived from the page index just set. The
     * argument is cast to ContentFeed, so any other content type throws ClassCastException.
     */
    public void LoadIssueFeed(IContent currentIssueFeed, int pageIndex) {
        setCurrentIssueFeed((ContentFeed) currentIssueFeed);
        seekBarSetMax();
        setCurrentPageIndex(pageIndex);
        // scroll to the position of the current frame
        int screenWidth = getReaderLibApplication().GetAppCurrentDisplaySize().width;
        int currentFrameIndex = getCurrentFrameIndex();
        int currentFramePosition = screenWidth * currentFrameIndex;
        scrollTo(currentFramePosition, startIndex);
        // Full-page mode prunes tiles and preloads a two-frame range; zoomed mode queues the
        // current frame's zoomed tiles at front priority.
        if (mode == OperatingMode.fullPage) {
            fullPagePreloadAround_LoadThread();
        } else {
            prepareImageTilesZoomedForFrame_LoadThread(pageIndexToFrame(pageIndex, currentOrientationIsPortrait), 0);
        }
    }

    /**
     * Derives both zoom limits from the page at currentPageIndex: its image size times
     * getPageScale, divided by the fitted page width for each orientation. For example, a
     * 2000-pixel-wide image at scale 1 fitted to 1000 pixels in portrait gives 2. A fitted width
     * larger than the zoomed width gives 1, which turns off zoomed tile drawing in drawTiles.
     */
    public void CalcZoomedScale(IContent issueFeed) {
        ContentImage page0 = (ContentImage) availableItemForEnclosingContent(issueFeed, currentPageIndex);
        float pageScale = getPageScale(page0);
        RectF zoomedPageRect = new RectF(0, 0,
                (page0.getImageWidth() * pageScale),
                (page0.getImageHeight() * pageScale)
        );
        Size portraitPageSize = getFullPageSizePortrait(page0);
        Size landScapePageSize = getFullPageSizeLandScape(page0);
        zoomedPortraitPageScale = zoomedPageRect.width() / portraitPageSize.width < 1.0f ? 1.0f :
                zoomedPageRect.width() / portraitPageSize.width;
        zoomedLandscapePageScale = zoomedPageRect.width() / landScapePageSize.width < 1.0f ? 1.0f :
                zoomedPageRect.width() / landScapePageSize.width;
    }


    /**
     * Runs on the loader's side, so success uses postInvalidate rather than invalidate. A failure
     * is treated as low memory only when the exception's cause is exactly OutOfMemoryError; ex is
     * read without a null check on failure.
     */
    @Override
    public void ImageTileLoaded(ImageTile imageTile, boolean success, Exception ex) {
        if (success) {
            this.postInvalidate();
        } else {
            if ((ex.getCause()) != null) {
                if (ex.getCause().getClass() == OutOfMemoryError.class) {
                    Log.d("MEMORY_USAGE", "___ImageTileLoaded___");
                    onLowMemory();
                }
            }
        }
    }

    /**
     * Lower numbers are more urgent: priorities 0 and 1 jump to the front of the download
     * handler's queue, and 2 and above are appended. The load itself runs on that handler's
     * thread.
     */
    private void downloadTile_LoadThread(final ImageTile imageTile, final int priority) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                imageTile.getTile().startLoadingWithDisplayTarget(imageTile, false, priority);
            }
        };

        if (priority < 2)
            getReaderLibApplication().downloadThreadHandler.postAtFrontOfQueue(task);
        else
            getReaderLibApplication().downloadThreadHandler.post(task);
    }


    /**
     * Pruning runs before preloading, in the same task at the front of the pre-download queue, so
     * freed memory is available for the new tiles.
     */
    protected void fullPagePreloadAround_LoadThread() {
        getReaderLibApplication().preDownloadThreadHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                removeNotNeededTiles();
                preloadAround_FullPage();
            }
        });
    }

    /**
     * Queues a thumbnail for every index up to the available page count at background priority 4;
     * prepareImageTileThumb looks each index up in the paid-inclusive page list.
     */
    public void preloadImageTileThumbs_LoadThread() {
        getReaderLibApplication().preDownloadThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                for (int pageNo = 0; pageNo < numberOfAvailablePages(); pageNo++) {
                    prepareImageTileThumb(currentIssueFeed, pageNo, 4, false);
                }
            }
        });
    }

    /**
     * Portrait frames hold exactly one page with the same number. Landscape frames hold one or two
     * pages as decided by landscapeGetPagesForFrame, which can return null.
     */
    public int[] getPagesNoForFrameNo(final int frameNo, boolean forPortrait) {

        int[] pageNos = {};
        if (forPortrait)
            pageNos = new int[]{frameNo};
        else {
            int noOfPages = numberOfAvailablePages();
            pageNos = landscapeGetPagesForFrame(frameNo, noOfPages);
        }

        return pageNos;
    }

    /**
     * Priorities above 1 wait 400 ms so a quick series of page turns does not queue tiles for
     * frames the reader only passes; urgent requests go to the front. Priority 0 also asks each
     * tile to decode its bitmap with the content.
     */
    protected void prepareImageTilesZoomedForFrame_LoadThread(final int frameNo, final int priority) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                removeNotNeededTiles();
                if (weHaveEnclosingContent()) {
                    int[] pages = getPagesNoForFrameNo(frameNo, currentOrientationIsPortrait);
                    for (int pageNo : pages) {
                        try {
                            ContentImage page = (ContentImage) availableItemForEnclosingContent(currentIssueFeed, pageNo);
                            ImageTilePageView parentImageTile = getLoadedFullImageTile(pageNo, currentOrientationIsPortrait);
                            prepareImageTilesZoomed(page, pageNo, parentImageTile, priority, priority == 0);
                        } catch (IndexOutOfBoundsException e) {

                        }
                    }
                }
            }
        };

        if (priority > 1)
            getReaderLibApplication().preDownloadThreadHandler.postDelayed(task, 400);
        else
            getReaderLibApplication().preDownloadThreadHandler.postAtFrontOfQueue(task);
    }



    /**
     * Page 0 stands alone, and so does the last page when the feed's page count is even; otherwise
     * odd pages are left halves and even pages right halves. With 6 pages: 0 single, 1 left, 2
     * right, 3 left, 4 right, 5 single. With 7 pages, page 6 is the right half beside 5.
     */
    private PageLayoutType pageLayoutTypeForPageNumber(Integer pageNumber) {
        return pageNumber == 0 || (currentIssueFeed.numberOfPages() % 2 == 0 && pageNumber == currentIssueFeed.numberOfPages() - 1)
                ? PageLayoutType.PageLayoutTypeFirstOrLastSingle
                : pageNumber % 2 == 1
                ? PageLayoutType.PageLayoutTypeLeftSide
                : PageLayoutType.PageLayoutTypeRightSide;
    }

    private PageLayoutType pageLayoutTypeForCurrentPageNumber() {
        return pageLayoutTypeForPageNumber(currentPageIndex);
    }

    /**
     * A right-half page pairs with the page before it; for a left or single page the page itself
     * is the left one, so a single page is both left and right.
     */
    public Integer pageNumberForLeftPageOnCurrentScreen() {
        PageLayoutType currentPageLayoutType = pageLayoutTypeForCurrentPageNumber();
        return currentPageLayoutType == PageLayoutType.PageLayoutTypeRightSide
                ? currentPageIndex - 1
                : currentPageIndex;
    }

    /**
     * A left-half page pairs with the page after it; for right and single pages the current page
     * is returned.
     */
    public Integer pageNumberForRightPageOnCurrentScreen() {
        PageLayoutType currentPageLayoutType = pageLayoutTypeForCurrentPageNumber();
        return currentPageLayoutType == PageLayoutType.PageLayoutTypeLeftSide
                ? currentPageIndex + 1
                : currentPageIndex;
    }

    public void stopThread() {
    }

    /**
     * Recycles every page tile and thumbnail and empties both collections under their locks.
     * itemsToRemove is empty each time it is handed to clearPendingLevels. The hide timer on
     * readerActivityBase is also cancelled and dropped, so readerActivityBase must be set.
     */
    public void releaseResources() {
        itemsToRemove.clear();
        synchronized (imageTiles) {
            for (int i = imageTiles.size() - 1; i >= 0; i--) {
                ImageTilePageView imageTile = imageTiles.get(i);
                imageTile.recycle();
            }
            imageTiles.clear();
            getReaderLibApplication().clearPendingLevels(10, itemsToRemove);
        }

        itemsToRemove.clear();
        synchronized (imageTilesThumbs) {
            for (Integer i : imageTilesThumbs.keySet()) {
                ImageTile imageTile = imageTilesThumbs.get(i);
                imageTile.recycle();
            }
            imageTilesThumbs.clear();
            getReaderLibApplication().clearPendingLevels(10, itemsToRemove);
        }

        if (readerActivityBase.hideTimer != null) {
            readerActivityBase.hideTimer.cancel();
            readerActivityBase.hideTimer.purge();
            readerActivityBase.hideTimer = null;
        }
    }

    private void removeNotNeededTiles() {
        removeNotNeededTiles(false);
    }

    /**
     * Keeps full-page tiles within range frames of the current one, 2 normally and 0 under low
     * memory, and zoomed tiles only on the current frame; in full-page mode low memory drops
     * zoomed tiles too. For example, at frame 5 with range 2, full-page tiles for frames 3 to 7
     * survive. Each tile's frame is computed in its own orientation.
     */
    private void removeNotNeededTiles(boolean lowMemory) {
        int currentFrameNo = pageIndexToFrame(currentPageIndex, currentOrientationIsPortrait);
        synchronized (imageTiles) {
            itemsToRemove.clear();
            // Iterates backwards so that removing an entry does not shift the ones not yet
            // visited.
            for (int i = imageTiles.size() - 1; i >= 0; i--) {
                ImageTilePageView imageTile = imageTiles.get(i);
                Boolean keepTile = false;
                int imageTileFrameNo = pageIndexToFrame(imageTile.getPageNo(), imageTile.isForPortrait);
                int range = lowMemory ? 0 : 2;
                if (mode == OperatingMode.fullPage) {
                    if (imageTile.mode == OperatingMode.fullPage && Math.abs(currentFrameNo - imageTileFrameNo) <= range)
                        keepTile = true;
                    if (!lowMemory)
                        if (imageTile.mode == OperatingMode.zoomed && currentFrameNo == imageTileFrameNo)
                            keepTile = true;
                } else {
                    if (imageTile.mode == OperatingMode.fullPage && Math.abs(currentFrameNo - imageTileFrameNo) <= range)
                        keepTile = true;
                    if (imageTile.mode == OperatingMode.zoomed && currentFrameNo == imageTileFrameNo)
                        keepTile = true;
                }

                if (!keepTile) {
                    imageTile.recycle();
                    imageTiles.remove(imageTile);
                    // Removed tiles' content objects are collected and passed to
                    // clearPendingLevels with level 10 after the loop.
                    itemsToRemove.add(imageTile.getTile());
                }
            }
            getReaderLibApplication().clearPendingLevels(10, itemsToRemove);
        }
    }



    /**
     * For each page of the frame, creates a missing full-page tile, or restarts loading of an
     * existing tile whose content has not arrived. Landscape frames can cover two pages.
     */
    private void prepareImageTileFullPageForFrame(int frameNo, ContentFeed issueFeed, Boolean forPortrait, int priority, final int noOfPages) {
        int[] pages = {frameNo};
        if (forPortrait == false) {
            pages = landscapeGetPagesForFrame(frameNo, noOfPages);
        }
        for (final int pageNo : pages) {
            ImageTilePageView imageTile = getLoadedFullImageTile(pageNo, forPortrait);
            if (imageTile == null) {
                prepareImageTileFullPage(issueFeed, pageNo, priority, forPortrait);
            } else if (!imageTile.IsContentLoaded()) {
                imageTile.getTile().startLoadingWithDisplayTarget(imageTile, false, priority);
            }
        }
    }

    /**
     * Queues the current frame at priority 0, its neighbours at 1 and frames two away at 2,
     * clipped to the first and last frame. For current frame 4 that is 4, then 5 and 3, then 6 and
     * 2. Afterwards zoomed tiles for the current frame are queued at priority 3 without bitmap
     * decoding, so zooming in later finds them ready.
     */
    private void preloadAround_FullPage() {
        final int noOfPages = numberOfAvailablePages();
        int currentFrameNo = pageIndexToFrame(currentPageIndex, currentOrientationIsPortrait);
        int lastFrameNo = pageIndexToFrame(noOfPages - 1, currentOrientationIsPortrait);
        int range = 2;
        for (int i = 0; i <= range; i++) {
            if (currentFrameNo + i <= lastFrameNo)
                prepareImageTileFullPageForFrame(currentFrameNo + i, currentIssueFeed, currentOrientationIsPortrait, i * 1, noOfPages); // passive range preload
            if (currentFrameNo - i >= 0 && i > 0)
                prepareImageTileFullPageForFrame(currentFrameNo - i, currentIssueFeed, currentOrientationIsPortrait, i * 1, noOfPages); // passive range preload

        }

        int[] pages = new int[1];
        pages[0] = currentFrameNo;
        pages = currentOrientationIsPortrait ? pages : landscapeGetPagesForFrame(currentFrameNo, noOfPages);
        for (int pageNo : pages) {
            ContentImage page = (ContentImage) availableItemForEnclosingContent(currentIssueFeed, pageNo);
            ImageTilePageView parentImageTile = getLoadedFullImageTile(pageNo, currentOrientationIsPortrait);
            prepareImageTilesZoomed(page, pageNo, parentImageTile, 3, false);
        }
    }

    /**
     * Only single-tap boxes with visibility 1 are kept. Their rectangles are computed once, in
     * page-strip coordinates, when the tile is created, and are copied because boxRect is shared
     * scratch.
     */
    private ArrayList<PermanentlyVisibleLinkBox> getPermanentlyVisibleLinkBoxesForPage(ContentImagePage contentImagePage, ImageTilePageView imageTilePage) {
        ArrayList<PermanentlyVisibleLinkBox> result = new ArrayList<PermanentlyVisibleLinkBox>();
        ArrayList<BoxLink> boxes = contentImagePage.getBoxLinks();
        if (boxes != null) {
            for (BoxLink box : boxes) {
                if (BoxLink.IsSingleTapBoxType(box.getBoxContentType()) && box.visibility == 1) {
                    PermanentlyVisibleLinkBox permBox = new PermanentlyVisibleLinkBox();
                    permBox.box = box;
                    getBoxPosition(imageTilePage, contentImagePage, box, boxRect);
                    permBox.boxRect = new Rect(boxRect.left, boxRect.top, boxRect.right, boxRect.bottom);
                    result.add(permBox);
                }
            }
        }
        return result;
    }

    /**
     * Offset that centres the first available page vertically, but never less than topBarHeight.
     * For a display 1920 high and a page 1600 high the offset is 160; with a top bar of 200 it
     * becomes 200.
     */
    public int articleListViewTopOffsetOfPage(int topBarHeight) {
        int offset = -1;
        Size displaySize;
        Size pageSize;
        if (currentOrientationIsPortrait) {
            displaySize = getReaderLibApplication().GetAppDisplaySizePortrait();
            pageSize = getFullPageSizePortrait((ContentImagePage) currentIssueFeed.getIssuePagesArray_AvailableOnly().get(0));
        } else {
            displaySize = getReaderLibApplication().GetAppDisplaySizeLandscape();
            pageSize = getFullPageSizeLandScape((ContentImagePage) currentIssueFeed.getIssuePagesArray_AvailableOnly().get(0));
        }
        offset = (displaySize.height - pageSize.height) / 2;
        offset = offset >= topBarHeight ? offset : topBarHeight;

        return offset;
    }

    protected ContentImage availableItemForEnclosingContent(IContent enclosingContent, int index) {
        return (ContentImage) ((ContentFeed) enclosingContent).getIssuePagesArray_AvailableOnly().get(index);
    }

    protected ContentPDF availableItemForEnclosingPDFContent(IContent enclosingContent, int index) {
        return (ContentPDF) ((ContentFeed) enclosingContent).getIssuePDFPagesArray_AvailableOnly().get(index);
    }

    /**
     * Portrait centres the page horizontally, for example (1080 − 900) / 2 = 90; landscape defers
     * to the spread layout.
     */
    protected int leftOffsetForForPageNumber(IContent issueFeed, int pageNumber, boolean forPortrait) {
        int leftOffset = 0;
        if (forPortrait) {
            Size pageSize = getFullPageSizePortrait((ContentImage) availableItemForEnclosingContent(issueFeed, pageNumber));
            Size displaySize = getReaderLibApplication().GetAppDisplaySizePortrait();
            leftOffset = (displaySize.width - pageSize.width) / 2;
        } else {
            Size displaySize = getReaderLibApplication().GetAppDisplaySizeLandscape();
            leftOffset = leftOffsetForPageNumberInLandscape(issueFeed, pageNumber, leftOffset, displaySize);
        }

        return leftOffset;
    }

    /**
     * A single page is centred; a left page starts where a centred two-page spread starts; a right
     * page starts one page width later. With a display 1920 wide and pages 800 wide: single 560,
     * left 160, right 960. Both halves are assumed to have this page's width.
     */
    protected int leftOffsetForPageNumberInLandscape(IContent issueFeed, int pageNumber, int leftOffset, Size displaySize) {
        Size pageSize = getFullPageSizeLandScape((ContentImage) availableItemForEnclosingContent(issueFeed, pageNumber));
        PageLayoutType pageLayoutTypeForPageNo = pageLayoutTypeForPageNumber(pageNumber);
        if (pageLayoutTypeForPageNo == PageLayoutType.PageLayoutTypeFirstOrLastSingle) {
            leftOffset = (displaySize.width - pageSize.width) / 2;
        } else if (pageLayoutTypeForPageNo == PageLayoutType.PageLayoutTypeLeftSide) {
            leftOffset = (displaySize.width - pageSize.width * 2) / 2;
        } else if (pageLayoutTypeForPageNo == PageLayoutType.PageLayoutTypeRightSide) {
            leftOffset = ((displaySize.width - pageSize.width * 2) / 2) + pageSize.width;
        }
        return leftOffset;
    }

    /**
     * Builds a full-page tile whose rectangle sits in scroll coordinates: screen width times the
     * frame number plus the page's offset. For example, in portrait with width 1080, page 3 and
     * offset 90, left is 3330. In landscape, the frame is derived from the page, so pages 3 and 4
     * share frame 2.
     */
    private void prepareImageTileFullPage(IContent issueFeed, int pageNo, int priority, Boolean forPortrait) {
        int topOffeset;
        int left;
        ContentImage page = (ContentImage) availableItemForEnclosingContent(issueFeed, pageNo);
        Size pageSize;
        if (forPortrait) {
            Size displaySize = getReaderLibApplication().GetAppDisplaySizePortrait();
            pageSize = getFullPageSizePortrait((ContentImage) availableItemForEnclosingContent(issueFeed, pageNo));
            topOffeset = (displaySize.height - pageSize.height) / 2;

            // With the navigation drawer, the page moves down by the toolbar height plus the
            // status bar height.
            if (VarsBase.useNavigationDrawer) {
                topOffeset = (int) (topOffeset + getResources().getDimension(R.dimen.drawer_toolbar_height) + Util.getStatusBarHeight(readerActivityBase));
            }

            int leftOffset = leftOffsetForForPageNumber(issueFeed, pageNo, forPortrait);
            left = displaySize.width * pageNo + leftOffset;
        } else {
            int frameNo = pageIndexToFrame(pageNo, false);
            Size displaySize = getReaderLibApplication().GetAppDisplaySizeLandscape();
            pageSize = getFullPageSizeLandScape((ContentImage) availableItemForEnclosingContent(issueFeed, pageNo));

            topOffeset = (displaySize.height - pageSize.height) / 2;

            if (VarsBase.useNavigationDrawer) {
                topOffeset = (int) (topOffeset + getResources().getDimension(R.dimen.drawer_toolbar_height) + Util.getStatusBarHeight(readerActivityBase));
            }

            int leftOffset = leftOffsetForForPageNumber(issueFeed, pageNo, forPortrait);
            left = displaySize.width * frameNo + leftOffset;

        }
        Rect tileFramePage = new Rect(left, topOffeset, left + pageSize.width, topOffeset + pageSize.height);

        ContentImageTile contentImageTile = page.getContentImageTileSize(pageSize);
        ImageTilePageView imgTile = new ImageTilePageView(contentImageTile, tileFramePage, this, forPortrait, mode, pageNo, 0, 0);
        if (page.getContentType() == ContentType.printPage) {
            page = (ContentImagePage) page;
            // Print pages get their permanently visible boxes computed now, from the tile's final
            // rectangle.
            imgTile.boxes = getPermanentlyVisibleLinkBoxesForPage((ContentImagePage) page, imgTile);
        }

        // The tile is added to the list before its download is queued, so lookups made meanwhile
        // find it and do not create a second tile.
        synchronized (imageTiles) {
            imageTiles.add(imgTile);
        }
        downloadTile_LoadThread(imgTile, priority);
    }

    /**
     * Draws only once the page bitmap is loaded, so boxes never appear over an empty page. Boxes
     * whose url ends in .mp4 are shaded a second time 5 pixels inside their edge, which leaves a
     * lighter frame around a darker centre.
     */
    private void drawTilePermanentlyVisibleBoxes(Canvas c, ImageTilePageView tile) {
        if (tile.boxes != null && tile.IsBitmapLoaded()) {
            Paint bmpPaint = getBitmapDrawingPaint();
            for (PermanentlyVisibleLinkBox box : tile.boxes) {
                c.drawRect(box.boxRect, permanentlyVisibleBoxPaint);
                if(box.box.url.endsWith(".mp4")) {
                    Rect innerRect = new Rect(box.boxRect.left+5, box.boxRect.top+5, box.boxRect.right-5, box.boxRect.bottom-5);
                    c.drawRect(innerRect,permanentlyVisibleBoxPaint);
                }
                Bitmap boxIcon = null;
                switch (box.box.getBoxContentType()) {
                    case externalAudio:
                        boxIcon = audioBoxIcon;
                        break;
                    case externalVideo:
                        boxIcon = videoBoxIcon;
                        break;
                    default:
                }

                // The icon is scaled to fit 80% of the box, keeping its aspect ratio and never
                // enlarging it, then centred. For a 200×100 box and a 128×128 icon: limits 160×80,
                // the width allows 1, the height needs 0.625, so the icon is drawn 80×80 at an
                // offset of 60, 10.
                if (boxIcon != null) {
                    float imgW = boxIcon.getWidth();
                    float imgH = boxIcon.getHeight();
                    tileMatrix.reset();
                    float scale = 1;
                    float boxW = (int) (box.boxRect.width() * 0.8f);
                    float boxH = (int) (box.boxRect.height() * 0.8f);
                    if (boxW < imgW)
                        scale =
                                boxW / imgW;
                    float scaleH = 1;
                    if (boxH < imgH)
                        scaleH =
                                boxH / imgH;
                    if (scaleH < scale)
                        scale =
                                scaleH;
                    int leftOffset = (int) ((box.boxRect.width() - (int) (boxIcon.getWidth() * scale)) / 2);
                    int topOffset = (int) ((box.boxRect.height() - (int) (boxIcon.getHeight() * scale)) / 2);
                    tileMatrix.postTranslate(box.boxRect.left + leftOffset, box.boxRect.top + topOffset);
                    tileMatrix.preScale(scale, scale);
                    c.drawBitmap(boxIcon, tileMatrix, bmpPaint);
                }
            }
        }
    }

    /**
     * Draws every loaded tile of the current orientation whose mode equals the view's mode; tiles
     * off screen are clipped by the canvas instead of being filtered here.
     */
    private void drawFullPage(Canvas c) {
        Paint paint = getBitmapDrawingPaint();
        synchronized (imageTiles) {
            for (ImageTilePageView tile : imageTiles) {
                if (tile.IsBitmapLoaded() && tile.isForPortrait == currentOrientationIsPortrait)
                    if (tile.mode == this.mode) {
                        tileMatrix.reset();
                        tile.DrawOnCanvas(c, paint, tileMatrix);
                        drawTilePermanentlyVisibleBoxes(c, tile);
                    }
            }
        }
    }

    /**
     * Reads while holding the imageTiles lock. The inner check re-tests the size before each get.
     */
    private ImageTilePageView getLoadedFullImageTile(int pageNo, Boolean forPortrait) {
        synchronized (imageTiles) {
            for (int i = 0; i < imageTiles.size(); i++) {
                if (i < imageTiles.size()) {
                    ImageTilePageView imageTile = imageTiles.get(i);
                    // Returns the first full-page tile for the page and orientation, or null when
                    // none has been created yet.
                    if (imageTile.mode == OperatingMode.fullPage &&
                            imageTile.getPageNo() == pageNo &&
                            imageTile.isForPortrait == forPortrait)
                        return imageTile;
                }
            }
        }

        return null;
    }

    /**
     * Zoomed tiles are identified by page, orientation and the grid origin given to
     * prepareImageTilesZoomed.
     */
    private ImageTilePageView getLoadedTileImageTile(int pageNo, Boolean forPortrait, int posX, int posY) {
        synchronized (imageTiles) {
            for (ImageTilePageView imageTile : imageTiles) {
                if (imageTile.mode == OperatingMode.zoomed &&
                        imageTile.getPageNo() == pageNo &&
                        imageTile.isForPortrait == forPortrait &&
                        imageTile.posX == posX && imageTile.posY == posY)
                    return imageTile;
            }
        }

        return null;
    }

    /**
     * Converts the frame to its first page and classifies that page. Frame 0 gives {0}. Frame 2
     * gives page 3, which is a left half unless it is the last page, so the result is {3, 4}. With
     * 6 pages, frame 3 gives page 5, the last page of an even count, so {5}. When none of the
     * tests match, the result is null.
     */
    protected int[] landscapeGetPagesForFrame(int frameNo, int noOfPages) {
        int[] result;
        int framePageNo = frameIndexToPageIndex(frameNo, false);
        if (landscapeIsLeftPage(framePageNo, noOfPages)) {
            result = new int[]{framePageNo, framePageNo + 1};
        } else if (landscapeIsRightPage(framePageNo, noOfPages)) {
            result = new int[]{framePageNo - 1, framePageNo};
        } else if (landscapeIsMiddlePage(framePageNo, noOfPages)) {
            result = new int[]{framePageNo};
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Even, nonzero page numbers are right halves; the page count is not consulted.
     */
    private Boolean landscapeIsRightPage(int pageNo, int noOfPages) {
        return pageNo % 2 == 0 && pageNo != 0 ? true : false;
    }

    /**
     * Odd page numbers are left halves unless they are the last page.
     */
    private Boolean landscapeIsLeftPage(int pageNo, int noOfPages) {
        return pageNo % 2 == 1 && pageNo != noOfPages - 1 ? true : false;
    }

    /**
     * Page 0 stands alone, and so does the last page when the count is even.
     */
    private Boolean landscapeIsMiddlePage(int pageNo, int noOfPages) {
        return pageNo == 0 ? true :
                pageNo == noOfPages - 1 && noOfPages % 2 == 0 ? true : false;
    }

    /**
     * Inverse of pageIndexToFrame that returns the first page of a frame: in landscape frame f
     * above 0 maps to page 2f − 1, so frame 3 maps to page 5.
     */
    protected int frameIndexToPageIndex(int frameIndex, Boolean forPortrait) {
        return forPortrait ? frameIndex : (frameIndex != 0 ? frameIndex * 2 - 1 : 0);
    }

    protected int pageIndexToFrame(int pageIndex, boolean forPortrait) {
        return pageIndexToFrame(pageIndex, forPortrait, false);
    }

    /**
     * -1 is treated as page 0. With excludeLockedPages, the locked pages of the paid-inclusive
     * list up to and including this page's position are added, which turns an available index into
     * a paid-inclusive one. For example, with locked pages at paid positions 2 and 3, available
     * page 2 becomes 4. Landscape then maps pages in pairs with (p + 1) / 2: pages 1 and 2 go to
     * frame 1, 3 and 4 to frame 2.
     */
    protected int pageIndexToFrame(int pageIndex, boolean forPortrait, boolean excludeLockedPages) {
        if (pageIndex == -1) {
            pageIndex = 0;
        }
        int pageIndexWithoutLockedPages = pageIndex;
        if (excludeLockedPages) {
            int numberOfLockedPagesUpToPageIndex = 0;
            ArrayList<ContentImagePage> allPages = currentIssueFeed.getIssuePagesArrayWithPaidOnly();
            // A page index outside the available list adds no locked pages.
            if ((currentIssueFeed.getIssuePagesArray_AvailableOnly().size()) > pageIndex) {
                ContentImagePage page = (ContentImagePage) currentIssueFeed.getIssuePagesArray_AvailableOnly().get(pageIndex);
                for (int i = 0; i <= currentIssueFeed.getIssuePagesArrayWithPaidOnly().indexOf(page); i++) {
                    if (allPages.get(i).isLocked()) {
                        ++numberOfLockedPagesUpToPageIndex;
                    }
                }
            }
            pageIndexWithoutLockedPages = pageIndex + numberOfLockedPagesUpToPageIndex;
        }

        return forPortrait ? pageIndexWithoutLockedPages : (pageIndexWithoutLockedPages != 0 ? (pageIndexWithoutLockedPages + 1) / 2 : 0);
    }

    /**
     * Box coordinates are in original image pixels; dividing by the image-to-tile ratio and adding
     * the tile origin gives strip coordinates. For a 2000-pixel image drawn 1000 wide, the ratio
     * is 2, so a box edge at 400 lands 200 pixels right of the tile's left edge, truncated to
     * whole pixels.
     */
    private void getBoxPosition(ImageTilePageView imageTilePage, ContentImagePage contentImagePage, BoxLink box, Rect outRect) {
        float ratioW = (float) contentImagePage.getImageWidth() / imageTilePage.getRect().width();
        float ratioH = (float) contentImagePage.getImageHeight() / imageTilePage.getRect().height();
        outRect.left = imageTilePage.getRect().left + (int) (box.rect.left / ratioW);
        outRect.right = imageTilePage.getRect().left + (int) (box.rect.right / ratioW);
        outRect.top = imageTilePage.getRect().top + (int) (box.rect.top / ratioH);
        outRect.bottom = imageTilePage.getRect().top + (int) (box.rect.bottom / ratioH);
    }

    /**
     * Each box on the current frame's loaded pages is mapped through the canvas matrix (scroll and
     * zoom) so it can be compared with the raw touch point. The highlight is then drawn with the
     * untransformed rectangle, because the canvas already carries that transform.
     */
    private void drawBoxes(Canvas c, ArrayList<BoxLink> boxesToDraw) {
        if (touchPoint != null && weHaveEnclosingContent()) {
            Matrix cMatrix = c.getMatrix();

            int[] pages = getPagesNoForFrameNo(getCurrentFrameIndex(), currentOrientationIsPortrait);
            for (int pageNo : pages) {
                ImageTilePageView imageTilePage = getLoadedFullImageTile(pageNo, currentOrientationIsPortrait);
                ContentImage contentImagePage = (ContentImage) availableItemForEnclosingContent(currentIssueFeed, pageNo);
                if (imageTilePage != null && contentImagePage != null && contentImagePage.getContentType() == ContentType.printPage) {
                    ArrayList<BoxLink> boxLinks = ((ContentImagePage) contentImagePage).getBoxLinks();
                    if (boxLinks != null) {
                        for (BoxLink box : boxLinks) {
                            if (BoxLink.IsSingleTapBoxType(box.getBoxContentType())) {
                                getBoxPosition(imageTilePage, (ContentImagePage) contentImagePage, box, boxRect);
                                boxRectSrc.left = boxRect.left;
                                boxRectSrc.right = boxRect.right;
                                boxRectSrc.top = boxRect.top;
                                boxRectSrc.bottom = boxRect.bottom;
                                cMatrix.mapRect(boxRectDst, boxRectSrc);
                                ContentType contentType = box.getBoxContentType();
                                // Only these link kinds get a touch highlight; phone links only
                                // where the application supports calls.
                                if (boxRectDst.contains(touchPoint.x, touchPoint.y) &&
                                        (contentType == ContentType.printPage ||
                                                contentType == ContentType.externalUrl ||
                                                contentType == ContentType.externalEmail ||
                                                contentType == ContentType.image ||
                                                (contentType == ContentType.externalTel && getReaderLibApplication().isPhoneCallLinkSupported()))) {
                                    c.drawRect(boxRect, boxPaint);
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Returns the box's screen rectangle: strip coordinates minus the scroll, then the zoom
     * matrix. It returns null when the page has no full-page tile yet. pageNo is looked up in the
     * available page list.
     */
    private RectF getBoxCoordinatesInPageView(final int pageNo, final BoxLink box) {
        RectF matrixRectSrc = new RectF();
        RectF matrixRectDst = new RectF();
        Matrix cMatrix = new Matrix();
        cMatrix.preTranslate(-getScrollX(), -getScrollY());
        cMatrix.postConcat(matrix);
        ImageTilePageView imageTilePage = getLoadedFullImageTile(pageNo, currentOrientationIsPortrait);
        ContentImagePage contentImagePage = (ContentImagePage) currentIssueFeed.getIssuePagesArray_AvailableOnly().get(pageNo);
        if (imageTilePage != null && contentImagePage != null) {
            float ratioW = (float) contentImagePage.getImageWidth() / imageTilePage.getRect().width();
            float ratioH = (float) contentImagePage.getImageHeight() / imageTilePage.getRect().height();
            matrixRectSrc.left = imageTilePage.getRect().left + (int) (box.rect.left / ratioW);
            matrixRectSrc.right = imageTilePage.getRect().left + (int) (box.rect.right / ratioW);
            matrixRectSrc.top = imageTilePage.getRect().top + (int) (box.rect.top / ratioH);
            matrixRectSrc.bottom = imageTilePage.getRect().top + (int) (box.rect.bottom / ratioH);
            if (VarsBase.useNavigationDrawer) {

            }
            cMatrix.mapRect(matrixRectDst, matrixRectSrc);
        } else {
            matrixRectDst = null;
        }
        return matrixRectDst;
    }

    /**
     * Maps each box from image pixels to screen coordinates: scale down by the image-to-tile
     * ratio, add the tile position, remove the scroll, then apply the zoom matrix. As a side
     * effect, each hit box is marked as on the left or right page.
     */
    protected ArrayList<BoxLink> getBoxesForTopPoint(float x, float y) {
        RectF matrixRectSrc = new RectF();
        RectF matrixRectDst = new RectF();
        Matrix cMatrix = new Matrix();
        cMatrix.preTranslate(-getScrollX(), -getScrollY());
        cMatrix.postConcat(matrix);

        ArrayList<BoxLink> result = new ArrayList<BoxLink>();

        // In portrait the frame number equals the page number.
        int[] pages = {getCurrentFrameIndex()};
        if (currentOrientationIsPortrait == false) {
            int noOfPages = numberOfAvailablePages();
            pages = landscapeGetPagesForFrame(getCurrentFrameIndex(), noOfPages);
        }

        for (int pageNo : pages) {
            ImageTilePageView imageTilePage = getLoadedFullImageTile(pageNo, currentOrientationIsPortrait);
            ContentImagePage contentImagePage = (ContentImagePage) currentIssueFeed.getIssuePagesArray_AvailableOnly().get(pageNo);
            if (imageTilePage != null && contentImagePage != null) {
                float ratioW = (float) contentImagePage.getImageWidth() / imageTilePage.getRect().width();
                float ratioH = (float) contentImagePage.getImageHeight() / imageTilePage.getRect().height();
                ArrayList<BoxLink> boxLinks = contentImagePage.getBoxLinks();
                if (boxLinks != null) {
                    for (BoxLink box : boxLinks) {
                        matrixRectSrc.left = imageTilePage.getRect().left + (int) (box.rect.left / ratioW);
                        matrixRectSrc.right = imageTilePage.getRect().left + (int) (box.rect.right / ratioW);
                        matrixRectSrc.top = imageTilePage.getRect().top + (int) (box.rect.top / ratioH);
                        matrixRectSrc.bottom = imageTilePage.getRect().top + (int) (box.rect.bottom / ratioH);
                        cMatrix.mapRect(matrixRectDst, matrixRectSrc);
                        if (matrixRectDst.contains(x, y)) {
                            // A box counts as being on the right page when its page equals
                            // pageNumberForRightPageOnCurrentScreen. That method follows the
                            // landscape pairing even in portrait, and a single page is its own
                            // right page, so its boxes get isLeftPage false.
                            if (pageNo == pageNumberForRightPageOnCurrentScreen()) {
                                box.isLeftPage = false;
                            } else {
                                box.isLeftPage = true;
                            }
                            result.add(box);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Intersects a zoomed tile with the visible area expressed in the unscaled coordinates of the
     * tile grid. The origin is the negative translation divided by scale and tilesScale, shifted
     * by the parent page's distance from the scroll, and the size is the surface divided by scale.
     * Landscape doubles the surface width and moves right-page tiles one surface width right.
     * Tiles without a parent full-page tile count as off screen.
     */
    private boolean isTileOnScreen(ImageTilePageView imageTile, int screenWidth, int screenHeight, float tilesScale, float[] values) {
        boolean onScreen = false;

        float surfaceBoxHeight;
        float surfaceBoxWidth;
        RectF tileBox;
        if (imageTile.fullPageImageTile == null) {
            return false;
        }
        RectF surfaceBox = new RectF();
        if (surfaceResolution != null) {
            surfaceBox = new RectF(surfaceResolution);
            if (imageTile.isForPortrait == false) {
                surfaceBox.right *= 2;
            }
        }
        surfaceBoxHeight = surfaceBox.height() / values[Matrix.MSCALE_Y];
        surfaceBoxWidth = surfaceBox.width() / values[Matrix.MSCALE_X];
        float boxX0 = values[Matrix.MTRANS_X] / values[Matrix.MSCALE_X] / tilesScale * -1;
        float boxY0 = values[Matrix.MTRANS_Y] / values[Matrix.MSCALE_Y] / tilesScale * -1;

        float xOffset = (imageTile.fullPageImageTile.getRect().left - getScrollX()) / values[Matrix.MSCALE_X];
        float leftOffset = xOffset;
        boxX0 = boxX0 - leftOffset;

        tileBox = new RectF(imageTile.getRect());

        if (imageTile.isForPortrait == false && landscapeIsRightPage(imageTile.getPageNo(), 0)) {
            tileBox.left += surfaceResolution.width();
            tileBox.right += surfaceResolution.width();
        }
        RectF nBox = new RectF(boxX0, boxY0, boxX0 + surfaceBoxWidth + leftOffset, boxY0 + surfaceBoxHeight);
        onScreen = nBox.intersect(tileBox);
        return onScreen;

    }

    /**
     * Splits the page, sized by getPageScale, into 256×256 tiles and clips the last row and
     * column. For a 2000×1500 page: 8 columns from 0 to 1792 and 6 rows from 0 to 1280, 48 tiles,
     * with the last column 208 wide. Tiles that already exist are re-queued only for an urgent
     * bitmap request (priority below 2) when they are neither loaded nor loading.
     */
    private void prepareImageTilesZoomed(ContentImage page, int pageNo, ImageTilePageView fullPageImageTile, int priority, boolean loadBitmapWithContent) {
        Size tileSize = new Size(256, 256);
        pageRect = new Rect(0, 0, (int) (page.getImageWidth() * getPageScale(page)), (int) (page.getImageHeight() * getPageScale(page)));
        int addedTilesCnt = 0, x = 0, y = 0;
        for (x = 0; x < pageRect.width(); x += tileSize.width) {
            for (y = 0; y < pageRect.height(); y += tileSize.height) {
                ImageTilePageView existingTile = getLoadedTileImageTile(pageNo, currentOrientationIsPortrait, x, y);
                if (existingTile == null) {
                    Rect tileFramePage = new Rect(x, y, x + tileSize.width, y + tileSize.height);
                    tileFramePage = MiscHelpers.getRectIntersection(pageRect, tileFramePage);
                    ContentImageTile contentImageTile = page.getContentImageTileSize(new Size(pageRect.width(), pageRect.height()), tileFramePage);
                    ImageTilePageView imgTile = new ImageTilePageView(contentImageTile, tileFramePage, this, currentOrientationIsPortrait, OperatingMode.zoomed, pageNo, x, y);
                    // Zoomed tiles are positioned relative to their page's full-page tile, whose
                    // origin DrawOnCanvas adds.
                    imgTile.fullPageImageTile = fullPageImageTile;
                    imgTile.setLoadBitmapWithContent(loadBitmapWithContent);
                    synchronized (imageTiles) {
                        imageTiles.add(imgTile);
                    }
                    downloadTile_LoadThread(imgTile, priority);
                    addedTilesCnt++;

                } else {
                    if (loadBitmapWithContent && !existingTile.IsBitmapLoaded() && priority < 2 && !existingTile.isLoading) {
                        // isLoading is set before queuing, so later frames do not queue the same
                        // tile again.
                        existingTile.isLoading =
                                true;
                        existingTile.setLoadBitmapWithContent(loadBitmapWithContent);
                        downloadTile_LoadThread(existingTile, priority);
                        addedTilesCnt++;
                    }
                }
            }
        }
        // After the loops x and y hold the first values past the page, 2048 and 1536 in the
        // example above, so the stored extent covers whole tiles.
        surfaceResolution = new Rect(0, 0, x, y);
    }

    /**
     * Motion uses the plain paint for speed; bitmap filtering is used only when nothing moves.
     */
    private Paint getBitmapDrawingPaint() {
        return isDragging || isZooming || isAnimating || isZoomAnimating ? dragPaint : filteredPaint;
    }

    /**
     * Draws in three passes under one lock: the current frame's full-page tiles as a base, zoomed
     * tiles over them, and then permanent boxes on top so the zoomed tiles cannot hide them.
     */
    private void drawTiles(final Canvas c) {
        Paint paint = getBitmapDrawingPaint();
        Matrix cMatrix = new Matrix();
        cMatrix.postConcat(matrix);

        float[] values = new float[9];
        cMatrix.getValues(values);

        int currentFrameNo = pageIndexToFrame(currentPageIndex, currentOrientationIsPortrait);

        synchronized (imageTiles) {

            for (ImageTilePageView tile : imageTiles) {
                if (tile.IsBitmapLoaded()
                        && tile.mode == OperatingMode.fullPage
                        && pageIndexToFrame(tile.getPageNo(), currentOrientationIsPortrait) == currentFrameNo &&
                        tile.isForPortrait == currentOrientationIsPortrait) {

                    tileMatrix.reset();

                    tile.DrawOnCanvas(c, paint, tileMatrix);
                }
            }
            // Zoomed tiles are drawn only when both zoom limits differ from 1 and nothing is
            // moving; while moving, only the full-page bitmap stretched by the canvas matrix is
            // shown.
            if (zoomedPortraitPageScale != 1.0f && zoomedLandscapePageScale != 1.0 && !isDragging && !isZooming && !isAnimating) {
                // Zoomed tiles are rendered at page scale, so they are shrunk by the zoom limit to
                // fit the fitted page; the canvas matrix enlarges them again. With a limit of 2, a
                // 256-pixel tile at grid x 512 is drawn 128 wide at 256 plus the page origin.
                float tilesScale = 1f;
                if (currentOrientationIsPortrait == false) {
                    tilesScale = 1f / zoomedLandscapePageScale;
                } else {
                    tilesScale = 1f / zoomedPortraitPageScale;
                }

                for (final ImageTilePageView tile : imageTiles) {
                    if (tile.IsBitmapLoaded()) {
                        if (tile.mode == OperatingMode.zoomed
                                && pageIndexToFrame(tile.getPageNo(), currentOrientationIsPortrait) == currentFrameNo &&
                                tile.isForPortrait == currentOrientationIsPortrait) {
                            tileMatrix.reset();
                            tileMatrix.postScale(tilesScale, tilesScale);
                            tile.DrawOnCanvas(c, paint, tileMatrix);
                        }
                    } else {
                        // Tiles whose data arrived but whose bitmap is not decoded are queued for
                        // decoding from the pre-download thread: at priority 0 when they are on
                        // screen and at 2 otherwise.
                        if (tile.IsContentLoaded() && tile.isLoading == false) {
                            tile.isLoading = true;
                            final float tileScale = tilesScale;
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    if (isTileOnScreen(tile, c.getHeight(), c.getWidth(), tileScale, values)) {
                                        tile.setLoadBitmapWithContent(true);
                                        downloadTile_LoadThread(tile, 0);

                                    } else {
                                        tile.setLoadBitmapWithContent(true);

                                        downloadTile_LoadThread(tile, 2);

                                    }
                                }
                            };
                            getReaderLibApplication().preDownloadThreadHandler.postAtFrontOfQueue(task);
                        }
                    }
                }
            }
            // Permanent boxes come last so that zoomed tiles do not cover them.
            for (ImageTilePageView tile : imageTiles) {
                if (tile.IsBitmapLoaded()
                        && tile.mode == OperatingMode.fullPage
                        && pageIndexToFrame(tile.getPageNo(), currentOrientationIsPortrait) == currentFrameNo
                        && tile.isForPortrait == currentOrientationIsPortrait) {

                    drawTilePermanentlyVisibleBoxes(c, tile);
                }
            }
        }
    }

    /**
     * Finds the first locked page in the paid-inclusive list and runs a TransitionHelper toward
     * it. Only if that page is then present in the available list does the view jump there;
     * otherwise nothing changes.
     */
    public void userDidScrollToEndOfFreePages() {
        ContentImagePage firstPaidPage = null;
        for (ContentImagePage page : currentIssueFeed.getIssuePagesArrayWithPaidOnly()) {
            if (page.isLocked()) {
                firstPaidPage = page;
                break;
            }
        }

        if (firstPaidPage != null) {
            final ContentImagePage targetPage = firstPaidPage;
            TransitionHelper transitionHelper = new TransitionHelper(this.readerActivityBase, firstPaidPage, false);
            transitionHelper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                @Override
                public void onWillOpenTarget() {
                    int pageIndex = currentIssueFeed.getIssuePagesArray_AvailableOnly().indexOf(targetPage);
                    if (pageIndex > -1) {
                        ReaderLibApplicationBase.getInstance().currentPage = pageIndex;
                        setMode(OperatingMode.fullPage);
                        LoadIssueFeed(currentIssueFeed, pageIndex);
                    }
                }

                @Override
                public void onWillCancel() {

                }
            });
            transitionHelper.go();
        }
    }


    protected int indexOfLastAvailablePage() {
        // -1 when no page is available.
        return numberOfAvailablePages() - 1;
    }

    protected int numberOfAvailablePages() {
        return currentIssueFeed.getIssuePagesArray_AvailableOnly().size();
    }

    /**
     * A target frame below 0 becomes 0; a target past the last available frame keeps the current
     * frame and starts the locked-pages flow. A duration of 0 means 1 ms per pixel, for example
     * 1080 ms for a full-width turn of 1080 pixels.
     */
    public void scrollToFrame(int newFrameIndex, int duration) {
        int currentFrameIndex = getCurrentFrameIndex();
        int screenWidth = getReaderLibApplication().GetAppCurrentDisplaySize().width;
        int naviBarOffset = Util.getNavigationBarKindleRightSideWidth(readerActivityBase);
        int scroll = getScrollX();
        int widthLeft = screenWidth - scroll;
        if (newFrameIndex < 0) {
            newFrameIndex = 0;
        } else if (newFrameIndex > pageIndexToFrame(indexOfLastAvailablePage(), currentOrientationIsPortrait)) {
            newFrameIndex = currentFrameIndex;
            userDidScrollToEndOfFreePages();
        }
        int offsetXtoScroll = screenWidth * newFrameIndex - scroll;
        int scrollDuration = duration == 0 ? Math.abs(offsetXtoScroll) * 1 : duration;
        mScroller.startScroll(getScrollX(), 0, offsetXtoScroll, 0, scrollDuration);
        // The page index changes when the scroll starts, not when it ends; computeScroll handles
        // the settled position later.
        if (currentFrameIndex != newFrameIndex) {
            int newPageIndex = frameIndexToPageIndex(newFrameIndex, currentOrientationIsPortrait);
            setCurrentPageIndex(newPageIndex);
            fullPagePreloadAround_LoadThread();

        }

    }

    /**
     * The maximum is the last frame of the paid-inclusive list, so seek positions include locked
     * pages. For example, 10 pages in landscape give (9 + 1) / 2 = 5.
     */
    protected void seekBarSetMax() {
        if (seekBar != null && currentIssueFeed != null) {
            seekBar.setMax(pageIndexToFrame(getNoOfPages_ThumbBar() - 1, currentOrientationIsPortrait));
        }
    }


    /**
     * Sets up the page seek bar found in the bottom bar and the page counter in the top bar.
     *
     * @param bottomBar ViewGroup representing the bar at the bottom.
     * @param topBar    ViewGroup representing the bar at the top.
     */
    public void SetBottomBar(final ViewGroup bottomBar, final ViewGroup topBar) {
        seekBar = (SeekBar) bottomBar.findViewById(R.string.pageViewBottomBar_seekBarId);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging the seek bar shows the bars and thumbnail strip and stops the hide
                // timer so they stay up; pageViewStateChangedListener must be set.
                if (readerActivityBase.topBar != null && !VarsBase.useNavigationDrawer) {
                    readerActivityBase.topBar.setVisibility(View.VISIBLE);
                }
                if( ((ReaderActivityBase)readerActivityBase).bottomBar != null) ((ReaderActivityBase) readerActivityBase).bottomBar.setVisibility(View.VISIBLE);
                if (thumbnailBar != null) thumbnailBar.setVisibility(View.VISIBLE);

                if (readerActivityBase.hideTimer != null) {
                    readerActivityBase.hideTimer.cancel();
                    readerActivityBase.hideTimer.purge();
                }
                pageViewStateChangedListener.onThumbBarShow();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView number = (TextView) topBar.findViewById(R.string.headerSeekBarNumberPage);
                // The total shown is the paid-inclusive page count, because portrait frames equal
                // pages plus one.
                int maxVal = pageIndexToFrame(getNoOfPages_ThumbBar() - 1, true) + 1;

                Boolean leftArrowVisible = true;
                Boolean rightArrowVisible = true;

                String count;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    count = String.valueOf(progress + 1 + "/" + maxVal);
                } else {
                    // The landscape label shows the first frame as one page, the last frame as the
                    // final page, and every other frame as two pages. For example, progress 3 with
                    // 12 pages reads "6 - 7/12".
                    if (progress + 1 == 1) {
                        count = String.valueOf(progress + 1 + "/" + maxVal);
                    } else if (progress + 1 == seekBar.getMax() + 1) {
                        count = maxVal + "/" + maxVal;
                    } else {
                        count = String.valueOf((progress * 2) + " - " + String.valueOf(progress * 2 + 1 + "/" + maxVal));
                    }
                }
                number.setText(count);
                leftArrowVisible = checkLeftArrow(progress);
                // The seek bar's max plus 1 is the frame count, so the right arrow hides on the
                // last frame.
                rightArrowVisible = checkRightArrow(progress, seekBar.getMax() + 1);
                ((PageViewBase) readerActivityBase).setCounterPage(count, leftArrowVisible, rightArrowVisible);

                if (thumbnailBar != null)
                    thumbnailBar.currentFrameNoChanged(progress, seekBar.getMax());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek position is a paid-inclusive frame, turned into its first page with the
                // current orientation; for example, progress 3 in landscape gives page 5. The
                // transition decides whether the page opens, and the view reloads only when that
                // page is in the available list.
                setMode(OperatingMode.fullPage);
                int thumbBarPageIndex = seekBar.getProgress();
                final ContentImagePage targetPage = (ContentImagePage) currentIssueFeed.getIssuePagesArrayWithPaidOnly().get(frameIndexToPageIndex(thumbBarPageIndex, getIsPortrait()));

                TransitionHelper transitionHelper = new TransitionHelper(readerActivityBase, targetPage, false);
                transitionHelper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                    @Override
                    public void onWillOpenTarget() {
                        int targetPageIndex = currentIssueFeed.getIssuePagesArray_AvailableOnly().indexOf(targetPage);
                        if (targetPageIndex > -1) {
                            ReaderLibApplicationBase.getInstance().currentPage = targetPageIndex;
                            setMode(OperatingMode.fullPage);
                            LoadIssueFeed(currentIssueFeed, targetPageIndex);
                        }
                    }

                    @Override
                    public void onWillCancel() {

                    }
                });
                transitionHelper.go();

                if (thumbnailBar != null) {
                    thumbnailBar.setVisibility(View.INVISIBLE);
                }
                readerActivityBase.showBars();
            }
        });
    }

    @NonNull
    public Boolean checkRightArrow(int position, int max) {
        Boolean rightArrowVisible;
        if (position + 1 == max) {
            rightArrowVisible = false;
        } else {
            rightArrowVisible = true;
        }
        return rightArrowVisible;
    }

    @NonNull
    public Boolean checkLeftArrow(int position) {
        Boolean leftArrowVisible;
        if (position + 1 == 1) {
            leftArrowVisible = false;
        } else {
            leftArrowVisible = true;
        }
        return leftArrowVisible;
    }

    /**
     * Makes this view the data source, so the bar pulls thumbnails through getThumbsForFrame.
     */
    public void SetThumbnailBar(PageViewThumbnailBar thumbnailBar) {
        this.thumbnailBar = thumbnailBar;
        thumbnailBar.setDataSource(this);
    }

    /**
     * Sets up the events for the bar shown at the top of the screen for PageViews.
     *
     * @param topBar a ViewGroup representing the top bar.
     */
    public void SetTopBar(ViewGroup topBar) {
        ImageButton front = (ImageButton) topBar.findViewById(R.string.pageViewTopBar_ButtonFrontId);
        // The front button finishes the hosting activity.
        if (front != null) front.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).finish();
            }
        });
        prev = (ImageButton) topBar.findViewById(R.string.pageViewTopBar_ButtonPrevId);
        if (prev != null) prev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                prevPage();
            }
        });
        next = (ImageButton) topBar.findViewById(R.string.pageViewTopBar_ButtonNextId);
        if (next != null) next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });
        ImageButton web = (ImageButton) topBar.findViewById(R.string.pageViewTopBar_ButtonWebId);
        // The web button ends up gone when no issue is selected or the issue is page-only; only
        // other issue types get the click handler.
        if (web != null) {
            if (ReaderLibApplicationBase.getInstance().currentSelectedIssue != null &&
                    ReaderLibApplicationBase.getInstance().currentSelectedIssue.getIssueType() == ContentFeed.IssueType.pageOnly) {
                web.setVisibility(View.INVISIBLE);
            }

            if (ReaderLibApplicationBase.getInstance().currentSelectedIssue != null &&
                    ReaderLibApplicationBase.getInstance().currentSelectedIssue.getIssueType() != ContentFeed.IssueType.pageOnly) {
                web.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openWebView();
                    }
                });
            } else {
                web.setVisibility(View.GONE);
            }
        }
    }

    /**
     * At the last available frame, only a preview issue starts the locked-pages flow. The bars are
     * shown in every case.
     */
    public void nextPage() {
        int maxFrameNo = pageIndexToFrame(indexOfLastAvailablePage(), currentOrientationIsPortrait);

        if (getCurrentFrameIndex() < maxFrameNo) {
            setMode(OperatingMode.fullPage);
            scrollToFrame(getCurrentFrameIndex() + 1, 1200);
        } else if (currentIssueFeed.getIssueDcsm().isInPreviewMode()) {
            userDidScrollToEndOfFreePages();
        }
        readerActivityBase.showBars();

    }

    /**
     * Changing pages. <br/>
     * Also see nextPage.
     */
    public void prevPage() {
        // Zoom is dropped before the 1200 ms scroll, so the turn runs at scale 1.
        if (getCurrentFrameIndex() > 0) {
            setMode(OperatingMode.fullPage);
            scrollToFrame(getCurrentFrameIndex() - 1, 1200);
        }
        readerActivityBase.showBars();
    }

    /**
     * Opens the article linked to the current screen's boxes, or the issue itself when none is
     * found. The selection is stored only when the transition proceeds.
     */
    public void openWebView() {
        final ContentArticle articleToOpen = ReaderLibApplicationBase.getInstance().currentSelectedIssue.getIssueDcsm().getArticleForPrintPage(getBoxsForCurrentPage());

        Intent intent = new Intent();
        intent.setClass(getContext(), getReaderLibApplication().getArticleWebViewClass());
        TransitionTarget target;
        if (articleToOpen == null) {
            target = new TransitionTarget(ReaderLibApplicationBase.getInstance().currentSelectedIssue, intent);
        } else {
            target = new TransitionTarget(articleToOpen, intent);
        }


        TransitionHelper transitionHelper = new TransitionHelper(readerActivityBase, target, true);
        transitionHelper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
            @Override
            public void onWillOpenTarget() {
                getReaderLibApplication().currentSelectedArticle = articleToOpen;
                getReaderLibApplication().currentSelectedFeed = currentIssueFeed;
            }

            @Override
            public void onWillCancel() {

            }
        });
        transitionHelper.go();


    }

    @Override
    public void onTouchUp(float x, float y) {
        // Clearing the point ends the touch highlight at the next draw.
        touchPoint = null;
    }

    @Override
    public void onSingleTapConfirmed(float x, float y) {
    }

    /**
     * A double tap on a double-tap link box opens it; anywhere else it toggles the animated zoom.
     */
    private class PageViewDoubleClickListener implements GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Keeps the second tap from also counting as a long press; dispatchTouchEvent
            // re-enables it on the next event.
            mGestureDetector.setIsLongpressEnabled(false);
            ArrayList<BoxLink> boxes = getBoxesForTopPoint(e.getX(), e.getY());
            if (boxes != null) {
                {
                    BoxLink selectedBox = null;
                    for (BoxLink box : boxes) {
                        if (BoxLink.IsDoubleTapBoxType(box.getBoxContentType())) {
                            selectedBox = box;
                            break;
                        }
                    }

                    if (selectedBox != null) {
                        switch (selectedBox.getBoxContentType()) {
                            case article:
                                // Articles open in the article web view through a transition. When
                                // it proceeds, the selection is stored, the click holder gets
                                // operation 3 and the click is tracked.
                                final ContentArticle articleToLoad = currentIssueFeed.getIssueDcsm().getContentArticle(selectedBox.url);
                                Intent intent = new Intent();
                                intent.setClass(getContext(), getReaderLibApplication().getArticleWebViewClass());
                                TransitionTarget target = new TransitionTarget(articleToLoad, intent);

                                TransitionHelper transitionHelper = new TransitionHelper(readerActivityBase, target, true);
                                final BoxLink targetBox = selectedBox;
                                transitionHelper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                                    @Override
                                    public void onWillOpenTarget() {
                                        if (getReaderLibApplication().clickHolder != null)
                                            getReaderLibApplication().clickHolder.setOpenOperation(3);
                                        getReaderLibApplication().currentSelectedArticle = articleToLoad;
                                        getReaderLibApplication().currentSelectedFeed = currentIssueFeed;
                                        trackEventLinkClick(targetBox);
                                    }

                                    @Override
                                    public void onWillCancel() {

                                    }
                                });
                                transitionHelper.go();
                                break;
                            case image:
                                // An image opens the gallery only when its extra data has an
                                // articleUrl. A missing key makes getString throw JSONException,
                                // which is logged and leaves the gallery closed.
                                DownloadedContentSetManager dcsm = currentIssueFeed.getIssueDcsm();
                                ContentImage contentImage = dcsm.getContentImage(selectedBox.url);
                                contentImage.syncContentObjectWithDatabase();
                                JSONObject extraData = contentImage.getExtraData();
                                if (extraData != null) {

                                    try {
                                        String articleUrl = extraData.getString("articleUrl");
                                        if (articleUrl != null) {
                                            ReaderLibApplicationBase readerLibApplication = getReaderLibApplication();
                                            readerLibApplication.currentSelectedIssue = currentIssueFeed;
                                            intent = new Intent();
                                            intent.setClass(getContext(), readerLibApplication.getGalleryClass());
                                            intent.putExtra("DEFAULT_ITEM_URL", selectedBox.url);
                                            intent.putExtra("ARTICLE_URL", articleUrl);
                                            readerActivityBase.startActivity(intent);
                                            trackEventLinkClick(selectedBox);
                                        }
                                        break;
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }

                                }

                        }

                        // Any matched double-tap box ends here, so it never zooms, even when no
                        // screen opened.
                        return true;
                    }
                }
            }
            // From full page this zooms to the limit; when already zoomed it zooms back out.
            if (!isAnimating && !isZooming) {
                zoomInWithAnimation(e.getX(), e.getY());
            }

            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        /**
         * The first single-tap box under the finger is handled and false is returned. Otherwise
         * the tap is split by position: the left 12% of the width turns back, the right 12% turns
         * forward, and the middle shows the bars. With a width of 1080: x below 129.6 or above
         * 950.4.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean boxHandled = false;
            ArrayList<BoxLink> boxes = getBoxesForTopPoint(e.getX(), e.getY());
            if (boxes != null) {
                {
                    BoxLink selectedBox = null;
                    for (BoxLink box : boxes) {
                        if (BoxLink.IsSingleTapBoxType(box.getBoxContentType())) {
                            selectedBox = box;
                            break;
                        }
                    }

                    if (selectedBox != null) {
                        AnalyticsManager analyticsManager = ReaderLibApplicationBase.getInstance().analyticsManager;
                        // Page used for analytics labels; it is taken from currentPageIndex.
                        ContentImagePage contentImagePage = currentIssueFeed.contentImageForPage(currentPageIndex);
                        switch (selectedBox.getBoxContentType()) {
                            case externalAudio:
                                ContentAudio contentAudioToPlay = currentIssueFeed.getIssueDcsm().getContentExternalAudio(selectedBox.url);
                                readerActivityBase.PlayContentAudio(contentAudioToPlay);
                                boxHandled = true;
                                trackEventLinkClick(selectedBox);
                                break;
                            case externalVideo:
                                // Non-mp4 videos open in the article web view with the
                                // displayVideoArticle flag; mp4 videos play inline in the box and
                                // leave boxHandled false, so the tap also goes through the edge
                                // logic below.
                                if(selectedBox.url.endsWith(".mp4")==false) {
                                    ContentVideo videoToPlay = currentIssueFeed.getIssueDcsm().getContentExternalVideo(selectedBox.url);
                                    getReaderLibApplication().currentSelectedArticle = videoToPlay;
                                    getReaderLibApplication().currentSelectedFeed = currentIssueFeed;
                                    Intent intent = new Intent();
                                    intent.putExtra("displayVideoArticle", true);
                                    intent.setClass(getContext(), getReaderLibApplication().getArticleWebViewClass());
                                    ((Activity) getContext()).startActivity(intent);
                                    boxHandled = true;
                                }
                                else {
                                    ((PageViewBase) context).readerLibApplication.currentBox = selectedBox;
                                    ((PageViewBase)context).readerLibApplication.isPlay = true;
                                    playMp4VideoInBox(selectedBox);
                                }
                                trackEventLinkClick(selectedBox);
                                break;
                            case printPage:
                                final ContentImagePage pageToJumpTo = currentIssueFeed.getIssueDcsm().getContentImagePage(selectedBox.url);
                                TransitionTarget target = new TransitionTarget(pageToJumpTo);
                                TransitionHelper transitionHelper = new TransitionHelper(readerActivityBase, target, false);
                                transitionHelper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                                    @Override
                                    public void onWillOpenTarget() {
                                        int pageIndex = currentIssueFeed.getIssuePagesArray_AvailableOnly().indexOf(pageToJumpTo);
                                        if (pageIndex > -1) {
                                            ReaderLibApplicationBase.getInstance().currentPage = pageIndex;
                                            setMode(OperatingMode.fullPage);
                                            LoadIssueFeed(currentIssueFeed, pageIndex);
                                            analyticsManager.trackEventLinkClickOnPrintPage(
                                                    contentImagePage,
                                                    currentIssueFeed,
                                                    "Print page",
                                                    pageToJumpTo.getTitle()
                                            );
                                        }
                                    }

                                    @Override
                                    public void onWillCancel() {

                                    }
                                });
                                transitionHelper.go();
                                boxHandled = true;
                                break;
                            case externalUrl:
                                getReaderLibApplication().currentPage = getCurrentPageIndex();
                                try {
                                    String url = selectedBox.url;
                                    if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                                        url = "http://" + url;
                                    }
                                    ReaderLibApplicationBase.showBrowserActivityWithURL(url, getContext());
                                    boxHandled = true;

                                    //analytics
                                    analyticsManager.trackEventLinkClickOnPrintPage(
                                            contentImagePage,
                                            currentIssueFeed,
                                            "Hyperlink",
                                            url
                                    );
                                } catch (Exception ex) {
                                    Log.e(TAG, "Could not open link box", ex);
                                    // A failure still counts as handled, so a broken link does not
                                    // turn the page.
                                    boxHandled = true;
                                }
                                break;
                            case externalTel:
                                try {
                                    // Calls are placed only where supported. ACTION_CALL dials
                                    // directly and needs the platform's CALL_PHONE permission; any
                                    // exception is logged and leaves boxHandled false.
                                    if (getReaderLibApplication().isPhoneCallLinkSupported()) {
                                        String phoneNo = selectedBox.url;
                                        if (!phoneNo.startsWith("tel:")) {
                                            phoneNo = "tel:" + phoneNo;
                                        }
                                        getReaderLibApplication().currentPage = getCurrentPageIndex();
                                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                                        callIntent.setData(Uri.parse(phoneNo));
                                        context.startActivity(callIntent);
                                        boxHandled = true;

                                        //analytics
                                        analyticsManager.trackEventLinkClickOnPrintPage(
                                                contentImagePage,
                                                currentIssueFeed,
                                                "Call",
                                                phoneNo
                                        );
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, "Could not open phone box", ex);
                                }
                                break;
                            case externalEmail:
                                try {
                                    getReaderLibApplication().currentPage = getCurrentPageIndex();
                                    // The address is trimmed and given a mailto: prefix so that
                                    // MailTo.parse can take the recipient from it.
                                    String mailTo = selectedBox.url.trim();
                                    if (!mailTo.toLowerCase().startsWith("mailto:")) {
                                        mailTo = "mailto:" + mailTo;
                                    }
                                    MailTo mt = MailTo.parse(mailTo);
                                    Intent emailIntent = getReaderLibApplication().createEmailIntent();
                                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                                    context.startActivity(getReaderLibApplication().createEmailChooserIntent(emailIntent));
                                    boxHandled = true;

                                    //analytics
                                    analyticsManager.trackEventLinkClickOnPrintPage(
                                            contentImagePage,
                                            currentIssueFeed,
                                            "Email",
                                            mailTo
                                    );
                                } catch (Exception ex) {
                                    Log.e(TAG, "Could not open email box", ex);
                                }
                                break;
                        }
                    }
                }
            }

            if (boxHandled) {
                return false;
            } else {
                //scroll Left/Right
                float screenWidth = getReaderLibApplication().GetAppCurrentDisplaySize().width;

                // Edge taps hide the bars; a middle tap shows them again below.
                if(readerActivityBase.topBar != null) readerActivityBase.topBar.setVisibility(View.INVISIBLE);
                if( ((ReaderActivityBase)readerActivityBase).bottomBar != null) ((ReaderActivityBase) readerActivityBase).bottomBar.setVisibility(View.INVISIBLE);


                if (e.getX() < screenWidth * 0.12f) {
                    // Ignored while an animation runs or at the first frame.
                    if (!isAnimating && !isZoomAnimating && getCurrentFrameIndex() - 1 >= 0) {
                        if (mode == OperatingMode.zoomed)
                            setMode(OperatingMode.fullPage);
                        // Starts a drag and moves it 11 pixels toward the target, for example from
                        // scroll 2160 to 2149, then locks drags through isZoomAnimating until
                        // computeScroll sees the frame settle.
                        onDragBegin(0f, 0f);
                        onDrag(11, 0);
                        isZoomAnimating = true;
                        scrollToFrame(getCurrentFrameIndex() - 1, (currentOrientationIsPortrait) ? 1200 : 1200);
                    }
                } else if (e.getX() > screenWidth * 0.88f) {
                    // Needs a next frame among the available pages; at the end, a preview issue
                    // starts the locked-pages flow.
                    if (!isAnimating && !isZoomAnimating && getCurrentFrameIndex() + 1 < getNoOfFrames_PageView(currentOrientationIsPortrait)) {
                        if (mode == OperatingMode.zoomed)
                            setMode(OperatingMode.fullPage);
                        onDragBegin(0f, 0f);
                        onDrag(-11, 0);
                        isZoomAnimating = true;
                        scrollToFrame(getCurrentFrameIndex() + 1, (currentOrientationIsPortrait) ? 1200 : 1200);
                    } else if(currentIssueFeed != null && currentIssueFeed.getIssueDcsm().isInPreviewMode()) {
                        userDidScrollToEndOfFreePages();
                    }
                } else {
                    readerActivityBase.showBars();
                }
            }

            return true;
        }
    }

    /**
     * onDown records the touch point for the highlight; fling animates panning only in zoomed
     * mode. Scrolling returns false because dragging is handled by ReaderGestureDetector.
     */
    private class PageViewGestureDetectorListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            touchPoint = new PointF(e.getX(), e.getY());
            postInvalidate();
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;

        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {

            // Animates on its own thread: 100 steps 5 ms apart toward half the fling velocity,
            // each step weighted by (cos(iπ/100) + 1) / 2, which falls from 1 toward 0. The
            // weights sum to about 50, so a fling of 2000 px/s moves about 500 pixels. A new drag
            // sets isDragging and stops the loop early. With no horizontal velocity the pan is
            // skipped entirely.
            new Thread(new Runnable() {
            @Override
            public void run() {
            if (mode == OperatingMode.zoomed) {
                isZooming = true;
                isAnimating = true;
                onDragBegin(0, 0);
                isDragging = false;
                int noOfSteps = 100;
                float distanceX = velocityX / 2;
                float distanceY = velocityY / 2;
                float stepX = distanceX / noOfSteps;
                float stepY = distanceY / noOfSteps;
                float xPos = 0;
                float yPos = 0;
                if (distanceX != 0) {
                    final Size displaySize = getReaderLibApplication().GetAppCurrentDisplaySize();
                    for (int i = 0; i < noOfSteps && !isDragging; i++) {
                        // cosine easing of the fling movement
                        float cos = (float) ((Math.cos(stepX * i * Math.PI / distanceX)) + 1) / 2;
                        xPos += stepX * cos;
                        yPos += stepY * cos;
                        synchronized (matrixValues) {
                        matrix.set(savedMatrix);
                        matrix.getValues(matrixValues);
                        float matrixScale = matrixValues[0];
                        float matrixTranslateX = matrixValues[2] + xPos;
                        float matrixTranslateY = matrixValues[5] + yPos;
                        // With scale s the content is s screen widths wide, so translateX must lie
                        // between width − width·s and 0; for width 1080 and s 2 that is from −1080
                        // to 0. The same bounds apply to height.
                        float minTranslateX = displaySize.width - displaySize.width * matrixScale;
                        float minTranslateY = displaySize.height - displaySize.height * matrixScale;
                        float maxTranslate = 0.0f;
                        if (matrixTranslateX < minTranslateX) {
                            matrixTranslateX = minTranslateX;
                        } else if (matrixTranslateX > maxTranslate) {
                            matrixTranslateX = maxTranslate;
                        }

                        if (matrixTranslateY < minTranslateY) {
                            matrixTranslateY = minTranslateY;
                        } else if (matrixTranslateY > maxTranslate) {
                            matrixTranslateY = maxTranslate;
                        }
                        matrixValues[2] = matrixTranslateX;
                        matrixValues[5] = matrixTranslateY;

                        matrix.setValues(matrixValues);
                        }
                        postInvalidate();
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                // Ends the fling as a drag so the mode's settle logic runs.
                onDragEnd(xPos, yPos);
                isZooming = false;
                isAnimating = false;
                postInvalidate();

                return;
            } else {
                isZooming = false;
                isAnimating = false;

                return;
            }
            }
            }).start();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press zooms the same way as a double tap on empty space.
            if (!isAnimating && !isZooming)
                zoomInWithAnimation(e.getX(), e.getY());
        }

    }

    /**
     * Ignored during edge-tap and zoom animations. Records the scroll and matrix baselines, stops
     * any running scroll and tears down inline video players.
     */
    @Override
    public void onDragBegin(float x, float y) {
        if(!isZoomAnimating) {
            isDragging = true;
            scrollOnBegin = getScrollX();
            synchronized (matrixValues) {
                savedMatrix.set(matrix);
            }
            mScroller.abortAnimation();
            clearVideoPlayer();
            destroyVideoPlayer();
            if (sharedVideoPlayers != null && sharedVideoPlayers.size() > 0) {
                for (com.bramelin.reader.media.video.VideoPlayer videoPlayer : sharedVideoPlayers) {
                    videoPlayer.getPlayer().getPlayerControl().pause();
                }
            }
        }
    }

    /**
     * scrollX when the drag began; full-page drags offset from it.
     */
    private int scrollOnBegin;

    /**
     * x and y are totals since the drag began, applied to the saved baselines. In full page,
     * moving right by x lowers scrollX, toward earlier frames. Zoomed drags pan the matrix and
     * clamp it.
     */
    @Override
    public void onDrag(float x, float y) {
        if(!isZoomAnimating) {
            isDragging = true;
            if (mode == OperatingMode.fullPage) {
                int scrollToX = scrollOnBegin + (int) (-x);
                scrollTo(scrollToX, 0);
            } else {
                synchronized (matrixValues) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(x, y);
                    CheckTranslate(matrix);
                }
            }
        }
    }

    /**
     * In full page, a release more than 10 pixels from the current frame's position moves one
     * frame in the drag direction, otherwise it snaps back. For example, at frame 2 with width
     * 1080, a release at 2100 is 60 away and left, so frame 1. During a zoom it snaps to the
     * current frame.
     */
    @Override
    public void onDragEnd(float x, float y) {
        if(!isZooming) {
            if (!isZoomAnimating && isDragging) {
                isDragging = false;
                if (mode == OperatingMode.fullPage) {
                    int screenWidth = getReaderLibApplication().GetAppCurrentDisplaySize().width;
                    int scroll = getScrollX();
                    int currentFrameIndex = getCurrentFrameIndex();
                    int currentFramePosition = screenWidth * currentFrameIndex;
                    int newFrameIndex = currentFrameIndex;
                    if (Math.abs(currentFramePosition - scroll) > 10) {
                        if (scroll < currentFramePosition) {
                            newFrameIndex = currentFrameIndex - 1;
                        } else {
                            newFrameIndex = currentFrameIndex + 1;
                        }
                    }
                    scrollToFrame(newFrameIndex, 0);
                } else {
                    postInvalidate();
                }
            }
        } else {
            scrollToFrame(getCurrentFrameIndex(), 0);
        }
    }

    /**
     * isZooming is set first so onDragEnd takes its snap-back branch; the matrix snapshot then
     * becomes the baseline for onZoom.
     */
    @Override
    public void onZoomBegin() {
        isZooming = true;
        Matrix matrix = this.matrix;
        Matrix matrixCopy = this.matrix;
        onDragEnd(2, 5);
        savedMatrix.set(this.matrix);
    }

    /**
     * scaleX is a factor relative to savedMatrix. minScale brings the total back to 1 and maxScale
     * to the zoom limit. For a saved scale of 1.5 and a limit of 2: minimum 0.667 and maximum
     * 1.333, so 1.2 gives 1.8, zoomed. A factor at or above the maximum is ignored and the matrix
     * stays as it was; at or below the minimum the mode switches to full page.
     */
    @Override
    public void onZoom(float scaleX, float scaleY, float midX, float midY) {
        isZooming = true;
        synchronized (matrixValues) {
        savedMatrix.getValues(matrixValues);
        float savedMatrixScale = matrixValues[0];
        final float minScale = 1.0f / savedMatrixScale;
        float newScale = scaleX;
        float maxScale = (currentOrientationIsPortrait ? zoomedPortraitPageScale : zoomedLandscapePageScale) / savedMatrixScale;
        if (newScale < maxScale) {
            if (newScale <= minScale) {
                setMode(OperatingMode.fullPage);
            } else {
                setMode(OperatingMode.zoomed);
                if (newScale > maxScale)
                    newScale = maxScale;
                matrix.set(savedMatrix);
                matrix.postScale(newScale, newScale, midX, midY);
                CheckTranslate(matrix);
            }
        }
        }

    }

    /**
     * Ending zoomed queues the frame's tiles at front priority with bitmap decoding. Ending at
     * full page snaps the scroll, preloads neighbouring frames and scrolls back to the frame
     * boundary.
     */
    @Override
    public void onZoomEnd(float x, float y) {
        isZooming = false;
        isDragging = false;
        if (mode == OperatingMode.zoomed) {
            prepareImageTilesZoomedForFrame_LoadThread(pageIndexToFrame(currentPageIndex, currentOrientationIsPortrait), 0);
            postInvalidate();
        } else {
            onDragEnd(0, 0);
            fullPagePreloadAround_LoadThread();
            postInvalidate();

            scrollToFrame(getCurrentFrameIndex(), 0);
        }
    }

    @Override
    public void onTouchEventHandled() {
        this.invalidate();
    }

    /**
     * Clamps translation so the scaled content still covers the screen, with the same bounds as
     * the fling. Values are read from aMatrix but written into the field matrix. Callers already
     * hold the lock, which Java allows to be taken again.
     */
    public void CheckTranslate(Matrix aMatrix) {
        Size displaySize = getReaderLibApplication().GetAppCurrentDisplaySize();
        synchronized (matrixValues) {
        aMatrix.getValues(matrixValues);
        float matrixScale = matrixValues[0];
        float matrixTranslateX = matrixValues[2];
        float matrixTranslateY = matrixValues[5];
        float minTranslateX = displaySize.width - displaySize.width * matrixScale;
        float minTranslateY = displaySize.height - displaySize.height * matrixScale;

        float maxTranslate = 0;

        if (matrixTranslateX < minTranslateX) {
            matrixTranslateX = minTranslateX;
        } else if (matrixTranslateX > maxTranslate) {
            matrixTranslateX = maxTranslate;
        }

        if (matrixTranslateY < minTranslateY) {
            matrixTranslateY = minTranslateY;
        } else if (matrixTranslateY > maxTranslate) {
            matrixTranslateY = maxTranslate;
        }
        matrixValues[2] = matrixTranslateX;
        matrixValues[5] = matrixTranslateY;

        matrix.setValues(matrixValues);
        }
    }

    public int getCurrentFrameIndex() {
        return pageIndexToFrame(currentPageIndex, currentOrientationIsPortrait);
    }

    /**
     * Reads the horizontal scale; zooming is uniform, so it stands for both axes.
     */
    private float getCurrentScale() {
        synchronized (matrixValues) {
            matrix.getValues(matrixValues);
            return matrixValues[0];
        }
    }

    /**
     * Starts only when zoomed or when the scroll rests exactly on a frame boundary, so it never
     * begins halfway through a page turn. Runs on its own thread and finishes on the UI thread
     * through post.
     */
    private void zoomInWithAnimation(final float midX, final float midY) {
        if (mode != OperatingMode.fullPage || (getScrollX() % getReaderLibApplication().GetAppCurrentDisplaySize().width == 0)) {
            isZooming = true;
            isAnimating = true;
            isZoomAnimating = true;
            Thread zoomingThread = new Thread(new Runnable() {
                public void run() {
                    int noOfSteps = 50;
                    float maxScale = zoomedPortraitPageScale;
                    if (currentOrientationIsPortrait == false)
                        maxScale = zoomedLandscapePageScale;
                    float scaleTo = 1.0f;
                    if (mode == OperatingMode.fullPage) {
                        scaleTo = maxScale;
                    }
                    // The step spreads the change in relative factor over 50 steps. From full page
                    // with a limit of 2 and scale 1: step 0.02, factors 1.02 up to 2.04, and
                    // onZoom ignores those at or above 2. Zooming out from 2 gives step −0.01, and
                    // once the factor reaches 0.5 the view drops to full page.
                    float scaleStep = ((scaleTo / getCurrentScale()) - 1.0f) / noOfSteps;
                    onZoomBegin();
                    float newScale = 1.0f;
                    for (int i = 0; i <= noOfSteps + 1; i++) {
                        newScale += scaleStep;
                        onZoom(newScale, newScale, midX, midY);
                        postInvalidate();
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }

                    try {
                        // A short pause before the final factor is applied; the flags are then
                        // cleared so filtered drawing and zoomed tiles resume.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                    }


                    onZoom(scaleTo, scaleTo, midX, midY);
                    isZooming = false;
                    isAnimating = false;
                    isZoomAnimating = false;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Back on the UI thread: end the zoom, take fresh baselines, then snap
                            // to the frame or end the drag so no gesture state remains.
                            onZoomEnd(0, 0);
                            onDragBegin(0, 0);
                            if (mode == OperatingMode.fullPage) {
                                scrollToFrame(getCurrentFrameIndex(), 0);
                            } else {
                                onDragEnd(0, 0);
                            }
                            postInvalidate();
                        }
                    });
                }
            });
            zoomingThread.start();
        }
    }

    public int getNoOfPages_PageView() {
        return numberOfAvailablePages();
    }

    public int getNoOfPages_ThumbBar() {
        return currentIssueFeed != null ? currentIssueFeed.getIssuePagesArrayWithPaidOnly().size() : 0;
    }

    public int getNoOfFrames_PageView(boolean forPortrait) {
        // The count is the last frame plus one. For 10 pages in landscape that is 6 frames: {0},
        // {1,2}, {3,4}, {5,6}, {7,8}, {9}.
        return pageIndexToFrame(indexOfLastAvailablePage(), forPortrait) + 1;
    }

    public int getNoOfFrames_ThumbBar(boolean forPortrait) {
        // Uses the paid-inclusive list, like the thumbnail bar and the seek bar.
        return pageIndexToFrame(currentIssueFeed.getIssuePagesArrayWithPaidOnly().size() - 1, forPortrait) + 1;
    }

    /**
     * Fills the caller's array, which needs at least two slots, with the frame's thumbnails in
     * paid-inclusive numbering; the second slot stays null for single-page frames. Returns false
     * and leaves both slots null when the frame is out of range.
     */
    @Override
    public boolean getThumbsForFrame(final int frameNo, boolean forPortrait, final ImageTile[] tiles) {
        boolean hasFrame = false;

        for (int i = 0; i < 2; i++) {
            tiles[i] = null;
        }

        int noOfPages = getNoOfPages_ThumbBar();
        int lastFrameNo = pageIndexToFrame(noOfPages - 1, forPortrait);
        if (frameNo >= 0 && frameNo <= lastFrameNo) {
            hasFrame = true;

            int[] pages = {frameNo};
            if (forPortrait == false) {
                pages = landscapeGetPagesForFrame(frameNo, getNoOfPages_ThumbBar());
            }

            for (int i = 0; i < pages.length; i++) {
                int pageNo = pages[i];
                ImageTile tileForPage = null;
                if (imageTilesThumbs.containsKey(pageNo)) {
                    tileForPage = imageTilesThumbs.get(pageNo);
                }
                // A missing thumbnail is created at priority 0 with bitmap decoding; one whose
                // data arrived without a bitmap is queued for decoding.
                if (tileForPage == null) {
                    tileForPage = prepareImageTileThumb(currentIssueFeed, pageNo, 0, true);
                } else if (tileForPage.IsContentLoaded() && !tileForPage.IsBitmapLoaded()) {
                    tileForPage.setLoadBitmapWithContent(true);
                    downloadTile_LoadThread(tileForPage, 0);
                }

                // Marks thumbnails of locked pages so the bar can show them differently.
                tileForPage.setForPaidOnlyPage(((ContentImagePage) currentIssueFeed.getIssuePagesArrayWithPaidOnly().get(pageNo)).isLocked());
                tiles[i] = tileForPage;
            }
        }

        return hasFrame;
    }

    /**
     * Thumbnail size comes from the bar, or the VarsBase defaults when the bar has none, fitted to
     * the original page's aspect ratio. A tile is created once per page number and then reused.
     */
    private ImageTile prepareImageTileThumb(ContentFeed issueFeed, int pageNo, int priority, boolean loadBitmapWithContent) {
        ImageTile imgTile;
        if (!imageTilesThumbs.containsKey(pageNo)) {
            ContentImagePage page = (ContentImagePage) issueFeed.getIssuePagesArrayWithPaidOnly().get(pageNo);
            Size thumbSize = (thumbnailBar != null && thumbnailBar.getThumbSize() != null) ? thumbnailBar.getThumbSize() :
                    new Size(VarsBase.PageView_ThumbnailBar_ImageWidth, VarsBase.PageView_ThumbnailBar_ImageHeight);
            ContentImageTile contentImageTile = page.getContentImageTileSize(MiscHelpers.GetAspectFitSize(page.getOriginalPageSize(), thumbSize));
            imgTile = new ImageTile(contentImageTile, null, pageNo, this, this);
            synchronized (imageTilesThumbs) {
                imageTilesThumbs.put(pageNo, imgTile);
            }
            imgTile.setLoadBitmapWithContent(loadBitmapWithContent);
            downloadTile_LoadThread(imgTile, priority);
        } else {
            imgTile = imageTilesThumbs.get(pageNo);
        }

        return imgTile;
    }


    @Override
    public void onLowMemory() {
        Log.e("MEMORY_USAGE", "########### onLowMemory ################################");
        removeNotNeededTiles(true);
        System.gc();
    }

    public void setPageViewStateChangedListener(PageView.OnPageViewStateChangeListener pageViewStateChangedListener) {
        this.pageViewStateChangedListener = pageViewStateChangedListener;
    }

    public PageView.OnPageViewStateChangeListener getPageViewStateChangedListener() {
        return pageViewStateChangedListener;
    }

    /**
     * A tile that also records orientation, mode, grid origin, permanent boxes and, for zoomed
     * tiles, the full-page tile it is placed within.
     */
    public class ImageTilePageView extends ImageTile implements IDownloadedContentLoader {
        public ArrayList<PermanentlyVisibleLinkBox> boxes;
        protected ImageTilePageView fullPageImageTile;
        protected Boolean isForPortrait;
        protected OperatingMode mode;
        protected int posX;
        protected int posY;

        public ImageTilePageView(ContentImageTile tile, Rect rect, ImageTile.ImageTileOnLoadedListener onLoadedListener,
                                 Boolean isForPortrait, OperatingMode mode, int pageNo, int posX, int posY) {
            // The base class gets a null rectangle; the real one is set below through setRect.
            super(tile, null, pageNo, onLoadedListener, PageView.this);
            this.isForPortrait = isForPortrait;
            this.mode = mode;
            setPageNo(pageNo);
            this.posX = posX;
            this.posY = posY;
            setTile(tile);
            setRect(rect);
        }

        public ImageTilePageView(ContentImageTile tile, ImageTile.ImageTileOnLoadedListener onLoadedListener, int pageNo) {
            super(tile, null, pageNo, onLoadedListener, PageView.this);
        }

        /**
         * preTranslate puts the tile offset inside any scale already in the matrix, while the
         * parent page's origin is added afterwards, unscaled. The lock is on the passed matrix,
         * which drawing shares as tileMatrix.
         */
        public void DrawOnCanvas(Canvas c, Paint paint, Matrix matrix) {
            synchronized (matrix) {
                matrix.preTranslate(getRect().left, getRect().top);
                if (fullPageImageTile != null) {
                    matrix.postTranslate(fullPageImageTile.getRect().left, fullPageImageTile.getRect().top);
                }
                c.drawBitmap(getBitmap(), matrix, paint);
            }
        }
    }

    /**
     * A link box with its rectangle precomputed in strip coordinates for drawing.
     */
    private class PermanentlyVisibleLinkBox {
        public BoxLink box;
        public Rect boxRect;
    }

    /**
     * Lets the host follow page changes and thumbnail-bar display.
     */
    public interface OnPageViewStateChangeListener {
        public abstract void onCurrentPageChanged(int pageIndex);
        public abstract void onThumbBarShow();
    }

    /**
     * Pauses and detaches each playing player, hides them all and empties the list; destroying is
     * done separately.
     */
    public void clearVideoPlayer() {
        if (sharedVideoPlayers != null) {
            com.bramelin.reader.media.video.VideoPlayer videoPlayer;
            Log.d(TAG, "clearVideo");
            for (Iterator<com.bramelin.reader.media.video.VideoPlayer> i = sharedVideoPlayers.iterator(); i.hasNext(); ) {
                videoPlayer = i.next();
                videoPlayer.hideProgressBar();
                if (videoPlayer.getPlayer() != null && videoPlayer.getPlayer().getPlayerControl().isPlaying()) {
                    videoPlayer.getPlayer().removeListener(videoPlayer);
                    videoPlayer.getPlayer().getPlayerControl().pause();
                }
                videoPlayer.onPause();
                videoPlayer.hideOutOfScreen();
            }
            sharedVideoPlayers.clear();
        }
    }

    /**
     * Calls onDestroy on each player still in the list.
     */
    public void destroyVideoPlayer() {
        if (sharedVideoPlayers != null) {
            com.bramelin.reader.media.video.VideoPlayer videoPlayer;
            Log.d(TAG, "destroyVideo");
            for (Iterator<com.bramelin.reader.media.video.VideoPlayer> i = sharedVideoPlayers.iterator(); i.hasNext(); ) {
                videoPlayer = i.next();
                videoPlayer.onDestroy();
            }
        }
    }

    public List<com.bramelin.reader.media.video.VideoPlayer> getVideoPlayer(){
        return sharedVideoPlayers;
    }

    /**
     * Gathers links from every page of the current frame, looked up in the available-page list.
     */
    public ArrayList<BoxLink> getBoxsForCurrentPage() {
        int[] pages = getPagesNoForFrameNo(getCurrentFrameIndex(), currentOrientationIsPortrait);
        ArrayList<BoxLink> boxs = new ArrayList<BoxLink>();

        for (int page : pages) {
            // Only checks that the available list is not empty; the frame's page indices are then
            // used directly.
            if (currentIssueFeed.getIssuePagesArray_AvailableOnly().size() > 0) {
                ContentImagePage contentImagePage = (ContentImagePage) currentIssueFeed.getIssuePagesArray_AvailableOnly().get(page);
                if (contentImagePage != null) {
                    ArrayList<BoxLink> boxLinks = contentImagePage.getBoxLinks();
                    if (boxLinks != null) {
                        boxs.addAll(boxLinks);
                    }
                }
            }
        }
        return boxs;
    }


    /**
     * Starts the biggest autoplay video box (mp4) on the current screen, or, when there is
     * none, the biggest autoplay audio box, unless the shared audio player is already playing.
     */
    protected void handleAutoplayAudioAndVideoBoxes() {
        if (currentIssueFeed != null) {
            int[] pages = getPagesNoForFrameNo(getCurrentFrameIndex(), currentOrientationIsPortrait);
            BoxLink biggestVideoLink = null;
            BoxLink biggestAudioLink = null;
            for (int pageNo : pages) {
                ImageTilePageView imageTilePage = getLoadedFullImageTile(pageNo, currentOrientationIsPortrait);
                if (currentIssueFeed != null && numberOfAvailablePages() > pageNo) {
                    ContentImagePage contentImagePage = (ContentImagePage) currentIssueFeed.getIssuePagesArray_AvailableOnly().get(pageNo);
                    if (imageTilePage != null && contentImagePage != null) {
                        ArrayList<BoxLink> boxLinks = contentImagePage.getBoxLinks();
                        if (boxLinks != null) {
                            for (BoxLink box : boxLinks) {
                                // Only autoplay boxes of single-tap types count; the largest is
                                // chosen by BoxLink.compareTo, separately for mp4 video and for
                                // audio.
                                if (BoxLink.IsSingleTapBoxType(box.getBoxContentType()) && box.autoplay == 1) {
                                    if (box.getBoxContentType() == ContentType.externalVideo && box.url.endsWith(".mp4")) {
                                        if (biggestVideoLink == null) {
                                            biggestVideoLink = box;
                                        } else {
                                            if (box.compareTo(biggestVideoLink) > 0) {
                                                biggestVideoLink = box;
                                            }
                                        }
                                    }
                                    if (box.getBoxContentType() == ContentType.externalAudio) {
                                        if (biggestAudioLink == null) {
                                            biggestAudioLink = box;
                                        } else {
                                            if (box.compareTo(biggestAudioLink) > 0) {
                                                biggestAudioLink = box;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The flag is reassigned after each page's pass, using that pass's page
                    // number.
                    if (biggestVideoLink != null) {
                        if (pageNumberForRightPageOnCurrentScreen() == pageNo) {
                            biggestVideoLink.isLeftPage = false;
                        } else {
                            biggestVideoLink.isLeftPage = true;
                        }
                    }
                }
            }
            // Video autoplays only when the shared audio player exists and is idle; audio
            // autoplays only when no autoplay video was found.
            if (biggestVideoLink != null && getReaderLibApplication().sharedAudioPlayerView != null &&
                    getReaderLibApplication().sharedAudioPlayerView.isPlaying() == false) {
                ( (PageViewBase)context).readerLibApplication.currentBox = biggestVideoLink;
                (( PageViewBase)context).readerLibApplication.isPlay = true;
                playMp4VideoInBox(biggestVideoLink);
            }
            if (biggestAudioLink != null && biggestVideoLink == null && getReaderLibApplication().sharedAudioPlayerView != null && getReaderLibApplication().sharedAudioPlayerView.isPlaying() == false) {
                ContentAudio contentAudioToPlay = currentIssueFeed.getIssueDcsm().getContentExternalAudio(biggestAudioLink.url);
                readerActivityBase.PlayContentAudio(contentAudioToPlay);
            }
        }

    }


    /**
     * Returns null when mp4 playback is disabled or creation fails. A player whose box rectangle
     * equals this box's is reused; otherwise a new one is created at the device rectangle that
     * playMp4VideoInBox stored on the box, and it is attached to the activity.
     */
    public com.bramelin.reader.media.video.VideoPlayer InitVideoPlayer(BoxLink box) {
        if(VarsBase.enableMp4Video) {
            try {
                com.bramelin.reader.media.video.VideoPlayer player = null;

                if (sharedVideoPlayers != null && sharedVideoPlayers.size() > 0) {
                    for (Iterator<com.bramelin.reader.media.video.VideoPlayer> i = sharedVideoPlayers.iterator(); i.hasNext(); ) {
                        player = i.next();
                        if (player.box.rect.equals(box.rect)) {
                            return player;
                        }
                    }
                }

                player = new com.bramelin.reader.media.video.VideoPlayer(3, "Box", box.url, (PageViewBase) context);
                player.AddVideoViewToContainer(box.getDeviceRect());
                player.AddToActivity((PageViewBase)context);
                sharedVideoPlayers.add(player);
                return player;
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Runs on each draw and moves every windowed player's surface to its box's current screen
     * rectangle. In landscape, boxes not listed on the current page's box list are shifted half a
     * screen width to the right.
     */
    public void updateVideoPlayerPosition() {
        Log.d(TAG, "Update player position");
        if (sharedVideoPlayers != null && sharedVideoPlayers.size() > 0) {
            for (com.bramelin.reader.media.video.VideoPlayer video : sharedVideoPlayers) {
                if (!video.isFullscreen()) {
                    RectF r = getBoxCoordinatesInPageView(currentPageIndex, video.box);
                    ContentImagePage contentImagePage = (ContentImagePage) currentIssueFeed.getIssuePagesArray_AvailableOnly().get(currentPageIndex);
                    video.layoutParams.topMargin = (int) r.top;
                    if (getCurrentOrientationIsPortrait() || contentImagePage.getBoxLinks().contains(video.box)) {
                        video.layoutParams.leftMargin = (int) r.left;
                    } else {
                        video.layoutParams.leftMargin = (int) r.left + getReaderLibApplication().GetAppCurrentDisplaySize().width / 2;
                    }
                    video.layoutParams.width = (int) r.width();
                    video.layoutParams.height = (int) r.height();
                    video.containerLayout.updateViewLayout(video.surfaceView, video.layoutParams);
                    video.containerLayout.invalidate();
                }


            }
        }
    }

    /**
     * Posted to the UI thread. In landscape, a box from the other page of the spread is shifted
     * half a screen width, scaled by the zoom; for right-page boxes the left page's offset, also
     * scaled, is taken off again. A player that is already playing resumes; otherwise it is
     * prepared. Both then seek to the application's stored position.
     */
    public void playMp4VideoInBox(final BoxLink box) {
        if(VarsBase.enableMp4Video) {
            this.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "playMP4VideoInBox");
                    com.bramelin.reader.media.video.VideoPlayer videoPlayer = null;
                    RectF r = getBoxCoordinatesInPageView(currentPageIndex, box);
                    ContentImagePage contentImagePage = (ContentImagePage) currentIssueFeed.getIssuePagesArray_AvailableOnly().get(currentPageIndex);
                    if (getCurrentScale() > 1.0f) {
                    }
                    if (!getCurrentOrientationIsPortrait() && !contentImagePage.getBoxLinks().contains(box)) {
                        r.left = (int) r.left + getReaderLibApplication().GetAppCurrentDisplaySize().width / 2 * getCurrentScale();
                        r.right = (int) r.right + getReaderLibApplication().GetAppCurrentDisplaySize().width / 2 * getCurrentScale();
                        if (!box.isLeftPage) {
                            int leftOffset = leftOffsetForForPageNumber(currentIssueFeed, pageNumberForLeftPageOnCurrentScreen(), false);
                            leftOffset *= getCurrentScale();
                            r.left -= leftOffset;
                            r.right -= leftOffset;
                        }
                    }
                    box.setDeviceRect(r);
                    videoPlayer = InitVideoPlayer(box);

                    if (videoPlayer != null) {
                        if (videoPlayer.getPlayer() != null && videoPlayer.getPlayer().getPlayerControl().isPlaying()) {
                            videoPlayer.onResume();
                            videoPlayer.getPlayer().getPlayerControl().start();
                        } else {
                            videoPlayer.pageNo = getCurrentPageIndex();
                            videoPlayer.box = box;
                            videoPlayer.preparePlayer();
                            sharedVideoPlayers.get(sharedVideoPlayers.indexOf(videoPlayer)).onResume();
                        }
                        videoPlayer.getPlayer().seekTo(getReaderLibApplication().currentVideoPosition);
                    }
                }
            });
        }
    }


    /**
     * Resolves the clicked box to its content: audio, video, article, or for an image the article
     * named by its articleUrl. It then loads that content's enclosing feeds with this view as
     * listener. Other kinds, or a failed JSON lookup, leave the content null.
     */
    private void trackEventLinkClick(BoxLink box) {
        boxLinkWaitingToTrack = box;
        contentOfLinkWaitingForEnclosingFeedsToTrack = null;
        switch (boxLinkWaitingToTrack.getBoxContentType()) {
            case externalAudio:
                contentOfLinkWaitingForEnclosingFeedsToTrack = currentIssueFeed.getIssueDcsm().getContentExternalAudio(boxLinkWaitingToTrack.url);
                break;
            case externalVideo:
                contentOfLinkWaitingForEnclosingFeedsToTrack = currentIssueFeed.getIssueDcsm().getContentExternalVideo(boxLinkWaitingToTrack.url);
                break;
            case article:
                contentOfLinkWaitingForEnclosingFeedsToTrack = currentIssueFeed.getIssueDcsm().getContentArticle(box.url);
                break;
            case image:
                ContentImage contentImage = currentIssueFeed.getIssueDcsm().getContentImage(boxLinkWaitingToTrack.url);
                JSONObject extraData = contentImage.getExtraData();
                try {
                    String articleUrl = extraData.getString("articleUrl");
                    contentOfLinkWaitingForEnclosingFeedsToTrack = currentIssueFeed.getIssueDcsm().getContentArticle(articleUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        getContentsOnTheWayToRootLoader().loadEnclosingContentsUpToRootForDisplayContent(contentOfLinkWaitingForEnclosingFeedsToTrack, this);
    }

    @Override
    public void onContentLoaded(IContent content) {
        // Compared by identity, so only the load started by the latest click is tracked. Article
        // and gallery events clear the pending content; audio and video leave it in place.
        if (content == contentOfLinkWaitingForEnclosingFeedsToTrack) {
            ContentImagePage contentImagePage = currentIssueFeed.contentImageForPage(currentPageIndex);
            AnalyticsManager analyticsManager = ReaderLibApplicationBase.getInstance().analyticsManager;
            switch (boxLinkWaitingToTrack.getBoxContentType()) {
                case externalAudio:
                    ContentAudio audioToPlay = currentIssueFeed.getIssueDcsm().getContentExternalAudio(boxLinkWaitingToTrack.url);
                    analyticsManager.trackEventLinkClickOnPrintPage(
                            contentImagePage,
                            currentIssueFeed,
                            "Audio",
                            audioToPlay.contentPath(audioToPlay.getTitle(), "Audio")
                    );
                    break;
                case externalVideo:
                    ContentVideo videoToPlay = currentIssueFeed.getIssueDcsm().getContentExternalVideo(boxLinkWaitingToTrack.url);
                    analyticsManager.trackEventLinkClickOnPrintPage(
                            contentImagePage,
                            currentIssueFeed,
                            "Video",
                            videoToPlay.contentPath(videoToPlay.getTitle(), "Video")
                    );
                    break;
                case article:
                    analyticsManager.trackEventLinkClickOnPrintPage(
                            contentImagePage,
                            currentIssueFeed,
                            "Article",
                            contentOfLinkWaitingForEnclosingFeedsToTrack.contentPath()
                    );
                    contentOfLinkWaitingForEnclosingFeedsToTrack = null;
                    break;
                case image:
                    ContentArticle article = (ContentArticle)contentOfLinkWaitingForEnclosingFeedsToTrack;
                    Gallery gallery = article.getGallery();
                    String imageName = gallery.imageNameForURL(boxLinkWaitingToTrack.url);
                    analyticsManager.trackEventLinkClickOnPrintPage(
                            contentImagePage,
                            currentIssueFeed,
                            "Gallery",
                            contentOfLinkWaitingForEnclosingFeedsToTrack.contentPath(contentOfLinkWaitingForEnclosingFeedsToTrack.getTitle() + "/" + imageName, "Gallery")
                    );
                    contentOfLinkWaitingForEnclosingFeedsToTrack = null;
                    break;
            }
        }
    }

    @Override
    public void onDownloadError(IContent content, Exception ex) {
        // Load errors are only logged, so the pending click is never tracked.
        if (ex != null)
            Log.d(TAG, "Error: " + ex.getMessage());
    }

    /**
     * Created on first use and then reused for every click.
     */
    private ContentsOnTheWayToRootLoader getContentsOnTheWayToRootLoader() {
        if (contentsOnTheWayToRootLoader == null) {
            contentsOnTheWayToRootLoader = new ContentsOnTheWayToRootLoader();
        }
        return contentsOnTheWayToRootLoader;
    }

}
