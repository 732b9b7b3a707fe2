/*
 * Keeps one registry of content objects for a content set and maps their URLs to local file paths,
 * with a directory named after the root feed. Each getContentX method looks up the shared
 * dictionary by URL or by a prefixed key, and on a miss it builds the object, points it back at
 * this manager and stores it, so later calls return the same instance. The root feed drives
 * getContentSetName, which feeds the content directory, every derived path and the preferences
 * file for download status. The class also decides preview mode, wipes databases and downloaded
 * data, and finds issue pages that link to an article.
 */
package com.bramelin.reader.lib.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentAdvertGroup;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentArticleIntersitialAdvert;
import com.bramelin.reader.lib.model.ContentArticleWithTemplate;
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.ContentCssStyleSheet;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentListTemplate;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentOther;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentTagArticle;
import com.bramelin.reader.lib.model.ContentTagArticleIntersitialAdvert;
import com.bramelin.reader.lib.model.ContentTagArticleWithTemplate;
import com.bramelin.reader.lib.model.ContentTagFeed;
import com.bramelin.reader.lib.model.ContentTemplate;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.ContentVideo;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadedContentSetManager {

    private static final String TAG = DownloadedContentSetManager.class.getSimpleName();

    /**
     * Keys are plain URLs or strings with a type prefix such as "ContentPDF:". Each key must hold
     * the type its getter casts to, or that getter throws ClassCastException.
     */
    private Hashtable<String, IContent> contentDictionary;
	/**
	 * Static, so it is shared by every manager. It stays null until the first ClearData call,
	 * unless a caller assigns a list before that.
	 */
	public static ArrayList<String> databaseFilenamesExcludedFromDeletingOnClearCache = null;
	private ContentFeed rootFeed;
	private String dataDirectory = null;
	private ReaderLibApplicationBase readerLibApplication;
	/**
	 * Set once in the constructor from the root feed URL's last segment; setRootFeed does not
	 * update it.
	 */
	private String contentSetId;
    /**
     * Both the preferences and the editor are created lazily and cached, so the set name at the
     * first access fixes the file name for this instance.
     */
    private SharedPreferences entriesStatus = null;
    private SharedPreferences.Editor entriesStatusEditor = null;

	/**
	 * Preview is off unless VarsBase enables it. With permission-based login, the user is in
	 * preview only without access to the root issue. Otherwise preview holds only when billing is
	 * on, the root is an issue with a non-empty product list, and no owned SKU is in that list.
	 * Example: products [a, b] with owned [b] gives false, and with owned [c] gives true.
	 */
	public boolean isInPreviewMode() {
        boolean result = false;
        if (VarsBase.isPreviewModeEnabled) {
            //User who have an in app subscription don't see the preview pages
            if (VarsBase.loginIsPermissionBased) {
                if (readerLibApplication.hasUserAccessToIssue(this.rootFeed)) {
                    result = false;
                } else {
                    result = true;
                }
            } else {
                result = true;
                if (VarsBase.isInAppBillingEnabled && this.rootFeed != null
                        && this.rootFeed.getContentType() == ContentType.issue
                        && this.rootFeed.getIssueProducts() != null && this.rootFeed.getIssueProducts().size() != 0) {
                    for (String ownedSku : this.readerLibApplication.productsManager.getOwnedProducts()) {
                        if (this.rootFeed.getIssueProducts().contains(ownedSku)) {
                            result = false;
                        }
                    }
                } else {
                    result = false;
                }
            }
		}
		return result;
	}

	public ReaderLibApplicationBase getReaderLibApplication() {
		return this.readerLibApplication;
	}

    public Context getContext() {
        return this.readerLibApplication.getBaseContext();
    }


    /**
     * The file is named "EntriesStatus" plus the set name; with no root feed that is just
     * "EntriesStatus".
     */
    private SharedPreferences getEntriesStatus() {
        if (this.entriesStatus == null) {
            this.entriesStatus = this.getContext().getSharedPreferences("EntriesStatus" + this.getContentSetName(), Context.MODE_PRIVATE);
        }
        return this.entriesStatus;
    }

    private SharedPreferences.Editor getEntriesStatusEditor() {
        if (this.entriesStatusEditor == null) {
            this.entriesStatusEditor = this.getEntriesStatus().edit();
        }
        return this.entriesStatusEditor;
    }

    public void clearEntriesStatus() {
        // Clear and commit go through the same cached editor, so the commit applies the clear;
        // commit writes synchronously.
        this.getEntriesStatusEditor().clear();
        this.getEntriesStatusEditor().commit();
    }

    /**
     * Keyed by the last path component of the content URL, so two contents whose URLs end the same
     * way share one status entry.
     */
    public void putDownloadedEntryStatusForContent(Content content) {
        this.getEntriesStatusEditor().putString(content.getLastPathComponentFromURL(), content.getDownloaded());
        this.getEntriesStatusEditor().commit();
    }

    public String getDownloadedEntryStatusForContent(Content content) {
        return this.getEntriesStatus().getString(content.getLastPathComponentFromURL(), null);
    }


    /**
     * Replaces the whole map; the root feed is not added to the new one.
     */
    public void setContentDictionary(Hashtable<String, IContent> contentDictionary) {
		this.contentDictionary = contentDictionary;
	}

	public Hashtable<String, IContent> getContentDictionary() {
		return contentDictionary;
	}

	/**
	 * Changes the set name and therefore every derived path, but not contentSetId, the dictionary
	 * or preferences already cached.
	 */
	public void setRootFeed(ContentFeed rootFeed) {
		this.rootFeed = rootFeed;
	}


	public ContentFeed getRootFeed() {
		return rootFeed;
	}

	public String getContentSetName() {
		if (this.rootFeed == null) {
			return "";
		} else {
			return this.rootFeed.getLastPathComponentFromURL();
		}
	}

	public String getContentDirectory() {
		String contentSet = this.getContentSetName();
		// The data directory is concatenated directly, so it must end with a separator. Example:
		// "/files/data/" and a root URL ending in "42" give "/files/data/42/"; with no root feed
		// the result is the data directory plus "/".
		return this.dataDirectory + contentSet + "/";
	}


	/**
	 * Seeds the dictionary with the root feed under its URL, so the root is found by the same
	 * lookups as all other content.
	 */
	public DownloadedContentSetManager(ReaderLibApplicationBase readerLibApplication, ContentFeed rootFeed) {
		this.dataDirectory = readerLibApplication.getDataDirectory();
		this.contentDictionary = new Hashtable<String, IContent>();
		this.contentDictionary.clear();
		this.readerLibApplication = readerLibApplication;

		this.rootFeed = rootFeed;
        if (rootFeed == null) {
            this.contentSetId = "";
        } else {
            this.contentSetId = Uri.parse(rootFeed.getUrl()).getLastPathSegment();
            this.contentDictionary.put(rootFeed.getUrl(), rootFeed);
        }
		// The application's data directory is initialised before the .nomedia file is written into
		// it; that file tells the Android media scanner to skip the folder.
		ReaderLibApplicationBase.getInstance().initDataDirectory();
		File nomediaFile = new File(this.dataDirectory + ".nomedia");
		try {
			if (!nomediaFile.exists()) {
				nomediaFile.createNewFile();
			}
		} catch (IOException ioExc) {
			ioExc.printStackTrace();
		}
		if (Build.VERSION.SDK_INT > 7) {
			File contentDir = new File(this.getContentDirectory());
			if (!contentDir.exists()) {
				contentDir.mkdirs();
			}
		}
	}

	/**
	 * Deletes app databases, except the excluded names, and then everything under the data
	 * directory.
	 */
	public void ClearData() {
		initExcludedFilesIfNeeded();
		String path = this.getContext().getFilesDir().getPath();
		// The databases folder is taken as a sibling of the files folder, e.g.
		// "/data/data/pkg/files" becomes "/data/data/pkg/databases/".
		File databaseDir = new File(path.substring(0,path.lastIndexOf("/")) + "/databases/");
		deleteFolderFiles(databaseDir, databaseFilenamesExcludedFromDeletingOnClearCache);

		File scCadrdDir = new File(this.dataDirectory);
		deleteFolderFiles(scCadrdDir);
	}

	private void initExcludedFilesIfNeeded() {
		if (databaseFilenamesExcludedFromDeletingOnClearCache == null) {
			databaseFilenamesExcludedFromDeletingOnClearCache = new ArrayList<String>();
			databaseFilenamesExcludedFromDeletingOnClearCache.add("google_analytics.db");
		}
	}

	private void deleteFolderFiles(File folder){
		deleteFolderFiles(folder, null);
	}

	/**
	 * Renames the file to its path plus the current millisecond count, then deletes the renamed
	 * file. If the rename fails, the delete targets a path that does not exist and the original
	 * file stays.
	 */
	private void deleteFile(File fileToDelte) {
		File to = new File(fileToDelte.getAbsolutePath() + System.currentTimeMillis());
		fileToDelte.renameTo(to);
		to.delete();
	}

	/**
	 * A null folder or one that cannot be listed returns at once. Directories are emptied before
	 * being deleted, since File.delete fails on a non-empty directory.
	 */
	private void deleteFolderFiles(File folder,  ArrayList<String> excludedFiles) {

		if(null==folder) {
			return;
		}

		final File[] files = folder.listFiles();

		if(null == files) {
			return;
		}

		for(File f : files) {
			if (f.isDirectory()) {
				// The recursive call passes no exclusion list, so names are only checked among the
				// top folder's direct children.
				deleteFolderFiles(f);
			}
			if ((excludedFiles == null) || (excludedFiles.indexOf(f.getName()) == -1)) {
				deleteFile(f);
			}
		}
		if (!folder.isDirectory()) {
			deleteFile(folder);
		}
	}

	/**
	 * Example: prefix "thumb_", extension "jpg" gives "<content dir>thumb_" plus the URL's MD5
	 * hash plus ".jpg", so different URLs ending the same way do not collide.
	 */
	public String getGenericContentFilenameWithUrlMd5Hash(String fileNamePrefix, String url, String fileExtension) {
		return this.getContentDirectory()
                + String.format("%s%s.%s",
				fileNamePrefix,
				MiscHelpers.md5(url),
				fileExtension);
	}

    public String getGenericContentFilename(String fileNamePrefix, String url, String fileExtension) {
        List<String> segments = Uri.parse(url).getPathSegments();
        String dbFilename;
        if ((segments.size() > 1)) {
            dbFilename = this.getContentDirectory()
                    + String.format("%s%s.%s",
                    fileNamePrefix,
                    segments.get(segments.size() - 2),
                    fileExtension);
        } else {
            // With one segment the last segment is used; with none, getLastPathSegment returns
            // null and String.format writes "null" into the name.
            Log.d(TAG, "Size segments are too small! url: " + url);
            dbFilename = this.getContentDirectory()
                    + String.format("%s%s.%s",
                    fileNamePrefix,
                    Uri.parse(url).getLastPathSegment(),
                    fileExtension);
        }

        return dbFilename;
    }

	public String getGenericContentFilename(String url, String fileExtension) {
        String dbFilename = this.getContentDirectory()
                + String.format("%s.%s",
                Uri.parse(url).getLastPathSegment(),
                fileExtension);

        return dbFilename;
    }

    /**
     * Template files keep their last segment as the name, with no extension added, under
     * templates/list/ or templates/article/.
     */
    public String getListTemplateFilename(String url) {
        String dbFilename = this.getListTemplateDirectory()
                + String.format("%s",
                Uri.parse(url).getLastPathSegment());

        return dbFilename;
    }

    public String getTemplateFilename(String url) {
        String dbFilename = this.getTemplateDirectory()
                + String.format("%s",
                Uri.parse(url).getLastPathSegment());

        return dbFilename;
    }

    private String getListTemplateDirectory() {
        return this.getContentDirectory() + "templates/list/";
    }

    private String getTemplateDirectory() {
        return this.getContentDirectory() + "templates/article/";
    }

	public String getArticleFilename(String url) {
		String dbFilePath = this.getContentDirectory()
				+ String.format("%s.html",
						Uri.parse(url).getLastPathSegment());

		return dbFilePath;
	}

	public String getFeedFilename(String url) {
		String feedFilePath = this.getContentDirectory()
				+ String.format("%s.json",
						Uri.parse(url).getLastPathSegment());

		return feedFilePath;
	}

	/**
	 * Example: URL ending "42" gives "42_tags_feed.json", kept apart from "42.json" written by
	 * getFeedFilename.
	 */
	public String getTagsFeedFilename(String url) {
		String feedFilePath = this.getContentDirectory()
				+ String.format("%s.json", Uri.parse(url).getLastPathSegment()+"_tags_feed");

		return feedFilePath;
	}

	/**
	 * Only the id and the number of URL segments shape the result: more than three segments give
	 * "pdf/<id>.pdf", otherwise "pdf/<id>" with no extension.
	 */
	public String getPDFFileName(String url, String id) {
		List<String> lSegements = Uri.parse(url).getPathSegments();
		String fileName;
		String tag;
		if (lSegements.size() > 3) {
			tag = lSegements.get(lSegements.size() - 1) + lSegements.get(lSegements.size() - 2) + lSegements.get(lSegements.size() - 3) + lSegements.get(lSegements.size() - 4);
			fileName = this.getContentDirectory() + String.format("pdf/%s.pdf", id);
		}
		else {
			tag =  lSegements.get(lSegements.size() - 1);
			fileName = this.getContentDirectory() + String.format("pdf/%s", id);
		}
		return fileName;
	}

	public String getJpgFilename(String url, Size size, Rect tileRect) {

		String lastPathComponent = Uri.parse(url).getLastPathSegment();

		// A null rect or one with zero width means the whole image. Example: size 1024x768 gives
		// "img<last>/w1024h768.jpg"; a tile at left 0, top 512, size 256x256 adds
		// "tx0ty512tw256th256".
		if ((tileRect == null) || (tileRect.width() == 0)) {
			return this.getContentDirectory()
					+ String.format("img%s/w%dh%d.jpg",
							lastPathComponent,
							size.width,
							size.height);
		} else {
			return this.getContentDirectory()
					+ String.format("img%s/w%dh%dtx%dty%dtw%dth%d.jpg",
							lastPathComponent,
							size.width,
							size.height,
							tileRect.left,
							tileRect.top,
							tileRect.width(),
							tileRect.height());
		}
	}

    public String getWebFontLocalFilePath(String fontName, String fontUrl){
        // The directory comes from the application's root feed manager, not from this instance.
        return readerLibApplication.rootFeed.getDcsm().getContentDirectory()+"/fonts/"+fontName;
    }


	/**
	 * Cancels notifications on a copy of the values, so the loop does not walk the live Hashtable
	 * view. Afterwards the root feed is put back so it survives the reset.
	 */
	public void removeContents() {
		ArrayList<IContent> oldContents = new ArrayList<IContent>(this.contentDictionary.values());
		for (IContent content : oldContents) {
			content.cancelNotificationAll();
		}

		this.contentDictionary.clear();
		if (this.rootFeed != null) {
			this.contentDictionary.put(this.rootFeed.getUrl(), this.rootFeed);
		}
	}

	/**
	 * Null or empty URLs are ignored, as are URLs with no entry.
	 */
	public void removeContent(String url){
		if (!TextUtils.isEmpty(url)){
			IContent c = this.contentDictionary.get(url);
			if (c != null){
				contentDictionary.remove(url);
			}
		}
	}

    public void addTagArticleContent(IContent content){
        if (content != null){
            this.contentDictionary.put(content.getUrl(), content);
        }
    }

    public void clearAllTagArticleContent(){
        // Removing through the iterator is the only way to delete from the map while walking it
        // without ConcurrentModificationException; subclasses of ContentTagArticle are removed
        // too.
        Iterator<IContent> iterator = this.contentDictionary.values().iterator();
        while (iterator.hasNext()){
            if (iterator.next() instanceof ContentTagArticle){
                iterator.remove();
            }
        }
    }

	public void addNewTagArticleContent (ArrayList<IContent> arrayList){
		for (IContent content : arrayList){
			this.addTagArticleContent(content);
		}
	}

	public void addMyTagFeedContent(IContent content){
		if (content != null){
			// Stored under the tags feed URL from VarsBase whatever the content's own URL is, so
			// each call replaces the previous entry.
			this.contentDictionary.put(VarsBase.getTagsFeedUrl(), content);
		}
	}
	/**
	 * A null URL returns null. A new feed gets this manager as both its manager and its issue
	 * manager.
	 */
	public ContentFeed getContentFeed(String url) {
		ContentFeed c = null;
		if (url != null) {
			c = (ContentFeed) this.contentDictionary.get(url);
            if (c == null) {
                c = new ContentFeed(this, url);
                c.setDcsm(this);
                c.setIssueDcsm(this);
                this.contentDictionary.put(url, c);
            }
		}
		return c;
	}


    // Returns the feed under the first key that contains the given id.
    public ContentFeed getContentFeedById(String id){
        ContentFeed content = null;
        if (!TextUtils.isEmpty(id)) {
            // Hashtable key order is unspecified, so when several keys contain the id, which one
            // wins is not fixed. A short id also matches longer keys that contain it, e.g. "4"
            // matches ".../42".
            List<String> keys = Collections.list(contentDictionary.keys());
            for (String key : keys) {
                if (key.contains(id)) {
                    content = (ContentFeed) contentDictionary.get(key);
                    break;
                }
            }
        }
        return content;
    }

    /**
     * Keyed by groupId but always built with the tags feed URL, so different groups get separate
     * objects that share one URL.
     */
    public ContentMyTagFeed getContentTagsFeed(String groupId) {
        ContentMyTagFeed c = null;
        if (groupId != null) {
            c = (ContentMyTagFeed) this.contentDictionary.get(groupId);
            if (c == null) {
                c = new ContentMyTagFeed(this, VarsBase.getTagsFeedUrl());
                c.setDcsm(this);
                c.setIssueDcsm(this);
                this.contentDictionary.put(groupId, c);
            }
        }
        return c;
    }

    public ContentTagFeed getContentTagFeed(String url) {
        ContentTagFeed c = null;
        if (url != null) {
            c = (ContentTagFeed) this.contentDictionary.get(url);
            if (c == null) {
                c = new ContentTagFeed(this, url);
                c.setDcsm(this);
                c.setIssueDcsm(this);
                this.contentDictionary.put(url, c);
            }
        }
        return c;
  }

    /**
     * Same substring search as getContentFeedById, with the same unspecified key order.
     */
    public ContentFeed getContentTagFeedById(String id){
        ContentFeed content = null;
        if (!TextUtils.isEmpty(id)) {
            List<String> keys = Collections.list(contentDictionary.keys());
            for (String key : keys) {
                if (key.contains(id)) {
                    content = (ContentFeed) contentDictionary.get(key);
                    break;
                }
            }
        }
        return content;
  }


        /**
         * The URL must be non-null and non-empty, since the other overload returns null for those.
         */
        public ContentImage getContentImage(String url, ContentImage.imageType type){
            ContentImage image = this.getContentImage(url);
            image.type = type;
            return image;
        }

	public ContentImage getContentImage(String url) {
		ContentImage c = null;
		if (url != null
				&& !url.equalsIgnoreCase("")) {
			c = (ContentImage) this.contentDictionary.get(url);
            if (c == null) {
                c = new ContentImage(this, url);
                c.setDcsm(this);
                this.contentDictionary.put(url, c);
            }
		}
		return c;
	}

	/**
	 * Hashtable rejects null keys, so url must be non-null here and in the getters below that lack
	 * a check.
	 */
	public ContentArticle getContentArticle(String url) {
		ContentArticle c = (ContentArticle) this.contentDictionary.get(url);
		if (c == null) {
			c = new ContentArticle(this, url);
			c.setDcsm(this);
			this.contentDictionary.put(url, c);
		}
		return c;
	}

    // Returns the article under the first key that contains the given id.
    public ContentArticle getContentArticleById(String id) {
        ContentArticle c = null;
        if (!TextUtils.isEmpty(id)){
            List <String> keys = Collections.list(contentDictionary.keys());
            for (String key : keys) {
                if (key.contains(id)){
                    c = (ContentArticle) contentDictionary.get(key);
                    break;
                }
            }
        }
        return c;
    }

    public ContentTagArticle getContentTagArticle(String url) {
        ContentTagArticle c = (ContentTagArticle) this.contentDictionary.get(url);
        if (c == null) {
            c = new ContentTagArticle(this, url);
            c.setDcsm(this);
            this.contentDictionary.put(url, c);
        }
        return c;
    }


	/**
	 * Keyed by the plain URL, the same namespace as articles; the first getter to store an object
	 * under a URL decides its type.
	 */
	public ContentArticleWithTemplate getContentTocIndex(String url) {
		ContentArticleWithTemplate c = (ContentArticleWithTemplate) this.contentDictionary
				.get(url);
		if (c == null) {
			c = new ContentArticleWithTemplate(this, url);
			c.setDcsm(this);
			this.contentDictionary.put(url, c);
		}
		return c;
	}

    public ContentTagArticleWithTemplate getContentTagTocIndex(String url) {
        ContentTagArticleWithTemplate c = (ContentTagArticleWithTemplate) this.contentDictionary.get(url);
        if (c == null) {
            c = new ContentTagArticleWithTemplate(this, url);
            c.setDcsm(this);
            this.contentDictionary.put(url, c);
        }
        return c;
    }

	/**
	 * Keyed by the advert id rather than a URL, with its content type set before storing.
	 */
	public ContentArticleIntersitialAdvert getContentIntersitialAdvert(
			String advertID) {
		ContentArticleIntersitialAdvert c = (ContentArticleIntersitialAdvert) this.contentDictionary
				.get(advertID);
		if (c == null) {
			c = new ContentArticleIntersitialAdvert(this, advertID);
			c.setContentType(ContentType.interstitialAdvert);
			c.setDcsm(this);
			this.contentDictionary.put(advertID, c);
		}
		return c;
	}

    public ContentTagArticleIntersitialAdvert getContentTagIntersitialAdvert(String advertID) {
        ContentTagArticleIntersitialAdvert c = (ContentTagArticleIntersitialAdvert) this.contentDictionary
                .get(advertID);
        if (c == null) {
            c = new ContentTagArticleIntersitialAdvert(this, advertID);
            c.setContentType(ContentType.interstitialAdvert);
            c.setDcsm(this);
            this.contentDictionary.put(advertID, c);
        }
        return c;
    }

	public ContentVideo getContentExternalVideo(String url) {
		ContentVideo c = (ContentVideo) this.contentDictionary.get(url);
		if (c == null) {
			c = new ContentVideo(this, url);
			c.setDcsm(this);
			this.contentDictionary.put(url, c);
		}
		return c;
	}

	public ContentAudio getContentExternalAudio(String url) {
		ContentAudio c = (ContentAudio) this.contentDictionary.get(url);
		if (c == null) {
			c = new ContentAudio(this, url);
			c.setDcsm(this);
			this.contentDictionary.put(url, c);
		}
		return c;
	}

	public ContentOther getContentOther(String url) {
	    ContentOther c = (ContentOther) this.contentDictionary.get(url);
		if (c == null) {
			c = new ContentOther(this, url);
			c.setDcsm(this);
		    this.contentDictionary.put(url, c);
		}
		return c;
	}

	public ContentCssStyleSheet getContentCssStyleSheet(String url) {
		ContentCssStyleSheet c = (ContentCssStyleSheet) this.contentDictionary
				.get(url);
		if (c == null) {
			c = new ContentCssStyleSheet(this, url);
            c.setDcsm(this);
            this.contentDictionary.put(url, c);
		}
		return c;
	}

	public ContentListTemplate getContentListTemplate(String url) {
		ContentListTemplate c = (ContentListTemplate) this.contentDictionary
				.get(url);
		if (c == null) {
			c = new ContentListTemplate(this, url);
            c.setDcsm(this);
			this.contentDictionary.put(url, c);
		}
		return c;
	}

    public ContentTemplate getContentTemplate(String url){
        ContentTemplate c = (ContentTemplate) this.contentDictionary
                .get(url);
        if (c == null) {
            c = new ContentTemplate(this, url);
            c.setDcsm(this);
            this.contentDictionary.put(url, c);
        }
        return c;
    }

	public ContentImagePage getContentImagePage(String url) {
		// The prefix keeps page objects apart from a plain-URL entry for the same URL, such as an
		// image.
		String key = "ContentImagePage:" + url;
		ContentImagePage c = (ContentImagePage) this.contentDictionary.get(key);
		if (c == null) {
			c = new ContentImagePage(this, url);
            c.setDcsm(this);
			this.contentDictionary.put(key, c);
		}
		return c;
	}

	public ContentPDF getContentPDF(String url) {
		String key = "ContentPDF:" + url;
		ContentPDF c = (ContentPDF) this.contentDictionary.get(key);
		if (c == null) {
			c = new ContentPDF(this, url);
            c.setDcsm(this);
			this.contentDictionary.put(key, c);
		}
		return c;
	}
	/**
	 * Scans only keys containing "ContentPDF" and returns the first whose image source equals src,
	 * or null. The order follows Hashtable iteration, so it is unspecified.
	 */
	public ContentPDF getContentPDFFromImageSrc(String src) {
		Iterator<Map.Entry<String, IContent>> it = contentDictionary.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, IContent> value = it.next();
			if (value.getKey().contains("ContentPDF")) {
				ContentPDF pdf = (ContentPDF) contentDictionary.get(value
						.getKey());
				if (pdf.getImageSrc().equals(src)) {
					return pdf;
				}
			}

		}
		return null;
	}

	/**
	 * URL, phone and email contents share the "ContentExternalUrl:" prefix, so whichever of these
	 * three getters first creates an entry for a URL fixes its content type; later calls through
	 * another of them return it unchanged.
	 */
	public Content getContentExternalUrl(String url) {
		String key = "ContentExternalUrl:" + url;
		Content c = (Content) this.contentDictionary.get(key);
		if (c == null) {
			c = new Content(this, url);
			c.setContentType(ContentType.externalUrl);
            c.setDcsm(this);
            this.contentDictionary.put(key, c);
		}
		return c;
	}

	public Content getContentExternalTel(String url) {
		String key = "ContentExternalUrl:" + url;
		Content c = (Content) this.contentDictionary.get(key);
		if (c == null) {
			c = new Content(this, url);
			c.setContentType(ContentType.externalTel);
            c.setDcsm(this);
            this.contentDictionary.put(key, c);
		}
		return c;
	}

	public Content getContentExternalEmail(String url) {
		String key = "ContentExternalUrl:" + url;
		Content c = (Content) this.contentDictionary.get(key);
		if (c == null) {
			c = new Content(this, url);
			c.setContentType(ContentType.externalEmail);
            c.setDcsm(this);
            this.contentDictionary.put(key, c);
		}
		return c;
	}

    /**
     * Keyed as "ContentAdvert:" plus the id, with the content type set to advertGroup on creation.
     */
    public ContentAdvertGroup GetContentAdvertGroup(String id) {
        String key = "ContentAdvert:" + id;
        ContentAdvertGroup c = (ContentAdvertGroup) this.contentDictionary.get(key);
        if (c == null) {
            c = new ContentAdvertGroup(this, id);
            c.setContentType(ContentType.advertGroup);
            c.setDcsm(this);
            this.contentDictionary.put(key, c);
        }
        return c;
    }

	/**
	 * Walks the root feed's paid-only PDF pages and returns the first whose box links include the
	 * article URL, compared ignoring case; null if none match. The flag lets the inner match also
	 * end the outer loop.
	 */
	public ContentPDF getContentPDFForArticle(ContentArticle article) {

		ContentPDF result = null;
        Boolean pageFound = false;

		for (ContentPDF contentPDF : getRootFeed().getIssuePDFPagesArrayWithPaidOnly()) {
			ArrayList<BoxLink> pageBoxLinks = contentPDF.getBoxLinks();
			if (pageBoxLinks != null) {
				for (BoxLink boxLink : pageBoxLinks) {
					if (boxLink.url.equalsIgnoreCase(article.getUrl())) {
						result = contentPDF;
                        pageFound = true;
						break;
					}
				}
                if(pageFound) {
                    break;
                }
			}
		}
		return result;
	}

	/**
	 * Same search as getContentPDFForArticle, over image pages.
	 */
	public ContentImagePage getContentImagePageForArticle(ContentArticle article) {

		ContentImagePage result = null;
        Boolean pageFound = false;

		for (ContentImagePage contentImagePage : getRootFeed().getIssuePagesArrayWithPaidOnly()) {
			ArrayList<BoxLink> pageBoxLinks = contentImagePage.getBoxLinks();
			if (pageBoxLinks != null) {
				for (BoxLink boxLink : pageBoxLinks) {
					if (boxLink.url.equalsIgnoreCase(article.getUrl())) {
						result = contentImagePage;
                        pageFound = true;
						break;
					}
				}
                if(pageFound) {
                    break;
                }
			}
		}
		return result;
	}

	/**
	 * Returns the zero-based index among paid-only pages, or -1. Pages with null box links still
	 * count. Example: a link found on the third page returns 2.
	 */
	public int getContentImagePageNumberForArticle(ContentArticle article) {

		int result = 0;

		for (ContentImagePage contentImagePage : rootFeed.getIssuePagesArrayWithPaidOnly()) {
			ArrayList<BoxLink> pageBoxLinks = contentImagePage.getBoxLinks();
			if (pageBoxLinks != null) {
				for (BoxLink boxLink : pageBoxLinks) {
					if (boxLink.url.equalsIgnoreCase(article.getUrl())) {
						return result;
					}
				}
			}
			result = result + 1;
		}

		return -1;
	}

	public int getContentPDFNumberForArticle(ContentArticle article) {

		int result = 0;

		for (ContentPDF contentPDF : rootFeed.getIssuePDFPagesArrayWithPaidOnly()) {
			ArrayList<BoxLink> pageBoxLinks = contentPDF.getBoxLinks();
			if (pageBoxLinks != null) {
				for (BoxLink boxLink : pageBoxLinks) {
					if (boxLink.url.equalsIgnoreCase(article.getUrl())) {
						return result;
					}
				}
			}
			result = result + 1;
		}

		return -1;
	}

	/**
	 * Picks the first box that is a double-tap type and an article, then resolves it with
	 * getContentArticle, which creates the article if it is missing.
	 */
	public ContentArticle getArticleForPrintPage(ArrayList<BoxLink> boxs) {
		BoxLink articleBox = null;
		for (BoxLink box : boxs) {
			if (BoxLink.IsDoubleTapBoxType(box.getBoxContentType())) {
				if (box.getBoxContentType() == ContentType.article) {
					articleBox = box;
					break;
				}
			}
		}
		if (articleBox != null) {
			return getContentArticle(articleBox.url);
		}
		return null;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}


    public void invalidatePreviewFeeds(){
         // Dereferences rootFeed directly, so this needs a root feed.
         if(rootFeed.paidOnlyItemUrls != null) {
             rootFeed.paidOnlyItemUrls.clear();
         }

        //delete the local files of all feeds and issues
        synchronized(contentDictionary) {
            for (IContent content : this.contentDictionary.values() ) {
                if((content.getContentType() == ContentType.feed) || (content.getContentType() == ContentType.issue)) {
                    content.deleteContentLocalFile();
                }
            }
        }
    }
}
