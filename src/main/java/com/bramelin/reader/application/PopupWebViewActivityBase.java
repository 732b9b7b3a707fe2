/*
 * Hosts a WebView that loads a fixed page and reports back to the caller through the activity
 * result. When the page finishes loading, injected JavaScript checks whether the document title
 * equals a marker string and calls MyJavaScriptInterface, which finishes with POPUP_RESULT_OK on a
 * match. The cancel button sets POPUP_RESULT_FAILED, raises checkCaptiveNetworkOnClose and reloads
 * the same page. While that flag is up, a load error, too many redirects or a non-matching title
 * finishes with the failed result and lowers the flag again. A progress dialog is shown when each
 * page starts and dismissed when it finishes or fails.
 */
package com.bramelin.reader.application;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.bramelin.reader.lib.helper.Util;

public class PopupWebViewActivityBase extends ReaderActivityBase {
    WebView webView;

    public final static String POPUP_URL_TO_LOAD = "POPUP_URL_TO_LOAD";

    public final static int POPUP_RESULT_REQUEST_CODE = 16876;

    public final static int POPUP_RESULT_FAILED = 1;
    public final static int POPUP_RESULT_OK = 2;

    /**
     * One-shot flag that only the cancel path sets. It is read by the WebViewClient callbacks and
     * the JavaScript interface, and cleared by whichever of them finishes the activity first.
     */
    private boolean 		checkCaptiveNetworkOnClose = false;

    private void showLoadingDialog() {
        showProgressDialog("Loading", "Please wait");
    }

    private void showCheckingNetworkStatusDialog() {
        showProgressDialog("Checking network status", "Please wait");
    }

    @Override
    public int getLayoutResId() {
        // No layout id is given here; onCreate calls setContentView with the popup layout itself.
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popupwebview);

        // start() uses this field without a null check, so it depends on this lookup succeeding.
        webView = (WebView)findViewById(R.string.popupWebView_WebViewId);
        if (webView != null) {
            webView.setBackgroundColor(0xffffffff);
            webView.setWebViewClient(new PopupWebViewClient());
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Create an instance of the JavaScriptInterface class and give it a name
            webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
            webView.clearSslPreferences();
            webSettings.setBlockNetworkImage(false);
            webSettings.setAllowFileAccess(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setSupportMultipleWindows(true);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setGeolocationEnabled(true);
            // The app cache limit is given in bytes, so this is about 2 MB.
            webSettings.setAppCacheMaxSize(2000000L);
            webSettings.setNeedInitialFocus(false);
            webSettings.setSupportMultipleWindows(true);
        }

        Button cancelButton = (Button)findViewById(R.string.popupWebView_cancelButtonId);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The failed result is set before the check reload, and a later success report
                    // from the page can still replace it with POPUP_RESULT_OK.
                    setResult(PopupWebViewActivityBase.POPUP_RESULT_FAILED);
                    // Check network
                    checkCaptiveNetworkOnClose();
                }
            });
        }

        start();
    }

    public void start() {
        webView.loadUrl("http://cms.publisher.example/test.html");
    }

    private void checkCaptiveNetworkOnClose() {
        // The flag is raised before the reload starts so that the callbacks for this load see it.
        checkCaptiveNetworkOnClose = true;
        showCheckingNetworkStatusDialog();
        start();
    }

    public class PopupWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView follow every link and redirect itself instead of
            // handing them to another app.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showLoadingDialog();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The script compares document.title with the marker and passes the outcome to
            // handleBramelinSuccessStatus. The dialog is dismissed right after the script is
            // queued, without waiting for the callback.
            Util.runJavaScript(view, "javascript:window.HTMLOUT.handleBramelinSuccessStatus(document.title==\"Bramelin:Success\");");
            dismissProgressDialog();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            dismissProgressDialog();
            if (checkCaptiveNetworkOnClose) {
                // The flag is cleared so that a second error or callback from the same load cannot
                // finish the activity again.
                checkCaptiveNetworkOnClose = false; // One shot
                setResult(PopupWebViewActivityBase.POPUP_RESULT_FAILED);
                finish();
            }
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg,
                                       Message continueMsg) {
            dismissProgressDialog();
            if (checkCaptiveNetworkOnClose) {
                checkCaptiveNetworkOnClose = false; // One shot
                setResult(PopupWebViewActivityBase.POPUP_RESULT_FAILED);
                finish();
            }
        }

    }

    class MyJavaScriptInterface {
        @JavascriptInterface
        public void handleBramelinSuccessStatus(String status) {
            // A match finishes with OK whether or not a cancel check is running, so a page that
            // reports success always closes the popup.
            if (status.equalsIgnoreCase("true")) {
                setResult(PopupWebViewActivityBase.POPUP_RESULT_OK);
                finish();
            } else if (checkCaptiveNetworkOnClose) {
                checkCaptiveNetworkOnClose = false; // One shot
                setResult(PopupWebViewActivityBase.POPUP_RESULT_FAILED);
                finish();
            }

        }
    }
}
