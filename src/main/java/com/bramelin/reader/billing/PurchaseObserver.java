package com.bramelin.reader.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives billing results for a screen. ResponseHandler delivers them through the observer's
 * handler, so they run on the handler's thread in the order they were reported.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	/**
	 * @param activity the screen the results are for
	 * @param handler  delivers the results; made on the UI thread, it runs them there
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	/**
	 * The product itemId is now owned.
	 */
	public abstract void onPurchaseStateChange(String itemId);

	/**
	 * A restore of transactions ended with responseCode (0 restored, 9 no purchases found, 10 no
	 * internet, other codes failed).
	 */
	public abstract void onRestoreTransactionsResponse(int responseCode);

	void postPurchaseStateChange(final String itemId) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(itemId);
			}
		});
	}

	void postRestoreTransactionsResponse(final int responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRestoreTransactionsResponse(responseCode);
			}
		});
	}
}
