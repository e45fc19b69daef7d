/*
 * A TextView that draws through a ShadowTextCanvasWrapper when shadow is enabled, as
 * ShadowTextButton does. It also adds two protected hooks that subclasses override to run code
 * just before and just after the text is drawn. The inner wrapper subclass forwards the wrapper's
 * own before and after callbacks to these view methods, so the hooks run only on passes drawn
 * through the wrapper.
 */
package com.syvorio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvorio.android.graphics.ShadowTextCanvasWrapper;

public class ShadowTextView extends TextView
{
	private CustomCanvasWrapper mCanvasWrapper = new CustomCanvasWrapper();
	private boolean mShadowEnabled = false;

	// =================================================
	// NOTE : 实现除阴影之外的其它附加规则的功能
	// ================================================

	/**
	 * Called before the text are drawn
	 */
	protected void beforeDrawText(Canvas canvas, Paint paint)
	{
		// Overridden by sub classes
	}
	/**
	 * Called after the text are drawn
	 */
	protected void afterDrawText(Canvas canvas, Paint paint)
	{
		// Overridden by sub classes
	}
	/**
	 * Binds the wrapper's callbacks to this view instance; it is non-static so that it can reach
	 * ShadowTextView.this.
	 */
	class CustomCanvasWrapper extends ShadowTextCanvasWrapper
	{
		@Override
		protected void afterDrawText(Canvas canvas, Paint paint)
		{
			ShadowTextView.this.afterDrawText(canvas, paint);
		}

		@Override
		protected void beforeDrawText(Canvas canvas, Paint paint)
		{
			ShadowTextView.this.beforeDrawText(canvas, paint);
		}
	}
	// ================================================


	public ShadowTextView(Context context)
	{
		super(context);
	}

	public ShadowTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ShadowTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setShadowEnabled(boolean enable)
	{
		mShadowEnabled = enable;
	}
	
	public void setShadowAttrs(int color, int offsetX, int offsetY)
	{
		mCanvasWrapper.setShadowColor(color);
		mCanvasWrapper.setShadowOffset(offsetX, offsetY);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// With shadow disabled the plain canvas is used, and neither hook is called.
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
