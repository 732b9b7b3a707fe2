/*
 * Stand-in for com.google.code.linkedinapi.client.oauth.LinkedInOAuthService from linkedin-j: the
 * OAuth 1.0a token exchange with LinkedIn.
 */
package com.google.code.linkedinapi.client.oauth;

public interface LinkedInOAuthService {
    LinkedInRequestToken getOAuthRequestToken(String callbackUrl);

    LinkedInAccessToken getOAuthAccessToken(LinkedInRequestToken requestToken, String oauthVerifier);
}
