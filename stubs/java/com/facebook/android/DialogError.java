/* Stand-in for the Facebook Android SDK's dialog error (com.facebook.android.DialogError). */
package com.facebook.android;

public class DialogError extends Throwable
{
	public DialogError(String sMessage)
	{
		super(sMessage);
	}
}
