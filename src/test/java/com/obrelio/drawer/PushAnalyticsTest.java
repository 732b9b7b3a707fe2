package com.obrelio.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.VarsBase;
import com.google.android.gcm.GCMMessaging;
import com.google.android.gcm.GCMReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push registration and messages (job 24) and analytics (job 25), with a device config that
 * carries a push sender id and an analytics id, served by the content stand-in. The analytics
 * library keeps one instance, with the first test's database, for the whole run, so the analytics
 * test comes first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushAnalyticsTest extends WithServer {

    static final String PUSH_AND_ANALYTICS = "\"pushNotificationID\": \"123456789\", \"googleAnalyticsID\": \"UA-1234-1\"";
    static File content;
    @BeforeClass
    public static void startServer() throws Exception {
        content = Host.sample(PUSH_AND_ANALYTICS);
        server = Host.startServer(content);
    }

    @Test
    public void deviceWithATokenRegistersAndAMessageBecomesANotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("registration_id", "token-1").commit();
        startIssueList();
        Host.waitFor(() -> GCMMessaging.isTokenSentToServer(app), 20000);
        assertEquals("token-1", server.pushToken("dpcdemo", ReaderLibApplicationBase.getDeviceID()));

        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New issue out");
        Robolectric.buildService(C2DMReceiver.class, message).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> shadowOf(nm).size() == 1, 20000);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(ReaderLibApplicationBase.getInstance().getAppName(), shadowOf(n).getContentTitle().toString());
        assertEquals("New issue out", shadowOf(n).getContentText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ContentWebViewBase.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void analyticsHitsFromTheScreensCarryCustomDimensions() throws Exception {
        ShareCommentsTest.openFirstArticle();
        String device = "cd2=" + ReaderLibApplicationBase.getDeviceID();
        // The article's page view names its path on the hits that follow it.
        Host.waitFor(() -> hits().stream().anyMatch(h -> h.contains("cd=%2FSpring%202024%2FText%2FWelcome%20to%20Spring")
                && h.contains("cd5=Purchased")), 20000);
        List<String> hits = hits();
        assertTrue(hits.stream().allMatch(h -> h.contains("tid=UA-1234-1") && h.contains("t=screenview")));
        // The issue list is reported as Free, with the reader's device id.
        assertTrue(hits.get(0).contains("cd5=Free"));
        assertTrue(hits.stream().anyMatch(h -> h.contains(device)));
    }

    /** A config without the push and analytics ids turns both off: no registration, no hits. */
    @Test
    public void configWithoutIdsSendsNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Host.writeConfig(content, "\"pushNotificationID\": \"\"");
        try {
            Host.waitFor(() -> ReaderLibApplicationBase.getInstance().dynamicConfigFile.isValid(), 20000);
            ReaderLibApplicationBase.getInstance().dynamicConfigFile.download();
            Host.waitFor(() -> !VarsBase.GCM_ENABLED && !VarsBase.googleAnalyticsEnabled, 20000);
            int before = hits().size();
            String registered = server.pushToken("dpcdemo", ReaderLibApplicationBase.getDeviceID());
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("registration_id", "token-2").commit();
            startIssueList();
            assertFalse(GCMMessaging.isTokenSentToServer(app));
            assertEquals(registered, server.pushToken("dpcdemo", ReaderLibApplicationBase.getDeviceID()));
            assertEquals(before, hits().size());
        } finally {
            Host.writeConfig(content, PUSH_AND_ANALYTICS);
        }
    }

    /** Without a registration id nothing is sent, and Play services are missing on this host. */
    @Test
    public void withoutATokenNothingIsRegistered() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The device id outlives each test's app, so an earlier test's token may be on record.
        String registered = server.pushToken("dpcdemo", ReaderLibApplicationBase.getDeviceID());
        startIssueList();
        assertTrue(VarsBase.GCM_ENABLED);
        assertFalse(GCMMessaging.isTokenSentToServer(app));
        assertEquals(registered, server.pushToken("dpcdemo", ReaderLibApplicationBase.getDeviceID()));
        assertFalse(GCMReceiver.checkPlayServices(app));
    }

    /** The hits the analytics library has stored for dispatch. */
    static List<String> hits() {
        List<String> hits = new ArrayList<>();
        File db = RuntimeEnvironment.getApplication().getDatabasePath("google_analytics_v4.db");
        if (db.exists()) {
            SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor c = d.rawQuery("SELECT hit_string FROM hits2 ORDER BY hit_id", null)) {
                while (c.moveToNext()) {
                    hits.add(c.getString(0));
                }
            } finally {
                d.close();
            }
        }
        return hits;
    }

    static Activity startIssueList() throws Exception {
        Activity list = Host.next(Robolectric.buildActivity(StartActivity.class).setup().get(), 20000);
        Host.settle(1000);
        return list;
    }
}
