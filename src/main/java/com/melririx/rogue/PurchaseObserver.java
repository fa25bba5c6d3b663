/*
 * Serves as the base that an app subclasses to learn billing results. Its abstract callbacks
 * receive support checks, purchase states, response codes and remote failures.
 * startBuyPageActivity launches the Market's buy page from the stored activity.
 * postPurchaseStateChangeRawData moves signed purchase data onto the handler's thread before
 * calling the subclass.
 */
package com.melririx.rogue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

/**
 * Receives the Market's answers through ResponseHandler. Callbacks that touch the user interface
 * are posted to the observer's handler.
 */
public abstract class PurchaseObserver
{
	private final Activity m_pActivity;
	/**
	 * Its thread runs the posted callbacks.
	 */
	private final Handler m_pHandler;

	public PurchaseObserver(Activity pActivity, Handler pHandler)
	{
		m_pActivity = pActivity;
		m_pHandler = pHandler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onPurchaseStateChangeRawData(String sSignedData, String sSignature);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void OnRemoteException(BillingService.RequestPurchase request);

	/** Starts the Market's buy page on top of the activity. */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent)
	{
		try
		{
			// Launched through the pending intent's sender with no flag changes; on failure the
			// error is logged and no buy page appears.
			m_pActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			RogueActivity.Log_e(e, "[PurchaseObserver] error starting buy page");
		}
	}

	void postPurchaseStateChangeRawData(final String sSignedData, final String sSignature)
	{
		// The arguments are final so the Runnable can capture them; the callback runs later on the
		// handler's thread, not the caller's.
		m_pHandler.post(new Runnable() {
			public void run()
			{
				onPurchaseStateChangeRawData(sSignedData, sSignature);
			}
		});
	}
}
