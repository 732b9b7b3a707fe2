/*
 * Stand-in for com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceException from
 * linkedin-j: a failed OAuth token request.
 */
package com.google.code.linkedinapi.client.oauth;

public class LinkedInOAuthServiceException extends RuntimeException {

    public LinkedInOAuthServiceException(String message) {
        super(message);
    }
}
