package com.melririx.hearts;

import android.widget.AbsoluteLayout;

import com.melririx.rogue.RogueActivity;

import java.lang.ref.WeakReference;

/**
 * Loads the native library when the class is first used, so native methods are bound before any
 * activity code runs.
 */
public class HardwoodHearts extends RogueActivity {

	public HardwoodHearts() {
		m_sLogTag = "HardwoodHearts";
		m_sPackageName = "com.melririx.hearts";
		m_bRequireTegra = false;
	}
	
	@Override  
	protected boolean systemInit() {
		RogueActivity.Log_d("systemInit");
		//overwrite the layout so we can get things in the right controller and control the 
		//orders in the screen
		setContentView(R.layout.main);

		// The layout must be set and this reference stored before super.systemInit(), which runs
		// with the layout already in place.
		m_AbsLayoutViewRef = new WeakReference<AbsoluteLayout>((AbsoluteLayout)findViewById(R.id.mainLayout));

		return super.systemInit();
	}
	
	static {
	        System.loadLibrary("HardwoodHearts");
	}	
}
