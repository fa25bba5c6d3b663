/*
 * Stand-in for the Android Market's in-app billing service (API version 1): the Market is not
 * rebuilt here. It answers unpaid: billing is supported, and a purchase gets a request id and a
 * buy-page intent, then a RESPONSE_CODE broadcast of user canceled, since nobody pays. Only a
 * test's own call to setPays(true) makes purchases paid: then RESPONSE_CODE is OK and an
 * IN_APP_NOTIFY follows. It holds no signing key, so the signature it sends is empty.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends Service
{
	public static final String BUY_PAGE_ACTION = "com.android.vending.billing.BUY_PAGE";

	private long m_nNextRequestId = 1;
	private int m_nNextOrder = 1;
	private boolean m_bPays = false;
	private final Map<String, JSONObject> m_pPaidOrders = new LinkedHashMap<String, JSONObject>();

	private final IMarketBillingService.Stub m_pBinder = new IMarketBillingService.Stub() {
		public Bundle sendBillingRequest(Bundle pRequest)
		{
			return handleRequest(pRequest);
		}
	};

	@Override
	public IBinder onBind(Intent pIntent)
	{
		return m_pBinder;
	}

	/** For tests only: whether the next purchases are paid. */
	public void setPays(boolean bPays)
	{
		m_bPays = bPays;
	}

	private synchronized Bundle handleRequest(Bundle pRequest)
	{
		String sMethod = pRequest.getString("BILLING_REQUEST");
		String sPackage = pRequest.getString("PACKAGE_NAME");
		Bundle pReply = new Bundle();
		pReply.putInt("RESPONSE_CODE", 0);
		pReply.putLong("REQUEST_ID", m_nNextRequestId++);
		try
		{
			if ("REQUEST_PURCHASE".equals(sMethod))
				requestPurchase(pRequest, pReply, sPackage);
			else if ("GET_PURCHASE_INFORMATION".equals(sMethod))
			{
				JSONArray pOrders = new JSONArray();
				for (String sId : pRequest.getStringArray("NOTIFY_IDS"))
					if (m_pPaidOrders.containsKey(sId))
						pOrders.put(m_pPaidOrders.get(sId));
				JSONObject pSigned = new JSONObject().put("nonce", pRequest.getLong("NONCE")).put("orders", pOrders);
				broadcast(sPackage, new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
					.putExtra("inapp_signed_data", pSigned.toString()).putExtra("inapp_signature", ""));
			}
			else if ("CONFIRM_NOTIFICATIONS".equals(sMethod))
			{
				for (String sId : pRequest.getStringArray("NOTIFY_IDS"))
					m_pPaidOrders.remove(sId);
			}
			else if (!"CHECK_BILLING_SUPPORTED".equals(sMethod))
				pReply.putInt("RESPONSE_CODE", 5);
		}
		catch (JSONException e)
		{
			pReply.putInt("RESPONSE_CODE", 6);
		}
		return pReply;
	}

	private void requestPurchase(Bundle pRequest, Bundle pReply, String sPackage) throws JSONException
	{
		String sItemId = pRequest.getString("ITEM_ID");
		Intent pBuyPage = new Intent(BUY_PAGE_ACTION).putExtra("ITEM_ID", sItemId);
		pReply.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(this, 0, pBuyPage, PendingIntent.FLAG_IMMUTABLE));
		// This is sent at once, before any buy page is shown, where the Market sends it only after
		// checkout ends.
		broadcast(sPackage, new Intent("com.android.vending.billing.RESPONSE_CODE")
			.putExtra("request_id", pReply.getLong("REQUEST_ID")).putExtra("response_code", m_bPays ? 0 : 1));
		if (m_bPays)
		{
			int nOrder = m_nNextOrder++;
			String sNotificationId = "notification-" + nOrder;
			m_pPaidOrders.put(sNotificationId, new JSONObject().put("notificationId", sNotificationId)
				.put("orderId", "order-" + nOrder).put("productId", sItemId)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", pRequest.getString("DEVELOPER_PAYLOAD")));
			broadcast(sPackage, new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", sNotificationId));
		}
	}

	private void broadcast(String sPackage, Intent pIntent)
	{
		sendBroadcast(pIntent.setPackage(sPackage));
	}
}
