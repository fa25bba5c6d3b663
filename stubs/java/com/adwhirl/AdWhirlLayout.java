/*
 * Stand-in for AdWhirl's ad view (com.adwhirl.AdWhirlLayout): ad services are not rebuilt here. It
 * fetches no ad; it draws a plain solid box where the ad would be.
 */
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdWhirlLayout extends View
{
	public final String m_sKey;

	public AdWhirlLayout(Activity pActivity, String sKey)
	{
		super(pActivity);
		m_sKey = sKey;
		setBackgroundColor(Color.rgb(0xff, 0xc1, 0x07));
	}
}
