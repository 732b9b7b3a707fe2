package com.bramelin.reader.pageview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.lib.pdf.PDFHelper;
import com.bramelin.reader.ui.parts.IOnLowMemoryHandler;
import com.bramelin.reader.ui.parts.ImageTile;

import java.util.ArrayList;

/**
 * One frame of the print-page pager: the rendered page, or in landscape the spread of two pages,
 * fitted into the view. It zooms by pinch or double tap and pans while zoomed; the pager only
 * pages once the zoomed page is panned to its edge. Taps are hit-tested against the page's link
 * boxes through PDFHelper: a single tap runs a single-tap box or shows the bars, a double tap runs
 * a double-tap box or toggles zoom. Icons of visible audio and video boxes are drawn over the page.
 * <p>
 * Geometry handed to PDFHelper: "global" maps the fitted image at zoom 1 to the screen (its scale
 * is the zoom, its translation the image's top-left on screen), oW/oH are a page's size at zoom 1
 * and moveForLand is a page's offset from the image's left edge (the right page of a spread).
 */
public class PDFView extends ImageView implements ImageTile.ImageTileOnLoadedListener, IOnLowMemoryHandler {

    static final String TAG = PDFView.class.getSimpleName();
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private PDFHelper pdfHelper;
    private ProgressBar progressBar;
    /**
     * Page index of the left (or only) page in this view.
     */
    private int currentPage = -1;
    private boolean autoPlayPending = false;

    /**
     * User zoom and pan, in view coordinates, applied after the fit.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix baseMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final Matrix iconMatrix = new Matrix();
    /**
     * The "global" matrix onDraw hands to PDFHelper.drawBoxs, reused on every frame.
     */
    private final Matrix drawGlobal = new Matrix();
    private final RectF fittedRect = new RectF();
    private final RectF pageRect = new RectF();
    private final float[] matrixValues = new float[9];
    private final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PDFView(Context context) {
        super(context);
        init(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new TapListener());
    }

    public void setPdfHelper(PDFHelper pdfHelper) {
        this.pdfHelper = pdfHelper;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * A new rendering starts unzoomed. Autoplay asked for before the page was drawn runs now.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetLayout();
    }

    private void resetLayout() {
        zoomMatrix.reset();
        updateBaseMatrix();
        runPendingAutoPlay();
    }

