/*
 * Stand-in for com.google.code.linkedinapi.client.oauth.LinkedInAccessToken from linkedin-j: the
 * access token that signs API calls.
 */
package com.google.code.linkedinapi.client.oauth;

public class LinkedInAccessToken extends LinkedInOAuthToken {

    public LinkedInAccessToken(String token, String tokenSecret) {
        super(token, tokenSecret);
    }
}
