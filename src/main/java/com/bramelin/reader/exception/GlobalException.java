package com.bramelin.reader.exception;

import android.util.Log;

/*
 * handle uncaught application errors
 */
public class GlobalException implements Thread.UncaughtExceptionHandler {

    private static final String TAG = GlobalException.class.getSimpleName();

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Only the message text is logged; the thread and the stack trace are not recorded.
        Log.e(TAG, "Error: " + e.getMessage());
    }
}
