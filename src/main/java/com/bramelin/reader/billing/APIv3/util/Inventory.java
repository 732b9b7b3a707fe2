package com.bramelin.reader.billing.APIv3.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: the owned purchases by product id and, when details were asked for, the
 * prices of those products.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	private final Map<String, String> mPriceMap = new HashMap<String, String>();

	public Inventory() {
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	void addPrice(String sku, String price) {
		mPriceMap.put(sku, price);
	}

	/**
	 * Product ids of the owned purchases of the given item type ("inapp" or "subs").
	 */
	List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		for (Purchase purchase : mPurchaseMap.values()) {
			if (purchase.getItemType().equals(itemType)) {
				result.add(purchase.getSku());
			}
		}
		return result;
	}
}
