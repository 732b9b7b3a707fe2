/*
 * Walks the content tree to find the item after and before a given piece of content, loading feeds
 * when needed and reporting results through AdjacentContentListener. Both searches are
 * asynchronous: the finder asks a feed to load with itself as the target, and onContentLoaded
 * resumes whichever search is waiting by comparing the loaded object by identity against the
 * pending fields. The next search climbs through enclosing section feeds until some level has a
 * following item. The previous search steps to the preceding sibling and then descends through
 * last children until it reaches an article. findAdjacent chains the two and starts the previous
 * search only after a next item has been reported.
 */
package com.bramelin.reader.lib.helper;

import android.util.Log;

import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentArticleIntersitialAdvert;
import com.bramelin.reader.lib.model.ContentArticleWithTemplate;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentTagArticle;
import com.bramelin.reader.lib.model.ContentTagArticleIntersitialAdvert;
import com.bramelin.reader.lib.model.ContentTagFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;

/**
 * Helper class that will return next and previous article or section if any.
 *
 */
public class AdjacentContentFinder implements IDownloadedContentLoader {
    static final String TAG = AdjacentContentFinder.class.getSimpleName();

    private AdjacentContentListener listener;
    /**
     * current is the content passed to the latest findNext or findPrevious and stays fixed while a
     * search climbs or descends; next holds a candidate only until checkNext reports it.
     */
    private Content current, next;
    /**
     * The feed each search is waiting on; onContentLoaded tells the two searches apart by which of
     * these the loaded object is, so each is nulled once its search stops waiting on it.
     */
    private ContentFeed containingFeedLookingForNext,containingFeedLookingForPrevious;
    /**
     * contentLookingForNext is the child whose successor is wanted inside
     * containingFeedLookingForNext; contentLookingForLastChild is the item being descended through
     * toward its deepest last article.
     */
    private Content contentLookingForNext,contentLookingForLastChild;
    /**
     * Only switches the debug-level logs; error logs are written either way.
     */
    private boolean mDebugLogs = false;
    /**
     * Indicates that in case next content is not found, handler should attempt to find prev element as well.
     */
    private boolean mPreviousAlsoMissing = false;

    /**
     * Each callback fires at most once per search, and neither is called when a search ends
     * without a result or a load fails.
     */
    public interface AdjacentContentListener {
        /**
         * Callback triggered when you call {@see AdjacentContentFinder#findNext(Content)} and it have next content or section.
         *
         * @param next Next content or section in flow.
         */
        public void nextContentFound(Content next);

        /**
         * Callback triggered when you call {@see AdjacentContentFinder#findPrevious(Content)} and it have previous content or section.
         *
         * @param prev Previous content or section in flow.
         */
        public void previousContentFound(Content prev);
    }

    public AdjacentContentFinder(AdjacentContentListener listener) {
        this.listener = listener;
    }

    /**
     * The flag makes checkNext call findPrevious(current) once a next item has been reported; if
     * no next item is ever found, the previous search never starts.
     */
    public void findAdjacent(Content content) {
        if(mDebugLogs) {
            Log.d(TAG, "findAdjacent type = " + content.getContentType() + ", title = " + content.getTitle());
        }
        mPreviousAlsoMissing = true;
        findNext(content);
    }

    public void findNext(Content content) {
        if(mDebugLogs) {
            Log.d(TAG, "findNext type = " + content.getContentType() + ", title = " + content.getTitle());
        }
        current = content;
        // Exact class match, so subclasses of these feeds take the else branch. A feed's next item
        // is its own first child and needs no loading; for other content the enclosing section
        // feed is loaded and the successor is looked up in onContentLoaded.
        if (current.getClass() == ContentFeed.class || current.getClass() == ContentTagFeed.class || current.getClass() == ContentMyTagFeed.class) {
            next = current.getFirstChild();
            checkNext();
        } else {
            containingFeedLookingForNext = current.getEnclosingSectionFeed();
            contentLookingForNext = current;
            containingFeedLookingForNext.startLoadingWithDisplayTarget(this,false,0);
        }
    }

    private void checkNext() {
        if (next == null) {
            if(mDebugLogs) {
                Log.d(TAG, "checkNext next is null!");
            }
            //check if parent has next, otherwise skip
            if (containingFeedLookingForNext != null) {
                contentLookingForNext = containingFeedLookingForNext;
                containingFeedLookingForNext = contentLookingForNext.getEnclosingSectionFeed();
                if (containingFeedLookingForNext != null) {
                    containingFeedLookingForNext.startLoadingWithDisplayTarget(this,false,0);
                }
            }
        } else {
            if(mDebugLogs) {
                Log.d(TAG, "checkNext");
                Log.d(TAG, "NEXT type = " + next.getContentType() + ", title = " + next.getTitle());
            }
            listener.nextContentFound(next);
            next = null;
            // Cleared before findPrevious may run, so a later load of the same feed for the
            // previous search is not routed into the next branch of onContentLoaded.
            containingFeedLookingForNext = null;
            if(mPreviousAlsoMissing) {
                mPreviousAlsoMissing = false;
                findPrevious(current);
            }
        }
    }

