/*
 * Stand-in for com.linkedin.platform.errors.LIAppErrorCode from the LinkedIn Mobile SDK: why
 * signing in failed.
 */
package com.linkedin.platform.errors;

public enum LIAppErrorCode {
    USER_CANCELLED,
    LINKEDIN_APP_NOT_FOUND
}
