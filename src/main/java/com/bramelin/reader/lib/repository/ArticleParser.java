/*
 * Rewrites an article's markup, which mixes HTML with bramelin: elements, into the HTML string
 * stored on the article. It walks the markup once with an XmlPullParser and copies each start tag,
 * text run and end tag into a StringBuilder, transforming selected elements on the way. Output for
 * each element is steered by three maps keyed by the raw element name: renameTags renames a tag,
 * or suppresses it when mapped to an empty string, and two snippet maps inject HTML right after a
 * start tag or just before its end tag; each entry is consumed when it is used. Along the way the
 * article gains side data: links under generated implereguidlink: keys, gallery elements,
 * multimedia and audio items, and images, templates, stylesheets and comment photos queued for
 * download. The content and comments HTML are stored, and the article is marked downloaded, only
 * when the whole document parses.
 */
package com.bramelin.reader.lib.repository;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.URLUtil;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentArticle.ArticleHtmlLinkType;
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.ContentCssStyleSheet;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.ContentOther;
import com.bramelin.reader.lib.model.ContentTemplate;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.DynamicImage;
import com.bramelin.reader.lib.model.GalleryElement;
import com.bramelin.reader.lib.model.GalleryElementImage;
import com.bramelin.reader.lib.model.ImageStyleFromCSSNamingConvention;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.webview.HtmlBoxesFinderHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import static com.bramelin.reader.lib.model.ContentArticle.ArticleHtmlLinkType.*;

/**
 * Instances keep only the lazily loaded comment template between calls; every other piece of parse
 * state lives in local variables of Parse, so each call starts fresh apart from that cache and
 * whatever the article itself already carries.
 */
public class ArticleParser
{
	/**
	 * Value of a script element's type attribute, compared case-insensitively, that marks the
	 * script as a content template whose data-src is downloaded and linked from the head.
	 */
	public static final String TEMPLATE_TYPE = "X-ObreLio/Template";
	/**
	 * Loaded from the socialMediaCommentTemplate.html asset at the first closing bramelin:comment
	 * while comments are enabled, then reused for every later comment and every later call on this
	 * instance.
	 */
	private String socialMediaCommentTemplate;
	public static final String BRAMELIN_GALLERY_IMAGE_LINK = "impleregalleryimage";
	
	/**
	 * Values of a bramelin:video mediatype attribute; youtube, brightcove and generic are gated by
	 * VarsBase.enableWebVideo, and uploadmp4 by VarsBase.enableMp4Video.
	 */
	public static final String BramelinVideoBrightcove = "brightcove";
	public static final String BramelinVideoYouTube = "youtube";
	public static final String BramelinVideoGeneric = "generic";
	public static final String BramelinVideoUploadedMp4 = "uploadmp4";
	
