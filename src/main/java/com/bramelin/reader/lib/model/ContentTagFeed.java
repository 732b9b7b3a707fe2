/*
 * Tag feed that parses its JSON on the calling thread and caches to a tag-specific local file.
 */
package com.bramelin.reader.lib.model;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.FeedJsonParser;

public class ContentTagFeed extends ContentFeed {



    public ContentTagFeed(DownloadedContentSetManager dcsm, String url) {
        super(dcsm, url);
    }

    @Override
    public void startParsingJsonTweets(String json) {
        // The lock serializes parsing on this feed, and the head is removed only after run
        // returns.
        synchronized (this) {
            this.addObjectToQueue(this);
            FeedJsonParser parserWorker = new FeedJsonParser(this, json);
            parserWorker.run(true);
            this.removeHeadFromQueue();
        }
    }

    @Override
    public String getLocalFilePath() {
        // The path is computed once and then reused; preview loads get a "_preview" suffix.
        if (this.localFilePath==null) {
            this.localFilePath = dcsm.getTagsFeedFilename(url) + (loadForPreview()?"_preview":"");
        }
        return this.localFilePath;
    }
}
