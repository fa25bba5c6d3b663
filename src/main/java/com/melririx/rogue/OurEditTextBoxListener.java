package com.melririx.rogue;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;

//Listen for changes to an EditText Field
public class OurEditTextBoxListener implements TextWatcher
{
	public RogueActivity m_Activity;

	public void afterTextChanged(Editable s)
	{
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		/*
		 * This listener is called when we do a setText from C++ so we ignore it
		 * in that case.  We should do this better.  Theres things like setType which would not be good
		 */
		if(m_Activity.m_bIgnoreEditTextChanges == true) 
		{
			//do nothing
		}
		else
		{
			// In a single-line box, a trailing newline counts as submitting, so the full text goes
			// out as OnSofttext rather than OnSofttextUpdate.
			boolean bIsMultiLine = (m_Activity.m_EditTextBox.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			//For some reason onSelectionChanged doesnt fire in a timely manner here.  So we must make sure to update it
			String sSelectionChangedString = "onSelectionChanged:" + m_Activity.m_EditTextBox.getSelectionStart() + "," + m_Activity.m_EditTextBox.getSelectionEnd();
			String sOnUpdateString;
			if(m_Activity.m_EditTextBox.getText().toString().endsWith("\n") && bIsMultiLine == false)
			{
				sOnUpdateString = "OnSofttext:" + m_Activity.m_EditTextBox.getText().toString();
			}
			else
			{
				sOnUpdateString = "OnSofttextUpdate:" + m_Activity.m_EditTextBox.getText().toString();
			}

			// Sets the flag while sending so that selection callbacks raised by these events are
			// ignored. It is cleared only if it was not already set, so a caller's outer
			// suppression stays in force.
			if(m_Activity.m_bIgnoreSelectionChanges)
			{
				m_Activity.OtherEvent(sOnUpdateString);
				m_Activity.OtherEvent(sSelectionChangedString);
			}
			else
			{
				m_Activity.m_bIgnoreSelectionChanges = true;
				m_Activity.OtherEvent(sOnUpdateString);
				m_Activity.OtherEvent(sSelectionChangedString);
				m_Activity.m_bIgnoreSelectionChanges = false;
			}
		}
	}
}
