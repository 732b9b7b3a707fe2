/*
 * Stand-in for com.linkedin.platform.errors.LIAuthError from the LinkedIn Mobile SDK: a failed
 * sign-in, with its error code.
 */
package com.linkedin.platform.errors;

public class LIAuthError {
    private final LIAppErrorCode errorCode;
    private final String errorMessage;

    public LIAuthError(LIAppErrorCode errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public LIAppErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}
