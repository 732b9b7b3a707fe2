/*
 * Stand-in for com.google.code.linkedinapi.client.oauth.LinkedInRequestToken from linkedin-j: the
 * request token the user authorizes on LinkedIn's authorization page.
 */
package com.google.code.linkedinapi.client.oauth;

public class LinkedInRequestToken extends LinkedInOAuthToken {
    private static final String AUTHORIZE_URL = "https://www.linkedin.com/uas/oauth/authorize?oauth_token=";

    public LinkedInRequestToken(String token, String tokenSecret) {
        super(token, tokenSecret);
    }

    public String getAuthorizationUrl() {
        return AUTHORIZE_URL + getToken();
    }
}
