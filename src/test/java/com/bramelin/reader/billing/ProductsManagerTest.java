/*
 * Builds a ProductsManager with in-app billing switched on, idles the main looper so its startup
 * work runs, and switches billing off again after each test. The flag is static, so a test that
 * forgot to reset it would change the outcome of other tests. Issue access depends on the product
 * string of a ContentFeed and on the product ids saved through SharedPreferencesManager, which
 * take effect only after doInitializeOwnedItems. Restore answers reach the registered observers
 * through the main looper, and clear allows the next restore to be asked again.
 */
package com.bramelin.reader.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.VarsBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Access to paid issues with billing on, against the billing stand-in, which owns nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductsManagerTest {
    ProductsManager products;

    @Before
    public void billingOn() {
        // The flag is set before the manager is built, because the constructor runs with whatever
        // value it holds.
        VarsBase.isInAppBillingEnabled = true;
        products = new ProductsManager(ReaderLibApplicationBase.getInstance());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void billingOff() {
        VarsBase.isInAppBillingEnabled = false;
    }

    @Test
    public void paidIssueNeedsOneOfItsProducts() {
        // The string holds two product ids separated by "; ", and the manager counts only the
        // second one as a subscription.
        ContentFeed paid = issue("a.issue; b.autorenewsub.1year");
        // An empty product string makes a free issue.
        ContentFeed free = issue("");
        assertFalse(products.canUserAccessIssueFeed(paid));
        assertTrue(products.canUserAccessIssueFeed(free));
        assertTrue(products.hasContentFeedProduct(paid));
        assertTrue(products.hasContentFeedSubscriptionProduct(paid));
        assertFalse(products.hasContentFeedSubscriptionProduct(issue("a.issue")));

        // A saved id that is not among the feed's products grants nothing, even after the owned
        // items are loaded again.
        SharedPreferencesManager.putAccessProductIds(new ArrayList<>(Arrays.asList("other.issue")));
        products.doInitializeOwnedItems();
        assertFalse(products.canUserAccessIssueFeed(paid));

        // Owning any one of the feed's products is enough, here the subscription.
        SharedPreferencesManager.putAccessProductIds(new ArrayList<>(Arrays.asList("b.autorenewsub.1year")));
        products.doInitializeOwnedItems();
        assertTrue(products.canUserAccessIssueFeed(paid));

        // An owned product opens nothing once billing is off; every issue is open then.
        VarsBase.isInAppBillingEnabled = false;
        // The product "c.issue" is owned by nobody, yet access is granted because the flag is read
        // at check time.
        assertTrue(products.canUserAccessIssueFeed(issue("c.issue")));
    }

    @Test
    public void restoreIsAskedOnceUntilCleared() {
        // This list collects every response code passed to transactionsRestoredWithResponseCode.
        List<Integer> codes = new ArrayList<>();
        Observer observer = new Observer(codes);
        products.registerProductsManagerObserver(observer);
        assertTrue(products.isBillingSupported());

        // The restore answer, code 9, arrives only once the main looper is idled.
        products.restoreDatabase();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(9), codes);

        // A second restore without clear asks nothing, so the list does not grow.
        products.restoreDatabase();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(9), codes);

        products.clear();
        products.restoreDatabase();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(9, 9), codes);

        // An observer that is not registered can't unregister the one that is.
        products.unregisterProductsManagerObserver(new Observer(new ArrayList<Integer>()));
        products.clear();
        products.restoreDatabase();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(9, 9, 9), codes);

        // After the real observer is removed, the next restore is still asked but no code is
        // recorded.
        products.unregisterProductsManagerObserver(observer);
        products.clear();
        products.restoreDatabase();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(9, 9, 9), codes);
    }

    static ContentFeed issue(String products) {
        // Every call builds a new feed at the same URL, so each product string is checked on a
        // feed of its own.
        ContentFeed feed = new ContentFeed(ReaderLibApplicationBase.getInstance().rootFeed.getDcsm(),
                "http://reader-content.example/Content/Feed/dpcdemo/issue");
        feed.setContentType(ContentType.issue);
        feed.setProduct(products);
        return feed;
    }

    static class Observer implements ProductsManager.IProductsManagerObserver {
        /**
         * The activity is built but not set up; it is only handed out by getActivity.
         */
        final Activity activity = Robolectric.buildActivity(Activity.class).get();
        final List<Integer> codes;

        Observer(List<Integer> codes) {
            this.codes = codes;
        }

        public Activity getActivity() {
            return activity;
        }

        public void OnBillingSupportedChanged() {
        }

        public void OnCantConnectToBillingService() {
        }

        public void OnProductStateChanged(String productId, boolean purchased) {
        }

        public void OnOwnedProductsChanged() {
        }

        /**
         * This is the only callback the tests record; every other callback does nothing.
         */
        public void transactionsRestoredWithResponseCode(int responseCode) {
            codes.add(responseCode);
        }
    }
}
