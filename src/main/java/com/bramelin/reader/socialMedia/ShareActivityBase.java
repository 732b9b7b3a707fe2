/*
 * Shows a share screen for one article: its title, a share-options HTML page loaded from the app's
 * assets, and the article's comments HTML. Both pages resolve against the article's content
 * directory. The article comes from the intent's ARTICLE_URL extra, looked up in the current
 * issue, or else from the application's current selection. If ARTICLE_LOADED was passed,
 * initializeData binds the views at once; otherwise the article is loaded and onContentLoaded
 * binds them. A click in the share page whose URL contains a known marker opens the matching
 * comments activity and closes this one.
 */
package com.bramelin.reader.socialMedia;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.VarsBase;

import java.io.IOException;

public class ShareActivityBase extends ReaderActivityBase implements IDownloadedContentLoader,
        View.OnClickListener {

    public static final String ARTICLE_URL = "ARTICLE_URL";
    public static final String ARTICLE_LOADED = "ARTICLE_LOADED";

    private final static String TAG = ShareActivityBase.class.getSimpleName();

    private boolean isArticleLoaded;

    private ContentArticle currentArticle;

    private Button mCloseButton;

    private TextView mShareTitle;

    private WebView mShareWebView;

    private WebView mCommentsWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks on the shared application object that a share screen has been created.
        readerLibApplication.isShareActivity = true;

        setContentView(getLayoutResId());

        // Views can only be found after setContentView, so both setup calls follow it.
        setupWebViews();
        setupLabels();

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(ARTICLE_URL)) {
            // The same key is looked up twice: once for this screen, and once to make it the
            // application's current selected article as well.
            currentArticle = readerLibApplication.currentSelectedIssue.getIssueDcsm().getContentArticle(
                    getIntent().getExtras().getString(ARTICLE_URL));
            readerLibApplication.currentSelectedArticle = readerLibApplication.currentSelectedIssue.getIssueDcsm().getContentArticle(
                    getIntent().getExtras().getString(ARTICLE_URL));
        } else {
            currentArticle = readerLibApplication.currentSelectedArticle;
        }

        // Only the presence of the key matters; its value is never read.
        isArticleLoaded = getIntent().getExtras() != null &&
                getIntent().getExtras().containsKey(ARTICLE_LOADED);
    }

    private void setupLabels() {
        mShareTitle = (TextView) findViewById(R.id.shareTitle);
        mCloseButton = (Button) findViewById(R.id.shareCloseButton);
        mCloseButton.setOnClickListener(this);
    }

    private void setupWebViews() {
        mShareWebView = (WebView) findViewById(R.id.shareWebView);
        mCommentsWebView = (WebView) findViewById(R.id.commentsWebView);
    }

    @Override
    protected void initializeData() {
        if (isArticleLoaded) {
            bindData();
        } else {
            // This activity is passed as the display target, and its onContentLoaded binds the
            // views once loading ends.
            currentArticle.startLoadingWithDisplayTarget(this, false, 0);
        }
    }

    @Override
    public void onContentLoaded(IContent content) {
        // Identity comparison, so callbacks for any other content are ignored.
        if (content == currentArticle) {
            isArticleLoaded = true;
            bindData();
        }
    }

    /**
     * Each bind step skips its view if the layout lacks it.
     */
    private void bindData() {
        bindTitle();
        bindShareHtml();
        bindCommentsHtml();
    }

    private void bindTitle() {
        if ((mShareTitle != null)) {
            mShareTitle.setText(currentArticle.getTitle());
        }
    }

    private void bindCommentsHtml() {
        if (mCommentsWebView != null) {
            // The article's content directory is the base URL, so relative links in the comments
            // HTML resolve to its downloaded files.
            mCommentsWebView.loadDataWithBaseURL("file:///" + currentArticle.getDcsm().getContentDirectory(),
                    currentArticle.getCommentsString(), "text/html", "utf-8", "");
        }
    }

    private void bindShareHtml() {
        if (mShareWebView != null) {
            try {
                // Nothing is loaded if the asset text is null or empty. An IOException is only
                // logged.
                String shareHtml = ReaderLibApplicationBase.LoadStringFromAsset("socialMedia.html");
                if (shareHtml != null && shareHtml.length() > 0) {
                    mShareWebView.loadDataWithBaseURL("file:///" + currentArticle.getDcsm().getContentDirectory(),
                            shareHtml, "text/html", "utf-8", "");
                    // This client decides what happens when a link in the loaded share page is
                    // clicked.
                    mShareWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Returning true stops the WebView from loading the URL. Markers are
                            // matched against the lower-cased URL, and only the first matching
                            // rule applies. The first rule also needs its per-service flag; the
                            // other two need only the global flag.
                            boolean handled = true;
                            if (url.toLowerCase().contains("implerefacebookcomment") && VarsBase.socialMedia_Enabled && VarsBase.socialMedia_EnabledFacebook) {
                                Intent intent = new Intent();
                                intent.setClass(ShareActivityBase.this, readerLibApplication.getFacebookCommentsClass());
                                startActivity(intent);
                                finish();
                            } else if (url.toLowerCase().contains("impleretwittercomment") && VarsBase.socialMedia_Enabled) {
                                Intent intent = new Intent();
                                intent.setClass(ShareActivityBase.this, readerLibApplication.getTwitterCommentsClass());
                                startActivity(intent);
                                finish();
                            } else if (url.toLowerCase().contains("implerelinkedincomment") && VarsBase.socialMedia_Enabled) {
                                Intent intent = new Intent();
                                intent.setClass(ShareActivityBase.this, readerLibApplication.getLinkedInCommentsClass());
                                startActivity(intent);
                                finish();
                            } else {
                                handled = false;
                            }
                            return handled;
                        }
                    });

                }
            } catch (IOException e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.share;
    }

    @Override
    public void onBackPressed() {
        // Back reopens the current issue and then closes this screen.
        openCurrentIssue();
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view == mCloseButton) {

            // Close also clears flags and resets the application's alreadyInitializeExecuted flag
            // before reopening the issue.
            clearFlags();

            readerLibApplication.alreadyInitializeExecuted = false;

            openCurrentIssue();

            finish();
        }
    }
}
