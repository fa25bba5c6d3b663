/* Stand-in for the Facebook Android SDK's error (com.facebook.android.FacebookError). */
package com.facebook.android;

public class FacebookError extends RuntimeException
{
	public FacebookError(String sMessage)
	{
		super(sMessage);
	}
}
