/*
 * Downloads one image tile to a local file and turns it into a Bitmap on request. Download starts
 * an HttpConnection for the url, and consumeEntity saves the response stream to getLocalFilePath
 * after creating its directory. Success marks the tile downloaded; both success and error end in
 * readCachedContent, which sends the content-loaded notification. Callers decode the file with
 * getBitmap, or with loadBitmapAsync, which decodes on a background thread, fills an optional
 * LruCache and reports through BitmapLoader.
 */
package com.bramelin.reader.lib.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ContentImageTile extends Content {

	private final static String TAG = ContentImageTile.class.getSimpleName();
	private boolean needsDownload = true;

	public String tileId = null;
	public Rect tileRect;
	public Size imageSize;

	public ContentImageTile(DownloadedContentSetManager dcsm, String url) {
		super(dcsm, url);
		contentType = ContentType.imageTile;
	}

	public String contentPath(String aTitle, String aType, Content enclosingContent) {
		// Builds the enclosing content's path from that content's own title, then appends aTitle
		// as the last segment.
		return enclosingContent.contentPath(enclosingContent.title, aType) + "/" + aTitle;
	}

	/**
	 * Consume response coming from remote server and save it to the local file
	 */
	@Override
	public void consumeEntity(final InputStream inStream) {
		String filePath = getLocalDirPath();

		File f = new File(filePath);
		// Creates the folders first so the save into the local path has a directory to write into.
		if(!f.exists()) {
			f.mkdirs();
		}               
		try
		{
			BufferedInputStream bistr = new BufferedInputStream(inStream);
			Content.saveEntityContentToLocalFile(bistr, getLocalFilePath());
		}
		catch(Exception ex)
		{
			// Write failures are only logged, not rethrown.
			ex.printStackTrace();  
                        Log.e(TAG, "Error: " + ex.getMessage());
		}
	}

	@Override
	public void connectionDidSucceed(Message msg) {
		getReaderLibApplication().contentDownloadComplete(this);

		this.updated = "yes";        
		markContentAsDownloaded();		
		readCachedContent();        
	}

	@Override
	public void connectionDidError(Message msg){
		getReaderLibApplication().contentDownloadComplete(this);
		Log.d(TAG, "Error: " + msg);
		// The loaded notification is sent even on failure, so listeners must cope with a missing
		// file; getBitmap then returns null.
		readCachedContent();
	}

	@Override
	public void readCachedContent(){
		// Only logs when toNotify is unset; the notification is still sent.
		if(toNotify == null) Log.e("DownloadThread", "Shouldn't be null in here");
		sendContentLoadedNotification();
	}

	@Override
	protected void Download() {
		super.Download();
		HttpConnection connection = new HttpConnection( downloadHandler, this);
		connection.bitmap(url);   
	}

	public Uri getImageURI() {
		return Uri.parse(getLocalFilePath());
	}

	public Bitmap getBitmap() throws OutOfMemoryError {
		Bitmap result = null;
		File sdImageMainDirectory = new File (getLocalFilePath());

		FileInputStream fis = null;

		try {
            //Set options for decodeStream
            BitmapFactory.Options opts = new BitmapFactory.Options();

            // inPurgeable is set only from API 4 up to but not including API 21.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.DONUT && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            	opts.inPurgeable = true;
            
			fis = new FileInputStream(sdImageMainDirectory);
			// decodeStream returns null for undecodable data; a missing file is caught below and
			// also yields null.
			result = BitmapFactory.decodeStream(fis, null, opts);
            ReaderLibApplicationBase.bmpCounter++;

            ReaderLibApplicationBase.LogMemory();
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
            Log.d(TAG, "Error: " + fe.getMessage());
		}catch (OutOfMemoryError oom){
			oom.printStackTrace();
            Log.d(TAG, "Error: " + oom.getMessage());
			// Out-of-memory is logged and rethrown; loadBitmapAsync catches it and reports null.
			throw oom;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ie) {
                    Log.d(TAG, "Error: " + ie.getMessage());
					ie.printStackTrace();
				}
			}
		}

		return result;
	}
        
        
        public void loadBitmapAsync(BitmapLoader bl, final LruCache<ContentImageTile, Bitmap> memoryCache)
        {
            AsyncTask<Void, Void, Bitmap> loader = new AsyncTask<Void, Void, Bitmap>() {
                    
                @Override
             	protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    
                    // Only non-null bitmaps are cached, keyed by this tile; the callback runs on
                    // the main thread and may receive null.
                    if(memoryCache != null && result != null)
                    {
                        memoryCache.put(ContentImageTile.this, result);
                    }
                    
                    bl.bitmapLoaded(result);
                    
             	}
                        
		@Override
		protected Bitmap doInBackground(Void... params) {
                    Bitmap bitmap = null;
                    
                    try{
                        bitmap = getBitmap();
                    }
                    catch(OutOfMemoryError error)
                    {
                        Log.d(TAG, "Load bitmap error:" + error);                        
                    }
                    
                    return bitmap;
		}
		};
		loader.execute();
        }
        
        public interface BitmapLoader
        {
            public void bitmapLoaded(Bitmap bitmap);
        }
	
	@Override
	public Boolean needsDownload() {
		File sdImageMainDirectory = new File (getLocalFilePath());        

		Boolean exists = Boolean.valueOf(sdImageMainDirectory.exists());

		// The result is also kept in the needsDownload field.
		needsDownload = !exists.booleanValue();

		return needsDownload;
	}
    
    @Override
	public void syncContentObjectWithDatabase() {
	}
	
	@Override
	public void startDownloadNow()
	{
		// Calls Download directly on the calling thread.
		this.Download();
		
	}
    
    @Override
	public String getLocalFilePath(){
		
		if(localFilePath == null){
                    // Falls back to a feed-based name only when no path was set, for example by
                    // initLocalFilePath in ContentImage; the result is kept for later calls.
                    localFilePath = dcsm.getFeedFilename(url);
                }		
		
		return localFilePath;
	}
	
	@Override
	public ContentImage getContentImage() {
		
                if (contentImage == null) {
                    // Looked up by the tile's own URL on first use; tiles made by ContentImage
                    // already have contentImage set.
                    contentImage = dcsm.getContentImage(url);
		}
                
		return contentImage;
		
	}
}
