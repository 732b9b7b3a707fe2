package com.obrelio.drawer;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.bramelin.reader.application.ReaderLibApplicationBase;

import java.util.ArrayList;

/**
 * Test-only Play billing whose answers the test sets: by default it sells every product (paid)
 * and then holds the ones in owned as bought in-app products.
 */
public class TestBilling extends IInAppBillingService.Stub {
    public int buyResponse;
    public int purchasesResponse;
    public int buys;
    public boolean subscriptions = true;
    public final ArrayList<String> owned = new ArrayList<>();

    /** Makes this service the one the app binds for the billing service's BIND intent. */
    public TestBilling bind() {
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        ComponentName store = new ComponentName(app.getPackageName(), "com.android.vending.billing.InAppBillingService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setComponent(store), store, this);
        return this;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return type.equals("subs") && !subscriptions ? 3 : 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        Bundle b = new Bundle();
        b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        buys++;
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", buyResponse);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(ReaderLibApplicationBase.getInstance(), 0,
                new Intent("test.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String sku : owned) {
            if (type.equals("inapp")) {
                data.add("{\"productId\":\"" + sku + "\",\"purchaseState\":0}");
                signatures.add("");
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", purchasesResponse);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }
}
