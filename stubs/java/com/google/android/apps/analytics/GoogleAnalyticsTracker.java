/*
 * Stand-in for the old Google Analytics tracker (com.google.android.apps.analytics.
 * GoogleAnalyticsTracker): tracking services are not rebuilt here. It keeps the session, the
 * custom variables and the queued page views; dispatch sends nowhere and empties the queue.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker
{
	private static final GoogleAnalyticsTracker s_pInstance = new GoogleAnalyticsTracker();

	private String m_sAccountId;
	private int m_nDispatchPeriod;
	private final String[] m_pCustomVars = new String[5];
	private final List<String> m_pQueuedViews = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance()
	{
		return s_pInstance;
	}

	public void startNewSession(String sAccountId, int nDispatchPeriod, Context pContext)
	{
		m_sAccountId = sAccountId;
		m_nDispatchPeriod = nDispatchPeriod;
	}

	public boolean setCustomVar(int nIndex, String sName, String sValue, int nScope)
	{
		// Index 5 is refused here, unlike the tracker, which takes slots 1 to 5; the scope is
		// ignored.
		if (nIndex < 1 || nIndex >= m_pCustomVars.length)
			return false;
		m_pCustomVars[nIndex] = sName + "=" + sValue;
		return true;
	}

	public void trackPageView(String sPage)
	{
		m_pQueuedViews.add(sPage);
	}

	public boolean dispatch()
	{
		m_pQueuedViews.clear();
		return true;
	}

	public String getAccountId() { return m_sAccountId; }
	public int getDispatchPeriod() { return m_nDispatchPeriod; }
	public String getCustomVar(int nIndex) { return m_pCustomVars[nIndex]; }
	public List<String> getQueuedViews() { return m_pQueuedViews; }
}
