/*
 * Queues thumbnail downloads on a single-thread executor, so images load one at a time in request
 * order. Each decoded bitmap is posted through a main-looper handler. The row and imageId are
 * passed back unchanged so the listener can tell which request the bitmap answers.
 */
package com.bramelin.reader.lib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.VarsBase;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails of server images by image id on a background thread, one at a time, and hands
 * each bitmap to its listener on the UI thread. Failed loads are only logged.
 */
public class ImageThreadLoader {

    static final String TAG = ImageThreadLoader.class.getSimpleName();

    public interface ImageLoadedListener {
        void imageLoaded(int row, String id, Bitmap bitmap);
    }

    private final int thumbSize;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * @param thumbSize requested image width in pixels; the height follows the image's aspect ratio.
     */
    public ImageThreadLoader(int thumbSize) {
        this.thumbSize = thumbSize;
    }

    public void loadImage(final String imageId, final int row, final ImageLoadedListener listener) {
        // A null or empty id queues nothing, so the listener is never called for it.
        if (TextUtils.isEmpty(imageId)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(imageId);
                // A failed download or decode produces no callback at all, so the caller gets no
                // failure signal.
                if (bitmap != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.imageLoaded(row, imageId, bitmap);
                        }
                    });
                }
            }
        });
    }

    private Bitmap download(String imageId) {
        HttpURLConnection connection = null;
        try {
            // The thumbSize of 120 gives "<image URL><id>?w=120&h=0"; passing 0 for the height
            // leaves it to follow the aspect ratio.
            URL url = new URL(VarsBase.getImageURL() + imageId + String.format("?w=%d&h=%d", thumbSize, 0));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Headers must be set before getResponseCode, because that call sends the request.
            ReaderLibApplicationBase.setRequestHeaders(connection);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                try {
                    // decodeStream returns null for data it can't decode, and that null is
                    // returned as a failed load.
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
            // Reached only for non-200 responses.
            Log.d(TAG, "Bad response: " + connection.getResponseCode() + " for url :" + url);
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Error: " + e.getMessage());
        } finally {
            // Runs on every path, including the early return after decoding, so the connection is
            // always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
