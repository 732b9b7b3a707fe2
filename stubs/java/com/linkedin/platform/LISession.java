/*
 * Stand-in for com.linkedin.platform.LISession from the LinkedIn Mobile SDK: the current session,
 * valid while it holds an access token.
 */
package com.linkedin.platform;

public class LISession {
    private AccessToken accessToken;

    public AccessToken getAccessToken() {
        return accessToken;
    }

    void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public boolean isValid() {
        return accessToken != null;
    }
}
