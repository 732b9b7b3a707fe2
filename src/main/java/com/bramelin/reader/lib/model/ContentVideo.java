/*
 * Article subtype for external video. On a connection error it only reports completion to the
 * application and logs the message, without the inherited error handling.
 */
package com.bramelin.reader.lib.model;

import android.os.Message;
import android.util.Log;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

public class ContentVideo extends ContentArticle {
    private static final String TAG = ContentVideo.class.getSimpleName();

    public ContentVideo(DownloadedContentSetManager dcsm, String url) {
        super(dcsm, url);
        this.contentType = ContentType.externalVideo;
    }

    @Override
    public void connectionDidError(Message message) {
        getReaderLibApplication().contentDownloadComplete(this);
        Log.e(TAG, "Error: " + message);
    }

}
