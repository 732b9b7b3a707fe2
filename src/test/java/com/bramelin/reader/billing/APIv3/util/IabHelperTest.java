/*
 * Drives IabHelper against a TestBilling service that is bound and set up before each test, then
 * checks what reaches the purchase listener or the stored access product ids. The tests steer the
 * service through TestBilling's public fields and feed the helper activity results under request
 * code 10001. The listener writes into the shared fields result and purchase, so startFlow clears
 * them before each launch, and a null afterwards shows that nothing was delivered. Purchase data
 * is signed with the private key of TestBilling.KEYS, which the helper accepts, so only the case
 * re-signed with keyPair() fails verification.
 */
package com.bramelin.reader.billing.APIv3.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.billing.PurchaseObserver;
import com.bramelin.reader.billing.ResponseHandler;
import com.obrelio.drawer.TestBilling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The billing service's answers as IabHelper turns them into results: the purchase flow's result
 * codes and the owned purchases that grant access.
 */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    /**
     * The same id is launched and is also written into DATA, so the purchase parsed from the
     * result names the product that was asked for.
     */
    static final String SKU = "com.obrelio.drawer.issue.summer2024";
    /**
     * The signature in purchaseData is computed over exactly this string, so any change to DATA is
     * signed again automatically.
     */
    static final String DATA = "{\"productId\":\"" + SKU + "\",\"purchaseState\":0}";

    /**
     * The tests set buyResponse, subscriptions, buys, purchasesResponse and owned on this object
     * to choose the service's answers.
     */
    TestBilling billing = new TestBilling();
    IabHelper helper;
    Activity activity;
    /**
     * These hold the last values the listener received; startFlow sets both to null so that a
     * stale answer can't pass an assertion.
     */
    IabResult result;
    Purchase purchase;
    final IabHelper.OnIabPurchaseFinishedListener listener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult r, Purchase p) {
            result = r;
            purchase = p;
        }
    };

    @Before
    public void setUp() {
        // The service is bound first, so the setup below has a service to answer it.
        billing.bind();
        helper = new IabHelper(ReaderLibApplicationBase.getInstance(), TestBilling.publicKey());
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult r) {
                result = r;
            }
        });
        // The setup answer is posted to the main looper, and idling runs it so that result is set
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.isSuccess());
        // The activity goes through setup because launchPurchaseFlow starts its purchase screen
        // from it, and its shadow records any intent-sender request.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void purchaseFlowResults() {
        // The service refuses to sell: the listener hears the failure at once.
        billing.buyResponse = 4;
        // With buyResponse 4 the failure is delivered during the call itself, and no purchase
        // screen is requested.
        helper.launchPurchaseFlow(activity, SKU, "inapp", 10001, listener, "");
        assertTrue(result.isFailure());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        // The purchase screen opens; a result for another request is not this flow's.
        billing.buyResponse = 0;
        startFlow();
        // Request code 16876 is not the flow's 10001, so the helper returns false and leaves the
        // listener untouched.
        assertFalse(helper.handleActivityResult(16876, Activity.RESULT_OK, purchaseData(0)));
        assertNull(result);

        // A cancelled result is still taken by the flow (true), but it ends in a failure with no
        // purchase.
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_CANCELED, new Intent()));
        assertTrue(result.isFailure());
        assertNull(purchase);

        startFlow();
        // The activity reports OK and the data is properly signed, yet RESPONSE_CODE 6 inside the
        // intent makes the purchase fail.
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, purchaseData(6)));
        assertTrue(result.isFailure());
        assertNull(purchase);

        startFlow();
        // A null data intent also ends the flow in failure.
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, null));
        assertTrue(result.isFailure());

        // A purchase signed by another key is a failed purchase.
        startFlow();
        // putExtra replaces the valid signature with one made by a different private key, so
        // verification fails.
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, purchaseData(0)
                .putExtra("INAPP_DATA_SIGNATURE", TestBilling.sign(DATA, TestBilling.keyPair().getPrivate()))));
        assertTrue(result.isFailure());
        assertNull(purchase);

        startFlow();
        // A response code of 0 and a valid signature give success, with the SKU read from DATA.
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, purchaseData(0)));
        assertTrue(result.isSuccess());
        assertEquals(SKU, purchase.getSku());
        // The flow is over: a repeated result is not taken again.
        assertFalse(helper.handleActivityResult(10001, Activity.RESULT_OK, purchaseData(0)));

        // Subscriptions the service does not support never reach its purchase screen.
        billing.subscriptions = false;
        // Setup runs again so that the helper reads subscription support with subscriptions now
        // false; its answer is ignored.
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult r) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The counter is reset so that the check below counts only this launch.
        billing.buys = 0;
        helper.launchPurchaseFlow(activity, "com.obrelio.drawer.autorenewsub.1year", "subs", 10001, listener, "");
        // The failure comes from this launch, because result last held the success from the
        // purchase above.
        assertTrue(result.isFailure());
        assertEquals(0, billing.buys);
    }

    @Test
    public void ownedPurchasesGrantAccess() throws Exception {
        List<String> heard = new ArrayList<>();
        ResponseHandler.register(new PurchaseObserver(activity, new Handler(Looper.getMainLooper())) {
            public void onBillingSupported(boolean supported, String type) {
            }

            public void onPurchaseStateChange(String itemId) {
                heard.add(itemId);
            }

            public void onRestoreTransactionsResponse(int responseCode) {
            }
        });

        // No purchases are owned yet, so nothing is stored as an access product.
        assertEquals(IabHelper.NO_PURCHASES_FOUND, helper.queryPurchases(new Inventory(), "inapp", false));
        assertTrue(SharedPreferencesManager.getAccessProductIds().isEmpty());

        // An error code from the service is returned as is, and the owned SKU is not stored.
        billing.purchasesResponse = 6;
        billing.owned.add(SKU);
        assertEquals(6, helper.queryPurchases(new Inventory(), "inapp", false));
        assertTrue(SharedPreferencesManager.getAccessProductIds().isEmpty());

        billing.purchasesResponse = 0;
        // With a 0 response the owned SKU becomes the single stored access product.
        assertEquals(0, helper.queryPurchases(new Inventory(), "inapp", false));
        assertEquals(Arrays.asList(SKU), SharedPreferencesManager.getAccessProductIds());
        // Only a newly owned product is reported, unless the purchases are restored.
        assertEquals(0, helper.queryPurchases(new Inventory(), "inapp", false));
        // The observer is notified through the main looper, so it hears nothing until the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(SKU), heard);
        // Passing true reports the already stored product again, yet the stored list keeps a
        // single entry.
        assertEquals(0, helper.queryPurchases(new Inventory(), "inapp", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(SKU, SKU), heard);
        assertEquals(Arrays.asList(SKU), SharedPreferencesManager.getAccessProductIds());
    }

    void startFlow() {
        result = null;
        purchase = null;
        // The request code must match the 10001 that the tests pass to handleActivityResult.
        helper.launchPurchaseFlow(activity, SKU, "inapp", 10001, listener, "");
        assertNull(result);
    }

    /**
     * The response code is the only part that varies; the data and its signature are always the
     * valid pair.
     */
    static Intent purchaseData(int responseCode) {
        return new Intent().putExtra("RESPONSE_CODE", responseCode)
                .putExtra("INAPP_PURCHASE_DATA", DATA)
                .putExtra("INAPP_DATA_SIGNATURE", TestBilling.sign(DATA, TestBilling.KEYS.getPrivate()));
    }
}
