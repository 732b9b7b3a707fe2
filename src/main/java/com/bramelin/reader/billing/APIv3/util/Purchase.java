/*
 * Parses the billing service's purchase JSON once, in the constructor, and keeps the raw text and
 * signature unchanged beside the parsed fields. The item type comes from the caller, not from the
 * JSON, and every field is final.
 */
package com.bramelin.reader.billing.APIv3.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON purchase data and the data's signature.
 */
public class Purchase {
	private final String mItemType;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// getString throws JSONException when productId is missing, so no Purchase exists without
		// a product id; optString gives "" when developerPayload is absent.
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getItemType() {
		return mItemType;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + mItemType + "):" + mOriginalJson;
	}
}
