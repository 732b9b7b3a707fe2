/*
 * Turns the JSON text of a downloaded feed into the reader's content model, filling one target
 * feed object chosen by the constructor. run picks a path. A root catalogue, recognised by an
 * Issues array, yields publication groups, tag groups, advert groups and one sub-feed per issue. A
 * single issue yields a list template, stylesheets, a table-of-contents tree and print pages with
 * tappable boxes. The my-tags path builds a tag-filtered contents tree. Each path clears the
 * target's arrays first, records sorted children in ascending SortOrder, and ends with
 * fillFreeContentArrays, markContentAsDownloaded and needsParsing = false, while also reading and
 * writing app-wide state in ReaderLibApplicationBase, VarsBase and SharedPreferencesManager.
 */
package com.bramelin.reader.lib.repository;

import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentAdvertGroup;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentArticleWithTemplate;
import com.bramelin.reader.lib.model.ContentCssStyleSheet;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentListTemplate;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentTagArticle;
import com.bramelin.reader.lib.model.ContentTagArticleWithTemplate;
import com.bramelin.reader.lib.model.ContentTagFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.GroupTag;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.Tag;
import com.bramelin.reader.lib.model.VarsBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one of the three feed fields is set, by whichever constructor ran; the other two stay null.
 * That is why saveIssues and saveAdvertGroup use contentFeed when it is non-null and fall back to
 * contentTagFeed otherwise. The JSON text is fixed at construction, so one instance serves one
 * feed document.
 */
public class FeedJsonParser {

	/**
	 * Values for currentFeed. run switches only on CONTENT_FEED and CONTENT_TAG_FEED; the my-tags
	 * feed is reached through run(false), not through this value.
	 */
	private static final int CONTENT_FEED = 0;
	private static final int CONTENT_TAG_FEED = 1;
	private static final int CONTENT_MY_TAGS_FEED = 2;

	public static final String TAG = FeedJsonParser.class.getSimpleName();
	private ContentFeed contentFeed = null;
	private ContentMyTagFeed contentMyTagFeed = null;
	private ContentTagFeed contentTagFeed = null;

	/**
	 * Raw JSON text given to the constructor; each parse path builds a fresh JSONObject from it.
	 */
	private String contentToParse = "";
	private int currentFeed = CONTENT_FEED;

	/**
	 * Five slots filled by getUri in order: the domain, the fixed segment Content, the route, the
	 * container and the item id.
	 */
	private static final String patternUrl = "http://%s/%s/%s/%s/%s";

	/**
	 * Orders sibling JSON objects by their integer SortOrder so children are recorded in display
	 * order. When either side has no numeric SortOrder the exception is logged and the pair
	 * compares as equal. Example: SortOrder 1 against 3 gives 1 - 3 = -2, so ASC puts the 1 first.
	 */
	public static class Comparators {
		public static final Comparator<JSONObject> ASC = new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				int v = 0;

