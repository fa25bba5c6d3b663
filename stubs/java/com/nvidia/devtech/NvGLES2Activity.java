/*
 * Stand-in for the GL host activity, com.nvidia.devtech.NvGLES2Activity, which is not in the tree.
 * No GL here: it only makes the SurfaceView, hands its creation, touches and keys to the engine
 * calls, and tells the engine to clean up when destroyed.
 */
package com.nvidia.devtech;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AbsoluteLayout;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLContext;

public abstract class NvGLES2Activity extends Activity
{
	protected WeakReference<SurfaceView> m_SurfaceViewRef = new WeakReference<SurfaceView>(null);
	protected WeakReference<AbsoluteLayout> m_AbsLayoutViewRef = new WeakReference<AbsoluteLayout>(null);
	protected EGLContext eglContext = null;
	protected boolean wantsMultitouch = false;
	protected Handler handler = null;
	protected boolean m_bTegra = false;
	protected String m_sGL_RENDERER = "";

	public abstract boolean init();

	/**
	 * This stub never calls render, while NVIDIA's activity calls it for each frame from its GL
	 * loop.
	 */
	public abstract boolean render(float fTime, int nWidth, int nHeight, boolean bVisible);

	public abstract boolean inputEvent(int nAction, float fX, float fY, MotionEvent pEvent);

	public abstract void cleanup();

	public abstract boolean keyEvent(int nAction, int nKeyCode, KeyEvent pEvent);

	public abstract boolean multitouchEvent(int nActionCode, int nPointerIndex, int nNumPoints, float[] pPoints, int nPointStride, MotionEvent pEvent);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handler = new Handler();
		systemInit();
	}

	protected boolean systemInit()
	{
		SurfaceView pSurfaceView = new SurfaceView(this);
		pSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) { init(); }
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
			public void surfaceDestroyed(SurfaceHolder holder) {}
		});
		AbsoluteLayout pLayout = m_AbsLayoutViewRef.get();
		if (pLayout != null)
			pLayout.addView(pSurfaceView, 0, new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));
		else
			setContentView(pSurfaceView);
		m_SurfaceViewRef = new WeakReference<SurfaceView>(pSurfaceView);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent)
	{
		boolean bHandled;
		if (wantsMultitouch)
		{
			int nCount = pEvent.getPointerCount();
			float[] pPoints = new float[nCount * 2];
			for (int i = 0; i < nCount; i++)
			{
				pPoints[i * 2] = pEvent.getX(i);
				pPoints[i * 2 + 1] = pEvent.getY(i);
			}
			bHandled = multitouchEvent(pEvent.getActionMasked(), pEvent.getActionIndex(), nCount, pPoints, 2, pEvent);
		}
		else
			bHandled = inputEvent(pEvent.getAction(), pEvent.getX(), pEvent.getY(), pEvent);
		return bHandled || super.onTouchEvent(pEvent);
	}

	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent pEvent)
	{
		return keyEvent(pEvent.getAction(), nKeyCode, pEvent) || super.onKeyDown(nKeyCode, pEvent);
	}

	@Override
	public boolean onKeyUp(int nKeyCode, KeyEvent pEvent)
	{
		return keyEvent(pEvent.getAction(), nKeyCode, pEvent) || super.onKeyUp(nKeyCode, pEvent);
	}

	@Override
	protected void onDestroy()
	{
		cleanup();
		super.onDestroy();
	}
}
