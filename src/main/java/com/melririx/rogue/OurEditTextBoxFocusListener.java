/*
 * On focus loss, sends the field's final text, its selection and OnSofttextLostFocus to the
 * activity, in that order.
 */
package com.melririx.rogue;

import android.view.View;

//Listen for when an edittextbox loses focus
public class OurEditTextBoxFocusListener implements View.OnFocusChangeListener
{
	public RogueActivity m_Activity = null;
 
	public OurEditTextBoxFocusListener()
	{
	}
	
	public void onFocusChange(View v, boolean hasFocus) 
	{	
		if(hasFocus == false)
		{
			// Skipped while either ignore flag is set, so focus changes during those updates
			// report nothing; m_Activity must already be set.
			if((m_Activity.m_bIgnoreSelectionChanges == false) &&
				(m_Activity.m_bIgnoreEditTextChanges == false))
			{
				m_Activity.OtherEvent("OnSofttext:" + m_Activity.m_EditTextBox.getText().toString());
				m_Activity.OtherEvent("onSelectionChanged:" + m_Activity.m_EditTextBox.getSelectionStart() + "," + m_Activity.m_EditTextBox.getSelectionEnd());
				m_Activity.OtherEvent("OnSofttextLostFocus");
			}
		}		
	}
}
