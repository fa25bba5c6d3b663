/*
 * Sends in-app billing requests to the Market over a bound IMarketBillingService. A request calls
 * runRequest, which sends it at once when the static binding exists. Otherwise it binds and waits
 * in the pending queue until onServiceConnected drains it. Requests that return a Market request
 * id stay in s_pSentRequests until a RESPONSE_CODE start command, forwarded by BillingReceiver,
 * removes and notifies them. A RemoteException, unbind or disconnect clears the shared binding, so
 * the next request binds again.
 */
package com.melririx.rogue;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the Market's billing service. RogueActivity makes one instance and hands it a context;
 * the system starts others for the requests that RogueActivity and BillingReceiver send. The
 * Market binding and the requests waiting for it or for their response code are shared by all.
 */
public class BillingService extends Service implements ServiceConnection
{
	/**
	 * Null until onServiceConnected, and null again after a RemoteException, unbind or disconnect;
	 * runRequest uses null to decide whether it must bind first.
	 */
	private static IMarketBillingService s_pService;
	/**
	 * Holds only requests whose bindService call returned true; onServiceConnected runs them in
	 * arrival order.
	 */
	private static LinkedList<BillingRequest> s_pPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Keyed by the Market's request id. An entry stays until its response code arrives, so a code
	 * that never comes leaves the request here.
	 */
	private static HashMap<Long, BillingRequest> s_pSentRequests = new HashMap<Long, BillingRequest>();

	/**
	 * Not static, so makeRequestBundle can use the enclosing service's getPackageName and
	 * subclasses can hand BillingService.this to ResponseHandler.
	 */
	abstract class BillingRequest
	{
		/** Runs now when the Market is bound, else once the bind succeeds; false when it can't. */
		public boolean runRequest()
		{
			if (s_pService != null)
				return runIfConnected();
			// When the bind fails, the request is dropped rather than queued, and the caller gets
			// false.
			if (!bindToMarketBillingService())
				return false;
			s_pPendingRequests.add(this);
			return true;
		}

		boolean runIfConnected()
		{
			try
			{
				long nRequestId = run();
				// CheckBillingSupported and NotificationRequest always return -1, so only a
				// purchase that got a request id is tracked.
				if (nRequestId >= 0)
					s_pSentRequests.put(nRequestId, this);
				// True means the request was sent, not that the Market accepted it.
				return true;
			}
			catch (RemoteException e)
			{
				RogueActivity.Log_e(e, "[BillingService] remote billing service crashed");
				// Clearing the binding makes the next runRequest bind afresh instead of reusing a
				// dead binder.
				s_pService = null;
				onRemoteException(e);
				return false;
			}
		}

		protected Bundle makeRequestBundle(String sMethod)
		{
			Bundle pRequest = new Bundle();
			pRequest.putString(Consts.BILLING_REQUEST_METHOD, sMethod);
			pRequest.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
			pRequest.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return pRequest;
		}

		/** Sends the request; returns the Market's request id to wait for, or -1. */
		protected abstract long run() throws RemoteException;

		protected void responseCodeReceived(Consts.ResponseCode responseCode)
		{
		}

		protected void onRemoteException(RemoteException e)
		{
		}
	}

	class CheckBillingSupported extends BillingRequest
	{
		@Override
		protected long run() throws RemoteException
		{
			Bundle pResponse = s_pService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			int nCode = pResponse.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
			ResponseHandler.checkBillingSupportedResponse(nCode == Consts.ResponseCode.RESULT_OK.ordinal());
			// The answer arrives synchronously in the response bundle, so there is no id to wait
			// for; only RESULT_OK counts as supported.
			return -1;
		}
	}

	public class RequestPurchase extends BillingRequest
	{
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload)
		{
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException
		{
			Bundle pRequest = makeRequestBundle("REQUEST_PURCHASE");
			pRequest.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			pRequest.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			Bundle pResponse = s_pService.sendBillingRequest(pRequest);
			PendingIntent pPendingIntent = pResponse.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			// Without a buy-page intent the purchase ends here with -1, so responseCodeReceived is
			// never called for it.
			if (pPendingIntent == null)
			{
				RogueActivity.Log_d("[BillingService] no buy page for " + mProductId);
				return -1;
			}
			// ResponseHandler gets the buy page before the id is returned and stored.
			ResponseHandler.buyPageIntentResponse(pPendingIntent, new Intent());
			// Missing REQUEST_ID also yields -1 and leaves the purchase untracked.
			return pResponse.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode)
		{
			ResponseHandler.responseCodeReceived(BillingService.this, this, responseCode);
		}

		@Override
		protected void onRemoteException(RemoteException e)
		{
			ResponseHandler.OnRemoteException(BillingService.this, this);
		}
	}

