/*
 * The Market's in-app billing interface (API version 1), written by hand in place of the Market's
 * AIDL file: one call, sendBillingRequest. Only the local binder is served here; the stand-in
 * Market, MarketBillingService, runs in the same process.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface
{
	Bundle sendBillingRequest(Bundle pRequest) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder pBinder)
		{
			// A binder from another process gives null here, where generated AIDL code wraps it in
			// a proxy.
			return pBinder == null ? null : (IMarketBillingService) pBinder.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder()
		{
			return this;
		}
	}
}
