/*
 * Stand-in for the Facebook Android SDK's session (com.facebook.android.Facebook): sign-in services
 * are not rebuilt here. authorize starts the sign-in page for a result; the token comes only from
 * the result that the host returns.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class Facebook
{
	public static final int AUTHORIZE_ACTIVITY_CODE = 32665;

	public interface DialogListener
	{
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	private final String m_sAppId;
	private String m_sAccessToken = null;
	private DialogListener m_pListener = null;

	public Facebook(String sAppId)
	{
		m_sAppId = sAppId;
	}

	/**
	 * The Facebook SDK falls back to a web sign-in dialog when the Facebook app cannot handle
	 * sign-in, but this stub only starts the app's sign-in activity.
	 */
	public void authorize(Activity pActivity, String[] pPermissions, DialogListener pListener)
	{
		m_pListener = pListener;
		Intent pIntent = new Intent();
		pIntent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		pIntent.putExtra("client_id", m_sAppId);
		pIntent.putExtra("scope", TextUtils.join(",", pPermissions));
		pActivity.startActivityForResult(pIntent, AUTHORIZE_ACTIVITY_CODE);
	}

	public void authorizeCallback(int nRequestCode, int nResultCode, Intent pData)
	{
		if (nRequestCode != AUTHORIZE_ACTIVITY_CODE || m_pListener == null)
			return;
		if (nResultCode != Activity.RESULT_OK || pData == null)
			m_pListener.onCancel();
		else if (pData.getStringExtra("error") != null)
			m_pListener.onError(new DialogError(pData.getStringExtra("error")));
		else if (pData.getStringExtra("access_token") != null)
		{
			m_sAccessToken = pData.getStringExtra("access_token");
			m_pListener.onComplete(pData.getExtras());
		}
		else
			m_pListener.onFacebookError(new FacebookError("no access_token"));
	}

	public String getAccessToken()
	{
		return m_sAccessToken;
	}
}
