package com.obrelio.drawer;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.bramelin.reader.application.ReaderLibApplicationBase;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Test-only Play billing whose answers the test sets: by default it sells every product (paid)
 * and then holds the ones in owned as bought in-app products, each signed with signer.
 */
public class TestBilling extends IInAppBillingService.Stub {
    /** The test's key pair: the app is given its public key, purchases are signed with its private one. */
    public static final KeyPair KEYS = keyPair();
    public PrivateKey signer = KEYS.getPrivate();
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
                String json = "{\"productId\":\"" + sku + "\",\"purchaseState\":0}";
                data.add(json);
                signatures.add(sign(json, signer));
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", purchasesResponse);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    /** The public key as the config gives it, Base64 of its X.509 encoding. */
    public static String publicKey() {
        return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    }

    public static KeyPair keyPair() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The Base64 SHA1withRSA signature of data. */
    public static String sign(String data, PrivateKey key) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(key);
            s.update(data.getBytes());
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
