/*
 * Loads and holds a reader app's remote configuration: a config.json file kept under a given
 * folder, plus the colors, strings, images, fonts, support contacts, website buttons and many
 * feature flags parsed from it. When the network is up, download() wipes the old file and the
 * assets derived from it, then fetches a fresh copy on a background task; when offline it
 * re-parses the cached file if one exists. parse() reads the file and hands each top-level section
 * to its own parser, which fills this instance's maps and fields and starts downloads of image and
 * font files. The additionalConfig section also writes global switches into VarsBase and starts
 * push and billing set-up on the application object. Callers read results through the getters
 * after a parse, and isValid tells whether the last parse finished without an exception reaching
 * its top level.
 */
package com.bramelin.reader.lib.model;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.billing.ProductsManager;
import com.bramelin.reader.lib.helper.HexColorValidator;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parse writes flags only for keys that are present. Nothing here resets them to their initial
 * values, so one instance carries settings forward across successive downloads and parses.
 */
public class DynamicConfigFile {

    private static final String TAG = DynamicConfigFile.class.getSimpleName();

    /**
     * Public key names. The parsing code in this class never reads them; colors and strings are
     * stored under whatever keys the JSON itself holds.
     */
    public static final String TOOLBAR_BREADCRUMB_TEXT_COLOR_UNSELECTED = "toolbarBreadcrumbTextColorUnselected";
    public static final String TOOLBAR_BREADCRUMB_TEXT_COLOR_SELECTED = "toolbarBreadcrumbTextColorSelected";
    public static final String OVERLAY_RGBA_COLOR = "overlayRGBA";
    public static final String TOOLBAR_BACKGROUND = "toolbarBackground";
    public static final String WEBSITE_BUTTONS_BACKGROUND = "websiteButtonsBackground";
    public static final String LEFT_SIDE_MENU_HEADER_BACKGROUND = "leftSideMenuHeaderBackground";
    public static final String LEFT_SIDE_MENU_GROUP_BACKGROUND_UNSELECTED = "leftSideMenuGroupBackgroundUnselected";
    public static final String LEFT_SIDE_MENU_GROUP_TEXT_COLOR_UNSELECTED =
            "leftSideMenuGroupTextColorUnselected";
    public static final String LEFT_SIDE_MENU_GROUP_BACKGROUND_SELECTED = "leftSideMenuGroupBackgroundSelected";
    public static final String LEFT_SIDE_MENU_GROUP_TEXT_COLOR_SELECTED = "leftSideMenuGroupTextColorSelected";
    public static final String LEFT_SIDE_MENU_ITEM_BACKGROUND_UNSELECTED = "leftSideMenuItemBackgroundUnselected";
    public static final String LEFT_SIDE_MENU_ITEM_TEXT_COLOR_UNSELECTED =
            "leftSideMenuItemTextColorUnselected";
    public static final String LEFT_SIDE_MENU_ITEM_BACKGROUND_SELECTED = "leftSideMenuItemBackgroundSelected";
    public static final String LEFT_SIDE_MENU_ITEM_TEXT_COLOR_SELECTED = "leftSideMenuItemTextColorSelected";
    public static final String LEFT_SIDE_MENU_BOTTOM_BACKGROUND = "leftSideMenuBottomBackground";
    public static final String DEFAULT_GROUP = "defaultGroup";
    public static final String ISSUE_TABLE_ITEM_TEXT_COLOR = "issueTableItemTextColor";
    public static final String MENU_RIGHT_BORDER_COLOR = "menuRightBorder";
    public static final String LIST_VIEW_ARTICLE_TEXT_COLOR = "listViewArticleTextColor";
    public static final String LIST_VIEW_ARTICLE_BACKGROUND = "listViewArticleBackground";
    public static final String LIST_VIEW_VIDEO_TEXT_COLOR = "listViewVideoTextColor";
    public static final String LIST_VIEW_VIDEO_BACKGROUND = "listViewVideoBackground";
    public static final String LIST_VIEW_AUDIO_TEXT_COLOR = "listViewAudioTextColor";
    public static final String LIST_VIEW_AUDIO_BACKGROUND = "listViewAudioBackground";
    public static final String LIST_VIEW_GALERY_TEXT_COLOR = "listViewGaleryTextColor";
    public static final String LIST_VIEW_GALERY_BACKGROUND = "listViewGaleryBacground";
    public static final String LIST_VIEW_SHARE_TEXT_COLOR = "listViewShareTextColor";
    public static final String LIST_VIEW_SHARE_BACKGROUND = "listViewShareBackground";
    public static final String MANAGE_MY_TAGS = "manageMyTags";
    public static final String LOGIN_PAGE_URL = "loginPageUrl";
    public static final String MANAGE_MY_TAGS_SELECT_TOPICS_EXPLANATION = "manageMyTagsSelectTopicsExplanation";
    public static final String MANAGE_MY_TAGS_REMOVE_TOPICS_EXPLANATION = "manageMyTagsRemoveTopicsExplanation";
    public static final String MY_TAGS_IN_BREADCRUMB = "myTagsInBreadcrumb";
    public static final String REQUEST_FAILED_MESSAGES = "requestFailedMessages";

    /**
     * JSON keys read by the parsers. STRINGS, COLORS, IMAGES, ADDITIONAL_CONFIG, CUSTOM_FONTS_URIS
     * and FONTS name top-level sections of config.json. TITLE through LABEL_COLOR are fields of
     * each website button object, and ANDROID_PLATFORM is a sub-object of the fonts section. Most
     * of the rest are looked up inside additionalConfig.
     */
    private static final String STRINGS = "strings";
    private static final String COLORS = "colors";
    private static final String IMAGES = "images";
    private static final String WEBSITE_BUTTONS = "websiteButtons";
    private static final String TITLE = "title";
    private static final String IMAGE = "image";
    private static final String URL = "url";
    private static final String LABEL_COLOR = "labelColor";
    private static final String ADDITIONAL_CONFIG = "additionalConfig";
    private static final String IS_DRAWER_OPENED_ON_APPLICATION_START = "isDrawerOpenedOnApplicationStart";
    private static final String IS_FREE_ISSUE_BADGES_SHOWN = "isFreeIssueBadgesShown";

    private static final String MENU_VISIBLE_ON_STARTUP_PHONE = "menuVisibleOnStartupPhone";
    private static final String MENU_VISIBLE_ON_STARTUP_TABLET = "menuVisibleOnStartupTablet";


    private static final String HIDE_MENU_AFTER_ISSUES_SELECTION_PHONE = "hideMenuAfterIssueSelectionPhone";
    private static final String HIDE_MENU_AFTER_ISSUE_SELECTION_TABLET = "hideMenuAfterIssueSelectionTablet";

    private static final String HIDE_MENU_AFTER_GROUP_SELECTION_PHONE = "hideMenuAfterGroupSelectionPhone";
    private static final String HIDE_MENU_AFTER_GROUP_SELECTION_TABLET = "hideMenuAfterGroupSelectionTablet";

    private static final String OPEN_SINGLE_ISSUE_GROUP_AS_ISSUE = "openSingleIssueGroupAsIssue";
    private static final String OPEN_SINGLE_TAG_GROUP_AS_ISSUE = "openSingleTagGroupAsIssue";

    private static final String ANDROID_PLATFORM = "android";
    private static final String CUSTOM_FONTS_URIS = "customFontsURIs";
    private static final String ALWAYS_SHOW_DEFAULT_GROUP = "alwaysShowDefaultGroup";

    private static final String SOCIAL_MEDIA_FACEBOOK_APP_ID = "socialMediaFacebookAppId";
    private static final String SOCIAL_MEDIA_FACEBOOK_ENABLE = "socialMediaFacebookEnabled";
    private static final String SOCIAL_MEDIA_TWITTER_ENABLE = "socialMediaTwitterEnabled";
    private static final String SOCIAL_MEDIA_LINKEDIN_ENABLE = "socialMediaLinkedinEnabled";
    private static final String SOCIAL_MEDIA_TWITTER_CONSUMER_KEY = "socialMediaTwitterConsumerKey";
    private static final String SOCIAL_MEDIA_TWITTER_CONSUMER_SECRET = "socialMediaTwitterConsumerSecret";
    private static final String SOCIAL_MEDIA_LINKEDIN_CONSUMER_KEY = "socialMediaLinkedInConsumerKey";
    private static final String SOCIAL_MEDIA_LINKEDIN_CONSUMER_SECRET = "socialMediaLinkedInConsumerSecret";
    private static final String SOCIAL_MEDIA_SHOW_COMMENTS = "socialMediaShowComments";