	/**
	 * Scans the stack from bottom to top and returns true at the first element equal to tag; an
	 * empty stack gives false, and matching is case-sensitive, so "DIV" does not match "div".
	 */
	public boolean isInsideTag(String tag, Stack<String> s)
	{
		boolean ret = false;
		
		for (String currentTag: s)
		{
			if(tag.equals(currentTag))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	final static String TAG = ArticleParser.class.getSimpleName();
	
	/**
	 * Fills currentArticle from contentString, which must be well-formed XML, since the pull
	 * parser throws on malformed markup. Exceptions are logged and not rethrown, so on failure the
	 * article keeps its cleared gallery and links but gets no new content string.
	 */
	public void Parse(ContentArticle currentArticle, String contentString)
	{
		
        try
        {
        	// The gallery and link collections are emptied up front because the element handlers
        	// below only append to them.
        	currentArticle.getGallery().clear();
        	
        	/* Rename or delete tags:
			String tagNameForClosing = renameTags.get(tag)
			null -> leave unchanged
			empty string -> remove tag (on opening tag, set empty string instead of ">")
			other -> rename this tag
		*/
			HashMap<String,String> renameTags = new HashMap<String,String>();
	        
			/* Html code to be placed inside of tags
			 * Run this HTML snippet right after the tag opening (i.e. at the beginning of tag)
			*/
	        HashMap<String, String> innerHtmlAfterTagOpening = new HashMap<String, String>();
	        
	        /* Run this HTML snippet just before the tag closing
			* (i.e. at the end of tag) */
	        HashMap<String, String> innerHtmlBeforeTagClosing = new HashMap<String, String>();
	        
	        // currentSize drives the scaling of gallery images, while portraitSize sets the layout
	        // width for inline images and video, so those widths are computed from the portrait
	        // size whatever the current orientation.
	        Size currentSize = ReaderLibApplicationBase.getInstance().GetAppCurrentDisplaySize();
	        Size portraitSize = ReaderLibApplicationBase.getInstance().GetAppDisplaySizePortrait();
	        
	        StringBuilder sbTmpHelper = new StringBuilder();
	        ReaderLibApplicationBase readerLibApplication = currentArticle.getReaderLibApplication();
		    	
		    	// Dividing by density converts physical pixels into density-independent units;
		    	// image and video sizes written into the HTML are in those units, while download
		    	// sizes are multiplied back by density.
		    	DisplayMetrics dm = ReaderLibApplicationBase.getInstance().GetAppCurrentDisplayMetrics();
		    	float densityScale = dm.density;
		    	
		    	// Layout width for images and video: the portrait width in density-independent
		    	// units minus the page margin on both sides. For a 1080-pixel portrait width,
		    	// density 3 and htmlPageMargin 10, this is 1080/3 - 20 = 340.
		    	int elementWidth = (int)(portraitSize.width/densityScale - ReaderLibApplicationBase.getInstance().htmlPageMargin*2);
		    	
		    	// Each flag is set at a start tag and cleared at the matching end tag; they are
		    	// plain booleans, not counters, so a nested element of the same kind clears its
		    	// flag while the outer one is still open.
		    	boolean isInBramelinGallery = false;
		    	boolean isInBramelinVideo = false;
		    	boolean isInTableElement = false;
		    	
		    	int videoWidth = 0;
		    	int videoHeight = 0;
		    	
		    	// Holds state from the most recent bramelin:video start tag, which its child
		    	// elements and closing tag read. currentVideoType starts empty so that the
		    	// equalsIgnoreCase checks work before any video has been seen.
		    	String currentVideoType = "";
    			String currentVideoName = null;
    			String currentVideoSrc = null;
    			// commentCnt counts closed comments while comments are enabled, so the first one
    			// gets the commenttop divider and a hidden separator; isSocialMediaHtmlAdded lets
    			// the social block be injected before at most one closing body.
    			int commentCnt = 0;
    			boolean isSocialMediaHtmlAdded = false;
    			
    			String currentCommentUserName = null;
    			String currentCommentSource = null;
    			String currentCommentTime = null;
    			String currentCommentLocation = null;
    			String currentCommentUserPhotoUrl = null;
    			String currentCommentText = null;
    			
    			// ArticleLinks holds every generated implereguidlink key for this article and is
    			// rebuilt from scratch on each parse.
    			currentArticle.getGallery().getItems().clear();
    			currentArticle.ArticleLinks.clear();
    		
		    	XmlPullParserFactory parserFactory;
		    	
		    	parserFactory = XmlPullParserFactory.newInstance();
		    	
		    	 // Namespace processing is switched off on the parser itself, so getName returns
		    	 // raw qualified names such as bramelin:video and attribute names keep their
		    	 // prefixes; every name comparison below relies on those raw names.
		    	 parserFactory.setNamespaceAware(true);
		    	 XmlPullParser xmlParser = parserFactory.newPullParser();
		    	 
		    	 xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false); 
		    	 xmlParser.setInput(new StringReader(contentString));
		    	 
		    	 // The first event is START_DOCUMENT, which falls to the default branch; the
		    	 // do-while then advances with next() until END_DOCUMENT.
		    	 int eventType = xmlParser.getEventType();
		    	 // sb collects the article HTML, and commentsStringBuilder a separate fragment
		    	 // holding stylesheet links and rendered comments.
		    	 StringBuilder sb = new StringBuilder();
		    	 
		    	 StringBuilder commentsStringBuilder = new StringBuilder();
		    	 String elementName = null;
		    	 DownloadedContentSetManager dcsm = currentArticle.getDcsm();
		    	 // Reused for every start tag and cleared first; handlers edit it in place, and it
		    	 // is written out as the tag's attributes unless attributesDone is set.
		    	 Hashtable<String, String> attributes = new Hashtable<String, String>();	 
		    	 
		    	 do
		    	 {	    		
		    		switch (eventType)
		    		{
		    			case XmlPullParser.START_TAG:
		    				// sbTmpHelper builds the snippet a handler injects for this element,
		    				// so it is emptied at every start tag.
		    				sbTmpHelper.setLength(0);
		    				attributes.clear();
		    				for (int i = 0; i < xmlParser.getAttributeCount(); i++)
		    				{
		    					attributes.put(xmlParser.getAttributeName(i), xmlParser.getAttributeValue(i));
		    				}
		    				
		    				elementName = xmlParser.getName();
		    				
		    				// Set by handlers that drop the tag or want it written without
		    				// attributes; later handlers only ever set it, except the table
		    				// branch, which resets it to false.
		    				Boolean attributesDone = false;
	    				
			    			// A bramelin:video becomes a div unless a rule for that name is still
			    			// pending from an enclosing element of the same name.
			    			if(elementName.toLowerCase().equals("bramelin:video"))
		    				{
		    					if(!renameTags.containsKey("bramelin:video"))
	    							renameTags.put("bramelin:video", "div");
		    					
		    					videoWidth = 0;
		    					videoHeight = 0;
		    					
		    					Exception ex = null;
		    					
		    					// A missing or non-numeric width or height throws inside
		    					// Integer.valueOf, is logged, and leaves the value at 0.
		    					try {
			    					videoWidth = Integer.valueOf(attributes.get("videoWidth"));
			    				} catch (Exception e) {
			    					ex = e;
			    				}
							    if(ex != null)
							    	Log.e(TAG, "Error parse: " + ex.getMessage());
							    ex = null;
							    
							    try {
			    					videoHeight = Integer.valueOf(attributes.get("videoHeight"));
			    				} catch (Exception e) {
			    					ex = e;
			    				}
							    if(ex != null)
							    	Log.e(TAG, "Error parse: " + ex.getMessage());
							    
							    // With both sizes known, the video keeps its aspect ratio at
							    // elementWidth: 640x360 with elementWidth 340 gives ratio 0.5625
							    // and height (int)191.25 = 191. Otherwise the height assumes 16:9,
							    // so a 340-wide video is again 191 high.
							    if(videoWidth > 0 && videoHeight>0)
							    {
							    	float ratio = (float)videoHeight/(float)videoWidth;
							    	videoWidth = elementWidth;
							    	videoHeight = (int)((float)videoWidth*ratio);
							    }
							    else
							    {
							    	videoWidth = elementWidth;
							    	videoHeight = (int)((float)videoWidth/1.7777778f);	
							    }
		    					
							    isInBramelinVideo = true;
							    
							    // mediatype is read straight from the parser rather than from the
							    // attributes table, and the name is lowercased before it becomes
							    // the caption.
							    currentVideoType = xmlParser.getAttributeValue("", "mediatype");
		    					
							    currentVideoName = xmlParser.getAttributeValue("", "name");
							    if(currentVideoName != null)
							    	currentVideoName = currentVideoName.toLowerCase();
							    
							    currentVideoSrc = xmlParser.getAttributeValue("", "videoSrc");
			    					
							    boolean videoEnabled = false;
			    					
			    					// Each media type has its own switch: the three web types need
			    					// enableWebVideo and uploadmp4 needs enableMp4Video; any other
			    					// mediatype leaves the video disabled.
			    					if ((currentVideoType.equalsIgnoreCase(BramelinVideoYouTube) && VarsBase.enableWebVideo)
			    						|| (currentVideoType.equalsIgnoreCase(BramelinVideoBrightcove) && VarsBase.enableWebVideo)
			    						|| (currentVideoType.equalsIgnoreCase(BramelinVideoGeneric) && VarsBase.enableWebVideo)
			    						|| (currentVideoType.equalsIgnoreCase(BramelinVideoUploadedMp4) && VarsBase.enableMp4Video))
			    						videoEnabled = true;
			    					
			    					if(videoEnabled)
			    					{	
			    						if (currentVideoSrc == null && currentVideoType.equals(BramelinVideoYouTube))
									    {
									        Log.e("VIDEO", "no videoSrc attribute for bramelin:video youtube!!!!");
									    }
			    						// The original attributes are discarded so the outer div
			    						// carries only the videoWithCaption class, plus the mp4
			    						// attributes added further down.
			    						attributes.clear();
			    						
			    						attributes.put("class", "videoWithCaption");
			    						
			    						// YouTube videos are embedded as an iframe at elementWidth
			    						// with the ratio of the size already scaled above, so its
			    						// numbers match that size.
			    						if (currentVideoType.equalsIgnoreCase(BramelinVideoYouTube)) {
			    							int videoWidthTmp=videoWidth;
			    							int videoHeightTmp=videoHeight;
					                        float ratio = (float)videoHeightTmp/videoWidthTmp;
					                        videoWidthTmp = elementWidth;
					                        videoHeightTmp = (int)((float)videoWidthTmp*ratio);
					                        sbTmpHelper.append(String.format("<iframe class=\"youtube-player\" type=\"text/html\" width=\"%d\" height=\"%d\" src=\"%s\" frameborder=\"0\"></iframe>", videoWidthTmp, videoHeightTmp, currentVideoSrc));
			    						}	
			    						// Only the caption append is conditional; the snippet,
			    						// iframe included, is always registered to be written just
			    						// before the closing tag of the video element.
			    						if(currentVideoName != null && !currentVideoName.trim().equalsIgnoreCase(""))
					    					sbTmpHelper.append("<br /><span>" + currentVideoName + "</span>");
					    					innerHtmlBeforeTagClosing.put(elementName, sbTmpHelper.toString());
			    					}
			    					else
			    					{
			    						// For a disabled video the empty rename replaces the div
			    						// mapping, suppressing both the start and end tag, and
			    						// attributesDone stops its attributes from being written.
			    						renameTags.put(elementName, "");
			    						attributesDone = true;
			    					}
		    				}
			    			
			    			// Inside a YouTube video every child element is dropped, since the
			    			// iframe snippet replaces the original content; the TEXT branch skips
			    			// its text too.
			    			if(isInBramelinVideo && currentVideoType.equalsIgnoreCase(BramelinVideoYouTube) && !elementName.equalsIgnoreCase("bramelin:video"))
			    			{
			    				if(!renameTags.containsKey(elementName))
	    							renameTags.put(elementName, "");
			    				attributesDone = true;
			    			}
			    			
			    			// Unlike the other video branches, this one compares mediatype
			    			// case-sensitively. With web video enabled the child markup is kept
			    			// and only param elements named width or height get a new value; with
			    			// it disabled every child tag is dropped.
			    			if(isInBramelinVideo && currentVideoType.equals(BramelinVideoBrightcove))
			    			{
			    				if(VarsBase.enableWebVideo)
			    				{
			    					
			    					
			    				if(elementName.toLowerCase().equals("param"))
			    				{
			    					// we must overwrite 2 fields
			    					if(attributes.containsKey("name") && attributes.get("name").equalsIgnoreCase("width"))
			    					{
			    						// A zero width falls back to elementWidth.
			    						int videoWidthTmp=videoWidth;
				    					if(videoWidthTmp == 0)
				    					{
				    						videoWidthTmp = elementWidth; // no width attribute for brightcove
				    					}

				    					attributes.put("value", Integer.toString(videoWidthTmp));
			    					}
			    						if(attributes.containsKey("name") && attributes.get("name").equalsIgnoreCase("height"))
				    					{
				    						int videoWidthTmp=videoWidth;
					    					int videoHeightTmp=videoHeight;
					    					// If either stored size is zero, the height becomes
					    					// elementWidth/1.7777778, the same 16:9 fallback used
					    					// above.
					    					if(videoWidthTmp == 0 || videoHeightTmp == 0)
					    					{
					    						videoHeightTmp = (int)((float)elementWidth/1.7777778f);
					    					}

					    					attributes.put("value", Integer.toString(videoHeightTmp));
				    					}
			    					
			    				}
			    				}
			    				else
			    				{
			    					if(!renameTags.containsKey(elementName))
		    							renameTags.put(elementName, "");
			    					attributesDone = true;
			    				}
			    			}
			    			
			    			// For uploadmp4 only the bramelin:video element itself is changed: it
			    			// gets an onclick calling this.play(), a dark background with a
			    			// centred play icon, preload none, and a width and height scaled to
			    			// elementWidth.
			    			if(isInBramelinVideo && currentVideoType.equalsIgnoreCase(BramelinVideoUploadedMp4) && elementName.equalsIgnoreCase("bramelin:video"))
				    			{
				    				if(VarsBase.enableMp4Video)
				    				{
				    					
				    					attributes.put("onclick", "this.play();");
				    					

										attributes.put("style", "background-color:#333333; background-image: url(file:///android_asset/PlayVideoIcon2.png); background-repeat: no-repeat; background-position:center;");
										
			    						int videoWidthTmp = videoWidth;
				    					int videoHeightTmp = videoHeight;
				    					// The size computed at the start tag is preferred. The
				    					// width and height attributes are read only when it is not
				    					// positive; a failed parse keeps that value, a zero width
				    					// becomes elementWidth and a zero height three quarters of
				    					// the width.
				    					if(videoWidthTmp > 0 && videoHeightTmp >0)
				    					{
				    						
				    					}
				    					else
				    					{
							    			Exception ex = null;
							    			
							    			try {
							    				videoWidthTmp = Integer.valueOf(attributes.get("width"));
							    			} catch (Exception e) {
							    				ex = e;
							    			}
								    		if(ex != null)
								    			Log.e(TAG, "Error parse: " + ex.getMessage());
								    		ex = null;
								    		
								    		try {
							    				videoHeightTmp = Integer.valueOf(attributes.get("height"));
							    			} catch (Exception e) {
							    				ex = e;
							    			}
								    		if(ex != null)
								    			Log.e(TAG, "Error parse: " + ex.getMessage());
								    		
							    		if(videoWidthTmp==0)
							    		{
							    			videoWidthTmp = elementWidth;
							    		}
					
							    		if(videoHeightTmp==0)
							    		{
							    				videoHeightTmp = (int)(videoWidthTmp*0.75);
							    		}
				    					}
				    					
				    					// The final width is always elementWidth and the height
				    					// follows the ratio: a 400x300 size becomes 340 by
				    					// (int)(340*0.75) = 255.
				    					float ratio = (float)videoHeightTmp/(float)videoWidthTmp;
						    			videoWidthTmp = elementWidth;
						    			videoHeightTmp = (int)((float)videoWidthTmp*ratio);
							    		
							    		attributes.put("width", Integer.toString(videoWidthTmp));
							    		attributes.put("height", Integer.toString(videoHeightTmp));
							    		attributes.put("preload", "none");
				    				}
				    				else
				    				{
				    					if(!renameTags.containsKey(elementName))
		    							renameTags.put(elementName, "");
				    					attributesDone = true;
				    				}
			    				
				    				
			    			}
			    			
			    			// For a generic video with web video enabled, every child element has
			    			// its width and height attributes rewritten to elementWidth at the
			    			// video's aspect ratio, using the same fallbacks as the mp4 branch;
			    			// the bramelin:video element itself is left alone here.
			    			if(isInBramelinVideo && currentVideoType.equalsIgnoreCase(BramelinVideoGeneric) && !elementName.equalsIgnoreCase("bramelin:video") && VarsBase.enableWebVideo)
			    			{
			    				int videoWidthTmp = videoWidth;
		    					int videoHeightTmp = videoHeight;
		    					if(videoWidthTmp > 0 && videoHeightTmp >0)
		    					{
		    						
		    					}
		    					else
		    					{
					    			Exception ex = null;
					    			
					    			try {
					    				videoWidthTmp = Integer.valueOf(attributes.get("width"));
					    			} catch (Exception e) {
					    				ex = e;
					    			}
						    		if(ex != null)
						    			Log.e(TAG, "Error parse: " + ex.getMessage());
						    		ex = null;
						    		
						    		try {
					    				videoHeightTmp = Integer.valueOf(attributes.get("height"));
					    			} catch (Exception e) {
					    				ex = e;
					    			}
						    		if(ex != null)
						    			Log.e(TAG, "Error parse: " + ex.getMessage());
						    		
					    		if(videoWidthTmp==0)
					    		{
					    			videoWidthTmp = elementWidth;
					    		}
			
					    		if(videoHeightTmp==0)
					    		{
					    				videoHeightTmp = (int)(videoWidthTmp*0.75);
					    		}
		    					}
		    					
		    					// Because the start-tag size is normally positive, the ratio comes
		    					// from the bramelin:video element: a 640x360 video gives each
		    					// child 340 by 191, whatever the child's own size.
		    					float ratio = (float)videoHeightTmp/(float)videoWidthTmp;
				    			videoWidthTmp = elementWidth;
				    			videoHeightTmp = (int)((float)videoWidthTmp*ratio);
					    		
					    		attributes.put("width", Integer.toString(videoWidthTmp));
					    		attributes.put("height", Integer.toString(videoHeightTmp));
			    			}
		    				
			    			// A bramelin:audio becomes a div with class audioWithCaption whose
			    			// inner HTML is a one-row player table; when audio is disabled the tag
			    			// and its attributes are dropped instead.
			    			if(elementName.toLowerCase().equals("bramelin:audio"))
			    			{
			    				if(VarsBase.enableAudio)
			    				{
			    				
			    				if(!renameTags.containsKey("bramelin:audio"))
			    					renameTags.put("bramelin:audio", "div");
			    				
			    				attributes.clear();
			    				attributes.put("class", "audioWithCaption");
		    				
								// mediatype must be present, since it is lowercased directly; the
								// name defaults to an empty string, so neither the caption nor the
								// link's InfoData is ever null.
								String audioMediaType = xmlParser.getAttributeValue("", "mediatype").toLowerCase().trim();
								String audioName = xmlParser.getAttributeValue("", "name");
								audioName = audioName == null ? "" : audioName;
								String audioUrl = xmlParser.getAttributeValue("", "url");
								String audioExtension = audioMediaType;
								
								if(audioExtension.startsWith("."))
									audioExtension = audioExtension.substring(1);
								
								// The player's play cell navigates to this generated key, and the
								// same key, lowercased, maps in ArticleLinks to an audio link
								// holding the url and the name.
								String guidForAudioPlayerInPortraitMode = "implereguidlink:" +UUID.randomUUID().toString();
								ContentArticle.ArticleHtmlLink newBramelinLink = currentArticle.new ArticleHtmlLink(ArticleHtmlLinkTypeAudio, audioUrl,"");
								newBramelinLink.InfoData = audioName;
								
								// The audio item comes from the download manager, gets its title,
								// is synced with the database and is listed as a cacheable child
								// of the article; it is not queued for download here.
								ContentAudio audioItem = dcsm.getContentExternalAudio(audioUrl);
								audioItem.setTitle(audioName);
								audioItem.syncContentObjectWithDatabase();
								
								currentArticle.getCacheableContentChildItems().add(audioItem);
								
								currentArticle.ArticleLinks.put(guidForAudioPlayerInPortraitMode.toLowerCase(), newBramelinLink);
								
								String imgHtmlElement = "<div id='jsAudioPlayer<contentId>'>" + 
									"<table cellpadding='1' cellspacing='1' style='width:100%;' name='audioPlayerOnContentWebPageView' ><tr style='font-size:smaller; margin-left:5px; font-style:italic; text-align:left;'>" +
									String.format("<td width='40' height='40' name=\"hyperlink\" onclick=\"window.location='%s'\" style='background: url(file:///android_asset/PlayAudioHtmlIcon.png) no-repeat center; background-size: contain;'>", guidForAudioPlayerInPortraitMode) +
									"</td><td class='audioCaption'>##audioCaption##</td></tr>" + 
									"</table>" + 
									"</div> ";
								
								
								// The caption is trimmed and inserted with a plain string replace.
								imgHtmlElement = imgHtmlElement.replace("##audioCaption##", audioName.trim());
								
								sbTmpHelper.append(imgHtmlElement);
								innerHtmlAfterTagOpening.put(elementName, sbTmpHelper.toString());
			    				}
			    				else
			    				{
			    					if(!renameTags.containsKey(elementName))
		    							renameTags.put(elementName, "");
			    					attributesDone = true;
			    				}
			    			}
			    			
			    			// An opening bramelin:multimedia resets the article's multimedia list,
			    			// so only items from the latest such block in this document remain.
			    			if(elementName.toLowerCase().equals("bramelin:multimedia"))
			    			{
			    				if (currentArticle.hasMultimediaItems())
							    {	
			    					currentArticle.getMultimediaItems().clear();
							    	
							    }
			    			}
			    			
			    			// Each multimediaitem whose type is video or audio, in any case, is
			    			// resolved by url to a content object, titled, and added once to both
			    			// the multimedia list and the cacheable children; other types are
			    			// ignored. The type attribute must be present.
			    			if(elementName.toLowerCase().equals("multimediaitem"))
			    			{
			    				String type = attributes.get("type");
			    				String url = attributes.get("url");
			    				String title = attributes.get("title");
			    				
			    				Content content = null;

			    				if (type.equalsIgnoreCase("video"))
			    				{
			    					content = dcsm.getContentExternalVideo(url);
			    				}
			    				else if (type.equalsIgnoreCase("audio"))
			    				{
			    					content = dcsm.getContentExternalAudio(url);
			    				}

			    				if (content != null)
			    				{
			    					content.setTitle(title);
							    	if (!currentArticle.getMultimediaItems().contains(content))
							    		currentArticle.getMultimediaItems().add(content);
							    	if(!currentArticle.getCacheableContentChildItems().contains(content))
							    		currentArticle.getCacheableContentChildItems().add(content);
								    	
							    }
			    			}
							   
							// A bramelin:gallery writes no tag of its own; it switches on gallery
							// mode and empties the gallery, so the images that follow build it
							// from scratch.
							if(elementName.toLowerCase().equals("bramelin:gallery"))
							{
								// gallery reading start
								isInBramelinGallery = true;
								
								currentArticle.getGallery().clear();
								
								attributesDone = true;
								if(!renameTags.containsKey(elementName))
			    					renameTags.put(elementName, "");
							}
							
							// Gallery images are matched case-sensitively and only inside a
							// gallery; each one adds a gallery element and writes no tag.
							if(elementName.equals("bramelin:image") && isInBramelinGallery)
							{
								attributesDone = true;
								if(!renameTags.containsKey(elementName))
			    					renameTags.put(elementName, "");
								
								GalleryElementImage currentGalleryElemImg = new GalleryElementImage();
								
								String src = xmlParser.getAttributeValue("", "src");
								String name = xmlParser.getAttributeValue("", "name");
								// The caption falls back from data-caption to caption, and HTML
								// entities in it are decoded.
								String caption = xmlParser.getAttributeValue("", "data-caption");
								caption = caption != null ? caption : xmlParser.getAttributeValue("", "caption");
								caption = caption != null ? decodeCaptionHTML(caption) : caption;
								
								int w=0;
								int h=0;
								
								try
								{
									// A missing or non-numeric width or height is logged and left
									// at 0.
									w = Integer.valueOf(xmlParser.getAttributeValue("", "width"));
								}
								catch(NumberFormatException e)
								{
									Log.e(TAG, "Error parse: " + e.getMessage());
								}
								try
								{
									h = Integer.valueOf(xmlParser.getAttributeValue("", "height"));
								}
								catch(NumberFormatException e)
								{
									Log.e(TAG, "Error parse: " + e.getMessage());
								}
								
								currentGalleryElemImg.setCaption(caption);
								currentGalleryElemImg.setName(name);
								
								// The scale is the larger ratio of image size to screen size,
								// floored at 1, then compared with the same ratio for the rotated
								// screen, and the smaller one is kept. On a 1080x1920 screen a
								// 2160x1440 image gives max(2, 0.75) = 2, rotated max(1.125, 1.33)
								// = 1.33, so the target is 1620x1080.
								float scaleW = (float)w/currentSize.width;
                        		float scaleH = (float)h/currentSize.height;
                        		
                        		float scale = scaleW > scaleH ? scaleW : scaleH;
                        		
                        		if(scale < 1.0f)
                        			scale = 1.0f;
                        		
                        		// test for orientation 
                        		scaleW = (float)w/currentSize.height;
                        		scaleH = (float)h/currentSize.width;
                        		float scale2 = scaleW > scaleH ? scaleW : scaleH;
                        		
                        		// Only the first scale is floored, so the rotated one can bring it
                        		// below 1: a 500x500 image on that screen gives 1, then about
                        		// 0.46, and a target of about 1080x1080.
                        		if(scale2 < scale)
                        			scale = scale2;

								// The original dimensions are stored on the image, and a tile of
								// the target size becomes the gallery element's content; the tile
								// is not queued for download here.
								ContentImage image = currentArticle.getDcsm().getContentImage(src);

								image.setImageHeight(h);
								image.setImageWidth(w);

								Size targetSize = new Size((float) w / scale,(float) h / scale);
								
								ContentImageTile downloadObject = image.getContentImageTileSize(targetSize);								
								currentGalleryElemImg.setContentItem(downloadObject);
								
								// Gallery elements exist only once their bramelin:image has been
								// parsed, so the gallery lookups for an img below see only
								// galleries that appear earlier in the document.
								currentArticle.getGallery().getItems().add(currentGalleryElemImg);
							}
							
							// A br is written directly as "<br />" and its own start and end tags
							// are suppressed, so <br/> and <br></br> produce the same output.
							if(elementName.equals("br"))
							{
								if(!renameTags.containsKey("br"))
									renameTags.put("br", "");
								
								attributesDone = true;
								
								sb.append("<br />");
							}
							
							
							// Every img is replaced by generated markup: a download tile sized for
							// display, wrapped either in a captioned span or, when the article
							// uses a template, written as a bare img with data attributes. The
							// original tag and its attributes are dropped.
							if (elementName.equals("img"))
							{
								if(!renameTags.containsKey("img"))
									renameTags.put("img", "");
								
								attributesDone = true;
								
								// The caption falls back from data-caption to name and is decoded
								// from HTML entities; the id is used to match gallery thumbnails
								// and is empty when missing.
								String src = xmlParser.getAttributeValue("", "src");
								String caption = xmlParser.getAttributeValue("", "data-caption");
								caption = caption != null ? caption : xmlParser.getAttributeValue("", "name");
								caption = caption != null ? decodeCaptionHTML(caption) : caption;
								String hyperlinkGuid = xmlParser.getAttributeValue("", "id");
								hyperlinkGuid = hyperlinkGuid == null ? "" : hyperlinkGuid;
								int w=0;
								int h=0;
								
								try
								{
									w = Integer.valueOf(xmlParser.getAttributeValue("", "width"));
								}
								catch(NumberFormatException e)
								{
									Log.e(TAG, "Error parse: " + e.getMessage());
								}
								try
								{
									h = Integer.valueOf(xmlParser.getAttributeValue("", "height"));
								}
								catch(NumberFormatException e)
								{
									Log.e(TAG, "Error parse: " + e.getMessage());
								}
								
								float scaleW = 1.0f;
								
								int elementWidthTmp = elementWidth;
								
								int newW = 0;
								int newH = 0;
								
								String newUrl = src;
								String cssName = xmlParser.getAttributeValue("", "class");
								// A class name that resolves to a style fixes the size; given one
								// dimension, the other follows the image's ratio: style width 600
								// on a 1200x800 image gives height 600*800/1200 = 400. Style
								// values are the download size, and the display size divides them
								// by density, so density 2 shows 300x200.
								ImageStyleFromCSSNamingConvention imageStyleFromCSSClassName = CSSNameResolver.resolveStyleFromCSSClassNamed(cssName);
								Size requestedSize = new Size();
								
								if (imageStyleFromCSSClassName != null)
								{
									Integer tmpW = imageStyleFromCSSClassName.getWidth();
									Integer tmpH = imageStyleFromCSSClassName.getHeight();

									if (tmpW != null && tmpH != null)
									{
										newW = tmpW;
										newH = tmpH;
									}
									else if (tmpW != null && tmpH == null)
									{
										newW = tmpW;
										if(w !=0)
											newH = newW * h / w;
									}
									else if (tmpW == null && tmpH != null)
									{
										newH = tmpH;
										if(h!=0)
											newW = newH * w / h;
									}

									requestedSize.width = newW;
									requestedSize.height= newH;
									
									newW = (int)((float)newW / densityScale);
									newH = (int)((float)newH / densityScale);
								}
								else
								{
									// Without a style, an image inside a table is 22% of the
									// portrait width, with a height that follows its ratio.
									if(isInTableElement)
									{
										newW = (int) (readerLibApplication.GetAppDisplaySizePortrait().width * 0.22);

										if(h!=0 && w !=0)
											newH = newW * h / w;
									}
									else
									{
										// Elsewhere an image spans elementWidth only if it is
										// wider than that and its width-to-height ratio exceeds
										// 1.5; otherwise it takes half. With elementWidth 340, a
										// 1200x600 image becomes 340x170 and a 300x300 one
										// 170x170. With an unknown dimension it is 170 wide with
										// height 0, which later leaves the height out of its
										// style.
										if(h!=0 && w !=0)
										{
											scaleW = (float)w / (float)h;
											
											if(w>elementWidthTmp && scaleW >1.5)
											{
												newW = elementWidthTmp;
											}
											else
												newW = elementWidthTmp / 2;
											
											newH = newW * h / w;
										}
										else
										{	
											newW = elementWidthTmp / 2;
											newH = 0;
										}
									}
									
									// In this branch the computed size is in display units, so the
									// download request multiplies it back by density.
									requestedSize.width = (int)(newW * densityScale);
									requestedSize.height= (int)(newH * densityScale);									
								}

								// The tile is requested from the article's download manager at
								// priority 1 when the article is loading for cache, else 0; the
								// contains check keeps a tile already in childItemsToDownload from
								// being queued again.
								ContentImage downloadContentImage = currentArticle.getDcsm().getContentImage(newUrl);								
								ContentImageTile downloadTile = downloadContentImage.getContentImageTileSize(requestedSize);

								int priority = 0;
								if (currentArticle.IsLoadingForCache())
									priority = 1;

								if (!currentArticle.childItemsToDownload.contains(downloadTile))
								{
									currentArticle.addObjectToQueue(downloadTile);
									currentArticle.childItemsToDownload.add(downloadTile);
									downloadTile.startLoadingWithDisplayTarget(currentArticle, false, priority);
								}

								// Without a template the image sits in a span. With a class, the
								// span keeps it and gets an inline width unless the style is a
								// download style; without a class it gets a width, class
								// imageWithCaption, and float:right plus rightimage when narrower
								// than elementWidth. The quote appended next closes whichever
								// attribute is still open.
								if (currentArticle.contentTemplate == null)
								{
									sbTmpHelper.append("<span ");
									
									if (cssName != null)
									{
										sbTmpHelper.append(" class=\"" + cssName + "\"");

										if ((imageStyleFromCSSClassName != null) && imageStyleFromCSSClassName.isDownloadStyle())
											sbTmpHelper.append(" style=\"");
										else
											sbTmpHelper.append(" style=\"width:" + newW + "px; ");
									}
									else
									{
										sbTmpHelper.append("style=\"width:" + newW + "px; ");
										if (newW < elementWidthTmp)
											sbTmpHelper.append("float:right;");
										sbTmpHelper.append("\" class=\"imageWithCaption");
										if (newW < elementWidthTmp)
											sbTmpHelper.append(" rightimage");
									}
									sbTmpHelper.append("\" > ");

									// The overlay and the image's click share this key; it is
									// registered in ArticleLinks only when the image belongs to
									// the gallery.
									String guidForImageInPortraitMode ="implereguidlink:"+UUID.randomUUID().toString();
									// Images that are also gallery images get a clickable overlay
									// icon: the dynamic config's articleGalleryIcon path when that
									// is available, otherwise the bundled asset.
									if (VarsBase.enableGallery && currentArticle.getGallery().getElementWithContentUrl(src) != null)
									{
										String galleryOverlayImage = "android_asset/galleryOverlay.png";

										if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid())
										{
											if(readerLibApplication.dynamicConfigFile.getImages().containsKey("articleGalleryIcon"))
												galleryOverlayImage = ((DynamicImage) readerLibApplication.dynamicConfigFile.getImages().get("articleGalleryIcon")).getAbsolutePath();
										}

										// An img whose id marks it as a gallery thumbnail links to
										// the matching gallery element, or to the first gallery
										// item if none matches. src is reassigned to that
										// element's url, which the click check below then uses.
										boolean isGalleryThumbHotSpot = currentArticle.getGallery().galleryElementWithIdIsThumb(hyperlinkGuid);
										if(isGalleryThumbHotSpot)
										{
											if(currentArticle.getGallery().getGalleryElementsWithoutThumbs().size() >= 1) // only show gallery overlays if there are gallery images with no thumb on this page
											{
												GalleryElement element = currentArticle.getGallery().matchingGalleryElementForThumbId(hyperlinkGuid);
												if(element!=null)
												{
													src = element.getContentItem().getContentImage().getUrl();
												}
												else{
													src = ((GalleryElement) currentArticle.getGallery().getItems().get(0)).getContentItem().getContentImage().getUrl();
												}

												ContentArticle.ArticleHtmlLink newBramelinLink = currentArticle.new ArticleHtmlLink(ArticleHtmlLinkTypeGalleryImage,src,"");

												currentArticle.ArticleLinks.put(guidForImageInPortraitMode.toLowerCase(), newBramelinLink);

												sbTmpHelper.append(String.format("<img onclick=\"window.location='%s';\" style=\"position:absolute; z-index:1; width: initial;\" src='file:///"+galleryOverlayImage+"' />", guidForImageInPortraitMode));
											}
										}
										else
										{
											// A gallery image that is not a thumbnail links to its
											// own url.
											ContentArticle.ArticleHtmlLink newBramelinLink = currentArticle.new ArticleHtmlLink(ArticleHtmlLinkTypeGalleryImage,src,"");

											currentArticle.ArticleLinks.put(guidForImageInPortraitMode.toLowerCase(), newBramelinLink);

											sbTmpHelper.append(String.format("<img onclick=\"window.location='%s';\" style=\"position:absolute; z-index:1; width: initial;\" src='file:///"+galleryOverlayImage+"' />", guidForImageInPortraitMode));
										}
									}

									// The visible image loads from the tile's local file path; it
									// gets the gallery key as its onclick when its src is found in
									// the gallery.
									sbTmpHelper.append("<img ");
									
									if (cssName != null)
										sbTmpHelper.append(" class=\"" + cssName + "\"");
									
									if ((currentArticle.getGallery().getItems().size() > 0) && VarsBase.enableGallery)
									{
										GalleryElement elem = currentArticle.getGallery().getElementWithContentUrl(src);
										if(elem!=null)
											sbTmpHelper.append(" onclick=\"window.location='" + guidForImageInPortraitMode + "'\" ");
									}
									
									sbTmpHelper.append(String.format(" src=\"%s\" ", downloadTile.getLocalFilePath()));
									
									sbTmpHelper.append(" name=\"hyperlink\" ");
									
									// Download-style classes leave sizing to the stylesheet;
									// otherwise the width is written inline, and the height too
									// unless it came out as 0.
									if ((imageStyleFromCSSClassName == null) || !imageStyleFromCSSClassName.isDownloadStyle())
									{
										if (newH != 0)
											sbTmpHelper.append(String.format(" style=\"width:%dpx;height:%dpx; \" ", newW, newH));
										else
											sbTmpHelper.append(String.format(" style=\"width:%dpx; \" ", newW));
									}
									sbTmpHelper.append(" />");

									// A non-blank caption follows the image, either classed with
									// the style name plus a _caption suffix or limited to the
									// image width.
									if(caption !=null && !caption.trim().equalsIgnoreCase(""))
									{
										if ((imageStyleFromCSSClassName != null) && imageStyleFromCSSClassName.isDownloadStyle())
											sbTmpHelper.append("<br /><span class=\"" + imageStyleFromCSSClassName.getClassName() + "_caption\">" + caption + "</span>");
										else
											sbTmpHelper.append("<br /><span style=\"width:" + newW + "px;\">" + caption + "</span>");
									}

									sbTmpHelper.append("</span>");
								}
								else
								{
									// With a template, the img keeps the source width, height and
									// class as written and copies every attribute whose name
									// starts with "data"; gallery images get a data-gallery key
									// instead of an overlay.
									sbTmpHelper.append("<img src=\"").append(downloadTile.getLocalFilePath()).append("\" ");
									String tmp = xmlParser.getAttributeValue("", "width");
									if (tmp != null)
									{
										sbTmpHelper.append("width=\"").append(tmp).append("\" ");
									}

									tmp = xmlParser.getAttributeValue("", "height");
									if (tmp != null)
									{
										sbTmpHelper.append("height=\"").append(tmp).append("\" ");
									}

									if (cssName != null)
										sbTmpHelper.append(" class=\"").append(cssName).append("\" ");

									for (int i = 0; i < xmlParser.getAttributeCount(); i++)
									{
										String attr = xmlParser.getAttributeName(i);
										if (attr.startsWith("data"))
										{
											sbTmpHelper.append(attr).append("=\"").append(xmlParser.getAttributeValue(i)).append("\" ");
										}

									}

									String guidForImageInPortraitMode ="implereguidlink:"+UUID.randomUUID().toString();
									if (VarsBase.enableGallery && currentArticle.getGallery().getElementWithContentUrl(src) != null)
									{
										boolean isGalleryThumbHotSpot = currentArticle.getGallery().galleryElementWithIdIsThumb(hyperlinkGuid);
										if (isGalleryThumbHotSpot)
										{
											if (currentArticle.getGallery().getGalleryElementsWithoutThumbs().size() >= 1) // only show gallery overlays if there are gallery images with no thumb on this page
											{
												GalleryElement element = currentArticle.getGallery().matchingGalleryElementForThumbId(hyperlinkGuid);
												if (element != null)
												{
													src = element.getContentItem().getContentImage().getUrl();
												}
												else
												{
													src = ((GalleryElement) currentArticle.getGallery().getItems().get(0)).getContentItem().getContentImage().getUrl();
												}

												ContentArticle.ArticleHtmlLink newBramelinLink = currentArticle.new ArticleHtmlLink(ArticleHtmlLinkTypeGalleryImage, src, "");
												currentArticle.ArticleLinks.put(guidForImageInPortraitMode.toLowerCase(), newBramelinLink);
												sbTmpHelper.append(" data-gallery='").append(guidForImageInPortraitMode).append("'");
											}
										}
										else
										{
											ContentArticle.ArticleHtmlLink newBramelinLink = currentArticle.new ArticleHtmlLink(ArticleHtmlLinkTypeGalleryImage, src, "");
											currentArticle.ArticleLinks.put(guidForImageInPortraitMode.toLowerCase(), newBramelinLink);
											sbTmpHelper.append(" data-gallery='").append(guidForImageInPortraitMode).append("'");
										}
									}
									sbTmpHelper.append("/>");
								}

								// The whole snippet is injected right after the suppressed img
								// start tag and removed once it has been written.
								innerHtmlAfterTagOpening.put(elementName, sbTmpHelper.toString());
							}
							
							// The old-app margin replaces any style the body already had.
							if(elementName.equalsIgnoreCase("body") && VarsBase.useTopMarginForOldApp)
							{
								attributes.put("style", "padding-top:40px; padding-bottom:40px;");
							}
							
							// Every link with a non-empty href is classified, registered in
							// ArticleLinks under a fresh key, and has its href replaced by that
							// key; links with an empty or missing href are copied unchanged.
							if (elementName.equals("a"))
							{
	    						// just test if the current a have the href attribute...
	    						String href = xmlParser.getAttributeValue("", "href");
	    						if (href != null && href.length() > 0)
	    						{
	    							ArticleHtmlLinkType finalAHtmlLinkType = ArticleHtmlLinkTypeHttpBlank;
	    							String finalUrl = xmlParser.getAttributeValue("", "href");
	    							String finalData = null;
	    							String issuePageUrlPlaceholder = "bramelinIssueUrl";

	    							// Both internal prefixes, colon included, are 14 characters
	    							// long, so this keeps just the target; the type checks below
	    							// still test the original href.
	    							if(href.startsWith("bramelinAlink:") || href.startsWith("bramelinPlink:"))
	    							{
	    								finalUrl = href.substring(14);
	    							}

	    							// startsWith("http") also covers https; target _self opens in
	    							// place, and any other target, or none, opens blank.
	    							if(href.startsWith("http"))
	    							{
	    								String target = xmlParser.getAttributeValue("", "target");
	    								if(target != null && target.equalsIgnoreCase("_self"))
	    								{
	    									finalAHtmlLinkType = ArticleHtmlLinkTypeHttpSelf;
	    								}
	    								else
	    									finalAHtmlLinkType = ArticleHtmlLinkTypeHttpBlank;
	    							}
	    							else if(href.startsWith("tel"))
	    							{
	    								finalAHtmlLinkType = ArticleHtmlLinkTypeCall;
	    							}
	    							else if(href.startsWith("mailto"))
	    							{
	    								finalAHtmlLinkType = ArticleHtmlLinkTypeEmail;
	    							}
	    							else if(href.startsWith("bramelinAlink"))
	    							{
	    								finalAHtmlLinkType = ArticleHtmlLinkTypeIssueArticle;
	    								finalData = xmlParser.getAttributeValue("", issuePageUrlPlaceholder);
	    							}
	    							else if(href.startsWith("bramelinPlink"))
	    							{
	    								finalAHtmlLinkType = ArticleHtmlLinkTypeIssuePagePreview; // issue page
	    								finalData = xmlParser.getAttributeValue("", issuePageUrlPlaceholder); // issue page
	    							}
	    							else if (href.indexOf('@') > 0 && href.indexOf('/') == -1)
	    							{
	    								// A bare address with '@' after its first character and no
	    								// '/' becomes a mailto link. An href matching none of
	    								// these cases keeps its value and the default HttpBlank
	    								// type.
	    								finalUrl = "mailto:" + finalUrl;
	    								finalAHtmlLinkType = ArticleHtmlLinkTypeEmail;
	    							}
	    							else if(href.startsWith("www"))
	    							{
	    								finalUrl = "http://" + finalUrl;

	    								String target = xmlParser.getAttributeValue("", "target");
	    								if (target != null && target.equalsIgnoreCase("_self"))
	    								{
	    									finalAHtmlLinkType = ArticleHtmlLinkTypeHttpSelf;
	    								}
	    								else
	    									finalAHtmlLinkType = ArticleHtmlLinkTypeHttpBlank;
	    							}
	    							
	    							
	    							String guidForLinkInPortraitMode =UUID.randomUUID().toString();
	    							guidForLinkInPortraitMode = "implereguidlink:"+guidForLinkInPortraitMode;
	    							
	    							// The original href is overwritten with the generated key;
	    							// bramelinIssueUrl, if present, stays as an attribute and is
	    							// also stored as the link's data.
	    							attributes.put("href", guidForLinkInPortraitMode);
	    							ContentArticle.ArticleHtmlLink newBramelinLink = currentArticle.new ArticleHtmlLink(finalAHtmlLinkType, finalUrl, finalData);
	    							
	    							currentArticle.ArticleLinks.put(guidForLinkInPortraitMode.toLowerCase(), newBramelinLink);
	    						}
							}
							
							// Tables get full width, no border and fixed spacing, overriding the
							// source values, and inline images switch to the 22% width rule until
							// the next closing table.
							if(elementName.equalsIgnoreCase("table"))
							{
								isInTableElement = true;
								
								attributes.put("style", "width: 100%");
								attributes.put("border", "0");
								attributes.put("cellpadding", "10");
								attributes.put("cellspacing", "0");
								attributesDone = false;
							}

							// The head's own attributes are dropped, and a style block built from
							// a CSS asset that depends on the font size is injected as its first
							// content, followed by a viewport meta tag.
							if(elementName.equalsIgnoreCase("head"))
							{
								attributesDone = true;
								
								sbTmpHelper.append("<STYLE TYPE=\"text/css\">");
								
								AssetManager am = dcsm.getContext().getAssets();
								BufferedReader reader = null;
								
								try
								{
									reader = new BufferedReader(new InputStreamReader(am.open(ContentManager.getCSSReference(dcsm.getContext(), currentArticle.getFontSize()))));
						            String mLine;
						            
						            // Lines are joined without separators; a read error is logged
						            // and the style block is still closed.
						            while((mLine = reader.readLine()) != null)
						            {
						                sbTmpHelper.append(mLine);
						            }
								}
								catch (IOException e)
								{
									// log the exception
									Log.e(TAG, "Error parse: " + e.getMessage());
				                    e.printStackTrace();
				                }
								finally
								{
				                    if (reader != null)
				                    {
										try {
											reader.close();
										} catch (IOException e) {
											Log.e(TAG, "Error parse: " + e.getMessage());
											e.printStackTrace();
										}
				                    }
				                }
								
								sbTmpHelper.append("</STYLE>");
								// disable user zoom
								sbTmpHelper.append("<meta name='viewport' content='width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0'>");
								innerHtmlAfterTagOpening.put(elementName, sbTmpHelper.toString());
							}
							
							// bramelin:assets loses its tag and attributes, but its children are
							// still processed.
							if(elementName.equalsIgnoreCase("bramelin:assets"))
							{
								attributesDone = true;
								if(!renameTags.containsKey(elementName))
									renameTags.put(elementName, "");
							}
							
							// A template script keeps its tag but loses all its attributes; its
							// data-src names the template, which gets a local path and an updated
							// value. For a data-src ending in /tpl/1700/index.js, the regex yields
							// 1700.
							if(elementName.equalsIgnoreCase("script"))
							{
								String type = xmlParser.getAttributeValue("", "type");
								if (TEMPLATE_TYPE.equalsIgnoreCase(type)) {
									attributesDone = true;
									
									String templateScriptUrl = xmlParser.getAttributeValue("", "data-src");
									
									ContentTemplate template = currentArticle.getDcsm().getContentTemplate(templateScriptUrl);
									template.initLocalFilePath(currentArticle.getDcsm().getTemplateFilename(templateScriptUrl));
									
									// Extrae el updated de la url (penúltimo segmento de la ruta)
									Pattern pattern = Pattern.compile("\\/([^\\/]+)\\/([^\\/]+)$");
									Matcher matcher = pattern.matcher(templateScriptUrl);
									if (matcher.find()) {
										String updated = matcher.group(1);
										template.setUpdated(updated);
									}
									
									// contentTemplate is not reset at the start of Parse, so img
									// elements before this script are handled with whatever
									// template the article already had. The template is queued
									// only once, and it is the one download here started with true
									// as the second argument.
									currentArticle.contentTemplate = template;
									
									if(!currentArticle.childItemsToDownload.contains(template))
									{
										currentArticle.addObjectToQueue(template);
										currentArticle.childItemsToDownload.add(template);
										template.startLoadingWithDisplayTarget(currentArticle, true, 0);
									}
								}
							}
							
							// bramelin:social keeps its tag name but is written without
							// attributes.
							if(elementName.equalsIgnoreCase("bramelin:social"))
							{
								attributesDone = true;
							}
							
							// The comment's fields are captured here and its text in the TEXT
							// branch, while the rendering happens at its end tag; the tag itself
							// is not written.
							if(elementName.equalsIgnoreCase("bramelin:comment"))
							{
								currentCommentText = null;
								currentCommentUserName = xmlParser.getAttributeValue("", "username");
				    			currentCommentSource = xmlParser.getAttributeValue("", "source");
				    			currentCommentTime = xmlParser.getAttributeValue("", "time");
				    			currentCommentLocation = xmlParser.getAttributeValue("", "location");
				    			currentCommentUserPhotoUrl = xmlParser.getAttributeValue("", "userphoto");
				    			if(!renameTags.containsKey(elementName))
									renameTags.put(elementName, "");
				    			attributesDone = true;
							}

							// A stylesheet link is removed from the markup, the empty rename
							// overriding any pending one. For a valid URL it is downloaded through
							// the root feed's manager and stored as the article stylesheet, which
							// is linked again at the end of head.
							if(elementName.equalsIgnoreCase("link") && attributes.containsKey("rel") && attributes.get("rel").equalsIgnoreCase("stylesheet"))
							{
								attributesDone = true;
								renameTags.put("link", "");
								String url = null;
								if(attributes.containsKey("href"))
								{
									url = attributes.get("href");
								}

								if(url !=null && URLUtil.isValidUrl(url))
								{
									ContentCssStyleSheet contentCssStyleSheet = readerLibApplication.rootFeed.getDcsm().getContentCssStyleSheet(url);
									contentCssStyleSheet.setUpdated("YES");
									contentCssStyleSheet.initLocalFilePath("");
									currentArticle.articleCssStyleSheet = contentCssStyleSheet;
									
									currentArticle.childItemsToDownload.add(contentCssStyleSheet);
									currentArticle.addObjectToQueue(contentCssStyleSheet);
									contentCssStyleSheet.startLoadingWithDisplayTarget(currentArticle, false, 0);
								}
							}

							// Renames apply to the start tag here and again to the end tag; an
							// empty name suppresses both angle brackets.
							String realTagName = elementName;
							
							if(renameTags.containsKey(elementName))
							{
								realTagName = renameTags.get(elementName);
							}
							
							// Avoid adding "<" if realTagName is empty:
		    				if (!realTagName.equalsIgnoreCase(""))
		    				{
		    					sb.append("<");
		    					sb.append(realTagName);
		    				}
		    				
							// Attributes are written even when the tag name is suppressed, so each
							// handler above that maps a tag to an empty name also sets
							// attributesDone. Hashtable order is unspecified, so the attribute
							// order may differ from the source.
							if(!attributesDone)
							{
								for (String key : attributes.keySet())
								{
									String object = attributes.get(key);
									sb.append(" ");
									sb.append(key);
									sb.append("=\"");
									sb.append(object);
									sb.append("\"");
								}
							}
							
		    				// Avoid adding ">" if realTagName is empty:
		    				if (!realTagName.equalsIgnoreCase(""))
								sb.append(">");

		    				// The snippet is consumed here, so a later element of the same name
		    				// gets one only if a handler registers it again.
		    				if(innerHtmlAfterTagOpening.containsKey(elementName))
							{
								sb.append(innerHtmlAfterTagOpening.get(elementName));
								innerHtmlAfterTagOpening.remove(elementName);
							}
							break;
		    			case XmlPullParser.TEXT:
		    				// elementName still holds the name from the preceding tag event, so
		    				// text after a closing tag is judged by that element. Text is dropped
		    				// throughout a YouTube video, and inside an mp4 video wherever it does
		    				// not follow the bramelin:video start tag directly.
		    				Boolean skipTextAppend = false;
		    				if (isInBramelinVideo && currentVideoType.equalsIgnoreCase(BramelinVideoYouTube) || (isInBramelinVideo && currentVideoType.equalsIgnoreCase(BramelinVideoUploadedMp4) && !elementName.equalsIgnoreCase("bramelin:video")))
	    					{
	    						skipTextAppend = true;
	    					}
		    				
		    				// Comment text is kept for the end tag instead of being written; null
		    				// becomes empty.
		    				if (elementName.equalsIgnoreCase("bramelin:comment"))
			    			{
			    				skipTextAppend = true;
			    				currentCommentText = xmlParser.getText();
			    				if(TextUtils.isEmpty(currentCommentText))
			    					currentCommentText = "";
			    			}
		    				
		    				// Script and style text is copied raw; all other text is HTML-encoded,
		    				// so entities the parser decoded are escaped again.
		    				if(!skipTextAppend)
		    					sb.append(elementName.equalsIgnoreCase("script") || elementName.equalsIgnoreCase("style") ? xmlParser.getText() : TextUtils.htmlEncode(xmlParser.getText()));
		    				// falls through to the END_TAG handling
		    			case XmlPullParser.END_TAG:
		    				
		    				// For TEXT events getName returns null, so the fall-through skips all
		    				// end-tag work; for END_TAG it resets elementName to the closing
		    				// element.
		    				elementName = xmlParser.getName();
		    				
		    				if(elementName!=null)
							{
		    				boolean enableSocialInBrandingConfig = isSocialEnabledInBranding();
							
		    				// Social HTML is queued for the first closing body only, and only when
		    				// social is enabled, the article is not an upsell and its type is
		    				// article; an empty or missing asset adds nothing but still marks the
		    				// step done.
		    				if(elementName.toLowerCase().equals("body") && enableSocialInBrandingConfig && !currentArticle.isUpsellArticle() && !isSocialMediaHtmlAdded && currentArticle.getContentType() == ContentType.article)
		    				{
		    					String socialMediaHtml = ReaderLibApplicationBase.LoadStringFromAsset("socialMedia.html");
		    					
		    					if(socialMediaHtml != null && socialMediaHtml.length() > 0)
		    					{
		    						innerHtmlBeforeTagClosing.put(elementName, socialMediaHtml);
		    					}
		    					
		    					isSocialMediaHtmlAdded = true;
		    					
		    				}
							
		    				// Before head closes, these are appended: a base URL for the template
		    				// directory when a template is set, stylesheet links, the template CSS
		    				// and script, then the box-finder script. Later links win ties in the
		    				// CSS cascade, so the article stylesheet overrides the root feed ones.
		    				if(elementName.equalsIgnoreCase("head"))
		    				{
		    					if(currentArticle.contentTemplate != null) {
		    						// The base href makes relative URLs in the page resolve
		    						// against the template directory.
		    						sb.append("<base href=\"" + currentArticle.contentTemplate.getTemplateDirectoryUrl() + "/\">");
		    					}

		    					// Root feed stylesheets, from the application and from the
		    					// article's manager, are linked in both outputs so the comments
		    					// fragment gets the same styles; the article stylesheet and the
		    					// template go into the main HTML only.
		    					ContentOther contentCssStyleSheet = ReaderLibApplicationBase.getInstance().rootFeed.contentCssStyleSheet;
		    					if(contentCssStyleSheet!=null)
								{	
		    						String styleLink = String.format("<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\" charset=\"utf-8\"/>", contentCssStyleSheet.getLocalFilePath());
		    						sb.append(styleLink);
		    						commentsStringBuilder.append(styleLink);
								}
		    					
		    					if(currentArticle.getDcsm().getRootFeed() !=null)
		    					{
		    						contentCssStyleSheet = currentArticle.getDcsm().getRootFeed().contentCssStyleSheet;
		    						
			    					if(contentCssStyleSheet!=null)
									{	
										String styleLink = String.format("<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\" charset=\"utf-8\"/>", contentCssStyleSheet.getLocalFilePath());
										sb.append(styleLink);
										commentsStringBuilder.append(styleLink);
									}
		    					}
		    					
		    					if(currentArticle.articleCssStyleSheet !=null)
		    					{
		    						contentCssStyleSheet = currentArticle.articleCssStyleSheet;
		    						
			    					if(contentCssStyleSheet!=null)
									{	
			    						String styleLink = String.format("<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\" charset=\"utf-8\"/>", contentCssStyleSheet.getLocalFilePath());
										sb.append(styleLink);
									}
		    					}
		    						

								if (currentArticle.contentTemplate != null)
								{
									String templateCssHtmlTag = String.format("<link type=\"text/css\" rel=\"stylesheet\" href=\"%s\" />",
											currentArticle.contentTemplate.getTemplateCssUrl());

									sb.append(templateCssHtmlTag);

									String templateScriptHtmlTag = String.format("<script id=\"zg-template-script\" type=\"text/javascript\" src=\"%s\" data-base=\"%s\" data-external-controls=\"true\"></script>",
											currentArticle.contentTemplate.getTemplateUrl(),
											currentArticle.contentTemplate.getTemplateDirectoryUrl());

									sb.append(templateScriptHtmlTag);
								}
		    					
		    					
		    					
		    					sb.append(HtmlBoxesFinderHelper.getJavaScriptMethodCode());
		    				}
		    				
							// gallery end
							if(elementName.toLowerCase().equals("bramelin:gallery"))
							{
								isInBramelinGallery = false;
							}
			    			
			    			if(elementName.toLowerCase().equals("bramelin:video"))
			    			{
			    				isInBramelinVideo = false;
			    			}
		    				
			    			if(elementName.equalsIgnoreCase("table"))
							{
								isInTableElement = false;
							}
			    			
			    			// A comment is handled at its end tag only when comments are enabled.
			    			// With a valid dynamic config that shows comments in list views, it is
			    			// also added to the article's comment list.
			    			if(elementName.equalsIgnoreCase("bramelin:comment") && isCommentsEnabled())
			    			{
			    				if(readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getCommentsCountOnListView() > 0 && currentArticle.getSocialMediaComments() != null)
			    				{
			    					ContentArticle.SocialMediaComment current = currentArticle.new SocialMediaComment();
			    					current.CommentText = currentCommentText;
			    					current.SocialMediaName = currentCommentSource;
			    					current.UserName = currentCommentUserName;
			    					currentArticle.getSocialMediaComments().add(current);
			    				}

		    					// The commenttop div goes into the main HTML only, before the
		    					// first enabled comment.
		    					if(commentCnt == 0)
		    					{
									sb.append("<div class=\"commenttop\"></div>");
		    					}
		    					
		    					commentCnt++;
		    					
		    					if(socialMediaCommentTemplate == null)
		    						socialMediaCommentTemplate = ReaderLibApplicationBase.LoadStringFromAsset("socialMediaCommentTemplate.html");
		    					
		    					String currentLogoUrl = "";
		    					
		    					// Known sources get a bundled logo; any other source leaves it
		    					// empty, and the template then hides the logo.
		    					if("Twitter".equalsIgnoreCase(currentCommentSource))
		    					{
		    						currentLogoUrl = "file:///android_asset/TwitterLogoSmall2x.png";
		    					}
		    					else if("Facebook".equalsIgnoreCase(currentCommentSource))
		    					{
		    						currentLogoUrl = "file:///android_asset/FacebookLogoSmall2x.png";
		    					}
		    					else if("LinkedIn".equalsIgnoreCase(currentCommentSource))
		    					{
		    						currentLogoUrl = "file:///android_asset/LinkedInLogoSmall2x.png";
		    					}
		    					
		    					ContentOther contentUserPhoto = null;
		    					
		    					// A user photo url becomes a content object and is queued once, at
		    					// priority 5 when the article is loading for cache.
		    					if (!TextUtils.isEmpty(currentCommentUserPhotoUrl))
		    					{
			    					contentUserPhoto = currentArticle.getDcsm().getContentOther(currentCommentUserPhotoUrl);
									contentUserPhoto.syncContentObjectWithDatabase();
									contentUserPhoto.initLocalFileNameForSocialMediaUserPhoto();
									if(!currentArticle.childItemsToDownload.contains(contentUserPhoto))
									{
										currentArticle.addObjectToQueue(contentUserPhoto);
										currentArticle.childItemsToDownload.add(contentUserPhoto);
										int priority = 0;
										if (currentArticle.IsLoadingForCache())
							    			priority = 5;
										contentUserPhoto.startLoadingWithDisplayTarget(currentArticle, false, priority);
									}
		    					}
		    					
								// Any Z is removed, the time is parsed as GMT in yyyy-MM-dd
								// HH:mm:ss form and reformatted in the default date-time style; a
								// missing or unparsable time is logged and kept as it is.
								try
								{
									if (currentCommentTime.endsWith("Z"))
									{
										currentCommentTime = currentCommentTime.replace("Z", "").trim();
									}
									SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									df.setTimeZone(TimeZone.getTimeZone("GMT"));
									Date commentDate = df.parse(currentCommentTime);
									currentCommentTime = DateFormat.getDateTimeInstance().format(commentDate);
								}
								catch (Exception e)
								{
									Log.e(TAG, "Error: " + e.getMessage());
								}
								String currentCommentUserPhotoUrlTmp = contentUserPhoto != null ? contentUserPhoto.getLocalFilePath() : null;
								// A comment is rendered only when it has text and its photo has a
								// local path; without these it is counted but produces no HTML.
								if (!TextUtils.isEmpty(currentCommentText) && !TextUtils.isEmpty(currentCommentUserPhotoUrlTmp))
						    	{
								// Values from the comment are HTML-escaped before substitution,
								// with null turned into empty, and the separator is hidden on the
								// first counted comment.
								String commentHtmlPartial = socialMediaCommentTemplate
									.replace("##userphoto##",  currentCommentUserPhotoUrlTmp)
									.replace("##username##",  StringUtils.defaultString(StringEscapeUtils.escapeHtml4(currentCommentUserName)))
									.replace("##time##", StringUtils.defaultString(StringEscapeUtils.escapeHtml4(currentCommentTime)))
									.replace("##location##", StringUtils.defaultString(StringEscapeUtils.escapeHtml4(currentCommentLocation)))
									.replace("##commentText##", StringEscapeUtils.escapeHtml4(currentCommentText))
									.replace("##socialMediaLogoUrl##", currentLogoUrl == null ? "" : currentLogoUrl)
									.replace("##hrExtraStyle##", commentCnt == 1 ? "display:none;" : "")
									.replace("##socialMediaLogoExtraStyle##", TextUtils.isEmpty(currentLogoUrl) ? "visibility:hidden;" : "");

									sb.append(commentHtmlPartial);
									commentsStringBuilder.append(commentHtmlPartial);
						    	}
		    				}
		    				
		    				// The rename entry is removed at the end tag, so it covers one element
		    				// at a time and is re-created by the next start tag's handler.
		    				String realTagNameExit = elementName;
		    				
		    				if(renameTags.containsKey(elementName))
		    				{
		    					realTagNameExit = renameTags.get(elementName);
		    					renameTags.remove(elementName);
		    				}
		    				// Snippets queued for before the closing tag are written even when the
		    				// end tag itself is suppressed.
		    				if(innerHtmlBeforeTagClosing.containsKey(elementName))
		    				{
		    					sb.append(innerHtmlBeforeTagClosing.get(elementName));
		    					innerHtmlBeforeTagClosing.remove(elementName);
		    				}
									    				
		    				if (!realTagNameExit.equalsIgnoreCase(""))
		    				{
		    					sb.append("</");
		    					sb.append(realTagNameExit); 
		    					sb.append(">");
		    				}
							}
		    				break;
		    			case XmlPullParser.CDSECT:
		    				xmlParser.getText();
		    				break;
		    			default:
		    				
		    				break;
		    			}
		    		 
		    		eventType = xmlParser.next();
		    	 }
		    	 while (eventType != XmlPullParser.END_DOCUMENT);
		    	// These four steps run only once the loop reaches END_DOCUMENT; any exception
		    	// jumps past them.
		    	currentArticle.markContentAsDownloaded();
		    	currentArticle.setContentString(sb.toString());
		    	currentArticle.setCommentsString(commentsStringBuilder.toString());
		    	currentArticle.addBannerAdvertsIfNeeded();
		     }
		     catch (Exception e)
		     {
		    	 // Failures are logged at debug level and swallowed.
		    	 e.printStackTrace();
		    	 Log.d(TAG, "Error: " + e.getMessage());
		     }
		 }
	
