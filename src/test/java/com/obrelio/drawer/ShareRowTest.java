/*
 * Serves a config that turns on the list view on the print page, sharing on that list and a
 * Facebook app id, with PDF rendering shadowed by PrintPagesTest.RecordingPdfRenderer. The app is
 * started, the "Spring 2024" issue is opened in its print pages, and the share row in the article
 * list is clicked. The test then checks what the share screen loads and where Close leads.
 */
package com.obrelio.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.pageview.PageViewArticleListCellShareElement;
import com.bramelin.reader.socialMedia.ShareActivityBase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** Sharing from the print page: the print page's article list share row opens the share screen, and its Close leaves it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintPagesTest.RecordingPdfRenderer.class)
public class ShareRowTest extends WithServer {

    /**
     * Replaces the class's server with one whose sample config carries these keys, for every test
     * in the class.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = Host.startServer(Host.sample("\"enableListViewOnPrintPage\": true,"
                + " \"enableShareOnListView\": true, \"socialMediaFacebookAppId\": \"1234\""));
    }

    @Test
    public void printPageShareRowOpensTheShareScreen() throws Exception {
        ContentWebViewBase activity = PrintPagesTest.startApp();
        PrintPagesTest.openIssue(activity, "Spring 2024");
        PrintPagesTest.openPrintPages(activity);

        // A one-element array lets the lambda below store the view it finds, since a lambda can
        // only capture effectively final locals.
        View[] row = new View[1];
        Host.waitFor(() -> (row[0] = Host.find(activity.getWindow().getDecorView(),
                PageViewArticleListCellShareElement.class, v -> true)) != null, 20000, 200);
        row[0].performClick();
        Activity share = Host.next(activity);
        assertTrue(share instanceof ShareActivityBase);
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        // The share page from its asset and the article's comments HTML (parsed with the article; the sample's
        // articles have no comments), both based on the issue's content folder.
        String base = "file:///" + app.currentSelectedArticle.getDcsm().getContentDirectory();
        assertEquals("Welcome to Spring", ((TextView) share.findViewById(R.id.shareTitle)).getText().toString());
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) share.findViewById(R.id.shareWebView)).getLastLoadDataWithBaseURL();
        // The share page is the socialMedia.html asset exactly as loaded from assets.
        assertEquals(ReaderLibApplicationBase.LoadStringFromAsset("socialMedia.html"), page.data);
        assertEquals(base, page.baseUrl);
        ShadowWebView.LoadDataWithBaseURL comments = shadowOf((WebView) share.findViewById(R.id.commentsWebView)).getLastLoadDataWithBaseURL();
        // The comments string must be non-null, and it is loaded exactly as stored on the article.
        assertNotNull(app.currentSelectedArticle.getCommentsString());
        assertEquals(app.currentSelectedArticle.getCommentsString(), comments.data);
        assertEquals(base, comments.baseUrl);

        // Close leaves the share screen for the current issue's screen.
        share.findViewById(R.id.shareCloseButton).performClick();
        // Close finishes the share screen and starts the class returned by getIssueListClass.
        assertTrue(share.isFinishing());
        assertEquals(app.getIssueListClass().getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
    }
}
