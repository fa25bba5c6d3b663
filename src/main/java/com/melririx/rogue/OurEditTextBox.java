/*
 * Text field that reports its content and selection to the owning RogueActivity as OtherEvent
 * strings, and treats Enter on a single-line field as submitting the text.
 */
package com.melririx.rogue;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class OurEditTextBox extends EditText{
	public RogueActivity m_Activity = null;
	public OurEditTextBox(Context context) {
		super(context);
	}

	public OurEditTextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OurEditTextBox(Context context, AttributeSet attrs, int defStyle)     {
		super(context, attrs, defStyle);
	}

	/**
	 * m_Activity must be set before key input arrives; on Enter in a single-line field this sends
	 * the text, then the selection read from the activity's m_EditTextBox, hides the keyboard and
	 * returns false.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent keyevent)
	{
		RogueActivity.Log_d("onKeyUp");
		
		boolean bIsMultiLine = (this.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		
		if(keyCode == KeyEvent.KEYCODE_ENTER && !bIsMultiLine)
		{
			RogueActivity.Log_d("onKeyUp1");
			m_Activity.OtherEvent("OnSofttext:" + this.getText().toString());
			m_Activity.OtherEvent("onSelectionChanged:" + m_Activity.m_EditTextBox.getSelectionStart() + "," + m_Activity.m_EditTextBox.getSelectionEnd());
	       m_Activity.HideSoftKeyboard();
	       
	       return false;
		}
		else
		{
			RogueActivity.Log_d("onKeyUp2");
			return super.onKeyUp(keyCode, keyevent);
		}
	} 

	/**
	 * The null check covers calls made before m_Activity is assigned.
	 */
	public void onSelectionChanged(int selStart, int selEnd)
	{
		if (m_Activity != null)
		{
			m_Activity.OtherEvent("onSelectionChanged:" + selStart + "," + selEnd);
		}
	}
}
