/*
 * Holds the action names, extra keys, bundle keys and enum codes that the billing classes use, so
 * both sides of each intent and bundle agree on names. The enums turn the Market's integer codes
 * into constants by position.
 */
package com.melririx.rogue;

/**
 * Names and codes of the Market's in-app billing service (API version 1).
 */
public class Consts
{
	/** The Market's response codes, in the Market's order. */
	public enum ResponseCode
	{
		/**
		 * Ordinals are the Market's integer values: BillingService compares raw codes with
		 * ordinal() and converts them back with valueOf, so reordering these constants changes
		 * their meaning.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** Unknown codes count as RESULT_ERROR. */
		public static ResponseCode valueOf(int nIndex)
		{
			ResponseCode[] values = ResponseCode.values();
			// Example: index 4 gives RESULT_ITEM_UNAVAILABLE, 6 gives RESULT_ERROR itself, and 7
			// or -1 fall back to RESULT_ERROR.
			if (nIndex < 0 || nIndex >= values.length)
				return RESULT_ERROR;
			return values[nIndex];
		}
	}

	/** The Market's purchase states, in the Market's order. */
	public enum PurchaseState
	{
		/**
		 * Position fixes each ordinal: PURCHASED 0, CANCELED 1, REFUNDED 2.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	/**
	 * BillingService puts both the action and the package on its bind intent, so only that package
	 * can answer the bind.
	 */
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE = "com.android.vending";

	/**
	 * The app's own actions, used to start BillingService for purchase information and for
	 * confirmations.
	 */
	public static final String ACTION_GET_PURCHASE_INFORMATION = "com.melririx.rogue.GET_PURCHASE_INFORMATION";
	public static final String ACTION_CONFIRM_NOTIFICATION = "com.melririx.rogue.CONFIRM_NOTIFICATION";

	/**
	 * Actions of the broadcasts the Market sends and BillingReceiver dispatches.
	 */
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	/**
	 * Extra keys read from the Market's broadcasts and from the intents that start BillingService.
	 */
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";
	public static final String NONCE = "nonce";

	/**
	 * Keys of the request bundle passed to sendBillingRequest.
	 */
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NONCE = "NONCE";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";

	/**
	 * Keys read from the bundle that sendBillingRequest returns.
	 */
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
}
