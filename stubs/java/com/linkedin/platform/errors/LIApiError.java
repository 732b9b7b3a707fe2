/*
 * Stand-in for com.linkedin.platform.errors.LIApiError from the LinkedIn Mobile SDK: a failed API
 * request.
 */
package com.linkedin.platform.errors;

public class LIApiError extends Exception {

    public LIApiError(String message) {
        super(message);
    }
}