    private void runPendingAutoPlay() {
        if (autoPlayPending && getDrawable() != null && getWidth() > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Only while this is still the page on screen.
                    if (pdfHelper.getCurrentPage() == currentPage) {
                        runAutoPlayBoxs();
                    } else {
                        autoPlayPending = false;
                    }
                }
            });
        }
    }

    /**
     * Fits the bitmap into the view, centred, keeping its aspect ratio.
     */
    private void updateBaseMatrix() {
        Drawable d = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (d == null || viewWidth == 0 || viewHeight == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float scale = Math.min((float) viewWidth / d.getIntrinsicWidth(), (float) viewHeight / d.getIntrinsicHeight());
        float dx = (viewWidth - d.getIntrinsicWidth() * scale) / 2;
        float dy = (viewHeight - d.getIntrinsicHeight() * scale) / 2;
        baseMatrix.setScale(scale, scale);
        baseMatrix.postTranslate(dx, dy);
        fittedRect.set(dx, dy, dx + d.getIntrinsicWidth() * scale, dy + d.getIntrinsicHeight() * scale);
        applyMatrix();
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
        invalidate();
    }

    private float getScale() {
        zoomMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    private boolean isZoomed() {
        return getScale() > 1.01f;
    }

    /**
     * Keeps the zoomed view covering the screen: with scale s the translation stays between
     * size * (1 - s) and 0 on each axis.
     */
    private void checkTranslate() {
        zoomMatrix.getValues(matrixValues);
        float scale = matrixValues[Matrix.MSCALE_X];
        float minX = getWidth() - getWidth() * scale;
        float minY = getHeight() - getHeight() * scale;
        matrixValues[Matrix.MTRANS_X] = Math.min(0, Math.max(minX, matrixValues[Matrix.MTRANS_X]));
        matrixValues[Matrix.MTRANS_Y] = Math.min(0, Math.max(minY, matrixValues[Matrix.MTRANS_Y]));
        zoomMatrix.setValues(matrixValues);
    }

    /**
     * While zoomed and not at the edge in that direction, the page pans instead of the pager.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isZoomed()) {
            return false;
        }
        zoomMatrix.getValues(matrixValues);
        float minX = getWidth() - getWidth() * matrixValues[Matrix.MSCALE_X];
        return direction < 0 ? matrixValues[Matrix.MTRANS_X] < -1 : matrixValues[Matrix.MTRANS_X] > minX + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            // A pinch belongs to the page, not to the pager.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        float current = getScale();
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale));
        zoomMatrix.postScale(newScale / current, newScale / current, focusX, focusY);
        if (newScale == 1f) {
            zoomMatrix.reset();
        }
        checkTranslate();
        applyMatrix();
    }

    /**
     * Inline videos are placed for the unmoved page, so they are stopped when the page moves.
     */
    private void stopVideos(float x, float y) {
        if (pdfHelper != null) {
            pdfHelper.moveVideoPosition(x, y);
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            stopVideos(detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (isZoomed() && !scaleDetector.isInProgress()) {
                stopVideos(distanceX, distanceY);
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                checkTranslate();
                applyMatrix();
                return true;
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (pdfHelper == null || getDrawable() == null || currentPage < 0) {
                return false;
            }
            int[] index = new int[1];
            BoxLink box = findBox(e.getX(), e.getY(), true, index);
            if (box != null) {
                pdfHelper.runningBoxEvent(box, index[0]);
            } else {
                pdfHelper.showAndHideBars();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (pdfHelper == null || getDrawable() == null || currentPage < 0) {
                return false;
            }
            BoxLink box = findBox(e.getX(), e.getY(), false, new int[1]);
            if (box != null) {
                pdfHelper.runDoubleTapEvent(e.getX(), e.getY(), box);
            } else {
                stopVideos(e.getX(), e.getY());
                zoomTo(isZoomed() ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
            }
            return true;
        }
    }

    /**
     * Page indexes shown here: the page, or both pages of an inner landscape spread (not the
     * first or last page), matching how PDFWorker renders the frame.
     */
    private int[] getPages(boolean spread) {
        if (spread) {
            return new int[]{currentPage, currentPage + 1};
        }
        return new int[]{currentPage};
    }

    private boolean isSpread() {
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        return pdfHelper.getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE
                && app.currentSelectedIssue != null
                && currentPage > 0
                && currentPage < app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1;
    }

    /**
     * Where page pageNo is drawn at zoom 1, in view coordinates. In a spread each page is fitted
     * into its half, against the spine and centred vertically, as PDFWorker renders it.
     */
    private void setPageRect(int pageNo, boolean spread) {
        if (!spread) {
            pageRect.set(fittedRect);
            return;
        }
        float half = fittedRect.width() / 2;
        float pageWidth = pdfHelper.getWidthForPage(pageNo);
        float pageHeight = pdfHelper.getHeightForPage(pageNo);
        float width = half;
        float height = fittedRect.height();
        if (pageWidth > 0 && pageHeight > 0) {
            width = Math.min(half, fittedRect.height() * pageWidth / pageHeight);
            height = width * pageHeight / pageWidth;
        }
        float left = pageNo == currentPage ? fittedRect.left + half - width : fittedRect.centerX();
        float top = fittedRect.top + (fittedRect.height() - height) / 2;
        pageRect.set(left, top, left + width, top + height);
    }

    /**
     * Maps the fitted image at zoom 1 to coordinates of the activity content, where the inline
     * video overlay lives. offset receives the view's position in that content.
     */
    private Matrix getContentMatrix(float[] offset) {
        int[] viewLocation = new int[2];
        int[] contentLocation = new int[2];
        getLocationInWindow(viewLocation);
        View content = getRootView().findViewById(android.R.id.content);
        if (content != null) {
            content.getLocationInWindow(contentLocation);
        }
        offset[0] = viewLocation[0] - contentLocation[0];
        offset[1] = viewLocation[1] - contentLocation[1];
        Matrix global = new Matrix();
        global.setTranslate(fittedRect.left, fittedRect.top);
        global.postConcat(zoomMatrix);
        global.postTranslate(offset[0], offset[1]);
        return global;
    }

    /**
     * Hit-tests the pages of this view. The found box gets its rect in content coordinates, which
     * is where an inline video for it is placed. pageIndex[0] receives the box's page.
     */
    private BoxLink findBox(float x, float y, boolean singleTap, int[] pageIndex) {
        float[] offset = new float[2];
        Matrix global = getContentMatrix(offset);
        float scale = getScale();
        boolean spread = isSpread();
        for (int pageNo : getPages(spread)) {
            setPageRect(pageNo, spread);
            BoxLink box = pdfHelper.getBoxForPosition(x + offset[0], y + offset[1], scale,
                    pageRect.width(), fittedRect.height(), pageRect.left - fittedRect.left,
                    pageNo, global, pageNo == currentPage, singleTap);
            if (box != null) {
                pageIndex[0] = pageNo;
                return box;
            }
        }
        return null;
    }

    /**
     * Runs the page's autoplay boxes, and puts back a video that was playing in its box (not full
     * screen) before the activity was recreated. Until the page is drawn and laid out this is
     * only remembered, and runs once it is.
     */
    public void runAutoPlayBoxs() {
        if (pdfHelper == null || currentPage < 0) {
            return;
        }
        if (getDrawable() == null || getWidth() == 0 || fittedRect.isEmpty()) {
            autoPlayPending = true;
            return;
        }
        autoPlayPending = false;
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        float[] offset = new float[2];
        Matrix global = getContentMatrix(offset);
        boolean spread = isSpread();
        for (int pageNo : getPages(spread)) {
            setPageRect(pageNo, spread);
            float moveForLand = pageRect.left - fittedRect.left;
            // getBoxForAutoPlay halves the width itself on spreads.
            float width = spread ? pageRect.width() * 2 : pageRect.width();
            ArrayList<BoxLink> boxes = pdfHelper.getBoxForAutoPlay(pageNo, moveForLand, pageNo == currentPage,
                    fittedRect.height(), width, global);
            if (boxes != null) {
                for (BoxLink box : boxes) {
                    box.autoplayExecuted = true;
                    pdfHelper.runningBoxEvent(box, pageNo);
                }
            }
            if (app.isPlay && !app.isFullscreen) {
                BoxLink lastBox = pdfHelper.getBoxForLastPlay(pageNo, moveForLand * getScale(),
                        fittedRect.height(), pageRect.width(), global);
                if (lastBox != null) {
                    pdfHelper.playMp4VideoInBox(lastBox, pageNo);
                }
            }
        }
    }

    /**
     * Draws the play icons of visible audio and video boxes over each page.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pdfHelper == null || getDrawable() == null || fittedRect.isEmpty() || currentPage < 0) {
            return;
        }
        float scale = getScale();
        boolean spread = isSpread();
        for (int pageNo : getPages(spread)) {
            setPageRect(pageNo, spread);
            drawGlobal.setTranslate(fittedRect.left, pageRect.top);
            drawGlobal.postConcat(zoomMatrix);
            pdfHelper.drawBoxs(canvas, iconPaint, iconMatrix, pageNo, drawGlobal, scale,
                    pageRect.width(), pageRect.height(), (pageRect.left - fittedRect.left) * scale);
        }
    }

    /**
     * Thumbnail tiles of the thumbnail bar report here; a loaded one is shown by redrawing the
     * bar. A tile that ran out of memory frees memory.
     */
    @Override
    public void ImageTileLoaded(ImageTile imageTile, boolean loaded, Exception e) {
        if (loaded) {
            View thumbnailBar = getRootView().findViewById(R.string.pageViewThumbnailBarId);
            if (thumbnailBar != null) {
                thumbnailBar.postInvalidate();
            }
        } else if (e != null && e.getCause() instanceof OutOfMemoryError) {
            onLowMemory();
        }
    }

    /**
     * Drops pager pages beyond the ones kept around the current page. May be called from a
     * loader thread, so the views are changed on the UI thread.
     */
    @Override
    public void onLowMemory() {
        post(new Runnable() {
            @Override
            public void run() {
                if (pdfHelper != null) {
                    pdfHelper.removeNotUsedView();
                }
                System.gc();
            }
        });
    }
}
