/*
 * Stand-in for com.facebook.android.AsyncFacebookRunner from the old Facebook Android SDK. The
 * Graph API can't be reached here, so every request ends in the listener's onIOException; logout
 * clears the Facebook session and completes.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void request(String graphPath, RequestListener listener) {
        request(graphPath, new Bundle(), "GET", listener, null);
    }

    public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener, Object state) {
        listener.onIOException(new IOException("Facebook Graph API not reachable: " + httpMethod + " " + graphPath), state);
    }

    public void logout(Context context, RequestListener listener) {
        facebook.setAccessToken(null);
        facebook.setAccessExpires(0);
        listener.onComplete("true", null);
    }

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
