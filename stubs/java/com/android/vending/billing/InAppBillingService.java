/*
 * Stand-in for the Google Play Store's in-app billing service, the one that answers the
 * com.android.vending.billing.InAppBillingService.BIND intent on a device. It sells nothing and
 * holds no purchases: billing is supported, no product has details, every purchase list is empty
 * and a purchase ends with "item unavailable", so the app stays unpaid.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class InAppBillingService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = response(RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = response(RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }
    };

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
