package com.melririx.rogue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * This class contains static methods that the application calls when a response
 * is received from Android Market. The methods make any necessary calls to the
 * application's {@link PurchaseObserver} for the user interface thread to
 * process.
 */
public class ResponseHandler {
	// The PurchaseObserver for the application that the ResponseHandler sends
	// messages to.
	private static PurchaseObserver s_pPurchaseObserver;

	/**
	 * Registers an observer that is called when messages are received from
	 * Android Market.
	 * 
	 * @param observer
	 *            the PurchaseObserver to register
	 */
	public static synchronized void register(PurchaseObserver observer) {
		RogueActivity.Log_d("[ResponseHandler] PurchaseObserver registered");
		s_pPurchaseObserver = observer;
	}

	/**
	 * Unregisters an observer so it will no longer receive messages from
	 * Android Market.
	 * 
	 * @param observer
	 *            the PurchaseObserver to unregister
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		RogueActivity.Log_d("[ResponseHandler] PurchaseObserver unregistered");
		s_pPurchaseObserver = null;
	}

	/**
	 * This is called when Android Market responds to the
	 * {@link RequestPurchase} request.
	 * 
	 * @param context
	 *            the context
	 * @param request
	 *            the RequestPurchase request for which Android Market is
	 *            sending a response
	 * @param responseCode
	 *            the response code for the request
	 */
	public static void responseCodeReceived(Context context,
			BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		RogueActivity.Log_d("[ResponseHandler] RESPONSE RequestPurchase CODE RECEIVED");
		if (s_pPurchaseObserver != null) {
			s_pPurchaseObserver.onRequestPurchaseResponse(request,
					responseCode);
		}
	}
	
	
	/**
	 * Called when any generic/remote exception occur
	 * 
	 * @param context
	 *            the context
	 * @param request
	 *            the RequestPurchase request that failed
	 */
	public static void OnRemoteException(Context context,
			BillingService.RequestPurchase request) {
		RogueActivity.Log_d("[ResponseHandler] RESPONSE RequestPurchase CODE RECEIVED");
		if (s_pPurchaseObserver != null) {
			s_pPurchaseObserver.OnRemoteException(request);
		}
	}

	/**
	 * This is called when Android Market sends information about a purchase.
	 * Currently ignored.
	 * 
	 * @param context
	 *            the context
	 * @param purchaseState
	 *            the purchase state of the item
	 * @param productId
	 *            a string identifying a product for the in-app purchase
	 * @param orderId
	 *            a string identifying the order
	 * @param purchaseTime
	 *            the time the product was purchased (in milliseconds since the
	 *            epoch)
	 * @param developerPayload
	 *            the developer-specified information that is associated with
	 *            the in-app purchase
	 */
	public static void purchaseResponse(final Context context,
			final Consts.PurchaseState purchaseState, final String productId,
			final String orderId, final long purchaseTime,
			final String developerPayload) {
	}

	/**
	 * This is called when Android Market sends information about a purchase. *
	 * 
	 * @param sSignedData
	 * @param sSignature
	 *            the signature for signedData
	 */
	public static synchronized void purchaseResponseRawData(final Context context,
			final String sSignedData, String sSignature) {
		if (s_pPurchaseObserver != null) {
			s_pPurchaseObserver.postPurchaseStateChangeRawData(
					sSignedData, sSignature);
		}
	}
	
	/**
	 * Passes the buy page intents on to the registered observer.
	 * 
	 * @param pendingIntent
	 *            information about the pendingIntent
	 * @param intent
	 *            information about the intent
	 */
	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent)
	{
		if (s_pPurchaseObserver == null) 
		{
			RogueActivity.Log_d("[ResponseHandler] s_pPurchaseObserver is null");
		}
		else
		{
			s_pPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
		}
	}
	
	/**
	 * Reports to the registered observer whether billing is supported.
	 * 
	 * @param supported
	 *            whether billing is supported
	 */
	public static void checkBillingSupportedResponse(boolean supported)
	{
		if (s_pPurchaseObserver != null) 
		{
			s_pPurchaseObserver.onBillingSupported(supported);
		}
	}
}
