/*
 * Logs the message of any uncaught throwable and then hands it to the default handler that existed
 * when this instance was created, or kills the current process if there was none.
 */
package com.bramelin.reader.exception;

import android.os.Process;
import android.util.Log;

/*
 * handle uncaught application errors
 */
public class GlobalException implements Thread.UncaughtExceptionHandler {

    private static final String TAG = GlobalException.class.getSimpleName();

    /**
     * Read once at construction, so a default handler installed later is never called from here.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(TAG, "Error: " + e.getMessage());
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, e);
        } else {
            Process.killProcess(Process.myPid());
        }
    }
}