    public void findPrevious(Content content) {
        if(mDebugLogs) {
            Log.d(TAG, "findPrevious type = " + content.getContentType() + ", title = " + content.getTitle());
        }
        current = content;
        // For an issue the result comes from descending its own last child; for any other type the
        // enclosing section feed is loaded and checkIfPreviousIsFeed continues once it arrives.
        if (current.getContentType() == ContentType.issue) {
            contentLookingForLastChild = current.getLastChild();
            checkLast();
        } else {
            containingFeedLookingForPrevious = current.getEnclosingSectionFeed();
            containingFeedLookingForPrevious.startLoadingWithDisplayTarget(this,false,0);
        }
    }

    private void checkIfPreviousIsFeed() {
        if(mDebugLogs) {
            Log.d(TAG, "checkIfPreviousIsFeed type = " + containingFeedLookingForPrevious.getContentType() + ", title = " + containingFeedLookingForPrevious.getTitle());
            Log.d(TAG, "checkIfPreviousIsFeed type = " + current.getContentType() + ", title = " + current.getTitle());
        }

        int indexOfContent = containingFeedLookingForPrevious.indexOf(current);
        // The search ends here with only an error log, and containingFeedLookingForPrevious stays
        // set.
        if (indexOfContent == -1) {
            Log.e(TAG, "checkIfPreviousIsFeed current is not child of containingFeedLookingForPrevious!");
        } else {
            // Index 0 means current is the first child, so the feed itself precedes it; otherwise
            // the preceding sibling is taken and descended until an article is reached. E.g.
            // current at index 2 gives the sibling at index 1.
            if (indexOfContent == 0) {
                if(mDebugLogs) {
                    Log.d(TAG, "PREV type = " + containingFeedLookingForPrevious.getContentType() + ", title = " + containingFeedLookingForPrevious.getTitle());
                }
                listener.previousContentFound(containingFeedLookingForPrevious);
            } else {
                contentLookingForLastChild = containingFeedLookingForPrevious.getPrevToContent(current);
                checkLast();
            }
            containingFeedLookingForPrevious = null;
        }
    }

    private void checkLast() {
        if (contentLookingForLastChild == null) {
            Log.e(TAG, "checkLast contentLookingForLastChild is null!");
        } else {
            if(mDebugLogs) {
                Log.d(TAG, "checkLast type = " + contentLookingForLastChild.getContentType() + ", title = " + contentLookingForLastChild.getTitle());
            }

            // Only these five exact article classes end the descent; any other item, such as a
            // feed, is loaded first so that checkLastAlreadyDownloaded can read its last child.
            if (contentLookingForLastChild.getClass() == ContentArticle.class ||
                    contentLookingForLastChild.getClass() == ContentArticleIntersitialAdvert.class ||
                    contentLookingForLastChild.getClass() == ContentArticleWithTemplate.class ||
                    contentLookingForLastChild.getClass() == ContentTagArticle.class ||
                    contentLookingForLastChild.getClass() == ContentTagArticleIntersitialAdvert.class) {
                if(mDebugLogs) {
                    Log.d(TAG, "PREV type = " + contentLookingForLastChild.getContentType() + ", title = " + contentLookingForLastChild.getTitle());
                }
                listener.previousContentFound(contentLookingForLastChild);
                contentLookingForLastChild = null;
            } else {
                contentLookingForLastChild.startLoadingWithDisplayTarget(this,false,0);
            }
        }
    }

    /**
     * Repeats the article test once the item has loaded; otherwise it replaces the item with its
     * last child and calls checkLast again, so loading and descending repeat once per nesting
     * level until an article or a null child is reached.
     */
    private void checkLastAlreadyDownloaded() {
        if(mDebugLogs) {
            Log.d(TAG, "checkLastAlreadyDownloaded type = " + contentLookingForLastChild.getContentType() + ", title = " + contentLookingForLastChild.getTitle());
        }
        if (contentLookingForLastChild.getClass() == ContentArticle.class ||
                contentLookingForLastChild.getClass() == ContentArticleIntersitialAdvert.class ||
                contentLookingForLastChild.getClass() == ContentArticleWithTemplate.class ||
                contentLookingForLastChild.getClass() == ContentTagArticle.class ||
                contentLookingForLastChild.getClass() == ContentTagArticleIntersitialAdvert.class) {
            if(mDebugLogs) {
                Log.d(TAG, "PREV type = " + contentLookingForLastChild.getContentType() + ", title = " + contentLookingForLastChild.getTitle());
            }
            listener.previousContentFound(contentLookingForLastChild);
            contentLookingForLastChild = null;
        } else {
            contentLookingForLastChild = contentLookingForLastChild.getLastChild();
            checkLast();
        }
    }

    @Override
    public void onContentLoaded(IContent content) {
        if(mDebugLogs) {
            Log.d(TAG, "onContentLoaded type = " + content.getContentType() + ", title = " + content.getTitle());
        }
        // Branches are tried in this order and compared by identity, so only a load of the exact
        // pending object moves a search on; any other load is ignored.
        if (content == containingFeedLookingForNext) {
            next = containingFeedLookingForNext.getNextToContent(contentLookingForNext);
            checkNext();
        } else if(content == contentLookingForLastChild) {
            checkLastAlreadyDownloaded();
        } else if(content == containingFeedLookingForPrevious) {
            checkIfPreviousIsFeed();
        }
    }

    @Override
    public void onDownloadError(IContent content, Exception x) {
        // A failed load is only logged: the waiting search gets no result and its pending field
        // stays set.
        if(x != null) {
            Log.e(TAG, "onDownloadError type = " + content.getContentType() + ", title = " + content.getTitle() + " error:" + x.getMessage());
        }
    }
}
