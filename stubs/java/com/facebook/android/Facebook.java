/*
 * Stand-in for com.facebook.android.Facebook from the old Facebook Android SDK (3.x and earlier),
 * which is not on Maven Central. It keeps the access token and its expiry, but signing in can't be
 * completed here: authorize answers the listener's onError.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {
    private String accessToken = null;
    private long accessExpires = 0;

    public Facebook(String appId) {
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    /**
     * True with a token that has not expired; an expiry of 0 means the token does not expire.
     */
    public boolean isSessionValid() {
        return accessToken != null
                && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        listener.onError(new DialogError("Facebook sign-in is not available"));
    }

    /**
     * authorize starts no sign-in activity, so no result belongs to it.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
