/*
 * Stand-in for com.google.code.linkedinapi.client.oauth.LinkedInOAuthToken from linkedin-j: an
 * OAuth token and its secret.
 */
package com.google.code.linkedinapi.client.oauth;

public abstract class LinkedInOAuthToken {
    private final String token;
    private final String tokenSecret;

    protected LinkedInOAuthToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }
}
