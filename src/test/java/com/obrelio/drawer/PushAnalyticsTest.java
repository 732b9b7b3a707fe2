package com.obrelio.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Push registration and messages and analytics, with a device config that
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
    public void freshDeviceRegistersAndABroadcastMessageBecomesANotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Map<String, ServiceController<?>> running = new HashMap<>();
        List<Intent> asked = new ArrayList<>();
        List<Intent> answered = new ArrayList<>();
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Before the list starts, the push service has answered each request, the config's sender's
        // last, and the app keeps the last id it was given.
        Host.waitFor(() -> {
            runStartedServices(running, asked, answered);
            return "123456789".equals(VarsBase.GCM_SENDER) && shadowOf(start).peekNextStartedActivity() != null
                    && !asked.isEmpty() && asked.size() == answered.size()
                    && answered.get(answered.size() - 1).getStringExtra("registration_id").equals(GCMMessaging.getRegistrationId(app));
        }, 20000);
        assertEquals("123456789", asked.get(asked.size() - 1).getStringExtra("sender"));
        Activity list = Host.next(start);
        // The list's table is filled before the test ends, so that no late call of this app's
        // reaches the next test's.
        Host.waitFor(() -> PrintPagesTest.shows(list, "Summer 2024"), 20000);
        Host.waitFor(() -> GCMMessaging.isTokenSentToServer(app), 20000);
        assertEquals(GCMMessaging.getRegistrationId(app), server.pushToken("dpcdemo", ReaderLibApplicationBase.getDeviceID()));

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", "New issue out"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> {
            runStartedServices(running, asked, answered);
            return shadowOf(nm).size() == 1;
        }, 20000);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(ReaderLibApplicationBase.getInstance().getAppName(), shadowOf(n).getContentTitle().toString());
        assertEquals("New issue out", shadowOf(n).getContentText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ContentWebViewBase.class.getName(), tap.getComponent().getClassName());
    }

    private static int starts;

    /**
     * Runs the services the app has started, as the system does: each created once and then given
     * each start. Registration requests go to asked, registration answers handed to the app to
     * answered.
     */
    static void runStartedServices(Map<String, ServiceController<?>> running, List<Intent> asked, List<Intent> answered) {
        Context app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf((Application) app).getNextStartedService()) != null; ) {
            if ("com.google.android.c2dm.intent.REGISTER".equals(intent.getAction())) {
                asked.add(intent);
            } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
                answered.add(intent);
            }
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = running.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++starts);
        }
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
