/*
 * Stand-in for com.linkedin.platform.APIHelper from the LinkedIn Mobile SDK. The LinkedIn REST API
 * can't be reached here, so every request ends in the listener's onApiError.
 */
package com.linkedin.platform;

import android.content.Context;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;

public class APIHelper {
    private static APIHelper instance;

    private APIHelper() {
    }

    public static synchronized APIHelper getInstance(Context context) {
        if (instance == null) {
            instance = new APIHelper();
        }
        return instance;
    }

    public void getRequest(Context context, String url, ApiListener apiListener) {
        apiListener.onApiError(new LIApiError("LinkedIn API not reachable: GET " + url));
    }

    public void postRequest(Context context, String url, String body, ApiListener apiListener) {
        apiListener.onApiError(new LIApiError("LinkedIn API not reachable: POST " + url));
    }
}
