/*
 * Records the display size while in landscape: it stores the size in a static field and through
 * the application, logs the current size, then opens the issue list and finishes.
 */
package com.bramelin.reader.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bramelin.reader.lib.model.Size;

public class LandscapeActivity extends Activity {
	
	private static final String TAG = LandscapeActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ReaderLibApplicationBase readerLibApplication = ((ReaderLibApplicationBase) (getApplication()));
		
		ReaderLibApplicationBase.AppDisplaySize_Landscape = readerLibApplication.GetAppCurrentDisplaySize();
		
		readerLibApplication.SaveAppDisplaySizeLandscape(ReaderLibApplicationBase.AppDisplaySize_Landscape);
		
		Size s = readerLibApplication.GetAppCurrentDisplaySize();
		
		Log.e(TAG, "Landscape activity: " + s.width + " " + s.height);
		
        Intent i = new Intent(getApplicationContext(),
        		readerLibApplication.getIssueListClass());
        startActivity(i);
        // Finishing right away keeps this activity out of the back stack.
        finish();
	}
}
