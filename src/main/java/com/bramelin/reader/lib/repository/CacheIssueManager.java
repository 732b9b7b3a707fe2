/*
 * Downloads every piece of one issue or feed ahead of time and reports how far that caching has
 * got. The work runs on its own low-priority looper thread. startCachingIssue queues a feed,
 * cacheIssue resets state and starts loading it with this object as the loader, and
 * onContentLoaded hands the loaded feed to analyzeFeed. Both analyzeFeed and onContentLoaded call
 * downloadContent, which records each distinct item in a set and posts its load to the
 * application's download thread. Loads and errors take items out of that set, and getProgress
 * turns the set size and knownCount into a fraction.
 */
package com.bramelin.reader.lib.repository;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.ListTemplateHelper;
import com.bramelin.reader.lib.model.ContentAdvertGroup;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.ContentListTemplate;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.GalleryElement;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.BramelinHttpException;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.ui.parts.PageViewThumbnailBar;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class CacheIssueManager implements IDownloadedContentLoader {


    private static final String TAG = CacheIssueManager.class.getSimpleName();
    /**
     * Created on the worker thread after Looper.prepare, so it is null for a short time after
     * construction; WaitForThreadReady waits for it.
     */
    private Handler cacheIssueManagerMainThreadHandler;
    private Thread cacheIssueManagerMainThread;
    /**
     * Set when the issue itself loads, and cleared by clean, by an error on the issue, or at the
     * end of analyzeFeed. stopCachingIssue reads it to choose between cleaning now and cleaning
     * later on the worker thread.
     */
    private Boolean analysing;
    private ReaderLibApplicationBase readerLibApplication;
    public boolean isStopped = false;
    public boolean isStarting = false;
    IOnCacheIssueManagerStopped onCacheIssueManagerStopped = null;
    long timeSpan = 0;

    private ContentFeed activeIssue = null;
    /**
     * Items requested for the active issue that have neither loaded nor failed yet. Its size is
     * the outstanding count in getProgress.
     */
    private HashSet<IContent> contentRequiredForCurrentIssue = new HashSet<IContent>();
    /**
     * Items that have already used their single retry after an HTTP error; cleared with each new
     * run.
     */
    private HashSet<IContent> retriedContent = new HashSet<IContent>();

    /**
     * Number of distinct items requested in this run, lowered by one for each failed item.
     * getProgress divides by it.
     */
    private int knownCount;

    /**
     * Run token. cacheIssue stamps it on the issue, and analyzeFeed stops through clean as soon as
     * the issue's stamp no longer matches, which happens after stopCachingIssue or a newer
     * cacheIssue.
     */
    private String cimRunUuid;

    public interface IOnCacheIssueManagerStopped {
        void onCacheIssueManagerStopped();
    }

    public void setOnCacheIssueManagerStopped(IOnCacheIssueManagerStopped listener) {
        onCacheIssueManagerStopped = listener;
    }

    public void OnCacheIssueManagerStopped() {
        if (onCacheIssueManagerStopped != null) {
            onCacheIssueManagerStopped.onCacheIssueManagerStopped();
        }
    }

    public CacheIssueManager(ReaderLibApplicationBase readerLibApplication) {
        this.readerLibApplication = readerLibApplication;
        analysing = false;
        startCacheIssueManagerThread();
    }

    /**
     * The Handler is created inside run so that it binds to this thread's Looper. Every message it
     * handles is cast to a ContentFeed and cached, and runnables posted to it from
     * stopCachingIssue and onContentLoaded also run here, one at a time.
     */
    public void startCacheIssueManagerThread() {
        cacheIssueManagerMainThread = new Thread(new Runnable() {
            public void run() {
                Thread.currentThread().setName("CacheIssueManager Main Thread");
                Looper.prepare();

                cacheIssueManagerMainThreadHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        cacheIssue((ContentFeed) msg.obj);
                    }
                };
                Looper.loop();
            }
        });
        cacheIssueManagerMainThread.setPriority(Thread.MIN_PRIORITY);
        cacheIssueManagerMainThread.start();
    }

    /**
     * Drops queued messages with what 1, which startCachingIssue sends, and with what 0. It does
     * nothing before the worker's handler exists.
     */
    public void ClearQueue() {
        if(cacheIssueManagerMainThreadHandler!=null) {
            while (cacheIssueManagerMainThreadHandler.hasMessages(1)) {
                cacheIssueManagerMainThreadHandler.removeMessages(1);
            }
            while (cacheIssueManagerMainThreadHandler.hasMessages(0)) {
                cacheIssueManagerMainThreadHandler.removeMessages(0);
            }
        }
    }

    /**
     * The new run id is set first, so any running analyzeFeed loop sees a mismatch and leaves.
     * clearPendingLevelsFromLevel(5, 10) covers the priorities 5 to 9 used in this class. With no
     * analysis running, state is cleared at once. Otherwise the clean is posted to the worker
     * thread and happens only if analysis is still marked running and no newer run id has been
     * issued since this stop.
     */
    public void stopCachingIssue(String source) {
        isStopped = true;
        cimRunUuid = UUID.randomUUID().toString();
        readerLibApplication.clearPendingLevelsFromLevel(5, 10);
        ClearQueue();
        knownCount = 0;
        if (!analysing) {
            clean();
        } else if (cacheIssueManagerMainThreadHandler != null) {
            final String stopRunUuid = cimRunUuid;
            cacheIssueManagerMainThreadHandler.post(new Runnable() {
                public void run() {
                    if (analysing && stopRunUuid.equals(cimRunUuid)) {
                        clean();
                    }
                }
            });
        }

    }

    /**
     * Polls every 100 ms up to 20 times, about two seconds, then returns even if the handler is
     * still null.
     */
    public void WaitForThreadReady() {
        int cnt = 0;
        while (this.cacheIssueManagerMainThreadHandler==null)
        {
            if(cnt++ < 20)
            {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                break;
            }
        }
    }
    /**
     * Needs the worker handler to exist, so WaitForThreadReady may be needed right after
     * construction. Putting the message at the front of the queue makes this request run before
     * older queued ones.
     */
    public void startCachingIssue(String source, ContentFeed content) {
        isStopped = false;
        Message msg = new Message();

        msg.what = 1;
        msg.obj = content;

        cacheIssueManagerMainThreadHandler.sendMessageAtFrontOfQueue(msg);

    }

    /**
     * Resets all run state under the object lock and then notifies the stop listener. It runs on a
     * stop and whenever analysis finds that its run is no longer current.
     */
    private void clean() {
        synchronized (this) {

            analysing = false;

            activeIssue = null;
            contentRequiredForCurrentIssue.clear();
            retriedContent.clear();
            knownCount = 0;

            OnCacheIssueManagerStopped();
        }
    }

    /**
     * Runs on the worker thread after the feed has loaded and requests everything it needs in
     * stages. Upsell and template content come at priority 5, adverts at 7, and items at 5 or 6
     * together with their tile images. For issues and feeds it then requests PDF pages at 8, each
     * page's portrait, landscape and thumbnail views at 8, and the page's tiles at 9. Between
     * items it sleeps 2 ms and checks the run id, leaving through clean when the run is no longer
     * current.
     */
    private void analyzeFeed(ContentFeed contentFeed) {

        isStarting = false;
        Date d = new Date();
        Log.e("CacheIssueManager", "analyzeFeed - start: " + contentFeed.getTitle());

        synchronized (this) {
            {
                ContentArticle upsellArticle = contentFeed.Upsell_GooglePlay;
                if (upsellArticle != null) {
                    downloadContent(upsellArticle, 5);
                }

                ContentListTemplate listTemplate = contentFeed.contentListTemplate;
                if (listTemplate != null) {
                    downloadContent(listTemplate, 5);
                    List<ContentImageTile> templateImageTiles = contentFeed.getTemplateImageTiles();
                    if (templateImageTiles.size() > 0) {
                        for (ContentImageTile tile : templateImageTiles) {
                            downloadContent(tile, 5);
                        }
                    }
                }
            }


            synchronized (contentFeed) {

                if (VarsBase.enableAdverts && readerLibApplication.advertGroupDefinitions != null) {
                    for (ContentAdvertGroup advertGroup : readerLibApplication.advertGroupDefinitions) {
                        for (ContentImage advert : advertGroup.adverts) {
                            ContentImageTile advertTile;
                            if (advert.getContentType() == ContentType.bannerAdvert) {
                                advertTile = advert.getAdvertBannerTileSize();
                            } else {
                                advertTile = advert.getContentImageTileSize(readerLibApplication.getIntersitialAdvertSize());
                            }

                            downloadContent(advertTile, 7);
                        }
                    }
                }

                for (IContent availableContent : contentFeed.getAtomArray_AvailableOnly()) {
                    // A stop or a newer issue changes cimRunUuid, so the issue's stamp stops
                    // matching and the whole analysis ends here.
                    if (cimRunUuid.compareTo(contentFeed.getContentLoadedUniqueString()) != 0 || activeIssue == null) {
                        clean();
                        return;
                    }
                    availableContent.setContentLoadedUniqueString(cimRunUuid);
                    int priority = 5;
                    // Articles and interstitial adverts get priority 6 instead of 5.
                    if (availableContent.getContentType() == ContentType.article || availableContent.getContentType() == ContentType.interstitialAdvert) {
                        priority = 6;
                    }
                    downloadContent(availableContent, priority);
                    ContentImage contentImage = availableContent.getContentImage();
                    if (contentImage != null && contentImage.getUrl()!=null && contentImage.getUrl().length()>0) {
                        Size imageSize = ListTemplateHelper.tileDefaultSize();

                        ContentImageTile tile = availableContent.getContentImage().getContentImageTileSize(imageSize);

                        downloadContent(tile, priority);
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }

            // The negated condition holds only when the feed's type is issue or feed.
            if (!(contentFeed.getContentType() != ContentType.issue && contentFeed.getContentType() != ContentType.feed) && contentFeed.getIssuePDFPagesArray_AvailableOnly().size() > 0) {

                synchronized (contentFeed) {
                    for (IContent icontent : contentFeed.getIssuePDFPagesArray_AvailableOnly()) {
                        ContentPDF contentPDF = (ContentPDF) icontent;
                        downloadContent(contentPDF, 8);


                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (!(contentFeed.getContentType() != ContentType.issue && contentFeed.getContentType() != ContentType.feed) && contentFeed.getIssuePagesArray_AvailableOnly().size() > 0) {

                ContentImagePage firstPage = (ContentImagePage) contentFeed.getIssuePagesArray_AvailableOnly().get(0);
                // The scale and view sizes are worked out once, from the first page, and reused
                // for every page.
                float pageScale = readerLibApplication.getPageScale(firstPage, false);

                Size pageImageSize = new Size(firstPage.getImageWidth(),firstPage.getImageHeight());
                Size portrait = ReaderLibApplicationBase.CalcPortraitImageSize(pageImageSize, readerLibApplication.GetAppDisplaySizePortrait());
                Size landscape = ReaderLibApplicationBase.CalcPortraitImageSize(pageImageSize,readerLibApplication.GetAppDisplaySizeLandscape());// this needs to be taken from the reader activity

                Size thumbSize = new Size(PageViewThumbnailBar.ConvertDpToPx(VarsBase.PageView_ThumbnailBar_ImageWidth), PageViewThumbnailBar.ConvertDpToPx(VarsBase.PageView_ThumbnailBar_ImageHeight));

                int pageNo = 1;

                synchronized (contentFeed) {


                    for (IContent icontent : contentFeed.getIssuePagesArray_AvailableOnly()) {
                        if (cimRunUuid.compareTo(contentFeed.getContentLoadedUniqueString()) != 0 || activeIssue == null) {
                            clean();
                            return;
                        }
                        ContentImagePage contentImagePage = (ContentImagePage) icontent;

                        ContentImageTile pageTile = contentImagePage.getContentImageTileSize(portrait);//download images for view

                        downloadContent(pageTile, 8);

                        pageTile = contentImagePage.getContentImageTileSize(landscape);//download images for view

                        downloadContent(pageTile, 8);

                        pageTile = contentImagePage.getContentImageTileSize(MiscHelpers.GetAspectFitSize(contentImagePage.getOriginalPageSize(), thumbSize));//download images for view

                        downloadContent(pageTile, 8);


                        // Each page at its scaled size is cut into a grid of 256 by 256 frames.
                        // For example, a 600 by 900 page gets columns at x 0, 256 and 512 and rows
                        // at y 0, 256, 512 and 768, which makes twelve frames. The frame at x 512
                        // reaches past 600 before it is passed through getRectIntersection with
                        // the page rectangle.
                        Size tileSize = new Size(256,256);
                        Rect pageRect = new Rect(0, 0, (int) (contentImagePage.getImageWidth() * pageScale), (int) (contentImagePage.getImageHeight() * pageScale));


                        // pageTile is the thumbnail tile at this point. If its store is not the
                        // active issue's store, or the issue was cleared, the run ends.
                        if(activeIssue == null || pageTile.getDcsm() != activeIssue.getIssueDcsm()) {
                            clean();
                            return;
                        }

                        for(int x = 0; x<pageRect.width(); x+=tileSize.width) {
                            for (int y = 0; y < pageRect.height(); y += tileSize.height) {
                                if (cimRunUuid.compareTo(contentFeed.getContentLoadedUniqueString()) != 0 || activeIssue == null) {
                                    clean();
                                    return;
                                }


                                Rect tileFramePage = new Rect(x, y, x + tileSize.width, y + tileSize.height);
                                tileFramePage = MiscHelpers.getRectIntersection(pageRect, tileFramePage);
                                pageTile = contentImagePage.getContentImageTileSize(new Size(pageRect.width(), pageRect.height()), tileFramePage);//download images for view
                                downloadContent(pageTile, 9);

                            }
                        }

                        pageNo++;

                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Only the issue that is still active clears the flag; a feed analysed after a switch
            // leaves it alone.
            if (contentFeed == activeIssue) {
                analysing = false;
            }
        }
        timeSpan = new Date().getTime() - d.getTime();
        Log.e("CacheIssueManager", "analyzeFeed - end: " + contentFeed.getTitle());

        // A stop that arrives while the last stage is finishing is caught here, so state is still
        // reset and the listener notified.
        if (cimRunUuid.compareTo(contentFeed.getContentLoadedUniqueString()) != 0 || activeIssue == null) {
            clean();
            return;
        }
    }

    /**
     * Runs on the worker thread for each queued request. Under the lock it empties the previous
     * issue's stores, makes the new feed active, seeds the outstanding set with the feed itself
     * and stamps a new run id on it. Loading starts outside the lock with this object as the
     * target, so results arrive in onContentLoaded and onDownloadError.
     */
    private void cacheIssue(ContentFeed issue) {
        synchronized (this) {
            if (activeIssue != null) {
                if (activeIssue.getIssueDcsm() != null) {
                    activeIssue.getIssueDcsm().removeContents();
                }

                activeIssue.getDcsm().removeContents();
            }
            System.gc();
            activeIssue = issue;
            contentRequiredForCurrentIssue.clear();
            retriedContent.clear();
            contentRequiredForCurrentIssue.add(issue);
            knownCount = 0;
            isStarting = true;
            cimRunUuid = UUID.randomUUID().toString();
            issue.setContentLoadedUniqueString(cimRunUuid);
        }
        issue.startLoadingWithDisplayTarget(this, false,4);
    }

    private int getNoOfOutstandingItems() {
        return contentRequiredForCurrentIssue.size();
    }


    public class CacheIssueManagerStatus {
        public float percent = -2.0f; //  -2 .. nezapnuto , -1 .. probiha vyhodnocovani kolik toho je, 0..1 hotovo, nastartovano stahovani
        public String issueUrl = "";
        public String statusStr = "";
        public boolean isCaching = false;
    }


    public String getIssueUrl() {
        return activeIssue != null ? activeIssue.getUrl() + "" : "";
    }

    /**
     * percent is 1 once the issue is marked downloaded, -1 while analysis is starting or running,
     * and -2 when nothing has been counted yet. Otherwise it is (knownCount - outstanding) /
     * knownCount; for example, 40 known with 10 outstanding gives 0.75. Reaching 1 sets the
     * issue's downloaded flag, after which onContentLoaded stops re-analysing the issue.
     */
    public CacheIssueManagerStatus getProgress() {
        CacheIssueManagerStatus status = new CacheIssueManagerStatus();
        status.isCaching = true;
        // Caching is reported as off when there is no active issue or when the application's
        // getCacheIssues returns false.
        if (activeIssue == null || !readerLibApplication.getCacheIssues()) {
            status.isCaching = false;
        }
        if(activeIssue!=null) {
            status.issueUrl = activeIssue.getUrl();
        }
        if (activeIssue != null && activeIssue.isCacheIssueManagerDownloaded()) {
            status.percent = 1;
        } else if (analysing || isStarting) {
            status.percent = -1;
        } else if (knownCount == 0) {
            status.percent = -2;
        } else {
            int outstanding = getNoOfOutstandingItems();
            int completed = knownCount - outstanding;
            Log.e("Progress!!!!", "known: " + knownCount + "  outstanding: " + outstanding);
            float completeFraction = knownCount > 0 ? (completed / (float) knownCount) : 1.0f;
            // A negative fraction, which occurs when more items are outstanding than known, is
            // reported as -1.
            if (completeFraction < 0) {
                completeFraction = -1;
            } else if (completeFraction >= 1.0) {
                completeFraction = 1;
                if (activeIssue != null && !activeIssue.isCacheIssueManagerDownloaded()) {
                    activeIssue.setCacheIssueManagerDownloaded(true);
                }
            }
            status.percent = completeFraction;
        }
        return status;
    }

    /**
     * Does nothing when no issue is active. Only items in the active issue's store are accepted:
     * for feeds and issues the feed's issue store is compared, and for other items their own
     * store. An item already in the outstanding set is ignored, which is decided by HashSet
     * equality. Each new item raises knownCount, and its load runs later on the application's
     * download thread at the given priority.
     */
    public void downloadContent(final IContent content, final int priority) {

        if (activeIssue!=null) {
            if (!(content.getContentType() == ContentType.feed || content.getContentType() == ContentType.issue)) {
                if (content.getDcsm() != activeIssue.getIssueDcsm()) {
                    return;
                }
            } else {
                if (((ContentFeed) content).getIssueDcsm() != activeIssue.getIssueDcsm()) {
                    return;
                }
            }

            synchronized (this) {
                if (!contentRequiredForCurrentIssue.contains(content)) {
                    knownCount++;
                    contentRequiredForCurrentIssue.add(content);

                    readerLibApplication.downloadThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            content.startLoadingForCacheWithPriority(priority);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called for each item that finishes loading. When the issue itself loads, analysis is marked
     * as running unless the issue is already fully downloaded, in which case the method returns at
     * once. Articles get portrait and landscape views at 8 and 256-pixel tiles at 9 for each
     * gallery image, and any item's cacheable children are requested at 8. Feeds and issues are
     * then handed to analyzeFeed, and the item is removed from the outstanding set.
     */
    @Override
    public void onContentLoaded(final IContent content) {

        if (content == activeIssue) {
            if (activeIssue.isCacheIssueManagerDownloaded()) {
                analysing = false;
                return;
            } else {
                analysing = true;
            }
        }

        // Gallery images are skipped once a stop has been requested.
        if (content.getContentType() == ContentType.article && !isStopped) {
            ContentArticle contentArticle = (ContentArticle) content;

            for (GalleryElement galleryElementImage : contentArticle.getGallery().getItems()) {
                ContentImage firstPage = galleryElementImage.getContentItem().getContentImage();
                float pageScale = readerLibApplication.getPageScale(firstPage, true);

                Size pageImageSize = new Size(firstPage.getImageWidth(),firstPage.getImageHeight());

                Size portrait = ReaderLibApplicationBase.CalcPortraitImageSize(pageImageSize, readerLibApplication.GetAppDisplaySizePortrait());
                // Unlike analyzeFeed, the landscape size here comes from CalcLandscapeImageSize.
                Size landscape = ReaderLibApplicationBase.CalcLandscapeImageSize(pageImageSize,readerLibApplication.GetAppDisplaySizeLandscape(),readerLibApplication.getBaseContext());// this needs to be taken from the reader activity

                int pageNo = 1;

                ContentImage contentImagePage = firstPage;

                ContentImageTile pageTile = contentImagePage.getContentImageTileSize(portrait);//download images for view

                downloadContent(pageTile, 8);

                pageTile = contentImagePage.getContentImageTileSize(landscape);//download images for view

                downloadContent(pageTile, 8);

                Size tileSize = new Size(256, 256);
                Rect pageRect = new Rect(0, 0, (int) (contentImagePage.getImageWidth() * pageScale), (int) (contentImagePage.getImageHeight() * pageScale));


                // pageTile is the landscape tile at this point. If its store does not match the
                // active issue's store, or there is no active issue, the run ends.
                if (activeIssue == null || pageTile.getDcsm() != activeIssue.getIssueDcsm()) {
                    clean();
                    return;
                }

                for (int x = 0; x < pageRect.width(); x += tileSize.width) {
                    for (int y = 0; y < pageRect.height(); y += tileSize.height) {

                        Rect tileFramePage = new Rect(x, y, x + tileSize.width, y + tileSize.height);
                        tileFramePage = MiscHelpers.getRectIntersection(pageRect, tileFramePage);
                        pageTile = contentImagePage.getContentImageTileSize(new Size(pageRect.width(), pageRect.height()), tileFramePage);//download images for view
                        downloadContent(pageTile, 9);

                    }
                }

                pageNo++;

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

        }


            if (!isStopped && content.hasCacheableContentChildItems()) {
                for (IContent cacheableChildItem : content.getCacheableContentChildItems()) {

                    downloadContent(cacheableChildItem, 8);

                }
            }


        // Posted rather than called directly so that analysis runs on the worker thread, after any
        // work already queued there.
        cacheIssueManagerMainThreadHandler.post(new Runnable() {
            public void run() {
                if (content.getContentType() == ContentType.feed || content.getContentType() == ContentType.issue) {
                    analyzeFeed((ContentFeed) content);

                }
            }
        });


        synchronized (this) {
            removeDownloadedContentFromQueue(content);
        }

    }

    /**
     * Callers hold the object lock: both onContentLoaded and onDownloadError call this inside
     * synchronized (this).
     */
    public void removeDownloadedContentFromQueue(IContent content) {

        // remove the currently loaded content - Server and Storage
        if (contentRequiredForCurrentIssue.contains(content)) {
            contentRequiredForCurrentIssue.remove(content);
        }


    }

    @Override
    public void onDownloadError(IContent content, Exception e) {
        try {
            // Any error ends the starting phase, and an error on the issue itself ends analysis.
            isStarting = false;
            if (content == activeIssue) {
                analysing = false;
            }


            // The check matches the exact class, so a subclass of BramelinHttpException takes the
            // plain path below.
            if (e.getClass().equals(BramelinHttpException.class)) {
                final BramelinHttpException bramelinHttpException = (BramelinHttpException) e;
                // A "521" message ends the whole run through stopCachingIssue. Other HTTP errors
                // lower knownCount and call downloadContent again at priority 9, once per item.
                if ("521".equals(bramelinHttpException.originalException.getMessage())) {
                    Log.e("CacheIssueManager", "onDownloadError - 521");
                    stopCachingIssue("onDownloadError");
                } else {
                    boolean retry;
                    synchronized (this) {
                        knownCount--;
                        removeDownloadedContentFromQueue(content);
                        // add returns false for an item that was already retried, so each item is
                        // retried at most once per run.
                        retry = retriedContent.add(content);
                    }
                    if (retry) {
                        downloadContent(content, 9);
                    }
                }
            } else {
                // Other exceptions just drop the item from both counts, with no retry.
                synchronized (this) {
                    knownCount--;
                    removeDownloadedContentFromQueue(content);
                }
            }

        } catch (Exception ex) {
            // If handling the error throws, the item is counted out and downloadContent is called
            // again at priority 9.
            knownCount--;
            downloadContent(content, 9);
            Log.e(TAG, "Error: " + ex.getMessage());
        }
    }

}
