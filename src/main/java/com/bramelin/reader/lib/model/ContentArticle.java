/*
 * Downloads an article's HTML, saves it to a local file, parses it back through ArticleParser, and
 * reports completion through a load queue shared with its child items. connectionDidSucceed writes
 * the body and sets forceParsing so that readCachedContent parses again even if content already
 * exists. readCachedContent leaves the article as the only queue entry, then removes it after
 * parsing, and sends the loaded notification only when the queue is empty. Anything still queued,
 * such as a banner tile added by addBannerAdvertsIfNeeded, holds that notification back until
 * onContentLoaded removes it. Advert groups are resolved by walking the enclosing section feeds
 * from the root down to the article, with deeper levels switching groups on or off, and one banner
 * chosen at random is inserted right after the head tag.
 */
package com.bramelin.reader.lib.model;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.repository.ArticleParser;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentArticle extends Content implements IContent {

    /**
     * Kinds of link an article's HTML link can be classified as; stored per link in
     * ArticleHtmlLink.Type.
     */
    public enum ArticleHtmlLinkType {
        ArticleHtmlLinkTypeCall,
        ArticleHtmlLinkTypeEmail,
        ArticleHtmlLinkTypeHttpSelf,
        ArticleHtmlLinkTypeHttpBlank,
        ArticleHtmlLinkTypeIssueArticle,
        ArticleHtmlLinkTypeIssuePagePreview,
        ArticleHtmlLinkTypeGalleryImage,
        ArticleHtmlLinkTypeAudio;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing article; InfoData starts as an
     * empty string rather than null.
     */
    public class ArticleHtmlLink {
        public ArticleHtmlLinkType Type;
        public String Url;
        public String IssueUrl;
        public String InfoData;

        public ArticleHtmlLink(ArticleHtmlLinkType linkType, String url, String issueUrl) {
            Type = linkType;
            Url = url;
            IssueUrl = issueUrl;
            InfoData = "";
        }
    }

    /**
     * Reserved article titles that mark an upsell placeholder; isUpsellArticle compares them
     * against the trimmed title, ignoring case.
     */
    public static final String UPSELL_GOOGLE_PLAY = "Upsell_GooglePlay";
    public static final String UPSELL_AMAZON = "Upsell_Amazon";
    public static final String UPSELL_ITUNES = "Upsell_Itunes";

    public Boolean hasAudioMultimedia = false;
    public Boolean hasGalleryMultimedia = false;
    public Boolean hasVideoMultimedia = false;
    /**
     * Null means the list was never requested. hasMultimediaItems tests only for null, so one call
     * to getMultimediaItems makes it return true even while the list is empty.
     */
    protected ArrayList<Content> multimediaItems = null;

    public Boolean hasMultimediaItems() {
        return multimediaItems != null;
    }

    public ArrayList<Content> getMultimediaItems() {
        if (multimediaItems == null)
            multimediaItems = new ArrayList<Content>();
        return multimediaItems;
    }

    /**
     * Set after a fresh download so the next readCachedContent parses again; readCachedContent
     * clears it as soon as it starts a parse, so it forces a single parse only.
     */
    private boolean forceParsing = false;


    public ContentTemplate contentTemplate;
    public ContentCssStyleSheet articleCssStyleSheet;

    public Hashtable<String, ArticleHtmlLink> ArticleLinks = new Hashtable<String, ArticleHtmlLink>();

    /**
     * Used only to pick one banner when an article has several candidates.
     */
    Random random = new Random();

    private Gallery mGallery = new Gallery();
    //holds the comments parsed
    private ArrayList<SocialMediaComment> mSocialMediaComments;

    public ContentArticle(DownloadedContentSetManager dcsm, String url) {
        super(dcsm, url);
        this.contentType = ContentType.article;
    }

    /**
     * Builds the path root-first: the article goes in first, and each enclosing section feed is
     * inserted at index 0. The walk stops at a feed with no parent URL, which is still included,
     * or when there is no further enclosing feed. For example, article A in section S in root R
     * gives [R, S, A].
     */
    private ArrayList<Content> getEnclosingContentPathFromRoot() {
        ArrayList<Content> result = new ArrayList<Content>();
        result.add(this);
        Content enclosingContent = this.getEnclosingSectionFeed();
        while (enclosingContent != null) {
            result.add(0, enclosingContent);
            if (enclosingContent.getParentUrl() == null)
                break;
            enclosingContent = enclosingContent.getEnclosingSectionFeed();
        }
        return result;
    }

    /**
     * Returns null when adverts are disabled. Levels are applied from root to article, so a deeper
     * level overrides a higher one. A group with value "1" is added and any other value removes
     * it. For example, root {g1:"1"} followed by section {g1:"0", g2:"1"} gives {g2}.
     */
    private HashSet<String> getAllAdvertGroupIDs() {
        HashSet<String> result = null;

        if (VarsBase.enableAdverts) {
            result = new HashSet<String>();

            ArrayList<Content> parentHierarchy = getEnclosingContentPathFromRoot();
            for( Content currentContent : parentHierarchy ){

                Hashtable<String, String> contentAdvertGroupsDictionary = currentContent.getActualAdvertGroups();
                for( String key: contentAdvertGroupsDictionary.keySet() ) {
                    if( contentAdvertGroupsDictionary.get(key).equals( "1" ) ) {
                        result.add(key);
                    }
                    else {
                        result.remove(key);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null when adverts are disabled and an empty set when there are no definitions or no
     * active group IDs. Definitions are matched to IDs by URL, ignoring case, and only images
     * whose type is bannerAdvert are kept. Being a set, the result holds one copy of a definition
     * that matched two IDs.
     */
    public HashSet<ContentImage> getAllBannerAdverts() {
        HashSet<ContentImage> result = null;

        if (VarsBase.enableAdverts) {
            result = new HashSet<ContentImage>();
            ArrayList<ContentAdvertGroup> advertDefinitions = readerLibApplication.advertGroupDefinitions;

            HashSet<String> articleAdvertGroupIDs = this.getAllAdvertGroupIDs();
            ArrayList<ContentAdvertGroup> articleAdvertGroups = new ArrayList<ContentAdvertGroup>();

            if(advertDefinitions != null && articleAdvertGroupIDs != null && articleAdvertGroupIDs.size() > 0) {
                for( ContentAdvertGroup contentAdvertGroup: advertDefinitions ){
                    for( String currentAdvertGroup: articleAdvertGroupIDs ){
                        if( contentAdvertGroup.url.equalsIgnoreCase(currentAdvertGroup) )
                        {
                            articleAdvertGroups.add( contentAdvertGroup );
                        }
                    }
                }
            }

            for( ContentAdvertGroup groupDefinition: articleAdvertGroups ){
                for( ContentImage advert: groupDefinition.adverts){
                    if( advert.contentType == ContentType.bannerAdvert ){
                        result.add( advert );
                    }
                }
            }
        }


        return result;
    }

	/*
         * Upsell Article Detection
	 */

    public Boolean isUpsellArticle() {
        // A null title gives false; otherwise the trimmed title must equal one of the three upsell
        // markers, ignoring case.
        return (title != null &&
                (title.trim().equalsIgnoreCase(UPSELL_GOOGLE_PLAY)
                        || title.trim().equalsIgnoreCase(UPSELL_AMAZON) || title.trim().equalsIgnoreCase(UPSELL_ITUNES)));
    }

    // Getters for the internally held comments array and gallery
    public Gallery getGallery() {
        return mGallery;
    }

    public ArrayList<SocialMediaComment> getSocialMediaComments() {
        return mSocialMediaComments;
    }

    /**
     * The response goes to downloadHandler, which leads to connectionDidSucceed or
     * connectionDidError.
     */
    protected void Download() {
        super.Download();
        new HttpConnection(downloadHandler, this).get(this.url);
    }

    public void connectionDidSucceed(Message message) {
        getReaderLibApplication().contentDownloadComplete(this);
        // The downloaded body arrives as a String in message.obj.
        String tempHtml = (String) message.obj;
        String localFilename = this.getLocalFilePath();
        // create folder structure if needed before we write the first article.
        String articlePath = getLocalDirPath();
        File dir = new File(articlePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        BufferedWriter bw = null;
        // Writes the body as UTF-8 through an 8 KB buffer. A write failure is only printed, and
        // the flow still goes on to parse whatever file is on disk.
        try {
            bw = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(localFilename), "utf8"), 8192);
            bw.write(tempHtml);
            bw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Forces a reparse so the newly saved file replaces any content parsed earlier.
        forceParsing = true;
        try {
            // If the local file cannot be read, the article leaves the queue and listeners receive
            // an error notification instead of a loaded one.
            this.readCachedContent();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
            removeContentFromQueue(this);
            sendContentErrorNotification(e);
        }
    }

    /**
     * When an error message is already showing, listeners get a loaded notification rather than a
     * second failure message.
     */
    public void connectionDidError(Message message) {
        getReaderLibApplication().contentDownloadComplete(this);
        if (this.isErrorMessageShown()) {
            this.sendContentLoadedNotification();
        } else {
            super.connectionDidError(message);
            this.showFailedDownloadMessage();
        }
    }

    /**
     * The comments list is created or emptied only when the dynamic config is valid and asks for a
     * positive comment count on the list view; otherwise it is left as it was, possibly null.
     */
    protected void clearContentArticleBeforeParsing() {
        // init
        if (readerLibApplication.dynamicConfigFile != null &&
                readerLibApplication.dynamicConfigFile.isValid() &&
                readerLibApplication.dynamicConfigFile.getCommentsCountOnListView() > 0) {
            if (mSocialMediaComments == null) {
                mSocialMediaComments = new ArrayList<SocialMediaComment>();
            } else {
                mSocialMediaComments.clear();
            }

        }
    }

    @Override
    public void readCachedContent() throws FileNotFoundException {
        contentString = "";
        childItemsToDownload = new ArrayList<>();

        // let's process all the multimedia resources in a queue
        if (getSizeQueue() > 0) {
            clearQueue();
            addObjectToQueue(this);
        } else {
            addObjectToQueue(this);
        }


        // Parses when there is no content or a reparse was forced. The flag is cleared before
        // parsing, so it applies to one parse only.
        if (TextUtils.isEmpty(getContentString()) || forceParsing) {
            forceParsing = false;
            // clear out any old content before reparsing
            try {
                clearContentArticleBeforeParsing();
                ArticleParser parser = new ArticleParser();
                parser.Parse(this, this.getLocalFileContentString(this.getLocalFilePath()));
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Error read_cached_content: " + e.getMessage());
                throw e;
            } catch (Exception e) {
                Log.e(TAG, "Error read_cached_content: " + e.getMessage());
                e.printStackTrace();
            }

        }

        // remove itself from the queue
        removeContentFromQueue(this);
        // Only the last pending item triggers the notification, so queued children such as a
        // banner tile delay it.
        if (getSizeQueue() <= 0) {
            sendContentLoadedNotification();
        }
    }

    @Override
    public void onContentLoaded(IContent content) {
        removeContentFromQueue(content);
        if (getSizeQueue() <= 0) {
            sendContentLoadedNotification();
        }
    }

    @Override
    public void onDownloadError(IContent content, Exception ex) {
        sendContentErrorNotification(ex);
    }

    public String getLocalFilePath() {
        // Computed once from dcsm for the article URL and cached in localFilePath.
        if (this.localFilePath == null) {
            this.localFilePath = this.dcsm.getArticleFilename(url);
        }
        return localFilePath;
    }

    public void addBannerAdvertsIfNeeded() {
        if (VarsBase.enableAdverts) {
            // Runs only when the contentType is article.
            if (this.getContentType() == ContentType.article) {
                HashSet<ContentImage> adverts = this.getAllBannerAdverts();
                // getAllBannerAdverts returns null only when adverts are disabled, which the outer
                // check has already ruled out.
                int countOfAdverts = adverts.size();

                if (countOfAdverts > 0) {
                    // Copied into a list so one can be picked by index; with 3 adverts nextInt(3)
                    // yields 0, 1 or 2.
                    ArrayList<ContentImage> x = new ArrayList<ContentImage>(adverts);
                    ContentImage contentImageAdvert = x.get( countOfAdverts > 1 ? random.nextInt(countOfAdverts) : 0 );
                    ContentImageTile downloadTile = contentImageAdvert.getAdvertBannerTileSize();
                    // the article reports loaded once the banner tile has loaded too
                    this.addObjectToQueue(downloadTile);
                    downloadTile.startLoadingWithDisplayTarget(this, false, 0);

                    String link = "";
                    try {
                        // The link map is a JSON array string and only the first entry's url is
                        // used. A missing key throws JSONException, which is caught and leaves
                        // link empty.
                        String linkMapString = contentImageAdvert.getExtraData().getString(EXTRA_DATA_LINK_MAP);
                        if (linkMapString != null && !linkMapString.equalsIgnoreCase("")) {
                            JSONArray linkMapArrayJSON = new JSONArray(linkMapString);
                            JSONObject linkJSON = (JSONObject) linkMapArrayJSON.get(0);
                            if (linkJSON != null) {
                                link = linkJSON.getString("url");
                            }
                        }
                        if (!TextUtils.isEmpty(link)) {
                            link += "&nodeId=" + this.getUrl() + "&issId=" + this.getDcsm().getRootFeed(); // add tracking parameters
                            // The target is wrapped in a custom
                            // REQUEST_PREFIX_BRAMELIN_ADVERT_LINK scheme, so taps can be
                            // recognised as advert links.
                            link = "<a href=\"REQUEST_PREFIX_BRAMELIN_ADVERT_LINK:" + link + "\">";
                        } else {
                            link = "";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The image points at the banner tile's local file path.
                    String bannerElement = "<div name=\"hyperlink\" style=\"width:100%; text-align:center;\">" + link + "<img style=\"width:100%;\" src=\"" + downloadTile.getLocalFilePath() + "\"/></a></div>";

                    // Inserted right after the first "</head>"; if there is none, the content is
                    // unchanged. quoteReplacement stops "$" or "\" in the banner from being read
                    // as group references.
                    this.setContentString(this.getContentString().replaceFirst("</head>", Matcher.quoteReplacement("</head>" + bannerElement)));
                }
            }
        }
    }

    @Override
    public HashMap<String, Object> mapRepresentation() {

        // gets a basic map
        HashMap<String, Object> map = new HashMap<String, Object>();

        // overrides
        map.put("type", Util.safeString(this.contentTypeString));
        map.put("link", Util.safeString(this.url));
        map.put("title", Util.safeString(this.title));
        map.put("summary", Util.safeString(this.summary));
        map.put("published", Util.safeString(this.publishDate));
        map.put("image", this.imageMapRepresentation());
        map.put("contains", this.containsMapRepresentation());

        return map;
    }

    /**
     * Reports the three multimedia flags under the keys gallery, video and audio.
     */
    public HashMap<String, Object> containsMapRepresentation() {

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("gallery", this.hasGalleryMultimedia);
        map.put("video", this.hasVideoMultimedia);
        map.put("audio", this.hasAudioMultimedia);
        return map;
    }

    public HashMap<String, Object> imageMapRepresentation() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("src", Util.safeString(this.imageUrl));
        return map;
    }

    /**
     * One parsed social-media comment; a non-static inner class, so each instance needs an
     * enclosing article.
     */
    public class SocialMediaComment {
        public String SocialMediaName;
        public String CommentText;
        public String UserName;
    }
}
