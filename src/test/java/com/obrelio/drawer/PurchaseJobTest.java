package com.obrelio.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.reader.application.LoginWebBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SelectProductToBuyActivityBase;
import com.bramelin.reader.application.SettingsBase;
import com.bramelin.reader.application.UserAccountAndProductBuyBase;
import com.bramelin.reader.application.UserAccountBase;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.VarsBase;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Purchases: the sample publication served with billing turned on by the config (a billing
 * public key) and its "Summer 2024" issue sold as a product. The app binds the billing stand-in
 * declared in the manifest, which answers unpaid; one test binds a paid service of its own, whose
 * purchases it signs with the key pair whose public key the config gives.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobTest extends WithServer {
    static final String ISSUE_ID = "9b1d5f0a-1c2e-4d3f-8a4b-000000000002";
    static final String ISSUE = "Summer 2024";
    static final String PRODUCT = "com.obrelio.drawer.issue.summer2024";

    /** The sample publication, its config with a billing key and the issue with a product. */
    @BeforeClass
    public static void startServer() throws Exception {
        File content = Host.sample("\"androidBillingPublicKey\": \"" + TestBilling.publicKey() + "\"");
        ObjectMapper json = new ObjectMapper();
        File issue = new File(content, "dpcdemo/issues/" + ISSUE_ID + "/issue.json");
        ObjectNode i = (ObjectNode) json.readTree(issue);
        i.put("productId", PRODUCT);
        json.writeValue(issue, i);

        server = Host.startServer(content);
    }

    /** An app that keeps the library's account screen, the username and password form. */
    public static class AccountApp extends ReaderLibApplication {
        @Override
        public Class<?> getUserAccountClass() {
            return UserAccountBase.class;
        }
    }

    @After
    public void resetAuthUrl() {
        VarsBase.setSubscriptionAuthURL(null);
    }

    @Test
    public void unpaidPurchaseLeavesTheIssueLocked() throws Exception {
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        Activity main = startApp();
        LoginWebBase login = openLockedIssue(main).get();
        ContentFeed issue = app.currentSelectedIssue;

        // The login page's payments link buys the issue's product; the stand-in answers unpaid.
        WebView page = (WebView) login.findViewById(R.id.login_web);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "payments:" + PRODUCT);
        Host.settle(300);
        assertNull("no billing alert", ShadowDialog.getLatestDialog());
        assertTrue(purchaseLogged("Unable to buy item"));
        assertFalse(app.hasUserAccessToIssue(issue));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The locked issue's upsell screen shows the upsell page; its buy link starts the flow.
        ShadowLog.clear();
        ((ReaderActivityBase) main).startUpsellActivity(null);
        Activity upsell = Host.next(main);
        assertTrue(upsell instanceof SelectProductToBuyActivityBase);
        WebView upsellPage = (WebView) upsell.findViewById(R.string.selectProductToBuy_WebViewId);
        assertTrue(shadowOf(upsellPage).getLastLoadDataWithBaseURL().data.contains("<h1>" + ISSUE + "</h1>"));
        shadowOf(upsellPage).getWebViewClient().shouldOverrideUrlLoading(upsellPage, "bramelin:buyissue");
        Host.settle(300);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(purchaseLogged("Unable to buy item"));
        assertFalse(app.hasUserAccessToIssue(issue));

        // Settings' restore purchases asks the stand-in and finds nothing.
        Activity settings = Robolectric.buildActivity(SettingsBase.class).setup().get();
        settings.findViewById(R.string.settingsRestoreTransactionsButtonId).performClick();
        Host.waitFor(() -> alert() != null, 30000);
        assertEquals("No purchases found.", alert());
        assertFalse(app.hasUserAccessToIssue(issue));
    }

    @Test
    public void accountScreensAuthenticateAndOfferTheIssue() throws Exception {
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        openLockedIssue(startApp());
        VarsBase.setSubscriptionAuthURL("http://reader-content.example/external/authenticate/dpcdemo");

        // Account and products: the selected issue with its single-issue product, bought here too.
        Activity buy = Robolectric.buildActivity(UserAccountAndProductBuyBase.class).setup().get();
        assertEquals(ISSUE, ((TextView) buy.findViewById(R.string.subscriptionIssueNameTextViewId)).getText().toString());
        View buyIssue = buy.findViewById(R.string.singleIssueButtonId);
        assertEquals(View.VISIBLE, buyIssue.getVisibility());
        assertEquals(View.GONE, buy.findViewById(R.string.annualSubscriptionButtonId).getVisibility());
        buyIssue.performClick();
        Host.settle(300);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(purchaseLogged("Unable to buy item"));
        assertFalse(app.hasUserAccessToIssue(app.currentSelectedIssue));

        // The username and password form, against the stand-in's authenticate endpoint.
        Activity account = Robolectric.buildActivity(UserAccountBase.class).setup().get();
        TextView user = (TextView) account.findViewById(R.string.loginId);
        TextView password = (TextView) account.findViewById(R.string.passwordId);
        user.setText("demo");
        password.setText("wrong");
        account.findViewById(R.string.userAccountOkId).performClick();
        Host.waitFor(() -> alert() != null, 30000);
        assertEquals(account.getString(R.string.userAccount_invalidUsernameOrPasswordMessage), alert());
        assertFalse(account.isFinishing());

        password.setText("demo");
        account.findViewById(R.string.userAccountOkId).performClick();
        Host.waitFor(account::isFinishing, 30000);
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(contentList(), next.getComponent().getClassName());
        assertEquals("demo", com.bramelin.reader.application.SharedPreferencesManager.getSharedInstance().getUsername());
    }

    @Test
    @Config(application = AccountApp.class)
    public void accountScreenFromTheDrawerReturnsToTheApp() throws Exception {
        Activity main = startApp();
        VarsBase.setSubscriptionAuthURL("http://reader-content.example/external/authenticate/dpcdemo");
        shadowOf(main.getApplication()).checkActivities(true);

        // The locked issue's tap in the drawer opens the account screen; a right password goes back.
        Intent next = tapIssue(main);
        assertEquals(UserAccountBase.class.getName(), next.getComponent().getClassName());
        Activity account = Robolectric.buildActivity(UserAccountBase.class, next).setup().get();
        ((TextView) account.findViewById(R.string.loginId)).setText("demo");
        ((TextView) account.findViewById(R.string.passwordId)).setText("demo");
        account.findViewById(R.string.userAccountOkId).performClick();
        Host.waitFor(account::isFinishing, 30000);
        assertEquals(main.getClass().getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyASignedPurchaseUnlocksTheIssue() throws Exception {
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        TestBilling paid = new TestBilling().bind();

        ActivityController<LoginWebBase> controller = openLockedIssue(startApp());
        LoginWebBase login = controller.get();
        ContentFeed issue = app.currentSelectedIssue;
        WebView page = (WebView) login.findViewById(R.id.login_web);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "payments:" + PRODUCT);
        assertNotNull("the purchase screen", shadowOf(login).getLastIntentSenderRequest());
        assertFalse(app.hasUserAccessToIssue(issue));

        // A purchase signed by a key other than the config's grants nothing.
        paid.owned.add(PRODUCT);
        paid.signer = TestBilling.keyPair().getPrivate();
        controller.pause().resume();
        Host.settle(300);
        assertFalse(app.hasUserAccessToIssue(issue));
        assertFalse(login.isFinishing());

        // The user pays on the purchase screen and comes back to the login page.
        paid.signer = TestBilling.KEYS.getPrivate();
        controller.pause().resume();
        Host.waitFor(login::isFinishing, 30000);
        assertTrue(app.hasUserAccessToIssue(issue));
        assertEquals(contentList(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    static String contentList() {
        return com.bramelin.reader.application.ContentWebViewBase.class.getName();
    }

    /** StartActivity, then the issue list once the root feed shows the issue. */
    static Activity startApp() throws Exception {
        ShadowLog.clear();
        Activity main = Host.next(Robolectric.buildActivity(StartActivity.class).setup().get(), 30000);
        Host.waitFor(() -> issueList(main.getWindow().getDecorView()) != null, 30000);
        return main;
    }

    /** Taps the issue in the drawer; without access the login page opens. */
    static ActivityController<LoginWebBase> openLockedIssue(Activity main) {
        Intent next = tapIssue(main);
        assertEquals(LoginWebBase.class.getName(), next.getComponent().getClassName());
        ActivityController<LoginWebBase> login = Robolectric.buildActivity(LoginWebBase.class, next).setup();
        Host.waitFor(() -> ReaderLibApplicationBase.getInstance().productsManager.isBillingSupported(), 30000);
        return login;
    }

    /** Taps the issue in the drawer and returns the screen it starts. */
    static Intent tapIssue(Activity main) {
        ListView list = issueList(main.getWindow().getDecorView());
        int pos = position(list);
        list.performItemClick(list.getChildAt(pos), pos, list.getAdapter().getItemId(pos));
        return shadowOf(main).getNextStartedActivity();
    }

    static ListView issueList(View v) {
        return Host.find(v, ListView.class, list -> position(list) >= 0);
    }

    static int position(ListView list) {
        for (int k = 0; list.getAdapter() != null && k < list.getAdapter().getCount(); k++) {
            Object item = list.getAdapter().getItem(k);
            if (item instanceof ContentFeed && ISSUE.equals(((ContentFeed) item).getTitle())) {
                return k;
            }
        }
        return -1;
    }

    /** The message of the alert on screen, not counting progress dialogs. */
    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
            return String.valueOf(shadowOf((AlertDialog) d).getMessage());
        }
        return null;
    }

    /** BillingService logs how each purchase flow ended. */
    static boolean purchaseLogged(String outcome) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingService")) {
            if (item.type == Log.DEBUG && item.msg.startsWith("Purchase finished: ") && item.msg.contains(outcome)) {
                return true;
            }
        }
        return false;
    }
}
