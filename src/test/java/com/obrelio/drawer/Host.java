package com.obrelio.drawer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;

import stubs.contentserver.ContentServer;

/**
 * The host's part, shared by the launcher and the tests: the content server stand-in on this
 * machine with the JVM's HTTP proxy pointed at it, a main looper that runs while background
 * downloads go on, and the start of each Activity that the app asks for.
 */
public final class Host {

    private Host() {
    }

    /** Starts the stand-in on a free port over stubs/content and sends the app's HTTP to it. */
    public static ContentServer startServer() throws IOException {
        return startServer(new File("stubs/content"));
    }

    /** As startServer(), over another content folder (a test's own copy of the sample). */
    public static ContentServer startServer(File contentDir) throws IOException {
        ContentServer server = ContentServer.start(contentDir, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** Runs the main looper, and its clock, for the given time while other threads work. */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Starts the Activity that the given one asked for last, or returns null when it asked for none. */
    public static Activity next(Activity activity) throws ClassNotFoundException {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }
}
