/*
 * Connects the page pager of a PDF issue reader to its page state, its bars and lists, and the
 * actions tied to tappable boxes. In portrait each pager frame is one page. In landscape, frame 0
 * is page 0 alone and each later frame is a spread that starts on an odd page. The helpers that
 * convert between frames and page indices are used by the seek bar, the counter, the thumbnails,
 * the article list and the box hit-tests. SetCurrentPage copies the pager position into
 * currentPage, pageNumber and currentPDF, which the hit-testing and tracking methods then read, so
 * it should run whenever the pager settles. Loading work goes to the application's download
 * handlers, and views are touched again only on the UI thread. Inline mp4 boxes are played by
 * players kept in sharedVideoPlayers.
 */
package com.bramelin.reader.lib.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bramelin.reader.application.AnalyticsManager;
import com.bramelin.reader.application.PDFViewBase;
import com.bramelin.reader.application.PDFViewBaseWithoutActivity;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.ContentVideo;
import com.bramelin.reader.lib.model.Gallery;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.ContentsOnTheWayToRootLoader;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.MiscHelpers;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.lib.repository.TransitionTarget;
import com.bramelin.reader.media.video.VideoPlayer;
import com.bramelin.reader.pageview.PDFView;
import com.bramelin.reader.pageview.PageViewArticleListCell;
import com.bramelin.reader.ui.parts.AudioPlayerView;
import com.bramelin.reader.ui.parts.ImageTile;
import com.bramelin.reader.ui.parts.PageViewThumbnailBar;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PDFHelper extends PDFWorker {

    /**
     * Child limit used by the no-argument removeNotUsedView; pager children above this count are
     * dropped, starting from the lowest indices.
     */
    private static final int MAX_CHILDS = 5;
    /**
     * Delay in milliseconds before a bar hides, and the article list's auto-hide delay; each
     * delayHideBars call adds one more such period.
     */
    private final static int DELAY_HIDE_BARS = 3000;
    public static final String TAG = PDFHelper.class.getSimpleName();
    private Context context;
    /**
     * Number of pager frames, computed by SetSizeAdapter: one per page in portrait, n/2+1 in
     * landscape. seekBarSetMax uses size-1 as the seek bar's maximum.
     */
    private int size = 0;
    private ContentFeed currentIssueFeed;
    /**
     * Index of the first shown page in the available-pages list, -1 until SetCurrentPage or
     * setCurrentPage runs. In landscape it is 0 or the odd left page of a spread.
     */
    private int currentPage = -1;
    private int currentOrientation;
    private SeekBar seekBar;
    private ContentPDF currentPDF;
    /**
     * Page indices shown in the current frame, set by SetCurrentPage. getBoxsCurrentPage and the
     * current-page size lookups read it, so they need SetCurrentPage to have run first.
     */
    private int[] pageNumber;
    private ReaderLibApplicationBase app;
    private Bitmap videoBoxIcon;
    private Bitmap audioBoxIcon;
    private PDFViewPager viewPager;
    private View topBar;
    private View bottomBar;
    private float widthDevice;
    private float heightDevice;
    private Handler h = null;
    private Handler hBottom = null;
    private boolean isBlockHideBar = false;
    private boolean isBarsShow = false;
    /**
     * Set by delayHideBars and consumed by the top-bar hide runnable, which then waits one more
     * DELAY_HIDE_BARS instead of hiding; runOneMoreTimeBottomBar plays the same role for the
     * bottom bar.
     */
    private boolean runOneMoreTimeTopBar = false;
    private boolean runOneMoreTimeBottomBar = false;
    private AudioPlayerView audioPlayer;
    private PageViewThumbnailBar pageViewThumbnailBar;
    final AnalyticsManager analyticsManager;
    private boolean isZooming;

    public void setCurrentTopBar(View topBar) {
        this.topBar = topBar;
    }

    /**
     * Thumbnail tiles keyed by page index; prepareImageTileThumb fills it and getThumbsForFrame
     * reads it, from different threads.
     */
    private Hashtable<Integer, ImageTile> imageTilesThumbs = new Hashtable<>();
    private ListView pageViewArticleList;
    /**
     * Timer whose task hides the article list; it is replaced on each showArticleList call and
     * cancelled by hideArticleList.
     */
    private Timer hideArticleListTimer;

    /**
     * Content resolved by trackEventLinkClick for the last tracked box; waitForBoxs reports only
     * when it is handed this same object.
     */
    Content contentOfLinkWaitingForEnclosingFeedsToTrack;
    BoxLink boxLinkWaitingToTrack;
    ContentsOnTheWayToRootLoader contentsOnTheWayToRootLoader;
    /**
     * Article rows keyed by article; getView looks a row up here before building a new cell.
     */
    Hashtable<ContentArticle, PageViewArticleListCell> articleListItemsCache = new Hashtable<>();
    View articleListHeaderView = null;
    /**
     * Inline mp4 players. InitVideoPlayer reuses the entry whose box rect matches, and pausing or
     * changing the frame empties the list.
     */
    public List<VideoPlayer> sharedVideoPlayers = new ArrayList<>();
    private PDFViewBaseWithoutActivity pdfViewBaseWithoutActivity;


    public PDFHelper(Context context, PDFViewBaseWithoutActivity pdfViewBaseWithoutActivity) {
        super(context, pdfViewBaseWithoutActivity);
        this.context = context;
        this.pdfViewBaseWithoutActivity = pdfViewBaseWithoutActivity;
        app = ReaderLibApplicationBase.getInstance();
        analyticsManager = ReaderLibApplicationBase.getInstance().analyticsManager;

        // Read once, at construction, from the size Display.getSize reports in pixels.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        widthDevice = size.x;
        heightDevice = size.y;
    }

    /**
     * Both parity branches give n/2+1 frames in landscape: 10 pages give 6 frames
     * ({0},{1,2},…,{7,8},{9}) and 9 pages give 5 ({0},{1,2},…,{7,8}). With no issue selected, size
     * keeps its old value. setCurrentOrientation must be called first.
     */
    public void SetSizeAdapter() {
        if (app.currentSelectedIssue != null) {
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() % 2 == 0) {
                    size = (app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() / 2) + 1;
                } else {
                    size = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() / 2 + 1;
                }
            } else {
                size = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size();
            }
        }
    }

    /**
     * Turns the pager's current frame into page state and publishes it, in this order: pageNumber,
     * currentPage, currentPDF, app.currentPage, then video stop and counter refresh. Does nothing
     * until setViewPager has been called.
     */
    public void SetCurrentPage() {
        int currentPage;

        if (viewPager != null) {
            currentPage = viewPager.getCurrentItem();

            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Frame to page: frame 3 becomes page 5 and the spread {5,6}. Frame 0 stays page
                // 0, alone, as does the last page of an even count.
                if (currentPage != 0) {
                    currentPage = currentPage * 2 - 1;
                }
                // getNumberOfPage reads the pager item again, so pageNumber holds the whole
                // spread, for example {5,6}, while currentPage holds only its first page.
                setPageNumber(getNumberOfPage());
            } else {
                setPageNumber(new int[]{currentPage});
            }

            this.currentPage = currentPage;


            // currentPDF is taken from the paid-only list and keeps its old value when the index
            // falls outside that list.
            if (currentPage != -1 && currentPage < app.currentSelectedIssue.getIssuePDFPagesArrayWithPaidOnly().size()) {
                currentPDF = app.currentSelectedIssue.getIssuePDFPagesArrayWithPaidOnly().get(currentPage);
            }

            app.currentPage = this.currentPage;

            // A frame change pauses and forgets every inline video player and resets the shared
            // playback position to 0.
            moveVideoPosition(0, 0);

            // Gets the first page of the frame, so in landscape the counter shows the spread as
            // "p+1 - p+2".
            setCountPages(currentPage);
        }
    }

    /**
     * Inverse of the frame mapping. In landscape an even page p goes to frame p/2 and an odd page
     * goes to p/2 + 1, so pages 5 and 6 both go to frame 3. -1 becomes 0, and 0 passes through
     * unchanged. Any exception, including an unset pager, is logged and the jump is dropped.
     */
    public void setCurrentPageForAdapter(int index) {
        try {
            if (index == -1) {
                index = 0;
            } else {
                if (getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    if (index != 0) {
                        if (index % 2 == 0) {
                            index /= 2;
                        } else {
                            index = index / 2 + 1;
                        }
                    }
                } else {
                    // While an mp4 box is playing in portrait, a request for the page just before
                    // the box's page lands on the box's page instead; with the box on page 4,
                    // index 3 becomes 4.
                    if (app.isPlay && index + 1 == app.currentIndexForBox) {
                        index = app.currentIndexForBox;
                    }
                }
            }
            // The second argument false makes the pager jump without a smooth scroll.
            viewPager.setCurrentItem(index, false);
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    public boolean isBarsShow() {
        return isBarsShow;
    }

    public void setBarsShow(boolean barsShow) {
        isBarsShow = barsShow;
    }

    public boolean isBlockHideBar() {
        return isBlockHideBar;
    }

    /**
     * ViewGroup.getChildAt returns null for an index out of range, which ends the removal loop
     * below.
     */
    private boolean childExistAt(int index) {
        return getViewPager().getChildAt(index) != null;
    }

    /**
     * Example: 8 children with maxView 5 give underRemove 2, so children 2, 1 and 0 are removed
     * and 5 remain. Removing from the higher index down keeps the lower indices valid after each
     * removal. With 6 children and maxView 5, underRemove is 0 and nothing is removed.
     */
    public void removeNotUsedView(int maxView) {
        if (getViewPager() != null) {
            int count = getViewPager().getChildCount();
            if (count > maxView) {
                int underRemove = count - maxView - 1;
                if (underRemove > 0) {
                    while (childExistAt(underRemove) && underRemove >= 0) {
                        ImageView view = ((ImageView) getViewPager().getChildAt(underRemove).findViewById(R.id.image));
                        getViewPager().removeViewAt(underRemove);
                        underRemove--;
                    }
                }
            }
        }
    }


    public void removeNotUsedView() {
        removeNotUsedView(MAX_CHILDS);
    }

    /**
     * Finds a pager child by its tag, such as the local file path that prepareImageTileThumb looks
     * up; a missing tag or an unset pager changes nothing.
     */
    public void removeIfExist(String tag) {
        if (getViewPager() != null) {
            View v = getViewPager().findViewWithTag(tag);
            if (v != null) {
                getViewPager().removeView(v);
            }
        }
    }

    /**
     * When no pdfViewBaseWithoutActivity was given, context must be a PDFViewBase, or the cast
     * throws ClassCastException.
     */
    public void setPageViewThumbnailBar(PageViewThumbnailBar pageViewThumbnailBarNew) {
        pageViewThumbnailBar = pageViewThumbnailBarNew;
        if(pdfViewBaseWithoutActivity != null){
            pageViewThumbnailBar.setDataSource(pdfViewBaseWithoutActivity);
        }else {
            pageViewThumbnailBar.setDataSource((PDFViewBase) context);
        }
    }

    public void showAndHideBars() {
        showBars(topBar, bottomBar);
    }

    public void showThumbnailBar() {
        Animation anim;
        // The bar is made visible before the animation starts, so the slide-up is drawn.
        anim = AnimationUtils.loadAnimation(pageViewThumbnailBar.getContext(), R.anim.slide_up_bottombar);
        pageViewThumbnailBar.setVisibility(View.VISIBLE);
        pageViewThumbnailBar.startAnimation(anim);
    }

    public void hideThumbnailBar() {
        Animation close;
        close = AnimationUtils.loadAnimation(pageViewThumbnailBar.getContext(), R.anim.slide_down_bottombar);
        close.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only when the slide-down has finished; GONE then frees the
                // bar's layout space and stops it taking touches.
                pageViewThumbnailBar.clearAnimation();
                pageViewThumbnailBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        pageViewThumbnailBar.startAnimation(close);
    }

    /**
     * The first call shows the bars and schedules their hiding; calls made while they are shown
     * only push the timeout back through delayHideBars. The top bar is skipped when the navigation
     * drawer is used, and the bottom bar appears only when the pager has more than one frame.
     */
    public void showBars(final View topBar, final View bottomBar) {
        if (!isBarsShow()) {
            setBarsShow(true);
            Animation anim;
            if (!VarsBase.useNavigationDrawer) {
                anim = AnimationUtils.loadAnimation(topBar.getContext(), R.anim.slide_down_topbar);
                topBar.setVisibility(View.VISIBLE);
                topBar.startAnimation(anim);
            }

            if (getViewPager() != null && getViewPager().getAdapter() != null && getViewPager().getAdapter().getCount() > 1) {
                anim = AnimationUtils.loadAnimation(bottomBar.getContext(), R.anim.slide_up_bottombar);
                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.startAnimation(anim);
            }
            // Schedules the hides at once; each fires DELAY_HIDE_BARS after this call unless
            // delayHideBars pushes it back.
            hideBars(topBar, bottomBar);
        } else {
            delayHideBars();
        }
    }


    public boolean isRunOneMoreTimeTopBar() {
        return runOneMoreTimeTopBar;
    }

    public void setRunOneMoreTimeTopBar(boolean runOneMoreTimeTopBar) {
        this.runOneMoreTimeTopBar = runOneMoreTimeTopBar;
    }

    public boolean isRunOneMoreTimeBottomBar() {
        return runOneMoreTimeBottomBar;
    }

    public void setRunOneMoreTimeBottomBar(boolean runOneMoreTimeBottomBar) {
        this.runOneMoreTimeBottomBar = runOneMoreTimeBottomBar;
    }

    /**
     * Several calls within one period still add only a single extra period, because each flag is a
     * boolean that its runnable consumes once.
     */
    public void delayHideBars() {
        setRunOneMoreTimeTopBar(true);
        setRunOneMoreTimeBottomBar(true);
    }


    /**
     * Creates new handlers on each call, bound to the calling thread's looper, so this must run on
     * a thread with a Looper, normally the UI thread. Each runnable posts itself again while its
     * flag is set, and otherwise plays the slide-out and marks the bars hidden. Example: a
     * delayHideBars call 2 s after the bars appear moves the hide from 3 s to 6 s.
     */
    public void hideBars(final View topbar, final View bottomBar) {
        h = new Handler();
        hBottom = new Handler();

        if (!VarsBase.useNavigationDrawer) {
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isRunOneMoreTimeTopBar()) {
                        // Posts this same runnable again so it checks once more after another full
                        // delay.
                        h.postDelayed(this, DELAY_HIDE_BARS);
                        setRunOneMoreTimeTopBar(false);
                    } else {
                        Animation close = AnimationUtils.loadAnimation(topbar.getContext(), R.anim.slide_up_topbar);
                        topbar.startAnimation(close);
                        // Either bar's runnable marks the bars hidden, which lets the next
                        // showBars call animate them in again.
                        setBarsShow(false);
                    }
                }
            }, DELAY_HIDE_BARS);
        }

        if (getViewPager() != null && getViewPager().getAdapter() != null && getViewPager().getAdapter().getCount() > 1) {
            hBottom.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isRunOneMoreTimeBottomBar()) {
                        hBottom.postDelayed(this, DELAY_HIDE_BARS);
                        setRunOneMoreTimeBottomBar(false);
                    } else {
                        Animation close = AnimationUtils.loadAnimation(bottomBar.getContext(), R.anim.slide_down_bottombar);
                        bottomBar.startAnimation(close);
                        setBarsShow(false);
                    }
                }
            }, DELAY_HIDE_BARS);
        }
    }


    public SeekBar getSeekBar() {
        return seekBar;
    }

    /**
     * Needs SetSizeAdapter and setCurrentIssueFeed first. Progress is the frame of currentPage:
     * page 6 in landscape gives (6+1)/2 = 3.
     */
    public void seekBarSetMax() {
        if (seekBar != null) {
            if (currentIssueFeed != null) {
                seekBar.setMax(size - 1);
                seekBar.setProgress(pageIndexToFrame(currentPage, getCurrentOrientation() != Configuration.ORIENTATION_LANDSCAPE));
            }
        }
    }

    public void setBottomBar(View bottomBar) {
        this.bottomBar = bottomBar;
        // The seek bar's progress values are frame indices from 0 to size-1.
        seekBar = (SeekBar) bottomBar.findViewById(R.string.pageViewBottomBar_seekBarId);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                showThumbnailBar();
                if (pageViewThumbnailBar != null) {
                    pageViewThumbnailBar.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Dragging keeps the bars up, and the thumbnail bar follows the frame under the
                // thumb.
                delayHideBars();
                if (pageViewThumbnailBar != null) {
                    pageViewThumbnailBar.currentFrameNoChanged(i, seekBar.getMax());
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Turns the chosen frame into the first page of that frame: in landscape frame 3
                // gives page 5 and frame 0 stays page 0.
                int thumbBarPageIndex = seekBar.getProgress();
                if(getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE && thumbBarPageIndex != 0){
                    thumbBarPageIndex = thumbBarPageIndex * 2 - 1;
                }
                // The page is resolved from the selected issue, but the index used on open comes
                // from currentIssueFeed; the jump happens only if the page is found there.
                final ContentPDF pageToJumpTo = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(thumbBarPageIndex);
                TransitionTarget target = new TransitionTarget(pageToJumpTo);
                TransitionHelper transitionHelper = new TransitionHelper((ReaderActivityBase) context, target, false);
                transitionHelper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                    @Override
                    public void onWillOpenTarget() {
                        int pageIndex = currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().indexOf(pageToJumpTo);
                        if (pageIndex > -1) {
                            ReaderLibApplicationBase.getInstance().currentPage = pageIndex;
                            // setCurrentPageForAdapter turns the page back into its frame, and
                            // SetCurrentPage then refreshes the page state for that frame.
                            setCurrentPageForAdapter(pageIndex);
                            SetCurrentPage();
                            analyticsManager.trackEventLinkClickOnPDFPage(currentPDF, currentIssueFeed, "Print page", pageToJumpTo.getTitle());
                        }
                    }

                    @Override
                    public void onWillCancel() {

                    }
                });
                transitionHelper.go();

                if (pageViewThumbnailBar != null) {
                    pageViewThumbnailBar.setVisibility(View.INVISIBLE);
                }
                hideThumbnailBar();
            }
        });
    }

    public void setCurrentOrientation(int currentOrientation) {
        this.currentOrientation = currentOrientation;
    }

    public int getCurrentOrientation() {
        return currentOrientation;
    }

    public ContentPDF getCurrentPDF() {
        return currentPDF;
    }

    public int getSize() {
        return size;
    }

    public ContentFeed getCurrentIssueFeed() {
        return currentIssueFeed;
    }

    public void setViewPager(PDFViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setCurrentIssueFeed(ContentFeed currentIssueFeed) {
        this.currentIssueFeed = currentIssueFeed;
    }

    public void setPageNumber(int[] pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * The pages of the frame that shows currentPage: the page alone in portrait, and in landscape
     * its spread, or page 0 or an even count's last page alone.
     */
    public int[] getPagesOfCurrentPage() {
        return getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE
                ? landscapeGetPagesForFrame(pageIndexToFrame(currentPage, false), currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().size())
                : new int[]{currentPage};
    }

    public PDFViewPager getViewPager() {
        return viewPager;
    }

    public void setAudioBoxIcon(Bitmap audioBoxIcon) {
        this.audioBoxIcon = audioBoxIcon;
    }

    public void setVideoBoxIcon(Bitmap videoBoxIcon) {
        this.videoBoxIcon = videoBoxIcon;
    }

    public Context getContext() {
        return context;
    }

    public void setAudioPlayer(AudioPlayerView audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    public void initListArticles() {
        // Runs only when the dynamic configuration is valid and enables the list. Call it after
        // setCurrentIssueFeed and setViewPager, because the adapter and the top offset read both.
        if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid() && app.dynamicConfigFile.getEnableListViewOnPrintPage()) {
            pageViewArticleList = (ListView) ((ReaderActivityBase) context).findViewById(R.string.pageViewArticleListId);

            if (pageViewArticleList != null) {
                pageViewArticleList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        switch (scrollState) {
                            // Idle and fling both show the list with auto-hide; touch scrolling
                            // leaves it as it is.
                            case SCROLL_STATE_IDLE:
                            case SCROLL_STATE_FLING:
                                showArticleList(true);
                                break;
                            default:
                        }
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                    }
                });

                pageViewArticleList.setAdapter(new PageViewArticleListAdapter());
                pageViewArticleList.invalidateViews();

            }

            // An aligned list starts at the top of the fitted first page, and no higher than 30
            // pixels.
            if (VarsBase.articleListViewAlignedToTopOfPage) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pageViewArticleList.getLayoutParams();
                lp.topMargin = articleListViewTopOffsetOfPage(30);
                pageViewArticleList.setLayoutParams(lp);
            }

            adjustSizeOfArticleListView();
        }
    }


    public class PageViewArticleListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Example: two unique article boxes with the header enabled give 3 rows; no boxes give
            // 0 rows, and the header is then not shown either.
            int count = 0;
            if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid() && app.dynamicConfigFile.getEnableListViewOnPrintPage()) {
                ArrayList<BoxLink> dataItems = getUniqueBoxesForFrameNo(getNumberOfPage());
                if (dataItems.size() > 0) {
                    if (VarsBase.showHeaderOfArticleListOnPPVC) {
                        count = dataItems.size() + 1;
                    } else {
                        count = dataItems.size();
                    }
                }
            }
            return count;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types keep the ListView from passing the header as convertView for an
            // article row, which getView casts to PageViewArticleListCell.
            if (VarsBase.showHeaderOfArticleListOnPPVC && position == 0) {
                return 0;
            }
            return 1;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View view1 = null;
            if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid() && app.dynamicConfigFile.getEnableListViewOnPrintPage()) {
                final LayoutInflater inflater = ((ReaderActivityBase) context).getLayoutInflater();
                if (i == 0 && VarsBase.showHeaderOfArticleListOnPPVC) {
                    // The header is inflated once and the same view is returned on each call.
                    if (articleListHeaderView == null) {
                        articleListHeaderView = inflater.inflate(R.layout.pageviewarticlelistheader, viewGroup, false);
                    }
                    view1 = articleListHeaderView;
                } else {
                    ContentArticle contentArticle;
                    int articleIndex = i;
                    if (VarsBase.showHeaderOfArticleListOnPPVC) {
                        // With the header in row 0, row 1 maps to article 0.
                        articleIndex = i - 1;
                    }
                    contentArticle = articleForIndexPath(articleIndex);
                    PageViewArticleListCell cell = articleListItemsCache.get(contentArticle);
                    if (cell == null) {
                        // Reuses the recycled row when there is one, and inflates a new cell
                        // otherwise.
                        cell = createPageViewArticleListCellForArticle(contentArticle, (PageViewArticleListCell) view);
                    }
                    view1 = cell;
                }
            }
            return view1;
        }
    }

    public void checkIfNextIsDownloaded(ReaderLibApplicationBase app, int position) {
        // Example with 10 pages: position 7 may start loading pages 7 and 8, position 8 only page
        // 8, and position 9 nothing. Loads run at priority 0, with context cast to PDFViewBase as
        // their target.
        if (position < app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1) {
            if (app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(position).needsDownload()) {
                app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(position).startLoadingWithDisplayTarget((PDFViewBase) context, false, 0);
            }
            if ((position + 1 < app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1) && (app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(position + 1).needsDownload())) {
                app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(position + 1).startLoadingWithDisplayTarget((PDFViewBase) context, false, 0);
            }
        }
    }

    public void checkIfPrevIsDownloaded(ReaderLibApplicationBase app, int position) {
        // A position of -1 starts no load.
        if (position >= 0 && app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(position).needsDownload()) {
            app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(position).startLoadingWithDisplayTarget((PDFViewBase) context, false, 0);
        }
    }

    public void setCountPages(int position) {
        setCountPages(position, currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().size());
    }

    /**
     * Example with max 10: portrait position 5 gives "6/10". In landscape, position 0 gives
     * "1/10", position 9 gives "10/10" and position 5 gives "6 - 7/10". Requires topBar to be set.
     */
    public void setCountPages(int position, int max) {
        TextView number = (TextView) topBar.findViewById(R.string.headerSeekBarNumberPage);
        String count = String.valueOf(1);
        Boolean leftArrowVisible = true;
        Boolean rightArrowVisible = true;
        // Both arrows start visible; only the single-page cases hide them on the first or last
        // page.
        if (getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            count = String.valueOf(position + 1 + "/" + max);
            number.setText(count);
            leftArrowVisible = checkLeftArrow(position);
            rightArrowVisible = checkRightArrow(position, max);
        } else {
            if (position + 1 == 1) {
                count = String.valueOf(position + 1 + "/" + max);
                number.setText(count);
                leftArrowVisible = checkLeftArrow(position);
                rightArrowVisible = checkRightArrow(position, max);
            } else {
                if (position + 1 == max) {
                    count = String.valueOf(max + "/" + max);
                    number.setText(count);
                    leftArrowVisible = checkLeftArrow(position);
                    rightArrowVisible = checkRightArrow(position, max);
                } else {
                    count = String.valueOf(position + 1 + " - " + String.valueOf(position + 2 + "/" + max));
                    number.setText(count);
                }
            }
        }
        // The same text and arrow state go to the hosting view base, or to context cast to
        // PDFViewBase when none was given.
        if (pdfViewBaseWithoutActivity != null){
            pdfViewBaseWithoutActivity.setCounterPage(count, leftArrowVisible, rightArrowVisible);
        }else {
            ((PDFViewBase) context).setCounterPage(count, leftArrowVisible, rightArrowVisible);
        }
    }

    @NonNull
    public Boolean checkRightArrow(int position, int max) {
        Boolean rightArrowVisible;
        // Hidden only on the last position, for example position 9 of 10.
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
        // Hidden only on position 0.
        if (position + 1 == 1) {
            leftArrowVisible = false;
        } else {
            leftArrowVisible = true;
        }
        return leftArrowVisible;
    }


    /**
     * Scales the tap by device size over the current page's image size, then collects every
     * double-tap box, across all pages in pageNumber, that contains the point. Example: a device
     * width of 1080 over a page width of 2160 gives 0.5, so tap x 400 becomes 200.
     */
    public ArrayList<BoxLink> getBoxsForPosition(float x, float y) {
        ArrayList<BoxLink> result = new ArrayList<>();
        float ratioWidth = getDeviceWidth() / getWidthCurrentPage();
        float ratioHeight = getDeviceHeight() / getHeightCurrentPage();

        float currentTapX = ratioWidth * x;
        float currentTapY = (ratioHeight) * y;

        ArrayList<BoxLink> boxs = getBoxsCurrentPage();
        for (BoxLink box : boxs) {
            if (BoxLink.IsDoubleTapBoxType(box.getBoxContentType())) {
                // The scaled point is cast to int before the containment test.
                if (box.rect.contains(((int) currentTapX), ((int) currentTapY))) {
                    result.add(box);
                }
            }
        }
        return result;
    }

    /**
     * Portrait tracks a single page. Landscape tracks a spread, with a null right page for the
     * first and last page; currentPage 5 tracks pages 5 and 6.
     */
    public void trackPageView() {
        Integer currentPage = getCurrentPage();
        if (getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            ContentPDF contentPDF = currentIssueFeed.contentPDFForPage(currentPage);
            ReaderLibApplicationBase.getInstance().analyticsManager.trackPrintPDFView(contentPDF, currentIssueFeed);
        } else {
            ContentPDF leftContentPDF;
            ContentPDF rightContentPDF = null;
            if (currentPage == 0 || currentPage == currentIssueFeed.numberOfPDFPages() - 1) {
                leftContentPDF = currentIssueFeed.contentPDFForPage(currentPage);
            } else {
                leftContentPDF = currentIssueFeed.contentPDFForPage(currentPage);
                rightContentPDF = currentIssueFeed.contentPDFForPage(currentPage + 1);
            }
            ReaderLibApplicationBase.getInstance().analyticsManager.trackPrintPDFViewInLandscape(leftContentPDF, rightContentPDF, currentIssueFeed);
        }
    }

    /**
     * Uses the first page of the current frame, and returns 0 when no pages are available.
     */
    private float getWidthCurrentPage() {
        return app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() > 0 ? app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(pageNumber[0]).getImageWidth() : 0;
    }

    /**
     * Indices past the last page fall back to page 0; the result is 0 when no issue or no page is
     * available. getHeightForPage works the same way.
     */
    public float getWidthForPage(int i) {
        float result = 0f;

        if (app.currentSelectedIssue != null && app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() > 0) {
            if (i < -1 || i > app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1) {
                i = 0;
            }
            result = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(i).getImageWidth();
        }
        return result;
    }

    public float getHeightForPage(int i) {
        float result = 0f;
        if (app.currentSelectedIssue != null && app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() > 0) {
            if (i < -1 || i > app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1) {
                i = 0;
            }
            result = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(i).getImageHeight();
        }
        return result;
    }

    private float getHeightCurrentPage() {
        return app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() > 0 ? app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(pageNumber[0]).getImageHeight() : 0;
    }

    /**
     * Checks the pages in pageNumber order and returns the first single-tap box whose visibility
     * (1 or 0) matches isVisibleBox and that contains the scaled point, or null if none does.
     */
    public BoxLink getBoxForPosition(PointF pkt, boolean isVisibleBox) {
        BoxLink result = null;

        float ratioWidth = getDeviceWidth() / getWidthCurrentPage();
        float ratioHeight = getDeviceHeight() / getHeightCurrentPage();

        float currentTapX = ratioWidth * pkt.x;
        float currentTapY = (ratioHeight) * pkt.y;
        int isVisible = isVisibleBox ? 1 : 0;
        ArrayList<BoxLink> boxs = getBoxsCurrentPage();
        for (BoxLink box : boxs) {
            if (BoxLink.IsSingleTapBoxType(box.getBoxContentType())) {
                if (box.visibility == isVisible) {
                    if (box.rect.contains(((int) currentTapX), ((int) currentTapY))) {
                        result = box;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps each box of page index from page coordinates to the screen: its size is scaled by oW
     * over the page width times mScaleFactor, then the global translation and the scaled landscape
     * shift are added. Returns the first box of the requested tap kind that contains (x, y), after
     * storing its screen rect with setDeviceRect. Page sizes come from currentPage, not from
     * index.
     */
    public BoxLink getBoxForPosition(float x, float y, float mScaleFactor, float oW, float oH, float moveForLand, int index, Matrix global, boolean isLeft, boolean isSingleTap) {
        float v[] = new float[9];
        global.getValues(v);
        BoxLink result = null;

        float ratioWidth = ((float) oW / getWidthForPage(currentPage)) * mScaleFactor;
        float ratioHeight = ((float) oH / getHeightForPage(currentPage)) * mScaleFactor;

        ArrayList<BoxLink> boxs = getBoxsForPage(index);
        float boxHeight = oH * mScaleFactor;
        float boxWidth = oW * mScaleFactor;
        // horizontal shift for landscape, scaled by the current zoom
        float scaledMoveForLand = moveForLand * v[Matrix.MSCALE_X];

        if (boxs != null) {
            for (BoxLink box : boxs) {
                if (isSingleTap) {
                    if (BoxLink.IsSingleTapBoxType(box.getBoxContentType())) {
                        RectF rect = new RectF(box.rect.left * ratioWidth + v[Matrix.MTRANS_X] + scaledMoveForLand,
                                box.rect.top * ratioWidth + v[Matrix.MTRANS_Y],
                                box.rect.right * ratioWidth + v[Matrix.MTRANS_X] + scaledMoveForLand,
                                box.rect.bottom * ratioWidth + v[Matrix.MTRANS_Y]);

                        // For inner landscape pages (neither first nor last): when the drawing
                        // area is proportionally taller than the page, the page is centred
                        // vertically, so the rect moves down by half the slack. Example: a
                        // 1000x1600 area with a page ratio of 1.3 gives a fitted height of 1300
                        // and padding (1600-1300)/2 = 150.
                        if (currentPage > 0 && app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1 > currentPage && currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            if (boxHeight / boxWidth > getHeightForPage(currentPage) / getWidthForPage(currentPage)) {
                                // The cast truncates the padding toward zero.
                                int padding = (int) ((boxHeight - boxWidth / getWidthForPage(currentPage) * getHeightForPage(currentPage)) / 2);
                                rect.top += padding;
                                rect.bottom += padding;
                            }
                        }

                        if (rect.contains(x, y)) {
                            box.setDeviceRect(rect);
                            result = box;
                            break;
                        }
                    }
                } else if (BoxLink.IsDoubleTapBoxType(box.getBoxContentType())) {
                    // Uses the same screen mapping and vertical padding as the single-tap branch.
                    RectF rect = new RectF(box.rect.left * ratioWidth + v[Matrix.MTRANS_X] + scaledMoveForLand,
                            box.rect.top * ratioWidth + v[Matrix.MTRANS_Y],
                            box.rect.right * ratioWidth + v[Matrix.MTRANS_X] + scaledMoveForLand,
                            box.rect.bottom * ratioWidth + v[Matrix.MTRANS_Y]);


                    if (currentPage > 0 && app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1 > currentPage && currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (boxHeight / boxWidth > getHeightForPage(currentPage) / getWidthForPage(currentPage)) {
                            int padding = (int) ((boxHeight - boxWidth / getWidthForPage(currentPage) * getHeightForPage(currentPage)) / 2);
                            rect.top += padding;
                            rect.bottom += padding;
                        }
                    }
                    if (rect.contains(x, y)) {
                        box.setDeviceRect(rect);
                        result = box;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Maps boxes as hit-testing does but with no zoom factor, and collects the single-tap boxes
     * flagged autoplay that have not run yet, each with its device rect set. Returns null when the
     * page has no box list and an empty list when no box qualifies.
     */
    public ArrayList<BoxLink> getBoxForAutoPlay(int index, float moveForLand, boolean isLeft, float oH, float oW, Matrix global) {
        float v[] = new float[9];
        global.getValues(v);

        // An inner landscape frame holds two pages, so each page gets half the width: oW 2000
        // becomes 1000.
        if (currentPage > 0 && app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1 > currentPage && currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            oW = ((float) oW) / 2;
        }

        ArrayList<BoxLink> boxsResult = new ArrayList<>();
        float ratioWidth = ((float) oW / getWidthForPage(currentPage));
        float ratioHeight = ((float) oH / getHeightForPage(currentPage));

        ArrayList<BoxLink> boxs = getBoxsForPage(index);
        float boxHeight = oH;
        float boxWidth = oW;
        // horizontal shift for landscape, scaled by the current zoom
        float scaledMoveForLand = moveForLand * v[Matrix.MSCALE_X];

        if (boxs != null) {
            for (BoxLink box : boxs) {
                if (BoxLink.IsSingleTapBoxType(box.getBoxContentType())) {
                    RectF rect = new RectF(box.rect.left * ratioWidth + v[Matrix.MTRANS_X] + scaledMoveForLand,
                            box.rect.top * ratioWidth + v[Matrix.MTRANS_Y],
                            box.rect.right * ratioWidth + v[Matrix.MTRANS_X] + scaledMoveForLand,
                            box.rect.bottom * ratioWidth + v[Matrix.MTRANS_Y]);

                    if (currentPage > 0 && app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1 > currentPage && currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (boxHeight / boxWidth > getHeightForPage(currentPage) / getWidthForPage(currentPage)) {
                            int padding = (int) ((boxHeight - boxWidth / getWidthForPage(currentPage) * getHeightForPage(currentPage)) / 2);
                            rect.top += padding;
                            rect.bottom += padding;
                        }
                    }

                    if (box.autoplay == 1 && !box.getAutoplayExecuted()) {
                        box.setDeviceRect(rect);
                        boxsResult.add(box);
                    }
                }
            }
        } else {
            boxsResult = null;
        }
        return boxsResult;
    }

    /**
     * Rebuilds the screen rect of app.currentBox, the box whose mp4 runningBoxEvent started, but
     * only when index is that box's page; otherwise returns null. Inner landscape pages use half
     * the device width, and moveForLand is added without scaling.
     */
    public BoxLink getBoxForLastPlay(int index, float moveForLand, float oH, float oW, Matrix global) {
        BoxLink box = null;
        if (index == app.currentIndexForBox) {
            float v[] = new float[9];
            global.getValues(v);

            if (currentPage > 0 && app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1 > currentPage && currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                oW = getDeviceWidth() / 2;
            }

            float ratioWidth = ((float) oW / getWidthForPage(currentPage));
            float ratioHeight = ((float) oH / getHeightForPage(currentPage));

            float boxHeight = oH;
            float boxWidth = oW;
            float currentWidth = getWidthForPage(currentPage);
            float currentHeight = getHeightForPage(currentPage);

            box = app.currentBox;
            RectF rect = new RectF(box.rect.left * ratioWidth + v[Matrix.MTRANS_X] + moveForLand,
                    box.rect.top * ratioWidth + v[Matrix.MTRANS_Y],
                    box.rect.right * ratioWidth + v[Matrix.MTRANS_X] + moveForLand,
                    box.rect.bottom * ratioWidth + v[Matrix.MTRANS_Y]);

            if (currentPage > 0 && app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1 > currentPage && currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (boxHeight / boxWidth > currentHeight / currentWidth) {
                    int padding = (int) ((boxHeight - boxWidth / currentWidth * currentHeight) / 2);
                    rect.top += padding;
                    rect.bottom += padding;
                }
            }
            box.setDeviceRect(rect);
        }
        return box;
    }


    /**
     * Joins the boxes of each page in pageNumber, skipping -1 entries and pages whose box list is
     * null; boxes shared by two pages are kept twice.
     */
    public ArrayList<BoxLink> getBoxsCurrentPage() {
        ArrayList<BoxLink> list = new ArrayList<>();
        for (int index : pageNumber) {
            if (index >= 0 && app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(index).getBoxLinks() != null) {
                list.addAll(getBoxsForPage(index));
            }
        }
        return list;
    }


    /**
     * Returns the page's box list as getBoxLinks gives it, which can be null, or an empty list
     * when no issue is selected or i is past the end.
     */
    public ArrayList<BoxLink> getBoxsForPage(int i) {
        return app.currentSelectedIssue != null &&
                app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly() != null &&
                app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() > 0 &&
                app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() > i ?
                app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(i).getBoxLinks() : new ArrayList<>();
    }

    /**
     * For visible single-tap audio and video boxes, draws the matching icon through matrixResult so it
     * is centred in the box at no more than 80% of its size. Unlike hit-testing, y is scaled here
     * by the height ratio.
     */
    public void drawBoxs(Canvas c, Paint paint, Matrix matrixResult, int current, Matrix global, float mScaleFactor, float oW, float oH, float moveForLand) {
        ArrayList<BoxLink> boxs = getBoxsForPage(current);
        if (boxs != null) {
            float v[] = new float[9];
            global.getValues(v);

            // Box coordinates are scaled by area over page size times zoom, then shifted by the
            // global translation and moveForLand.
            float boxHeight = getHeightForPage(current);
            float boxWidth = getWidthForPage(current);
            float ratioWidth = ((float) oW / boxWidth) * mScaleFactor;
            float ratioHeight = ((float) oH / boxHeight) * mScaleFactor;
            for (BoxLink box : boxs) {
                RectF rect = new RectF(box.rect.left * ratioWidth + v[Matrix.MTRANS_X] + moveForLand,
                        box.rect.top * ratioHeight + v[Matrix.MTRANS_Y],
                        box.rect.right * ratioWidth + v[Matrix.MTRANS_X] + moveForLand,
                        box.rect.bottom * ratioHeight + v[Matrix.MTRANS_Y]);

                if (BoxLink.IsSingleTapBoxType(box.getBoxContentType())) {
                     if (box.visibility == 1) {
                        if (box.url.endsWith(".mp4")) {
                            RectF area = new RectF(rect.left, rect.top, rect.right, rect.bottom);
                        }

                        Bitmap icon = null;
                        switch (box.getBoxContentType()) {
                            case externalAudio:
                                icon = audioBoxIcon;
                                break;
                            case externalVideo:
                                icon = videoBoxIcon;
                                break;
                            default:
                                break;
                        }

                        if (icon != null) {
                            float contentWidth = icon.getWidth();
                            float contentHeight = icon.getHeight();
                            // The reset stops this icon's transform from building on the previous
                            // icon's transform.
                            matrixResult.reset();
                            float scaleRatio = 1.0f;

                            float desiredDimension = 0.8f;
                            float desiredWidth = (int) ((rect.width()) * desiredDimension);
                            float desiredHeight = (int) ((rect.height()) * desiredDimension);

                            // Only shrinks: scaleRatio ends up as the smaller of the width and
                            // height factors, never above 1. Example: a 50x50 rect with a 64x64
                            // icon gives 40x40, so scale 0.625 and a 40-pixel icon with 5-pixel
                            // margins. A 200x100 rect keeps scale 1, with offsets 68 and 18.
                            if(desiredWidth < contentWidth){
                                scaleRatio = desiredWidth / contentWidth;
                            }

                            float heightScale = 1.0f;
                            if(desiredHeight < contentHeight){
                                heightScale = desiredHeight / contentHeight;
                            }

                            if(heightScale < scaleRatio){
                               scaleRatio = heightScale;
                            }

                            float adjustWidth = (int) (icon.getWidth() * scaleRatio);
                            float leftAdjust = ((rect.width() - adjustWidth) / 2);

                            float adjustHeight = (int) (icon.getHeight() * scaleRatio);
                            float topAdjust = ((rect.height() - adjustHeight) / 2);
                            // postTranslate followed by preScale scales first and then translates,
                            // so the scaled icon's top-left corner lands on the offset point.
                            matrixResult.postTranslate(rect.left + leftAdjust, rect.top + topAdjust);
                            matrixResult.preScale(scaleRatio, scaleRatio);
                            c.drawBitmap(icon, matrixResult, paint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Recomputes the rows on the download thread, at the front of its queue, then refreshes the
     * list on the UI thread and shows or hides it by row count. Needs initListArticles to have set
     * the adapter.
     */
    public void runArticleList() {
        if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid() && app.dynamicConfigFile.getEnableListViewOnPrintPage()) {
            adjustSizeOfArticleListView();

            if (pageViewArticleList != null && pageViewArticleList.getAdapter() != null) {
                app.downloadThreadHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        DownloadedContentSetManager issueDcsm = currentIssueFeed.getIssueDcsm();

                        ArrayList<BoxLink> uniqueBoxes = getUniqueBoxesForFrameNo(getNumberOfPage());
                        for (BoxLink boxLink : uniqueBoxes) {
                            ContentArticle contentArticle = issueDcsm.getContentArticle(boxLink.url);
                            PageViewArticleListCell cell = articleListItemsCache.get(contentArticle);
                        }

                        // Views are touched only through mainView.post, which runs the work on the
                        // UI thread.
                        final View mainView = ((ReaderActivityBase) context).findViewById(android.R.id.content);

                        mainView.post(new Runnable() {
                            @Override
                            public void run() {
                                pageViewArticleList.invalidateViews();
                                if (pageViewArticleList.getAdapter().getCount() > 0) {
                                    showArticleList();
                                } else {
                                    hideArticleList();
                                }

                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Cancels any earlier timer first, so only the newest one can hide the list. With hideOnTimer
     * the list hides after DELAY_HIDE_BARS. The list is made visible only when the adapter has
     * rows, and pageViewArticleList must already be set.
     */
    public void showArticleList(Boolean hideOnTimer) {
        if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid() && app.dynamicConfigFile.getEnableListViewOnPrintPage()) {
            if (pageViewArticleList.getAdapter() != null && pageViewArticleList.getAdapter().getCount() > 0) {
                pageViewArticleList.setVisibility(View.VISIBLE);
            }

            if (hideArticleListTimer != null) {
                hideArticleListTimer.cancel();
                hideArticleListTimer.purge();
            }

            if (hideOnTimer) {
                hideArticleListTimer = new Timer("PageViewHideTimer");
                // Timer tasks run on the timer's own thread, so the hide is passed to the UI
                // thread through runOnUiThread.
                hideArticleListTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ((ReaderActivityBase) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideArticleList();
                            }
                        });
                    }
                }, DELAY_HIDE_BARS);
            }
        }
    }

    // returns top margin to use for aligning article list view to top of page in
    // portrait or landscape mode
    public int articleListViewTopOffsetOfPage(int topBarHeight) {
        // Centres the fitted first page in the display: a 1920-pixel display with a 1600-pixel
        // page gives 160; a 1880-pixel page gives 20, which is raised to the topBarHeight minimum
        // of 30.
        Size displaySize;
        Size pageSize;
        if (getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            displaySize = app.GetAppDisplaySizePortrait();
            pageSize = getFullPageSizePortrait(currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().get(0));
        } else {
            displaySize = app.GetAppDisplaySizeLandscape();
            pageSize = getFullPageSizeLandScape(currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().get(0));
        }
        int offset = (displaySize.height - pageSize.height) / 2;
        if (offset < topBarHeight) {
            offset = topBarHeight;
        }
        return offset;
    }

    protected Size getFullPageSizePortrait(ContentPDF page) {
        Size pageImageSize = new Size(page.getImageWidth(), page.getImageHeight());
        return ReaderLibApplicationBase.CalcPortraitImageSize(pageImageSize, this.app.GetAppDisplaySizePortrait());
    }

    protected Size getFullPageSizeLandScape(ContentPDF page) {
        Size pageImageSize = new Size(page.getImageWidth(), page.getImageHeight());
        return ReaderLibApplicationBase.CalcLandscapeImageSize(pageImageSize, this.app.GetAppDisplaySizeLandscape(), app.getBaseContext());
    }

    /**
     * Acts only when the list is visible; INVISIBLE keeps the list's place in the layout.
     */
    private void hideArticleList() {
        if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid() && app.dynamicConfigFile.getEnableListViewOnPrintPage() && pageViewArticleList.getVisibility() == View.VISIBLE) {
            if (hideArticleListTimer != null) {
                hideArticleListTimer.cancel();
                hideArticleListTimer.purge();
                hideArticleListTimer = null;
            }
            pageViewArticleList.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Queues one request per page with a plain post at priority 4, behind requests at priority
     * below 2; the tiles load only content, not bitmaps.
     */
    public void preloadImageTileThumbs_LoadThread() {
        app.preDownloadThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                int s = currentIssueFeed.getIssuePagesArray_AvailableOnly().size();
                for (int pageNo = 0; pageNo < s; pageNo++) {
                    prepareImageTileThumb(currentIssueFeed, pageNo, 4, false);
                }
            }

        });
    }

    /**
     * Returns the cached tile for pageNo if there is one. Otherwise it sizes a tile by fitting the
     * page's original size into the thumbnail bar's thumb size (or the defaults), creates it only
     * when the pager holds a view tagged with the current PDF's local file path, caches it and
     * queues its download. When no such view exists it returns null and caches nothing, so a later
     * call tries again.
     */
    private ImageTile prepareImageTileThumb(final ContentFeed issueFeed, int pageNo, int priority, boolean loadBitmapWithContent) {
        ImageTile imgTile = null;
        if (!imageTilesThumbs.containsKey(pageNo)) {
            if (issueFeed.getIssuePDFPagesArrayWithPaidOnly() != null && issueFeed.getIssuePDFPagesArrayWithPaidOnly().size() > 0) {
                ContentPDF page = issueFeed.getIssuePDFPagesArrayWithPaidOnly().get(pageNo);
                Size thumbSize;
                if (pageViewThumbnailBar != null && pageViewThumbnailBar.getThumbSize() != null) {
                    thumbSize = pageViewThumbnailBar.getThumbSize();
                } else {
                    thumbSize = new Size(VarsBase.PageView_ThumbnailBar_ImageWidth, VarsBase.PageView_ThumbnailBar_ImageHeight);
                }
                ContentImageTile contentImageTile = page.getContentImageTileSize(MiscHelpers.GetAspectFitSize(page.getOriginalPageSize(), thumbSize));

                View view = viewPager.findViewWithTag(getCurrentPDF().getLocalFilePath());
                if (view != null) {
                    PDFView pdfView = (PDFView) view.findViewById(R.id.image);
                    imgTile = new ImageTile(contentImageTile, null, pageNo, pdfView, pdfView);
                    // The put is made while holding the map's lock, the same monitor that
                    // Hashtable's own methods use.
                    synchronized (imageTilesThumbs) {
                        imageTilesThumbs.put(pageNo, imgTile);
                    }

                    imgTile.setLoadBitmapWithContent(loadBitmapWithContent);
                    downloadTile_LoadThread(imgTile, priority);
                }
            }
        } else {
            imgTile = imageTilesThumbs.get(pageNo);
        }
        return imgTile;
    }

    /**
     * Landscape frame 3 gives page 5 and frame 0 gives page 0; portrait returns the frame number
     * unchanged.
     */
    protected int frameIndexToPageIndex(int frameNo, Boolean forPortrait) {
        if (!forPortrait) {
            if (frameNo == 0) {
                frameNo = 0;
            } else {
                frameNo = frameNo * 2 - 1;
            }
        }
        return frameNo;
    }

    /**
     * A right page is even and non-zero, for example page 6 of the spread {5,6}.
     */
    private Boolean landscapeIsRightPage(int pageNo, int noOfPages) {
        return (pageNo % 2) == 0 && pageNo != 0 ? true : false;
    }

    /**
     * A left page is odd and not the last page, for example page 5, which pairs with 6.
     */
    private Boolean landscapeIsLeftPage(int pageNo, int noOfPages) {
        return (pageNo % 2) == 1 && pageNo != (noOfPages - 1) ? true : false;
    }

    /**
     * Page 0 stands alone, and so does the last page when the count is even, for example page 9 of
     * 10.
     */
    private Boolean landscapeIsMiddlePage(int pageNo, int noOfPages) {
        return (pageNo == 0) ? true : (pageNo == (noOfPages - 1)) && ((noOfPages % 2) ==
                0) ? true : false;
    }

    /**
     * Frame 3 gives page 5, a left page, so the result is {5,6}. With 10 pages, frame 5 gives page
     * 9, a middle page, so the result is {9}. Returns null when no rule applies.
     */
    protected int[] landscapeGetPagesForFrame(int frameNo, int noOfPages) {


        int framePageNo = frameIndexToPageIndex(frameNo, false);

        int[] res;
        if (landscapeIsLeftPage(framePageNo, noOfPages)) {
            res = new int[]{framePageNo, framePageNo + 1};
        } else if (landscapeIsRightPage(framePageNo, noOfPages)) {
            res = new int[]{framePageNo - 1, framePageNo};
        } else if (landscapeIsMiddlePage(framePageNo, noOfPages)) {
            res = new int[]{framePageNo};
        } else {
            res = null;
        }
        return res;
    }

    protected int pageIndexToFrame(int pageIndex, boolean forPortrait) {
        return pageIndexToFrame(pageIndex, forPortrait, false);
    }

    /**
     * -1 is treated as page 0. Landscape uses (p+1)/2: pages 5 and 6 both give 3, and page 1 gives
     * 1. With excludeLockedPages, the locked pages at or before p in the paid-only list are added
     * first: p = 4 with 2 locked pages gives 6, which is landscape frame 3.
     */
    protected int pageIndexToFrame(int pageIndex, boolean forPortrait, boolean excludeLockedPages) {
        if (pageIndex == -1) {
            pageIndex = 0;
        }
        int pageIndexWithoutLockedPages = pageIndex;
        if (excludeLockedPages) {
            int numberOfLockedPagesUpToPageIndex = 0;
            ArrayList<ContentPDF> allPages = currentIssueFeed.getIssuePDFPagesArrayWithPaidOnly();
            ContentPDF page = currentIssueFeed.getIssuePDFPagesArrayWithPaidOnly().get(pageIndex);
            for (int i = 0; i <= currentIssueFeed.getIssuePDFPagesArrayWithPaidOnly().indexOf(page); i++) {
                if (allPages.get(i).isLocked()) {
                    numberOfLockedPagesUpToPageIndex++;
                }
            }
            pageIndexWithoutLockedPages = pageIndex + numberOfLockedPagesUpToPageIndex;
        }

        if (!forPortrait) {
            if (pageIndexWithoutLockedPages == 0) {
                pageIndexWithoutLockedPages = 0;
            } else {
                pageIndexWithoutLockedPages = (pageIndexWithoutLockedPages + 1) / 2;
            }
        }
        return pageIndexWithoutLockedPages;
    }

    /**
     * tilesDest must hold at least 2 entries; both are cleared first. Returns true for a frame in
     * range even if its tiles are still null. Example with 10 pages in landscape: lastFrameNo is
     * 5, and frame 3 fills the tiles for pages 5 and 6.
     */
    public boolean getThumbsForFrame(int frameNo, boolean forPortrait, ImageTile[] tilesDest /* should be ImageTile[2] */) {
        for (int i = 0; i < 2; i++) {
            tilesDest[i] = null;
        }
        int noOfPages = currentIssueFeed.getIssuePDFPagesArrayWithPaidOnly().size();
        int lastFrameNo = pageIndexToFrame(noOfPages - 1, forPortrait);
        boolean found = false;
        if (frameNo >= 0 && frameNo <= lastFrameNo) {
            int pages[] = new int[]{frameNo};

            if (!forPortrait) {
                pages = landscapeGetPagesForFrame(frameNo, noOfPages);
            }

            for (int i = 0; i < pages.length; i++) {
                int pageNo = pages[i];
                ImageTile tileForPage = null;
                if (imageTilesThumbs.containsKey(pageNo)) {
                    tileForPage = imageTilesThumbs.get(pageNo);
                }
                if (tileForPage == null) {
                    tileForPage = prepareImageTileThumb(currentIssueFeed, pageNo, 0, true);
                } else {
                    // A cached tile whose content is loaded but whose bitmap is not is queued
                    // again at the front, with bitmap loading switched on.
                    if (tileForPage.IsContentLoaded() && !tileForPage.IsBitmapLoaded()) {
                        tileForPage.setLoadBitmapWithContent(true);
                        downloadTile_LoadThread(tileForPage, 0);
                    }
                }
                if (tileForPage != null) {
                    // Marks the tile for locked, paid-only display according to the page in the
                    // paid-only list.
                    tileForPage.setForPaidOnlyPage(currentIssueFeed.getIssuePDFPagesArrayWithPaidOnly().get(pageNo).isLocked());
                }
                tilesDest[i] = tileForPage;
            }
            found = true;

        }
        return found;
    }

    /**
     * Priorities 0 and 1 go to the front of the download queue, and 2 or more go to the back in
     * order; getThumbsForFrame uses 0 and the preload uses 4.
     */
    private void downloadTile_LoadThread(final ImageTile imageTile, final int priority) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                imageTile.getTile().startLoadingWithDisplayTarget(imageTile, false, priority);
            }
        };
        if (priority < 2) {
            app.downloadThreadHandler.postAtFrontOfQueue(task);
        } else {
            app.downloadThreadHandler.post(task);
        }
    }

    private void showArticleList() {
        showArticleList(true);
    }

    /**
     * Posted so the layout has measured widths. Changes the layout only when the list is wider
     * than half the shorter screen side; it then pins the list to the right edge at that width,
     * starting to the right of the audio player. Example: a content view 1200x1920 with right edge
     * 1200 and a 700-pixel list gives left 600 and width 600; with an audio player ending at 650,
     * left 650 and width 550.
     */
    public void adjustSizeOfArticleListView() {
        final View mainView = ((ReaderActivityBase) context).findViewById(android.R.id.content);

        mainView.post(new Runnable() {
            @Override
            public void run() {
                if (pageViewArticleList != null) {
                    int mainViewPortraitWidth = (mainView.getWidth() < mainView.getHeight()) ? mainView.getWidth() : mainView.getHeight();
                    if (pageViewArticleList.getWidth() > mainViewPortraitWidth / 2 ||
                            (audioPlayer != null && audioPlayer.getRight() > pageViewArticleList.getLeft())) {

                        if (pageViewArticleList.getWidth() > mainViewPortraitWidth / 2) {
                            int newLeftPos = mainView
                                    .getRight() - mainViewPortraitWidth / 2;
                            if (audioPlayer != null && audioPlayer.getRight() > newLeftPos) {
                                newLeftPos = audioPlayer.getRight();
                            }

                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pageViewArticleList.getLayoutParams();
                            lp.leftMargin = newLeftPos;
                            lp.width = mainView.getRight() - newLeftPos;

                            if (VarsBase.articleListViewAlignedToTopOfPage && currentIssueFeed != null && currentIssueFeed.getIssuePagesArray_AvailableOnly().size() > 0) {
                                lp.topMargin = articleListViewTopOffsetOfPage(30);
                            }
                            pageViewArticleList.setLayoutParams(lp);

                            int cnt = (pageViewArticleList.getAdapter() != null) ? pageViewArticleList.getAdapter().getCount() : 0;
                            if (cnt > 0) {
                                showArticleList();
                            } else {
                                hideArticleList();
                            }
                        }


                    }
                }
            }
        });
    }

    /**
     * Indexes the unique article boxes of the current frame and looks the article up by the box
     * URL.
     */
    protected ContentArticle articleForIndexPath(final int indexPath) {
        final BoxLink boxForCell = getUniqueBoxesForFrameNo(getNumberOfPage()).get(indexPath);
        final DownloadedContentSetManager issueDcsm = currentIssueFeed.getIssueDcsm();

        ContentArticle article = issueDcsm.getContentArticle(boxForCell.url);
        return article;
    }

    /**
     * In landscape, the pages of the current frame as landscapeGetPagesForFrame pairs them: frame
     * 0 gives {0} and frame 3 gives {5,6}. In portrait the result is the current item, or null
     * when the item is out of range.
     */
    private int[] getNumberOfPage() {
        int[] pages = null;
        if (getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            pages = landscapeGetPagesForFrame(viewPager.getCurrentItem(), currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().size());
        } else {
            pages = (viewPager.getCurrentItem() >= 0 && viewPager.getCurrentItem() < viewPager.getAdapter().getCount()) ?
                    new int[]{viewPager.getCurrentItem()} : null;
        }
        return pages;
    }

    /**
     * Acts only on double-tap box types: it handles article and image boxes and ignores any other
     * type.
     */
    public void runDoubleTapEvent(float x, float y, final BoxLink boxLink) {
        if (boxLink != null) {
            BoxLink selectedBox = null;
            if (BoxLink.IsDoubleTapBoxType(boxLink.getBoxContentType())) {
                selectedBox = boxLink;
            }
            if (selectedBox != null) {

                switch (selectedBox.getBoxContentType()) {
                    case article:
                        ContentArticle articleToLoad = getCurrentIssueFeed().getIssueDcsm().getContentArticle(selectedBox.url);
                        Intent intent = new Intent();
                        // Opens the article web view through a transition; on open, it stores the
                        // article and feed as current and tracks the click.
                        intent.setClass(getContext(), app.getArticleWebViewClass());
                        TransitionTarget target = new TransitionTarget(articleToLoad, intent);
                        TransitionHelper transitionHelper = new TransitionHelper((ReaderActivityBase) getContext(), target, true);
                        final BoxLink targetBox = selectedBox;
                        transitionHelper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                            @Override
                            public void onWillOpenTarget() {
                                if(app.clickHolder != null) {
                                    // Open-operation code 3 is passed as it stands to the click
                                    // holder.
                                    app.clickHolder.setOpenOperation(3);
                                }
                                app.currentSelectedArticle = articleToLoad;
                                app.currentSelectedFeed = getCurrentIssueFeed();
                                trackEventLinkClick(targetBox);
                            }

                            @Override
                            public void onWillCancel() {

                            }
                        });
                        transitionHelper.go();
                        break;
                    case image:
                        DownloadedContentSetManager dcsm = getCurrentIssueFeed().getIssueDcsm();
                        ContentImage contentImage = dcsm.getContentImage(selectedBox.url);
                        // Syncs with the database before the extra data is read.
                        contentImage.syncContentObjectWithDatabase();

                        JSONObject extraData = contentImage.getExtraData();
                        if (extraData != null) {
                            try {
                                // getString throws JSONException when the key is missing; that is
                                // caught below and no gallery opens.
                                String articleUrl = extraData.getString("articleUrl");
                                ContentArticle currentArticle = app.currentSelectedIssue.getIssueDcsm().getContentArticle(articleUrl);
                                // The gallery opens only when the named article has gallery items,
                                // and the intent carries the tapped image URL as the default item.
                                if (articleUrl != null && currentArticle.getGallery().getItems().size() > 0) {
                                    final ReaderLibApplicationBase readerLibApplication = app;
                                    readerLibApplication.currentSelectedIssue = getCurrentIssueFeed();

                                    intent = new Intent();
                                    intent.setClass(getContext(), readerLibApplication.getGalleryClass());
                                    intent.putExtra("DEFAULT_ITEM_URL", selectedBox.url);
                                    intent.putExtra("ARTICLE_URL", articleUrl);

                                    ((ReaderActivityBase) getContext()).startActivity(intent);

                                    trackEventLinkClick(selectedBox);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Keeps article boxes whose URL has not been seen yet, compared without case, in page order
     * and then box order, so the first occurrence wins. Skips -1 and out-of-range pages, and
     * returns null when the list feature is off.
     */
    protected ArrayList<BoxLink> getUniqueBoxesForFrameNo(int[] frameNo) {
        ArrayList<BoxLink> result = null;
        if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid() && app.dynamicConfigFile.getEnableListViewOnPrintPage()) {
            result = new ArrayList<>();
            for (int i : frameNo) {
                if (i != -1 && i < currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().size()) {
                    ContentPDF pdf = currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().get(i);
                    ArrayList<BoxLink> boxLinks = pdf.getBoxLinks();
                    if (boxLinks != null) {
                        for (BoxLink boxLink : boxLinks) {
                            if (boxLink.getBoxContentType() == ContentType.article) {
                                Boolean isUnique = true;
                                for (BoxLink uniqueBoxLink : result) {
                                    if (uniqueBoxLink.url.equalsIgnoreCase(boxLink.url)) {
                                        isUnique = false;
                                        break;
                                    }
                                }
                                if (isUnique) {
                                    result.add(boxLink);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reuses convertView when given; otherwise it inflates with the list as parent, for layout
     * params only, without attaching.
     */
    protected PageViewArticleListCell createPageViewArticleListCellForArticle(ContentArticle contentArticle, PageViewArticleListCell convertView) {
        PageViewArticleListCell cell = convertView;
        if (cell == null) {
            LayoutInflater inflater = ((ReaderActivityBase) context).getLayoutInflater();
            cell = (PageViewArticleListCell) inflater.inflate(R.layout.printpagearticlelistcell, pageViewArticleList, false);
        }
        cell.pageViewBase = null;
        cell.pdfViewBase = this;
        decorateCellWithArticle(cell, contentArticle);
        return cell;
    }

    /**
     * Starts loading the article, with the cell as display target, only when its social media
     * comments are still null.
     */
    protected void decorateCellWithArticle(PageViewArticleListCell cell, ContentArticle article) {
        cell.decorateWithArticle(article);
        if (article.getSocialMediaComments() == null) {
            article.startLoadingWithDisplayTarget(cell, false, 0);
        }
    }

    /**
     * Dispatches a single-tap box on page index by its type. The page at index, which must exist
     * in the available list, is the one reported to analytics. Every branch except printPage
     * catches and logs its own exceptions.
     */
    public void runningBoxEvent(BoxLink box, int index) {
        ContentPDF contentPDF = this.currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().get(index);
        boolean boxHandled = false;
        if (box != null) {
            switch (box.getBoxContentType()) {
                case externalAudio:
                    try {
                        // The audio is resolved from the issue's content set and played by the
                        // hosting activity.
                        ContentAudio contentAudioToPlay = this.currentIssueFeed.getIssueDcsm().getContentExternalAudio(box.url);
                        ((ReaderActivityBase) context).PlayContentAudio(contentAudioToPlay);
                        boxHandled = true;
                        trackEventLinkClick(box);
                    } catch (Exception ex) {
                        Log.d(TAG, "Error: " + ex.getMessage());
                    }
                    break;
                case externalVideo:
                    try {
                        // Non-mp4 URLs open the article web view in video mode. An mp4 first
                        // stores currentBox, currentIndexForBox and isPlay, which
                        // setCurrentPageForAdapter and getBoxForLastPlay read, and then plays
                        // inline.
                        if (!box.url.endsWith(".mp4")) {
                            Log.d(TAG, "Run boxs: " + box.url);
                            ContentVideo videoToPlay = this.currentIssueFeed.getIssueDcsm().getContentExternalVideo(box.url);
                            ((ReaderActivityBase) context).readerLibApplication.currentSelectedArticle = videoToPlay;
                            ((ReaderActivityBase) context).readerLibApplication.currentSelectedFeed = this.currentIssueFeed;
                            Intent intent = new Intent();
                            intent.putExtra("displayVideoArticle", true);
                            intent.setClass(((ReaderActivityBase) context), ((ReaderActivityBase) context).readerLibApplication.getArticleWebViewClass());
                            if(app.clickHolder != null) {
                                app.clickHolder.setOpenOperation(3);
                                app.clickHolder.setOpenOperationToBack(5);
                            }
                            ((Activity) getContext()).startActivity(intent);
                            boxHandled = true;
                        } else {
                            ((ReaderActivityBase) context).readerLibApplication.currentBox = box;
                            ((ReaderActivityBase) context).readerLibApplication.currentIndexForBox = index;
                            ((ReaderActivityBase) context).readerLibApplication.isPlay = true;

                            playMp4VideoInBox(box, index);

                        }
                        trackEventLinkClick(box);
                    } catch (Exception ex) {
                        Log.d(TAG, "Error: " + ex.getMessage());
                    }
                    break;
                case printPage:
                    // The target page is found by image source. On open this only moves the pager;
                    // unlike the seek-bar jump, it does not call SetCurrentPage here.
                    final ContentPDF pageToJumpTo = app.currentSelectedIssue.getIssueDcsm().getContentPDFFromImageSrc(box.url);
                    TransitionTarget target = new TransitionTarget(pageToJumpTo);
                    TransitionHelper transitionHelper = new TransitionHelper((ReaderActivityBase) context, target, false);
                    transitionHelper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                        @Override
                        public void onWillOpenTarget() {
                            try {
                                int pageIndex = currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().indexOf(pageToJumpTo);
                                if (pageIndex > -1) {
                                    ReaderLibApplicationBase.getInstance().currentPage = pageIndex;
                                    setCurrentPageForAdapter(pageIndex);
                                    analyticsManager.trackEventLinkClickOnPDFPage(contentPDF, currentIssueFeed, "Print page", pageToJumpTo.getTitle());
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Exception: " + e.getMessage());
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
                    ((ReaderActivityBase) context).readerLibApplication.currentPage = index;
                    try {
                        String url = box.url;
                        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                            url = "http://" + url;
                        }
                        ReaderLibApplicationBase.showBrowserActivityWithURL(url, viewPager.getContext());
                        boxHandled = true;
                        analyticsManager.trackEventLinkClickOnPDFPage(contentPDF, currentIssueFeed, "Hyperlink", url);
                    } catch (Exception ex) {
                        Log.d(TAG, "Error: " + ex.getMessage());
                    }
                    break;
                case externalTel:
                    try {
                        // Runs only when phone links are supported. ACTION_CALL needs the
                        // CALL_PHONE permission; a SecurityException from a missing permission is
                        // caught and logged below.
                        if (((ReaderActivityBase) context).readerLibApplication.isPhoneCallLinkSupported()) {
                            String phoneNo = box.url;
                            if (!phoneNo.startsWith("tel:")) {
                                phoneNo = "tel:" + phoneNo;
                            }
                            ((ReaderActivityBase) context).readerLibApplication.currentPage = index;
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse(phoneNo));
                            context.startActivity(callIntent);
                            boxHandled = true;
                            analyticsManager.trackEventLinkClickOnPDFPage(contentPDF, currentIssueFeed, "Call", phoneNo);
                        }
                    } catch (Exception ex) {
                        Log.d(TAG, "Error: " + ex.getMessage());
                    }
                    break;
                case externalEmail:
                    try {
                        ((ReaderActivityBase) context).readerLibApplication.currentPage = index;
                        // Trims the value and adds mailto: when the prefix is absent, checking
                        // without case; MailTo.parse then supplies the recipient for the chooser.
                        String mailTo = box.url.trim();
                        if (!mailTo.toLowerCase().startsWith("mailto:")) {
                            mailTo = "mailto:" + mailTo;
                        }
                        MailTo mt = MailTo.parse(mailTo);
                        Intent emailIntent = ((ReaderActivityBase) context).readerLibApplication.createEmailIntent();
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                        context.startActivity(((ReaderActivityBase) context).readerLibApplication.createEmailChooserIntent(emailIntent));
                        boxHandled = true;
                        analyticsManager.trackEventLinkClickOnPDFPage(contentPDF, currentIssueFeed, "Email", mailTo);
                    } catch (Exception ex) {
                        Log.d(TAG, "Error: " + ex.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Stores the box and resolves the content to report: audio, video or article by URL, or, for
     * an image, the article named in its extra data. Other types leave it null. It then asks the
     * loader for the enclosing contents, and waitForBoxs reports once it receives that same
     * content.
     */
    public void trackEventLinkClick(BoxLink box) {
        this.boxLinkWaitingToTrack = box;
        contentOfLinkWaitingForEnclosingFeedsToTrack = null;
        switch (this.boxLinkWaitingToTrack.getBoxContentType()) {
            case externalAudio:
                contentOfLinkWaitingForEnclosingFeedsToTrack = this.currentIssueFeed.getIssueDcsm().getContentExternalAudio(this.boxLinkWaitingToTrack.url);
                break;
            case externalVideo:
                contentOfLinkWaitingForEnclosingFeedsToTrack = this.currentIssueFeed.getIssueDcsm().getContentExternalVideo(this.boxLinkWaitingToTrack.url);
                break;
            case article:
                contentOfLinkWaitingForEnclosingFeedsToTrack = this.currentIssueFeed.getIssueDcsm().getContentArticle(box.url);
                break;
            case image:
                ContentImage contentImage = this.currentIssueFeed.getIssueDcsm().getContentImage(this.boxLinkWaitingToTrack.url);

                JSONObject extraData = contentImage.getExtraData();
                try {
                    String articleUrl = extraData.getString("articleUrl");
                    contentOfLinkWaitingForEnclosingFeedsToTrack = this.currentIssueFeed.getIssueDcsm().getContentArticle(articleUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Error: " + e.getMessage());
                }
                break;
            default:
                break;
        }
        if(pdfViewBaseWithoutActivity != null){
            getContentsOnTheWayToRootLoader().loadEnclosingContentsUpToRootForDisplayContent(contentOfLinkWaitingForEnclosingFeedsToTrack, pdfViewBaseWithoutActivity);
        }else {
            getContentsOnTheWayToRootLoader().loadEnclosingContentsUpToRootForDisplayContent(contentOfLinkWaitingForEnclosingFeedsToTrack, (PDFViewBase) context);
        }
    }

    /**
     * Creates the loader on first use and returns the same instance afterwards.
     */
    private ContentsOnTheWayToRootLoader getContentsOnTheWayToRootLoader() {
        if (this.contentsOnTheWayToRootLoader == null) {
            this.contentsOnTheWayToRootLoader = new ContentsOnTheWayToRootLoader();
        }
        return this.contentsOnTheWayToRootLoader;
    }

    /**
     * Destroys every player, then empties the list.
     */
    public void clearVideoPlayer() {
        if (sharedVideoPlayers != null) {
            Log.d(TAG, "clearVideo");
            for (VideoPlayer videoPlayer : sharedVideoPlayers) {
                videoPlayer.onDestroy();
            }
            sharedVideoPlayers.clear();
        }
    }

    /**
     * Pauses the players that are playing, detaching their listeners first, then hides each one
     * off screen and empties the list, so InitVideoPlayer builds new players the next time.
     */
    public void pauseVideoPlayer(){
        if (sharedVideoPlayers != null) {
            Log.d(TAG, "pauseVideo");
                for (VideoPlayer videoPlayer : sharedVideoPlayers) {
                    videoPlayer.hideProgressBar();
                    if (videoPlayer.getPlayer() != null) {
                        if (videoPlayer.getPlayer().getPlayerControl().isPlaying()) {
                            videoPlayer.getPlayer().removeListener(videoPlayer);
                            videoPlayer.getPlayer().getPlayerControl().pause();
                        }
                    }

                    videoPlayer.onPause();
                    videoPlayer.hideOutOfScreen();
            }
            sharedVideoPlayers.clear();
        }
    }

    public void resumeVideoPlayer() {
        if (sharedVideoPlayers != null) {
            Log.d(TAG, "resumeVideo");
            for (VideoPlayer videoPlayer : sharedVideoPlayers) {
                videoPlayer.onResume();
            }
        }
    }

    /**
     * Destroys the players but keeps them in the list.
     */
    public void destroyVideoPlayer() {
        if (sharedVideoPlayers != null) {
            Log.d(TAG, "destroyVideo");
            for (VideoPlayer videoPlayer : sharedVideoPlayers) {
                videoPlayer.onDestroy();
            }
        }
    }

    /**
     * Finds the first page of the current frame (frame*2-1 in landscape) and reports only when
     * content is the same object (==) as the pending one. The article and image cases clear the
     * pending content so a repeat call reports nothing; the audio and video cases keep it.
     */
    public void waitForBoxs(IContent content) {
        if (viewPager != null) {
            int index = viewPager.getCurrentItem();
            if (getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                if (index != 0) {
                    index = index * 2 - 1;
                }
            }
            if (content == contentOfLinkWaitingForEnclosingFeedsToTrack) {
                if (currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().size() > index && index >= 0) {
                    ContentPDF contentPDF = currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().get(index);
                    switch (this.boxLinkWaitingToTrack.getBoxContentType()) {
                        case externalAudio:
                            ContentAudio audioToPlay = this.currentIssueFeed.getIssueDcsm().getContentExternalAudio(this.boxLinkWaitingToTrack.url);
                            ReaderLibApplicationBase.getInstance().analyticsManager.trackEventLinkClickOnPDFPage(contentPDF, currentIssueFeed, "Video", audioToPlay.contentPath(audioToPlay.getTitle(), "Audio"));
                            break;
                        case externalVideo:
                            ContentVideo videoToPlay = this.currentIssueFeed.getIssueDcsm().getContentExternalVideo(this.boxLinkWaitingToTrack.url);
                            ReaderLibApplicationBase.getInstance().analyticsManager.trackEventLinkClickOnPDFPage(contentPDF, currentIssueFeed, "Video", videoToPlay.contentPath(videoToPlay.getTitle(), "Video"));
                            break;
                        case article:
                            ReaderLibApplicationBase.getInstance().analyticsManager.trackEventLinkClickOnPDFPage(contentPDF, currentIssueFeed, "Article", contentOfLinkWaitingForEnclosingFeedsToTrack.contentPath());
                            contentOfLinkWaitingForEnclosingFeedsToTrack = null;
                            break;
                        case image:
                            ContentArticle article = (ContentArticle) contentOfLinkWaitingForEnclosingFeedsToTrack;
                            Gallery gallery = article.getGallery();
                            String imageName = gallery.imageNameForURL(this.boxLinkWaitingToTrack.url);
                            ReaderLibApplicationBase.getInstance().analyticsManager.trackEventLinkClickOnPDFPage(contentPDF, currentIssueFeed, "Gallery", contentOfLinkWaitingForEnclosingFeedsToTrack.contentPath(contentOfLinkWaitingForEnclosingFeedsToTrack.getTitle() + "/" + imageName, "Gallery"));
                            contentOfLinkWaitingForEnclosingFeedsToTrack = null;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Relies on the box's device rect, set during hit-testing, to place the player. Reuses the
     * player whose box rect is equal; returns null when mp4 video is disabled or construction
     * throws.
     */
    public VideoPlayer InitVideoPlayer(BoxLink box) {
        VideoPlayer videoPlayer = null;
        if (VarsBase.enableMp4Video) {
            try {
                if (sharedVideoPlayers != null && sharedVideoPlayers.size() > 0) {
                    for (VideoPlayer playerTmp : sharedVideoPlayers) {
                        if (playerTmp.box.rect.equals(box.rect)) {
                            return playerTmp;
                        }
                    }
                }
                videoPlayer = new VideoPlayer(3, "Box", box.url, (ReaderActivityBase) context);
                videoPlayer.box = box;
                videoPlayer.AddVideoViewToContainer(box.getDeviceRect());
                videoPlayer.AddToActivity((ReaderActivityBase) context);
                sharedVideoPlayers.add(videoPlayer);
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
                videoPlayer = null;
            }
        }
        return videoPlayer;
    }

    /**
     * Resumes a player that is already playing, and otherwise prepares a new one for this page and
     * box.
     */
    public void playMp4VideoInBox(BoxLink box, int index) {
        if (VarsBase.enableMp4Video) {
            Log.d(TAG, "playMP4VideoInBox");
                VideoPlayer videoPlayer = InitVideoPlayer(box);
                if (videoPlayer != null) {
                    if (videoPlayer.getPlayer() != null && videoPlayer.getPlayer().getPlayerControl().isPlaying()) {
                        videoPlayer.onResume();
                        videoPlayer.getPlayer().getPlayerControl().start();
                    } else {
                        videoPlayer.pageNo = index;
                        videoPlayer.box = box;
                        videoPlayer.preparePlayer();
                        sharedVideoPlayers.get(sharedVideoPlayers.indexOf(videoPlayer)).onResume();
                    }
                    // Seeks to the shared position in app.currentVideoPosition, which
                    // moveVideoPosition resets to 0.
                    videoPlayer.getPlayer().seekTo(app.currentVideoPosition);
                }

        }
    }

    public void resetVideoSize() {
        if (sharedVideoPlayers != null) {
            for (VideoPlayer videoPlayer : sharedVideoPlayers) {
                videoPlayer.resetSize();
            }
        }
    }

    /**
     * Empties the list at once, while each posted runnable keeps its own player reference and runs
     * later on the UI thread. Each runnable also resets the shared fullscreen, position and play
     * flags.
     */
    public void moveVideoPosition(float x, float y){
        if (sharedVideoPlayers != null) {
            for (final VideoPlayer videoPlayer : sharedVideoPlayers) {
                videoPlayer.getReaderActivityBase().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoPlayer.hideProgressBar();
                        if (videoPlayer.getPlayer() != null) {
                            if (videoPlayer.getPlayer().getPlayerControl().isPlaying()) {
                                videoPlayer.getPlayer().removeListener(videoPlayer);
                                videoPlayer.getPlayer().getPlayerControl().pause();
                            }
                        }
                        app.isFullscreen = false;
                        app.currentVideoPosition = 0;
                        app.isPlay = false;

                        videoPlayer.onPause();
                        videoPlayer.hideOutOfScreen();
                    }
                });
            }
            sharedVideoPlayers.clear();
        }
    }
}
