/*
 * Represents one feed or issue node in the reader's content tree: it downloads its JSON
 * (optionally as a preview), writes it to a local file, parses it with FeedJsonParser, and holds
 * the resulting children. Children are recorded during parsing into the "WithPaidOnly" lists, and
 * fillFreeContentArrays copies the unlocked ones into the matching "available" lists that the
 * page, navigation and recursion methods read. Load progress is tracked through the inherited
 * queue: each push is matched by a pop, and the loaded notification goes out once the queue size
 * reaches zero. Access and purchase checks work on semicolon-separated product and permission
 * strings, and a Jackson-parsed template map supplies image tiles.
 */
package com.bramelin.reader.lib.model;

import android.graphics.Color;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.billing.APIv3.core.BillingService;
import com.bramelin.reader.lib.helper.HexColorValidator;
import com.bramelin.reader.lib.helper.ListTemplateHelper;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.FeedJsonParser;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentFeed extends Content implements IContent {
	public static final String TAG = ContentFeed.class.getSimpleName();
	/**
	 * Key looked up in the getExtraData() JSON by getIssueType.
	 */
	private static final String ISSUE_TYPE = "issueType";

	public ArrayList<ContentArticle> multimediaItems;
	public ArrayList<String> paidOnlyItemUrls, previewOnlyItemUrls;
	private String tagID;
	private boolean hideContentsPage = false;

	private boolean isPrintPagesAvailable = false;
	private boolean dialogIsShown = false;

	/**
	 * All six child lists start empty so the record and fill methods can add to them without null
	 * checks; the page helpers below return nothing until contentType is issue.
	 */
	public ContentFeed(DownloadedContentSetManager dcsm, String aUrl) {
		super(dcsm, aUrl);
		contentType = ContentType.feed;
		atomArray = new ArrayList<IContent>();
		issuePagesArray = new ArrayList<ContentImagePage>();
		atomArrayWithPaidOnly = new ArrayList<IContent>();
		issuePagesArrayWithPaidOnly = new ArrayList<ContentImagePage>();
		issuePDFPagesArray = new ArrayList<ContentPDF>();
		issuePDFPagesArrayWithPaidOnly = new ArrayList<ContentPDF>();

	}

	public boolean isPrintPagesAvailable() {
		return isPrintPagesAvailable;
	}

	public void setIsPrintPagesAvailable(boolean isPrintPagesAvailable) {
		this.isPrintPagesAvailable = isPrintPagesAvailable;
	}

	@Override
	public String getTagID() {
		return tagID;
	}

	@Override
	public void setTagID(String tagID) {
		this.tagID = tagID;
	}

	public boolean isHideContentsPage() {
		return hideContentsPage;
	}

	public void setHideContentsPage(boolean hideContentsPage) {
		this.hideContentsPage = hideContentsPage;
	}

	public boolean isDialogIsShown() {
		return dialogIsShown;
	}

	public void setDialogIsShown(boolean dialogIsShown) {
		this.dialogIsShown = dialogIsShown;
	}

	//*** FEED GROUPS FUNCTIONALITY  *****//
	public class PublicationGroup {
		public String groupId = null;
		public String title = null;
		public String description = null;
		public String colorString = null;
		public int sortOrder = 0;
		public int type = 0;
		public String selectedBgColor = null;
		public String unSelectedFontColor = null;
		public String selectedFontColor = null;

		public Boolean manageable = true;
		public Boolean expandable = true;
		public Boolean expandOnStart = false;

		public int color() {
			return validateColor(colorString);
		}

		public int selectedBgColor() {
			return validateColor(selectedBgColor);
		}

		public int unSelectedFontColor() {
			return validateColor(unSelectedFontColor);
		}

		public int selectedFontColor() {
			return validateColor(selectedFontColor);
		}


		/**
		 * Returns the parsed color only when the string is non-empty and passes HexColorValidator;
		 * a missing, invalid or unparseable string yields 0, the same int as Color.TRANSPARENT, so
		 * callers cannot tell "unset" from transparent.
		 */
		public int validateColor(String colorString) {
			HexColorValidator hexColorValidator = new HexColorValidator();
			if (!TextUtils.isEmpty(colorString) && hexColorValidator.validate(colorString)) {
				try {
					return Color.parseColor(colorString);
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
					Log.e(TAG, "Error: " + ex.getMessage());
				} catch (Exception e) {
					Log.e(TAG, "Error: " + e.getMessage());
				}
			}
			return 0;
		}
	}

	protected ArrayList<PublicationGroup> publicationGroups = null;

	/**
	 * Created lazily, so this getter and getTags never return null.
	 */
	public ArrayList<PublicationGroup> getPublicationGroups() {
		if (publicationGroups == null) {
			publicationGroups = new ArrayList<PublicationGroup>();
		}
		return publicationGroups;
	}

	public ArrayList<GroupTag> tags = null;

	public ArrayList<GroupTag> getTags() {
		if (tags == null) {
			tags = new ArrayList<GroupTag>();
		}
		return tags;
	}


	//*************************************

	@Override
	/** Checks whether this feed's issue content set is in preview mode
	 * @return boolean
	 */
	public boolean isInPreviewMode() {
		// The root feed never reports preview mode; any other feed reports whatever its issue
		// content manager reports, and false when none has been set.
		if (this != readerLibApplication.rootFeed &&
				issueDcsm!=null) {
			return issueDcsm.isInPreviewMode();
		}
		return false;
	}

	@Override
	public void startLoadingWithDisplayTarget(
			IDownloadedContentLoader objToNotify, Boolean forceLoad, int priority) {
		// Forcing a load sets needsParsing so readCachedContent parses the local file again
		// instead of skipping it.
		if (forceLoad) {
			needsParsing = true;
		}
		super.startLoadingWithDisplayTarget(objToNotify, forceLoad, priority);
	}

	/**
	 * Splits on ';', trims each part and drops blanks, e.g. "a; b;;a " gives {"a","b"}; a null
	 * product gives an empty set. Because the result is a HashSet, the getters below return
	 * whichever matching id iteration reaches first if several match.
	 */
	public Set<String> getIssueProducts() {
		HashSet<String> result = new HashSet<String>();
		if (getProduct() != null) {
			String[] ar = getProduct().split(";");
			for (String str : ar) {
				if (str.trim().length() > 0) {
					result.add(str.trim());
				}
			}
		}
		return result;

	}

	public Set<String> getIssueRequiredPermissions() {
		HashSet<String> result = new HashSet<String>();
		if (getRequiredPermissions() != null) {
			String[] ar = getRequiredPermissions().split(";");
			for (String str : ar) {
				if (str.trim().length() > 0) {
					result.add(str.trim());
				}
			}
		}
		return result;

	}


	/**
	 * Each of these four getters returns the first product id its BillingService predicate
	 * accepts, or null when none does.
	 */
	public String getSingleIssueProductId() {
		for (String productID : getIssueProducts()) {
			if (BillingService.isSingleIssueProductId(productID)) {
				return productID;
			}
		}
		return null;
	}

	public String get1YearSubProductId() {
		for (String productID : getIssueProducts()) {
			if (BillingService.is1yearSubscriptionProductId(productID)) {
				return productID;
			}
		}
		return null;
	}

	public String get1MonthSubProductId() {
		for (String productID : getIssueProducts()) {
			if (BillingService.is1monthSubscriptionProductId(productID)) {
				return productID;
			}
		}
		return null;
	}

	public String getQuarterlySubProductId() {
		for (String productID : getIssueProducts()) {
			if (BillingService.isQuarterlySubscriptionProductId(productID)) {
				return productID;
			}
		}
		return null;
	}

	protected DownloadedContentSetManager issueDcsm;

	public enum IssueType {
		regular(0),
		textOnly(1),
		pageOnly(2);

		private int id;

		IssueType(int intValue) {
			this.id = intValue;
		}

		/**
		 * Empty input gives regular; otherwise the number is matched against each id, e.g. "2"
		 * gives pageOnly, while "7" or "abc" fall back to regular.
		 */
		public static IssueType get(String issueTypeStr) {
			if (TextUtils.isEmpty(issueTypeStr)) {
				return regular;
			}
			int issueTypeInt = 0;
			try {
				issueTypeInt = Integer.parseInt(issueTypeStr);
				for (IssueType type : IssueType.values()) {
					if (type.id == issueTypeInt) {
						return type;
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return IssueType.regular;
		}
	}

	private boolean cacheIssueManagerDownloaded = false;

	public boolean isCacheIssueManagerDownloaded() {
		return cacheIssueManagerDownloaded;
	}

	public void setCacheIssueManagerDownloaded(boolean value) {
		cacheIssueManagerDownloaded = value;
	}

	@Override
	public String contentPath(String aTitle, String aType) {
		String clearedTitle = aTitle + "/";
		return super.contentPath(clearedTitle, aType);
	}


	private boolean disableSwipingTemplate = false;

	public boolean isDisableSwipingTemplate() {
		return disableSwipingTemplate;
	}

	public void setDisableSwipingTemplate(boolean disableSwipingTemplate) {
		this.disableSwipingTemplate = disableSwipingTemplate;
	}


	/**
	 * Only issue feeds give a path: "/<feed title>/Page/<page title>", or "Page N" with N the
	 * page's index in the available list, e.g. "/Spring/Page/Page 3"; a page not in that list gets
	 * N = -1. Non-issues and a null page give null.
	 */
	public String printPagePathWithContent(ContentImagePage contentImagePage) {
		String fileName = null;

		if (contentType == ContentType.issue) {
			if (contentImagePage != null) {
				String pageTitle = contentImagePage.title;
				if (!TextUtils.isEmpty(pageTitle)) {
					fileName = "/" + title + "/Page/" + pageTitle;
				} else {
					fileName = "/" + title + "/Page/Page " + issuePagesArray.indexOf(contentImagePage);
				}
			}
		}

		return fileName;
	}

	/**
	 * Same naming as the image version, using the available PDF list; for issue feeds the argument
	 * must be non-null, since its title is read directly.
	 */
	public String printPDFPagePathWithContent(ContentPDF contentPDF) {
		String fileName = null;

		if (contentType == ContentType.issue) {
			String pageTitle = contentPDF.title;
			if (!TextUtils.isEmpty(pageTitle)) {
				fileName = "/" + title + "/Page/" + pageTitle;
			} else {
				fileName = "/" + title + "/Page/Page " + issuePDFPagesArray.indexOf(contentPDF);
			}
		}

		return fileName;
	}


	public Boolean isIssueFeed() {
		return contentType == ContentType.issue;
	};

	/**
	 * Page numbers index the available (unlocked) pages only, and both bounds are checked, so
	 * out-of-range numbers give null.
	 */
	public ContentImagePage contentImageForPage(Integer pageNumber) {
		if (isIssueFeed() && pageNumber < issuePagesArray.size() && pageNumber > -1) {
			return issuePagesArray.get(pageNumber);
		}
		return null;
	}


	/**
	 * Only the upper bound is checked, so callers must pass a non-negative page number.
	 */
	public ContentPDF contentPDFForPage(Integer pageNumber) {
		if (isIssueFeed() && pageNumber < issuePDFPagesArray.size()) {
			return issuePDFPagesArray.get(pageNumber);
		}
		return null;
	}

	/**
	 * First available page whose url matches, ignoring case.
	 */
	public ContentImagePage contentImageForURL(String url) {
		for (ContentImagePage page : issuePagesArray) {
			if (page.url.equalsIgnoreCase(url)) {
				return page;
			}
		}
		return null;
	}


	/**
	 * Counts available pages only, and 0 for anything that is not an issue.
	 */
	public Integer numberOfPages() {
		if (isIssueFeed()) {
			return issuePagesArray.size();
		}
		return 0;
	};

	public Integer numberOfPDFPages() {
		if (isIssueFeed()) {
			return issuePDFPagesArray.size();
		}
		return 0;
	}


	public enum ContentAuthorizationStatus {
		NO_PERMISSION_REQUIRED, ACCESSIBLE_WITH_PERMISSION, PERMISSION_REQUIRED
	}


	/**
	 * With no required permissions, or on a test device, the issue counts as free; otherwise the
	 * user's stored permissions decide. For example, issue "gold;silver" and user {"silver"} give
	 * ACCESSIBLE_WITH_PERMISSION.
	 */
	public ContentAuthorizationStatus getIssueAuthorizationStatus() {
		Set<String> permissions = getIssueRequiredPermissions();
		if (permissions != null && !permissions.isEmpty()) {
			if (!readerLibApplication.isTestDevice) {
				return isAccessibleWithPermissionsSet(SharedPreferencesManager.getSharedInstance().getUserPermissionsSet()) ?
						ContentAuthorizationStatus.ACCESSIBLE_WITH_PERMISSION : ContentAuthorizationStatus.PERMISSION_REQUIRED;
			}
		}
		return ContentAuthorizationStatus.NO_PERMISSION_REQUIRED;
	}


	/**
	 * Looks only at the issue's permission string, so unlike isIssueFree it ignores the
	 * test-device case.
	 */
	public boolean hasNoPermissions() {
		Set<String> permissions = getIssueRequiredPermissions();
		return permissions == null || permissions.size() == 0;
	}

	public boolean isIssueAccessibleForCurrentUser() {
		ContentAuthorizationStatus status = getIssueAuthorizationStatus();
		return (ContentAuthorizationStatus.NO_PERMISSION_REQUIRED == status ||
				ContentAuthorizationStatus.ACCESSIBLE_WITH_PERMISSION == status);
	}

	/**
	 * True on test devices even when the issue lists permissions.
	 */
	public boolean isIssueFree() {
		ContentAuthorizationStatus status = getIssueAuthorizationStatus();
		return (ContentAuthorizationStatus.NO_PERMISSION_REQUIRED == status);
	}

	/**
	 * Any-of match: one shared permission is enough. A null or empty user set, or an issue with no
	 * permissions, gives false.
	 */
	public boolean isAccessibleWithPermissionsSet(Set<String> userPermissions) {
		boolean result = false;
		if (userPermissions != null && !userPermissions.isEmpty()) {
			Set<String> issuePermissions = getIssueRequiredPermissions();
			if (issuePermissions != null && !issuePermissions.isEmpty()) {
				for (String str : issuePermissions) {
					if (userPermissions.contains(str)) {
						return true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * atomArray holds only unlocked children filled by fillFreeContentArrays;
	 * atomArrayWithPaidOnly holds every recorded child.
	 */
	protected ArrayList<IContent> atomArray;
	protected ArrayList<IContent> atomArrayWithPaidOnly;

	public ArrayList<IContent> getAtomArray_AvailableOnly() {
		return atomArray;
	}

	public ArrayList<IContent> getAtomArrayWithPaidOnly() {
		return atomArrayWithPaidOnly;
	}

	public void setAtomArrayWithPaidOnly(ArrayList<IContent> atomArrayWithPaidOnly) {
		this.atomArrayWithPaidOnly = atomArrayWithPaidOnly;
	}

	protected ArrayList<IContent> atomArrayAllWithoutInterstitials = null;

	/**
	 * Built from atomArrayWithPaidOnly without interstitial adverts and reused while it holds any
	 * item; an empty result is recomputed on the next call.
	 */
	public ArrayList<IContent> getAtomArrayAllWithoutInterstitials() {
		if (atomArrayAllWithoutInterstitials == null || atomArrayAllWithoutInterstitials.size() == 0) {
			atomArrayAllWithoutInterstitials = new ArrayList<>();
			for (IContent obj : atomArrayWithPaidOnly) {
				if (obj.getContentType() != ContentType.interstitialAdvert) {
					atomArrayAllWithoutInterstitials.add(obj);
				}
			}
		}
		return atomArrayAllWithoutInterstitials;
	}

	protected ArrayList<ContentImagePage> issuePagesArray;
	protected ArrayList<ContentImagePage> issuePagesArrayWithPaidOnly;

	public ArrayList<ContentImagePage> getIssuePagesArray_AvailableOnly() {
		return issuePagesArray;
	}


	public ArrayList<ContentImagePage> getIssuePagesArrayWithPaidOnly() {
		return issuePagesArrayWithPaidOnly;
	}

	protected ArrayList<ContentPDF> issuePDFPagesArray, issuePDFPagesArrayWithPaidOnly;

	public ArrayList<ContentPDF> getIssuePDFPagesArray_AvailableOnly() {
		return issuePDFPagesArray;
	}

	public ArrayList<ContentPDF> getIssuePDFPagesArrayWithPaidOnly() {
		return issuePDFPagesArrayWithPaidOnly;
	}


	public void setIssueDcsm(DownloadedContentSetManager issueDcsm) {
		this.issueDcsm = issueDcsm;
	}

	public DownloadedContentSetManager getIssueDcsm() {
		return issueDcsm;
	}

	/**
	 * Locks this feed, skips duplicates by equals, and keeps the order of first recording;
	 * recordImageChild does the same for image pages.
	 */
	public void recordPDFChild(ContentPDF childContentPDF) {
		synchronized (this) {
			if (!issuePDFPagesArrayWithPaidOnly.contains(childContentPDF)) {
				issuePDFPagesArrayWithPaidOnly.add(childContentPDF);
			}
		}
	}


	public void recordImageChild(ContentImagePage childContentPage) {
		synchronized (this) {
			if (!issuePagesArrayWithPaidOnly.contains(childContentPage)) {
				issuePagesArrayWithPaidOnly.add(childContentPage);
			}
		}
	}

	/**
	 * Skips and logs a child that is already recorded, keeping first-recorded order.
	 */
	public void recordChild(IContent childContent) {
		if (!atomArrayWithPaidOnly.contains(childContent)) {
			atomArrayWithPaidOnly.add(childContent);
		} else {
			Log.d(TAG, "Child is in array: " + childContent.getUrl());
		}
	}

	/**
	 * Issues and tocIndex items ask their issue content manager, all others their own manager; the
	 * chosen manager must be non-null.
	 */
	public boolean loadForPreview() {
		DownloadedContentSetManager _dcsm = getDcsm();
		if (getContentType() == ContentType.issue || getContentType() == ContentType.tocIndex) {
			_dcsm = getIssueDcsm();
		}
			return _dcsm.isInPreviewMode();

	}

	@Override
	public void syncContentObjectWithDatabase() {
		super.syncContentObjectWithDatabase();
	}

	@Override
	protected void Download() {
		super.Download();
		String reqUrl = getUrl();
		if (loadForPreview()) {
			if (url.contains("?")) {
				reqUrl += "&";
			} else {
				reqUrl += "?";
			}
			reqUrl += "preview3=true";
		}
		new HttpConnection(downloadHandler, this).get(reqUrl);
	}

	@Override
	public void connectionDidSucceed(Message msg) {
		getReaderLibApplication().contentDownloadComplete(this);

		String tempHtml = (String) msg.obj;
		// Drops this exact meta tag from the text before it is cached and parsed.
		tempHtml = tempHtml.replace("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">", "");

		// To write to the filesystem.
		String dirPath = getLocalDirPath();
		// The body is written to getLocalFilePath so readCachedContent and the offline path of
		// connectionDidError can read it later.
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		int BUFFER_SIZE = 8192;
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(getLocalFilePath()), "utf8"), BUFFER_SIZE);
			bw.write(tempHtml);
			bw.flush();
			bw.close();

		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Error read: " + e.getMessage());
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					Log.d(TAG, "Error close: " + e.getMessage());
				}
			}
		}

		// Parses the fresh text directly; readCachedContent then parses the file again only if
		// needsParsing is still set, pops the queue and may send the loaded notification.
		startParsingJsonTweets(tempHtml);

		try {
			readCachedContent();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG, "Error: " + e.getMessage());
		}

		getReaderLibApplication().contentDownloadComplete(this);
	}

	@Override
	public void connectionDidError(Message msg) {
		getReaderLibApplication().contentDownloadComplete(this);

		// Branch order: error-message mode first, then online failures sorted by message text,
		// then the offline fallback to the cached file.
		if (isErrorMessageShown()) {
			Exception ex = (Exception) msg.obj;
			sendContentErrorNotification(ex);
		} else if (readerLibApplication.isNetworkAvailable()) {
			if (msg.obj instanceof BramelinHttpException) {
				BramelinHttpException ex = (BramelinHttpException) msg.obj;
				if (ex != null) {
					String errorMsg = ex.originalException.getMessage();
					// A message containing "521", "522" or "530" is sent as a content error
					// notification; other HTTP failures show the failed-download message.
					if (errorMsg.contains("521") || errorMsg.contains("522") || errorMsg.contains("530")) {
						sendContentErrorNotification(ex);
					} else {
						showFailedDownloadMessage();
					}
				} else {
					showFailedDownloadMessage();
				}
			} else {
				showFailedDownloadMessage();
			}
		} else {
			// Offline, a file written by an earlier successful download lets the feed still load;
			// if reading it fails, the base error handling runs.
			File f = new File(getLocalFilePath());

			if (f.exists()) {
				try {
					readCachedContent();
				} catch (FileNotFoundException e) {
					super.connectionDidError(msg);
				}
			} else {
				showFailedDownloadMessage();
			}
		}
	}

	@Override
	public void onDownloadError(IContent iContent, Exception e) {
		super.onDownloadError(iContent, e);
	}

	/**
	 * Holds this feed's lock for the whole parse, and pushes the feed onto the load queue around
	 * it so the queue is not empty while parsing.
	 */
	public void startParsingJsonTweets(String jSONTweets) {
		synchronized (this) {
			addObjectToQueue(this);
			FeedJsonParser jsonParser = new FeedJsonParser(this, jSONTweets);
			jsonParser.run(true);
			removeHeadFromQueue();
		}
	}

	@Override
	public void readCachedContent() throws FileNotFoundException {
		// Pushes before parsing and pops afterwards. On FileNotFoundException it pops, then
		// rethrows, so the pop is not repeated; other exceptions are only logged and reach the
		// normal pop. The loaded notification is sent only once no queue entries remain.
		addObjectToQueue(this);
		if (needsParsing) {
			try {
				startParsingJsonTweets(getLocalFileContentString(getLocalFilePath()));
			} catch (FileNotFoundException ex) {
				Log.e(TAG, "Error read_cached_content: " + ex.getMessage());
				ex.printStackTrace();
				removeHeadFromQueue();
				throw ex;
			} catch (Exception ex) {
				Log.e(TAG, "Error read_cached_content: " + ex.getMessage());
				ex.printStackTrace();
			}
		}
		removeHeadFromQueue();
		if (getSizeQueue() == 0 ) {
			sendContentLoadedNotification();
		}
	}

	@Override
	public void deleteChildRelationships() {
		// Do nothing
	}


	/**
	 * Recurses into feed-type children of the available list, then clears both content managers;
	 * the issue manager must be set.
	 */
	public void clearEntriesStatus() {
		synchronized (readerLibApplication) {
			for (IContent c : atomArray) {
				if (c.getContentType() == ContentType.rootfeed ||
						c.getContentType() == ContentType.issue ||
						c.getContentType() == ContentType.feed) {
					((ContentFeed) c).clearEntriesStatus();
				}
			}
			getIssueDcsm().clearEntriesStatus();
			dcsm.clearEntriesStatus();
		}
	}

	/**
	 * Collects the issue manager's contents and each page's child images before anything is
	 * cleared, so clearPendingLevels still receives them. The application lock is taken before
	 * this feed's lock; keep that order when adding locking.
	 */
	public void removeIssueContents() {
		synchronized (readerLibApplication) {
			ArrayList<IContent> tempRemoveArray = new ArrayList<>(100);
			tempRemoveArray.addAll(getIssueDcsm().getContentDictionary().values());
			for (ContentImagePage page : issuePagesArray) {
				tempRemoveArray.addAll(page.childImages);
			}

			// Only issues remove their issue manager's contents; other feeds just recurse and
			// clear their lists.
			if (contentType == ContentType.issue) {
				getIssueDcsm().removeContents();
			}

			for (IContent c : atomArray) {
				if (c.getContentType() == ContentType.rootfeed ||
						c.getContentType() == ContentType.issue ||
						c.getContentType() == ContentType.feed) {
					((ContentFeed) c).removeIssueContents();
				}
			}
			synchronized (this) {
				atomArray.clear();
				issuePagesArray.clear();
				issuePDFPagesArray.clear();
				issuePDFPagesArrayWithPaidOnly.clear();
				atomArrayWithPaidOnly.clear();
				issuePagesArrayWithPaidOnly.clear();
				// Set so that the next readCachedContent parses the file again and refills the
				// cleared lists.
				needsParsing = true;
			}
			readerLibApplication.clearPendingLevels(10, tempRemoveArray);
		}
	}

	/**
	 * A missing, null or unreadable issueType in the extra data gives regular; otherwise
	 * IssueType.get decides.
	 */
	public IssueType getIssueType(){
		JSONObject jsonData = getExtraData();
		if (jsonData != null && !jsonData.isNull(ISSUE_TYPE)){
			try{
				String issueTypeStr = jsonData.getString(ISSUE_TYPE);
				return IssueType.get(issueTypeStr);
			}catch (JSONException e){
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
			}
		}
		return IssueType.regular;
	}

	public Boolean isTextOnlyIssue(){
		return getIssueType() == IssueType.textOnly;
	}

	public Boolean isPageOnlyIssue(){
		return getIssueType() == IssueType.pageOnly;
	}

	public Boolean isRegularIssue(){
		return getIssueType() == IssueType.regular;
	}

	@Override
	public String getLocalFilePath() {
		// Computed once and kept, so the "_preview" suffix chosen on the first call stays while
		// localFilePath is set.
		if (localFilePath == null) {
			localFilePath = dcsm.getFeedFilename(url) + (loadForPreview() ? "_preview" : "");
		}
		return localFilePath;
	}


	@Override
	public void onContentLoaded(IContent iContent) {
		// Only children listed in childItemsToDownload count; each removal pops one queue entry,
		// and the loaded notification fires when the queue reaches zero. Unrelated or repeated
		// calls change nothing.
		if (childItemsToDownload != null && childItemsToDownload.contains(iContent)) {
			childItemsToDownload.remove(iContent);
			removeHeadFromQueue();
			if (getSizeQueue() == 0) {
				sendContentLoadedNotification();
			}
		}
	}

	@Override
	public void deleteContentLocalFile() {
		// Forces a fresh parse on the next load, since the local file is going away.
		needsParsing = true;
		super.deleteContentLocalFile();
	}

	/**
	 * Rebuilds the available lists from the full lists, keeping order and dropping locked items,
	 * e.g. [A locked, B, C] gives [B, C]. In this class these lists are filled only here, so it
	 * must run after children are recorded and whenever lock states change.
	 */
	public void fillFreeContentArrays() {
		synchronized (this) {
			issuePagesArray.clear();
			issuePDFPagesArray.clear();
			atomArray.clear();

			for (IContent content : atomArrayWithPaidOnly) {
				if (!content.isLocked() && !atomArray.contains(content)) {
					atomArray.add(content);
				}
			}
			for (ContentImagePage page : issuePagesArrayWithPaidOnly) {
				if (!page.isLocked() && !issuePagesArray.contains(page)) {
					issuePagesArray.add(page);
				}
			}
			for (ContentPDF page : issuePDFPagesArrayWithPaidOnly) {
				if (!page.isLocked() && !issuePDFPagesArray.contains(page)) {
					issuePDFPagesArray.add(page);
				}
			}
		}
	}


	public ContentListTemplate contentListTemplate = null;
	public ContentCssStyleSheet contentCssStyleSheet = null;
	public boolean needsParsing = true;

	public ContentArticle Upsell_GooglePlay = null;

	/**
	 * Parses the template text into templateJSON with Jackson; null input is ignored, and
	 * malformed JSON is logged and leaves the previous template in place.
	 */
	public void loadDataJson(String dataJson) {
		if (dataJson != null) {
			JsonFactory factory = new JsonFactory();
			ObjectMapper mapper = new ObjectMapper(factory);
			TypeReference<HashMap<String, Object>> typeRef
					= new TypeReference<HashMap<String, Object>>() {
			};

			try {
				templateJSON = mapper.readValue(dataJson, typeRef);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Serializes the template map back to text; null when no template is loaded or serialization
	 * fails.
	 */
	public String getTemplateJSONString() {
		if (templateJSON != null) {
			//Instantiating ObjectMapper class
			JsonFactory factory = new JsonFactory();
			ObjectMapper mapper = new ObjectMapper(factory);
			try {
				String jsonString = mapper.writeValueAsString(templateJSON);
				return jsonString;
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	private HashMap<String, Object> templateJSON;

	/**
	 * Scans only top-level values that are maps; other values are skipped.
	 */
	public List<ContentImageTile> getTemplateImageTiles() {

		List<ContentImageTile> result = new ArrayList<>();
		if (templateJSON != null && !templateJSON.isEmpty()) {
			// templateJSON[key] is of type image, html, video
			Collection<Object> valuesOrAnything = templateJSON.values();
			// for any sub item
			for (Object valueOrAnything : valuesOrAnything) {
				// we interested only in maps, since  map[key] is of type image, html, video
				if (valueOrAnything instanceof HashMap) {
					HashMap<String, Object> valuesOrAnything2 = (HashMap<String, Object>) valueOrAnything;
					List<ContentImageTile> tiles = getTilesFromMap(valuesOrAnything2);
					if (tiles.size() > 0) {
						result.addAll(tiles);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Each entry whose key starts with "image" and whose value is a map with a string "src"
	 * becomes a tile. For example, {"image1": {"src": "a.jpg", "width": "300", "height": 200,
	 * "cssClass": "wide"}} asks for tileSizeWithClass(300, 200, "wide"), while a missing width or
	 * height uses the default tile size. The issue manager must be set.
	 */
	private List<ContentImageTile> getTilesFromMap(HashMap<String, Object> valuesOrAnything) {
		List<ContentImageTile> result = new ArrayList<ContentImageTile>();
		if (!valuesOrAnything.isEmpty()) {
			Set<Map.Entry<String, Object>> jsonImages = valuesOrAnything.entrySet();
			for (Map.Entry<String, Object> jsonImageEntry : jsonImages) {
				if (jsonImageEntry.getKey().startsWith("image")) {
					Object value = jsonImageEntry.getValue();
					if (value instanceof HashMap) {
						Map<String, Object> imageData = (Map<String, Object>) value;
						Object srcUrlObj = imageData.get("src");
						if (srcUrlObj instanceof String) {
							String srcUrl = (String) srcUrlObj;
							String cssClass = (String) imageData.get("cssClass");
							// relevant to requested size data
							Object widthObj = imageData.get("width");
							Object heightObj = imageData.get("height");
							Size requestedSize = null;
							if (widthObj != null && heightObj != null) {
								int width = readIntValueFromMap(widthObj);
								int height = readIntValueFromMap(heightObj);
								requestedSize = ListTemplateHelper.tileSizeWithClass(width, height, cssClass);
							} else {
								requestedSize = ListTemplateHelper.tileDefaultSize();
							}
							ContentImage ci = issueDcsm.getContentImage(srcUrl);
                            ContentImageTile tile = ci.getContentImageTileSize(requestedSize);
							result.add(tile);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Accepts an Integer or a numeric string; anything else gives 0, e.g. "12" gives 12, while
	 * "12px" or a Double such as 12.5 give 0.
	 */
	private int readIntValueFromMap(Object valueObj) {
		int result = 0;

		if (valueObj instanceof Integer) {
			result = ((Integer) valueObj).intValue();
		} else if (valueObj instanceof String) {
			String valueString = (String) valueObj;
			try {
				result = Integer.parseInt(valueString);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	@Override
	public HashMap<String, Object> mapRepresentation() {

		HashMap<String, Object> imageJsonObject = new HashMap<String, Object>();
		imageJsonObject.put("type", Util.safeString(contentTypeString));
		imageJsonObject.put("link", Util.safeString(url));
		imageJsonObject.put("title", Util.safeString(title));
		imageJsonObject.put("summary", Util.safeString(summary));
		imageJsonObject.put("published",  Util.safeString(publishDate));
		imageJsonObject.put("image",  imageMapRepresentation());
		return imageJsonObject;
	}


	private HashMap<String, Object> imageMapRepresentation() {
		HashMap<String, Object> imageInfoObject = new HashMap<String, Object>();
		imageInfoObject.put("src", Util.safeString(imageUrl));
		return imageInfoObject;
	}

	private int feedItemsCount;

	/**
	 * Steps through the available list. A child not found returns this feed. After the last child,
	 * an issue returns itself and other feeds return null. For example, with [A, B], next(A) is B,
	 * and next(B) is the issue itself or null.
	 */
	public Content getNextToContent(Content child) {
		int index = atomArray.indexOf(child);
		if (index == -1) {
			Log.e(TAG, "Child not found in parent!");
			return this;
		} else if (index == (atomArray.size() - 1)) {
			if (contentType == ContentType.issue) {
				return this; // For issue type
			} else {
				return null;
			}
		} else {
			return (Content) atomArray.get(index + 1);
		}
	}

	/**
	 * Null for the first child or a child not found, both logged, so callers should test for the
	 * first child before calling.
	 */
	public Content getPrevToContent(Content child) {
		int index = atomArray.indexOf(child);
		if (index == 0) {
			Log.e(TAG, "getPrevToContent - should not happen: isFirstChild() should be called before");
			return null;
		} else if (index == -1) {
			Log.e(TAG, "getPrevToContent - should not happen: parent doesn't contain it's child!");
			return null;
		} else {
			return (Content) atomArray.get(index - 1);
		}
	}

	public int indexOf(Content child) {
		return atomArray.indexOf(child);
	}

	@Override
	public Content getFirstChild() {
		if (atomArray.isEmpty()) {
			Log.e(TAG, "getFirstChild - should not happen: atomArray is empty!");
			return null;
		} else {
			return (Content) atomArray.get(0);
		}
	}

	@Override
	public Content getLastChild() {
		if (atomArray.isEmpty()) {
			Log.e(TAG, "getLastChild - should not happen: atomArray is empty!");
			return null;
		} else {
			return (Content) atomArray.get(atomArray.size() - 1);
		}
	}

}
