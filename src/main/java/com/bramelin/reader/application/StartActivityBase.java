/*
 * Launch activity that goes fullscreen, requests the device UUID from the application and forwards
 * to the issue list activity, finishing itself. CheckAndCleanOldData compares the APK file's
 * last-modified time with the value saved in install.txt in the data directory. When they differ,
 * a background task clears the cached issue data and saves the new time before the issue list
 * opens, so the cache is cleared once after each install or update.
 */
package com.bramelin.reader.application;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class StartActivityBase extends Activity {

	static final String TAG = StartActivityBase.class.getSimpleName();
	ReaderLibApplicationBase readerLibApplication;
	private long lastModified;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readerLibApplication = ReaderLibApplicationBase.getInstance();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		readerLibApplication.getDeviceUuid(readerLibApplication);

		showSplashScreen();
	}

	protected void showSplashScreen(){
		measureScreen();
	}

	/**
	 * Both branches open the issue list; the display sizes only decide whether the device UUID is
	 * requested a second time.
	 */
	protected void measureScreen() {
		if (ReaderLibApplicationBase.AppDisplaySize_Portrait != null &&
				ReaderLibApplicationBase.AppDisplaySize_Landscape != null) {
			readerLibApplication.getDeviceUuid(readerLibApplication);
			startIssueList();
		} else {
			startIssueList();
		}
	}

	/**
	 * With no data directory (a first run), it creates the directory and records the time without
	 * clearing anything. A missing or unreadable install.txt reads as 0, so for example a stored 0
	 * against an APK time of 1500 triggers the clear.
	 */
	public void CheckAndCleanOldData(){
		lastModified = 0;
		File apkFile = new File(getApplicationInfo().sourceDir);

		if(apkFile.exists())
			lastModified = apkFile.lastModified();

		File dataDir = new File(readerLibApplication.getDataDirectory());
		if(!dataDir.exists()){
			dataDir.mkdirs();
			saveLastModifiedDate(lastModified);
			readerLibApplication.getDeviceUuid(readerLibApplication);
			startIssueList();
		}else {
			long storedIntallDate = loadLastModifiedDate();
			if(storedIntallDate != lastModified){
				// The issue list start is deferred to onPostExecute, so it runs only after
				// clearing has finished.
				new ClearCacheAsyncTask().execute();
			}else{
				readerLibApplication.getDeviceUuid(readerLibApplication);
				startIssueList();
			}
		}
	}

	/**
	 * FileWriter without append mode replaces the file, so it holds only the latest time as
	 * decimal text. Failures are only logged, and the next launch may then clear again.
	 */
	private void saveLastModifiedDate(long lastModified){
		File installFile = new File(readerLibApplication.getDataDirectory(), "install.txt");
		FileWriter writer;
		try {
			writer = new FileWriter(installFile);
			writer.append("" + lastModified);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			Log.d(TAG, "Error: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private long loadLastModifiedDate(){
		File installFile = new File(readerLibApplication.getDataDirectory(), "install.txt");
		if(!installFile.exists())
			return 0;
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(installFile));
			try {
				String line;
				while ((line = br.readLine()) != null)
					text.append(line);
			} finally {
				br.close();
			}
			return Long.valueOf(text.toString());
		}
		catch (IOException e) {
			Log.d(TAG, "Error: " + e.getMessage());
			return 0;
		}
		catch (NumberFormatException e) {
			Log.d(TAG, "Error: " + e.getMessage());
			return 0;
		}
	}

	private class ClearCacheAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			Log.e(TAG, "onPreExecute (StartActivityBase)");
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Log.e(TAG, "doInBackground start (StartActivityBase)");
			readerLibApplication.cleanPendingLevels(10);
			readerLibApplication.rootFeed.removeIssueContents();
			readerLibApplication.rootFeed.getDcsm().ClearData();
			saveLastModifiedDate(lastModified);
			readerLibApplication.getDeviceUuid(readerLibApplication);
			Log.e(TAG, "doInBackground end (StartActivityBase)");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.e(TAG, "onPostExecute (StartActivityBase)");
			readerLibApplication.setCacheCleared(true);
			Log.e(TAG, "isCacheCleared startActivity" + readerLibApplication.isCacheCleared());
			readerLibApplication.stopParsing = false;
			startIssueList();
		}
	}

	/**
	 * Calls finish so the launch screen leaves the back stack once the issue list opens.
	 */
	protected void startIssueList(){
		Intent i = new Intent(getApplicationContext(), readerLibApplication.getIssueListClass());
		startActivity(i);
		finish();
	}
}
