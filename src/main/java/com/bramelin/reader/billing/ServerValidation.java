/*
 * Talks to the billing backend over HTTP and turns its JSON replies into result objects.
 * validateSignatureOnServer and checkProductsPurchaseStates each build a JSON request carrying the
 * device ID, send it through doReq to a URL taken from VarsBase, and pass the reply string to the
 * matching parse method. Parsing never throws JSON errors: they are logged, and the caller gets a
 * partly filled, empty or null result. parseServerResponse and getServerPurchaseInfoForTransaction
 * turn an "orders" array into ServerPurchaseInfo records.
 */
package com.bramelin.reader.billing;

import android.util.Log;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.Base64;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerValidation {

	static final String TAG = ServerPurchaseInfo.class.getSimpleName();

	public ServerValidationResponse parseServerResponseAboutSignatureValidation(String serverResponseStr) {
		// The result is never null: a null reply yields isValidated false and an empty ID list.
		ServerValidationResponse result = new ServerValidationResponse();
		result.validatedNotificationIds = new ArrayList<String>();
		if (serverResponseStr == null) {
			Log.e(TAG, "Empty server response");
			return result;
		}
		try{
			JSONObject jObject = new JSONObject(serverResponseStr);

			// Only Status 0 counts as validated. Example: {"Status":0,"ProductId":"p1"} gives true
			// and ["p1"]. Status is stored before ProductId is read, so a reply lacking ProductId
			// keeps its status and an empty list.
			result.isValidated = (jObject.getInt("Status") == 0);
			String product = jObject.getString("ProductId");
			if (product != null && !product.isEmpty())
				result.validatedNotificationIds.add(product);
			else
				Log.e(TAG,  "Empty product");
		}catch(JSONException e){
			Log.d(TAG,"Error: " + e.getMessage());
			e.printStackTrace();
		}

		return result;
	}

	public ArrayList<ServerPurchaseInfo> parseServerResponse(String serverResponseStr) {
		// Stays null when the reply cannot be parsed, isRequestValid is not "true", or "orders" is
		// missing; an empty "orders" array gives an empty list.
		ArrayList<ServerPurchaseInfo> result = null;

		JSONObject jObject = null;
		try{
			jObject = new JSONObject(serverResponseStr);
		}catch(JSONException e){
			Log.d(TAG,"Error: " + e.getMessage());
			e.printStackTrace();
		}

		Boolean validationOk = false;
		if(jObject != null){
			try{
				String validationStatusStr = jObject.getString("isRequestValid"); 
				// Trimmed and case-insensitive, so " TRUE " is accepted; a JSON boolean true is
				// also read as the text "true".
				validationOk = (validationStatusStr.trim().equalsIgnoreCase("true")) ? true : false; 
			}catch(JSONException e){
				Log.d(TAG,"Error: " + e.getMessage());
				e.printStackTrace();
			}
		}

		if(validationOk){
			JSONArray jTransactionsArray = jObject.optJSONArray("orders");
			if (jTransactionsArray != null) {
				result = new ArrayList<ServerPurchaseInfo>();
				for (int i = 0; i < jTransactionsArray.length(); ++i) {
					try {
						// An element that is not an object is skipped, but a malformed order still
						// adds the null that getServerPurchaseInfoForTransaction returns.
						ServerPurchaseInfo purchaseInfo = getServerPurchaseInfoForTransaction(jTransactionsArray.getJSONObject(i));
						result.add(purchaseInfo);
					}catch(JSONException e){
						Log.d(TAG,"Error: " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	public static class ServerPurchaseInfo {
		public Consts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;
		public long expirationTime;
		public ServerPurchaseInfo(Consts.PurchaseState purchaseState,
				String notificationId, String productId, String orderId,
				long purchaseTime, String developerPayload, long expirationTime) {
			super();
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
			this.expirationTime = expirationTime;
		}
		
		@Override
		public String toString() {
			// purchaseState is not included in the text.
			return "ServerPurchaseInfo"+
					" productId: " + productId +
					" notificationId: " + notificationId +
					" orderId: " + orderId +
					" purchaseTime: " + purchaseTime +
					" developerPayload: " + developerPayload +
					" expirationTime: " + expirationTime;
		}
	}
	
	public ServerPurchaseInfo getServerPurchaseInfoForTransaction(JSONObject jElement) {
		ServerPurchaseInfo info = null;
		try{
			// purchaseState, productId, purchaseTime and expirationTime are required; if any is
			// missing, the method returns null.
			int response = jElement.getInt("purchaseState");
			Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(response);
			String productId = jElement.getString("productId");
			long purchaseTime = jElement.getLong("purchaseTime");
			// orderId defaults to "", developerPayload to null, and notificationId stays null when
			// absent.
			String orderId = jElement.optString("orderId", "");
			long expirationTime = jElement.getLong("expirationTime");
			String notifyId = null;
			if (jElement.has("notificationId")) {
				notifyId = jElement.getString("notificationId");
			}
			String developerPayload = jElement.optString("developerPayload", null);
	
			info = new ServerPurchaseInfo(purchaseState, notifyId, productId, orderId,
					purchaseTime, developerPayload, expirationTime);
		}catch (JSONException e) {
			Log.d(TAG,"Error: " + e.getMessage());
			e.printStackTrace();
		}
		return info;
	}

	public ServerValidationResponse validateSignatureOnServer(String jsonResponse, String signature) {

		JSONObject reqJSON = new JSONObject();
		try{
			reqJSON.put("DeviceUUID", ReaderLibApplicationBase.getDeviceID());
			// The receipt is sent as Base64 of the response text's bytes in the platform default
			// charset.
			reqJSON.put("Receipt", Base64.encode(jsonResponse.getBytes()));
			reqJSON.put("Signature", signature); 
		}catch(JSONException e){
			Log.d(TAG,"Error: " + e.getMessage());
			e.printStackTrace();
		}

		// doReq returns null on any failure, which the parser turns into a not-validated result.
		String serverResponseStr = doReq(reqJSON, VarsBase.inAppBilling_SignatureValidationUrl);
		ServerValidationResponse serverValResponse = parseServerResponseAboutSignatureValidation(serverResponseStr);

		return serverValResponse;
	}

	public class ServerAccessResponse {
		ArrayList<String> validatedProducts;

		public ArrayList<String> getValidatedProducts() {
			return validatedProducts;
		}

		public void setValidatedProducts(ArrayList<String> validatedProducts) {
			this.validatedProducts = validatedProducts;
		}

	}

	public class ServerValidationResponse {
		ArrayList<String> validatedNotificationIds;
		/**
		 * Fields are package-visible so the parse methods can fill them directly.
		 */
		boolean isValidated = false;

		public boolean isValidated() {
			return isValidated;
		}

		public void setValidated(boolean isValidated) {
			this.isValidated = isValidated;
		}

		public ArrayList<String> getValidatedNotificationIds() {
			return validatedNotificationIds;
		}

		public void setValidatedNotificationIds(ArrayList<String> validatedNotificationIds) {
			this.validatedNotificationIds = validatedNotificationIds;
		}
	}

	public ServerAccessResponse parseServerResponseAboutIssueAccessFromServer(String serverResponseStr) {
		ServerAccessResponse result = new ServerAccessResponse();
		result.validatedProducts = new ArrayList<String>();
		try{
			// The reply is expected to be a bare JSON array of product IDs. Example: ["a","b"]
			// gives [a, b]; a JSON error keeps the IDs read so far.
			JSONArray jObject = new JSONArray(serverResponseStr);

			String product = "";
			for(int i=0; i < jObject.length(); i++){
				// getString also accepts non-string elements, such as numbers, and returns them as
				// text.
				product = jObject.getString(i);
				result.validatedProducts.add(product);
			}
		}catch(JSONException e){
			Log.d(TAG,"Error: " + e.getMessage());
			e.printStackTrace();
		}catch(NullPointerException e){
			Log.d(TAG,"Error: " + e.getMessage());
			// Unlike the JSON error path, this path returns null instead of a result object.
			result = null;
		}

		return result;
	}

	public ServerAccessResponse checkProductsPurchaseStates() {
		JSONObject reqJSON = new JSONObject();
		try{
			// The device ID is the only request field; the server derives purchase states from it.
			reqJSON.put("DeviceUUID", ReaderLibApplicationBase.getDeviceID());
		}catch(JSONException e){
			Log.d(TAG,"Error: " + e.getMessage());
			e.printStackTrace();
		}

		String serverResponseStr = doReq(reqJSON, VarsBase.inAppBilling_CheckProductsPurchaseStatesUrl);

		return parseServerResponseAboutIssueAccessFromServer(serverResponseStr);

	}

	/**
	 * Every exception is logged and swallowed, so callers see only a null reply.
	 */
	private String doReq(JSONObject reqJSON, String reqUrl){
		String resString = null;
		try {
			resString = HttpConnection.billingRequest(reqJSON, reqUrl);
			Log.d(TAG,"Res string" +resString);
		} catch(IllegalStateException e){
			Log.d(TAG,"Error: " + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			Log.d(TAG,"Error: " + e.getMessage());
			e.printStackTrace();
		} 
		return resString;
	}

}
