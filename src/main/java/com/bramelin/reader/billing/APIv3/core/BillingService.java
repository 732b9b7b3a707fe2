/*
 * Wraps Google Play in-app billing v3 through an IabHelper, which is created when the object is
 * built and rebuilt lazily by getmHelper. Setup runs asynchronously. buyProduct records the
 * calling activity in a static field and starts the purchase flow. The activity must pass its
 * results to onActivityResult, which lets the helper call the purchase listener. That listener
 * shows a progress dialog on the recorded activity and then queries purchases on a worker thread.
 * restoreTransactions and refreshAccessToIssues both query in-app and subscription purchases; the
 * first reports the result code to ResponseHandler and the second only logs it.
 */
package com.bramelin.reader.billing.APIv3.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.billing.APIv3.util.IabHelper;
import com.bramelin.reader.billing.APIv3.util.IabResult;
import com.bramelin.reader.billing.APIv3.util.Inventory;
import com.bramelin.reader.billing.APIv3.util.Purchase;
import com.bramelin.reader.billing.Consts;
import com.bramelin.reader.billing.ResponseHandler;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.VarsBase;

import org.json.JSONException;

/**
 * Extends Service but is also built directly with a Context; onBind returns null, so nothing can
 * bind to it.
 */
public class BillingService extends Service {
	static final String TAG = BillingService.class.getSimpleName();
	ReaderLibApplicationBase readerLibApplication;

	/**
	 * A local code used in place of a helper result when the network is down; restoreTransactions
	 * passes it to ResponseHandler like any other code.
	 */
	public final static int INTERNET_UNAVAILABLE = 10;
	/**
	 * Static so the purchase listener can reach the activity that started the last purchase;
	 * buyProduct sets it, so the listener relies on buyProduct having run first and on that
	 * activity being a ReaderActivityBase.
	 */
	static Activity currentActivity;

	/* PLAY MARKET v3 BILLING */
	IInAppBillingService mService;

	IabHelper mHelper;
	Context context;

	/**
	 * Setup of the helper starts as soon as the object exists, so the context must be usable by
	 * IabHelper at construction time.
	 */
	public BillingService(Context context){
		this.context = context;
		readerLibApplication = ReaderLibApplicationBase.getInstance();
		initBilling();
	}

	/**
	 * Recreates and restarts setup only when the field is null, so onActivityResult always has a
	 * helper to forward to.
	 */
	public IabHelper getmHelper() {
		if(mHelper == null) {
			initBilling();
		}
		return mHelper;
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// The inventory is not kept; only the outcome is logged.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			
			// Quit if there is no helper.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				return;
			} else {
				Log.d(TAG, "Query inventory was successful.");
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Reached through handleActivityResult; on failure or a failed payload check it returns
		// before touching currentActivity.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			
			if(purchase != null){
				 Log.d(TAG, "Json: "+purchase.getOriginalJson() + " signiatur:"+purchase.getSignature());
			}

			// Quit if there is no helper.
			if (mHelper == null) return;

			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				return;
			}
			else if (!verifyDeveloperPayload(purchase)) {
				Log.d(TAG, "Error purchasing. Authenticity verification failed.");
				return;
			}

