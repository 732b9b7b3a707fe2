/*
 * Sends Google Analytics screen-view and event hits for reader activity, each carrying custom
 * dimensions that are staged just before it. The public track methods check
 * VarsBase.googleAnalyticsEnabled, stage the content-availability dimension (and sometimes
 * Category), build a path or label, then call trackPageView or trackEvent. Those two re-stage
 * login type, username and device ID, copy every entry of pendingDimensions onto the hit builder,
 * clear the map and send through a tracker that is created on first use and cached per analytics
 * ID. The order matters: a dimension staged before a send goes out with that send and is then
 * gone, so it must be staged again for the next hit.
 */
package com.bramelin.reader.application;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.Gallery;
import com.bramelin.reader.lib.model.GalleryElement;
import com.bramelin.reader.lib.model.VarsBase;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsManager {

    /**
     * Trackers keyed by analytics ID, so a different VarsBase.googleAnalyticsID gets its own
     * tracker while earlier ones stay cached.
     */
    HashMap<String, Tracker> mTrackers = new HashMap<String, Tracker>();

    /**
     * Dimension index to value, waiting for the next hit; staging the same index again overwrites
     * the earlier value, and the map is emptied after every send.
     */
    private final HashMap<Integer, String> pendingDimensions = new HashMap<Integer, String>();

    public enum TrackerName {
        APP_TRACKER,
    }

    /**
     * Fallback period passed to setLocalDispatchPeriod when the dynamic config file gives none.
     */
    private int dispatchInterval = 60;
    private String debugAnalyticsTag = "ANALYTICS_TAG";
    private String TAG = AnalyticsManager.class.getSimpleName();

    /**
     * Codes 1 to 5 are the custom dimension indexes written onto hits.
     */
    enum CustomVariableIndex {
        Category(1),
        UDID(2),
        LastLoginType(3),
        Username(4),
        ContentAvailabilityStatus(5);

        private int code;

        private CustomVariableIndex(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }
    }

    ReaderLibApplicationBase readerLibApplication;

    /**
     * Creates the tracker for the current analytics ID on first call and returns the cached one
     * afterwards. When the ID is null nothing is created, and the lookup returns null because no
     * tracker is ever stored under a null key.
     */
    synchronized private Tracker getTracker() {
        // Assigned before getDispatchInterval runs, because that method reads this field.
        readerLibApplication = ReaderLibApplicationBase.getInstance();
        String googleAnalyticsID = VarsBase.googleAnalyticsID;
        if (googleAnalyticsID != null) {
            if (!mTrackers.containsKey(googleAnalyticsID)) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(readerLibApplication.getApplicationContext());
                analytics.setLocalDispatchPeriod(getDispatchInterval());
                analytics.getLogger().setLogLevel(0);
                Tracker t = analytics.newTracker(googleAnalyticsID);
                mTrackers.put(googleAnalyticsID, t);
            }
        }
        return mTrackers.get(googleAnalyticsID);
    }

    public void endSession() {
    }

    // --------Private--------

    private int getDispatchInterval() {
        // The dynamic period wins only if the feature is on, the config exists and is valid, and
        // its value is not -1. For example, a config value of 30 gives 30, while -1 falls back to
        // 60.
        if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid() && readerLibApplication.dynamicConfigFile.getGoogleAnalyticsDispatchPeriod() != -1)
            return readerLibApplication.dynamicConfigFile.getGoogleAnalyticsDispatchPeriod();
        else
            return dispatchInterval;
    }

    /**
     * Only index and value reach the hit; name is not sent. The dimension is attached to the next
     * event or screen-view hit.
     */
    private synchronized void setCustomVariableAtIndex(Integer index, String name, String value) {
        // With analytics disabled nothing is staged, so no stale dimension waits for a later hit.
        if (VarsBase.googleAnalyticsEnabled) {
            pendingDimensions.put(index, value);
        }
    }

    private synchronized void trackEvent(String category, String action, String label, Integer value) {
        if (VarsBase.googleAnalyticsEnabled) {
            // Login type, username and UDID are re-set before every event and sent with it.
            setLastLoginNameVariable();
            setUsernameVariable();
            setUDIDVariable();

            // Callers without a numeric value pass -1.
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value);
            // Dimensions staged by the caller, such as Category or ContentAvailabilityStatus, ride
            // on this hit alongside the three set above. Clearing afterwards keeps them off the
            // next hit.
            for (Map.Entry<Integer, String> entry : pendingDimensions.entrySet())
                builder.setCustomDimension(entry.getKey(), entry.getValue());
            pendingDimensions.clear();
            getTracker().send(builder.build());

            Log.i(debugAnalyticsTag, "Tracked event with category: " + category + ", action: " + action + ", label: " + label + ", value: " + value);
        }
    }

    /**
     * Same staging and draining as trackEvent, but it sends a screen-view hit for the given path.
     */
    private synchronized void trackPageView(String path) {
        if (VarsBase.googleAnalyticsEnabled) {
            setLastLoginNameVariable();
            setUsernameVariable();
            setUDIDVariable();

            // The screen name is set first, so the screen-view hit below carries the new path
            // together with the pending dimensions. No hit is sent by this line itself.
            getTracker().setScreenName(path);
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
            for (Map.Entry<Integer, String> entry : pendingDimensions.entrySet())
                builder.setCustomDimension(entry.getKey(), entry.getValue());
            pendingDimensions.clear();
            getTracker().send(builder.build());

            Log.i(debugAnalyticsTag, "Tracked page view with path: " + path);
        }
    }

    private void setLastLoginNameVariable() {
        // Login type is staged only when non-empty, so a hit can go out without dimension 3.
        // Username and UDID, by contrast, are always sent.
        String lastLoginName = SharedPreferencesManager.getSharedInstance().getLastLoginName();
        if (lastLoginName != null && lastLoginName.length() > 0)
            setCustomVariableAtIndex(CustomVariableIndex.LastLoginType.getCode(), CommonStrings.ANALYTICS_CUSTOM_VARIABLE_NAME_LOGIN_TYPE, lastLoginName);
    }

    private void setUsernameVariable() {
        String username = SharedPreferencesManager.getSharedInstance().getUsername();
        // Null or empty becomes "", so dimension 4 is present on every hit.
        if (username == null || username.length() == 0)
            username = "";
        setCustomVariableAtIndex(CustomVariableIndex.Username.getCode(), CommonStrings.ANALYTICS_CUSTOM_VARIABLE_NAME_USERNAME, username);
    }

    private void setUDIDVariable() {
        ReaderLibApplicationBase readerLibApplication = ReaderLibApplicationBase.getInstance();
        String deviceID = readerLibApplication.getDeviceID();
        if (deviceID == null || deviceID.length() == 0)
            deviceID = "";
        setCustomVariableAtIndex(CustomVariableIndex.UDID.getCode(), CommonStrings.ANALYTICS_CUSTOM_VARIABLE_NAME_UDID, deviceID);
    }

    /**
     * Maps content to dimension 5. Null gives "Free", preview mode gives "FreePreview", and
     * anything else gives "Purchased". Screens with no content, such as issue selection and
     * upsell, therefore report "Free".
     */
    private void setPaidContentFlagForContent(Content content) {
        String contentAvailabilityStatus;
        if (content == null) {
            contentAvailabilityStatus = "Free";
        } else {
            if (content.isInPreviewMode()) {
                contentAvailabilityStatus = "FreePreview";
            } else {
                contentAvailabilityStatus = "Purchased";
            }
        }
        setCustomVariableAtIndex(CustomVariableIndex.ContentAvailabilityStatus.getCode(), "ContentAvailabilityStatus", contentAvailabilityStatus);
        Log.i(debugAnalyticsTag, "Set custom variable for \"PaidContent\": " + contentAvailabilityStatus);
    }

    // --------Public--------

    public void trackTransaction(String productId) {
        // Reported as the Purchased upsell screen view of the currently selected issue.
        trackPurchaseFinished();
    }

    public void trackSelectIssueViewPageView() {
        if (VarsBase.googleAnalyticsEnabled) {
            setPaidContentFlagForContent(null);
            trackPageView("/");
        }
    }

    public void trackPageViewWithContent(Content content) {
        if (VarsBase.googleAnalyticsEnabled) {
            setPaidContentFlagForContent(content);
            // content must be non-null here, since its path is read unconditionally.
            trackPageView(content.contentPath());
        }
    }

    public void trackGalleryPageView(Gallery gallery, Integer imageIndex, Content enclosingContent) {
        if (VarsBase.googleAnalyticsEnabled) {
            // imageIndex must be a valid index into the gallery's elements without thumbnails. The
            // item must be a GalleryElement wrapping a ContentImageTile, or the casts throw.
            ContentImageTile contentImage = (ContentImageTile) ((GalleryElement) gallery.getGalleryElementsWithoutThumbs().get(imageIndex)).getContentItem();
            // The page path combines the image name at imageIndex, the Gallery action and the
            // enclosing content.
            String pagePath = contentImage.contentPath(gallery.imageNameForPageIndex(imageIndex), CommonStrings.ANALYTICS_LINK_ACTION_GALLERY, enclosingContent);
            setPaidContentFlagForContent(contentImage);
            trackPageView(pagePath);
        }
    }

    // ========ISSUE ITSELF========
    public void trackPrintPageView(ContentImagePage contentImagePage, ContentFeed issue) {
        if (VarsBase.googleAnalyticsEnabled) {
            String printPagePath = issue.printPagePathWithContent(contentImagePage);
            setPaidContentFlagForContent(contentImagePage);
            trackPageView(printPagePath);
        }
    }

    // called when displaying PDF
    public void trackPrintPDFView(ContentPDF contentPDF, ContentFeed issue) {
        if (VarsBase.googleAnalyticsEnabled) {
            String printPagePath = issue.printPDFPagePathWithContent(contentPDF);
            setPaidContentFlagForContent(contentPDF);
            trackPageView(printPagePath);
        }
    }

    public void trackSearchKeyword(String word) {
        if (VarsBase.googleAnalyticsEnabled) {
            // An empty word sends nothing. Otherwise the event is sent with dimension Category set
            // to Links, the word as label and -1 as value.
            if (!word.equalsIgnoreCase("")) {
                setCustomVariableAtIndex(CustomVariableIndex.Category.getCode(), CommonStrings.ANALYTICS_CUSTOM_VARIABLE_NAME_CATEGORY, CommonStrings.ANALYTICS_CATEGORY_LINKS);
                trackEvent(CommonStrings.ANALYTICS_CATEGORY_APP, "Search", word, -1);
            }
        }
    }


    // called when displaying print pages in landscape mode
    public void trackPrintPageViewInLandscape(ContentImagePage leftContentImagePage, ContentImagePage rightContentImagePage, ContentFeed issue) {
        // A two-page spread produces one screen view. With a left page, the path is the left
        // page's issue path followed by ", " and the right page's title, not its path: path P and
        // title T give "P, T". With only a right page, its own path is used. The availability flag
        // comes from whichever page leads. With neither page, only a log line is written.
        if (VarsBase.googleAnalyticsEnabled) {
            if (leftContentImagePage != null) {
                String printPagePathLeft = issue.printPagePathWithContent(leftContentImagePage);
                String printPagePath = printPagePathLeft;
                if (rightContentImagePage != null) {
                    String printPagePathRight = rightContentImagePage.getTitle();
                    printPagePath = printPagePathLeft + ", " + printPagePathRight;
                }
                setPaidContentFlagForContent(leftContentImagePage);
                trackPageView(printPagePath);
            } else if (rightContentImagePage != null) {
                String printPagePath = issue.printPagePathWithContent(rightContentImagePage);
                setPaidContentFlagForContent(rightContentImagePage);
                trackPageView(printPagePath);
            } else {
                Log.i(debugAnalyticsTag, "Tracking print pages in landscape mode and each print page is nil. Something went wrong.");
            }
        }
    }

    // called when displaying print pages in landscape mode
    public void trackPrintPDFViewInLandscape(ContentPDF leftContentPDF, ContentPDF rightContentPDF, ContentFeed issue) {
        // Same spread rule as trackPrintPageViewInLandscape, but paths come from
        // printPDFPagePathWithContent.
        if (VarsBase.googleAnalyticsEnabled) {
            if (leftContentPDF != null) {
                String printPagePathLeft = issue.printPDFPagePathWithContent(leftContentPDF);
                String printPagePath = printPagePathLeft;
                if (rightContentPDF != null) {
                    String printPagePathRight = rightContentPDF.getTitle();
                    printPagePath = printPagePathLeft + ", " + printPagePathRight;
                }
                setPaidContentFlagForContent(leftContentPDF);
                trackPageView(printPagePath);
            } else if (rightContentPDF != null) {
                String printPagePath = issue.printPDFPagePathWithContent(rightContentPDF);
                setPaidContentFlagForContent(rightContentPDF);
                trackPageView(printPagePath);
            } else {
                Log.i(debugAnalyticsTag, "Tracking print pages in landscape mode and each print page is nil. Something went wrong.");
            }
        }
    }

    /**
     * Sends two events per call: "New readers" on the first access (which is then marked, so later
     * calls count as "Returning readers") or "Returning readers" otherwise, and then "Total
     * readers".
     */
    public void trackEventContentAccess(Content content) {
        if (VarsBase.googleAnalyticsEnabled) {
            if (SharedPreferencesManager.isContentAccessedFirstTime(content)) {
                setPaidContentFlagForContent(content);
                trackEvent(CommonStrings.ANALYTICS_CATEGORY_READERS, CommonStrings.ANALYTICS_CONTENT_ACTION_NEW_READER, content.getTitle(), -1);
                SharedPreferencesManager.markAccessedContent(content);
            } else {
                setPaidContentFlagForContent(content);
                trackEvent(CommonStrings.ANALYTICS_CATEGORY_READERS, CommonStrings.ANALYTICS_CONTENT_ACTION_RETURNING_READER, content.getTitle(), -1);
            }
            // Staged again because the trackEvent above cleared pendingDimensions.
            setPaidContentFlagForContent(content);
            trackEvent(CommonStrings.ANALYTICS_CATEGORY_READERS, CommonStrings.ANALYTICS_CONTENT_ACTION_TOTAL_READER, content.getTitle(), -1);
        }
    }

    /**
     * Only article and externalAudio types send an event, and other types send nothing.
     * timeInterval becomes the event value.
     */
    public void trackEventContentView(Content content, Integer timeInterval) {
        if (VarsBase.googleAnalyticsEnabled) {
            String contentPath = content.contentPath();
            if (content.getContentType() == ContentType.article) {
                setPaidContentFlagForContent(content);
                trackEvent(CommonStrings.ANALYTICS_CATEGORY_CONTENT, "View", contentPath, timeInterval);
            } else if (content.getContentType() == ContentType.externalAudio) {
                ContentAudio contentAudio = (ContentAudio) content;
                String issueName = contentAudio.getDcsm().getRootFeed().getTitle();
                // Audio paths get the root feed title prepended: title X and path /a give "/X/a".
                contentPath = "/" + issueName + contentPath;
                setPaidContentFlagForContent(content);
                trackEvent(CommonStrings.ANALYTICS_CATEGORY_CONTENT, "PlayAudio", contentPath, timeInterval);
            }
        }
    }

    /**
     * Any exception thrown while building or sending, including one from a null action or a
     * missing feed chain, is logged and not rethrown. The event category is the issue title, the
     * action is "Link_" plus the action, and the label is the article path, "/" and the
     * destination. An empty action sends nothing.
     */
    public void trackEventLinkClickOnArticle(ContentArticle article, String action, String destinationPath) {
        try {
            if (VarsBase.googleAnalyticsEnabled) {
                String finalPath = article.contentPath() + "/" + destinationPath;
                if (!action.equalsIgnoreCase("")) {
                    setCustomVariableAtIndex(CustomVariableIndex.Category.getCode(), CommonStrings.ANALYTICS_CUSTOM_VARIABLE_NAME_CATEGORY, CommonStrings.ANALYTICS_CATEGORY_LINKS);
                    setPaidContentFlagForContent(article);
                    String issueName = article.getDcsm().getRootFeed().getTitle();
                    trackEvent(issueName, "Link_" + action, finalPath, -1);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Same event shape as the article link method, with the print page's issue path as source, but
     * exceptions propagate here.
     */
    public void trackEventLinkClickOnPrintPage(ContentImagePage contentImagePage, ContentFeed issue, String action, String destinationPath) {
        if (VarsBase.googleAnalyticsEnabled) {
            String sourcePath = issue.printPagePathWithContent(contentImagePage);
            String finalPath = sourcePath + "/" + destinationPath;
            if (!action.equalsIgnoreCase("")) {
                setCustomVariableAtIndex(CustomVariableIndex.Category.getCode(), CommonStrings.ANALYTICS_CUSTOM_VARIABLE_NAME_CATEGORY, CommonStrings.ANALYTICS_CATEGORY_LINKS);
                setPaidContentFlagForContent(contentImagePage);
                trackEvent(issue.getTitle(), "Link_" + action, finalPath, -1);
            }
        }
    }

    /**
     * As the print-page variant, with the source path taken from the PDF page.
     */
    public void trackEventLinkClickOnPDFPage(ContentPDF contentPDF, ContentFeed issue, String action, String destinationPath) {
        if (VarsBase.googleAnalyticsEnabled) {
            String sourcePath = issue.printPDFPagePathWithContent(contentPDF);
            String finalPath = sourcePath + "/" + destinationPath;
            if (!action.equalsIgnoreCase("")) {
                setCustomVariableAtIndex(CustomVariableIndex.Category.getCode(), CommonStrings.ANALYTICS_CUSTOM_VARIABLE_NAME_CATEGORY, CommonStrings.ANALYTICS_CATEGORY_LINKS);
                setPaidContentFlagForContent(contentPDF);
                trackEvent(issue.getTitle(), "Link_" + action, finalPath, -1);
            }
        }
    }

    /**
     * Builds "/<selected issue title>/Upsell"; currentSelectedIssue must be non-null. The
     * availability flag is "Free" because no content is passed.
     */
    public void trackUpsellViewPageVIew() {
        if (VarsBase.googleAnalyticsEnabled) {
            setPaidContentFlagForContent(null);
            trackPageView("/" + ReaderLibApplicationBase.getInstance().currentSelectedIssue.getTitle() + "/Upsell");
        }
    }

    public void trackPurchaseInitiated() {
        if (VarsBase.googleAnalyticsEnabled) {
            setPaidContentFlagForContent(null);
            // The purchase-initiated screen is nested under the upsell path of the same issue.
            trackPageView("/" + ReaderLibApplicationBase.getInstance().currentSelectedIssue.getTitle() + "/Upsell/PurchaseInitiated");
        }
    }

    public void trackPurchaseFinished() {
        if (VarsBase.googleAnalyticsEnabled) {
            setPaidContentFlagForContent(null);
            trackPageView("/" + ReaderLibApplicationBase.getInstance().currentSelectedIssue.getTitle() + "/Upsell/Purchased");
        }
    }
}
