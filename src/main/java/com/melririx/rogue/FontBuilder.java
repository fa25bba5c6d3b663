/*
 * Rasterizes text one character at a time into an 8-bit alpha bitmap with an anti-aliased white
 * Paint, recording where each glyph lands. RenderGlyphs lays glyphs left to right, wraps rows,
 * stops when the page fills, saves the cursor for the next call and copies the pixels into the
 * shared ByteBuffer. UpdateImage replaces the bitmap with one loaded from a buffer.
 */
package com.melririx.rogue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class FontBuilder {
	Bitmap m_pBmp;
	Canvas m_pCanvas;
	Paint m_pPaint;
	public ByteBuffer m_pBmpBytes;
	int m_nMaxChars;
	char[] m_aChars;
	/**
	 * Five ints per character, starting at index i*5: x, y, width, negated left bearing and
	 * advance width.
	 */
	public int[] m_naGlyphMetrics;
	public int m_nCursorX;
	public int m_nCursorY;
	public int m_nFontHeight;
	public int m_nBaseLine;
	public int m_nKernHeight;

	/**
	 * The buffer must hold at least nWidth*nHeight bytes, one per ALPHA_8 pixel; clear() rewinds
	 * its position so copying starts at the first pixel.
	 */
	public void UpdateImage(ByteBuffer pBytes, int nWidth, int nHeight)
	{
		m_pBmpBytes = pBytes;
		m_pBmp.recycle();
		m_pBmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ALPHA_8);
		
		m_pBmpBytes.clear();
		m_pBmp.copyPixelsFromBuffer(m_pBmpBytes);
		m_pCanvas.setBitmap(m_pBmp);
		m_pBmpBytes.clear();
	}

	public FontBuilder(int nSize, int nWidth, int nHeight, int nMaxChars, ByteBuffer pBytes) // Size in pixels
	{
		m_pBmp = null;
		m_pCanvas = null;
		m_pPaint = null;
		m_nMaxChars = 0;
		m_aChars = new char[1];

		m_nCursorX = 0;
		m_nCursorY = 0;

		m_nMaxChars = nMaxChars;
		m_naGlyphMetrics = new int[m_nMaxChars * 5];

		m_pBmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ALPHA_8);

		m_pBmpBytes = pBytes;
        
		m_pBmp.eraseColor(0);
		m_pCanvas = new Canvas(m_pBmp);

		m_pPaint = new Paint();
		m_pPaint.setAntiAlias(true);
		m_pPaint.setColor(0xffffffff);
		m_pPaint.setTextSize(nSize);

		Paint.FontMetricsInt fmi = m_pPaint.getFontMetricsInt();
		// Example: top -20, bottom 5 and leading 2 give a height of 25, a baseline 20 pixels below
		// the row top and a kern height of 27.
		m_nFontHeight = fmi.bottom - fmi.top;
		m_nBaseLine = -fmi.top;
		m_nKernHeight = m_nFontHeight + fmi.leading;
		RogueActivity.Log_d(String.format("[FontBuilder] Size: %d, FontHeight: %d, BaseLine: %d, KernHeight: %d\n",
			nSize, m_nFontHeight, m_nBaseLine, m_nKernHeight));
	}

	/**
	 * Returns how many characters of strText were placed, or 0 if no row fits at y; strText may
	 * hold at most m_nMaxChars characters.
	 */
	public int RenderGlyphs(String strText, int x, int y)
	{
		if(y+m_nFontHeight>m_pBmp.getHeight())// Page is full
		{
			m_nCursorX = x;
			m_nCursorY = y;
			return 0;
		}

		int i;

		for(i=0; i < strText.length(); i++) // Interate over characters
		{
			m_aChars[0] = strText.charAt(i);

			int nAdvanceWidth = (int)m_pPaint.measureText(m_aChars, 0, 1);

			Rect pBounds = new Rect();
			m_pPaint.getTextBounds(m_aChars, 0, 1, pBounds);

			int nOffset = pBounds.left;
			int nWidth = pBounds.width();
			int nHeight = m_nFontHeight;

			// Drop character to new line
			if(x + nWidth > m_pBmp.getWidth())
			{
				y += m_nFontHeight;
				x = 0;

				if(y + nHeight > m_pBmp.getHeight())// Page is full
					break; // Page is full
			}

			// Store glyph metrics
			int k = i * 5;
			m_naGlyphMetrics[k+0] = x;
			m_naGlyphMetrics[k+1] = y;
			m_naGlyphMetrics[k+2] = nWidth;
			m_naGlyphMetrics[k+3] = -nOffset;
			m_naGlyphMetrics[k+4] = nAdvanceWidth;

			// Draw char to bitmap
			m_pCanvas.drawText(m_aChars, 0, 1, x-nOffset, y+m_nBaseLine, m_pPaint);

			x += nWidth;
		}

		m_nCursorX = x;
		m_nCursorY = y;

		// Output to bitmap buffer
		m_pBmpBytes.clear();
		m_pBmp.copyPixelsToBuffer(m_pBmpBytes);

		return i;

	}
}
