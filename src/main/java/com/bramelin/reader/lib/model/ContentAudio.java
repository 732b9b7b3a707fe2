/*
 * Downloads an audio file to a local path with an mp3 extension and reports it as loaded. Download
 * requests the file through HttpConnection.bitmap. consumeEntity creates the folder and saves the
 * stream, and connectionDidSucceed marks the content downloaded and sends the loaded notification.
 */
package com.bramelin.reader.lib.model;

import android.os.Message;
import android.util.Log;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.File;
import java.io.InputStream;

public class ContentAudio extends Content {

	public ContentAudio(DownloadedContentSetManager dcsm, String url) {
		super(dcsm, url);
		this.contentType = ContentType.externalAudio;
	}

	/**
	 * Creates the target folder first, since saving to a path in a missing folder would fail.
	 */
	public void consumeEntity(InputStream entity) {
		String dirPath = this.getLocalDirPath();
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		Content.saveEntityContentToLocalFile(entity, this.getLocalFilePath());
	}

	public void connectionDidSucceed(Message message) {
		getReaderLibApplication().contentDownloadComplete(this);
		updated = "yes";
		this.markContentAsDownloaded();
        this.readCachedContent();
	}
	
	@Override
	public void syncContentObjectWithDatabase(){
		super.syncContentObjectWithDatabase();
		// Called for its effect of computing and caching the local file path after the database
		// sync.
		this.getLocalFilePath();
	}

	public void readCachedContent() {
		if (toNotify == null) {
			// Only logs when there is no listener; the notification is still sent.
			Log.e("DownloadThread", "Shouldn't be null in here");
		}
		this.sendContentLoadedNotification();
	}

	protected void Download() {
		super.Download();
		new HttpConnection(downloadHandler, this).bitmap(url);
	}

	public String getLocalFilePath() {
		if (this.localFilePath == null) {
			// Computed once from the URL with an mp3 extension and cached.
			this.localFilePath = this.dcsm.getGenericContentFilename(this.url, "mp3");
		}
		return this.localFilePath;
	}
}
