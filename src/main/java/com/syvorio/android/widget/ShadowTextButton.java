/*
 * A Button that, when shadow is enabled, hands its own onDraw a ShadowTextCanvasWrapper bound to
 * the real canvas instead of the canvas itself. The color and offset set through setShadowAttrs
 * are stored in that wrapper and are used only while drawing goes through it.
 */
package com.syvorio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

import com.syvorio.android.graphics.ShadowTextCanvasWrapper;

public class ShadowTextButton extends Button
{
	private ShadowTextCanvasWrapper mCanvasWrapper = new ShadowTextCanvasWrapper();
	private boolean mShadowEnabled = false;

	public ShadowTextButton(Context context)
	{
		super(context);
	}

	public ShadowTextButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ShadowTextButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setShadowEnabled(boolean enable)
	{
		// No invalidate is issued here, so the change shows on the next redraw.
		mShadowEnabled = enable;
	}
	
	public void setShadowAttrs(int color, int dx, int dy)
	{
		mCanvasWrapper.setShadowColor(color);
		mCanvasWrapper.setShadowOffset(dx, dy);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mShadowEnabled)
		{
			mCanvasWrapper.setCanvas(canvas);
			super.onDraw(mCanvasWrapper);
		} else
		{
			super.onDraw(canvas);
		}
	}
}
