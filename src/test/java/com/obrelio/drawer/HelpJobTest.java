/*
 * Checks that the help button opens the help Activity, that its web view shows the page bundled in
 * the app's assets unless the config gives a help URL, and that the page's WebViewClient turns
 * mailto and tel links into a mail chooser and a dial Intent. grant() edits the package info that
 * Robolectric keeps for the app, so that a permission the manifest requests counts as granted;
 * LoginWebJobTest uses it too.
 */
package com.obrelio.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.bramelin.reader.application.HelpActivityBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Help from the drawer, its page and its mailto and tel links. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest extends WithServer {

    /** Marks a permission the manifest asks for as granted to the app. */
    static void grant(Activity activity, String permission) {
        // Changing the flags of this PackageInfo in place is what makes later permission checks
        // report the permission as granted.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // requestedPermissions and requestedPermissionsFlags run in parallel, index for index; a
        // permission the manifest does not request is left ungranted without any error.
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            if (info.requestedPermissions[i].equals(permission)) {
                // The OR keeps any flag bits already set for that permission.
                info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
            }
        }
        // The telephony feature is turned on at every call, whichever permission is named.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    @Test
    public void helpPageAndItsLinks() throws Exception {
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        Activity main = SearchJobTest.startMainScreen();
        main.findViewById(R.id.btnHelp).performClick();
        // Host.next starts the Activity that the click asked for; the cast fails the test if it is
        // not the help Activity.
        HelpActivityBase help = (HelpActivityBase) Host.next(main);
        WebView web = help.findViewById(R.string.web_viewId);
        // The sample config has no helpUrl.
        assertEquals("file:///android_asset/HelpView/Help_android.html", shadowOf(web).getLastLoadedUrl());
        // Confirms that the bundled page's folder is really present in the assets, not just named
        // in the URL.
        assertTrue(help.getAssets().list("HelpView").length > 0);

        // A valid helpUrl in the config replaces the built-in page.
        app.dynamicConfigFile.setHelpUrl("http://www.publisher.example/help");
        // A new Activity is built so that its setup reads the changed config; the first one keeps
        // the page it loaded.
        help = Robolectric.buildActivity(HelpActivityBase.class).setup().get();
        web = help.findViewById(R.string.web_viewId);
        assertEquals("http://www.publisher.example/help", shadowOf(web).getLastLoadedUrl());

        // A true result means the client handled the link itself instead of letting the web view
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@publisher.example"));
        Intent chooser = shadowOf(help).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        grant(help, Manifest.permission.CALL_PHONE);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+441234567890"));
        Intent dial = shadowOf(help).getNextStartedActivity();
        // Even with CALL_PHONE granted, the help page only dials; the login page places a call for
        // the same link.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+441234567890", dial.getDataString());
    }
}
