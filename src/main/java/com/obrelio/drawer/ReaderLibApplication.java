/*
 * Application subclass that tells the library which activity class to open for each screen role.
 * Its constructor writes this app's configuration into the static fields of VarsBase. The issue
 * list, article list and article view all map to ContentWebViewBase. Android creates the
 * application object before any activity, so these values are in place when screens such as
 * StartActivity read them.
 */
package com.obrelio.drawer;

import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.HelpActivityBase;
import com.bramelin.reader.application.LoginWebBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.VarsBase;

public class ReaderLibApplication extends ReaderLibApplicationBase {

	@Override
	public Class<?> getIssueListClass() {
        return ContentWebViewBase.class;
	}

    @Override
    public Class<?> getArticleListClass() {
        return ContentWebViewBase.class;
    }

    @Override
    public Class<?> getArticleWebViewClass() {
        return ContentWebViewBase.class;
    }

    @Override
    public Class<?> getHelpActivityClass() {
        return HelpActivityBase.class;
    }

    @Override
    public Class<?> getUserAccountClass() {
        return LoginWebBase.class;
    }

    /**
     * These assignments go to process-wide statics, so every reader of VarsBase sees these values.
     */
    public ReaderLibApplication()
    {
        VarsBase.domain = "reader-content.example";
        VarsBase.container = "dpcdemo";
        VarsBase.rootFeedUUID = "0a9f1f43-9f03-4ca9-aed6-0075d727f280";
        VarsBase.subscriptionServiceName = "DPC";
        VarsBase.consumerName = "com.bramelin.dpcmagazines";

        // The first* fields take the same values as the matching fields above.
        VarsBase.firstDomain = "reader-content.example";
        VarsBase.firstContainer = "dpcdemo";
        VarsBase.firstRootFeedUUID = "0a9f1f43-9f03-4ca9-aed6-0075d727f280";
        VarsBase.firstsubscriptionServiceName = "DPC";

        VarsBase.firstGoogleAnalyticsID = "";

        VarsBase.PageView_ThumbnailBar_ShowBar = true;
        VarsBase.PageView_ThumbnailBar_ImageWidth = 90;
        VarsBase.PageView_ThumbnailBar_ImageHeight = 110;
        VarsBase.PageView_ThumbnailBar_NoOfFramesPortrait = 5;
        VarsBase.PageView_ThumbnailBar_NoOfFramesLandscape = 3;
        VarsBase.PageView_ThumbnailBar_SmallThumbScale = 0.75f;

        VarsBase.appSupportContactEmail = "support@reader-app.example";

        VarsBase.GCM_SENDER = "YOUR_GCM_SENDER_ID";
        VarsBase.GCM_ENABLED = true;

        VarsBase.enableGallery = true;
        VarsBase.enableAudio = true;
        VarsBase.enableMp4Video = true;
        VarsBase.enableWebVideo = true;

        VarsBase.enableAdverts = true;
        VarsBase.isArticleListVisibleOnPPVC = true;

        VarsBase.isInAppBillingEnabled = false;
        VarsBase.showArticleGalleryButtonOnArticleListView = true;
        VarsBase.showArticleShareButtonOnArticleListView = true;
        VarsBase.socialMedia_Enabled = false;

        VarsBase.useNavigationDrawer = true;
        VarsBase.useOnlyPortrait = true;
        VarsBase.useTopMarginForOldApp = false;
        VarsBase.useFullScreenMode = false;

        VarsBase.enableCyclicSwipe = false;
        VarsBase.useTags = false;
        // With this set, StartActivity consults the login flag of dynamicConfigFile when that file
        // exists and is valid.
        VarsBase.useDynamicConfigFile = true;
    }

}
