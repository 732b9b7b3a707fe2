/*
 * Shows the images of an article's gallery as full-screen pages on top of PageView, with one
 * gallery element per page and one page per frame, so page and frame indices are the same in both
 * orientations. Init stores the article and its gallery, and the first redraw is requested only
 * once the gallery is set and onLayout has run, in whichever order these happen. The prev and next
 * buttons call moveToPrevPage or moveToNextPage, which scroll to the neighbouring frame.
 * setCurrentPageIndex refreshes the caption, the button visibility, the "n / m" counter and
 * analytics for the element shown. The page count and the images both come from
 * getGalleryElementsWithoutThumbs(), so they stay in step.
 */
package com.bramelin.reader.ui.parts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.reader.application.GalleryActivityBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.Gallery;
import com.bramelin.reader.lib.model.GalleryElement;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.pageview.PageView;

import java.util.ArrayList;

/**
 * The two downloaded-content callbacks below only forward to PageView.
 */
public final class GalleryView extends PageView implements IDownloadedContentLoader, ImageTile.ImageTileOnLoadedListener {
    public Content enclosingContent;
    public Gallery mGallery;
    /**
     * Together these flags gate InitContent: content is marked initialised once, and only after
     * both layout and a gallery are present.
     */
    private boolean isContentInited = false;
    private boolean isLayoutReady = false;
    private TextView counter;
    private GalleryCaptionView captionView;
    private GalleryActivityBase galleryActivityBase;

