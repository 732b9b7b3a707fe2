/*
 * Walks from a content item up through its enclosing section feeds, loading each one, and tells a
 * display target when the root feed is reached. Each finished load returns through
 * onContentLoaded, which loads the next enclosing feed with this object as delegate, so the walk
 * is a chain of callbacks. Its progress lives in shared fields, so one instance runs one walk at a
 * time.
 */
package com.bramelin.reader.lib.repository;

import android.util.Log;

import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;

public class ContentsOnTheWayToRootLoader implements IDownloadedContentLoader {

    static final String TAG = ContentsOnTheWayToRootLoader.class.getSimpleName();

    Content displayContent;

    IDownloadedContentLoader displayTarget;

    Content currentDownloadContent;

    public void loadEnclosingContentsUpToRootForDisplayContent(Content content, IDownloadedContentLoader aDisplayTarget) {
        if (content != null) {
            // Stops notifications from the item or feed an earlier walk was loading before this walk
            // replaces the shared state.
            if (displayContent != null)
                displayContent.cancelNotification(this);
            if (currentDownloadContent != null)
                currentDownloadContent.cancelNotificationAll();
            displayContent = content;
            displayTarget = aDisplayTarget;
            displayContent.startLoadingWithDisplayTarget(this, false, 0);
        }
    }

    private void missionCompleted() {
        // Hands back the content the walk started from, not the root feed, then clears the fields
        // so the next walk finds nothing earlier to cancel.
        if (displayTarget != null)
            displayTarget.onContentLoaded(displayContent);
        displayContent = null;
        displayTarget = null;
    }

    private void loadEnclosingContentForContent(IContent content) {
        // The enclosing section feed is cast to ContentFeed; the root feed itself is never loaded,
        // because reaching it ends the walk.
        currentDownloadContent = (ContentFeed) content.getEnclosingSectionFeed();

        if (currentDownloadContent.getContentType() != ContentType.rootfeed) {
            currentDownloadContent.startLoadingWithDisplayTarget(this, false, 0);
        } else {
            missionCompleted();
        }
    }

    /////////////////////////////////////// Downloader Delegate ////////////////////////////////////////////////

    @Override
    public void onContentLoaded(IContent content) {
        loadEnclosingContentForContent(content);
    }

    @Override
    public void onDownloadError(IContent content, Exception anException) {
        if (anException != null)
            Log.d(TAG, "Error: " + anException.getMessage());
    }
}
