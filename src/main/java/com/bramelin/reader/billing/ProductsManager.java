/*
 * Tracks which in-app products the user owns and decides whether an issue content feed may be
 * opened. When the global in-app billing flag is on, construction creates the billing service and
 * loads owned product IDs from shared preferences on a background thread. A registered observer
 * gets callbacks through the inner purchase observer, which ResponseHandler drives with
 * billing-supported, purchase-change and restore-transactions events. A "database initialized"
 * flag in private preferences, together with a pending flag, limits restoreTransactions to one
 * outstanding request until a response arrives, and clear() resets it.
 */
package com.bramelin.reader.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.billing.APIv3.core.BillingService;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.VarsBase;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ProductsManager {
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final String PREFS_BILLING = "PREFS_BILLING";
	private static final String DB_INITIALIZED = "billing_db_initialized";
	/**
	 * Used both to build the billing service and to open the private billing preferences.
	 */
	private Context context;

	protected BillingService mBillingService;
	protected AbstractReaderPurchaseObserver mReaderPurchaseObserver;
	protected Handler mHandler;
	protected Boolean isBillingSupported = false;
	protected Boolean areSubscriptionProductsSupported = false;
	/**
	 * Cache of owned product IDs, refilled in place from preferences; getOwnedProducts hands out
	 * this same set.
	 */
	protected Set<String> mOwnedProductIds = new HashSet<String>();
	private String restoreDBUUID = null;
	/**
	 * Guarded by synchronizing on this manager; set in restoreDatabase and cleared only when a
	 * restore response arrives.
	 */
	boolean restoreTransactionsPending = false;
	private IProductsManagerObserver productsManagerObserver;

	public ProductsManager(Context context) {
		this.context = context;
		initBilling();
	}

	public Boolean isBillingSupported() {
		// Asks the service on every call rather than reading the field that onBillingSupported
		// sets, and may create the service first through getBillingService.
		return getBillingService().checkBillingSupported();
	}

	public Boolean areSubscriptionProductsSupported() {
		return getBillingService().checkBillingSupported();
	}

	public void initBilling() {
		// With the flag off, no handler or service is created, so mBillingService stays null and
		// getBillingService returns null.
		if (VarsBase.isInAppBillingEnabled) {
			// A no-argument Handler binds to the calling thread's Looper, so this must run on a
			// thread that has one, such as the main thread.
			mHandler = new Handler();
			mBillingService = new BillingService(context);
			initializeOwnedItems();
		}
	}

	public BillingService getBillingService() {
		// Creates the service lazily if it was never built, for example when the global flag was
		// switched on after construction.
		if (mBillingService == null) {
			initBilling();
		}
		return mBillingService;
	}

	public void buyProduct(Activity activity, String productId) {
		// The product type passed to the service is derived from the product ID itself.
		getBillingService().buyProduct(activity, productId,
				BillingService.getProductIdType(productId));
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		getBillingService().onActivityResult(requestCode, resultCode, data);
	}

	public Set<String> getOwnedProducts() {
		return mOwnedProductIds;
	}

	/**
	 * 
	 * @param cF
	 *            - "issue" ContentFeed
	 * @return - true if has enough permissions to access given ContentFeed
	 */
	public boolean canUserAccessIssueFeed(ContentFeed cF) {

		boolean canAccess = false;
		// Access is denied only when billing is on and the feed is an issue with a non-empty
		// product list that shares no ID with the owned set. Example: feed products {a, b} and
		// owned {b, c} gives true; owned {} gives false.
		if (!VarsBase.isInAppBillingEnabled || cF == null
				|| cF.getContentType() != ContentType.issue
				|| cF.getIssueProducts() == null
				|| cF.getIssueProducts().size() == 0) {
			canAccess = true;
		} else {
			Set<String> ownedProducts = getOwnedProducts();
			// Keeps scanning after a match; once true, the result stays true.
			for (String productId : ownedProducts) {
				if (cF.getIssueProducts().contains(productId)) {
					canAccess = true;
				}
			}
		}

		return canAccess;
	}

	/**
	 * 
	 * @param cF
	 * @return true if content feed is "issue" and has any product or free
	 */
	public boolean hasContentFeedAnyProducts(ContentFeed cF) {

		boolean hasProduct = false;
		// A null feed, a non-issue feed or billing turned off counts as having products; an issue
		// with a null or empty list does not.
		if (!VarsBase.isInAppBillingEnabled || cF == null
				|| cF.getContentType() != ContentType.issue) {
			hasProduct = true;
		} else {
			if (cF.getIssueProducts() != null
					&& cF.getIssueProducts().size() > 0)
				hasProduct = true;
		}
		return hasProduct;
	}

	public boolean hasContentFeedSubscriptionProduct(ContentFeed cF) {
		return hasContentFeedProduct(cF, true);
	}
	
	
	public boolean hasContentFeedProduct(ContentFeed cF) {
		return hasContentFeedProduct(cF, false);
	}

	/**
	 * 
	 * @param cF
	 * @return true if content feed is "issue" and has a product of the
	 *         requested kind (subscription or not)
	 */
	public boolean hasContentFeedProduct(ContentFeed cF, boolean isSubscription) {
		boolean hasProduct = false;
		// The empty branch leaves the result false for disabled billing, a null feed or a
		// non-issue feed.
		if (!VarsBase.isInAppBillingEnabled || cF == null
				|| cF.getContentType() != ContentType.issue) {
		} else {
			// Assumes an issue feed has a non-null product list; a null list throws here.
			Iterator<String> it = cF.getIssueProducts().iterator();
			while (it.hasNext()) {
				String productID = it.next();
				// Stops at the first ID of the requested kind, so a feed holding both kinds
				// answers true to both queries.
				if (isSubscription) {
					if (BillingService.isSubscriptionProductId(productID)) {
						hasProduct = true;
						break;
					}
				} else {
					if (!BillingService.isSubscriptionProductId(productID)) {
						hasProduct = true;
						break;
					}
				}
			}
		}
		return hasProduct;
	}

	public void registerProductsManagerObserver(
			IProductsManagerObserver pmObserver) {
		// Only one observer is kept; registering replaces the previous one.
		productsManagerObserver = pmObserver;
		
		if (mBillingService == null || mHandler == null)
			initBilling();
		// Uses the new observer's activity, so pmObserver must not be null.
		mReaderPurchaseObserver = new AbstractReaderPurchaseObserver(
				productsManagerObserver.getActivity(), mHandler);
		ResponseHandler.register(mReaderPurchaseObserver);
		
	    if (VarsBase.isInAppBillingEnabled) {
			// Reports a connection failure only when a service exists and its support check fails.
			if ((mBillingService != null) && (!mBillingService.checkBillingSupported())) {
				if (productsManagerObserver != null) 
					productsManagerObserver.OnCantConnectToBillingService();
			}
	    }
	}

	public void unregisterProductsManagerObserver(
			IProductsManagerObserver pmObserver) {
		// A call from an observer that is no longer the current one does nothing.
		if (this.productsManagerObserver == pmObserver) {
			ResponseHandler.unregister(mReaderPurchaseObserver);
			productsManagerObserver = null;
		}
	}
	
	public void onDestroy() {
		mBillingService.unbind();
	}

	public interface IProductsManagerObserver {
		Activity getActivity();

		public void OnBillingSupportedChanged();

		public void OnCantConnectToBillingService();

		public void OnProductStateChanged(String productId, boolean purchased);

		public void OnOwnedProductsChanged();

		public void transactionsRestoredWithResponseCode(int responseCode);
	}

	protected void initializeOwnedItems() {
		// The first load runs off the calling thread, so the resulting onOwnedProductsChanged
		// callback also fires on that worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				doInitializeOwnedItems();
			}
		}).start();
	}

	protected void onOwnedProductsChanged() {
		if (productsManagerObserver != null) {
			productsManagerObserver.OnOwnedProductsChanged();
		}
	}

	/**
	 * If the billing database has not been initialized yet, requests a
	 * restore of the user's transactions, unless such a request is already
	 * pending.
	 */
	public void restoreDatabase() {
		// Locking makes the preference check and the pending-flag update atomic against
		// onRestoreTransactionsResponse, which locks the same object.
		synchronized (this) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_BILLING, Context.MODE_PRIVATE);
			boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
			if (!initialized) {
				if (!restoreTransactionsPending) {
					restoreTransactionsPending  = true;
					getBillingService().restoreTransactions();
				}
			}
		}
	}

	protected class AbstractReaderPurchaseObserver extends PurchaseObserver {
		public AbstractReaderPurchaseObserver(Activity activity, Handler handler) {
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			Log.i("BILLING", "supported: " + supported + " with type:"
					+ (type != null ? type : " "));
			if (supported) {
				// Once billing is known to be supported, a transaction restore is requested if the
				// database was never initialized.
				isBillingSupported = true;
				restoreDatabase();
				
		        if (type != null && type.equals("subs")) {
					areSubscriptionProductsSupported = true;
				}
			}
				
			// The observer is told in both cases, supported or not.
			if (productsManagerObserver != null) productsManagerObserver.OnBillingSupportedChanged();
		}

		@Override
		public void onPurchaseStateChange(String itemId) {
			Log.i("BILLING", "onPurchaseStateChange() itemId: " + itemId);

			// Reloads owned IDs from preferences instead of deriving them from itemId.
			doInitializeOwnedItems();
			onOwnedProductsChanged();

			if (productsManagerObserver != null) {
				// Always reports purchased as true, whatever the new state is.
				productsManagerObserver.OnProductStateChanged(itemId, true);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(int responseCode) {
			if (productsManagerObserver != null) {
				productsManagerObserver.transactionsRestoredWithResponseCode(responseCode);
			}
			synchronized (ProductsManager.this) {
				// Success and error are only logged differently; both paths mark the database
				// initialized below.
				if (responseCode == 0) {
					Log.d("BILLING", "completed RestoreTransactions request");
				} else {
					Log.d("BILLING", "RestoreTransactions error: " + responseCode);
				}
				SharedPreferences prefs = context.getSharedPreferences(PREFS_BILLING, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				// Set even when the response code is an error, so no further restore is requested
				// until clear() resets it.
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();

				restoreTransactionsPending = false;
			}
		}
	}

	public void doInitializeOwnedItems() {
		mOwnedProductIds.clear();
		// Preferences are the source of truth; this set only mirrors them.
		mOwnedProductIds.addAll(SharedPreferencesManager
				.getAccessProductIds());
		
		onOwnedProductsChanged();
	}

	/**
	 * Resetting the flag lets the next restoreDatabase call request a restore again; the observer
	 * is not notified.
	 */
	public void clear() {
		mOwnedProductIds.clear();
		
		// and reset database
		SharedPreferences prefs =  context.getSharedPreferences(PREFS_BILLING, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(DB_INITIALIZED, false);
		edit.commit();
	}
	
}
