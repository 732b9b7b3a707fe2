/*
 * Drives LoginWebBase without a real page load: each test hands URLs to the page's WebViewClient,
 * as the page would send them. The tests then check what follows: the user and permissions stored,
 * the Activity started next, the refusal dialog and the endpoint chosen. setUp clears any stored
 * login and waits for the config, and the After method clears the second-endpoint fields of
 * VarsBase, which permissionSelectsEndpoint sets. The helpers open the page with or without
 * LOGIN_FROM_APP, build the userloggedin: message and make an issue that requires given
 * permissions.
 */
package com.obrelio.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramelin.reader.application.LoginWebBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The web login page. Robolectric's WebView loads nothing, so the URLs the page sends are
 * handed to the page's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginWebJobTest extends WithServer {

    ReaderLibApplicationBase app;
    SharedPreferencesManager prefs;

    @Before
    public void setUp() {
        app = ReaderLibApplicationBase.getInstance();
        prefs = SharedPreferencesManager.getSharedInstance();
        // Clearing the user and permissions keeps a login stored by an earlier test from being
        // seen here.
        prefs.clearUsername();
        prefs.setUserPermissions("");
        // The page takes its URL from the config, so it must not open before the config is
        // downloaded.
        Host.waitFor(() -> app.dynamicConfigFile != null && app.dynamicConfigFile.isDownloaded(), 10000);
    }

    @After
    public void resetSecondEndpoint() {
        VarsBase.secondDomain = null;
        VarsBase.secondContainer = null;
        VarsBase.secondRootFeedUUID = null;
        VarsBase.secondsubscriptionServiceName = null;
    }

    /**
     * With LOGIN_FROM_APP the page returns to the app's article list after a login or guest login;
     * without it the page acts as it does when opened at start.
     */
    LoginWebBase open(boolean fromApp) {
        Intent intent = new Intent(app, LoginWebBase.class);
        if (fromApp) {
            intent.putExtra(LoginWebBase.LOGIN_FROM_APP, true);
        }
        return Robolectric.buildActivity(LoginWebBase.class, intent).setup().get();
    }

    static WebView web(LoginWebBase login) {
        return login.findViewById(R.id.login_web);
    }

    /**
     * Returns the client's answer, true when it handled the URL itself.
     */
    static boolean send(LoginWebBase login, String url) {
        WebViewClient client = shadowOf(web(login)).getWebViewClient();
        return client.shouldOverrideUrlLoading(web(login), url);
    }

    /**
     * For example, loggedIn("demo", "premium") gives
     * userloggedin:{"username":"demo","permission_list":"premium"}; several permissions are joined
     * with semicolons.
     */
    static String loggedIn(String user, String permissions) {
        return "userloggedin:{\"username\":\"" + user + "\",\"permission_list\":\"" + permissions + "\"}";
    }

    ContentFeed issueNeeding(String permissions) {
        // The feed is never loaded; only its required permissions matter to the page.
        ContentFeed issue = new ContentFeed(new DownloadedContentSetManager(app, null), VarsBase.getFeedURL() + "premium-issue");
        issue.setRequiredPermissions(permissions);
        return issue;
    }

    @Test
    public void loginPageStoresUserAndOpensMainScreen() {
        LoginWebBase login = open(true);
        // The sample config has no loginPageUrl.
        assertEquals(VarsBase.getLoginWebUrl(), shadowOf(web(login)).getLastLoadedUrl());

        send(login, loggedIn("demo", "premium"));
        assertEquals("demo", prefs.getUsername());
        assertEquals("premium", prefs.getUserPermissions());
        // The last login name records which subscription service the user logged in through.
        assertEquals(VarsBase.subscriptionServiceName, prefs.getLastLoginName());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(app.getArticleListClass().getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginPageUrlFromConfigRetryMailAndCall() {
        app.dynamicConfigFile.setLoginPageUrl("http://www.publisher.example/login");
        LoginWebBase login = open(true);
        assertEquals("http://www.publisher.example/login", shadowOf(web(login)).getLastLoadedUrl());

        // Loading a blank page first means the next assertion can only pass if the retry link
        // really reloaded the configured page.
        web(login).loadUrl("about:blank");
        send(login, "http://www.publisher.example/retry");
        assertEquals("http://www.publisher.example/login", shadowOf(web(login)).getLastLoadedUrl());

        assertTrue(send(login, "mailto:support@reader-app.example"));
        Intent mail = shadowOf(login).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@reader-app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        HelpJobTest.grant(login, Manifest.permission.CALL_PHONE);
        assertTrue(send(login, "tel:+441234567890"));
        Intent call = shadowOf(login).getNextStartedActivity();
        // Unlike the help page, which only dials, the login page places the call.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+441234567890", call.getDataString());
        // The mail and tel links leave the login page open.
        assertFalse(login.isFinishing());
    }

    /** Guest login and Back return to the app when opened from it, and only close otherwise. */
    @Test
    public void guestAndBack() {
        LoginWebBase fromApp = open(true);
        assertTrue(send(fromApp, "guestlogin:"));
        assertEquals(app.getArticleListClass().getName(), shadowOf(fromApp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fromApp.isFinishing());

        LoginWebBase onStart = open(false);
        onStart.onBackPressed();
        // When the page was opened at start, Back starts nothing and only closes it.
        assertNull(shadowOf(onStart).getNextStartedActivity());
        assertTrue(onStart.isFinishing());
    }

    /** The selected issue opens only when one of the user's permissions is among the issue's. */
    @Test
    public void permissionsAgainstTheSelectedIssue() {
        app.currentSelectedIssue = issueNeeding("premium;gold");
        LoginWebBase login = open(true);
        // The user has basic and silver, and the issue needs premium or gold, so nothing matches;
        // the permissions are stored anyway, but no Activity starts and the refusal dialog shows.
        assertTrue(send(login, loggedIn("reader", "basic;silver")));
        assertEquals("basic;silver", prefs.getUserPermissions());
        assertNull(shadowOf(login).getNextStartedActivity());
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You do not have permission to this content!", shadowOf(refused).getMessage().toString());

        // A new issue and a new page, because the refused attempt stays on the first one;
        // silver;gold shares gold with premium;gold, so the article list opens.
        app.currentSelectedIssue = issueNeeding("premium;gold");
        login = open(true);
        send(login, loggedIn("demo", "silver;gold"));
        assertEquals(app.getArticleListClass().getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** A "tess" permission selects the second endpoint, "tes" the main one. */
    @Test
    public void permissionSelectsEndpoint() {
        // The second endpoint must be filled in before the login can switch to it.
        VarsBase.secondDomain = "second.example";
        VarsBase.secondContainer = "second";
        VarsBase.secondRootFeedUUID = "feed-2";
        VarsBase.secondsubscriptionServiceName = "SECOND";
        // The tess entry moves domain and container to the second endpoint and stores
        // SCOTLAND_ENDPOINT as the current one.
        send(open(true), loggedIn("demo", "premium;tess"));
        assertEquals("second.example", VarsBase.domain);
        assertEquals("second", VarsBase.container);
        assertEquals(SharedPreferencesManager.SCOTLAND_ENDPOINT, prefs.getCurrentEndpoint());

        // A lone tes entry switches back to the first domain and container, so tes is not treated
        // as tess.
        send(open(true), loggedIn("demo", "tes"));
        assertEquals(VarsBase.firstDomain, VarsBase.domain);
        assertEquals(VarsBase.firstContainer, VarsBase.container);
        assertEquals(SharedPreferencesManager.MAIN_ENDPOINT, prefs.getCurrentEndpoint());
    }
}
