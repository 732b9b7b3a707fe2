package com.bramelin.reader.billing;

/**
 * Billing constants: the BillingService intent actions and the billing service's response codes
 * and purchase states.
 */
public class Consts {

	public static final String ACTION_CONFIRM_NOTIFICATION = "com.bramelin.reader.billing.CONFIRM_NOTIFICATION";
	public static final String ACTION_GET_PURCHASE_INFORMATION = "com.bramelin.reader.billing.GET_PURCHASE_INFORMATION";

	/**
	 * Response codes of the billing service. A code's value is its ordinal.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * The code with the given value; an unknown value gives RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * States of a purchase. A state's value is its ordinal.
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * The state with the given value; an unknown value gives CANCELED.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