			// The dialog is posted to the UI thread because dialogs must be created there, while
			// refreshAccessToIssues makes synchronous billing queries and so stays on this worker
			// thread.
			new Thread(new Runnable() {

				public void run() {

					Log.d(TAG, "Purchase successful.");

					currentActivity.runOnUiThread(new Runnable() {

						public void run() {
							ReaderActivityBase readerActivityBase = (ReaderActivityBase) currentActivity;
							Util.getProgressDialog(currentActivity);
							// The dialog is kept in the activity's progressDialog field, so the
							// activity holds the handle to it.
							readerActivityBase.progressDialog = ProgressDialog.show(currentActivity, "",
								"Loading...", true, false);
						}

					});

					// Runs right after posting the dialog, without waiting for it to appear.
					refreshAccessToIssues();
				}
			}).start();
		}
	};

	/**
	 * The helper can be queried only after onIabSetupFinished reports success, and the inventory
	 * is queried only when the network is available at that moment.
	 */
	private void initBilling() {

		String base64EncodedPublicKey = getPublicKey();

		mHelper = new IabHelper(context, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true, "TAGS");

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh no, there was a problem.
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					return;
				}

				// Quit if there is no helper.
				if (mHelper == null) return;
				

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				if(ReaderLibApplicationBase.getInstance().isNetworkAvailable())
					mHelper.queryInventoryAsync(true, mGotInventoryListener);
				
			}
		});
	}

	private String getPublicKey() {
		String base64EncodedPublicKey = "";
		// With a valid dynamic config file in use, its key is taken if non-empty, otherwise the
		// result stays empty; in every other case the VarsBase key is used. For example,
		// useDynamicConfigFile true with an invalid config falls through to the VarsBase key.
		if(VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null
				&& readerLibApplication.dynamicConfigFile.isValid()){
			if( !TextUtils.isEmpty( readerLibApplication.dynamicConfigFile.getAndroidBillingPublicKey() ) ){
				base64EncodedPublicKey = readerLibApplication.dynamicConfigFile.getAndroidBillingPublicKey();
			}
		}
		else{
			base64EncodedPublicKey = VarsBase.inAppBillingPublicKey;
		}
		return base64EncodedPublicKey;
	}

	public void unbind() {

		if (mHelper != null)
			mHelper.dispose();
	}

	public void buyProduct(Activity activity, String productId, String productType) {
		try {
			String developerPayload = "";

			// Recorded before the launch so the purchase listener can find this activity later.
			currentActivity = activity;

			// Any exception from launching is caught and only logged. The request code 10001 is
			// the one the activity result must carry back through onActivityResult.
			mHelper.launchPurchaseFlow(activity, productId, productType, 10001,
					mPurchaseFinishedListener, developerPayload);
		} catch (Exception e) {
			Log.d(TAG, "Error: " + e.getMessage());
		}
	}

	public boolean checkBillingSupported() {
		// Reports the helper's subscription support, not general billing support.
		return mHelper.subscriptionsSupported();
	}

	/**
	 * All these checks are plain substring matches anywhere in the ID, so position and surrounding
	 * text are not checked.
	 */
	public static Boolean isTestProductId(String productId) {
		return productId.contains("android.test");
	}

	public static Boolean isSubscriptionProductId(String productId) {
		return productId.contains("autorenewsub");
	}

	public static Boolean is1yearSubscriptionProductId(String productId) {
		return productId.contains(".1year");
	}

	public static Boolean is1monthSubscriptionProductId(String productId) {
		return productId.contains(".1month");
	}

	public static Boolean isQuarterlySubscriptionProductId(String productId) {
		return productId.contains(".3month");
	}

	/**
	 * Any ID without "autorenewsub" counts as a single issue, test IDs included.
	 */
	public static Boolean isSingleIssueProductId(String productId) {
		return !isSubscriptionProductId(productId);
	}

	public static String getProductIdType(String productId) {
		// For example, "app.autorenewsub.1year" gives "subs" and is also a 1-year ID, while
		// "app.issue42" gives "inapp".
		return isSubscriptionProductId(productId) ? "subs" : "inapp";
	}

	/*
	 * Passes the result of a purchase flow on to the billing helper.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return getmHelper().handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The developer payload is read but not checked; every purchase is accepted.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		return true;
	}

	/* Queries owned items and subscriptions without restoring them and logs the outcome */
	public void refreshAccessToIssues() {
		Inventory inv = new Inventory();
		try {
			int errorCode = 0;

			if(!ReaderLibApplicationBase.getInstance().isNetworkAvailable()){
				errorCode = INTERNET_UNAVAILABLE;
			}
			else{
				// Only the in-app result decides success when it is 0: the subscription query
				// still runs but its code is dropped; otherwise the subscription code replaces it.
				// For example, in-app 0 and subs 5 give 0, while in-app 5 and subs 0 also give 0.
				errorCode = this.mHelper.queryPurchases(inv, "inapp", false);
				if (errorCode == 0)
					this.mHelper.queryPurchases(inv, "subs", false);
				else
					errorCode = this.mHelper.queryPurchases(inv, "subs", false);
			}

			if (errorCode == INTERNET_UNAVAILABLE) {
				Log.e(TAG, "Internet not available.");
			} else if (errorCode == 9) {
				Log.e(TAG, "No purchases found.");
			} else if (errorCode == 0) {
				Log.e(TAG, "Your purchases were successfully restored.");
			} else {
				Log.e(TAG, "Unable to restore purchases.");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}

	/*
	 * Restores owned items and subscriptions and reports the result code to the ResponseHandler
	 */
	public void restoreTransactions() {
		Inventory inv = new Inventory();
		try {
			int errorCode = 0;

			if(!ReaderLibApplicationBase.getInstance().isNetworkAvailable()){
				errorCode = INTERNET_UNAVAILABLE;
			}
			else{
				// The same combination of codes as in refreshAccessToIssues, but the final
				// argument here is true.
				errorCode = this.mHelper.queryPurchases(inv, "inapp", true);
				if (errorCode == 0)
					this.mHelper.queryPurchases(inv, "subs", true);
				else
					errorCode = this.mHelper.queryPurchases(inv, "subs", true);
			}

			// Reached for every code, including INTERNET_UNAVAILABLE; a JSONException or
			// RemoteException skips it and is only logged.
			ResponseHandler.responseCodeReceived(context, errorCode);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent, startId);
		// START_STICKY means we want our BillingService to continue running
		// until it is explicitly stopped, so return that value.
		return START_STICKY;
	}

	public void handleCommand(Intent intent, int startId) {

		// A sticky service that the system restarts can receive a null intent, so this guard is
		// needed.
		if (intent == null) {
			Log.w(TAG, "handleCommand intent==null");
			return;
		}

		String action = intent.getAction();
		Log.i(TAG, "handleCommand() action: " + action);
		if (Consts.ACTION_CONFIRM_NOTIFICATION.equals(action)) {
			intent.getStringArrayExtra("notification_id");
		} else if (Consts.ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
			intent.getStringExtra("notification_id");
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			intent.getStringExtra("inapp_signed_data");
			intent.getStringExtra("inapp_signature");
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			intent.getLongExtra("request_id", -1);
			// When response_code is missing, the RESULT_ERROR ordinal is used, so valueOf still
			// gets an index.
			int responseCodeIndex = intent.getIntExtra("response_code",
					Consts.ResponseCode.RESULT_ERROR.ordinal());
			Consts.ResponseCode.valueOf(responseCodeIndex);
		}
	}

}