	/**
	 * Social media follows VarsBase.socialMedia_Enabled only when the dynamic config is unused,
	 * missing or invalid; with a valid dynamic config it is always off.
	 */
	private boolean isSocialEnabledInBranding()
	{
		ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
		boolean enableSocialInBrandingConfig = false;		
		if(!VarsBase.useDynamicConfigFile || (readerLibApplication.dynamicConfigFile ==null || !readerLibApplication.dynamicConfigFile.isValid()))
			enableSocialInBrandingConfig = VarsBase.socialMedia_Enabled;
		else
			enableSocialInBrandingConfig =false;
		
		return enableSocialInBrandingConfig;
	}
	
	/**
	 * Falls back to VarsBase.socialMedia_Enabled in the same way, but with a valid dynamic config
	 * reads getSocialMediaShowComments instead.
	 */
	private Boolean isCommentsEnabled()
	{
		ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
		Boolean enableCommentsInConfig = true;
		
		if(!VarsBase.useDynamicConfigFile || (readerLibApplication.dynamicConfigFile == null || !readerLibApplication.dynamicConfigFile.isValid()))
			enableCommentsInConfig = VarsBase.socialMedia_Enabled;
		else
			enableCommentsInConfig = readerLibApplication.dynamicConfigFile.getSocialMediaShowComments();
		
		return enableCommentsInConfig;
	}
	
	/**
	 * Turns HTML4 entities in captions into plain characters; the result is later inserted into
	 * markup as it is.
	 */
	private String decodeCaptionHTML(String caption)
	{
		return StringEscapeUtils.unescapeHtml4(caption);
	}
}
