/*
 * Declares what every content item exposes: its type, identity and display text, its links to a
 * parent, section feed and issue groups, its child items for caching, and actions that cancel
 * notifications, delete the local file and start cache loading at a given priority.
 */
package com.bramelin.reader.lib.model;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Public face of every downloadable content item (feeds, issues, articles, images, pages). Content
 * and its base ContentModel implement it.
 */
public interface IContent {

    ContentType getContentType();

    String getUrl();

    String getTitle();

    String getSummary();

    String getParentUrl();

    String getIssueGroups();

    HashSet<String> getIssueGroupsParsed();

    DownloadedContentSetManager getDcsm();

    ContentImage getContentImage();

    IContent getEnclosingSectionFeed();

    String getID();

    String getTagID();

    boolean isLocked();

    HashMap<String, Object> mapRepresentation();

    /**
     * Returns a boxed Boolean, so a caller that unboxes it must allow for null.
     */
    Boolean hasCacheableContentChildItems();

    HashSet<IContent> getCacheableContentChildItems();

    void cancelNotificationAll();

    void deleteContentLocalFile();

    void setContentLoadedUniqueString(String contentLoadedUniqueString);

    void startLoadingForCacheWithPriority(int priority);
}
