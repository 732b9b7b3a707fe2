/*
 * Stand-in for com.linkedin.platform.LISessionManager from the LinkedIn Mobile SDK, which is not
 * on Maven Central. Signing in goes through the LinkedIn app, which is not installed here, so init
 * answers onAuthError with LINKEDIN_APP_NOT_FOUND and the session stays without a token.
 */
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linkedin.platform.errors.LIAppErrorCode;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {
    private static LISessionManager instance;

    private final LISession session = new LISession();

    private LISessionManager() {
    }

    public static synchronized LISessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LISessionManager();
        }
        return instance;
    }

    public LISession getSession() {
        return session;
    }

    /**
     * Nothing here creates an access token and the session keeps none, so there is nothing to take.
     */
    public void init(AccessToken accessToken) {
    }

    public void init(Activity activity, Scope scope, AuthListener callback, boolean showGoToAppStoreDialog) {
        callback.onAuthError(new LIAuthError(LIAppErrorCode.LINKEDIN_APP_NOT_FOUND, "LinkedIn app is not installed"));
    }

    /**
     * init starts no LinkedIn activity, so no result belongs to it.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void clearSession() {
    }
}
