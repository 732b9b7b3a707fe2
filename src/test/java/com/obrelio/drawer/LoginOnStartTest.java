/*
 * Starts the app against a copy of the sample whose config has showLoginScreenOnStart set to true,
 * and checks which screen StartActivity opens after its splash. A device with no login is sent to
 * LoginWebBase, and StartActivity finishes. A device that has authenticated goes on to
 * ContentWebViewBase and keeps the permission the server gave.
 */
package com.obrelio.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.LoginWebBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start with a config that shows the login screen on start: the device login decides. */
@RunWith(RobolectricTestRunner.class)
public class LoginOnStartTest extends WithServer {

    /** Serves a copy of the sample whose config asks for the login screen on start. */
    @BeforeClass
    public static void startServer() throws Exception {
        // An empty string adds no entries, and the flag is switched only in this temporary copy,
        // so stubs/content stays as it is for the other tests.
        File content = Host.sample("");
        Host.replace(content, "dpcdemo/config.json", "\"showLoginScreenOnStart\": false", "\"showLoginScreenOnStart\": true");
        // Host.startServer also points the JVM's HTTP proxy at this server.
        server = Host.startServer(content);
    }

    /** The app downloads the config at its start; waits for it to be parsed. */
    @Before
    public void configDownloaded() {
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        // Waiting for the flag itself, not just for any download, ensures the parsed config is the
        // changed one; after 10 s the test fails.
        Host.waitFor(() -> app.dynamicConfigFile.getShowLoginScreenOnStart(), 10000);
    }

    @Test
    public void opensTheLoginPageForADeviceNotLoggedIn() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();

        // startedAfterSplash gives the Intent that StartActivity started once its splash was over.
        Intent next = StartActivityTest.startedAfterSplash(controller);
        assertEquals(LoginWebBase.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void opensTheIssueListForALoggedInDevice() {
        // The URL is built from the current domain and container and must be set before
        // authenticate is called.
        VarsBase.setSubscriptionAuthURL("http://" + VarsBase.domain + "/external/authenticate/" + VarsBase.container);
        assertEquals(200, HttpConnection.authenticate("demo", "demo"));
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();

        Intent next = StartActivityTest.startedAfterSplash(controller);
        assertEquals(ContentWebViewBase.class.getName(), next.getComponent().getClassName());
        // The permission list the server returned at login is the one stored for the user.
        assertEquals("premium", SharedPreferencesManager.getSharedInstance().getUserPermissions());
        // Logging out keeps the login from reaching the other test, which needs a device with no
        // login.
        HttpConnection.logout();
    }
}
