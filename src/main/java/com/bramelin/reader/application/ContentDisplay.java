/*
 * Hosts one page of reader content inside a horizontally paged container, inflating a layout with
 * a title, back and page-view buttons, a progress bar and a web view container, and placing that
 * root at a left margin of page times screen width. loadContent starts an asynchronous load with
 * this object as the target. onContentLoaded then passes the result to displayContent, or parks it
 * in contentWaitingForWebView until the web view, built on the UI thread, exists. attach and
 * release add and remove the root from the parent and create or destroy the web view. Subclasses
 * override displayContent to render.
 */
package com.bramelin.reader.application;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticleWithTemplate;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;

public class ContentDisplay implements IDownloadedContentLoader {

    static final String TAG = ContentDisplay.class.getSimpleName();
    // content that finished loading before the web view was created
    private Content contentWaitingForWebView;

    protected FrameLayout root;

    private FrameLayout mWebViewContainer;
    protected WebView mWebView;
    protected WebSettings mSettings;
    protected TextView mTitle;
    protected View mProgressBar;
    protected View mBack;
    protected View mPageView;

    public String anchor;

    protected ReaderLibApplicationBase readerLibApplication;
    protected ContentWebViewBase activity;
    protected int width;
    protected int height;
    /**
     * Content whose load is in flight. onContentLoaded compares against it by identity and clears
     * it, so isLoading is true only between loadContent and the matching callback.
     */
    protected Content loading;
    protected ViewGroup parent;
    protected boolean isAttached = false;
    /**
     * Index of this display in the paged row. It is multiplied by width to give the left margin,
     * so page 2 on a 1080-pixel-wide screen starts 2160 pixels in.
     */
    protected int page = 0;

