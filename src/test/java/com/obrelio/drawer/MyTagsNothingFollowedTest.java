package com.obrelio.drawer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The My Tags page with a tag group that has no compulsory tag, so a new user has followed nothing and the
 * app posts the zero tag id for the My Tags page.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTagsNothingFollowedTest extends WithServer {

    @BeforeClass
    public static void startServer() throws Exception {
        File content = Host.sample("");
        Host.replace(content, "dpcdemo/publication.json", "\"compulsory\": true", "\"compulsory\": false");
        server = Host.startServer(content);
    }

    @Test
    public void myTagsPageWithNothingFollowedGetsTheLatestTagIssue() throws Exception {
        Activity reader = MyTagsJobTest.openMyTopics();
        Host.waitFor(() -> ShareCommentsTest.articleList(reader.getWindow().getDecorView()) != null, 30000);
        WebView page = ShareCommentsTest.articleList(reader.getWindow().getDecorView());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.endsWith("{\"latestIssueData\":{\"id\":\"9b1d5f0a-1c2e-4d3f-8a4b-000000000003\",\"title\":\"Autumn Special\"},\"navigateToArticleId\":\"\"})"));
    }
}
