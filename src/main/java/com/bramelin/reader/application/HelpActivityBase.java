/*
 * Shows a help page in a WebView. The page comes from the dynamic config file's help URL when that
 * feature is on, the file is valid and the URL is non-empty and well-formed; otherwise a bundled
 * asset page is loaded. onCreate sets the layout, finds the WebView, runs init and sets the title.
 * init also wires a done button that finishes the activity and shows a progress bar, which the
 * inner client hides when a page finishes. The client sends mailto links to an email helper and
 * tel links to the dialer, consuming both, and leaves other URLs to default WebView handling.
 */
package com.bramelin.reader.application;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Title;
import com.bramelin.reader.lib.model.VarsBase;

public class HelpActivityBase extends ReaderActivityBase implements IDownloadedContentLoader {

	/**
	 * Compared case-insensitively with the scheme parsed from each URL in
	 * shouldOverrideUrlLoading.
	 */
	private static final String MAILTO_SCHEME = "mailto";
	private static final String TEL_SCHEME = "tel";

    protected WebView mWebView;
	/**
	 * Returned by getDefaultUrl, the fallback whenever no configured help URL is used.
	 */
	private String defaultUrl="file:///android_asset/HelpView/Help_android.html";

	private ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        readerLibApplication.isHelp = true;
        setContentView(getLayoutResId());
        // Looked up before init, which skips all WebView setup when this is null.
        mWebView = (WebView) findViewById(R.string.web_viewId);
		init();
		setTitle(new Title(this, getResources().getString(R.string.helpHeaderTitle)));
	}

	@Override
	public void setTitle(Title title) {
		super.setTitle(title);
	}

	@Override
	public void selectItem(Content issue){
		super.selectItem(issue);
		
		readerLibApplication.currentSelectedFeed = null;
		readerLibApplication.currentSelectedArticle = null;
		
		// start the article list activity
		Intent i = new Intent(getBaseContext(), readerLibApplication.getArticleListClass());
		startActivity(i);
		finish();
	}
	
	protected void init(){
		// The done button finishes the activity whether or not the page has loaded.
		final ImageButton done = (ImageButton)findViewById(R.string.settingsDoneId);
		done.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// The progress bar and the client that hides it are both set up only here, so neither
		// exists when there is no WebView.
		if (mWebView != null) {
			progressBar=(ProgressBar) findViewById(R.id.progress_bar);
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			mWebView.setVerticalScrollbarOverlay(true);
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.setWebViewClient(new HelpWebViewClient());
			// validate if custom url exists
			if (VarsBase.useDynamicConfigFile) {
				// Every branch that cannot use a configured URL falls back to getDefaultUrl; for
				// example, with useDynamicConfigFile on and an empty help URL, the asset page
				// loads.
				if(readerLibApplication.dynamicConfigFile!=null && readerLibApplication.dynamicConfigFile.isValid()){
					String url = readerLibApplication.dynamicConfigFile.getHelpUrl();
					if (!TextUtils.isEmpty(url) && URLUtil.isValidUrl(url) ){
						mWebView.loadUrl(url);
					} else {
						mWebView.loadUrl(getDefaultUrl());
					}
				} else {
					mWebView.loadUrl(getDefaultUrl());
				}
			} else {
				mWebView.loadUrl(getDefaultUrl());
			}
			// Shown after the load starts; onPageFinished hides it and makes the WebView visible.
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * No downloaded content is handled by the help screen.
	 */
	@Override
	public void onContentLoaded(IContent argument) {
	}

	public String getDefaultUrl(){
		return defaultUrl;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.helpview;
	}

    //------------------------------------------------------------------------------------------------------------------
    // Navigation
    //------------------------------------------------------------------------------------------------------------------

    private void upPressed() {
        finish();
    }

	//------------------------------------------------------------------------------------------------------------------
	// WebViewClient
	//------------------------------------------------------------------------------------------------------------------

	public class HelpWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs for every finished page, including pages reached by following links.
			progressBar.setVisibility(View.INVISIBLE);
			mWebView.setVisibility(View.VISIBLE);
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Any URL with the "mailto" scheme goes to the email helper. Returning true keeps
			// the WebView from loading it, even when sending fails.
			if (MAILTO_SCHEME.equalsIgnoreCase(Uri.parse(url).getScheme())) {
				try {
					// Failures of the email helper are only logged, and the URL is still consumed.
					Util.sentEmail(HelpActivityBase.this, url);

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					Log.e(TAG, "Error: " + e.getMessage());
				} catch (Exception e) {
					Log.e(TAG, "Error: " + e.getMessage());
				}
				return true;
			}
			else if (TEL_SCHEME.equalsIgnoreCase(Uri.parse(url).getScheme())) {
				try {
					//check for the phone permission
					PackageManager pkgManager = getPackageManager();
					int phoneCallPerm = pkgManager.checkPermission(
							Manifest.permission.CALL_PHONE, getPackageName()
					);
					//opening the dialer needs no phone call permission
					if (pkgManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
					{
						// Dialing happens only on devices with telephony; on others the tel URL is
						// consumed and nothing opens.
						String phoneNo = url;
						// Make sure that the prefix of the phone number is "tel:%s"
						if (!phoneNo.startsWith("tel:")) {
							phoneNo = "tel:" + phoneNo;
						}

						// ACTION_DIAL opens the dialer with the number filled in, without placing
						// the call.
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse(phoneNo));
						startActivity(callIntent);
					}
				} catch (Exception ex) {
					Log.e(TAG, "Error: " + ex.getMessage());
				}
				// Consumed even when the dialer could not be started.
				return true;
			}

			// Other schemes keep the default WebViewClient behaviour.
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

}
