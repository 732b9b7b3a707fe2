package com.bramelin.reader.lib.model;

/**
 * A content url that is not a valid url; the message is the url.
 */
public class ValidUrlException extends Exception {

    public ValidUrlException(String url) {
        super(url);
    }
}
