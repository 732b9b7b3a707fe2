/*
 * Stand-in for com.facebook.android.FacebookError from the old Facebook Android SDK: an error the
 * Facebook service reported.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