	/** GET_PURCHASE_INFORMATION, which carries a nonce, or CONFIRM_NOTIFICATIONS. Nothing waits for their response codes. */
	class NotificationRequest extends BillingRequest
	{
		final String m_sMethod;
		final Long m_pNonce;
		final String[] m_pNotifyIds;

		NotificationRequest(String sMethod, Long pNonce, String[] pNotifyIds)
		{
			m_sMethod = sMethod;
			m_pNonce = pNonce;
			m_pNotifyIds = pNotifyIds;
		}

		@Override
		protected long run() throws RemoteException
		{
			Bundle pRequest = makeRequestBundle(m_sMethod);
			// Only GET_PURCHASE_INFORMATION passes a nonce; CONFIRM_NOTIFICATIONS passes null, so
			// the NONCE key is left out.
			if (m_pNonce != null)
				pRequest.putLong(Consts.BILLING_REQUEST_NONCE, m_pNonce);
			pRequest.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, m_pNotifyIds);
			// The response bundle is ignored.
			s_pService.sendBillingRequest(pRequest);
			return -1;
		}
	}

	/** Lets an instance made with new, rather than by the system, act as a context. */
	public void setContext(Context context)
	{
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent gives a null action, which matches no branch, so the call does nothing.
		String sAction = intent == null ? null : intent.getAction();
		RogueActivity.Log_d("[BillingService] onStartCommand " + sAction);
		if (Consts.ACTION_GET_PURCHASE_INFORMATION.equals(sAction))
		{
			// The single notification id is wrapped in a one-element array; a missing nonce extra
			// becomes 0.
			new NotificationRequest("GET_PURCHASE_INFORMATION", intent.getLongExtra(Consts.NONCE, 0), new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }).runRequest();
		}
		else if (Consts.ACTION_CONFIRM_NOTIFICATION.equals(sAction))
		{
			// Here the extra is read as a string array, so the sender must put an array under
			// NOTIFICATION_ID.
			new NotificationRequest("CONFIRM_NOTIFICATIONS", null, intent.getStringArrayExtra(Consts.NOTIFICATION_ID)).runRequest();
		}
		else if (Consts.ACTION_RESPONSE_CODE.equals(sAction))
		{
			// remove both finds and forgets the request. Example: a purchase stored under 17 is
			// notified by the first code for 17, and a second code for 17 finds nothing.
			BillingRequest pRequest = s_pSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
			if (pRequest != null)
				pRequest.responseCodeReceived(Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal())));
		}
		// Not sticky: a killed service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	private boolean bindToMarketBillingService()
	{
		Intent pIntent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
		pIntent.setPackage(Consts.MARKET_PACKAGE);
		// This instance is the connection, so its own onServiceConnected receives the binder and
		// drains the queue.
		return bindService(pIntent, this, Context.BIND_AUTO_CREATE);
	}

	public boolean checkBillingSupported()
	{
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload)
	{
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public void unbind()
	{
		try
		{
			// unbindService throws IllegalArgumentException when this connection was never bound.
			unbindService(this);
		}
		catch (IllegalArgumentException e)
		{
			// This instance was not bound.
		}
		// Clears the shared binding even if another instance made it, so the next request binds
		// again.
		s_pService = null;
	}

	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// Set before draining so that runIfConnected finds the binding.
		s_pService = IMarketBillingService.Stub.asInterface(service);
		// Stops early if a request's RemoteException cleared the binding, leaving the rest queued
		// for the next connection.
		while (s_pService != null && !s_pPendingRequests.isEmpty())
			s_pPendingRequests.remove().runIfConnected();
	}

	public void onServiceDisconnected(ComponentName name)
	{
		// Only the binding is dropped; requests already in s_pSentRequests keep waiting for their
		// codes.
		s_pService = null;
	}
}
