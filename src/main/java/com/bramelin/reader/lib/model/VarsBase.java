/*
 * Process-wide static settings for the reader library: publication identity, feature flags, layout
 * sizes, analytics, billing and social settings, all read and written directly as public fields.
 * The URL getters build service addresses on each call by joining domain, container and, for the
 * feeds and config, rootFeedUUID, so these should be set before any getter runs; a null value is
 * joined as the text "null". Web font host and subscription auth URL use an explicit override when
 * one is set and otherwise fall back to an address derived from domain.
 */
package com.bramelin.reader.lib.model;

public final class VarsBase {

	public static float percentHeightOfShadowToCover = 0.f;
	public static float percentWidthShadowToCover = 0.f;

	// ===========================================================
	// Vars for setting pointing to specific app and publication
	// - those values will be different for each app
	// - when publisher want to re-use library with different publication he must correct those values

	public static String domain = null;
	/**
	 * Used as a path segment by every URL getter below; the getters read only domain, container
	 * and rootFeedUUID, not the first or second alternates.
	 */
	public static String container = null;
	/**
	 * Last path segment of the root feed, tags feed and config URLs.
	 */
	public static String rootFeedUUID = null;
	public static String secondDomain = null;
	public static String secondContainer = null;
	public static String secondRootFeedUUID = null;
	public static String secondsubscriptionServiceName = null;
	public static String secondGoogleAnalyticsID = null;
	public static String firstGoogleAnalyticsID= null;
	public static String firstDomain = null;
	public static String firstContainer = null;
	public static String firstRootFeedUUID = null;
	public static String firstsubscriptionServiceName = null;


	// ===========================================================
	// Vars for setting up application

	public static String consumerName = "";
	public static boolean isInDevMode = false; // special flag for development purpose - should be DISABLED on production
	private static String rootFeedUrl = null;
	private static String tagsFeedUrl = null;
	/**
	 * Width boundary in dp, kept as an int, with 700 as the default.
	 */
	public static int smallScreenSizeBoundary = 700; // in device independent pixels
	public static double phoneMaximumScreenSizeInInches = 5d;
	public static boolean socialMedia_EnabledFacebook = true;
	public static boolean useOnlyPortrait = false; // Only Portrait for all apps
	public static boolean isTagsExist = false;
	/**
	 * When non-null, getWebFontHost returns it as is instead of the domain-based host.
	 */
	public static String webFontHost = null;
	/**
	 * Private so it is changed only through setSubscriptionAuthURL; null selects the https
	 * fallback in getSubscriptionAuthURL.
	 */
	private static String subscriptionAuthURL = null;

	public static boolean isPreviewModeEnabled = false;
	public static boolean loginIsPermissionBased = false;

	public static boolean PageView_ThumbnailBar_ShowBar = false;
	/**
	 * Thumbnail bar size and frame counts, with separate frame counts for portrait and landscape;
	 * the bar is off by default.
	 */
	public static int PageView_ThumbnailBar_ImageWidth = 70;
	public static int PageView_ThumbnailBar_ImageHeight = 100;
	public static int PageView_ThumbnailBar_NoOfFramesPortrait = 5;
	public static int PageView_ThumbnailBar_NoOfFramesLandscape = 3;
	public static float PageView_ThumbnailBar_SmallThumbScale = 0.7f;
	public static Boolean scaled = false;
	public static String subscriptionServiceName = "";
	public static String subscriptionServicePasswordUrl = "";

	public static String subscriptionServiceSignupUrl = "";
	public static String appSupportContactEmail = "";

	// Google Cloud Messaging Sender - receiver ID
	public static String C2DMReciever ;
	public static String GCM_SENDER = "";
	public static boolean GCM_ENABLED = false;

	// ===========================================================
	// Vars for enabling / disabling specific features

	public static boolean enableGallery = false;
	public static boolean enableWebVideo = false;
	public static boolean enableMp4Video = false;
	public static boolean enableAudio = false;

	public static boolean socialMedia_Enabled = false; // global flag for social media
	public static String socialMedia_PostCommentUrl = "";
	public static String socialMedia_ArticleUrlTemplate = "";

	public static String socialMedia_PublisherName = "";
	public static String socialMedia_PublisherWebPage = "";
	public static String socialMedia_FacebookAppId = "";
	public static String socialMedia_TwitterConsumerKey = "";
	public static String socialMedia_TwitterConsumerSecret = "";
	public static String socialMedia_LinkedInConsumerKey = "";
	public static String socialMedia_LinkedInConsumerSecret = "";

