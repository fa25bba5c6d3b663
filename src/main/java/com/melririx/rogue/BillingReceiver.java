/*
 * Routes each Market broadcast by its action. A purchase-state change passes its signed data and
 * signature straight to ResponseHandler, and a notification is queued on RogueActivity. A response
 * code is re-sent to BillingService as a start command carrying the request id and the code. Any
 * other action is only logged.
 */
package com.melririx.rogue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Market's broadcasts: response codes go to BillingService, notifications wait for
 * the render thread, and purchase information goes to ResponseHandler.
 */
public class BillingReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String sAction = intent.getAction();
		RogueActivity.Log_d("[BillingReceiver] " + sAction);
		if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(sAction))
		{
			ResponseHandler.purchaseResponseRawData(context, intent.getStringExtra(Consts.INAPP_SIGNED_DATA), intent.getStringExtra(Consts.INAPP_SIGNATURE));
		}
		else if (Consts.ACTION_NOTIFY.equals(sAction))
		{
			RogueActivity.QueueIntent(intent);
		}
		else if (Consts.ACTION_RESPONSE_CODE.equals(sAction))
		{
			Intent pIntent = new Intent(Consts.ACTION_RESPONSE_CODE);
			pIntent.setClass(context, BillingService.class);
			// The defaults -1 and RESULT_ERROR's ordinal apply when the broadcast lacks an extra.
			// An id of -1 matches nothing in BillingService, which stores only ids of zero or
			// more.
			pIntent.putExtra(Consts.INAPP_REQUEST_ID, intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
			pIntent.putExtra(Consts.INAPP_RESPONSE_CODE, intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal()));
			context.startService(pIntent);
		}
	}
}
