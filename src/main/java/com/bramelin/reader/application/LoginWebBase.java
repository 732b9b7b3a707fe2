/*
 * Runs the sign-in and purchase screen: a WebView shows a login page, and the page talks back by
 * navigating to marker URLs that LoginWebViewClient intercepts for guest access, a finished login,
 * a purchase, a retry, mail or a phone call. Once each page loads, the client pushes request
 * headers, the selected issue's products and display settings into the page through a JavaScript
 * setParameters call. A login saves the user name and permissions, picks an endpoint and checks
 * access to the selected issue before the article list opens. Purchases go through the
 * application's products manager, and OnProductStateChanged finishes that flow. Selected issue,
 * feed and click state live on the shared ReaderLibApplicationBase instance, which onCreate
 * fetches before anything else uses it.
 */
package com.bramelin.reader.application;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bramelin.reader.billing.APIv3.core.BillingService;
import com.bramelin.reader.billing.ProductsManager;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.VarsBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginWebBase extends Activity implements ProductsManager.IProductsManagerObserver {

    private static final String TAG = LoginWebBase.class.getSimpleName();

    public static final String LOGIN_FROM_APP = "login_from_app";

    /**
     * The URL markers below are matched in shouldOverrideUrlLoading with contains, so any URL with
     * that text anywhere in it takes that branch, and the first matching branch in source order
     * wins.
     */
    private static final String GUEST_LOGIN_SCHEME = "guestlogin";

    private static final String USER_LOGGED_IN_SCHEME = "userloggedin";

    /**
     * Local asset page that onReceivedError loads in place of a failed request; onPageFinished
     * still runs for it, so it gets the same parameters, including the error text.
     */
    private static final String ERROR_URL = "file:///android_asset/ErrorPage/requestFailed.html";

    private static final String PAYMENTS_SCHEME = "payments";

    private static final String TEL_SCHEME = "tel";

    private static final String MAILTO_SCHEME = "mailto";

    private static final String SUBSCRIPTION_SCHEME = "autorenewsub";

    private static final String RETRY_SCHEME = "retry";

    /**
     * Keys read from the JSON carried by a userloggedin URL; a missing key makes getString throw,
     * and the login is then dropped.
     */
    private static final String USER_NAME = "username";

    private static final String PERMISSION_LIST = "permission_list";

    public static final String PERMISSION_TES = "tes";

    public static final String PERMISSION_TESS = "tess";

    /**
     * Product whose purchase was started from this screen, so OnProductStateChanged can tell that
     * purchase apart from other product updates; cleared once that product reports a change.
     */
    private String currentProductId;

    private WebView loginWebView;

    private ReaderLibApplicationBase readerLibApplicationBase;
    /**
     * True when the launching intent carries the LOGIN_FROM_APP key, whatever its value; sent to
     * the page as showCloseButton and chooses the exit path in closeOrBackToApp.
     */
    private Boolean showCancelBtn = false;

    /**
     * Holds only the network-unavailable purchase dialog; ShowAlert and the other dialogs are not
     * kept.
     */
    private AlertDialog alertDialog;


    private ProgressBar progressBar;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_web);

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(LOGIN_FROM_APP))
                showCancelBtn = true;
        }

        // Must be set before init, because init and every later callback read network state and
        // shared app state through it.
        readerLibApplicationBase = ReaderLibApplicationBase.getInstance();

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration happens on each resume, so the observer is in place before any purchase
        // started here can report back.
        if (readerLibApplicationBase.productsManager != null) {
            // Register a productObserver ...
            readerLibApplicationBase.productsManager.registerProductsManagerObserver(this);

            // Try to force the BillingService back into "non-error-state" ...
            if (readerLibApplicationBase.productsManager.getBillingService() != null) {
                readerLibApplicationBase.productsManager.getBillingService().refreshAccessToIssues();
            }
        }
    }

    /**
     * Entry for the first load and for retries from the page or the no-connection dialog; without
     * a network only the Retry/Cancel dialog appears and the WebView is never set up.
     */
    private void init() {
        if (readerLibApplicationBase.isNetworkAvailable()) {
            setupWebView();
        } else {
            showMissingInternetConnectionMessage();
        }
    }

    private void setupWebView() {

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        loginWebView = (WebView) findViewById(R.id.login_web);

        if (loginWebView != null) {
            WebSettings settings = loginWebView.getSettings();
            // JavaScript must be on for the page's setParameters function, which onPageFinished
            // calls.
            settings.setJavaScriptEnabled(true);

            loginWebView.setVerticalScrollbarOverlay(true);
            loginWebView.setHorizontalScrollBarEnabled(false);

            loginWebView.setWebViewClient(new LoginWebViewClient());

            // The configured login URL is used only when dynamic config is on, the config is
            // valid, and the URL is non-empty and passes URLUtil.isValidUrl; every other case
            // falls back to VarsBase.getLoginWebUrl().
            if (VarsBase.useDynamicConfigFile && //
                    readerLibApplicationBase.dynamicConfigFile != null && //
                    readerLibApplicationBase.dynamicConfigFile.isValid()) {

                if (TextUtils.isEmpty(readerLibApplicationBase.dynamicConfigFile.getLoginPageUrl())) {
                    loginWebView.loadUrl(VarsBase.getLoginWebUrl());
                } else if (URLUtil.isValidUrl(readerLibApplicationBase.dynamicConfigFile.getLoginPageUrl())) {
                    loginWebView.loadUrl(readerLibApplicationBase.dynamicConfigFile.getLoginPageUrl());
                } else {
                    loginWebView.loadUrl(VarsBase.getLoginWebUrl());
                }
            } else {
                loginWebView.loadUrl(VarsBase.getLoginWebUrl());
            }

            // Stays visible until onPageFinished hides it and reveals the WebView.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from the payments marker URL; the network check comes first so an offline tap shows a
     * dialog instead of reaching billing.
     */
    public void onBuyIssueClick(String productId) {
        if (readerLibApplicationBase.isNetworkAvailable()) {
            buyProductWithId(productId);
        } else {
            showPurchaseNetworkUnavailableDialog();
        }
    }

    /**
     * Checks run in order: undefined product, billing unsupported, then subscription product
     * without subscription support; each shows its own alert and stops. Only when all pass is the
     * purchase tracked, remembered in currentProductId and handed to the products manager, which
     * must already exist.
     */
    protected void buyProductWithId(String productId) {
        if (productId == null) {
            ShowAlert(this, "Requested product is not defined for current issue!");
        } else {
            if (!readerLibApplicationBase.productsManager.isBillingSupported()) {
                ShowAlert(this, "Billing Service not available!");
            } else {
                if (BillingService.isSubscriptionProductId(productId) && !readerLibApplicationBase.productsManager.areSubscriptionProductsSupported()) {
                    ShowAlert(this, "Subscriptions not supported!");
                } else {
                    readerLibApplicationBase.analyticsManager.trackPurchaseInitiated();
                    currentProductId = productId;
                    readerLibApplicationBase.productsManager.buyProduct(this, productId);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the shared issue state and may start the article list before the default back
        // handling runs.
        closeOrBackToApp();
        super.onBackPressed();
    }

    /**
     * Every path clears currentSelectedIssue, clickHolder and alreadyInitializeExecuted before
     * leaving. When opened from inside the app, the article list is started first unless a valid
     * dynamic config asks for the login screen on start, in which case the activity only finishes.
     * Opened any other way, it just finishes.
     */
    public void closeOrBackToApp() {
        if (showCancelBtn) {

            if (VarsBase.useDynamicConfigFile && //
                    readerLibApplicationBase.dynamicConfigFile != null && //
                    readerLibApplicationBase.dynamicConfigFile.isValid()) {

                if (readerLibApplicationBase.dynamicConfigFile.getShowLoginScreenOnStart()) {
                    readerLibApplicationBase.currentSelectedIssue = null;
                    readerLibApplicationBase.clickHolder = null;
                    readerLibApplicationBase.alreadyInitializeExecuted = false;
                    finish();
                } else {
                    readerLibApplicationBase.currentSelectedIssue = null;
                    readerLibApplicationBase.clickHolder = null;
                    readerLibApplicationBase.alreadyInitializeExecuted = false;

                    Intent i = new Intent(getApplicationContext(), readerLibApplicationBase.getArticleListClass());
                    startActivity(i);
                    finish();
                }
            } else {
                readerLibApplicationBase.currentSelectedIssue = null;
                readerLibApplicationBase.clickHolder = null;
                readerLibApplicationBase.alreadyInitializeExecuted = false;

                Intent i = new Intent(getApplicationContext(), readerLibApplicationBase.getArticleListClass());
                startActivity(i);
                finish();
            }

        } else {
            readerLibApplicationBase.currentSelectedIssue = null;
            readerLibApplicationBase.clickHolder = null;
            readerLibApplicationBase.alreadyInitializeExecuted = false;
            finish();
        }

    }

    public class LoginWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);
            loginWebView.setVisibility(View.VISIBLE);

            // Inserted into the script as-is, while data and additionalConfig are written as JSON
            // text through %s.
            String headersParams = ReaderLibApplicationBase.getLoginHeaders();

            JSONObject data = new JSONObject();
            JSONObject additionalConfig = new JSONObject();

            JSONArray products = Util.getProductsListInJson(readerLibApplicationBase.currentSelectedIssue);

            String errorMessage = getErrorMessage();

            try {
                additionalConfig.put("showCloseButton", showCancelBtn);
                additionalConfig.put("errorMessageLines", errorMessage);

                // With no selected issue, data stays an empty object, so the page gets {} instead
                // of products and an issue name.
                if (readerLibApplicationBase.currentSelectedIssue != null) {
                    data.put("products", products);
                    data.put("issueName", readerLibApplicationBase.currentSelectedIssue.getTitle());
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " + e.getMessage());
            }

            // For example, with headers H, no selected issue and showCancelBtn false, the call
            // becomes
            // setParameters('android',H,{},{"showCloseButton":false,"errorMessageLines":...}).
            String js = String.format("javascript:setParameters('android',%s,%s,%s)", headersParams, data, additionalConfig);

            Util.runJavaScript(view, js);

            super.onPageFinished(view, url);
        }

        /**
         * Takes requestFailedMessages from a valid dynamic config's string list when that key
         * exists, cast to String, and otherwise the app's requestFailedMessage resource.
         */
        private String getErrorMessage() {
            String errorMessage;

            if (VarsBase.useDynamicConfigFile && //
                    readerLibApplicationBase.dynamicConfigFile != null && //
                    readerLibApplicationBase.dynamicConfigFile.isValid()) {
                if (readerLibApplicationBase.dynamicConfigFile.getStringList().containsKey("requestFailedMessages")) {
                    errorMessage = (String) readerLibApplicationBase.dynamicConfigFile.getStringList().get("requestFailedMessages");
                } else {
                    errorMessage = getResources().getString(R.string.requestFailedMessage);
                }
            } else {
                errorMessage = getResources().getString(R.string.requestFailedMessage);
            }

            return errorMessage;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Replaces the failed page with the local error page, so the user sees it in place of
            // the WebView's default error view.
            view.loadUrl(ERROR_URL);
            Log.e(TAG, "Error: description: " + description + " failingUrl: " + failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;

            // Guest access needs no credentials; it leaves the screen the same way the back key
            // does.
            if (url.contains(GUEST_LOGIN_SCHEME)) {

                closeOrBackToApp();

                return true;

            } else if (url.contains(USER_LOGGED_IN_SCHEME)) {

                try {
                    Uri u = Uri.parse(url);
                    // The scheme-specific part is the decoded text after the first colon, so
                    // "userloggedin:{...}" yields the JSON object text.
                    JSONObject login = new JSONObject(u.getSchemeSpecificPart());

                    final String userName = login.getString(USER_NAME);
                    final String permissionList = login.getString(PERMISSION_LIST);

                    readerLibApplicationBase.shouldStartCachingIssue = true;

                    SharedPreferencesManager preferencesManager = SharedPreferencesManager.getSharedInstance();

                    // Old login data is cleared before the new values are written, so no
                    // permission or endpoint from an earlier account survives this login.
                    preferencesManager.setLastLoginName("");
                    preferencesManager.clearUserPermissions();
                    preferencesManager.clearUsername();
                    preferencesManager.clearEndpoint();

                    preferencesManager.setLastLoginName(VarsBase.subscriptionServiceName);
                    preferencesManager.setUsername(userName);
                    preferencesManager.setUserPermissions(permissionList);

                    // Must run after the permissions are saved and before the issue check, so the
                    // endpoint matches the user who just signed in.
                    switchContainerIfIsAlternative(permissionList);

                    // A missing permission keeps this screen open behind a message; otherwise the
                    // feed selection is reset and the article list replaces this activity.
                    if (readerLibApplicationBase.currentSelectedIssue != null && !isPermissionToCurrentIssue(permissionList)) {
                        showMissingPermissionMessage();
                    } else {
                        readerLibApplicationBase.currentSelectedFeed = null;

                        Intent i = new Intent(getApplicationContext(), readerLibApplicationBase.getArticleListClass());
                        startActivity(i);
                        finish();
                    }

                } catch (JSONException ex) {
                    Log.e(TAG, "Error: " + ex.getMessage());
                    ex.printStackTrace();
                } catch (Exception ex) {
                    Log.e(TAG, "Error: " + ex.getMessage());
                }

                // Returning true keeps the WebView from trying to load the marker URL, even when
                // parsing failed and only a log entry was written.
                return true;

            } else if (url.contains(PAYMENTS_SCHEME)) {
                // For example "payments:com.example.issue1" splits into ["payments",
                // "com.example.issue1"] and buys the second part; a payments URL with no colon
                // falls through to the default handling.
                String[] table = url.split(":");

                if (table != null && table.length > 1) {
                    final String productId = table[1];
                    onBuyIssueClick(productId);
                    return true;
                }

            } else if (url.contains(RETRY_SCHEME)) {
                // Reloads the login page, or shows the no-connection dialog again if the network
                // is still down.
                init();
                return true;

            } else if (url.startsWith(MAILTO_SCHEME + ":")) {
                try {
                    Util.sentEmail(LoginWebBase.this, url);

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error: " + e.getMessage());

                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                }

                return true;

            } else if (url.startsWith(TEL_SCHEME + ":")) {
                try {
                    PackageManager pm = getPackageManager();
                    // The call is placed only when CALL_PHONE is granted and the device has
                    // telephony; otherwise nothing happens, and the URL is still consumed.
                    int hasPerm = pm.checkPermission(Manifest.permission.CALL_PHONE, getPackageName());

                    if (hasPerm == PackageManager.PERMISSION_GRANTED && pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        String phoneNo = url;

                        if (!phoneNo.startsWith("tel:")) {
                            phoneNo = "tel:" + phoneNo;
                        }

                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse(phoneNo));
                        startActivity(callIntent);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                }

                return true;

            }

            result = super.shouldOverrideUrlLoading(view, url);

            return result;
        }

        private void switchContainerIfIsAlternative(String userPermission) {
            // The outer test is case-sensitive and, since "tess" contains "tes", passes for any
            // list containing "tes"; the inner test lowercases first. For example "tes;x" selects
            // main_endpoint, "tess;x" selects scotland_endpoint, and a list with neither leaves
            // the endpoint unchanged.
            if (userPermission.contains("tess") || userPermission.contains("tes")) {

                if ((userPermission.toLowerCase().contains("tess"))) {
                    Util.setCurrentEndpoint(false);

                    SharedPreferencesManager.getSharedInstance().setCurrentEndPoint("scotland_endpoint");

                } else {
                    Util.setCurrentEndpoint(true);

                    SharedPreferencesManager.getSharedInstance().setCurrentEndPoint("main_endpoint");
                }
            }
        }

        /**
         * Caller must ensure currentSelectedIssue is non-null. An issue with no required
         * permissions (an empty string or only separators) is open to everyone; otherwise one
         * shared non-empty tag is enough. For example required "a;b" and user "b;c" give found 1,
         * so access is granted.
         */
        private Boolean isPermissionToCurrentIssue(String userPermission) {
            Boolean result;

            String[] tags = readerLibApplicationBase.currentSelectedIssue.getRequiredPermissions().split(";");

            if (tags.length == 0 || tags.length == 1 && TextUtils.isEmpty(tags[0])) {
                result = true;
            } else {
                String[] permissions = userPermission.split(";");

                int found = 0;

                for (String tag : tags) {
                    for (String per : permissions) {
                        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(per) && tag.equals(per)) {
                            found++;
                            break;
                        }
                    }
                }

                result = found != 0;
            }

            return result;
        }
    }

    /**************************************
     * Products Manager Observer callbacks.
     **************************************/

    @Override
    public void OnBillingSupportedChanged() {

    }

    @Override
    public void OnCantConnectToBillingService() {

    }

    @Override
    public void OnProductStateChanged(String productId, boolean isProductAvailable) {
        // Every product update is recorded and its issues invalidated, whether or not the purchase
        // started here.
        Log.e("ProductObserver", "OnProductStateChanged " + productId + ": " + isProductAvailable);

        // Mark current product id as invalidated in the local cache ...
        synchronized (readerLibApplicationBase.getProductIdsToInvalidate()) {
            // Locks on the shared collection itself so concurrent updates to it don't interleave.
            readerLibApplicationBase.getProductIdsToInvalidate().add(productId);
        }

        // Invalidate all issues which are related to the just now invalidated product ID ...
        readerLibApplicationBase.invalidateIssuesWithInvalidProductIds();

        // If the invalidated product ID is the product, the user bought just now, reload this issue (the purchase was successful) ...

        if (currentProductId != null) {
            if (productId.equalsIgnoreCase(currentProductId)) {
                // Cleared before the availability check, so a later update for the same product
                // can't trigger navigation again, even when this purchase did not make the product
                // available.
                currentProductId = null;
                if (isProductAvailable) {
                    if (readerLibApplicationBase.currentSelectedIssue != null) {
                        readerLibApplicationBase.currentSelectedFeed = null;

                        Intent i = new Intent(getApplicationContext(), readerLibApplicationBase.getArticleListClass());
                        startActivity(i);
                        finish();
                    }
                }
            }
        }

    }

    @Override
    public void OnOwnedProductsChanged() {

    }

    @Override
    public void transactionsRestoredWithResponseCode(int responseCode) {

    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**************************************
     * Helper functions.
     **************************************/

    /**
     * Show alert message for given context
     *
     * @param context Context of activity for which alert need to be
     *                displayed
     * @param message Message need to displayed in alert box
     */
    protected void ShowAlert(Context context, String message) {
        AlertDialog alertDialog = null;
        if (alertDialog == null || !alertDialog.isShowing()) {
            new AlertDialog.Builder(context).setTitle("Billing Service").setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(message).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Nothing to do here ...
                        }
                    }).create().show();
        }
    }

    /**
     * Building and showing can throw BadTokenException when the activity's window is no longer
     * valid; that case is logged and no dialog appears.
     */
    protected void showPurchaseNetworkUnavailableDialog() {
        try {
            alertDialog = new AlertDialog.Builder(this).setTitle("Unable to connect").setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Make sure you are connected to the Internet and try again.")
                    .setNegativeButton("Continue", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).create();

            alertDialog.show();
        } catch (WindowManager.BadTokenException ex) {
            ex.printStackTrace();
            Log.e(TAG, "Error: " + ex.getMessage());
        }
    }

    /**
     * Shared by the no-connection dialog: Retry runs init again and Cancel closes this activity.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    init();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    finish();
                    break;
            }
        }
    };


    /**
     * Posted to the UI thread so it can be called from any thread.
     */
    public void showMissingInternetConnectionMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(LoginWebBase.this) //
                        .setMessage("It was not possible to complete your request at this time. Please try again later!") //
                        .setPositiveButton("Retry", dialogClickListener).setNegativeButton("Cancel", dialogClickListener).show();
            }
        });
    }

    public void showMissingPermissionMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(LoginWebBase.this) //
                        .setMessage("You do not have permission to this content!") //
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Leaves the screen the same way as a guest login; dismissing the
                                // dialog without Ok keeps the login page open.
                                LoginWebBase.this.closeOrBackToApp();
                            }
                        }) //
                        .show();
            }
        });
    }
}
