/*
 * Keeps a fixed set of reusable article and feed displays, all created up front, and hands out the
 * first one that is not attached. Callers obtain a display for a position. The pool forwards
 * lifecycle, rotation, font, bar and URL calls only to attached displays, so idle ones receive
 * none of them.
 */
package com.bramelin.reader.lib.helper;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.bramelin.reader.application.ArticleDisplay;
import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.FeedDisplay;
import com.bramelin.reader.application.R;

public class ContentDisplayPool {

    /**
     * Three of each kind, so at most three article displays and three feed displays can be
     * attached at once.
     */
    protected static final int MAX = 3;
    /**
     * Static arrays: constructing another pool replaces them for every instance.
     */
    public static ArticleDisplay[] articleDisplayPool;
    public static FeedDisplay[] feedDisplayPool;
    static final String TAG = ContentDisplayPool.class.getSimpleName();
    /**
     * Metrics passed to each display when it is attached; configChanged replaces them so that
     * later attaches use the new size.
     */
    protected DisplayMetrics mMetrics;

    public ContentDisplayPool(ContentWebViewBase activity, ViewGroup parent, DisplayMetrics metrics) {
        mMetrics = metrics;
        articleDisplayPool = new ArticleDisplay[MAX];
        for (int i = 0; i < MAX; i++) {
            articleDisplayPool[i] = new ArticleDisplay(activity, parent, R.layout.display_article);
        }
        feedDisplayPool = new FeedDisplay[MAX];
        for (int i = 0; i < MAX; i++) {
            feedDisplayPool[i] = new FeedDisplay(activity, parent, R.layout.display_feed);
        }
    }

    /**
     * Attaches the first free article display at aPosition with the current metrics. When all
     * three are attached it logs and returns null, so callers must handle a null result.
     */
    public ArticleDisplay obtainArticleDisplay(int aPosition, boolean showLastPage) {
        ArticleDisplay result = null;
        for (ArticleDisplay display : articleDisplayPool) {
            if (!display.isAttached()) {
                display.attach(aPosition, mMetrics, showLastPage);
                result = display;
                break;
            }
        }
        if (result == null)
            Log.e(TAG, "Empty ArticleDisplay pool!");
        return result;
    }

    /**
     * Works like obtainArticleDisplay, for feeds and without the last-page option.
     */
    public FeedDisplay obtainFeedDisplay(int aPosition) {
        FeedDisplay result = null;
        for (FeedDisplay display : feedDisplayPool) {
            if (!display.isAttached()) {
                display.attach(aPosition, mMetrics);
                result = display;
                break;
            }
        }
        if (result == null)
            Log.e(TAG, "Empty FeedDisplay pool!");
        return result;

    }

    /**
     * Stores the new metrics first. Attached article displays are told about the configuration
     * change before they are rotated; feed displays are only rotated.
     */
    public void configChanged(DisplayMetrics aMetrics) {
        mMetrics = aMetrics;
        for (ArticleDisplay display : articleDisplayPool) {
            if(display.isAttached()) {
                display.configChanged();
                display.rotate(aMetrics);
            }
        }
        for (FeedDisplay display : feedDisplayPool) {
            if(display.isAttached())
                display.rotate(aMetrics);
        }
    }

    public void pause() {
        for (ArticleDisplay display : articleDisplayPool) {
            if(display.isAttached())
                display.onPause();
        }
        for (FeedDisplay display : feedDisplayPool) {
            if(display.isAttached())
                display.onPause();
        }
    }

    public void resume() {
        for (ArticleDisplay display : articleDisplayPool) {
            if(display.isAttached())
                display.onResume();
        }
        for (FeedDisplay display : feedDisplayPool) {
            if(display.isAttached())
                display.onResume();
        }
    }

    public void showBars() {
        for (ArticleDisplay display : articleDisplayPool) {
            if(display.isAttached())
                display.showBars();
        }
    }

    public void releaseAll() {
        for (ArticleDisplay display : articleDisplayPool) {
            if(display.isAttached())
                display.release();
        }
        for (FeedDisplay display : feedDisplayPool) {
            if(display.isAttached())
                display.release();
        }
    }

    public void loadUrlToActiveFeeds(String url) {
        for (FeedDisplay display : feedDisplayPool) {
            if(display.isAttached())
                display.loadUrl(url);
        }
    }

    public void updateFontSize() {
        for (ArticleDisplay display : articleDisplayPool) {
            if(display.isAttached())
                display.updateFontSize();
        }
    }

    /**
     * Unlike configChanged, leaves the metrics and rotation alone and only notifies attached
     * article displays.
     */
    public void configChange() {
        for (ArticleDisplay display : articleDisplayPool) {
            if(display.isAttached())
                display.configChanged();
        }
    }
}