				try {
					v = lhs.getInt(SORT_ORDER) - rhs.getInt(SORT_ORDER);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d(TAG, "Error: " + e.getMessage());
				}
				return v;
			}
		};
		/**
		 * Same lookup with the operands swapped, so higher SortOrder values come first: comparing
		 * SortOrder 1 with 3 gives 3 - 1 = 2, placing the 3 ahead.
		 */
		public static final Comparator<JSONObject> DESC = new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				int v = 0;

				try {
					v = rhs.getInt(SORT_ORDER) - lhs.getInt(SORT_ORDER);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d(TAG, "Error: " + e.getMessage());
				}
				return v;
			}
		};
	}

	/**
	 * JSON key names. org.json lookups are case-sensitive, so each must match the feed's spelling
	 * exactly, for instance "Updated" for UPDATE and "Toc" for TOC.
	 */
	private static final String CONTENT_URL = "ContentUrl";

	private static final String CONTENT_TYPE = "ContentType";

	private static final String ADDITIONAL_URL = "AdditionalUrl";

	private static final String LATEST_ISSUE = "LatestIssue";
	private static final String TOC = "Toc";
	private static final String ISSUES = "Issues";
	private static final String GROUPS = "Groups";
	private static final String TAG_GROUPS = "TagGroups";
	private static final String TAGS = "Tags";
	private static final String TYPE = "Type";
	private static final String VISIBLE = "Visible";
	private static final String PARENT_ID = "ParentId";

	private static final String CHILDREN = "Children";

	private static final String AUTO_PLAY = "Autoplay";

	private static final String TEMPLATE = "Template";

	private static final String TEMPLATE_DATA = "TemplateData";

	private static final String LEFT = "Left";

	private static final String TOP = "Top";

	private static final String RIGHT = "Right";

	private static final String BOTTOM = "Bottom";

	private static final String WIDTH = "Width";

	private static final String HEIGHT = "Height";

	private static final String HIDE_CONTENTS_PAGE = "HideContentsPage";

	/**
	 * Outside the nested Comparators class an unqualified DESC means this key string; inside it,
	 * DESC names the descending comparator.
	 */
	private static final String DESC = "Desc";

	private static final String TITLE = "Title";

	private static final String IMAGE_WIDTH = "ImageWidth";

	private static final String IMAGE_HEIGHT = "ImageHeight";

	private static final String SORT_ORDER = "SortOrder";

	private static final String ID = "Id";

	private static final String MULTIMEDIA = "Multimedia";

	// Groups Attributes

	private static final String IS_TEST_DEVICE = "IsTestDevice";

	private static final String COLOR = "Color";

	private static final String SELECTED_BG_COLOR = "SelectedBgColor";

	private static final String UNSELECTED_FONT_COLOR = "UnSelectedFontColor";

	private static final String SELECTED_FONT_COLOR = "SelectedFontColor";

	private static final String MANAGEABLE = "Manageable";

	private static final String EXPANDABLE = "Expandable";

	private static final String EXPAND_ON_START = "ExpandOnStart";

	// Issues Attributes
	public static final String NAME = "Name";

	private static final String URL = "Url";

	private static final String ARTICLE_URL = "articleUrl";

	private static final String CONTAINER_NAME = "ContainerName";

	private static final String PUBLISH_DATE = "PublishDate";

	private static final String USE_PDF_PRINT_PAGES = "UsePdfPrintPages";

	private static final String DESCRIPTION = "Description";

	private static final String TEASER = "Teaser";

	private static final String UPDATE = "Updated";

	private static final String ANDROID_PRODUCT_ID = "AndroidProductId";

	private static final String REQUIRED_PERMISSIONS = "RequiredPermissions";

	// Tag Issues Attributes

	private static final String TAG_ISSUES = "TagIssues";

	/**
	 * TagId links an entry of the TagIssues array to a Tag loaded earlier by saveTagGroups.
	 */
	private static final String TAG_ID = "TagId";

	// Print Page Attributes

	private static final String PRINT_PAGES = "PrintPages";

	private static final String IMAGE_URL = "ImageUrl";

	private static final String ISSUE_ID = "IssueId";

	private static final String PDF_URL = "PdfUrl";

	private static final String SERVING_PDF_URL = "ServingPdfUrl";

	private static final String BOXES = "Boxes";

	// Template Attributes

	private static final String INDEX_PAGE_TEMPLATE = "IndexPageTemplate";

	private static final String DISABLE_SWIPING_TEMPLATE = "DisableSwipingTemplate";

	private static final String TEMPLATE_CONFIG_PARAMETERS = "TemplateConfigParameters";

	private static final String BLOCK_SWIPE_FROM_TEMPLATE = "BlockSwipeFromTemplate";

	private static final String ORIGINAL_SOURCE_ISSUE_ID = "OriginalSourceIssueId";

	private static final String ORIGINAL_SOURCE_ISSUE_NAME = "OriginalSourceIssueName";

	private static final String DEVICE_CSS_STYLE = "DeviceCssStyle";

	private static final String ISSUE_CSS_URL = "IssueCssUrl";

	private static final String USE_CDN = "UseCdn";

	private static final String ADVERT_GROUP_DEFINITIONS = "AdvertGroupDefinitions";

	private static final String ADVERT_DEFINITIONS = "AdvertDefinitions";

	private static final String LINKS = "Links";

	private static final String ISSUE_TYPE = "IssueType";

	// TagGroups Attributes
	private static final String TAG_NAME = "TagName";

	private static final String TAG_GROUP_NAME = "GroupName";

	private static final String TAG_GROUP_COLOR = "GroupColor";

	private static final String TAG_GROUP_ID = "GroupId";

	private static final String PARENT_URL = "ParentUrl";

	private static final String TAG_COLOR = "TagColor";

	private static final String TAG_COMPULSORY = "Compulsory";

	/**
	 * Same key text as PARENT_ID; saveContentTagArticle reads it into the article's parent id.
	 */
	private static final String TAG_PARENT_ID = "ParentId";

	/**
	 * Sets up a parse of a regular or root feed; run(true) uses it.
	 */
	public FeedJsonParser(ContentFeed contentFeed, String content) {
		this.contentFeed = contentFeed;
		contentToParse = content;
		currentFeed = CONTENT_FEED;
	}

	/**
	 * Sets up a my-tags parse; run(false) is the only path that reads contentMyTagFeed.
	 */
	public FeedJsonParser(ContentMyTagFeed contentFeed, String content) {
		this.contentMyTagFeed = contentFeed;
		contentToParse = content;
		currentFeed = CONTENT_MY_TAGS_FEED;
	}

	/**
	 * Sets up a tag feed parse; run(true) uses it.
	 */
	public FeedJsonParser(ContentTagFeed contentFeed, String content) {
		this.contentTagFeed = contentFeed;
		contentToParse = content;
		currentFeed = CONTENT_TAG_FEED;
	}

	/**
	 * With isRegularFeed true the stored mode chooses parseFeed or parseTagFeed, and a parser
	 * built for a my-tags feed does nothing on that path. With false the my-tags branch runs
	 * whatever the mode, so it needs the ContentMyTagFeed constructor, or contentMyTagFeed is null
	 * there. Each branch is skipped when the target's needsParsing is already false, so calling
	 * run again after a successful parse does no work.
	 */
	public void run(boolean isRegularFeed) {
		if (isRegularFeed) {
			switch (currentFeed) {
			case CONTENT_FEED:
				if (contentFeed.needsParsing) {
					parseFeed();
				}
				break;
			case CONTENT_TAG_FEED:
				if (contentTagFeed.needsParsing) {
					parseTagFeed();
				}
			}
		} else {
			// The my-tags document carries an optional Template, an optional
			// DisableSwipingTemplate, an optional LatestIssue and a Toc whose children are filed
			// with the tag-aware savers.
			if (contentMyTagFeed.needsParsing) {
				try {
					clearArrays(contentMyTagFeed);
					JSONObject toc = new JSONObject(contentToParse);
					saveTemplate(contentMyTagFeed, toc.optJSONObject(TEMPLATE));
					if (toc.has(DISABLE_SWIPING_TEMPLATE)) {
						contentMyTagFeed.setDisableSwipingTemplate(toc
								.getBoolean(DISABLE_SWIPING_TEMPLATE));
					}
					saveLatestIssue(contentMyTagFeed,
							toc.optJSONObject(LATEST_ISSUE));
					saveDynamicTagsContent(contentMyTagFeed,
							toc.optJSONObject(TOC));
					// needsParsing is cleared only after every step succeeded; a JSONException on
					// the way jumps to the catch and leaves it true, so a later run repeats the
					// whole parse.
					contentMyTagFeed.fillFreeContentArrays();
					contentMyTagFeed.markContentAsDownloaded();
					contentMyTagFeed.needsParsing = false;
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, "Error: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * An Issues array marks a root catalogue; without it the document is one issue and goes to
	 * saveFeed. The root steps run in a fixed order: saveGroups fills the publication groups and
	 * saveTagGroups the tags that saveTagIssues later matches against, so both must come before
	 * it. saveAdvertGroup reads AdvertGroupDefinitions with getJSONArray, so a root document
	 * lacking that key throws, the later steps are skipped and needsParsing stays true.
	 */
	public void parseFeed() {
		try {
			// Empties the lists that recording children fills, so a re-parse starts from empty
			// lists instead of adding to those of an earlier parse.
			clearArrays(contentFeed);
			JSONObject feed = new JSONObject(contentToParse);
			JSONArray issues = feed.optJSONArray(ISSUES);
			if (issues != null) {
				setIsTestDevice(contentFeed, feed);
				saveGroups(contentFeed, feed.optJSONArray(GROUPS));
				saveTagGroups(contentFeed, feed.optJSONArray(TAG_GROUPS));
				saveAdvertGroup(feed);
				saveIssues(issues);
				saveTagIssues(contentFeed, feed.optJSONArray("TagIssues"));
			} else {
				saveFeed(feed);
			}
			contentFeed.fillFreeContentArrays();
			contentFeed.markContentAsDownloaded();
			contentFeed.needsParsing = false;

		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
		}
	}

	/**
	 * Same sequence as parseFeed, applied to contentTagFeed; a single issue goes to saveTagFeed.
	 */
	public void parseTagFeed() {
		try {
			clearArrays(contentTagFeed);
			JSONObject feed = new JSONObject(contentToParse);
			JSONArray issues = feed.optJSONArray(ISSUES);
			if (issues != null) {
				setIsTestDevice(contentTagFeed, feed);
				saveGroups(contentTagFeed, feed.optJSONArray(GROUPS));
				saveTagGroups(contentTagFeed, feed.optJSONArray(TAG_GROUPS));
				saveAdvertGroup(feed);
				saveIssues(issues);
				saveTagIssues(contentTagFeed, feed.optJSONArray("TagIssues"));
			} else {
				saveTagFeed(feed);
			}
			contentTagFeed.fillFreeContentArrays();
			contentTagFeed.markContentAsDownloaded();
			contentTagFeed.needsParsing = false;

		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
		}
	}

	/**
	 * The issue stylesheet is saved before the device stylesheet and both assign
	 * contentCssStyleSheet, so when a feed names both, the device sheet is the one left on the
	 * feed.
	 */
	public void saveFeed(JSONObject feed) throws JSONException {
		saveTemplate(contentFeed, feed.optJSONObject(TEMPLATE));
		saveCSSStyle(contentFeed, feed);
		saveDeviceCSSStyle(contentFeed, feed);
		saveContent(contentFeed, feed.optJSONObject(TOC));
		savePrintPages(contentFeed, feed.optJSONArray(PRINT_PAGES));
	}

	/**
	 * Counterpart of saveFeed for contentTagFeed. Because contentTagFeed is declared as
	 * ContentTagFeed, the saveContent call resolves to the ContentTagFeed overload, whose folders
	 * and articles are the tag variants.
	 */
	public void saveTagFeed(JSONObject feed) throws JSONException {
		saveTemplate(contentTagFeed, feed.optJSONObject(TEMPLATE));
		saveCSSStyle(contentTagFeed, feed);
		saveDeviceCSSStyle(contentTagFeed, feed);
		saveContent(contentTagFeed, feed.optJSONObject(TOC));
		savePrintPages(contentTagFeed, feed.optJSONArray(PRINT_PAGES));
	}

	/**
	 * The latest issue is handed over as re-serialised JSON text; a missing LatestIssue leaves the
	 * feed as it was.
	 */
	private void saveLatestIssue(ContentMyTagFeed cmf, JSONObject latestIssue) {
		if (latestIssue != null) {
			cmf.loadLatestIssue(latestIssue.toString());
		}
	}

	/**
	 * Runs only when the navigation drawer is on and TagIssues exists. Each tag issue, taken in
	 * SortOrder order, is compared by TagId with every tag in the tag feed of every publication
	 * group. On a match that tag feed gets the group as its group item and the group's title, and
	 * the issue is saved into it.
	 */
	private void saveTagIssues(ContentFeed currentContentFeed,
			JSONArray jsonObject) throws JSONException {
		if (jsonObject != null && VarsBase.useNavigationDrawer) {
			ArrayList<JSONObject> objects = new ArrayList<JSONObject>();
			for (int i = 0; i < jsonObject.length(); i++) {
				objects.add(jsonObject.getJSONObject(i));
			}

			Collections.sort(objects, Comparators.ASC);
			for (JSONObject contentOBject : objects) {
				String tagID = contentOBject.optString(TAG_ID);
				for (ContentFeed.PublicationGroup group : currentContentFeed
						.getPublicationGroups()) {
					ContentMyTagFeed dcsm = ReaderLibApplicationBase
							.getInstance().tagsFeed.getDcsm()
							.getContentTagsFeed(group.groupId);
					for (GroupTag groupTag : dcsm.getTags()) {
						for (Tag tag : groupTag.getTags()) {
							// The break leaves only the innermost loop, so the remaining GroupTags
							// and publication groups are still checked and one issue can be saved
							// into several tag feeds.
							if (tagID.equals(tag.getId())) {
								// The group item must be set before saveContentTagFeed, which
								// casts the feed to ContentMyTagFeed and reads that group's id as
								// the parent URL.
								dcsm.setGroupItem(new GroupItem(group));
								dcsm.setTitle(group.title);
								saveContentTagFeed(dcsm, contentOBject);
								break;
							}
						}
					}
				}

			}
			// Rebuilds the free-content arrays of the app-wide tags feed once, after every tag
			// feed has received its issues.
			ReaderLibApplicationBase.getInstance().tagsFeed
					.fillFreeContentArrays();
		}

	}

	/**
	 * JSONArray cannot be sorted, so the entries are copied into a list and sorted by SortOrder;
	 * issues are therefore recorded on the target feed in ascending SortOrder.
	 */
	public void saveIssues(JSONArray issues) throws JSONException {
		ArrayList<JSONObject> objects = new ArrayList<JSONObject>();
		for (int i = 0; i < issues.length(); i++) {
			objects.add(issues.getJSONObject(i));
		}

		Collections.sort(objects, Comparators.ASC);
		for (JSONObject contentOBject : objects) {
			saveContentFeed(contentFeed != null ? contentFeed : contentTagFeed,
					contentOBject);
		}
	
		objects.clear();
	}

	/**
	 * Builds the advert groups from scratch and replaces the app-wide list with the result, so
	 * groups from an earlier parse are dropped. Definitions that yield null are left out, either
	 * because they have no adverts or because reading them failed.
	 */
	public void saveAdvertGroup(JSONObject feed) throws JSONException {
		ArrayList<ContentAdvertGroup> contentAdvertGroup = new ArrayList<ContentAdvertGroup>();
		JSONArray array = feed.getJSONArray(ADVERT_GROUP_DEFINITIONS);
		for (int i = 0; i < array.length(); i++) {
			ContentAdvertGroup group = saveAdvertGroupDefinitions(
					contentFeed != null ? contentFeed : contentTagFeed,
					array.getJSONObject(i));
			if (group != null)
				contentAdvertGroup.add(group);
		}
		ReaderLibApplicationBase.getInstance().advertGroupDefinitions = contentAdvertGroup;
	}

	/**
	 * Runs only for a root feed with the navigation drawer on and a TagGroups array. Each group
	 * becomes a GroupTag holding its Tags. A tag whose Color is empty or the text "null" takes the
	 * group's color, and such a group color falls back to "#FF000000". The finished GroupTag is
	 * appended to the tag list of the tag feed keyed by its GroupId.
	 */
	private void saveTagGroups(ContentFeed currentContentFeed, JSONArray tagGroup) {
		if (currentContentFeed.getContentType() == ContentType.rootfeed
				&& VarsBase.useNavigationDrawer && tagGroup != null) {
			try {
				for (int i = 0; i < tagGroup.length(); i++) {
					// Set inside the loop, so an empty TagGroups array leaves the flag as it was.
					VarsBase.isTagsExist = true;
					GroupTag tag = new GroupTag();
					tag.setId(tagGroup.getJSONObject(i).getString(ID));
					tag.setName(tagGroup.getJSONObject(i).getString(NAME));
					String groupcolor = tagGroup.getJSONObject(i).getString(
							COLOR);
					if (TextUtils.isEmpty(groupcolor)
							|| groupcolor.equalsIgnoreCase("null")) {
						groupcolor = "#FF000000";
					}
					tag.setColor(groupcolor);
					tag.setGroupId(tagGroup.getJSONObject(i)
							.getString(TAG_GROUP_ID));
					JSONArray tagArray = tagGroup.getJSONObject(i)
							.optJSONArray(TAGS);
					CopyOnWriteArrayList<Tag> tagList = new CopyOnWriteArrayList<Tag>();
					// A group without a Tags array leaves tagArray null. The resulting exception
					// is caught by the generic catch below, which ends the loop, so later groups
					// are not read while groups already appended stay.
					for (int j = 0; j < tagArray.length(); j++) {
						Tag myTag = new Tag();
						String tagColor = tagArray.getJSONObject(j).getString(
								COLOR);
						if (TextUtils.isEmpty(tagColor)
								|| tagColor.equalsIgnoreCase("null")) {
							tagColor = groupcolor;
						}
						myTag.setColor(tagColor);
						// The local id is the hash of a random UUID, so it differs on every parse
						// and cannot match a tag across parses.
						myTag.setLocalID(UUID.randomUUID().hashCode());
						myTag.setId(tagArray.getJSONObject(j).getString(ID));
						myTag.setName(tagArray.getJSONObject(j).getString(NAME));
						myTag.setCompulsory(tagArray.getJSONObject(j)
								.getBoolean(TAG_COMPULSORY));
						tagList.add(myTag);
						// Compulsory tags are written to shared preferences under their group id
						// as soon as they are read.
						if(myTag.isCompulsory()){
							SharedPreferencesManager.getSharedInstance().saveTag(myTag, tag.getGroupId());
						}

					}
					tag.setTags(tagList);
					ContentMyTagFeed dcsm = ReaderLibApplicationBase
							.getInstance().tagsFeed.getDcsm()
							.getContentTagsFeed(tag.getGroupId());
					ArrayList<GroupTag> tags = dcsm.getTags();
					tags.add(tag);

				}
			} catch (JSONException exception) {
				Log.e(TAG, "Error: " + exception.getMessage());

			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.getMessage());
			}
		}
	}

	/**
	 * The Id names the advert group fetched from the feed's content set. Each entry of
	 * AdvertDefinitions becomes a ContentImage keyed by its image URL and is appended to that
	 * group's adverts. Type 0 marks an interstitial and 1 a banner; any other value leaves the
	 * image's content type as it was. Returns null when the group has no definitions, or when a
	 * key read with a get method is missing, since the JSONException is caught here.
	 */
	private ContentAdvertGroup saveAdvertGroupDefinitions(
			ContentFeed currentContentFeed, JSONObject contentOBject) {
		if (contentOBject != null) {
			try {

				String contentUrl = contentOBject.getString(ID);
				ContentAdvertGroup group = currentContentFeed.getDcsm()
						.GetContentAdvertGroup(contentUrl);
				JSONArray adevertDef = contentOBject
						.getJSONArray(ADVERT_DEFINITIONS);
				if (adevertDef != null && adevertDef.length() > 0) {
					JSONObject advertContent = null;
					for (int i = 0; i < adevertDef.length(); i++) {
						advertContent = adevertDef.getJSONObject(i);

						String imageSource = getImageUrl(advertContent);
						ContentImage imageContent = currentContentFeed.getDcsm()
								.getContentImage(imageSource);
						imageContent.setTitle(advertContent.getString(NAME));
						int type = advertContent.getInt(TYPE);
						switch (type) {
						case 0:
							imageContent
									.setContentType(ContentType.interstitialAdvert);
							break;
						case 1:
							imageContent
									.setContentType(ContentType.bannerAdvert);
							break;
						}
						imageContent.setImageHeight(advertContent.getInt(HEIGHT));
						imageContent.setImageWidth(advertContent.getInt(WIDTH));
						// Updated is read from the group object, not from the advert definition,
						// so all adverts of one group share one stamp.
						imageContent.setUpdated(contentOBject
								.getString(UPDATE));
						// The advert's Links array is kept whole in the extra data under the
						// link-map key.
						imageContent.getExtraData().put(Content.EXTRA_DATA_LINK_MAP,
								advertContent.getJSONArray(LINKS));
						group.adverts.add(imageContent);
					}
					return group;
				} else
					return null;

			}

			catch (JSONException exception) {
				exception.printStackTrace();
				Log.d(TAG, "Error: " + exception.getMessage());
			}
		}

		return null;
	}

	/**
	 * Runs only for a root feed with a Groups array. Optional keys are read only when present, so
	 * absent ones keep the PublicationGroup defaults; Type defaults to 0.
	 */
	private void saveGroups(ContentFeed currentContentFeed, JSONArray groupsArray)
			throws JSONException {
		if (currentContentFeed.getContentType() == ContentType.rootfeed && groupsArray != null) {

			for (int i = 0; i < groupsArray.length(); i++) {
				ContentFeed.PublicationGroup group = currentContentFeed
						.new PublicationGroup();
				try {
					group.groupId = groupsArray.getJSONObject(i).getString(ID);
					if (groupsArray.getJSONObject(i).has(TITLE)) {
						group.title = groupsArray.getJSONObject(i).getString(
								TITLE);
					}
					if (groupsArray.getJSONObject(i).has(DESC)) {
						group.description = groupsArray.getJSONObject(i)
								.getString(DESC);
					}
					if (groupsArray.getJSONObject(i).has(COLOR)) {
						group.colorString = groupsArray.getJSONObject(i)
								.getString(COLOR);
					}
					if (groupsArray.getJSONObject(i).has(SELECTED_BG_COLOR)) {
						group.selectedBgColor = groupsArray.getJSONObject(i)
								.getString(SELECTED_BG_COLOR);
					}
					if (groupsArray.getJSONObject(i)
							.has(UNSELECTED_FONT_COLOR)) {
						group.unSelectedFontColor = groupsArray
								.getJSONObject(i).getString(
										UNSELECTED_FONT_COLOR);
					}
					if (groupsArray.getJSONObject(i).has(SELECTED_FONT_COLOR)) {
						group.selectedFontColor = groupsArray.getJSONObject(i)
								.getString(SELECTED_FONT_COLOR);
					}
					if (groupsArray.getJSONObject(i).has(MANAGEABLE)) {
						group.manageable = groupsArray.getJSONObject(i)
								.getBoolean(MANAGEABLE);
					}

					if (groupsArray.getJSONObject(i).has(EXPANDABLE)) {
						group.expandable = groupsArray.getJSONObject(i)
								.getBoolean(EXPANDABLE);
					}

					if (groupsArray.getJSONObject(i).has(EXPAND_ON_START)) {
						group.expandOnStart = groupsArray.getJSONObject(i)
								.getBoolean(EXPAND_ON_START);
					}

					group.type = groupsArray.getJSONObject(i).optInt(
							TYPE, 0);
					// sortOrder is zeroed first so that a SortOrder failing Integer.parseInt
					// leaves 0. Reading it as a string accepts both 3 and "3", since getString
					// turns numbers into text.
					group.sortOrder = 0;
					group.sortOrder = Integer.parseInt(groupsArray
							.getJSONObject(i).getString(SORT_ORDER));

				} catch (NumberFormatException ex) {
					Log.d(TAG, "Error: " + ex.getMessage());
				} catch (Exception e) {
					Log.e(TAG, "Error: " + e.getMessage());
				}

				// The group is appended even when the try block failed part way, keeping whatever
				// fields were set before the failure.
				ArrayList<ContentFeed.PublicationGroup> listOfPGs = currentContentFeed
						.getPublicationGroups();
				listOfPGs.add(group);
			}
		}
	}

	/**
	 * Resets what a parse fills on a feed: a new download list, no upsell item or preview URLs,
	 * and empty atom, page, paid-only, publication-group and non-interstitial atom arrays. Callers
	 * run it before recording children, and saveTemplate, saveCSSStyle and saveDeviceCSSStyle
	 * append to the childItemsToDownload list it creates.
	 */
	private void clearArrays(ContentFeed currentContentFeed) {

		// Clear array of items to be downloaded
		currentContentFeed.childItemsToDownload = new ArrayList<>();

		currentContentFeed.Upsell_GooglePlay = null;
		currentContentFeed.previewOnlyItemUrls = null;

		// Atoms
		currentContentFeed.getAtomArray_AvailableOnly().clear();

		// Pages
		currentContentFeed.getIssuePagesArray_AvailableOnly().clear();

		// Paid only
		currentContentFeed.getAtomArrayWithPaidOnly().clear();
		currentContentFeed.getIssuePagesArrayWithPaidOnly().clear();

		// Groups
		currentContentFeed.getPublicationGroups().clear();

		// All atoms without interstitials
		currentContentFeed.getAtomArrayAllWithoutInterstitials().clear();

	}

	protected void saveContentFeed(ContentFeed currentContentFeed,
			JSONObject contentOBject) throws JSONException {
		String jsonUrl = contentOBject.optString(CONTENT_URL);
		ContentFeed subFeed;
		if (jsonUrl.contains("http")) {
			subFeed = currentContentFeed.getIssueDcsm().getContentFeed(jsonUrl);
		} else {
			jsonUrl = getUri(contentOBject.optString(ID), ContentType.feed);
			subFeed = currentContentFeed.getIssueDcsm().getContentFeed(jsonUrl);
		}
		// The sync runs before the setters below, so the values from the JSON are applied after
		// whatever the sync brings in.
		subFeed.syncContentObjectWithDatabase();
		String imageSource = getImageUrl(contentOBject);
		subFeed.setImageUrl(imageSource);
		subFeed.setID(contentOBject.getString(ID));
		subFeed.setHideContentsPage(contentOBject
				.optBoolean(HIDE_CONTENTS_PAGE));
		subFeed.setPublishDate(contentOBject
				.optString(PUBLISH_DATE));
		subFeed.setImageWidth(contentOBject.optInt(IMAGE_WIDTH));
		subFeed.setImageHeight(contentOBject.optInt(IMAGE_HEIGHT));
		subFeed.setProduct(contentOBject.optString(ANDROID_PRODUCT_ID));
		// DisableSwipingTemplate is applied only when present, so an entry without it keeps the
		// sub-feed's earlier setting.
		if (contentOBject.has(DISABLE_SWIPING_TEMPLATE)) {
			subFeed.setDisableSwipingTemplate(contentOBject
					.getBoolean(DISABLE_SWIPING_TEMPLATE));
		}
		subFeed.setUsePdfPrintPages(contentOBject.optBoolean(USE_PDF_PRINT_PAGES));
		subFeed.setRequiredPermissions(contentOBject.optString(REQUIRED_PERMISSIONS));

		subFeed.setSummary(WhichMiscHelpers
				.replaceRupeeSign(contentOBject.optString(DESCRIPTION)));
		subFeed.setTagID(contentOBject.optString("TagId"));
		String title = contentOBject.optString(NAME);
		if (title != null) {
			subFeed.setTitle(WhichMiscHelpers.replaceRupeeSign(title));
		} else {
			subFeed.setTitle(WhichMiscHelpers.replaceRupeeSign(""));
		}

		subFeed.setContentType(ContentType.issue);
		subFeed.setParentUrl(currentContentFeed.getUrl());

		subFeed.setUpdated(contentOBject.optString(UPDATE));
		String issueGroups = getGroups(contentOBject);
		subFeed.setIssueGroups(issueGroups);
		// The stored type string is the lowercased ContentType text when ContentType.get
		// recognises it, and "issue" otherwise, including when the key is missing.
		ContentType contentType = ContentType.get(contentOBject
				.optString(CONTENT_TYPE));
		if (contentType != null) {
			subFeed.setContentTypeString(contentOBject
					.optString(CONTENT_TYPE).toLowerCase());
		} else {
			subFeed.setContentTypeString("issue");
		}

		JSONObject extraDataJson = getExtraData(subFeed, contentOBject);
		subFeed.setExtraData(extraDataJson);

		currentContentFeed.recordChild(subFeed);

		// A sub-feed that still shares its content manager with its issue manager gets a
		// DownloadedContentSetManager of its own. Later lookups through its getIssueDcsm, such as
		// those in saveContent and savePrintPage, then go to that manager.
		if (subFeed.getDcsm() == subFeed.getIssueDcsm()) {
			subFeed.setIssueDcsm(new DownloadedContentSetManager(
					currentContentFeed.getDcsm().getReaderLibApplication(),
					subFeed));
		}

	}

	/**
	 * Same as saveContentFeed but yields a ContentTagFeed. The caller must be a ContentMyTagFeed
	 * whose group item is set, because the parent URL is taken from that group's id.
	 */
	protected void saveContentTagFeed(ContentFeed currentContentFeed,
			JSONObject contentOBject) throws JSONException {
		String jsonUrl = contentOBject.optString(CONTENT_URL);
		ContentTagFeed subFeed;
		if (jsonUrl.contains("http")) {
			subFeed = currentContentFeed.getIssueDcsm().getContentTagFeed(
					jsonUrl);
		} else {
			jsonUrl = getUri(contentOBject.optString(ID), ContentType.feed);
			subFeed = currentContentFeed.getIssueDcsm().getContentTagFeed(
					jsonUrl);
		}
		subFeed.syncContentObjectWithDatabase();
		String imageSource = getImageUrl(contentOBject);
		subFeed.setImageUrl(imageSource);
		subFeed.setID(contentOBject.getString(ID));
		subFeed.setHideContentsPage(contentOBject
				.optBoolean(HIDE_CONTENTS_PAGE));
		subFeed.setPublishDate(contentOBject
				.optString(PUBLISH_DATE));
		subFeed.setImageWidth(contentOBject.optInt(IMAGE_WIDTH));
		subFeed.setImageHeight(contentOBject.optInt(IMAGE_HEIGHT));
		subFeed.setProduct(contentOBject.optString(ANDROID_PRODUCT_ID));
		subFeed.setUsePdfPrintPages(contentOBject.optBoolean(USE_PDF_PRINT_PAGES));
		subFeed.setRequiredPermissions(contentOBject.optString(REQUIRED_PERMISSIONS));

		subFeed.setSummary(WhichMiscHelpers
				.replaceRupeeSign(contentOBject.optString(DESCRIPTION)));
		subFeed.setTagID(contentOBject.optString("TagId"));
		if (contentOBject.has(DISABLE_SWIPING_TEMPLATE)) {
			subFeed.setDisableSwipingTemplate(contentOBject
					.getBoolean(DISABLE_SWIPING_TEMPLATE));
		}
		String title = contentOBject.optString(NAME);
		if (title != null) {
			subFeed.setTitle(WhichMiscHelpers.replaceRupeeSign(title));
		} else {
			subFeed.setTitle(WhichMiscHelpers.replaceRupeeSign(""));
		}

		subFeed.setContentType(ContentType.issue);
		subFeed.setParentUrl(((ContentMyTagFeed) currentContentFeed)
				.getGroupItem().getGroupId());

		subFeed.setUpdated(contentOBject.optString(UPDATE));
		String issueGroups = getGroups(contentOBject);
		subFeed.setIssueGroups(issueGroups);
		ContentType contentType = ContentType.get(contentOBject
				.optString(CONTENT_TYPE));
		if (contentType != null) {
			subFeed.setContentTypeString(contentOBject
					.optString(CONTENT_TYPE).toLowerCase());
		} else {
			subFeed.setContentTypeString("issue");
		}

		JSONObject extraDataJson = getExtraData(subFeed, contentOBject);
		subFeed.setExtraData(extraDataJson);

		currentContentFeed.recordChild(subFeed);

		if (subFeed.getDcsm() == subFeed.getIssueDcsm()) {
			subFeed.setIssueDcsm(new DownloadedContentSetManager(
					currentContentFeed.getDcsm().getReaderLibApplication(),
					subFeed));
		}

	}

	/**
	 * Joins the issue's Groups array with semicolons: ["a","b","c"] gives "a;b;c" and ["a"] gives
	 * "a", while a missing or empty array gives "".
	 */
	private String getGroups(JSONObject contentOBject) throws JSONException {
		JSONArray groups = contentOBject.optJSONArray(GROUPS);
		String issueGroups = "";
		if (groups != null && groups.length() > 0) {
			issueGroups = groups.getString(0);

			for (int i = 1; i < groups.length(); i++) {
				issueGroups += ";" + groups.getString(i);
			}
		}
		return issueGroups;
	}

	/**
	 * Fills a folder sub-feed from a Toc node. It shares the parent's stylesheet object, takes its
	 * summary from Teaser and its title from Title, and stores the ContentType text unchanged
	 * rather than lowercased. It is then recorded as a child of the parent.
	 */
	private void saveContentFolder(ContentFeed currentContentFeed,
			ContentFeed subFeed, JSONObject contentOBject) throws JSONException {
		String imageSource = getImageUrl(contentOBject);
		subFeed.contentCssStyleSheet = currentContentFeed.contentCssStyleSheet;
		subFeed.setImageUrl(imageSource);
		subFeed.setID(contentOBject.getString(ID));
		subFeed.setSummary(WhichMiscHelpers
				.replaceRupeeSign(contentOBject.optString(TEASER)));
		subFeed.setTitle(WhichMiscHelpers
				.replaceRupeeSign(contentOBject.optString(TITLE)));
		subFeed.setContentType(ContentType.get(contentOBject
				.optString(CONTENT_TYPE)));
		subFeed.setParentUrl(currentContentFeed.getUrl());
		subFeed.setUpdated(contentOBject.optString(UPDATE));
		subFeed.setPublishDate(contentOBject
				.optString(PUBLISH_DATE));
		subFeed.setContentTypeString(contentOBject
				.optString(CONTENT_TYPE));
		JSONObject extraDataJson = getExtraData(subFeed, contentOBject);

		subFeed.setExtraData(extraDataJson);

		currentContentFeed.recordChild(subFeed);
	}

	/**
	 * Walks one Toc node recursively. An issue node adds its children straight to the current
	 * feed. A feed node becomes a folder sub-feed that is cleared, filled, given its children and
	 * finished with the same three steps as a top-level parse. Articles, TOC indexes and, with
	 * adverts enabled, interstitials go to saveContentArticle; a missing or unknown type is
	 * skipped.
	 */
	private void saveContent(ContentFeed currentContentFeed,
			JSONObject contentOBject) throws JSONException {
		if (contentOBject != null) {
			ContentType contentType = ContentType.get(contentOBject
					.optString(CONTENT_TYPE));
			if (contentType != null) {
				if (contentType == ContentType.issue
						|| contentType == ContentType.feed) {

					JSONArray jsonObject = contentOBject.optJSONArray(CHILDREN);
					ContentFeed subFeed = null;
					if (contentType == ContentType.feed) {
						String jsonUrl = getContentUrl(contentOBject);
						subFeed = currentContentFeed.getIssueDcsm()
								.getContentFeed(jsonUrl);
						clearArrays(subFeed);
						saveContentFolder(currentContentFeed, subFeed,
								contentOBject);
					}
					if (jsonObject != null) {

						ArrayList<JSONObject> objects = new ArrayList<JSONObject>();
						for (int i = 0; i < jsonObject.length(); i++) {
							objects.add(jsonObject.getJSONObject(i));
						}

						Collections.sort(objects, Comparators.ASC);

						// Example: an issue with children {article, SortOrder 2} and {feed,
						// SortOrder 1, one article} records the folder first, puts the inner
						// article into the folder, then records the outer article on the issue.
						for (JSONObject contentOBject1 : objects) {

							if (contentType == ContentType.feed) {
								// subFeed is declared as ContentFeed, so the recursion stays in
								// this overload.
								saveContent(subFeed, contentOBject1);
							} else {
								saveContent(currentContentFeed, contentOBject1);
							}
						}
					}

					if (contentType == ContentType.feed) {
						subFeed.fillFreeContentArrays();
						subFeed.markContentAsDownloaded();
						subFeed.needsParsing = false;
					}

				} else if ((contentType == ContentType.interstitialAdvert && VarsBase.enableAdverts)
						|| (contentType == ContentType.article)
						|| (contentType == ContentType.tocIndex)) {
					saveContentArticle(currentContentFeed, contentOBject);
				}
			}
		}
	}

	/**
	 * Tag counterpart of the walk above: folders are looked up as ContentTagFeed and leaves are
	 * saved by saveContentTagArticle. The declared type ContentTagFeed keeps the recursion in this
	 * overload.
	 */
	private void saveContent(ContentTagFeed currentContentFeed,
			JSONObject contentOBject) throws JSONException {
		if (contentOBject != null) {
			ContentType contentType = ContentType.get(contentOBject
					.optString(CONTENT_TYPE));
			if (contentType != null) {
				if (contentType == ContentType.issue
						|| contentType == ContentType.feed) {

					JSONArray jsonObject = contentOBject.optJSONArray(CHILDREN);
					ContentTagFeed subFeed = null;
					if (contentType == ContentType.feed) {
						String jsonUrl = getContentUrl(contentOBject);
						subFeed = currentContentFeed.getIssueDcsm()
								.getContentTagFeed(jsonUrl);
						clearArrays(subFeed);
						saveContentFolder(currentContentFeed, subFeed,
								contentOBject);
					}
					if (jsonObject != null) {

						ArrayList<JSONObject> objects = new ArrayList<JSONObject>();
						for (int i = 0; i < jsonObject.length(); i++) {
							objects.add(jsonObject.getJSONObject(i));
						}

						Collections.sort(objects, Comparators.ASC);

						for (JSONObject contentOBject1 : objects) {

							if (contentType == ContentType.feed) {
								saveContent(subFeed, contentOBject1);
							} else {
								saveContent(currentContentFeed, contentOBject1);
							}
						}
					}

					if (contentType == ContentType.feed) {
						subFeed.fillFreeContentArrays();
						subFeed.markContentAsDownloaded();
						subFeed.needsParsing = false;
					}

				} else if ((contentType == ContentType.interstitialAdvert && VarsBase.enableAdverts)
						|| (contentType == ContentType.article)
						|| (contentType == ContentType.tocIndex)) {
					saveContentTagArticle(currentContentFeed, contentOBject);
				}
			}
		}
	}

	/**
	 * Walk used for the my-tags Toc. Folders are plain ContentFeed objects as in saveContent, but
	 * leaves are saved as tag articles by saveContentTagArticle.
	 */
	private void saveContentTag(ContentFeed currentContentFeed,
			JSONObject contentOBject) throws JSONException {
		if (contentOBject != null) {
			ContentType contentType = ContentType.get(contentOBject
					.optString(CONTENT_TYPE));
			if (contentType != null) {
				if (contentType == ContentType.issue
						|| contentType == ContentType.feed) {

					JSONArray jsonObject = contentOBject.optJSONArray(CHILDREN);
					ContentFeed subFeed = null;
					if (contentType == ContentType.feed) {
						String jsonUrl = getContentUrl(contentOBject);
						subFeed = currentContentFeed.getIssueDcsm()
								.getContentFeed(jsonUrl);
						clearArrays(subFeed);
						saveContentFolder(currentContentFeed, subFeed,
								contentOBject);
					}
					if (jsonObject != null) {

						ArrayList<JSONObject> objects = new ArrayList<JSONObject>();
						for (int i = 0; i < jsonObject.length(); i++) {
							objects.add(jsonObject.getJSONObject(i));
						}

						Collections.sort(objects, Comparators.ASC);

						for (JSONObject contentOBject1 : objects) {

							if (contentType == ContentType.feed) {
								saveContentTag(subFeed, contentOBject1);
							} else {
								saveContentTag(currentContentFeed,
										contentOBject1);
							}
						}
					}

					if (contentType == ContentType.feed) {
						subFeed.fillFreeContentArrays();
						subFeed.markContentAsDownloaded();
						subFeed.needsParsing = false;
					}

				} else if ((contentType == ContentType.interstitialAdvert && VarsBase.enableAdverts)
						|| (contentType == ContentType.article)
						|| (contentType == ContentType.tocIndex)) {
					saveContentTagArticle(currentContentFeed, contentOBject);
				}
			}
		}
	}

	/**
	 * The Toc node itself is not filed. Its ContentType only sets the feed's type, defaulting to
	 * issue, and its children are sorted by SortOrder and passed one by one to saveContentTag.
	 */
	private void saveDynamicTagsContent(ContentFeed currentContentFeed,
			JSONObject toc) throws JSONException {
		if (toc != null) {
			if (toc.has(CONTENT_TYPE)) {
				currentContentFeed
						.setContentType(ContentType.get(toc
								.getString(CONTENT_TYPE)));
			} else {
				currentContentFeed.setContentType(ContentType.issue);
			}
			JSONArray jsonObject = toc.optJSONArray(CHILDREN);
			if (jsonObject != null) {

				ArrayList<JSONObject> objects = new ArrayList<JSONObject>();
				for (int i = 0; i < jsonObject.length(); i++) {
					objects.add(jsonObject.getJSONObject(i));
				}

				Collections.sort(objects, Comparators.ASC);

				for (JSONObject contentOBject : objects) {

					saveContentTag(currentContentFeed, contentOBject);
				}
			}
		}
	}

	/**
	 * Saves one leaf node. A TOC index becomes a ContentArticleWithTemplate with its own arrays
	 * and an index template. Other types become a ContentArticle, looked up by content URL for
	 * articles and by Id for interstitials. Both branches force usePdfPrintPages, clear the advert
	 * groups in extra data and read the Multimedia codes.
	 */
	private void saveContentArticle(ContentFeed currentContentFeed,
			JSONObject contentOBject) throws JSONException {

		// Callers reach this only after the type matched, so ContentType is present and getString
		// does not throw here.
		ContentType contentType = ContentType.get(contentOBject
				.getString(CONTENT_TYPE));
		if (contentType == ContentType.tocIndex) {

			String jsonUrl = contentOBject.optString(CONTENT_URL);
			ContentArticleWithTemplate sArticle;
			// An http ContentUrl is the key; otherwise the bare Id is used, not a URL built by
			// getUri.
			if (!TextUtils.isEmpty(jsonUrl) && jsonUrl.contains("http")) {
				sArticle = currentContentFeed.getIssueDcsm().getContentTocIndex(
						jsonUrl);
			} else {
				jsonUrl = contentOBject.optString(ID);
				sArticle = currentContentFeed.getIssueDcsm().getContentTocIndex(
						jsonUrl);
			}
			// The index is cleared as a feed would be, so a re-parse starts from empty arrays;
			// saveTemplate at the end appends to the download list this creates.
			clearArrays(sArticle);
			sArticle.setID(contentOBject.getString(ID));
			sArticle.syncContentObjectWithDatabase();
			String imageSource = getImageUrl(contentOBject);
			sArticle.setImageUrl(imageSource);

			sArticle.setPublishDate(contentOBject
					.optString(PUBLISH_DATE));
			String title = contentOBject.optString(TITLE);
			if (title != null) {
				title = WhichMiscHelpers.replaceRupeeSign(title);
				sArticle.setTitle(Util.removeUnprintableAscii(title));
			} else {
				sArticle.setTitle(WhichMiscHelpers.replaceRupeeSign(""));
			}

			sArticle.setContentType(ContentType.tocIndex);
			sArticle.setParentUrl(currentContentFeed.getUrl());

			sArticle.setUpdated(contentOBject.optString(UPDATE));

			sArticle.setUsePdfPrintPages(true);
			if (contentType != null) {
				sArticle.setContentTypeString(contentOBject
						.optString(CONTENT_TYPE).toLowerCase());
			} else {
				sArticle.setContentTypeString("TocIndex");
			}

			JSONObject extraDataJson = sArticle.getExtraData();
			try {
				extraDataJson.put(Content.EXTRA_DATA_ADVERT_GROUPS, "");
				sArticle.setExtraData(extraDataJson);
			} catch (JSONException exception) {
				exception.printStackTrace();
				Log.d(TAG, exception.getMessage());
			}

			// Multimedia is a semicolon-separated list of codes whose prefix sets a flag: "v_"
			// video, "a_" audio, "g_" gallery. For "v_1;g_2" the video and gallery flags become
			// true and the audio flag is left as it was, because the loop only ever sets flags.
			String multimedia = contentOBject.optString("Multimedia");
			if (multimedia != null && !multimedia.isEmpty()
					&& multimedia != "null") {

				String arrayMultimedia[] = multimedia.split(";");
				for (String mm : arrayMultimedia) {
					if (mm.startsWith("v_")) {
						sArticle.hasVideoMultimedia = true;
					} else if (mm.startsWith("a_")) {
						sArticle.hasAudioMultimedia = true;
					} else if (mm.startsWith("g_")) {
						sArticle.hasGalleryMultimedia = true;
					}

				}
			}

			// The index receives the parent's paid-only atom array before fillFreeContentArrays
			// runs on it.
			sArticle.setAtomArrayWithPaidOnly(currentContentFeed
					.getAtomArrayWithPaidOnly());

			sArticle.fillFreeContentArrays();
			currentContentFeed.recordChild(sArticle);

			// Both branches set an issue manager: a new one when the index still shares its
			// manager, otherwise the parent's.
			if (sArticle.getDcsm() == sArticle.getIssueDcsm()) {
				sArticle.setIssueDcsm(new DownloadedContentSetManager(
						currentContentFeed.getDcsm()
								.getReaderLibApplication(), sArticle));

			} else {
				sArticle.setIssueDcsm(currentContentFeed.getIssueDcsm());
			}

			// The index's template comes from IndexPageTemplate; without that key saveTemplate
			// does nothing and the index keeps no template.
			JSONObject listTemplate = contentOBject
					.optJSONObject(INDEX_PAGE_TEMPLATE);
			saveTemplate(sArticle, listTemplate);
		} else {
			// getContentUrl falls back to a built Article URL; for interstitials that value is
			// then replaced by the bare Id.
			String jsonUrl = getContentUrl(contentOBject);
			ContentArticle sArticle;
			if (contentType == ContentType.article) {
				sArticle = currentContentFeed.getIssueDcsm().getContentArticle(
						jsonUrl);
			} else {
				jsonUrl = contentOBject.optString(ID);
				sArticle = currentContentFeed.getIssueDcsm()
						.getContentIntersitialAdvert(jsonUrl);
			}
			sArticle.setPublishDate(contentOBject
					.optString(PUBLISH_DATE));
			sArticle.setID(contentOBject.getString(ID));
			sArticle.setUsePdfPrintPages(true);
			String imageSource = getImageUrl(contentOBject);
			sArticle.setImageUrl(imageSource);
			String teaser = WhichMiscHelpers
					.replaceRupeeSign(contentOBject.optString(TEASER));

			String title = WhichMiscHelpers
					.replaceRupeeSign(contentOBject.optString(TITLE));

			sArticle.setSummary(Util.removeUnprintableAscii(teaser));
			sArticle.setTitle(Util.removeUnprintableAscii(title));
			sArticle.setContentType(ContentType.get(contentOBject
					.optString(CONTENT_TYPE)));
			sArticle.setParentUrl(currentContentFeed.getUrl());
			sArticle.setUpdated(contentOBject.optString(UPDATE));
			sArticle.setContentTypeString(contentOBject
					.optString(CONTENT_TYPE).toLowerCase());
			// For articles the sync runs after the setters, unlike the TOC-index branch, where it
			// runs before most of them.
			sArticle.syncContentObjectWithDatabase();
			JSONObject extraDataJson = sArticle.getExtraData();
			try {
				extraDataJson.put(Content.EXTRA_DATA_ADVERT_GROUPS, "");
				sArticle.setExtraData(extraDataJson);
			} catch (JSONException exception) {
				exception.printStackTrace();
				Log.d(TAG, exception.getMessage());
			}

			// An item whose cleaned title is "Upsell_GooglePlay", compared case-insensitively
			// after trimming, becomes the feed's upsell item instead of a listed child;
			// clearArrays resets that slot on each parse.
			if (sArticle.getTitle().trim()
					.equalsIgnoreCase("Upsell_GooglePlay")) {
				currentContentFeed.Upsell_GooglePlay = sArticle;
			} else {
				currentContentFeed.recordChild(sArticle);
			}

			// Same Multimedia flag rule as in the TOC-index branch.
			String multimedia = contentOBject.optString("Multimedia");
			if (multimedia != null && !multimedia.isEmpty()
					&& multimedia != "null") {

				String arrayMultimedia[] = multimedia.split(";");
				for (String mm : arrayMultimedia) {
					if (mm.startsWith("v_")) {
						sArticle.hasVideoMultimedia = true;
					} else if (mm.startsWith("a_")) {
						sArticle.hasAudioMultimedia = true;
					} else if (mm.startsWith("g_")) {
						sArticle.hasGalleryMultimedia = true;
					}

				}
			}
		}
	}

	/**
	 * Tag version of saveContentArticle with the same two branches. Id and IssueId are read with
	 * optString, so missing keys give empty strings instead of throwing. For a ContentMyTagFeed
	 * the parent URL is its group id, otherwise the feed URL. The article branch also copies group
	 * and tag names, ids and colors, and the original source issue.
	 */
	private void saveContentTagArticle(ContentFeed currentContentFeed,
			JSONObject contentOBject) throws JSONException {

		ContentType contentType = ContentType.get(contentOBject
				.getString(CONTENT_TYPE));
		if (contentType == ContentType.tocIndex) {

			ContentTagArticleWithTemplate sArticle = null;

			String jsonUrl = contentOBject.optString(CONTENT_URL);
			if (!TextUtils.isEmpty(jsonUrl) && jsonUrl.contains("http")) {
				sArticle = currentContentFeed.getIssueDcsm()
						.getContentTagTocIndex(jsonUrl);
			} else {
				jsonUrl = contentOBject.optString(ID);
				sArticle = currentContentFeed.getIssueDcsm()
						.getContentTagTocIndex(jsonUrl);
			}
			// ID and IssueId are set before clearArrays and the sync.
			sArticle.setID(contentOBject.optString(ID));
			sArticle.setIssueId(contentOBject.optString(ISSUE_ID));
			clearArrays(sArticle);
			sArticle.syncContentObjectWithDatabase();
			String imageSource = getImageUrl(contentOBject);
			sArticle.setImageUrl(imageSource);

			sArticle.setPublishDate(contentOBject
					.optString(PUBLISH_DATE));
			String title = contentOBject.optString(TITLE);
			if (title != null) {
				title = WhichMiscHelpers.replaceRupeeSign(title);
				sArticle.setTitle(Util.removeUnprintableAscii(title));
			} else {
				sArticle.setTitle(WhichMiscHelpers.replaceRupeeSign(""));
			}

			sArticle.setContentType(ContentType.tocIndex);
			if (currentContentFeed instanceof ContentMyTagFeed) {
				sArticle.setParentUrl(((ContentMyTagFeed) currentContentFeed)
						.getGroupItem().getGroupId());
			} else
				sArticle.setParentUrl(currentContentFeed.getUrl());
			sArticle.setUpdated(contentOBject.optString(UPDATE));

			sArticle.setUsePdfPrintPages(true);
			if (contentType != null) {
				sArticle.setContentTypeString(contentOBject
						.optString(CONTENT_TYPE).toLowerCase());
			} else {
				sArticle.setContentTypeString("TocIndex");
			}

			JSONObject extraDataJson = sArticle.getExtraData();
			try {
				extraDataJson.put(Content.EXTRA_DATA_ADVERT_GROUPS, "");
				sArticle.setExtraData(extraDataJson);
			} catch (JSONException exception) {
				exception.printStackTrace();
				Log.d(TAG, exception.getMessage());
			}

			// Same Multimedia flag rule as in saveContentArticle.
			String multimedia = contentOBject.optString("Multimedia");
			if (multimedia != null && !multimedia.isEmpty()
					&& multimedia != "null") {

				String arrayMultimedia[] = multimedia.split(";");
				for (String mm : arrayMultimedia) {
					if (mm.startsWith("v_")) {
						sArticle.hasVideoMultimedia = true;
					} else if (mm.startsWith("a_")) {
						sArticle.hasAudioMultimedia = true;
					} else if (mm.startsWith("g_")) {
						sArticle.hasGalleryMultimedia = true;
					}

				}
			}

			sArticle.setAtomArrayWithPaidOnly(currentContentFeed
					.getAtomArrayWithPaidOnly());

			sArticle.fillFreeContentArrays();
			currentContentFeed.recordChild(sArticle);

			if (sArticle.getDcsm() == sArticle.getIssueDcsm()) {
				sArticle.setIssueDcsm(new DownloadedContentSetManager(
						currentContentFeed.getDcsm()
								.getReaderLibApplication(), sArticle));

			} else {
				sArticle.setIssueDcsm(currentContentFeed.getIssueDcsm());
			}

			JSONObject listTemplate = contentOBject
					.optJSONObject(INDEX_PAGE_TEMPLATE);
			saveTemplate(sArticle, listTemplate);
		} else {
			String jsonUrl = getContentUrl(contentOBject);
			ContentTagArticle sArticle;
			if (contentType == ContentType.article) {
				sArticle = currentContentFeed.getIssueDcsm()
						.getContentTagArticle(jsonUrl);
			} else {
				jsonUrl = contentOBject.optString(ID);
				sArticle = currentContentFeed.getIssueDcsm()
						.getContentTagIntersitialAdvert(jsonUrl);
			}
			sArticle.setID(contentOBject.optString(ID));
			sArticle.setIssueId(contentOBject.optString(ISSUE_ID));
			sArticle.setPublishDate(contentOBject
					.optString(PUBLISH_DATE));
			sArticle.setUsePdfPrintPages(true);
			String imageSource = getImageUrl(contentOBject);
			sArticle.setImageUrl(imageSource);
			String teaser = WhichMiscHelpers
					.replaceRupeeSign(contentOBject.optString(TEASER));

			String title = WhichMiscHelpers
					.replaceRupeeSign(contentOBject.optString(TITLE));

			sArticle.setSummary(Util.removeUnprintableAscii(teaser));
			sArticle.setTitle(Util.removeUnprintableAscii(title));
			sArticle.setContentType(ContentType.get(contentOBject
					.optString(CONTENT_TYPE)));
			if (currentContentFeed instanceof ContentMyTagFeed) {
				sArticle.setParentUrl(((ContentMyTagFeed) currentContentFeed)
						.getGroupItem().getGroupId());
			} else
				sArticle.setParentUrl(currentContentFeed.getUrl());

			// Colors that are missing or given as the text "null" fall back to "#000000".
			sArticle.setGroupColor(getGroupColor(contentOBject));
			sArticle.setTagColor(getTagColor(contentOBject));
			sArticle.setGroupId(contentOBject.optString(TAG_GROUP_ID));
			sArticle.setGroupName(contentOBject.optString(TAG_GROUP_NAME));
			sArticle.setTagID(contentOBject.optString(TAG_ID));
			sArticle.setTagName(contentOBject.optString(TAG_NAME));
			sArticle.setParentId(contentOBject
					.optString(TAG_PARENT_ID));
			sArticle.setUpdated(contentOBject.optString(UPDATE));

			sArticle.setOriginalSourceIssueId(contentOBject.optString(ORIGINAL_SOURCE_ISSUE_ID));

			String OriginalSourceIssueName = contentOBject
					.optString(ORIGINAL_SOURCE_ISSUE_NAME);
			// An empty name, or the text "null" in any case, is stored as "".
			if (OriginalSourceIssueName != null
					&& !TextUtils.isEmpty(OriginalSourceIssueName)
					&& !OriginalSourceIssueName.toLowerCase().equals("null")) {
				sArticle.setOriginalSourceIssueName(OriginalSourceIssueName);
			} else {
				sArticle.setOriginalSourceIssueName("");
			}
			sArticle.setContentTypeString(contentOBject
					.optString(CONTENT_TYPE).toLowerCase());
			sArticle.syncContentObjectWithDatabase();
			JSONObject extraDataJson = sArticle.getExtraData();
			try {
				extraDataJson.put(Content.EXTRA_DATA_ADVERT_GROUPS, "");
				sArticle.setExtraData(extraDataJson);
			} catch (JSONException exception) {
				exception.printStackTrace();
				Log.d(TAG, exception.getMessage());
			}

			// Same upsell rule as in saveContentArticle.
			if (sArticle.getTitle().trim()
					.equalsIgnoreCase("Upsell_GooglePlay")) {
				currentContentFeed.Upsell_GooglePlay = sArticle;
			} else {
				currentContentFeed.recordChild(sArticle);
			}

			String multimedia = contentOBject.optString("Multimedia");
			if (multimedia != null && !multimedia.isEmpty()
					&& multimedia != "null") {

				String arrayMultimedia[] = multimedia.split(";");
				for (String mm : arrayMultimedia) {
					if (mm.startsWith("v_")) {
						sArticle.hasVideoMultimedia = true;
					} else if (mm.startsWith("a_")) {
						sArticle.hasAudioMultimedia = true;
					} else if (mm.startsWith("g_")) {
						sArticle.hasGalleryMultimedia = true;
					}

				}
			}
		}
	}

	/**
	 * Returns GroupColor, "#000000" when it is empty or the text "null", and "" when there is no
	 * object.
	 */
	private String getGroupColor(JSONObject contentOBject) {
		if (contentOBject != null) {
			String groupColor = contentOBject.optString(TAG_GROUP_COLOR);
			if (!TextUtils.isEmpty(groupColor) && !groupColor.equals("null")) {
				return groupColor;
			} else {
				return "#000000";
			}
		} else {
			return "";
		}
	}

	/**
	 * Same rule as getGroupColor, applied to TagColor.
	 */
	private String getTagColor(JSONObject contentOBject) {
		if (contentOBject != null) {
			String tagColor = contentOBject.optString(TAG_COLOR);
			if (!TextUtils.isEmpty(tagColor) && !tagColor.equals("null")) {
				return tagColor;
			} else {
				return "#000000";
			}
		} else {
			return "";
		}
	}

	/**
	 * Print pages are saved in array order, without sorting.
	 */
	private void savePrintPages(ContentFeed currentContentFeed,
			JSONArray printPages) throws JSONException {
		if (printPages != null) {
			for (int i = 0; i < printPages.length(); i++) {
				JSONObject contentOBject = printPages.getJSONObject(i);
				savePrintPage(currentContentFeed, contentOBject);
			}
		}
	}

	/**
	 * Saves one print page, either as a PDF or as an image page, and then records its boxes on it.
	 * The PDF form needs a ServingPdfUrl, LOLLIPOP (API 21) or later, and usePDFControlIfCan;
	 * otherwise the page is an image keyed by its ImageUrl. Width and Height default to 0. Exactly
	 * one of contentItem and contentPage ends non-null, which tells saveBoxs where to record.
	 */
	private void savePrintPage(ContentFeed currentContentFeed,
			JSONObject printPage) throws JSONException {

		String namePage = printPage.optString(NAME);
		String src = getImageUrl(printPage);
		String pdfUrl = printPage.optString(SERVING_PDF_URL);
		int pageWidth = printPage.optInt(WIDTH);
		int pageHeight = printPage.optInt(HEIGHT);

		IContent contentItem = null;
		IContent contentPage = null;

		if (pdfUrl != null && pdfUrl != "null" && !pdfUrl.isEmpty() &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && VarsBase.usePDFControlIfCan == true) {

			ContentPDF contentPdf = currentContentFeed.getIssueDcsm()
					.getContentPDF(pdfUrl);
			contentPdf.setTitle(namePage);
			contentPdf.setUrl(pdfUrl);
			contentPdf.setImageWidth(pageWidth);
			contentPdf.setImageHeight(pageHeight);
			contentPdf.setImageSrc(src);
			contentPdf.setID(printPage.getString(ID));

			// An empty local path means no file is known; when a path is set and that file exists,
			// the PDF is marked as downloaded.
			if(!contentPdf.getLocalFilePath().equals("")){
				File file = new File( contentPdf.getLocalFilePath());
				if(file.exists()==true)
				{
					contentPdf.markContentAsDownloaded();
				}
			}

			currentContentFeed.recordPDFChild(contentPdf);
			contentItem = contentPdf;
			currentContentFeed.setIsPrintPagesAvailable(true);
		} else {
			ContentImagePage contentImage = currentContentFeed.getIssueDcsm()
					.getContentImagePage(src);
			contentImage.setTitle(namePage);
			contentImage.setUrl(src);
			contentImage.setImageWidth(pageWidth);
			contentImage.setImageHeight(pageHeight);
			// Existing child relationships are removed before the boxes below are recorded on the
			// page.
			contentImage.deleteChildRelationships();
			currentContentFeed.recordImageChild(contentImage);
			currentContentFeed.setIsPrintPagesAvailable(true);
			contentPage =contentImage;
		}

		JSONArray arrayBoxes = printPage.optJSONArray(BOXES);
		if (arrayBoxes != null) {
			for (int i = 0; i < arrayBoxes.length(); i++) {
				JSONObject contentOBject = arrayBoxes.getJSONObject(i);
				saveBoxs(currentContentFeed, contentOBject, contentPage, contentItem);
			}
		}
	}

	/**
	 * Registers a list template given as an object with a required Url. The template is looked up
	 * by that URL, given a local path and a stamp, set as the feed's template, added to the
	 * download list and queue, and started loading at once with the feed as display target.
	 * TemplateData is loaded into the feed before that loading starts; a null object does nothing.
	 */
	private void saveTemplate(ContentFeed currentContentFeed,
			JSONObject listTemplate) throws JSONException {
		if (listTemplate != null) {
			String jsonUrl = listTemplate
					.getString(URL);
			ContentListTemplate cListTemplate = currentContentFeed
					.getIssueDcsm().getContentListTemplate(jsonUrl);
			cListTemplate.initLocalFilePath(currentContentFeed.getIssueDcsm()
					.getListTemplateFilename(jsonUrl));
			// The update stamp is the next-to-last path segment of the template URL
			Pattern regExp = Pattern
					.compile("\\/([^\\/]+)\\/([^\\/]+)$");
			Matcher matcher = regExp.matcher(jsonUrl);
			if (matcher.find()) {
				String update = matcher.group(1);
				cListTemplate.setUpdated(update);
			}
			currentContentFeed.contentListTemplate = cListTemplate;
			currentContentFeed.childItemsToDownload.add(cListTemplate);

			currentContentFeed.addObjectToQueue(cListTemplate);
			String templateData = listTemplate.optString(TEMPLATE_DATA);
			if (templateData != null) {
				currentContentFeed.loadDataJson(templateData);
				cListTemplate.startLoadingWithDisplayTarget(
						currentContentFeed, false, 0);
			}
		}
	}

	/**
	 * Registers IssueCssUrl as the feed's stylesheet when it is non-empty: it is added to the
	 * download list and queue, stamped with the feed's Updated (empty when absent) and started
	 * loading at once.
	 */
	private void saveCSSStyle(ContentFeed currentContentFeed, JSONObject feed) {
		String stylSheet = feed.optString(ISSUE_CSS_URL);
		if (stylSheet!=null&&!stylSheet.isEmpty() && stylSheet!="null") {
				ContentCssStyleSheet contentCssStyleSheet = currentContentFeed
						.getIssueDcsm().getContentCssStyleSheet(
								stylSheet);
				contentCssStyleSheet.setUpdated(feed.optString(UPDATE));
				contentCssStyleSheet.initLocalFilePath("");
				currentContentFeed.childItemsToDownload
						.add(contentCssStyleSheet);
				currentContentFeed.addObjectToQueue(contentCssStyleSheet);
				currentContentFeed.contentCssStyleSheet = contentCssStyleSheet;

				contentCssStyleSheet.startLoadingWithDisplayTarget(
						currentContentFeed, false, 0);
		}
	}

	/**
	 * Same as saveCSSStyle for DeviceCssStyle, except that Updated is read with getString. A feed
	 * naming a device stylesheet without Updated therefore throws, and the parse stops in the
	 * caller's catch.
	 */
	private void saveDeviceCSSStyle(ContentFeed currentContentFeed,
			JSONObject feed) throws JSONException {
		String stylSheet = feed.optString(DEVICE_CSS_STYLE);
		if (stylSheet!=null&&!stylSheet.isEmpty() && stylSheet!="null") {
				ContentCssStyleSheet contentCssStyleSheet = currentContentFeed
						.getIssueDcsm().getContentCssStyleSheet(
								feed.optString(DEVICE_CSS_STYLE));
				contentCssStyleSheet.setUpdated(feed.getString(UPDATE));
				contentCssStyleSheet.initLocalFilePath("");
				currentContentFeed.childItemsToDownload
						.add(contentCssStyleSheet);
				currentContentFeed.addObjectToQueue(contentCssStyleSheet);
				currentContentFeed.contentCssStyleSheet = contentCssStyleSheet;

				contentCssStyleSheet.startLoadingWithDisplayTarget(
						currentContentFeed, false, 0);
		}
	}

	/**
	 * Turns one box of a print page into a content item chosen by Type, compared
	 * case-insensitively, and keyed by its Url. Audio needs enableAudio and Image needs
	 * enableGallery; an unknown or disabled type creates nothing and the box is dropped.
	 */
	private void saveBoxs(ContentFeed currentContentFeed,
			JSONObject contentOBject, IContent page, IContent pdf
			) throws JSONException {
		String type = contentOBject.optString(TYPE);
		String url = contentOBject.optString(URL);
		

		Content contentItem = null;
		DownloadedContentSetManager dcsm = currentContentFeed.getIssueDcsm();

		if (type.equalsIgnoreCase("Article")) {
			contentItem = dcsm.getContentArticle(url);
		} else if (type.equalsIgnoreCase("Telephone")) {
			contentItem = dcsm.getContentExternalTel(url);
		} else if (type.equalsIgnoreCase("Url")) {
			contentItem = dcsm.getContentExternalUrl(url);
		} else if (type.equalsIgnoreCase("Email")) {
			contentItem = dcsm.getContentExternalEmail(url);
		} else if (type.equalsIgnoreCase("PrintPage")) {
			contentItem = dcsm.getContentImagePage(url);
		} else if (type.equalsIgnoreCase("Folder")) {
			contentItem = dcsm.getContentFeed(url);
		} else if (type.equalsIgnoreCase("Audio")
				&& VarsBase.enableAudio) {
			contentItem = dcsm.getContentExternalAudio(url);
		} else if (type.equalsIgnoreCase("Video")) {

			// An AdditionalUrl ending in .mp4 is played from that URL when enableMp4Video is on.
			// Any other value not ending in .gif uses the box Url when enableWebVideo is on, and a
			// .gif reference gives no item.
			String videoRef = contentOBject.optString(ADDITIONAL_URL);
			if (videoRef != null && videoRef.endsWith(".mp4")) {
				if (VarsBase.enableMp4Video) {
					contentItem = dcsm.getContentExternalVideo(videoRef);
				}
			} else if (videoRef == null || !videoRef.endsWith(".gif")) {
				if (VarsBase.enableWebVideo) {
					contentItem = dcsm.getContentExternalVideo(url);
				}
			}
		} else if (type.equalsIgnoreCase("Image")
				&& VarsBase.enableGallery) {

			// The image's AdditionalUrl is stored in its extra data under articleUrl.
			String imageRef = contentOBject.optString(ADDITIONAL_URL);
			if (imageRef == null) {
				imageRef = "";
			}

			contentItem = dcsm.getContentImage(url);
			JSONObject json = contentItem.getExtraData();
			json.put("articleUrl", imageRef);
			contentItem.setExtraData(json);

		}

		if (contentItem != null) {
			// Autoplay and Visible are read as text: only "true", in any case, gives 1, while a
			// missing key, "false" or anything else gives 0.
			int autoPlay = 0;
			if (contentOBject.optString(AUTO_PLAY) != null) {
				boolean boolVal = Boolean.parseBoolean(contentOBject
						.optString(AUTO_PLAY));
				if (boolVal == true) {
					autoPlay = 1;
				} else {
					autoPlay = 0;
				}
			}

			int isVis = 0;
			if (contentOBject.optString(VISIBLE) != null) {
				boolean boolVal = Boolean.parseBoolean(contentOBject
						.optString(VISIBLE));
				if (boolVal == true) {
					isVis = 1;
				} else {
					isVis = 0;
				}
			}

			// A title from the box is used only when the item has none, so titles set earlier are
			// kept.
			if (contentItem.getTitle() == null
					|| contentItem.getTitle().length() == 0) {
                if (contentOBject.optString(TITLE) != null) {
					contentItem
							.setTitle(contentOBject.optString(TITLE));
				}
			}

			contentItem.syncContentObjectWithDatabase();

			// Right is read with getInt, so a box without it throws and the rest of savePrintPages
			// stops; Left, Top and Bottom default to 0.
			Rect r = new Rect(contentOBject.optInt(LEFT),
					contentOBject.optInt(TOP),
					contentOBject.getInt(RIGHT),
					contentOBject.optInt(BOTTOM));

			// savePrintPage passes only one of page and pdf as non-null, so each box is recorded
			// once, with its rectangle, visibility and autoplay.
			if (page != null) {
				((ContentImagePage) page).recordBoxChild(
						contentItem, page.getDcsm(), r, isVis, autoPlay);
			}
			if (pdf != null) {
				((ContentPDF) pdf).recordBoxChild(
						contentItem, pdf.getDcsm(), r, isVis, autoPlay);
			}
		}

	}

	/**
	 * IsTestDevice true sets both the app-wide flag and the feed's flag; a missing or false value
	 * clears both, so the last root feed parsed decides the app-wide value.
	 */
	private void setIsTestDevice(ContentFeed currentContentFeed, JSONObject feed)
			throws JSONException {
		Boolean isTestDevice = feed.optBoolean(IS_TEST_DEVICE);
		if (isTestDevice != null && isTestDevice == true) {
			ReaderLibApplicationBase.getInstance().isTestDevice = true;
			currentContentFeed.setIsTestDevice(true);
		} else {
			ReaderLibApplicationBase.getInstance().isTestDevice = false;
			currentContentFeed.setIsTestDevice(false);
		}
	}

	/**
	 * Returns ImageUrl, or "" when the key is missing, since optString yields "" then.
	 */
	private String getImageUrl(JSONObject contentOBject) {
		String imageSource = contentOBject.optString(IMAGE_URL);
		if (imageSource != null && imageSource != "null" && !imageSource.isEmpty()){
		
		}else
		{
			imageSource = "";
		}
		return imageSource;
	}

	private String getContentUrl(JSONObject contentOBject) {
		String jsonUrl = contentOBject
				.optString(CONTENT_URL);
		if (jsonUrl != null && jsonUrl != "null" && !jsonUrl.isEmpty()
				){
		} else{
			jsonUrl = getUri(contentOBject.optString(ID),
					ContentType.article);
		}
		return jsonUrl;
	}

	/**
	 * Writes issueType, which is 0 when IssueType is absent, and an empty advert-groups entry into
	 * the feed's own extra data object, then returns that object for the caller to set back.
	 */
	private JSONObject getExtraData(ContentFeed pSubFeed, JSONObject contentOBject)
			throws JSONException {
		Integer issueType = contentOBject
				.optInt(ISSUE_TYPE);

		JSONObject extraDataJson = pSubFeed.getExtraData();

		if (issueType != null) {
			extraDataJson.put("issueType", issueType);
			extraDataJson.put(Content.EXTRA_DATA_ADVERT_GROUPS, "");
		}
		return extraDataJson;
	}

	/**
	 * Only feed and article have a route, and the route is the only part that differs between
	 * them; any other type yields null.
	 */
	private String getUri(String guid, ContentType contentType) {
		String uri = null;
		String route = null;
		switch (contentType) {
		case feed:
			route = "Feed";
			uri = String.format(patternUrl, VarsBase.domain,
					"Content", route, VarsBase.container, guid);
			break;
		case article:
			route = "Article";
			uri = String.format(patternUrl, VarsBase.domain,
					"Content", route, VarsBase.container, guid);
			break;
		default:
			break;
		}
		return uri;
	}
}
