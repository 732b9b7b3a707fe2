package com.bramelin.reader.billing.APIv3.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.billing.ResponseHandler;
import com.bramelin.reader.lib.helper.Util;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app billing (API version 3) through the billing service, IInAppBillingService: setup,
 * owned purchases, prices and the purchase flow.
 *
 * The service is found by its BIND action and bound with an explicit component. Owned products
 * found by queryPurchases become access product ids (SharedPreferencesManager), and the
 * registered PurchaseObserver hears about them through ResponseHandler.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	/** queryPurchases found no purchase of the requested type. */
	public static final int NO_PURCHASES_FOUND = 9;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	static final int API_VERSION = 3;
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	// Keys of the service's bundles and of the purchase result intent
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";

	Context mContext;
	String mBase64PublicKey;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	boolean mSubscriptionsSupported = false;

	// The purchase flow waiting for its activity result
	int mRequestCode;
	String mPurchasingItemType;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Purchases count only when their data's signature matches base64PublicKey, the app's
	 * Base64-encoded RSA public key.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mBase64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	/**
	 * Binds to the billing service and checks billing support. The listener hears the result once
	 * the service is connected, or at once when there is no service to bind.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				listener.onIabSetupFinished(checkBillingSupported());
			}
		};

		Intent serviceIntent = Util.firstServiceIntent(mContext, BIND_ACTION);
		if (serviceIntent == null || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	private IabResult checkBillingSupported() {
		if (mService == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		}
		try {
			String packageName = mContext.getPackageName();
			int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error checking for billing v3 support.");
			}
			mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
			logDebug("Subscriptions " + (mSubscriptionsSupported ? "" : "NOT ") + "supported.");
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
		} catch (RemoteException e) {
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "RemoteException while setting up in-app billing.");
		}
	}

	/**
	 * Unbinds from the billing service. The helper can't be used afterwards.
	 */
	public void dispose() {
		logDebug("Disposing.");
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	/**
	 * Starts the billing service's purchase screen for sku. The result comes back through the
	 * activity's onActivityResult, which has to pass it to handleActivityResult; the listener then
	 * hears it. When the purchase can't start, the listener hears the failure at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (mService == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."), null);
			return;
		}
		if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Subscriptions are not available."), null);
			return;
		}
		try {
			logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			mRequestCode = requestCode;
			mPurchasingItemType = itemType;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Takes the result of the purchase screen started by launchPurchaseFlow and passes the outcome
	 * to its listener. Returns false when the result belongs to another request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Null data in IAB result"), null);
			return true;
		}
		int responseCode = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		logDebug("Purchase result: " + resultCode + ", response: " + responseCode);

		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
			try {
				Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
				if (!verifyPurchase(purchaseData, dataSignature)) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
							"Signature verification failed for sku " + purchase.getSku()), null);
					return true;
				}
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(responseCode == BILLING_RESPONSE_RESULT_OK
					? BILLING_RESPONSE_RESULT_ERROR : responseCode, "Problem purchasing item."), null);
		}
		return true;
	}

	/**
	 * Queries owned purchases, and with querySkuDetails their prices, on a worker thread. The
	 * listener hears the result on the UI thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					int response = queryInventory(inv, ITEM_TYPE_INAPP, querySkuDetails);
					if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
						response = queryInventory(inv, ITEM_TYPE_SUBS, querySkuDetails);
					}
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error parsing JSON response while refreshing inventory.");
				} catch (RemoteException e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while refreshing inventory.");
				}
				final IabResult inventoryResult = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(inventoryResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Owned purchases of itemType, and with querySkuDetails their prices. Finding none counts as
	 * success.
	 */
	private int queryInventory(Inventory inv, String itemType, boolean querySkuDetails) throws JSONException, RemoteException {
		int response = queryPurchases(inv, itemType, false);
		if (response == NO_PURCHASES_FOUND) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
			List<String> skus = inv.getAllOwnedSkus(itemType);
			Bundle details = getSkuDetails(itemType, skus);
			response = getResponseCode(details);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				for (String detailsJson : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
					JSONObject o = new JSONObject(detailsJson);
					inv.addPrice(o.getString("productId"), o.optString("price"));
				}
			}
		}
		return response;
	}

	/**
	 * Adds the owned purchases of itemType ("inapp" or "subs") to inv and grants their products:
	 * each becomes an access product id, and the registered PurchaseObserver hears about the ones
	 * newly added, or with restore about every owned one.
	 *
	 * A purchase whose signature does not match the public key is left out and makes the result
	 * BILLING_RESPONSE_RESULT_ERROR.
	 *
	 * @return 0 when purchases were found, NO_PURCHASES_FOUND (9) when there were none, otherwise
	 *         the billing service's error code
	 */
	public int queryPurchases(Inventory inv, String itemType, boolean restore) throws JSONException, RemoteException {
		if (mService == null) {
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}
		logDebug("Querying owned items, item type: " + itemType);
		List<String> ownedSkus = new ArrayList<String>();
		boolean verificationFailed = false;
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
			int response = getResponseCode(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				logDebug("getPurchases() failed: " + response);
				return response;
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			for (int i = 0; i < purchaseDataList.size(); i++) {
				if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					logDebug("Purchase signature verification failed; not adding item.");
					verificationFailed = true;
					continue;
				}
				Purchase purchase = new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i));
				inv.addPurchase(purchase);
				ownedSkus.add(purchase.getSku());
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));

		if (ownedSkus.isEmpty()) {
			return verificationFailed ? BILLING_RESPONSE_RESULT_ERROR : NO_PURCHASES_FOUND;
		}
		grantAccess(ownedSkus, restore);
		return verificationFailed ? BILLING_RESPONSE_RESULT_ERROR : BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Whether signature is the Base64 SHA1withRSA signature of purchaseData by the public key's
	 * owner. A missing signature or key does not match.
	 */
	boolean verifyPurchase(String purchaseData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mBase64PublicKey, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}

	private synchronized void grantAccess(List<String> ownedSkus, boolean restore) {
		ArrayList<String> accessIds = SharedPreferencesManager.getAccessProductIds();
		List<String> reported = new ArrayList<String>();
		for (String sku : ownedSkus) {
			if (!accessIds.contains(sku)) {
				accessIds.add(sku);
				reported.add(sku);
			} else if (restore) {
				reported.add(sku);
			}
		}
		SharedPreferencesManager.putAccessProductIds(accessIds);
		for (String sku : reported) {
			ResponseHandler.purchaseStateChanged(sku);
		}
	}

	/**
	 * The price of productId as the billing service shows it, or "" when the service has no
	 * details for it.
	 */
	public String getPricesDev(String productId, String itemType) throws RemoteException {
		if (mService == null) {
			return "";
		}
		List<String> skus = new ArrayList<String>();
		skus.add(productId);
		Bundle details = getSkuDetails(itemType, skus);
		if (getResponseCode(details) != BILLING_RESPONSE_RESULT_OK) {
			return "";
		}
		try {
			for (String detailsJson : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
				JSONObject o = new JSONObject(detailsJson);
				if (productId.equals(o.getString("productId"))) {
					return o.optString("price");
				}
			}
		} catch (JSONException e) {
			Log.e(mDebugTag, "Error: " + e.getMessage());
		}
		return "";
	}

	private Bundle getSkuDetails(String itemType, List<String> skus) throws RemoteException {
		Bundle query = new Bundle();
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
		return mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
	}

	/**
	 * The RESPONSE_CODE of a service bundle. The service leaves it out on success.
	 */
	private static int getResponseCode(Bundle b) {
		if (b == null) {
			return BILLING_RESPONSE_RESULT_ERROR;
		}
		Object o = b.get(RESPONSE_CODE);
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		return ((Number) o).intValue();
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(mDebugTag, msg);
		}
	}
}