    private static final String FONTS = "fonts";

    private static final String HELP_URL = "helpUrl";
    private static final String UNDERLINE_BREADCRUMBS_PHONE = "underlineBreadcrumbsPhone";
    private static final String UNDERLINE_BREADCRUMBS_TABLET = "underlineBreadcrumbsTablet";
    private static final String SHOW_LOGIN_SCREEN_ON_START = "showLoginScreenOnStart";
    private static final String SHOW_GROUP_IN_ISSUE_TOP_BAR_PHONE = "showGroupInIssueTopBarPhone";
    private static final String SHOW_GROUP_IN_ISSUE_TOP_BAR_TABLET = "showGroupInIssueTopBarTablet";

    private static final String CLOSE_GROUP_ON_SECOND_TAP_PHONE = "closeGroupOnSecondTapPhone";
    private static final String CLOSE_GROUP_ON_SECOND_TAP_TABLET = "closeGroupOnSecondTapTablet";

    private static final String SHOW_ISSUE_THUMBNAILS_PHONE = "showIssueThumbnailsPhone";
    private static final String SHOW_ISSUE_THUMBNAILS_TABLET = "showIssueThumbnailsTablet";

    private static final String GOOGLE_ANALYTICS_DISPATCH_PERIOD = "googleAnalyticsDispatchPeriod";

    private static final String DEFAULT_TO_PRINTPAGE_VIEW_TABLET = "defaulttoPrintPageViewTablet";
    private static final String DEFAULT_TO_PRINTPAGE_VIEW_PHONE = "defaulttoPrintPageViewPhone";
    private static final String APP_ORIENTATION_PHONE = "appOrientationPhone";
    private static final String APP_ORIENTATION_TABLET = "appOrientationTablet";

    private static final String SUPPORT_EMAIL = "supportEmail";
    private static final String STARTUP = "startup";
    private static final String GOOGLE_ANALYTICS_ENABLED = "googleAnalyticsEnabled";
    private static final String GOOGLE_ANALYTICS_ID = "googleAnalyticsID";

    private static final String PUSH_NOTIFICATION_ENABLED = "pushNotificationEnabled";
    private static final String PUSH_NOTIFICATION_ID = "pushNotificationID";

    private static final String ANDROID_BILLING_PUBLIC_KEY = "androidBillingPublicKey";

    private static final String LEFT_SIDE_USE_CMS_GROUP_COLOURS = "leftSideUseCMSGroupColours";
    private static final String HIDE_SEARCH_BUTTON = "hideSearchButton";

    private static final String LOGIN_EXISTS = "loginExists";
    private static final String ENABLE_LIST_VIEW_ON_PRINT_PAGE = "enableListViewOnPrintPage";
    private static final String ENABLE_MULTIMEDIA_ON_LIST_VIEW = "enableMultimediaOnListView";
    private static final String COMMENTS_COUNT_ON_LIST_VIEW = "commentsCountOnListView";
    private static final String ENABLE_GALLERY_ON_LIST_VIEW = "enableGalleryOnListView";
    private static final String ENABLE_SHARE_ON_LIST_VIEW = "enableShareOnListView";

    private static final String SHOW_PATH_HEADER_PHONE = "showPathHeaderPhone";
    private static final String SHOW_PATH_HEADER_TABLET = "showPathHeaderTablet";
    private static final String DEFAULT_GROUP_EXPANDABLE = "defaultGroupExpandable";
    private static final String SHOW_ORIGINAL_ISSUE_BUTTON_IN_HEADER = "showOriginalIssueButtonInHeader";
    private static final String SHOW_TAGS = "showTags";
    private static final String BLOCK_SWIPE_ON_FIRST_TEMPLATE_PAGE = "blockSwipeOnFirstTemplatePage";


    /**
     * Base folder for config.json and for the DynamicImage and DynamicFont files created while
     * parsing. The constructor appends the file name with no separator, so this path has to end
     * with one.
     */
    private String directoryPath;
    /**
     * Location of the cached config. download, parse, isDownloaded and delete all use this path,
     * while image and font files are placed under directoryPath.
     */
    private String filePath;
    /**
     * These credential fields are written only by parseSocialMedia. They stay null until the
     * matching key appears in additionalConfig.
     */
    private String socialMediaFacebookAppId;
    private String socialMediaLinkedinConsumerKey;
    private String socialMediaLinkedinConsumerSecret;
    private String socialMediaTwitterConsumerKey;
    private String socialMediaTwitterConsumerSecret;


    /**
     * Parsed collections. Each parser clears its own collection before refilling it, so a section
     * present in a new config replaces the old contents. A section missing from a new config
     * leaves the previous contents in place.
     */
    private List<WebsiteButton> websiteButtons = new ArrayList<>();
    private HashMap<String, DynamicImage> images = new HashMap<>();
    private HashMap<String, String> colorsList = new HashMap<>();
    private List<SupportEmail> suppportEmailList = new ArrayList<>();
    private HashMap<String, String> stringList = new HashMap<>();
    /**
     * fontsFiles maps each customFontsURIs key to its downloaded DynamicFont. fonts maps one of
     * three UI font slots to a font string taken from the fonts section.
     */
    private HashMap<String, DynamicFont> fontsFiles = new HashMap<>();
    private HashMap<String, String> fonts = new HashMap<>();

    /**
     * These are the flag values in force until additionalConfig supplies a key. Because parsing
     * only overwrites flags whose keys are present, a value set by an earlier parse survives a
     * later config that omits the key.
     */
    private Boolean isDrawerOpenedOnAppStart = false;
    private Boolean isFreeIssueBadgesShown = false;

    private Boolean isMenuVisibleOnStartupPhone = false;
    private Boolean isMenuVisibleOnStartupTablet = false;

    private Boolean hideMenuAfterIssueSelectionPhone = true;
    private Boolean hideMenuAfterIssueSelectionTablet = true;

    private Boolean hideMenuAfterGroupSelectionPhone = true;
    private Boolean hideMenuAfterGroupSelectionTablet = true;

    private Boolean openSingleIssueGroupAsIssue = true;
    private Boolean openSingleTagGroupAsIssue = false;
    private Boolean showLoginScreenOnStart = false;
    private Boolean showSplashScree = false;
    /**
     * Starts as issueList. parseAdditionalConfig stores whatever StartupType.get returns, so an
     * unrecognised startup string leaves this null.
     */
    private StartupType startupType = StartupType.issueList;
    private String defaultGroup = "";
    private String helpUrl = "";
    private String loginPageUrl = "";

    private Boolean socialMediaFacebookEnable = false;
    private Boolean socialMediaTwitterEnable = false;
    private Boolean socialMediaLinkedinEnable = false;
    private Boolean socialMediaShowComments = false;

    private Boolean underlineBreadcrumbsPhone = false;
    private Boolean underlineBreadcrumbsTablet = false;
    private Boolean closeGroupOnSecondTapTablet = false;
    private Boolean closeGroupOnSecondTapPhone = false;

    private Boolean showGroupInIssueTopBarTablet = true;
    private Boolean showGroupInIssueTopBarPhone = true;

    private Boolean showIssueThumbnailsPhone = true;
    private Boolean showIssueThumbnailsTablet = true;

    /**
     * Stays -1 until additionalConfig provides googleAnalyticsDispatchPeriod as an integer.
     */
    private int googleAnalyticsDispatchPeriod = -1;

    private Boolean defaultToPrintPageViewTablet = false;
    private Boolean defaultToPrintPageViewPhone = false;

    /**
     * Both orientations start as both. An unrecognised orientation string in the config stores the
     * null returned by OrientationType.get.
     */
    private OrientationType appOrientationPhone = OrientationType.both;
    private OrientationType appOrientationTablet = OrientationType.both;

    private String supportEmail = "";
    /**
     * True before any parse has run. Each parse sets it afresh, so it reflects only the most
     * recent attempt.
     */
    private Boolean isValid = true;
    /**
     * No parser writes this field. parseGoogleAnalytics records enablement in
     * VarsBase.googleAnalyticsEnabled instead, so this value changes only through its setter.
     */
    private Boolean googleAnalyticsEnabled = false;
    private String googleAnalyticsID = "";
    private Boolean pushNotificationEnabled = false;
    private String pushNotificationID = "";
    private String androidBillingPublicKey = "";
    private Boolean takeGroupColorFromCMS = false;
    private Boolean hideSearchButton = false;

