/*
 * Drives the Settings screen under Robolectric against the test server: the cache-issues switch,
 * Clear cache, login state, the device id, the support mail, logout and login. Before each test
 * the authenticate URL is pointed at the server and the application instance is fetched again.
 * Both tests work through that application and the shared preferences singleton, which the screen
 * and the server calls change as the test goes.
 */
package com.obrelio.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bramelin.reader.application.LoginWebBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SettingsBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Settings screen's cache, account, device id and support parts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends WithServer {

    /**
     * Fetched again before every test, because Robolectric builds a fresh application for each
     * test.
     */
    ReaderLibApplicationBase app;

    /**
     * Uses plain http on the server's port, with VarsBase.container appended, so that
     * HttpConnection.authenticate and the later logout reach the test server.
     */
    @Before
    public void pointAuthenticateAtServer() {
        // Authenticate and logout default to https.
        VarsBase.setSubscriptionAuthURL("http://127.0.0.1:" + server.getPort() + "/external/authenticate/" + VarsBase.container);
        app = ReaderLibApplicationBase.getInstance();
    }

    /**
     * Flips the cache-issues switch both ways, then clears the cache and checks that the config
     * comes back and that the initialize state is reset.
     */
    @Test
    public void clearCacheAndCacheIssuesSwitch() throws Exception {
        Activity main = SearchJobTest.startMainScreen();
        main.findViewById(R.id.btnSettingsId).performClick();
        // Opening Settings finishes the main screen, so the next started screen is the one to
        // check.
        assertTrue(main.isFinishing());
        Activity settings = Host.next(main);
        assertTrue(settings instanceof SettingsBase);

        CheckBox cacheIssues = settings.findViewById(R.string.settingsCacheIssueCheckBoxId);
        // The switch starts unchecked, and each click flips app.getCacheIssues to match it.
        assertFalse(cacheIssues.isChecked());
        cacheIssues.performClick();
        assertTrue(app.getCacheIssues());
        cacheIssues.performClick();
        assertFalse(app.getCacheIssues());

        // Deleting the config first means its reappearance shows that Clear cache downloaded it
        // again; the assert on delete() also shows that the file existed.
        File config = new File(app.dynamicConfigFile.getFilePath());
        assertTrue(config.delete());
        settings.findViewById(R.string.settingsClearCacheId).performClick();
        // Clearing runs in the background, so the test waits up to 20000 ms for isCacheCleared.
        Host.waitFor(app::isCacheCleared, 20000);
        assertTrue("config downloaded again", config.isFile());
        // Clearing also drops the click holder and resets alreadyInitializeExecuted.
        assertNull(app.clickHolder);
        assertFalse(app.alreadyInitializeExecuted);
    }

    /**
     * Logs in at the server, then checks the account panel, Copy, the support chooser, logout and
     * the login button on one Settings screen.
     */
    @Test
    public void loginLogoutDeviceIdAndSupport() throws Exception {
        // 200 is the HTTP status of the authenticate request against the test server.
        assertEquals(200, HttpConnection.authenticate("demo", "demo"));
        Host.waitFor(() -> app.dynamicConfigFile != null
                && Boolean.TRUE.equals(app.dynamicConfigFile.getLoginExists()), 10000);
        // Built only after the config reports loginExists, so the panel check below sees the
        // account panel.
        SettingsBase settings = Robolectric.buildActivity(SettingsBase.class).setup().get();
        // The sample config has loginExists, which shows the account panel.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_account_panel).getVisibility());
        SharedPreferencesManager prefs = SharedPreferencesManager.getSharedInstance();
        // Set here so that the logout later must reset it to an empty string.
        prefs.setUsername("demo");

        // Device id and Copy.
        String id = app.getDeviceUuid(app);
        assertEquals(id, ((TextView) settings.findViewById(R.string.settingsUUIDTextView)).getText().toString());
        settings.findViewById(R.string.settingsCopyUUIDButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the id as the first item of the primary clip.
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Contact support: an e-mail chooser to the support address with the diagnostics.
        settings.findViewById(R.id.settings_contactSupportBtn).performClick();
        // The mail intent is wrapped inside the chooser as EXTRA_INTENT, so it is read out on the
        // next line.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(VarsBase.appSupportContactEmail, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body itself is the failure message, so a failed check shows what was sent.
        assertTrue(body, body.contains("ver:" + app.getAppVersionName()) && body.contains("OS: Android")
                && body.contains("Device: ") && body.contains(id));

        // Logout is offered once IsDeviceLogged says yes; it logs out at the server and clears.
        Button logout = settings.findViewById(R.string.settingsLogoutId);
        // The button stays disabled until the device-logged check answers, which is why the test
        // waits for it.
        Host.waitFor(logout::isEnabled, 10000);
        // The permission "premium" comes from the login at the server.
        assertEquals("premium", prefs.getUserPermissions());
        logout.performClick();
        // Logout ends with a cache clear, after which the username and permissions are empty
        // strings and the device no longer counts as logged in.
        Host.waitFor(app::isCacheCleared, 20000);
        assertEquals("", prefs.getUsername());
        assertEquals("", prefs.getUserPermissions());
        assertFalse(HttpConnection.isDeviceLogged());

        // Login opens the login page from the app.
        settings.findViewById(R.string.settingsLoginId).performClick();
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginWebBase.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra(LoginWebBase.LOGIN_FROM_APP, false));
        // Starting the login page also finishes Settings.
        assertTrue(settings.isFinishing());
    }
}
