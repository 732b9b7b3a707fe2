/*
 * Represents an article that is loaded as a feed and keeps its own multimedia flags, list and link
 * types, separate from those in ContentArticle. Error handling depends on the exact runtime class.
 * connectionDidError marks the download complete, and notifies when nothing is queued, only for an
 * instance of exactly this class. onDownloadError treats a failed child of exactly this class as
 * loaded, so the queue can still drain.
 */
package com.bramelin.reader.lib.model;

import android.os.Message;
import android.util.Log;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import java.util.ArrayList;

public class ContentArticleWithTemplate extends ContentFeed {

    static final String TAG = ContentArticleWithTemplate.class.getSimpleName();

    public Boolean hasAudioMultimedia = false;
    public Boolean hasGalleryMultimedia = false;
    public Boolean hasVideoMultimedia = false;
    /**
     * Null means the list was never requested; getMultimediaItems creates it on first call, after
     * which hasMultimediaItems returns true.
     */
    protected ArrayList<Content> multimediaItems = null;

    public Boolean hasMultimediaItems() {
        return multimediaItems != null;
    }

    public ArrayList<Content> getMultimediaItems() {
        if (multimediaItems == null)
            multimediaItems = new ArrayList<Content>();
        return multimediaItems;
    }

    public ContentArticleWithTemplate(DownloadedContentSetManager dcsm, String url) {

        super(dcsm, url);
    }

    @Override
    public void connectionDidSucceed(Message message) {

        super.connectionDidSucceed(message);
    }

    @Override
    public void connectionDidError(Message message) {
        if (message != null) Log.e(TAG, "Error:" + message);

        // The exact-class test means subclasses get only the logging here, with no completion or
        // notification.
        if (this != null && this.getClass() == ContentArticleWithTemplate.class) {
            getReaderLibApplication().contentDownloadComplete(this);

            // Notifies only when nothing else is still queued.
            if (getSizeQueue() == 0) {
                this.sendContentLoadedNotification();
            }
        }
    }

    @Override
    public void onDownloadError(IContent content, Exception ex) {
        if (ex != null) Log.e(TAG, "Error:" + ex.getMessage());

        // Errors from content of any other class are only logged.
        if (content != null && content.getClass() == ContentArticleWithTemplate.class) {
            getReaderLibApplication().contentDownloadComplete(this);
            // The failed child is treated as loaded, so the queue still empties and the loaded
            // notification can fire.
            this.onContentLoaded(content);
        }
    }

    /**
     * A separate type from ContentArticle.ArticleHtmlLink with the same fields; the two cannot be
     * used in place of each other.
     */
    public class ArticleHtmlLink {
        public ArticleHtmlLinkType Type;
        public String Url;
        public String IssueUrl;
        public String InfoData;

        public ArticleHtmlLink(ArticleHtmlLinkType linkType, String url, String issueUrl) {
            Type = linkType;
            Url = url;
            IssueUrl = issueUrl;
            InfoData = "";
        }
    }

    /**
     * Separate from ContentArticle.ArticleHtmlLinkType despite having the same constants.
     */
    public enum ArticleHtmlLinkType {
        ArticleHtmlLinkTypeCall,
        ArticleHtmlLinkTypeEmail,
        ArticleHtmlLinkTypeHttpSelf,
        ArticleHtmlLinkTypeHttpBlank,
        ArticleHtmlLinkTypeIssueArticle,
        ArticleHtmlLinkTypeIssuePagePreview,
        ArticleHtmlLinkTypeGalleryImage,
        ArticleHtmlLinkTypeAudio;
    }
}
