/*
 * Stand-in for com.google.code.linkedinapi.client.LinkedInApiClient from linkedin-j. The LinkedIn
 * REST API can't be reached here, so every call throws LinkedInApiClientException.
 */
package com.google.code.linkedinapi.client;

import com.google.code.linkedinapi.schema.Person;
import com.google.code.linkedinapi.schema.VisibilityType;

public class LinkedInApiClient {

    LinkedInApiClient() {
    }

    public Person getProfileForCurrentUser() {
        throw new LinkedInApiClientException("LinkedIn API not reachable: profile of the current user");
    }

    public void postShare(String commentText, String title, String url, String imageUrl, VisibilityType visibility) {
        throw new LinkedInApiClientException("LinkedIn API not reachable: share " + url);
    }
}