    private Boolean loginExists = false;
    private Boolean enableListViewOnPrintPage = false;
    private Boolean enableMultimediaOnListView = false;
    /**
     * Holds whatever integer getInt returns for commentsCountOnListView. It is 0 when the key has
     * never been seen.
     */
    private int commentsCountOnListView = 0;
    private Boolean enableGalleryOnListView = false;
    private Boolean enableShareOnListView = false;

    private Boolean showPathHeaderPhone = true;
    private Boolean showPathHeaderTablet = true;
    private Boolean defaultGroupExpandable = true;
    private Boolean showOriginalIssueButtonInHeader = true;
    private Boolean alwaysShowDefaultGroup = false;
    private Boolean showTags = true;
    private Boolean blockSwipeOnFirstTemplatePage = false;

    /**
     * Derives the config path by plain concatenation. For example, a directoryPath of
     * "/files/cfg/" yields "/files/cfg/config.json", while "/files/cfg" would yield
     * "/files/cfgconfig.json".
     */
    public DynamicConfigFile(String directoryPath) {
        this.directoryPath = directoryPath;
        filePath = directoryPath + "config.json";
    }

    /**
     * The entry point for refreshing the config. When the network is up it fetches and then parses
     * asynchronously; otherwise it parses synchronously from the cached file. The return gives no
     * sign of which path ran, so callers have to read isValid or the getters afterwards, once
     * parsing has had a chance to run.
     */
    public void download() {
        if (ReaderLibApplicationBase.getInstance().isNetworkAvailable()) {

            // Wiping before the fetch deletes the old config file and the image and font files on
            // disk, and empties every parsed collection. Until the new download completes and
            // parses, the getters therefore return empty collections, while the flag fields keep
            // their old values.
            if (this.isDownloaded()) {
                clearEverything();
            }

            File f;
            f = new File(this.directoryPath);
            // mkdir returns false both when the folder already exists and when it cannot be
            // created, and it does not create missing parents. isDirectory tells these apart, so
            // the download is skipped only when the folder is absent and could not be made.
            if (!f.mkdir() && !f.isDirectory()) {
                Log.e(TAG, "Path not exist directoryL " + this.directoryPath + " get files directory: " +
                        ReaderLibApplicationBase.getInstance().getBaseContext().getFilesDir());
            } else {
                Log.e(TAG, "Download file path exist!!");
                // The fetch writes to filePath off the main thread. parse runs afterwards from
                // onPostExecute, but only when the fetch reports success. After a failed fetch
                // nothing is parsed, and the old file was already removed above.
                new GetConfigAsyncTask().execute(new String[]{this.filePath});
            }
        } else {
            // Offline, the cached file is parsed as is, without clearing first. Each section
            // parser still empties its own collection before refilling it.
            if (this.isDownloaded()) {
                parse();
            }
        }
    }

    /**
     * Deletes the config file first, then empties every collection. For images and font files, the
     * files on disk are also deleted before their maps are cleared. Flag fields and the social
     * media credentials are not reset here.
     */
    public void clearEverything() {
        this.delete();
        clearColorList();
        clearStrings();
        clearImages();
        clearFonts();
        clearFontsFiles();
        clearSupportEmailList();
    }

    /**
     * Reads filePath and dispatches each known top-level section to its parser. Section parsers
     * catch most of their own errors, so a malformed value inside a section usually costs only
     * that value or that section and leaves isValid true.
     */
    private void parse() {
        try {
            // The reader throws IOException if the file is missing or unreadable. That exception
            // is caught below and marks the config invalid without touching any existing state.
            String configContent = getLocalFileContentString(this.getFilePath());
            JSONObject config = new JSONObject(configContent);

            // additionalConfig is handled first, so global switches and push and billing set-up
            // happen before the assets. getJSONObject throws if a section holds something other
            // than an object. That exception escapes to the catch below, which skips every later
            // section and sets isValid to false.
            if (config.has(ADDITIONAL_CONFIG)) {
                parseAdditionalConfig(config.getJSONObject(ADDITIONAL_CONFIG));
            }
            if (config.has(IMAGES)) {
                parseImages(config.getJSONObject(IMAGES));
            }
            if (config.has(COLORS)) {
                parseColors(config.getJSONObject(COLORS));
            }
            if (config.has(STRINGS)) {
                parseStrings(config.getJSONObject(STRINGS));
            }
            if (config.has(CUSTOM_FONTS_URIS)) {
                parseURIFonts(config.getJSONObject(CUSTOM_FONTS_URIS));
            }
            if (config.has(FONTS)) {
                parseFonts(config.getJSONObject(FONTS));
            }
            // Reached only when reading, top-level JSON and every getJSONObject call succeeded.
            // This holds even if individual entries inside the sections were dropped.
            isValid = true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
            isValid = false;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
            isValid = false;
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
            isValid = false;
        }
    }

