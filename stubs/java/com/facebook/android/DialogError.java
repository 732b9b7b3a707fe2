/*
 * Stand-in for com.facebook.android.DialogError from the old Facebook Android SDK: the sign-in
 * dialog failed.
 */
package com.facebook.android;

public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
