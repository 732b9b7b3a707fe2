/*
 * Shows one web page, whose URL and optional title come from intent extras, in a WebView. onCreate
 * marks the application as being in settings, reads the extras and calls loadWebsite. loadWebsite
 * hides the WebView and shows the progress bar until the inner client reports that the page has
 * finished. The client keeps link navigation inside the WebView. The shared firstLoad flag limits
 * its error dialog, which offers retry or close, to the initial load.
 */
package com.bramelin.reader.application;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bramelin.reader.lib.model.Title;

public class WebsiteActivityBase  extends ReaderActivityBase
{
	public static final String WEBSITE_LOAD_URL = "http://www.publisher.example/app-content/";	
	public static final String WEBSITE_LOAD_URL_KEY = "WebsiteLoadErlKey";
	public static final String WEBSITE_TITLE = "WebsiteTitle";
	
	protected ProgressBar progressIndicator = null;
	protected WebView webView = null;
	/**
	 * True from the start of loadWebsite until the next onPageFinished or onDestroy. Load errors
	 * produce the retry dialog only while it is true.
	 */
	protected boolean firstLoad = false;	
	protected String mUrl = null;
	protected String title = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		readerLibApplication.isSettings = true;
		
        setContentView(getLayoutResId());
        
		mUrl = getIntent().getStringExtra(WEBSITE_LOAD_URL_KEY);
		title = getIntent().getStringExtra(WEBSITE_TITLE);
		progressIndicator = (ProgressBar)findViewById(R.id.websiteProgressIndicatorId);		
		webView = (WebView)findViewById(R.id.websiteWebViewId);
		
        loadWebsite();
        
        if (!TextUtils.isEmpty(title))
		{
        	setTitle(new Title(this, title));
		} 
        
	}
	
	protected void loadWebsite(){
		 // Nothing loads when the WebView is missing or the URL is null or empty.
		 if (webView!=null && mUrl!=null && mUrl.length()>0) {
			 firstLoad = true;
			 WebSettings webSettings = webView.getSettings();
			 webSettings.setJavaScriptEnabled(true);
			
			 webView.setWebViewClient(new WebsiteWebViewClient());
			 if (progressIndicator!=null)
				 progressIndicator.setVisibility(View.VISIBLE);

			 // The page stays INVISIBLE, keeping its space, until onPageFinished reveals it and
			 // hides the progress bar.
			 webView.setVisibility(View.INVISIBLE);
	         webView.loadUrl(mUrl);
		}
	}

	
	private class WebsiteWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load each link itself rather than handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	firstLoad = false;
        	
        	if (progressIndicator!=null)
        		progressIndicator.setVisibility(View.GONE);
        	
        	if (webView!=null)
        		webView.setVisibility(View.VISIBLE);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {        	        	
        	// Errors after the first load are ignored. During it, a non-cancelable dialog appears:
        	// "Try again" reruns loadWebsite, which sets firstLoad again, and "Cancel" finishes
        	// the screen.
        	if (firstLoad)
        	{
        		new AlertDialog.Builder(WebsiteActivityBase.this)
						.setTitle("Error loading")
						.setMessage("Error occurred during page loading")
						.setCancelable(false)
						.setPositiveButton("Try again",	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								loadWebsite();
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								finish();
							}
						})
						.show();
        	}
        }
    }

	@Override
	public void onDestroy() {
		// The flag is cleared and loading stopped, so a later error callback cannot raise the
		// dialog.
		firstLoad = false;
		if (webView != null) {
			webView.stopLoading();
		}
		super.onDestroy();
	}

	@Override
	public int getLayoutResId() {
		return R.layout.website;
	}
}
