package com.bramelin.reader.billing;

import android.content.Context;

/**
 * Passes billing results on to the registered PurchaseObserver. One observer is registered at a
 * time; results reported while none is registered are dropped.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * Does nothing unless observer is the one registered.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	/**
	 * Reports the result code of a restore of transactions.
	 */
	public static synchronized void responseCodeReceived(Context context, int responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRestoreTransactionsResponse(responseCode);
		}
	}

	/**
	 * Reports a product that is now owned.
	 */
	public static synchronized void purchaseStateChanged(String itemId) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postPurchaseStateChange(itemId);
		}
	}
}
