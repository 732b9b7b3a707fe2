package com.bramelin.reader.lib.model;

/**
 * Failure of a content request. Wraps the original exception (whose message holds the HTTP status
 * when there was one) and the subscription pages the server named in its response headers.
 */
public class BramelinHttpException extends Exception {

    public Exception originalException;
    public String Webpage_password;
    public String Webpage_signup;
    /**
     * -1: no special case; -2: captive network login required.
     */
    public int bramelinExceptionCode = -1;

    public BramelinHttpException() {
        super();
    }
}