    public ContentDisplay(ContentWebViewBase activity, ViewGroup parent, int resLayout) {
        this.activity = (ContentWebViewBase) activity;
        this.readerLibApplication = this.activity.readerLibApplication;
        this.parent = parent;

        // Inflated without a parent so that attach can add the root later, with layout params
        // computed from the page index.
        root = (FrameLayout) activity.getLayoutInflater().inflate(resLayout, null, false);

        mWebViewContainer = (FrameLayout) root.findViewById(R.id.web_view_container);
        mProgressBar = root.findViewById(R.id.progress_bar);
        mTitle = (TextView) root.findViewById(R.id.tv_title);
        mBack = root.findViewById(R.id.btn_back);
        mBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.upPressed(false);
            }
        });
        mPageView = root.findViewById(R.id.btn_page_view);
        // With no selected issue, the page-view button stays visible but gets no click listener.
        // For a text-only issue it is hidden but keeps its space, because INVISIBLE rather than
        // GONE is used.
        if (readerLibApplication.currentSelectedIssue != null) {
            if (readerLibApplication.currentSelectedIssue.getIssueType() == ContentFeed.IssueType.textOnly) {
                mPageView.setVisibility(View.INVISIBLE);
            } else {
                mPageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activity.goToPageView();
                    }
                });
            }
        }

        initWebView();
    }

    protected void initWebView() {
        // The web view is built on the UI thread, so it may not exist yet when the constructor or
        // attach returns. The null check makes repeated calls from the constructor, attach and
        // subclass overrides create only one instance.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mWebView != null) {
                    return;
                }
                mWebView = new WebView(activity);
                // Stays invisible until a subclass calls showWebView after its page has rendered.
                mWebView.setVisibility(View.INVISIBLE);
                mWebView.getSettings().setUseWideViewPort(true);
                mWebView.setOnTouchListener(activity);
                mWebView.setHorizontalScrollBarEnabled(false);
                mWebView.setLongClickable(false);
                // Returning true consumes long presses, so the web view's own long-press handling
                // does not start.
                mWebView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });

                mSettings = mWebView.getSettings();

                mWebViewContainer.addView(mWebView);
                // Content that finished loading before this runnable ran is displayed now, then
                // cleared so it is not shown twice.
                if (contentWaitingForWebView != null) {
                    displayContent(contentWaitingForWebView);
                    contentWaitingForWebView = null;

                }
            }
        });
    }

    /**
     * Recomputes the root's size from new metrics while keeping the same page index, so the root
     * moves to page times the new width.
     */
    public void rotate(DisplayMetrics metrics) {
        width = metrics.widthPixels;
        height = metrics.heightPixels;

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(width,
                FrameLayout.LayoutParams.MATCH_PARENT);

        frameParams.setMargins(page * width, 0, 0, 0);
        root.setLayoutParams(frameParams);
    }

    /**
     * Applies the application-wide font size before the load starts. The result arrives through
     * onContentLoaded or onDownloadError, with this object as the target.
     */
    protected void loadContent(Content contentInstance) {

        loading = contentInstance;
        loading.FontSize(readerLibApplication.webViewFontSize);
        loading.startLoadingWithDisplayTarget(this, false, 0);
    }

    /**
     * Empty hook that subclasses fill in to render. It is called from the thread that delivers
     * onContentLoaded, or from the UI thread when parked content is replayed.
     */
    protected void displayContent(Content content) {

    }

    @SuppressWarnings("unused")
    public boolean scrollBy(int lineIndex) {
        return false;
    }

    /**
     * Default for displays without pages: false reports that the page was not shown.
     */
    public boolean showPage(int pageIndex) {
        return false;
    }

    /**
     * The web view may already be null after release, so it is paused only if present.
     */
    public void onPause() {
        mProgressBar.setVisibility(View.GONE);

        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    public void onResume() {
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    /**
     * Width, height and page are set before the posted runnable reads them. initWebView is called
     * again because release destroys the web view.
     */
    public void attach(int page, DisplayMetrics metrics) {
        isAttached = true;
        initWebView();

        this.width = metrics.widthPixels;
        this.height = metrics.heightPixels;
        this.page = page;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(width,
                        FrameLayout.LayoutParams.MATCH_PARENT);

                frameParams.setMargins(ContentDisplay.this.page * width, 0, 0, 0);
                parent.addView(root, frameParams);
            }
        });
    }

    /**
     * Shows the progress bar so the next attach starts in the loading state. The web view is
     * destroyed and the root detached on the UI thread, and isAttached turns false only when that
     * runnable runs.
     */
    public void release() {
        mProgressBar.setVisibility(View.VISIBLE);

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mWebViewContainer.removeView(mWebView);
                if (mWebView != null) {
                    mWebView.destroy();
                }
                mWebView = null;
                mTitle.setText("");

                parent.removeView(root);
                isAttached = false;
            }
        });
    }

    @Override
    public void onContentLoaded(IContent content) {

        if (content == loading) {
            if (mWebView == null) {
                contentWaitingForWebView = loading;
            } else {
                displayContent(loading);
            }
            loading = null;
        }
    }

    @Override
    public void onDownloadError(IContent content, Exception ex) {
        if (ex != null) {
            Log.d(TAG, "Error: " + ex.getMessage());
        }
        if (content.getClass() == ContentArticleWithTemplate.class) {
            onContentLoaded(content);
        }


    }

    /**
     * Precondition: a web view must exist. mWebView is null between release and the next
     * initWebView runnable.
     */
    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * Shows the progress bar in place of the page while new content is prepared.
     */
    protected void hideWebView() {
        if (mWebView != null) {
            mWebView.setVisibility(View.INVISIBLE);
        }
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses hideWebView once a subclass has finished rendering.
     */
    protected void showWebView() {
        if (mWebView != null) {
            mWebView.setVisibility(View.VISIBLE);
        }
        mProgressBar.setVisibility(View.GONE);
    }

    public boolean isLoading() {
        return loading != null;
    }

    public boolean isAttached() {
        return isAttached;
    }


}
