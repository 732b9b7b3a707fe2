/*
 * Stand-in for com.linkedin.platform.LISession from the LinkedIn Mobile SDK: the current session.
 * Nothing here creates an access token, so the session never holds one and is never valid.
 */
package com.linkedin.platform;

public class LISession {
    public AccessToken getAccessToken() {
        return null;
    }

    public boolean isValid() {
        return false;
    }
}