    /**
     * Replaces the support contact list with one SupportEmail per array element. A missing label
     * or email becomes an empty string, so an element like {"email":"x"} yields label "" and email
     * "x".
     */
    private void parseSupportEmail(JSONArray emails) {
        if (emails != null) {
            clearSupportEmailList();
            try {

                // The try wraps the whole loop. An element that is not an object, or whose label
                // or email cannot be read, throws and ends the loop, keeping only the entries
                // added before it.
                for (int i = 0; i < emails.length(); i++) {
                    JSONObject object = emails.getJSONObject(i);

                    String label = "";
                    String email = "";

                    if (object.has("label")) {
                        label = object.getString("label");
                    }

                    if (object.has("email")) {
                        email = object.getString("email");
                    }

                    suppportEmailList.add(new SupportEmail(label, email));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills up to three font slots: toolbarBreadcrumbTextFont, leftSideMenuGroupText and
     * leftSideMenuItemText. The map is cleared first, so slots missing from the new config
     * disappear.
     */
    private void parseFonts(JSONObject fonts) {
        try {
            if (fonts != null) {
                getFonts().clear();
                // When an android sub-object exists, its value wins for each slot, and the
                // top-level value is used only for slots the sub-object lacks. For example, with
                // android holding only leftSideMenuItemText and the top level holding all three,
                // the item slot comes from android and the other two from the top level.
                if (fonts.has(ANDROID_PLATFORM)) {
                    JSONObject fontsAndroid = fonts.getJSONObject(ANDROID_PLATFORM);
                    if (fontsAndroid.has("toolbarBreadcrumbTextFont")) {
                        getFonts().put("toolbarBreadcrumbTextFont", fontsAndroid.getString("toolbarBreadcrumbTextFont"));
                    } else if (fonts.has("toolbarBreadcrumbTextFont")) {
                        getFonts().put("toolbarBreadcrumbTextFont", fonts.getString("toolbarBreadcrumbTextFont"));
                    }

                    if (fontsAndroid.has("leftSideMenuGroupText")) {
                        getFonts().put("leftSideMenuGroupText", fontsAndroid.getString("leftSideMenuGroupText"));
                    } else if (fonts.has("leftSideMenuGroupText")) {
                        getFonts().put("leftSideMenuGroupText", fonts.getString("leftSideMenuGroupText"));
                    }

                    if (fontsAndroid.has("leftSideMenuItemText")) {
                        getFonts().put("leftSideMenuItemText", fontsAndroid.getString("leftSideMenuItemText"));
                    } else if (fonts.has("leftSideMenuItemText")) {
                        getFonts().put("leftSideMenuItemText", fonts.getString("leftSideMenuItemText"));
                    }

                } else {
                    if (fonts.has("toolbarBreadcrumbTextFont")) {
                        getFonts().put("toolbarBreadcrumbTextFont", fonts.getString("toolbarBreadcrumbTextFont"));
                    }
                    if (fonts.has("leftSideMenuGroupText")) {
                        getFonts().put("leftSideMenuGroupText", fonts.getString("leftSideMenuGroupText"));
                    }
                    if (fonts.has("leftSideMenuItemText")) {
                        getFonts().put("leftSideMenuItemText", fonts.getString("leftSideMenuItemText"));
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Creates a DynamicFont for every customFontsURIs entry whose value is a non-empty, valid URL.
     * Entries that fail these checks are skipped quietly, and errors on one key are logged without
     * stopping the others.
     */
    private void parseURIFonts(JSONObject fontsUri) {
        if (fontsUri != null) {
            // This only empties the map; it does not call delete on the previous DynamicFont
            // objects the way clearFontsFiles does.
            getFontsFiles().clear();
            Iterator<String> iterator = fontsUri.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    String value = fontsUri.getString(key);

                    if (!TextUtils.isEmpty(value)) {
                        if (URLUtil.isValidUrl(value)) {
                            getFontsFiles().put(key, new DynamicFont(this.getDirectoryPath(), key, value));
                            // The download starts as soon as the entry is stored, under
                            // directoryPath, using the config key as the font's key.
                            getFontsFiles().get(key).download();
                        }
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                }
            }

        }
    }

    /**
     * Copies every string entry into stringList after clearing it. Keys whose value is empty are
     * not stored at all, so a lookup for such a key finds no entry rather than an empty string.
     */
    private void parseStrings(JSONObject strings) {
        if (strings != null) {
            getStringList().clear();
            Iterator<String> iterator = strings.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    String value = strings.getString(key);
                    if (!TextUtils.isEmpty(value)) {
                        getStringList().put(key, value);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                }
            }
        }
    }


    /**
     * Applies each flag or value whose key is present through its setter. Keys that are absent
     * leave the current field unchanged.
     */
    private void parseAdditionalConfig(JSONObject additionalConfig) {
        if (additionalConfig != null) {
            // One try covers every key in turn. A value of the wrong type, such as a non-boolean
            // where getBoolean is used, throws and skips every key after it, including the four
            // helper parsers at the end. The keys before it keep their new values.
            try {

                if (additionalConfig.has(WEBSITE_BUTTONS)) {
                    parseWebsiteButtons(additionalConfig.getJSONArray(WEBSITE_BUTTONS));
                }

                if (additionalConfig.has(IS_DRAWER_OPENED_ON_APPLICATION_START)) {
                    setIsDrawerOpenedOnAppStart(additionalConfig.getBoolean(IS_DRAWER_OPENED_ON_APPLICATION_START));
                }

                if (additionalConfig.has(IS_FREE_ISSUE_BADGES_SHOWN)) {
                    setIsFreeIssueBadgesShown(additionalConfig.getBoolean(IS_FREE_ISSUE_BADGES_SHOWN));
                }

                if (additionalConfig.has(MENU_VISIBLE_ON_STARTUP_PHONE)) {
                    setIsMenuVisibleOnStartupPhone(additionalConfig.getBoolean(MENU_VISIBLE_ON_STARTUP_PHONE));
                }

                if (additionalConfig.has(MENU_VISIBLE_ON_STARTUP_TABLET)) {
                    setIsMenuVisibleOnStartupTablet(additionalConfig.getBoolean(MENU_VISIBLE_ON_STARTUP_TABLET));
                }

                if (additionalConfig.has(HIDE_MENU_AFTER_ISSUES_SELECTION_PHONE)) {
                    setHideMenuAfterIssueSelectionPhone(additionalConfig.getBoolean(HIDE_MENU_AFTER_ISSUES_SELECTION_PHONE));
                }

                if (additionalConfig.has(HIDE_MENU_AFTER_ISSUE_SELECTION_TABLET)) {
                    setHideMenuAfterIssueSelectionTablet(additionalConfig.getBoolean(HIDE_MENU_AFTER_ISSUE_SELECTION_TABLET));
                }

                if (additionalConfig.has(HIDE_MENU_AFTER_GROUP_SELECTION_PHONE)) {
                    setHideMenuAfterGroupSelectionPhone(additionalConfig.getBoolean(HIDE_MENU_AFTER_GROUP_SELECTION_PHONE));
                }

                if (additionalConfig.has(HIDE_MENU_AFTER_GROUP_SELECTION_TABLET)) {
                    setHideMenuAfterGroupSelectionTablet(additionalConfig.getBoolean(HIDE_MENU_AFTER_GROUP_SELECTION_TABLET));
                }

                if (additionalConfig.has(OPEN_SINGLE_ISSUE_GROUP_AS_ISSUE)) {
                    setOpenSingleIssueGroupAsIssue(additionalConfig.getBoolean(OPEN_SINGLE_ISSUE_GROUP_AS_ISSUE));
                }

                if (additionalConfig.has(STARTUP)) {
                    // StartupType.get matches case-insensitively. For example, "IssueList" becomes
                    // issueList, while an unknown or empty string stores null.
                    setStartupType(StartupType.get(additionalConfig.getString(STARTUP)));
                }

                if (additionalConfig.has(SUPPORT_EMAIL)) {
                    setSupportEmail(additionalConfig.getString(SUPPORT_EMAIL));
                }

                if (additionalConfig.has(HELP_URL)) {
                    setHelpUrl(additionalConfig.getString(HELP_URL));
                }

                if (additionalConfig.has(APP_ORIENTATION_PHONE)) {
                    // OrientationType.get returns null for an unknown or empty string, and that
                    // null is stored as the orientation, replacing the both default.
                    setAppOrientationPhone(OrientationType.get(additionalConfig.getString(APP_ORIENTATION_PHONE)));
                }

                if (additionalConfig.has(APP_ORIENTATION_TABLET)) {
                    setAppOrientationTablet(OrientationType.get(additionalConfig.getString(APP_ORIENTATION_TABLET)));
                }

                if (additionalConfig.has(SHOW_LOGIN_SCREEN_ON_START)) {
                    setShowLoginScreenOnStart(additionalConfig.getBoolean(SHOW_LOGIN_SCREEN_ON_START));
                }

                if (additionalConfig.has(SHOW_GROUP_IN_ISSUE_TOP_BAR_PHONE)) {
                    setShowGroupInIssueTopBarPhone(additionalConfig.getBoolean(SHOW_GROUP_IN_ISSUE_TOP_BAR_PHONE));
                }

                if (additionalConfig.has(SHOW_GROUP_IN_ISSUE_TOP_BAR_TABLET)) {
                    setShowGroupInIssueTopBarTablet(additionalConfig.getBoolean(SHOW_GROUP_IN_ISSUE_TOP_BAR_TABLET));
                }

                if (additionalConfig.has(UNDERLINE_BREADCRUMBS_PHONE)) {
                    setUnderlineBreadcrumbsPhone(additionalConfig.getBoolean(UNDERLINE_BREADCRUMBS_PHONE));
                }

                if (additionalConfig.has(UNDERLINE_BREADCRUMBS_TABLET)) {
                    setUnderlineBreadcrumbsTablet(additionalConfig.getBoolean(UNDERLINE_BREADCRUMBS_TABLET));
                }

                if (additionalConfig.has(CLOSE_GROUP_ON_SECOND_TAP_PHONE)) {
                    setCloseGroupOnSecondTapPhone(additionalConfig.getBoolean(CLOSE_GROUP_ON_SECOND_TAP_PHONE));
                }

                if (additionalConfig.has(CLOSE_GROUP_ON_SECOND_TAP_TABLET)) {
                    setCloseGroupOnSecondTapTablet(additionalConfig.getBoolean(CLOSE_GROUP_ON_SECOND_TAP_TABLET));
                }

                if (additionalConfig.has(SHOW_ISSUE_THUMBNAILS_PHONE)) {
                    setShowIssueThumbnailsPhone(additionalConfig.getBoolean(SHOW_ISSUE_THUMBNAILS_PHONE));
                }

                if (additionalConfig.has(SHOW_ISSUE_THUMBNAILS_TABLET)) {
                    setShowIssueThumbnailsTablet(additionalConfig.getBoolean(SHOW_ISSUE_THUMBNAILS_TABLET));
                }

                if (additionalConfig.has(GOOGLE_ANALYTICS_DISPATCH_PERIOD)) {
                    // getInt yields a primitive int that is boxed to Integer when passed to the
                    // Object parameter. The instanceof check in the setter therefore always passes
                    // on this path.
                    setGoogleAnalyticsDispatchPeriod(additionalConfig.getInt(GOOGLE_ANALYTICS_DISPATCH_PERIOD));
                }

                if (additionalConfig.has(DEFAULT_TO_PRINTPAGE_VIEW_PHONE)) {
                    setDefaultToPrintPageViewPhone(additionalConfig.getBoolean(DEFAULT_TO_PRINTPAGE_VIEW_PHONE));
                }

                if (additionalConfig.has(DEFAULT_TO_PRINTPAGE_VIEW_TABLET)) {
                    setDefaultToPrintPageViewTablet(additionalConfig.getBoolean(DEFAULT_TO_PRINTPAGE_VIEW_TABLET));
                }

                // Support contacts arrive as an array under this literal key. parseSupportEmail
                // replaces the list only when the key is present.
                if (additionalConfig.has("supportConfigOptions")) {
                    parseSupportEmail(additionalConfig.getJSONArray("supportConfigOptions"));
                }

                if (additionalConfig.has(LOGIN_PAGE_URL)) {
                    setLoginPageUrl(additionalConfig.getString(LOGIN_PAGE_URL));
                }

                if (additionalConfig.has(LEFT_SIDE_USE_CMS_GROUP_COLOURS)) {
                    setTakeGroupColorFromCMS(additionalConfig.getBoolean(LEFT_SIDE_USE_CMS_GROUP_COLOURS));
                }

                if (additionalConfig.has(HIDE_SEARCH_BUTTON)) {
                    setHideSearchButton(additionalConfig.getBoolean(HIDE_SEARCH_BUTTON));
                }

                if (additionalConfig.has(LOGIN_EXISTS)) {
                    setLoginExists(additionalConfig.getBoolean(LOGIN_EXISTS));
                }

                if (additionalConfig.has(ENABLE_LIST_VIEW_ON_PRINT_PAGE)) {
                    setEnableListViewOnPrintPage(additionalConfig.getBoolean(ENABLE_LIST_VIEW_ON_PRINT_PAGE));
                }

                if (additionalConfig.has(ENABLE_MULTIMEDIA_ON_LIST_VIEW)) {
                    setEnableMultimediaOnListView(additionalConfig.getBoolean(ENABLE_MULTIMEDIA_ON_LIST_VIEW));
                }

                if (additionalConfig.has(COMMENTS_COUNT_ON_LIST_VIEW)) {
                    // The count comes from getInt, so a non-numeric value throws here and skips
                    // every key after this one.
                    setCommentsCountOnListView(additionalConfig.getInt(COMMENTS_COUNT_ON_LIST_VIEW));
                }

                if (additionalConfig.has(ENABLE_GALLERY_ON_LIST_VIEW)) {
                    setEnableGalleryOnListView(additionalConfig.getBoolean(ENABLE_GALLERY_ON_LIST_VIEW));
                }

                if (additionalConfig.has(ENABLE_SHARE_ON_LIST_VIEW)) {
                    setEnableShareOnListView(additionalConfig.getBoolean(ENABLE_SHARE_ON_LIST_VIEW));
                }

                if (additionalConfig.has(SHOW_PATH_HEADER_PHONE)) {
                    setShowPathHeaderPhone(additionalConfig.getBoolean(SHOW_PATH_HEADER_PHONE));
                }

                if (additionalConfig.has(SHOW_PATH_HEADER_TABLET)) {
                    setShowPathHeaderTablet(additionalConfig.getBoolean(SHOW_PATH_HEADER_TABLET));
                }

                if (additionalConfig.has(DEFAULT_GROUP_EXPANDABLE)) {
                    setDefaultGroupExpandable(additionalConfig.getBoolean(DEFAULT_GROUP_EXPANDABLE));
                }

                if (additionalConfig.has(SHOW_ORIGINAL_ISSUE_BUTTON_IN_HEADER)) {
                    setShowOriginalIssueButtonInHeader(additionalConfig.getBoolean(SHOW_ORIGINAL_ISSUE_BUTTON_IN_HEADER));
                }

                if (additionalConfig.has(ALWAYS_SHOW_DEFAULT_GROUP)) {
                    setAlwaysShowDefaultGroup(additionalConfig.getBoolean(ALWAYS_SHOW_DEFAULT_GROUP));
                }

                if (additionalConfig.has(SHOW_TAGS)) {
                    setShowTags(additionalConfig.getBoolean(SHOW_TAGS));
                }

                if (additionalConfig.has(BLOCK_SWIPE_ON_FIRST_TEMPLATE_PAGE)) {
                    setBlockSwipeOnFirstTemplatePage(additionalConfig.getBoolean(BLOCK_SWIPE_ON_FIRST_TEMPLATE_PAGE));
                }
                if (additionalConfig.has(OPEN_SINGLE_TAG_GROUP_AS_ISSUE)) {
                    setOpenSingleTagGroupAsIssue(additionalConfig.getBoolean(OPEN_SINGLE_TAG_GROUP_AS_ISSUE));
                }


                // These helpers run last and only if every earlier key parsed without throwing.
                // parseSocialMedia can throw JSONException, which lands in the catch below.
                parseGoogleAnalytics(additionalConfig);
                parsePushNotification(additionalConfig);
                parseBilling(additionalConfig);
                parseSocialMedia(additionalConfig);
            } catch (JSONException e) {
                Log.e(TAG, "Error: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Uses a non-empty googleAnalyticsID to switch analytics on globally, copying the ID into
     * VarsBase. A missing or empty ID switches the global flag off, but leaves this instance's
     * stored ID as it was.
     */
    private void parseGoogleAnalytics(JSONObject additionalConfig) {
        try {
            if (additionalConfig.has(GOOGLE_ANALYTICS_ID)
                    && !TextUtils.isEmpty(additionalConfig.getString(GOOGLE_ANALYTICS_ID))) {
                setGoogleAnalyticsID(additionalConfig.getString(GOOGLE_ANALYTICS_ID));
                VarsBase.googleAnalyticsEnabled = true;
                VarsBase.googleAnalyticsID = getGoogleAnalyticsID();
            } else {
                VarsBase.googleAnalyticsEnabled = false;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * A non-empty pushNotificationID becomes the global sender, sets VarsBase.GCM_ENABLED and asks
     * the application to start push set-up. Otherwise only the global flag is turned off.
     */
    private void parsePushNotification(JSONObject additionalConfig) {
        try {
            if (additionalConfig.has(PUSH_NOTIFICATION_ID)
                    && !TextUtils.isEmpty(additionalConfig.getString(PUSH_NOTIFICATION_ID))) {
                setPushNotificationID(additionalConfig.getString(PUSH_NOTIFICATION_ID));
                VarsBase.GCM_ENABLED = true;
                VarsBase.GCM_SENDER = getPushNotificationID();
                // Called on every parse that has an ID, including a re-parse of the same file, so
                // whatever set-up the application performs runs each time.
                ReaderLibApplicationBase.getInstance().initPushNotification();
            } else {
                VarsBase.GCM_ENABLED = false;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Stores the billing key whenever the key is present, even if it is empty. Billing is switched
     * on only for a non-empty value. An absent or empty key leaves VarsBase.isInAppBillingEnabled
     * and the products manager untouched.
     */
    private void parseBilling(JSONObject additionalConfig) {
        try {
            if (additionalConfig.has(ANDROID_BILLING_PUBLIC_KEY)) {
                setAndroidBillingPublicKey(additionalConfig.getString(ANDROID_BILLING_PUBLIC_KEY));
                if (!TextUtils.isEmpty(getAndroidBillingPublicKey())) {
                    VarsBase.isInAppBillingEnabled = true;
                    // The application holds a single ProductsManager. The first enabling parse
                    // creates it, and later parses re-run initBilling on the existing one instead
                    // of building a second.
                    if (ReaderLibApplicationBase.getInstance().productsManager == null) {
                        ReaderLibApplicationBase.getInstance().productsManager = new ProductsManager(ReaderLibApplicationBase.getInstance());
                    } else {
                        ReaderLibApplicationBase.getInstance().productsManager.initBilling();
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Turns on each social network only when its credentials are present. It never sets any of
     * these flags back to false, so a network enabled by an earlier parse stays enabled even if a
     * later config drops its keys.
     */
    private void parseSocialMedia(JSONObject additionalConfig) throws JSONException {
        // Local markers recording whether a LinkedIn or Twitter key or secret was seen in this
        // parse. Each network is enabled only when both of its values were found.
        Boolean LICK = false;
        Boolean LICS = false;
        Boolean TCK = false;
        Boolean TCS = false;

        if (additionalConfig.has(SOCIAL_MEDIA_FACEBOOK_APP_ID)) {
            setSocialMediaFacebookAppId(additionalConfig.getString(SOCIAL_MEDIA_FACEBOOK_APP_ID));
            // The Facebook flag depends only on the key being present, so an empty app ID still
            // enables it.
            setSocialMediaFacebookEnable(true);
        }

        if (additionalConfig.has(SOCIAL_MEDIA_LINKEDIN_CONSUMER_KEY)) {
            setSocialMediaLinkedinConsumerKey(additionalConfig.getString(SOCIAL_MEDIA_LINKEDIN_CONSUMER_KEY));
            LICK = true;
        }

        if (additionalConfig.has(SOCIAL_MEDIA_LINKEDIN_CONSUMER_SECRET)) {
            setSocialMediaLinkedinConsumerSecret(additionalConfig.getString(SOCIAL_MEDIA_LINKEDIN_CONSUMER_SECRET));
            LICS = true;
        }

        // Both LinkedIn values are needed. For example, a config with only
        // socialMediaLinkedInConsumerKey stores that key but leaves LinkedIn disabled.
        if (LICK && LICS) {
            setSocialMediaLinkedinEnable(true);
        }

        if (additionalConfig.has(SOCIAL_MEDIA_TWITTER_CONSUMER_KEY)) {
            setSocialMediaTwitterConsumerKey(additionalConfig.getString(SOCIAL_MEDIA_TWITTER_CONSUMER_KEY));
            TCK = true;
        }

        if (additionalConfig.has(SOCIAL_MEDIA_TWITTER_CONSUMER_SECRET)) {
            setSocialMediaTwitterConsumerSecret(additionalConfig.getString(SOCIAL_MEDIA_TWITTER_CONSUMER_SECRET));
            TCS = true;
        }

        if (TCK && TCS) {
            setSocialMediaTwitterEnable(true);
        }

        if (additionalConfig.has(SOCIAL_MEDIA_SHOW_COMMENTS)) {
            setSocialMediaShowComments(additionalConfig.getBoolean(SOCIAL_MEDIA_SHOW_COMMENTS));
        }

    }

    /**
     * Keeps only color entries that are non-empty and accepted by HexColorValidator. Entries that
     * fail the check are dropped without logging, and colorsList is cleared first, so rejected
     * keys are simply absent.
     */
    private void parseColors(JSONObject colors) {
        if (colors != null) {
            HexColorValidator hexColorValidator = new HexColorValidator();
            colorsList.clear();
            Iterator<String> iterator = colors.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    String value = colors.getString(key);
                    if (!TextUtils.isEmpty(value)) {
                        if (hexColorValidator.validate(value)) {
                            // Reads the same entry as value above, so the stored color is the
                            // string that passed validation.
                            colorsList.put(key, colors.getString(key));
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Mirrors parseURIFonts for images: the map is cleared, then each non-empty, valid URL gets a
     * DynamicImage under directoryPath, and its download starts immediately. The previous
     * DynamicImage objects are only dropped from the map; delete is not called on them here.
     */
    private void parseImages(JSONObject images) {
        if (images != null) {
            this.getImages().clear();
            Iterator<String> iterator = images.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    String value = images.getString(key);
                    if (!TextUtils.isEmpty(value)) {
                        if (URLUtil.isValidUrl(value)) {
                            this.getImages().put(key, new DynamicImage(this.getDirectoryPath(), key, value));
                            this.getImages().get(key).download();
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Rebuilds the button list from the array in order. Errors are caught per element, so one bad
     * button is skipped while the others are still added.
     */
    private void parseWebsiteButtons(JSONArray websiteButtons) {
        if (websiteButtons != null) {
            this.getWebsiteButtons().clear();
            for (int i = 0; i < websiteButtons.length(); i++) {
                try {
                    WebsiteButton btn = new WebsiteButton();
                    // title, image, url and labelColor are all required, because getString throws
                    // when a key is missing. A button lacking any of them is discarded before it
                    // is added, even if some setters already ran.
                    btn.setTitle(websiteButtons.getJSONObject(i).getString(TITLE));
                    btn.setImage(websiteButtons.getJSONObject(i).getString(IMAGE));
                    btn.setUrl(websiteButtons.getJSONObject(i).getString(URL));
                    btn.setLabelColor(websiteButtons.getJSONObject(i).getString(LABEL_COLOR));
                    this.getWebsiteButtons().add(btn);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error: " + e.getMessage());
                }
            }
        }
    }


    /**
     * Returns the whole file as one string, read with FileReader's platform default charset.
     * readLine drops line terminators, so the lines are joined with nothing between them; for JSON
     * this is harmless, since string values cannot contain raw line breaks.
     */
    public String getLocalFileContentString(String filePath) throws IOException {
        File f;
        f = new File(filePath);

        StringBuilder sb = new StringBuilder();
        // Opening happens before the try, so a missing file throws FileNotFoundException straight
        // to the caller. parse treats that as an invalid config.
        FileReader file = new FileReader(f);
        BufferedReader input = new BufferedReader(file);

        try {
            String line = null;

            while ((line = input.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error get_local_file_content_string: " + e.getMessage());
        } finally {
            // Both readers are closed on every path. Closing the BufferedReader also closes the
            // FileReader it wraps, so the second close acts on an already closed stream.
            file.close();
            input.close();
        }

        return sb.toString();
    }

    /**
     * Meaningful only after parse has run. Before that it keeps its initial true, even when no
     * file exists.
     */
    public Boolean isValid() {
        return isValid;
    }


    /**
     * Returns the live map, not a copy. Changes made by callers act directly on this object's
     * state, and parseImages and clearImages operate on whatever map is current.
     */
    public HashMap<String, DynamicImage> getImages() {
        return images;
    }

    public HashMap<String, DynamicFont> getFontsFiles() {
        return fontsFiles;
    }

    /**
     * Replaces the whole map. Later parses and clearImages clear and delete from the new map, not
     * from the one it replaced.
     */
    public void setImages(HashMap<String, DynamicImage> images) {
        this.images = images;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Checks only that the file exists. A file that exists but is empty or invalid still counts as
     * downloaded.
     */
    public boolean isDownloaded() {
        File f = new File(this.filePath);
        return f.exists();
    }

    /**
     * Renames the config to a sibling ending in "toDelete" and removes that file. The direct
     * delete of the original path covers the case where the rename did not happen, and none of the
     * boolean results is checked.
     */
    public void delete() {
        File f = new File(this.filePath);
        if (f.exists()) {
            File fToDelete = new File(this.filePath + "toDelete");
            f.renameTo(fToDelete);
            f.delete();
            fToDelete.delete();
        }
    }

    /**
     * Changing the folder does not recompute filePath. Afterwards new images and fonts go to the
     * new folder while the config file path stays as before.
     */
    public void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    /**
     * Sets the config location independently of directoryPath. download and parse use this value,
     * but the folder that download creates is still directoryPath.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setWebsiteButtons(List<WebsiteButton> websiteButtons) {
        this.websiteButtons = websiteButtons;
    }

    public Boolean getIsDrawerOpenedOnAppStart() {
        return isDrawerOpenedOnAppStart;
    }

    public void setIsDrawerOpenedOnAppStart(Boolean isDrawerOpenedOnAppStart) {
        this.isDrawerOpenedOnAppStart = isDrawerOpenedOnAppStart;
    }

    public Boolean getIsFreeIssueBadgesShown() {
        return isFreeIssueBadgesShown;
    }

    public void setIsFreeIssueBadgesShown(Boolean isFreeIssueBadgesShown) {
        this.isFreeIssueBadgesShown = isFreeIssueBadgesShown;
    }


    public List<WebsiteButton> getWebsiteButtons() {
        return websiteButtons;
    }

    public Boolean getIsMenuVisibleOnStartupPhone() {
        return isMenuVisibleOnStartupPhone;
    }

    public void setIsMenuVisibleOnStartupPhone(Boolean isMenuVisibleOnStartupPhone) {
        this.isMenuVisibleOnStartupPhone = isMenuVisibleOnStartupPhone;
    }

    public Boolean getIsMenuVisibleOnStartupTablet() {
        return isMenuVisibleOnStartupTablet;
    }

    public void setIsMenuVisibleOnStartupTablet(Boolean isMenuVisibleOnStartupTablet) {
        this.isMenuVisibleOnStartupTablet = isMenuVisibleOnStartupTablet;
    }

    public Boolean getHideMenuAfterIssueSelectionPhone() {
        return hideMenuAfterIssueSelectionPhone;
    }

    public void setHideMenuAfterIssueSelectionPhone(Boolean hideMenuAfterIssueSelectionPhone) {
        this.hideMenuAfterIssueSelectionPhone = hideMenuAfterIssueSelectionPhone;
    }

    public Boolean getHideMenuAfterIssueSelectionTablet() {
        return hideMenuAfterIssueSelectionTablet;
    }

    public void setHideMenuAfterIssueSelectionTablet(Boolean hideMenuAfterIssueSelectionTablet) {
        this.hideMenuAfterIssueSelectionTablet = hideMenuAfterIssueSelectionTablet;
    }

    public Boolean getHideMenuAfterGroupSelectionTablet() {
        return hideMenuAfterGroupSelectionTablet;
    }

    public void setHideMenuAfterGroupSelectionTablet(Boolean hideMenuAfterGroupSelectionTablet) {
        this.hideMenuAfterGroupSelectionTablet = hideMenuAfterGroupSelectionTablet;
    }

    public Boolean getHideMenuAfterGroupSelectionPhone() {
        return hideMenuAfterGroupSelectionPhone;
    }

    public void setHideMenuAfterGroupSelectionPhone(Boolean hideMenuAfterGroupSelectionPhone) {
        this.hideMenuAfterGroupSelectionPhone = hideMenuAfterGroupSelectionPhone;
    }

    public String getSocialMediaFacebookAppId() {
        return socialMediaFacebookAppId;
    }

    public void setSocialMediaFacebookAppId(String socialMediaFacebookAppId) {
        this.socialMediaFacebookAppId = socialMediaFacebookAppId;
    }

    public String getSocialMediaLinkedinConsumerKey() {
        return socialMediaLinkedinConsumerKey;
    }

    public void setSocialMediaLinkedinConsumerKey(String socialMediaLinkedinConsumerKey) {
        this.socialMediaLinkedinConsumerKey = socialMediaLinkedinConsumerKey;
    }

    public String getSocialMediaLinkedinConsumerSecret() {
        return socialMediaLinkedinConsumerSecret;
    }

    public Boolean getAlwaysShowDefaultGroup() {
        return alwaysShowDefaultGroup;
    }

    public void setAlwaysShowDefaultGroup(Boolean alwaysShowDefaultGroup) {
        this.alwaysShowDefaultGroup = alwaysShowDefaultGroup;
    }

    public Boolean getSocialMediaShowComments() {
        return socialMediaShowComments;
    }

    public void setSocialMediaShowComments(Boolean socialMediaShowComments) {
        this.socialMediaShowComments = socialMediaShowComments;
    }

    public void setSocialMediaLinkedinConsumerSecret(String socialMediaLinkedinConsumerSecret) {
        this.socialMediaLinkedinConsumerSecret = socialMediaLinkedinConsumerSecret;
    }

    public String getSocialMediaTwitterConsumerKey() {
        return socialMediaTwitterConsumerKey;
    }

    public void setSocialMediaTwitterConsumerKey(String socialMediaTwitterConsumerKey) {
        this.socialMediaTwitterConsumerKey = socialMediaTwitterConsumerKey;
    }

    public String getSocialMediaTwitterConsumerSecret() {
        return socialMediaTwitterConsumerSecret;
    }

    public void setSocialMediaTwitterConsumerSecret(String socialMediaTwitterConsumerSecret) {
        this.socialMediaTwitterConsumerSecret = socialMediaTwitterConsumerSecret;
    }

    public Boolean getSocialMediaFacebookEnable() {
        return socialMediaFacebookEnable;
    }

    public void setSocialMediaFacebookEnable(Boolean socialMediaFacebookEnable) {
        this.socialMediaFacebookEnable = socialMediaFacebookEnable;
    }

    public Boolean getSocialMediaTwitterEnable() {
        return socialMediaTwitterEnable;
    }

    public void setSocialMediaTwitterEnable(Boolean socialMediaTwitterEnable) {
        this.socialMediaTwitterEnable = socialMediaTwitterEnable;
    }

    public Boolean getSocialMediaLinkedinEnable() {
        return socialMediaLinkedinEnable;
    }

    public void setSocialMediaLinkedinEnable(Boolean socialMediaLinkedinEnable) {
        this.socialMediaLinkedinEnable = socialMediaLinkedinEnable;
    }


    public Boolean getOpenSingleIssueGroupAsIssue() {
        return openSingleIssueGroupAsIssue;
    }

    public void setOpenSingleIssueGroupAsIssue(Boolean openSingleIssueGroupAsIssue) {
        this.openSingleIssueGroupAsIssue = openSingleIssueGroupAsIssue;
    }

    public Boolean getOpenSingleTagGroupAsIssue() {
        return openSingleTagGroupAsIssue;
    }

    public void setOpenSingleTagGroupAsIssue(Boolean openSingleTagGroupAsIssue) {
        this.openSingleTagGroupAsIssue = openSingleTagGroupAsIssue;
    }

    public int getGoogleAnalyticsDispatchPeriod() {
        return googleAnalyticsDispatchPeriod;
    }

    /**
     * Accepts any object but stores it only when it is an Integer. Any other type, including null
     * or a Double, leaves the current period unchanged.
     */
    public void setGoogleAnalyticsDispatchPeriod(Object googleAnalyticsDispatchPeriod) {
        if (googleAnalyticsDispatchPeriod instanceof Integer) {
            this.googleAnalyticsDispatchPeriod = (Integer) googleAnalyticsDispatchPeriod;
        }
    }

    public Boolean getShowIssueThumbnailsPhone() {
        return showIssueThumbnailsPhone;
    }

    public void setShowIssueThumbnailsPhone(Boolean showIssueThumbnailsPhone) {
        this.showIssueThumbnailsPhone = showIssueThumbnailsPhone;
    }

    public Boolean getShowIssueThumbnailsTablet() {
        return showIssueThumbnailsTablet;
    }

    public void setShowIssueThumbnailsTablet(Boolean showIssueThumbnailsTablet) {
        this.showIssueThumbnailsTablet = showIssueThumbnailsTablet;
    }

    public Boolean getCloseGroupOnSecondTapTablet() {
        return closeGroupOnSecondTapTablet;
    }

    public void setCloseGroupOnSecondTapTablet(Boolean closeGroupOnSecondTapTablet) {
        this.closeGroupOnSecondTapTablet = closeGroupOnSecondTapTablet;
    }

    public Boolean getCloseGroupOnSecondTapPhone() {
        return closeGroupOnSecondTapPhone;
    }

    public void setCloseGroupOnSecondTapPhone(Boolean closeGroupOnSecondTapPhone) {
        this.closeGroupOnSecondTapPhone = closeGroupOnSecondTapPhone;
    }


    public OrientationType getAppOrientationPhone() {
        return appOrientationPhone;
    }

    public void setAppOrientationPhone(OrientationType appOrientationPhone) {
        this.appOrientationPhone = appOrientationPhone;
    }

    public OrientationType getAppOrientationTablet() {
        return appOrientationTablet;
    }

    public void setAppOrientationTablet(OrientationType appOrientationTablet) {
        this.appOrientationTablet = appOrientationTablet;
    }

    public Boolean getShowLoginScreenOnStart() {
        return showLoginScreenOnStart;
    }

    public void setShowLoginScreenOnStart(Boolean showLoginScreenOnStart) {
        this.showLoginScreenOnStart = showLoginScreenOnStart;
    }

    public Boolean getDefaultToPrintPageViewTablet() {
        return defaultToPrintPageViewTablet;
    }

    public void setDefaultToPrintPageViewTablet(Boolean defaultToPrintPageViewTablet) {
        this.defaultToPrintPageViewTablet = defaultToPrintPageViewTablet;
    }

    public Boolean getDefaultToPrintPageViewPhone() {
        return defaultToPrintPageViewPhone;
    }

    public void setDefaultToPrintPageViewPhone(Boolean defaultToPrintPageViewPhone) {
        this.defaultToPrintPageViewPhone = defaultToPrintPageViewPhone;
    }

    public Boolean getUnderlineBreadcrumbsPhone() {
        return underlineBreadcrumbsPhone;
    }

    public void setUnderlineBreadcrumbsPhone(Boolean underlineBreadcrumbsPhone) {
        this.underlineBreadcrumbsPhone = underlineBreadcrumbsPhone;
    }

    public Boolean getUnderlineBreadcrumbsTablet() {
        return underlineBreadcrumbsTablet;
    }

    public void setUnderlineBreadcrumbsTablet(Boolean underlineBreadcrumbsTablet) {
        this.underlineBreadcrumbsTablet = underlineBreadcrumbsTablet;
    }

    public Boolean getShowGroupInIssueTopBarTablet() {
        return showGroupInIssueTopBarTablet;
    }

    public void setShowGroupInIssueTopBarTablet(Boolean showGroupInIssueTopBarTablet) {
        this.showGroupInIssueTopBarTablet = showGroupInIssueTopBarTablet;
    }

    public Boolean getShowGroupInIssueTopBarPhone() {
        return showGroupInIssueTopBarPhone;
    }

    public void setShowGroupInIssueTopBarPhone(Boolean showGroupInIssueTopBarPhone) {
        this.showGroupInIssueTopBarPhone = showGroupInIssueTopBarPhone;
    }

    public Boolean getBlockSwipeOnFirstTemplatePage() {
        return blockSwipeOnFirstTemplatePage;
    }

    public void setBlockSwipeOnFirstTemplatePage(Boolean blockSwipeOnFirstTemplatePage) {
        this.blockSwipeOnFirstTemplatePage = blockSwipeOnFirstTemplatePage;
    }

    public Boolean getEnableMultimediaOnListView() {
        return enableMultimediaOnListView;
    }

    public void setEnableMultimediaOnListView(Boolean enableMultimediaOnListView) {
        this.enableMultimediaOnListView = enableMultimediaOnListView;
    }

    public Boolean getShowTags() {
        return showTags;
    }

    public void setShowTags(Boolean showTags) {
        this.showTags = showTags;
    }

    public Boolean getShowOriginalIssueButtonInHeader() {
        return showOriginalIssueButtonInHeader;
    }

    public void setShowOriginalIssueButtonInHeader(Boolean showOriginalIssueButtonInHeader) {
        this.showOriginalIssueButtonInHeader = showOriginalIssueButtonInHeader;
    }

    public int getCommentsCountOnListView() {
        return commentsCountOnListView;
    }

    public void setCommentsCountOnListView(int commentsCountOnListView) {
        this.commentsCountOnListView = commentsCountOnListView;
    }

    public Boolean getEnableGalleryOnListView() {
        return enableGalleryOnListView;
    }

    public void setEnableGalleryOnListView(Boolean enableGalleryOnListView) {
        this.enableGalleryOnListView = enableGalleryOnListView;
    }

    public Boolean getEnableShareOnListView() {
        return enableShareOnListView;
    }

    public void setEnableShareOnListView(Boolean enableShareOnListView) {
        this.enableShareOnListView = enableShareOnListView;
    }


    public Boolean getShowPathHeaderPhone() {
        return showPathHeaderPhone;
    }

    public void setShowPathHeaderPhone(Boolean showPathHeaderPhone) {
        this.showPathHeaderPhone = showPathHeaderPhone;
    }

    public Boolean getShowPathHeaderTablet() {
        return showPathHeaderTablet;
    }

    public void setShowPathHeaderTablet(Boolean showPathHeaderTablet) {
        this.showPathHeaderTablet = showPathHeaderTablet;
    }

    public Boolean getDefaultGroupExpandable() {
        return defaultGroupExpandable;
    }

    public void setDefaultGroupExpandable(Boolean defaultGroupExpandable) {
        this.defaultGroupExpandable = defaultGroupExpandable;
    }

    public String getLoginPageUrl() {
        return loginPageUrl;
    }

    public void setLoginPageUrl(String loginPageUrl) {
        this.loginPageUrl = loginPageUrl;
    }

    public String getAndroidBillingPublicKey() {
        return androidBillingPublicKey;
    }

    public void setAndroidBillingPublicKey(String androidBillingPublicKey) {
        this.androidBillingPublicKey = androidBillingPublicKey;
    }

    public String getPushNotificationID() {
        return pushNotificationID;
    }

    public void setPushNotificationID(String pushNotificationID) {
        this.pushNotificationID = pushNotificationID;
    }

    /**
     * No parser writes this field. parsePushNotification records enablement in
     * VarsBase.GCM_ENABLED instead, so this value changes only through its setter.
     */
    public Boolean getPushNotificationEnabled() {
        return pushNotificationEnabled;
    }

    public void setPushNotificationEnabled(Boolean pushNotificationEnabled) {
        this.pushNotificationEnabled = pushNotificationEnabled;
    }

    public Boolean getEnableListViewOnPrintPage() {
        return enableListViewOnPrintPage;
    }

    public void setEnableListViewOnPrintPage(Boolean enableListViewOnPrintPage) {
        this.enableListViewOnPrintPage = enableListViewOnPrintPage;
    }

    public Boolean getHideSearchButton() {
        return hideSearchButton;
    }

    public void setHideSearchButton(Boolean hideSearchButton) {
        this.hideSearchButton = hideSearchButton;
    }

    public Boolean getLoginExists() {
        return loginExists;
    }

    public void setLoginExists(Boolean loginExists) {
        this.loginExists = loginExists;
    }

    public String getGoogleAnalyticsID() {
        return googleAnalyticsID;
    }

    public void setGoogleAnalyticsID(String googleAnalyticsID) {
        this.googleAnalyticsID = googleAnalyticsID;
    }

    public Boolean getGoogleAnalyticsEnabled() {
        return googleAnalyticsEnabled;
    }

    public void setGoogleAnalyticsEnabled(Boolean googleAnalyticsEnabled) {
        this.googleAnalyticsEnabled = googleAnalyticsEnabled;
    }

    public Boolean getTakeGroupColorFromCMS() {
        return takeGroupColorFromCMS;
    }

    public void setTakeGroupColorFromCMS(Boolean takeGroupColorFromCMS) {
        this.takeGroupColorFromCMS = takeGroupColorFromCMS;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    /**
     * A non-static inner task, so it keeps a reference to its DynamicConfigFile and can call that
     * instance's parse on completion.
     */
    public class GetConfigAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Receives filePath, the single parameter download passes. The Boolean that
            // HttpConnection.getConfig returns decides whether a parse follows.
            return HttpConnection.getConfig(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread, so the parse and everything it triggers run
            // there too, including asset downloads being started and push and billing set-up. The
            // result is unboxed, and only true leads to a parse.
            if (result) {
                parse();
            }
        }

    }

    /**
     * Orientation choices, each with a numeric id. The ids are 0 for landscape, 1 for portrait and
     * 2 for both, and the int lookup below relies on them being distinct.
     */
    public enum OrientationType {
        landscape(0),
        portrait(1),
        both(2);

        private int id;

        OrientationType(int id) {
            this.id = id;
        }

        /**
         * Matches the string case-insensitively against the constant names. For example,
         * "Portrait" returns portrait, while null, an empty string or any other text returns null.
         */
        public static OrientationType get(String type) {
            if (!TextUtils.isEmpty(type)) {
                String value = type.toLowerCase();
                switch (value) {
                    case "landscape":
                        return landscape;
                    case "portrait":
                        return portrait;
                    case "both":
                        return both;
                }
            }
            return null;
        }

        /**
         * Scans the constants for a matching id. For example, 2 returns both, and an id outside 0
         * to 2 returns null.
         */
        public static OrientationType get(int id) {
            for (OrientationType type : OrientationType.values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }

    }

    public StartupType getStartupType() {
        return startupType;
    }

    /**
     * Startup screen choices, with ids 0 for issue and 1 for issueList, used by the int lookup
     * below.
     */
    public enum StartupType {
        issue(0),
        issueList(1);

        private int id;

        StartupType(int id) {
            this.id = id;
        }

        /**
         * Lower-cases the input before matching. "issueList" therefore becomes "issuelist", which
         * is why that case label is written all in lower case. Unknown or empty input returns
         * null.
         */
        public static StartupType get(String type) {
            if (!TextUtils.isEmpty(type)) {
                String value = type.toLowerCase();
                switch (value) {
                    case "issue":
                        return issue;
                    case "issuelist":
                        return issueList;
                }
            }
            return null;
        }

        /**
         * Linear search by id. For example, 1 returns issueList and 5 returns null.
         */
        public static StartupType get(int id) {
            for (StartupType type : StartupType.values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }

    }

    /**
     * Like getImages, these getters return the live collections, and the parsers fill them through
     * these same references.
     */
    public HashMap<String, String> getColorsList() {
        return colorsList;
    }

    public List<SupportEmail> getSuppportEmailList() {
        return suppportEmailList;
    }

    public HashMap<String, String> getStringList() {
        return stringList;
    }

    public HashMap<String, String> getFonts() {
        return fonts;
    }

    public void clearStrings() {
        this.stringList.clear();
    }

    public void clearColorList() {
        this.colorsList.clear();
    }

    public void clearSupportEmailList() {
        this.suppportEmailList.clear();
    }

    public void clearFonts() {
        this.fonts.clear();
    }

    /**
     * Calls delete on every DynamicFont before emptying the map, so the font files go along with
     * the entries. This differs from parseURIFonts, which only empties the map.
     */
    public void clearFontsFiles() {
        Iterator it = fontsFiles.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            DynamicFont image = (DynamicFont) pair.getValue();
            image.delete();
        }
        fontsFiles.clear();
    }

    /**
     * Same pattern as clearFontsFiles: each DynamicImage is deleted first, then the map is
     * emptied. clearEverything relies on this so that a fresh download does not leave old image
     * files behind.
     */
    public void clearImages() {
        Iterator it = this.images.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            DynamicImage image = (DynamicImage) pair.getValue();
            image.delete();
        }
        this.images.clear();
    }

    /**
     * Accepts null, which is what parseAdditionalConfig passes for an unrecognised startup string.
     */
    public void setStartupType(StartupType startupType) {
        this.startupType = startupType;
    }

}