	public static boolean isArticleListVisibleOnPPVC = false;
	public static Integer commentsCountOnArticleListView = 0;
	public static boolean showHeaderOfArticleListOnPPVC = true;

	public static boolean showArticleGalleryButtonOnArticleListView = false;
	public static boolean showArticleShareButtonOnArticleListView = false;

	public static Boolean googleAnalyticsEnabled = false;
	public static String googleAnalyticsID = null;
	public static Integer googleAnalyticsDispatchPeriod = 0;
	public static Boolean googleAnalyticsDryRun = false;

	// In App billing service config
	public static Boolean isInAppBillingEnabled = false;
	public static String inAppBilling_SignatureValidationUrl = "";
	public static String inAppBilling_CheckProductsPurchaseStatesUrl = "";
	public static String inAppBillingPublicKey = "";
	public static Boolean shadowEnabledInIssueListView = false;
	public static Boolean articleListViewAlignedToTopOfPage = false;

	// In App ISSUE prices
	public static float singleIssuePrice = 2.49f;
	public static float annualSubscriptionPrice = 9.99f;

	public static boolean enableAdverts= false;
	public static boolean enableCyclicSwipe = true;
	public static boolean enableTopBottomBarOnStart = true;
	public static boolean usePDFControlIfCan = true;
	public static boolean useNavigationDrawer = false;
	public static boolean useTags = false;
	public static boolean useTopMarginForOldApp = true;
	public static boolean useFullScreenMode = true;
	public static boolean useDynamicConfigFile = false;

	/**
	 * Equal to the standard HTTP status codes for Unauthorized (401) and OK (200).
	 */
	public static final int Authentication_INVALID_USERNAME_OR_PASSWORD = 401;
	public static final int Authentication_SUCCESS = 200;
	
	public static String getRootFeedUrl()
	{
		return "http://" + domain + "/Content/Feed/" + container + "/" + rootFeedUUID;
	}
	
	/**
	 * Same segments as the root feed URL, but under TagsFeed instead of Feed.
	 */
	public static String getTagsFeedUrl()
	{
		return "http://" + domain + "/Content/TagsFeed/" + container + "/" + rootFeedUUID;
	}

	public static String getWebFontHost() {
		if(webFontHost != null)
			return webFontHost;
		return "http://" + domain;
	}
	
	public static String getSubscriptionAuthURL()
	{
		if(subscriptionAuthURL != null)
			return subscriptionAuthURL;
		return "https://" + domain + "/external/authenticate/" + container;
	}
	
	public static String getSearchURL()
	{
		return "http://" + domain + "/Search/" + container;
	}
	
	/**
	 * Image, article and feed base URLs end with a slash, so a name appended to them becomes the
	 * next path segment.
	 */
	public static String getImageURL()
	{
		return "http://" + domain + "/Image/" + container + "/";
	}
	
	public static String getArticleURL()
	{
		return "http://" + domain + "/Article/" + container + "/";
	}
	
	public static String getFeedURL()
	{
		return "http://" + domain + "/Feed/" + container + "/";
	}
	
	/**
	 * Device permission, login state and registration endpoints all sit under the same domain and
	 * container.
	 */
	public static String getWebServiceSetPerrmisionUrl()
	{
		return "http://" + domain + "/external/" + container + "/SetPermission";
	}
	
	public static String getWebServiceIsDeviceLogged()
	{
		return "http://" + domain + "/external/" + container + "/IsDeviceLogged";
	}
	
	public static String getWebServiceRegisterDevice()
	{
		return "http://" + domain + "/Notification/" + container + "/RegisterDevice";
	}
	
	/**
	 * Uses a fixed host and ignores domain; only container varies.
	 */
	public static String getLoginWebUrl()
	{
		return "https://api.reader-service.example/zg/login/" + container;
	}

	/**
	 * Fixed host, with the config selected by container and rootFeedUUID.
	 */
	public static String getConfigUrl()
	{
		return "http://cms.reader-service.example/DeviceConfig/" + container + "/" +  rootFeedUUID;
	}

	/**
	 * Passing null restores the domain-based default.
	 */
	public static void setSubscriptionAuthURL(String newSubscriptionAuthURL)
	{
		subscriptionAuthURL = newSubscriptionAuthURL;
	}
	
}
