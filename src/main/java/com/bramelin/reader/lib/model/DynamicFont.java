package com.bramelin.reader.lib.model;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.File;

/**
 * DynamicFont is a class that implement font downloading and font loading to TextView
 */
public class DynamicFont {
    public static final String ISSUE_TABLE_ITEM_TEXT_FONT = "issueTableItemText";
    public static final String LEFT_SIDE_MENU_ITEM_TEXT_FONT = "leftSideMenuItemText";
    public static final String LEFT_SIDE_MENU_GROUP_TEXT_FONT = "leftSideMenuGroupText";
    public static final String TOOLBAR_BREADCRUMB_TEXT_FONT = "toolbarBreadcrumbTextFont";

    private static final String TAG = DynamicFont.class.getSimpleName();
    private String directoryPath;
    private String fileName;
    private String url;

    public DynamicFont(String directoryPath, String fileName, String url) {
        // Fonts are kept in a fonts/ subfolder. directoryPath needs a trailing separator; for
        // example, /files/ gives /files/fonts/.
        this.directoryPath = directoryPath + "fonts/";
        this.fileName = fileName;
        this.url = url;
    }

    /**
     * Download the font.
     */
    public void download() {
        // Download font only if not exist
        if (!isDownloaded()) {
            // With no TextView passed, the download only stores the file and nothing is refreshed.
            Log.e(TAG, "Start downloading font: " + this.getUrl());
            (new GetFontAsyncTask(null)).execute(this.getUrl(), this
                    .directoryPath, this.getFileName());
        }
    }

    /**
     * Download the font.
     *
     * @param textView Instance of TextView that should be refreshed after font will be loaded
     */
    public void download(TextView textView) {
        // Download font only if not exist
        if (!isDownloaded()) {
            Log.e(TAG, "Start downloading font: " + this.getUrl());
            (new GetFontAsyncTask(textView)).execute(this.getUrl(),
                    this.directoryPath, this.getFileName());
        }
    }

    /**
     * Loads font from file to a TextView
     * If file doesn't exists start downloading font.
     *
     * @param resultTextView Instance of TextView that should be updated from a new font.
     */
    public void loadFont(TextView resultTextView) {
        // If font exists on a file system
        if (this.isDownloaded()) {
            // Load it to resultTextView
            this.loadAsync(resultTextView);
        } else {
            // Load font asynchronously
            // And after font will be loaded, refresh resultTextView
            this.download(resultTextView);
        }
    }

    /**
     * Loads font from file to a TextView
     *
     * @param textView Instance of TextView that should be refreshed after font will be fetched.
     */
    private void loadAsync(final TextView textView) {
        // A null TextView does nothing. Errors while reading the font are logged and swallowed,
        // leaving the current typeface in place.
        if (textView != null) {
            try {
                File fontFile = new File(this.getDirectoryPath(), this
                        .getFileName());
                if (fontFile.exists()) {
                    if (textView != null) {
                        // Despite the method name, the font file is read on the calling thread.
                        Typeface font = Typeface.createFromFile(fontFile);
                        textView.setTypeface(font);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }
        }
    }

    /**
     * An AsyncTask for downloading font from a server.
     */
    public class GetFontAsyncTask extends AsyncTask<String, Void, Boolean> {
        TextView textView = null;

        public GetFontAsyncTask(TextView textView) {
            this.textView = textView;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Params are the URL, target directory and file name, in the order passed to execute.
            return HttpConnection.getFile(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If font was successfully downloaded
            // Then load font to TextView
            if (result && DynamicFont.this.isDownloaded()) {
                loadAsync(this.textView);
            }
        }
    }

    /**
     * Gets a value indicating whether this font was downloaded from a server and saved in
     * application files.
     *
     * @return True if font file is exists, otherwise False
     */
    public boolean isDownloaded() {
        File f = new File(this.directoryPath, this.fileName);
        return f.exists();
    }

    public void delete() {
        File f = new File(this.directoryPath, this.fileName);
        if (f.exists()) {
            // The result of delete is ignored. A later isDownloaded call shows whether the file is
            // gone.
            f.delete();
        }
    }

    // properties
    public String getDirectoryPath() {
        return directoryPath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Changing the URL leaves any downloaded file in place, so isDownloaded stays true while that
     * file exists.
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
