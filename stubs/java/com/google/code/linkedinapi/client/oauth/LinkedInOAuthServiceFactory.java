/*
 * Stand-in for com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory from
 * linkedin-j. The released 1.0.416 lacks the scope overload the project calls and needs JAXB.
 * The services it makes can't reach LinkedIn: every token request throws
 * LinkedInOAuthServiceException.
 */
package com.google.code.linkedinapi.client.oauth;

public class LinkedInOAuthServiceFactory {
    private static final LinkedInOAuthServiceFactory INSTANCE = new LinkedInOAuthServiceFactory();

    private LinkedInOAuthServiceFactory() {
    }

    public static LinkedInOAuthServiceFactory getInstance() {
        return INSTANCE;
    }

    public LinkedInOAuthService createLinkedInOAuthService(String consumerKey, String consumerSecret, String scope) {
        return new LinkedInOAuthService() {
            @Override
            public LinkedInRequestToken getOAuthRequestToken(String callbackUrl) {
                throw new LinkedInOAuthServiceException("LinkedIn OAuth not reachable: request token for " + callbackUrl);
            }

            @Override
            public LinkedInAccessToken getOAuthAccessToken(LinkedInRequestToken requestToken, String oauthVerifier) {
                throw new LinkedInOAuthServiceException("LinkedIn OAuth not reachable: access token for " + requestToken.getToken());
            }
        };
    }
}