    private static final String TAG = GalleryView.class.getSimpleName();

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.BLACK);
    }

    public void SetBottomBar(GalleryCaptionView bottomCaptionBar) {
        captionView = bottomCaptionBar;
    }

    /**
     * Wires close, prev and next on a plain top bar, and skips any button that is not found. Close
     * finishes the hosting context, so that context must be an Activity.
     */
    @Override
    public void SetTopBar(ViewGroup topBar) {
        ImageButton closeButton = (ImageButton) topBar.findViewById(R.string.galleryTopBar_ButtonCloseId);
        if (closeButton != null) {
            closeButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ((Activity) getContext()).finish();
                }
            });
        }

        prev = (ImageButton) topBar.findViewById(R.string.galleryTopBar_ButtonPrevId);
        if (prev != null) {
            prev.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GalleryView.this.moveToPrevPage();
                    // In this bar, moving also re-shows the bars, while the Toolbar variant only
                    // asks for a redraw.
                    readerActivityBase.showBars();
                }
            });
        }
        next = (ImageButton) topBar.findViewById(R.string.galleryTopBar_ButtonNextId);
        if (next != null) {
            next.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GalleryView.this.moveToNextPage();
                    readerActivityBase.showBars();
                }
            });
        }
    }

    /**
     * Goes one page forward after switching to full-page mode, passing 1200 as scrollToFrame's
     * second argument. On the last available page it does nothing. Because frames equal pages
     * here, newIndex is used directly as the frame index.
     */
    public void moveToNextPage() {
        if (currentPageIndex < indexOfLastAvailablePage()) {
            int newIndex = currentPageIndex + 1;
            setMode(OperatingMode.fullPage);
            if (currentOrientationIsPortrait) {
            }
            scrollToFrame(newIndex, 1200);
        }
    }

    /**
     * Only this overload picks up the counter TextView; otherwise counter stays null and
     * setCounter does nothing.
     */
    public void SetTopBar(Toolbar toolBar) {
        counter = (TextView) toolBar.findViewById(R.id.drawer_gallery_counter);
        prev = (ImageButton) toolBar.findViewById(R.id.drawer_gallery_left);
        if (prev != null) {
            prev.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GalleryView.this.moveToPrevPage();
                    postInvalidate();
                }
            });
        }
        next = (ImageButton) toolBar.findViewById(R.id.drawer_gallery_right);
        if (next != null) {
            next.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GalleryView.this.moveToNextPage();
                    postInvalidate();
                }
            });
        }
    }

    /**
     * Shows a 1-based position over the total: currentPageIndex 0 with a last available index of 4
     * gives "1 / 5".
     */
    public void setCounter() {
        if (counter != null) {
            int max = indexOfLastAvailablePage() + 1;
            int current = currentPageIndex + 1;
            String counterTxt = current + " / " + max;
            counter.setText(counterTxt);
        }
    }

    /**
     * Mirror of moveToNextPage; on the first page (index 0) nothing happens.
     */
    public void moveToPrevPage() {

        if (currentPageIndex > 0) {
            int newIndex = currentPageIndex - 1;
            setMode(OperatingMode.fullPage);
            if (currentOrientationIsPortrait) {
            }
            scrollToFrame(newIndex, 1200);
        }

    }


    /**
     * Passes PageView's context field to super.Init, stores the article and its gallery, then
     * tries InitContent. If layout has not happened yet, onLayout repeats the attempt.
     */
    public void Init(ContentArticle contentArticle, int currentItemIndex) {
        super.Init(context);
        enclosingContent = contentArticle;
        mGallery = contentArticle.getGallery();

        InitContent();
    }

    private void InitContent() {
        if (!isContentInited && isLayoutReady && mGallery != null) {
            isContentInited = true;
            postInvalidate();
        }
    }

    /**
     * Only records that layout happened and retries InitContent, so a gallery given before the
     * first layout is picked up here.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        isLayoutReady = true;
        InitContent();
    }

    /**
     * Only replaces the gallery; unlike Init, it does not call InitContent.
     */
    public void setGallery(Gallery mGallery) {
        this.mGallery = mGallery;
    }

    /**
     * Refreshes everything tied to the shown item: the caption, the prev/next buttons, the counter
     * and analytics. The element and the page count both come from
     * getGalleryElementsWithoutThumbs().
     */
    public void setCurrentItemIndex(int currentItemIndex) {

        // An index outside the element list throws, and the cast expects every element to be a
        // GalleryElement.
        GalleryElement element = (GalleryElement) mGallery.getGalleryElementsWithoutThumbs().get(currentItemIndex);
        if (captionView != null) {
            String name = element.getName();
            captionView.setName(name);
            String caption = element.getCaption();
            captionView.setCaption(caption);
            // The caption bar shows only when the name and the caption are both non-empty. For
            // example, a name with a null caption hides it, and INVISIBLE keeps its space in the
            // layout.
            Boolean visible = (name != null && caption != null && name.length() > 0 && caption.length() > 0);
            captionView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        if (next != null) {
            // On the last item the next button is hidden. In every other case it is made
            // visible.
            if (currentItemIndex == indexOfLastAvailablePage()) {
                next.setVisibility(View.INVISIBLE);
            } else {
                next.setVisibility(View.VISIBLE);
            }
        }

        if (prev != null) {
            // On the first item the prev button is hidden. In every other case it is made
            // visible.
            if (currentItemIndex == 0) {
                prev.setVisibility(View.INVISIBLE);
            } else {
                prev.setVisibility(View.VISIBLE);
            }
        }

        setCounter();

        // analytics
        ReaderLibApplicationBase.getInstance().analyticsManager.trackGalleryPageView(mGallery, currentItemIndex, enclosingContent);
    }

    public void SetActivity(GalleryActivityBase galleryActivityBase) {
        this.galleryActivityBase = galleryActivityBase;
    }

    @Override
    protected int numberOfAvailablePages() {
        // mGallery must be non-null here; weHaveEnclosingContent reports whether it is.
        return mGallery.getGalleryElementsWithoutThumbs().size();
    }

    @Override
    public void onContentLoaded(IContent content) {
        super.onContentLoaded(content);
    }

    @Override
    public void onDownloadError(IContent content, Exception ex) {
        super.onDownloadError(content, ex);
    }

    @Override
    public void userDidScrollToEndOfFreePages() {
    }

    /**
     * Galleries have no tappable link boxes, so null is returned for any point.
     */
    @Override
    protected ArrayList<BoxLink> getBoxesForTopPoint(float x, float y) {
        return null;
    }

    @Override
    protected ContentImage availableItemForEnclosingContent(IContent enclosingContent, int index) {
        return contentImageWithIndex(index);
    }

    /**
     * Returns the element's image, or null past the end: with 3 elements, index 3 gives null.
     */
    public ContentImage contentImageWithIndex(int index) {

        return mGallery.getGalleryElementsWithoutThumbs().size() > index ?
                ((GalleryElement) mGallery.getGalleryElementsWithoutThumbs().get(index)).getContentItem().getContentImage() : null;

    }

    /**
     * Jumps straight to pageIndex. It updates the current page first, which also refreshes the
     * caption and counter, then scrolls without animation to frame times display width. For
     * example, frame 2 on a 1080-px display goes to x=2160. Last, it preloads either the full
     * pages around that frame or its zoomed tiles, depending on mode.
     */
    @Override
    public void LoadIssueFeed(IContent currentIssueFeed, int pageIndex) {
        seekBarSetMax();

        setCurrentPageIndex(pageIndex);

        int w = getReaderLibApplication().GetAppCurrentDisplaySize().width;
        int currentFrameIndex = getCurrentFrameIndex();
        int leftSrollX = currentFrameIndex * w;
        scrollTo(leftSrollX, 0);
        if (mode == OperatingMode.fullPage) {
            fullPagePreloadAround_LoadThread();
        } else {
            prepareImageTilesZoomedForFrame_LoadThread(pageIndexToFrame(pageIndex, currentOrientationIsPortrait), 0);
        }
    }


    @Override
    protected boolean weHaveEnclosingContent() {
        return mGallery != null;
    }

    /**
     * Landscape also shows one image per frame, so a frame holds only its own index.
     */
    @Override
    protected int[] landscapeGetPagesForFrame(int frameNo, int noOfPages) {
        return new int[] {frameNo};
    }

    /**
     * Identity mapping in both directions; orientation makes no difference because each frame
     * shows a single image.
     */
    @Override
    protected int pageIndexToFrame(int pageIndex, boolean forPortrait) {
        return pageIndex;
    }

    @Override
    protected int frameIndexToPageIndex(int frameIndex, Boolean forPortrait) {
        return frameIndex;
    }

    @Override
    protected float getPageScale(ContentImage page) {
        // Scaling is delegated to the application object reached through readerActivityBase.
        float pageScale = readerActivityBase.readerLibApplication.getPageScale(page, true);
        return pageScale;

    }

    @Override
    protected void setCurrentPageIndex(int newCurrentPageIndex) {
        // PageView's index must be updated first, because setCounter, reached through
        // setCurrentItemIndex, reads currentPageIndex.
        super.setCurrentPageIndex(newCurrentPageIndex);
        setCurrentItemIndex(newCurrentPageIndex);
        CalcZoomedScale(null);

    }

    @Override
    protected int leftOffsetForPageNumberInLandscape(IContent issueFeed, int pageNumber, int leftOffset, Size displaySize) {

        ContentImage bigPicture = availableItemForEnclosingContent(issueFeed, pageNumber);
        Size fullPageRect = getFullPageSizeLandScape(bigPicture);
        Log.d(TAG, "page size: h" + fullPageRect.height + " w" + fullPageRect.width);

        // Centres the page horizontally: a display 1280 wide and a page 960 wide give (1280-960)/2
        // = 160. The result is negative when the page is wider than the display.
        return (displaySize.width - fullPageRect.width) / 2;
    }

    /**
     * A bare LinearLayout subclass with only a constructor.
     */
    public static class CaptionView extends LinearLayout {

        public CaptionView(Context context) {
            super(context);
        }
    }

}
