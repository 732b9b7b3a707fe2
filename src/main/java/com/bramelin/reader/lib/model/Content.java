/*
 * Base model for a downloadable content item: it tracks who wants to hear about loading, decides
 * from stored status whether a download is needed, and saves or reads local files.
 * startLoadingWithDisplayTarget registers a listener, then either queues a download with the
 * application or reads cached content; the application later reports back through the Handler
 * built in Download, which routes to connectionDidSucceed or connectionDidError. The toNotify list
 * is the shared state: it is locked on itself when copied or changed, and listeners are called on
 * a copy. Download status is kept by comparing the downloaded marker with the updated value,
 * persisted through the DownloadedContentSetManager.
 */
package com.bramelin.reader.lib.model;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Content extends ContentModel
		implements
		IContent,
		IDownloadedContentLoader,
		HttpConnection.HttpEntityConsumer
{


	static final String TAG = Content.class.getSimpleName();

    private String lastPathComponentFromURL;
	public boolean skipCaptiveNetworkChecking = false;

	public static String EXTRA_DATA_LINK_MAP = "linkMap";
    public static String EXTRA_DATA_ADVERT_GROUPS = "actualAdvertGroups";

    // Methods
	public void sendContentLoadedNotification()
	{
        // Listeners are copied and the list cleared under the lock, then called outside it, so a
        // listener may register or cancel again without deadlock or concurrent modification.
        ArrayList<IDownloadedContentLoader> tmpToNotify;
        synchronized (toNotify){
            tmpToNotify = new ArrayList<IDownloadedContentLoader>(toNotify);
            toNotify.clear();
        }
		for (IDownloadedContentLoader toNotifyItem : tmpToNotify)
		{
            // A NullPointerException from one listener is logged and the loop goes on to the rest.
            try{
			    toNotifyItem.onContentLoaded(this);
            }catch (NullPointerException e){
                e.printStackTrace();
                Log.d(TAG, "Error: "+e.getMessage());
            }
		}
	}
	
	public void sendContentErrorNotification(Exception e)
	{
        // Unlike the loaded path, the list is not cleared here, so listeners stay registered after
        // an error.
        ArrayList<IDownloadedContentLoader> tmpToNotify;
        synchronized (toNotify){
            tmpToNotify = new ArrayList<IDownloadedContentLoader>(toNotify);
        }
		for (IDownloadedContentLoader toNotifyItem : tmpToNotify)
		{
			toNotifyItem.onDownloadError(this,e);
		}
	}
	
	public void syncContentObjectWithDatabase() {

	}

	
	public void startLoadingWithDisplayTarget(IDownloadedContentLoader toNotify) 
	{
		// Issue and feed get 5, article 6, anything else 7.
		int priority = 7;
		if(contentType == ContentType.issue || contentType == ContentType.feed){
			priority = 5;
		}else if(contentType == ContentType.article){
			priority = 6;
		}
		this.startLoadingWithDisplayTarget(toNotify, false, priority);
	}
	
	public void startLoadingWithDisplayTarget(IDownloadedContentLoader objToNotify, Boolean forceLoad, int priority) 
	{
		synchronized (toNotify) {
			if (!toNotify.contains(objToNotify)) {
				toNotify.add(objToNotify);
			}
            // Every priority of 5 or more sets loadingForCache, so all three defaults above set it
            // to true.
            loadingForCache = priority >= 5? true : false;
		}
		
		syncContentObjectWithDatabase();
		// forceLoad skips the status check; otherwise a missing cache file also falls back to
		// queueing a download.
		if (needsDownload() || forceLoad)
		{
					getReaderLibApplication().queueDownloadForContent(this, priority);
		}
		else
		{
			try
			{
				readCachedContent();
			}
			catch (FileNotFoundException e)
			{
						getReaderLibApplication().queueDownloadForContent(this, priority);
			}
		}
	}
	
	protected void Download() 
	{

		// The no-argument Handler binds to the calling thread's Looper, so this must run on a
		// thread that has one; what 1 means error, 2 success, and other codes are ignored.
		downloadHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 1: // error
					connectionDidError(msg);
					break;
				case 2: // success
					connectionDidSucceed(msg);
					break;
				}
			}
		};
	}

	public void connectionDidSucceed(Message m)
	{
		// Completion is reported to the application on both paths, so it can drop this item from
		// its download tracking.
		this.getReaderLibApplication().contentDownloadComplete(this);
	}
	public void connectionDidError(Message m)
	{
		Log.e(TAG, "Error: "+m);
		this.getReaderLibApplication().contentDownloadComplete(this);
		try {
			// m.obj must hold an Exception; anything else throws ClassCastException, which the
			// outer catch logs.
			Exception e = (Exception) (m.obj);
			e.printStackTrace();
			// With no downloaded marker there is nothing cached, so listeners get the error;
			// otherwise the older cached copy is read instead.
			if (TextUtils.isEmpty(downloaded))
			{
				if(toNotify.size()>0) {
					sendContentErrorNotification(e);
				}
			}
			else {
				readCachedContent();
			}
		}catch (OutOfMemoryError e){
			Log.e(TAG, "Error: "+e.getMessage());
		}catch (Exception e){
			e.printStackTrace();
			Log.d(TAG, "Error: "+e.getMessage());
		}
	}
	public Boolean needsDownload()
	{
		// The marker is loaded from the manager only once; a non-null value, even empty, is kept.
		if (downloaded == null) {
			downloaded = dcsm.getDownloadedEntryStatusForContent(this);
		}
		// A download is needed when nothing is recorded or the marker differs from updated
		// ignoring case; e.g. updated "v2" with downloaded "V2" returns false, with downloaded
		// "v1" returns true.
		return (downloaded == null ||  downloaded.length() == 0 || updated == null || !downloaded.equalsIgnoreCase(updated));		
	}

	public void markContentAsDownloaded()
	{
		// A null or empty updated value is stored as a fixed non-empty marker so the status is not
		// read as never downloaded.
		if (updated == null) {
			updated = "";
			downloaded = "yes updated null";
		}else{
            if(updated.length() == 0){
                downloaded = "yes updated null";
            }else{
                downloaded = updated;
            }
        }
        dcsm.putDownloadedEntryStatusForContent(this);
	}
	
	public void deleteChildRelationships() {
	}
	
	public void checkParentRelationshipExists() {
	}
	
	
	public void readCachedContent() throws FileNotFoundException
	{
	}
	
	public boolean errorMessageShown = false;

	public boolean isErrorMessageShown()
	{
		return errorMessageShown;
	}

	public void showFailedDownloadMessage()
	{
		// With a network a retry/cancel dialog is shown each call; without one, the
		// missing-connection dialog is created only while the application holds none, and both
		// listeners reset that field.
		if(this.readerLibApplication.isNetworkAvailable())
		{
			Util.showDialogMessage((ReaderActivityBase) this.getReaderLibApplication().getCurrentActivity(),
					"Download Failed",	//title
					this.getReaderLibApplication().getCurrentActivity().getResources().getString(R.string.downloadFailedAlertTextView_Text), 	//message
					this.retryListener(), //ok
					this.cancelListener());	//cancel
		}
		else
		{
			if(this.readerLibApplication.missingInternetConectionDialog == null){
				this.readerLibApplication.missingInternetConectionDialog =
						Util.missingInternetConnectionDialog((ReaderActivityBase) this.getReaderLibApplication().getCurrentActivity(),
								retryListener(),
								cancelListener());
			}
		}
	}

    public DialogInterface.OnClickListener cancelListener()
    {
        final Content failedContent = this;

        return new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A root feed that cannot load closes the current activity; other content is
                // handed to onContentLoaded instead.
                errorMessageShown = true;
				Content.this.readerLibApplication.missingInternetConectionDialog = null;
				if(failedContent != null &&
						failedContent.getContentType() == ContentType.rootfeed) {
					Content.this.readerLibApplication.getCurrentActivity().finish();
				}else{
					onContentLoaded(failedContent);
				}

            }
        };
    }

    public DialogInterface.OnClickListener retryListener()
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
				Content.this.readerLibApplication.missingInternetConectionDialog = null;
                // Retry only rebuilds the download Handler through Download.
                startDownloadNow();
            }
        };
    }
	
	// Constructor
	public Content(DownloadedContentSetManager dcsm, String url)
	{
        // dcsm must not be null, since the application is taken from it.
        this.imageWidth = 0;
        this.imageHeight = 0;
		this.setDcsm(dcsm);
		this.setUrl(url);
		this.setReaderLibApplication(dcsm.getReaderLibApplication());
	}
	
	// Accessors
	public String getTagID() {
		return tagId;
	}

	public void setTagID(String tagID) {
		this.tagId = tagID;
	}

	private String id;

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}


	public void cancelNotificationAll() {
		synchronized (toNotify) {
			toNotify.clear();
		}
	}

	public void cancelNotification(IDownloadedContentLoader notityToCancel) {
		synchronized (toNotify) {
			toNotify.remove(notityToCancel);
		}
	}

	public void startDownloadNow() {
		Download();
	}
	
	private String contentLoadedUniqueString;
	
	public void setContentLoadedUniqueString(String contentLoadedUniqueString) {
		this.contentLoadedUniqueString = contentLoadedUniqueString;
	}
	
	public String getContentLoadedUniqueString() {
		return contentLoadedUniqueString;
	}
	
	public void startLoadingForCacheWithPriority(int priority) {
		// The application's cacheIssueManager becomes the listener, so cache loads notify it
		// rather than a screen.
		startLoadingWithDisplayTarget(readerLibApplication.cacheIssueManager, false, priority);
	}

	@Override
	public void onContentLoaded(IContent content) {
		
	}

	@Override
	public void onDownloadError(IContent content, Exception ex) {

        // Null input is ignored; otherwise only a log line is written.
        if( ex == null || content == null){
            return;
        }
        Log.e(TAG, "Content error url: "+content.getUrl()+" Error: "+ex.getMessage());
    }

    // Save the content of an input stream to a local file
    public static void saveEntityContentToLocalFile(InputStream stream, String localFilePath) {
        try
        {
            try
            {
                OutputStream out = new FileOutputStream(localFilePath);
                try
                {
                    // The loop stops when read returns 0 or -1; the output is closed in its
                    // finally and the input in the outer finally, even after
                    // FileNotFoundException.
                    byte contentByte[] = new byte[8048];
                    int len;
                    while ((len = stream.read(contentByte)) > 0)
                    {
                        out.write(contentByte, 0, len);
                    }
                }
                finally
                {
                    out.close();
                }
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                Log.e(TAG, "Error: "+e.getMessage());
            }
            finally
            {
                stream.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.e(TAG, "Error: "+e.getMessage());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error: "+e.getMessage());
        }
    }
	
	public static void saveStringToFile(String string, String localFilePath) {
		int BUFFER_SIZE = 8192;
		try {
			// Text is written as UTF-8; any failure only prints a stack trace.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(localFilePath), "utf8"), BUFFER_SIZE);
			
			try {
				bw.write(string);
			} finally {
				bw.close();
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
    
    public String getLocalFileContentString(String localFilePath) throws IOException {
        File f = new File(localFilePath);

        StringBuilder sb  = new StringBuilder();
        FileReader file = new FileReader(f);
    	BufferedReader input =  new BufferedReader(file);
    	
        try {
              String line = "";
              // readLine drops line terminators and lines are joined with nothing between, so
              // "a\nb" yields "ab".
              while (( line = input.readLine( )) != null){
                   sb.append( line );
              }

        }
        catch (Exception e) {
               Log.e(TAG, "Error get_local_file_content_string: "+e.getMessage());
               throw e;
        }
        finally{ 
        	file.close();
        	input.close();
        }

        return sb.toString();
    }

	@Override
	public void consumeEntity(InputStream inputStream)
	{
	}

	public String getLocalFilePath()
	{
		return null;
	}

	public String getLocalDirPath()
	{
		String fp = getLocalFilePath();
		if (fp == null) return null;
		// Searching from length - 2 skips a trailing slash: "/a/b/file.json" gives "/a/b/" and
		// "/a/b/dir/" also gives "/a/b/".
		return fp.substring(0, fp.lastIndexOf('/', fp.length() - 2) + 1);
	}
	public void initLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

    public String getLastPathComponentFromURL() {
        if(lastPathComponentFromURL == null){
            lastPathComponentFromURL = Uri.parse(this.url).getLastPathSegment();
        }
        return lastPathComponentFromURL;
    }

    public void prepareHttpRequest(HttpURLConnection connection) {
		String prodId = "";

		ReaderLibApplicationBase.setRequestHeaders(connection);

		// The root feed's product is the default, an issue replaces it with its own, and the
		// header is sent only when the result is non-empty.
		if(getDcsm().getRootFeed() != null){
			prodId = getDcsm().getRootFeed().getProduct();
		}

		if(getContentType() == ContentType.issue){
			prodId = getProduct();
		}
		if(prodId != null && prodId.length() > 0){
			connection.setRequestProperty("product-id", prodId);
		}
    }
    
    public boolean isInPreviewMode(){
    	return dcsm.isInPreviewMode();
    }

    @Override
    public boolean isLocked(){

    	boolean locked = false;
    	// Locked only when billing is on, the item is not an interstitial advert, the manager is
    	// in preview mode and the item is paid-only.
    	if(VarsBase.isInAppBillingEnabled &&
    			this.contentType != ContentType.interstitialAdvert &&
    			this.isInPreviewMode() &&
    			this.isLockedInPreviewMode()){
    		locked = true;
    	}
    	return locked;
    }

    public boolean isLockedInPreviewMode(){
    	boolean val = false;
    	if(this.getDcsm() != null && this.getDcsm().getRootFeed() != null){
    		ArrayList<String> paidContents = this.getDcsm().getRootFeed().paidOnlyItemUrls;
    		ArrayList<String> previewContents = this.getDcsm().getRootFeed().previewOnlyItemUrls;

			// Paid-only URLs are locked unless the root feed also lists them as preview items.
			if (paidContents != null && paidContents.contains(this.getUrl())) {
				if(previewContents == null || !previewContents.contains(this.getUrl())){
					val = true;
				}
			}

    	}
    	return val;
    }

    public void deleteContentLocalFile() {
        try {
			// The status is cleared first, so needsDownload reports true even if file removal then
			// fails.
			downloaded = "";
			dcsm.putDownloadedEntryStatusForContent(this);
            // If getLocalFilePath returns null, as it does here, the File constructor throws
            // NullPointerException, which the catch logs.
            File f = new File(getLocalFilePath());
            if (f.exists()) {
                // The file is moved to its path with the current millisecond time appended and
                // that renamed file is deleted.
                File localFile = new File(f.getAbsolutePath()+System.currentTimeMillis());
                f.renameTo(localFile);
                localFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
        }
	}

    protected Hashtable<String, String> getActualAdvertGroups() {
        Hashtable<String, String> ret = null;

        // Returns null when adverts are disabled; otherwise a table, empty when no groups are
        // stored.
        if (VarsBase.enableAdverts) {
            ret = new Hashtable<String, String>();
            try {
                if (this.getExtraData().has(EXTRA_DATA_ADVERT_GROUPS)) {
                    String actualAdvertGroups = (String) this.getExtraData().get(EXTRA_DATA_ADVERT_GROUPS);
                    if (actualAdvertGroups != null && actualAdvertGroups.length() > 0) {

                        // The extra data holds a JSON object as a string; each top-level key is
                        // copied with its string value, and a parse error keeps the pairs copied
                        // so far.
                        JSONObject actualAdvertGroupsJSON = new JSONObject(actualAdvertGroups);
                        JSONArray names = actualAdvertGroupsJSON.names();

                        if (names != null) {
                            for (int x = 0; x < names.length(); x++) {
                                String name = names.getString(x);
                                String value = actualAdvertGroupsJSON.getString(name);
                                ret.put(name, value);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error get_actual_advert_groups: "+e.getMessage());
                e.printStackTrace();
            }
        }

        return ret;
    }

    public HashMap<String, Object> mapRepresentation(){
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("type", Util.safeString(contentTypeString));
        return map;
    }

    //
    // Fields
    //

    protected HashSet<IContent> cacheableContentChildItems;

    protected String tagId;
    /**
     * Listeners waiting for this item; every change or copy locks on the list itself.
     */
    ArrayList<IDownloadedContentLoader> toNotify = new ArrayList<IDownloadedContentLoader>();

    public String publishDate = null;

    protected String contentTypeString;

    public Boolean hasCacheableContentChildItems() {
        return cacheableContentChildItems != null;
    }

    public HashSet<IContent> getCacheableContentChildItems() {
        // Created on first access; hasCacheableContentChildItems checks for it without creating
        // it.
        if (cacheableContentChildItems == null) cacheableContentChildItems = new HashSet<>();
        return cacheableContentChildItems;
    }

    public String contentPath(String aTitle, String aType) {
        // Walks up parent feeds building the path: with title "Story", type "Text", parent "Sport"
        // under the root, it gives "/Sport/StoryText/"; directly under issue "Weekly" it gives
        // "/Weekly/Text/Story".
        String aPath = "/"+aTitle;
        IContent parentContent = getEnclosingSectionFeed();

        while (parentContent != null) {
            if (parentContent.getContentType() == ContentType.rootfeed) {
                aPath = aPath+aType+"/";
                break;
            } else if (parentContent.getContentType() == ContentType.issue) {
                aPath = "/"+parentContent.getTitle()+"/"+aType+aPath;
                break;
            } else {
                aPath = "/"+parentContent.getTitle()+aPath;
                parentContent = parentContent.getEnclosingSectionFeed();
            }
        }

        return aPath;
    }

    public String contentPath() {
        return this.contentPath(this.title, "Text");
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }


    public void setContentTypeString(String contentTypeString) {
        this.contentTypeString = contentTypeString;
    }

	public ContentFeed getEnclosingSectionFeed() {
		ContentFeed parentContent = null;
		// An empty or unknown parent URL falls back to the root feed, which may itself be null and
		// ends contentPath's loop.
		if (this.parentUrl != null && this.parentUrl.length() > 0) {
		parentContent = dcsm.getContentFeed(this.parentUrl);
		}
		if (parentContent == null) {
		parentContent = dcsm.getRootFeed();
		}
		return parentContent;
	}


    public Content getFirstChild() {
        // This base version returns null.
        Log.e("Content", "getFirstChild - shouldn't be called! See overridden method");
        return null;
    }

    public Content getLastChild() {
        Log.e("Content", "getLastChild - shouldn't be called! See overridden method");
        return null;
    }

}
