package com.obrelio.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.socialMedia.FacebookActivityBase;
import com.bramelin.reader.socialMedia.FacebookCommentsActivityBase;
import com.bramelin.reader.socialMedia.TwitterCommentsActivityBase;

import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Share and comments with a device config that enables Facebook and Twitter, served by
 * the content stand-in: the article toolbar's share popover, the comment screens and the comment
 * post to the comment URL.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareCommentsTest extends WithServer {

    /** The sample publication with config keys for Facebook and Twitter (not LinkedIn). */
    @BeforeClass
    public static void startServer() throws Exception {
        server = Host.startServer(Host.sample("\"socialMediaFacebookAppId\": \"1234\","
                + " \"socialMediaTwitterConsumerKey\": \"key\", \"socialMediaTwitterConsumerSecret\": \"secret\""));
    }

    @After
    public void resetCommentUrl() {
        VarsBase.socialMedia_PostCommentUrl = "";
    }

    @Test
    public void commentFromTheArticleShareButtonReachesTheCommentUrl() throws Exception {
        Activity article = openFirstArticle();
        // Read now: a late load in the background list may clear the selection later.
        String url = ReaderLibApplicationBase.getInstance().currentSelectedArticle.getUrl();
        Host.waitFor(() -> article.findViewById(R.id.drawer_share).isShown(), 20000);
        article.findViewById(R.id.drawer_share).performClick();
        PopupWindow popover = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popover.isShowing());
        assertEquals(View.VISIBLE, popover.getContentView().findViewById(R.id.facebook_content).getVisibility());
        assertEquals(View.VISIBLE, popover.getContentView().findViewById(R.id.twitter_content).getVisibility());
        assertEquals(View.GONE, popover.getContentView().findViewById(R.id.linkedin_content).getVisibility());

        popover.getContentView().findViewById(R.id.share_menu_twitter).performClick();
        Activity twitter = Host.next(article);
        assertTrue(twitter instanceof TwitterCommentsActivityBase);
        // The sign-in to Twitter can't be completed here; the screen says so.
        assertDialog("Can't connect to Twitter.");

        VarsBase.socialMedia_PostCommentUrl = "http://reader-content.example/Comment/dpcdemo";
        ((CheckBox) twitter.findViewById(R.id.comments_postToSocialMediaChB)).setChecked(false);
        ((EditText) twitter.findViewById(R.id.comments_commentEditTxt)).setText("Nice issue");
        ((EditText) twitter.findViewById(R.id.comments_myNameEditTxt)).setText("Ann");
        ((EditText) twitter.findViewById(R.id.comments_myLocationEditTxt)).setText("Oslo");
        twitter.findViewById(R.id.comments_submitBtn).performClick();

        Host.waitFor(() -> !server.comments().isEmpty(), 20000);
        Map<String, String> comment = server.comments().get(0);
        assertEquals("/Comment/dpcdemo/" + url.substring(url.lastIndexOf('/') + 1), comment.get("path"));
        assertEquals("Nice issue", comment.get("comment-text"));
        assertEquals("Ann", comment.get("account-name"));
        assertEquals("Oslo", comment.get("location"));
        assertEquals("Twitter", comment.get("social-media"));
        assertDialog("Your comment has been sent and is waiting to be approved.");
    }

    /** Twitter counts down from 140 and refuses an empty comment; Facebook has no counter. */
    @Test
    public void characterCounterAndEmptyComment() throws Exception {
        Activity twitter = Robolectric.buildActivity(TwitterCommentsActivityBase.class).setup().get();
        EditText comment = (EditText) twitter.findViewById(R.id.comments_commentEditTxt);
        TextView left = (TextView) twitter.findViewById(R.id.comments_leftCharsCntTxt);
        View submit = twitter.findViewById(R.id.comments_submitBtn);
        assertEquals(View.VISIBLE, twitter.findViewById(R.id.comments_LeftRL).getVisibility());
        assertFalse(submit.isEnabled());
        comment.setText("Twenty-five characters..");
        assertEquals(String.valueOf(140 - comment.length()), left.getText().toString());
        assertTrue(submit.isEnabled());
        comment.setText(new String(new char[200]).replace('\0', 'x'));
        assertEquals(140, comment.length());
        assertEquals("0", left.getText().toString());
        comment.setText("");
        assertFalse(submit.isEnabled());

        Activity facebook = Robolectric.buildActivity(FacebookCommentsActivityBase.class).setup().get();
        assertEquals(View.INVISIBLE, facebook.findViewById(R.id.comments_LeftRL).getVisibility());
        assertDialog("Can't connect to Facebook.");
    }

    /** Changing the Facebook account signs in anew, also when the logout request fails. */
    @Test
    public void facebookAccountChangeSignsInAnew() throws Exception {
        Activity facebook = Robolectric.buildActivity(FacebookCommentsActivityBase.class).setup().get();
        assertDialog("Can't connect to Facebook.");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        facebook.findViewById(R.id.comments_changeAccountTxt).performClick();
        assertDialog("Can't connect to Facebook.");
    }

    /** Without a comment URL (the app's own setting) the post fails and the screen says so. */
    @Test
    public void withoutACommentUrlThePostFails() throws Exception {
        Activity twitter = Robolectric.buildActivity(TwitterCommentsActivityBase.class).setup().get();
        CheckBox toNetwork = (CheckBox) twitter.findViewById(R.id.comments_postToSocialMediaChB);
        CheckBox toArticle = (CheckBox) twitter.findViewById(R.id.comments_postToArticleChB);
        // One of the two targets always stays checked.
        toArticle.setChecked(false);
        toNetwork.setChecked(false);
        assertTrue(toArticle.isChecked());
        ((EditText) twitter.findViewById(R.id.comments_commentEditTxt)).setText("Hello");
        twitter.findViewById(R.id.comments_submitBtn).performClick();
        assertDialog("Unable to post comment.");
        assertTrue(server.comments().isEmpty());
    }

    /** The SDK 4 share screen opens, once the config has given it the app id, and starts the SDK's login. */
    @Test
    public void facebookShareScreenStartsTheSdkLogin() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        Host.waitFor(() -> ReaderLibApplicationBase.getInstance().dynamicConfigFile.getSocialMediaFacebookEnable(), 20000);
        Activity facebook = Robolectric.buildActivity(FacebookActivityBase.class).setup().get();
        assertFalse(facebook.isFinishing());
        assertEquals("com.facebook.FacebookActivity", shadowOf(facebook).peekNextStartedActivity().getComponent().getClassName());
        Host.next(facebook); // the SDK's own screen is created too
    }

    // ---------------------------------------------------------------- helpers

    /** From the start: the issue list, the first issue's cover, then the first article of its list. */
    static Activity openFirstArticle() throws Exception {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        Host.waitFor(() -> app.dynamicConfigFile.isValid() && shadowOf(start).peekNextStartedActivity() != null, 20000);
        Activity list = Host.next(start);
        Host.waitFor(() -> PrintPagesTest.shows(list, "Spring 2024"), 20000);
        PrintPagesTest.openIssue(list, "Spring 2024");
        Host.waitFor(() -> articleList(list.getWindow().getDecorView()) != null, 20000);
        WebView toc = articleList(list.getWindow().getDecorView());
        shadowOf(toc).getWebViewClient().shouldOverrideUrlLoading(toc, "implerearticleslist://showArticleAtIndex?0");
        Host.waitFor(() -> app.currentSelectedArticle != null, 20000);
        return list;
    }

    static void assertDialog(String message) {
        Host.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.contentEquals(shadowOf(d).getMessage());
        }, 20000);
    }

    /** The WebView showing the issue's article list template. */
    static WebView articleList(View v) {
        return Host.find(v, WebView.class, web -> "file:///android_asset/Templates/Default/index.html".equals(shadowOf(web).getLastLoadedUrl()));
    }
}
