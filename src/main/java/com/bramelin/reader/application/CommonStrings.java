/*
 * Holds fixed strings for analytics: application state labels, event categories, event and link
 * actions, custom dimension names, and two user-account keys. AnalyticsManager reads the category,
 * reader action, gallery link action and dimension name constants.
 */
package com.bramelin.reader.application;

public final class CommonStrings {
    /**
     * Application lifecycle state labels; no shown code reads them.
     */
    public static final String APPLICATION_STATE_START = "Launch";
    public static final String APPLICATION_STATE_TERMINATE = "Terminate";
    public static final String APPLICATION_STATE_BACKGROUND = "Background";
    public static final String APPLICATION_STATE_FOREGROUND = "Foreground";
    /**
     * Links is sent as the value of the Category dimension on link and search events, while
     * Content, App and Readers are used as event categories.
     */
    public static final String ANALYTICS_CATEGORY_LINKS = "Links";
    public static final String ANALYTICS_CATEGORY_ECOMMERCE = "Ecommerce";
    public static final String ANALYTICS_CATEGORY_CONTENT = "Content";
    public static final String ANALYTICS_CATEGORY_APP = "App";
    public static final String ANALYTICS_CATEGORY_ADS = "Ads";
    public static final String ANALYTICS_CATEGORY_READERS = "Readers";
    /**
     * Reader actions: trackEventContentAccess sends New or Returning and then Total for each
     * access.
     */
    public static final String ANALYTICS_CONTENT_ACTION_NEW_READER = "New readers";
    public static final String ANALYTICS_CONTENT_ACTION_TOTAL_READER = "Total readers";
    public static final String ANALYTICS_CONTENT_ACTION_RETURNING_READER = "Returning readers";
    public static final String ANALYTICS_ECOMMERCE_ACTION_PURCHASED = "Purchased";
    public static final String ANALYTICS_ECOMMERCE_ACTION_CANCELED = "Canceled";
    /**
     * Link action names. Gallery is passed into gallery image paths, and the others match the
     * "Link_" actions that callers may supply.
     */
    public static final String ANALYTICS_LINK_ACTION_ARTICLE = "Article";
    public static final String ANALYTICS_LINK_ACTION_AUDIO = "Audio";
    public static final String ANALYTICS_LINK_ACTION_CALL = "Call";
    public static final String ANALYTICS_LINK_ACTION_EMAIL = "Email";
    public static final String ANALYTICS_LINK_ACTION_FACEBOOK_COMMENT = "Facebook comment";
    public static final String ANALYTICS_LINK_ACTION_FACEBOOK_SUCCESS = "Facebook success";
    public static final String ANALYTICS_LINK_ACTION_GALLERY = "Gallery";
    public static final String ANALYTICS_LINK_ACTION_LINK = "Hyperlink";
    public static final String ANALYTICS_LINK_ACTION_LINKEDIN_COMMENT = "LinkedIn comment";
    public static final String ANALYTICS_LINK_ACTION_LINKEDIN_SUCCESS = "LinkedIn success";
    public static final String ANALYTICS_LINK_ACTION_LINK_NAVIGATION = "Navigation";
    public static final String ANALYTICS_LINK_ACTION_PAGE_PREVIEW = "Page preview";
    public static final String ANALYTICS_LINK_ACTION_PRINT_PAGE = "Print page";
    public static final String ANALYTICS_LINK_ACTION_TWITTER_COMMENT = "Twitter comment";
    public static final String ANALYTICS_LINK_ACTION_TWITTER_SUCCESS = "Twitter success";
    public static final String ANALYTICS_LINK_ACTION_VIDEO = "Video";
    /**
     * Names passed with dimension values. Only the index and value reach the hit, so these names
     * are never sent.
     */
    public static final String ANALYTICS_CUSTOM_VARIABLE_NAME_CATEGORY = "Category";
    public static final String ANALYTICS_CUSTOM_VARIABLE_NAME_UDID = "UDID";
    public static final String ANALYTICS_CUSTOM_VARIABLE_NAME_USERNAME = "Username";
    public static final String ANALYTICS_CUSTOM_VARIABLE_NAME_LOGIN_TYPE = "LoginType";
    public static final String ANALYTICS_MANAGER = "Analytics Manager";
    /**
     * Account-related key strings; no shown code reads them.
     */
    public static final String USER_ACCOUNT_PERMISSIONS = "UserAccountPermissions";
    public static final String USER_ACCOUNT_USERNAME = "UserAccountUsername";
}
