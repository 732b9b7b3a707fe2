/*
 * Reads the application's current display size, stores it in the static AppDisplaySize_Portrait
 * field and persists it through the application, then logs the size. It then starts the issue list
 * activity and finishes, so it never stays on the back stack.
 */
package com.bramelin.reader.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bramelin.reader.lib.model.Size;

public class PortraitActivity extends Activity {
    private static final String TAG = PortraitActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the app
        ReaderLibApplicationBase readerLibApplication = (ReaderLibApplicationBase)this.getApplication();

        // Get current portrait display size
        ReaderLibApplicationBase.AppDisplaySize_Portrait = readerLibApplication.GetAppCurrentDisplaySize();

        // Set stored value
        readerLibApplication.SaveAppDisplaySizePortrait(ReaderLibApplicationBase.AppDisplaySize_Portrait);

        // The size is read a second time here only for the log line; the stored value above is not
        // reused.
        Size currentSize = readerLibApplication.GetAppCurrentDisplaySize();
        Log.e(TAG, "Portrait activity: " + currentSize.width + " " + currentSize.height);

        // Start the issue list activity
        Intent intent = new Intent(getApplicationContext(), readerLibApplication.getIssueListClass());
        // The target class comes from the application, so each app variant decides which issue
        // list screen opens.
        startActivity(intent);

        // Finish this activity
        finish();
    }
}
