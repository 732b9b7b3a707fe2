/*
 * Stand-in for com.google.code.linkedinapi.client.LinkedInApiClientException from linkedin-j: a
 * failed API call.
 */
package com.google.code.linkedinapi.client;

public class LinkedInApiClientException extends RuntimeException {

    public LinkedInApiClientException(String message) {
        super(message);
    }
}
