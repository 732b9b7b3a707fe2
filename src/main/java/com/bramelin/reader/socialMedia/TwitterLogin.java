package com.bramelin.reader.socialMedia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * OAuth login page for Twitter and LinkedIn. Loads the "auth_url" extra in a web view and waits
 * for the provider to send the browser to the "CALLBACK_URL_KEY" extra. It then returns RESULT_OK
 * with that full callback URL in "CALLBACK_URL_KEY" and its oauth_verifier parameter in
 * "oauth_verifier". A refused authorization ("denied" parameter) or Back returns RESULT_CANCELED.
 */
public class TwitterLogin extends Activity {

	static final String TAG = TwitterLogin.class.getSimpleName();

	private String callbackUrl;
	private boolean finished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String authUrl = getIntent().getStringExtra("auth_url");
		callbackUrl = getIntent().getStringExtra("CALLBACK_URL_KEY");
		setResult(RESULT_CANCELED);

		if (authUrl == null || callbackUrl == null) {
			Log.d(TAG, "Missing auth_url or CALLBACK_URL_KEY");
			finish();
			return;
		}

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleCallback(url);
			}

			/**
			 * Redirects that follow the provider's form POST do not pass through
			 * shouldOverrideUrlLoading, so the callback is also caught here.
			 */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (handleCallback(url)) {
					view.stopLoading();
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}
		});
		setContentView(webView);
		webView.loadUrl(authUrl);
	}

	/**
	 * Returns true and finishes when url is the callback URL.
	 */
	private boolean handleCallback(String url) {
		if (url == null || !url.startsWith(callbackUrl)) {
			return false;
		}
		if (!finished) {
			finished = true;
			Uri uri = Uri.parse(url);
			if (uri.getQueryParameter("denied") != null) {
				setResult(RESULT_CANCELED);
			} else {
				Intent data = new Intent();
				data.putExtra("oauth_verifier", uri.getQueryParameter("oauth_verifier"));
				data.putExtra("CALLBACK_URL_KEY", url);
				setResult(RESULT_OK, data);
			}
			finish();
		}
		return true;
	}
}
