package com.obrelio.drawer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Tag;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;

import stubs.contentserver.ContentServer;

/**
 * The host's part, shared by the launcher and the tests: the content server stand-in on this
 * machine with the JVM's HTTP proxy pointed at it, a main looper that runs while background
 * downloads go on, and the start of each Activity that the app asks for; and the helpers the
 * tests share.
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

    /**
     * A copy of the sample content folder (stubs/content) in a new temporary folder, deleted when
     * the JVM exits, whose device config has the given entries ("key": value, ...) added to its
     * additionalConfig; none when empty.
     */
    public static File sample(String additionalConfigEntries) throws IOException {
        Path from = Path.of("stubs/content");
        Path to = Files.createTempDirectory("content");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t);
                }
            }
        }
        writeConfig(to.toFile(), additionalConfigEntries);
        FileUtils.forceDeleteOnExit(to.toFile());
        return to.toFile();
    }

    /** Writes the device config of the content folder anew: the sample's, with the entries added as sample() adds them. */
    public static void writeConfig(File contentDir, String additionalConfigEntries) throws IOException {
        String json = new String(Files.readAllBytes(Path.of("stubs/content/dpcdemo/config.json")), StandardCharsets.UTF_8);
        if (!additionalConfigEntries.isEmpty()) {
            json = json.replace("\"additionalConfig\": {", "\"additionalConfig\": {" + additionalConfigEntries + ",");
        }
        Files.write(new File(contentDir, "dpcdemo/config.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Replaces the text in one file of a content folder (a test's own copy of the sample). */
    public static void replace(File contentDir, String file, String text, String replacement) throws IOException {
        Path path = contentDir.toPath().resolve(file);
        String json = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        Files.write(path, json.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
    }

    /** A port of this machine that no server listens on. */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Takes the device off the network, as the app's connectivity checks see it. */
    public static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) ReaderLibApplicationBase.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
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

    /** Runs the main looper, as settle does, until the condition holds; fails the test when it does not within millis. */
    public static void waitFor(BooleanSupplier condition, long millis) {
        waitFor(condition, millis, 100);
    }

    /** As waitFor(condition, millis), looking at the condition only every stepMillis. */
    public static void waitFor(BooleanSupplier condition, long millis, long stepMillis) {
        for (long t = 0; !condition.getAsBoolean(); t += stepMillis) {
            if (t > millis) {
                fail("condition not met within " + millis + " ms");
            }
            settle(stepMillis);
        }
    }

    /** Waits, as waitFor does, for the given Activity to ask for another, and starts that one. */
    public static Activity next(Activity activity, long millis) throws ClassNotFoundException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, millis);
        return next(activity);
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

    /** The views of the class under root, root included, depth first, that pass the test. */
    public static <T extends View> List<T> findAll(View root, Class<T> cls, Predicate<? super T> test) {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(root) && test.test(cls.cast(root))) {
            found.add(cls.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), cls, test));
            }
        }
        return found;
    }

    /** The first view that findAll gives, or null. */
    public static <T extends View> T find(View root, Class<T> cls, Predicate<? super T> test) {
        List<T> found = findAll(root, cls, test);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The TextViews under root, shown or not, whose text is exactly the given one. */
    public static List<TextView> texts(View root, String text) {
        return findAll(root, TextView.class, t -> text.contentEquals(t.getText()));
    }

    /** The names of the tags, as a list's toString() gives them. */
    public static String tagNames(List<Tag> tags) {
        List<String> names = new ArrayList<>();
        for (Tag tag : tags) {
            names.add(tag.getName());
        }
        return names.toString();
    }

    /** Loads the content as a display does, forced or not, and waits until it reports loaded. */
    public static void load(Content content, boolean forced) {
        final boolean[] loaded = new boolean[1];
        content.startLoadingWithDisplayTarget(new IDownloadedContentLoader() {
            @Override
            public void onContentLoaded(IContent c) {
                loaded[0] = true;
            }

            @Override
            public void onDownloadError(IContent c, Exception ex) {
                throw new AssertionError("loading failed", ex);
            }
        }, forced, 0);
        waitFor(() -> loaded[0], 15000);
    }

    /** A display target that does nothing with what it is told. */
    public static final IDownloadedContentLoader NO_LOADER = new IDownloadedContentLoader() {
        @Override
        public void onContentLoaded(IContent content) {
        }

        @Override
        public void onDownloadError(IContent content, Exception e) {
        }
    };
}
