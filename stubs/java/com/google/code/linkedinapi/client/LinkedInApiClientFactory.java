/*
 * Stand-in for com.google.code.linkedinapi.client.LinkedInApiClientFactory from linkedin-j. The
 * clients it makes can't reach LinkedIn (see LinkedInApiClient).
 */
package com.google.code.linkedinapi.client;

import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;

public class LinkedInApiClientFactory {

    private LinkedInApiClientFactory() {
    }

    public static LinkedInApiClientFactory newInstance(String consumerKey, String consumerSecret) {
        return new LinkedInApiClientFactory();
    }

    public LinkedInApiClient createLinkedInApiClient(LinkedInAccessToken accessToken) {
        return new LinkedInApiClient();
    }
}
