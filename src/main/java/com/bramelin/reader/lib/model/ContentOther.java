/*
 * Downloads a generic item through HttpConnection's bitmap request and saves the response stream
 * to its local file, creating the directory first. Success and error both mark the item downloaded
 * and finish in readCachedContent, which takes the item off the queue and notifies. On error, a
 * failure dialog may come first, and its cancel listener does the same finish.
 */
package com.bramelin.reader.lib.model;

import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.File;
import java.io.InputStream;

public class ContentOther extends Content {
    public ContentOther(DownloadedContentSetManager dcsm, String url) {
        super(dcsm, url);
        contentType = ContentType.other;
    }

    @Override
    public void consumeEntity(InputStream responseStream) {
        String dirPath = getLocalDirPath();
        File directory = new File(dirPath);
        if (!directory.exists())
            directory.mkdirs();
        saveEntityContentToLocalFile(responseStream, getLocalFilePath());
    }

    @Override
    public void connectionDidSucceed(Message msg) {
        getReaderLibApplication().contentDownloadComplete(this);
        updated = "yes";
        markContentAsDownloaded();

        readCachedContent();
    }

    @Override
    public DialogInterface.OnClickListener cancelListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                errorMessageShown = true;
                readerLibApplication.missingInternetConectionDialog = null;
                readCachedContent();
            }
        };
    }

    @Override
    public void connectionDidError(Message msg) {
        Log.e(TAG, "Error: " + msg);
        getReaderLibApplication().contentDownloadComplete(this);

        // Mark the content as updated even though there was an error.
        updated = "yes";
        markContentAsDownloaded();

        // Notifies straight away once the error message has been shown; otherwise the dialog comes
        // first and its cancel listener notifies later.
        if (isErrorMessageShown()) {
            readCachedContent();
        } else {
            showFailedDownloadMessage();
        }
    }

    @Override
    public void syncContentObjectWithDatabase() {
        super.syncContentObjectWithDatabase();
    }

    public void initLocalFileNameForSocialMediaUserPhoto() {
        // Assigns the path unconditionally, replacing any .dat path that getLocalFilePath cached
        // earlier.
        localFilePath = dcsm.getGenericContentFilename("socialMediaUserPhoto",
                url, "jpg");
    }

    @Override
    public void readCachedContent() {
        if (toNotify == null) {
            Log.e("DownloadThread", "Shouldn't be null in here");
        }
        // A missing toNotify is only logged; the item is still removed from the queue before
        // notifying.
        removeContentFromQueue(this);
        sendContentLoadedNotification();
    }

    @Override
    protected void Download() {
        super.Download();
        new HttpConnection(downloadHandler, this).bitmap(url);
    }

    @Override
    public String getLocalFilePath() {
        if (localFilePath == null)
            localFilePath = dcsm.getGenericContentFilename(url, "dat");
        return localFilePath;
    }
}
