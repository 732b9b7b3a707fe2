/*
 * Click handler that clears the reader's cached data in a fixed order. It halts parsing and issue
 * caching, waits for the cache issue manager to report that it has stopped, and only then starts
 * ClearCacheAsyncTask on the UI thread. The task shows a progress dialog and resets tags, feed
 * state, issue contents, selections and products in the background. It optionally downloads the
 * dynamic config file again, and at the end it turns parsing back on and dismisses the dialog.
 */
package com.bramelin.reader.lib.helper;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.lib.model.DynamicConfigFile;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.CacheIssueManager;

public class ClearCache implements View.OnClickListener {

    private static final String TAG = ClearCache.class.getSimpleName();
    ReaderActivityBase readerActivityBase;
    ReaderLibApplicationBase readerLibApplication;
    /**
     * Set true when the background work starts and false in onPostExecute; the constructor only
     * supplies the starting value.
     */
    boolean isClearing = false;

    public ClearCache(ReaderActivityBase base, boolean isClearing) {
        this.readerActivityBase = base;
        this.isClearing = isClearing;
        readerLibApplication = ReaderLibApplicationBase.getInstance();
    }

    @Override
    public void onClick(View v) {
        // Halts parsing while the clear runs; onPostExecute sets it back to false.
        readerLibApplication.stopParsing = true;
        // The stop listener is registered before stopCachingIssue is called so the stop notice
        // cannot be missed. It unregisters itself on the UI thread before starting the task, so
        // later stops of the manager do not start another clear.
        readerLibApplication.cacheIssueManager.setOnCacheIssueManagerStopped(new CacheIssueManager.IOnCacheIssueManagerStopped() {
            @Override
            public void onCacheIssueManagerStopped() {
                readerActivityBase.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readerLibApplication.cacheIssueManager.setOnCacheIssueManagerStopped(null);
                        new ClearCacheAsyncTask().execute();
                    }
                });
            }
        });
        SharedPreferencesManager.markDontShowAgainCacheDialog(false);
        readerLibApplication.setClearCacheBySettings(true);
        readerLibApplication.cacheIssueManager.stopCachingIssue("clear cache");
    }

    public static void showClearingCacheProgressDialog(ReaderActivityBase readerActivityBase) {
        // Reuses an open dialog by changing its message, so repeated calls do not open a second
        // dialog on the activity.
        if (readerActivityBase.progressDialog != null) {
            readerActivityBase.progressDialog.setMessage("Clearing cache. Please wait...");
            Log.e(TAG, "ProgressDialog.show - EXISTS1");
        } else {
            Util.getProgressDialog(readerActivityBase);
            readerActivityBase.progressDialog = ProgressDialog.show(readerActivityBase, "", "Clearing cache. Please wait...", true);
            Log.e(TAG, "ProgressDialog.show - NEW");
        }
    }

    /**
     * Clears cached data in the background while a progress dialog is shown.
     */
    public class ClearCacheAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            Log.w(TAG, "onPreExecute (SettingsBase)");
            readerActivityBase.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is shown only while the activity has window focus; a failure to
                    // show it is printed and the clear goes on without it.
                    if (readerActivityBase.hasWindowFocus()) {
                        try {
                            Log.e("ClearCacheAsyncTask", "ProgressDialog.show 1 Clearing cache");
                            ClearCache.showClearingCacheProgressDialog(readerActivityBase);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            });

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Writes the outer ClearCache field from the worker thread.
            isClearing = true;

            Log.w(TAG, "doInBackground (SettingsBase)");
            SharedPreferencesManager.getSharedInstance().clearTagsList();

            // Feed-level state is cleared only when a root feed exists; the application fields
            // below are reset either way.
            if(readerLibApplication.rootFeed != null) {
                readerLibApplication.rootFeed.clearEntriesStatus();
                readerLibApplication.rootFeed.removeIssueContents();
                readerLibApplication.rootFeed.getDcsm().ClearData();

            }

            readerLibApplication.clickHolder = null;
            readerLibApplication.alreadyInitializeExecuted = false;

            readerLibApplication.currentSelectedIssue = null;

            if (readerLibApplication.productsManager != null) {
                readerLibApplication.productsManager.clear();
            }

            // With dynamic config enabled the config is downloaded again, and the file object is
            // first created in the data directory if none exists yet.
            if (VarsBase.useDynamicConfigFile) {
                if (readerLibApplication.dynamicConfigFile != null) {
                    readerLibApplication.dynamicConfigFile.download();
                } else {
                    readerLibApplication.dynamicConfigFile = new DynamicConfigFile(readerLibApplication.getDataDirectory());
                    readerLibApplication.dynamicConfigFile.download();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs after all background work: stopParsing, set in onClick, is reset only here, and
            // then the dialog opened in onPreExecute is dismissed.
            readerActivityBase.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    readerLibApplication.setCacheCleared(true);
                    readerLibApplication.clearWebHistory = true;

                    Log.w(TAG, "onPostExecute (SettingsBase)");

                    isClearing = false;

                    readerLibApplication.stopParsing = false;

                    readerActivityBase.dismissProgressDialog();
                }
            });
        }
    }
}
