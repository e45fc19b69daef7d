/*
 * Fills the over-scrolled gap above or below the content with a background drawable and draws a
 * shadow strip at the content's edge; all three drawables are required. draw hands off to
 * drawAbsoluteStyle, which draws nothing while scrollY is between 0 and maxScrollY.
 */
package com.syvorio.android.widget;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.security.InvalidParameterException;

/**
 * Draws the over-scroll background and edge shadows in absolute style.
 * 
 */
public class CustomAbsoluteOuterEdge extends OuterEdge {
	Drawable mWindowBackground, mTopEdgeOuterShadow, mBottomEdgeOuterShadow;
	/**
	 * Each argument is checked in turn. A null one throws InvalidParameterException, and the
	 * fields after it are left unset.
	 */
	public CustomAbsoluteOuterEdge(Drawable background,
											Drawable topEdge,
											Drawable bottomEdge) {
		
		mWindowBackground = background;
		if (mWindowBackground == null) {
			throw new InvalidParameterException("background is null");
		}

		mTopEdgeOuterShadow = topEdge;
		if (mTopEdgeOuterShadow == null) {
			throw new InvalidParameterException("topEdge is null");
		}

		mBottomEdgeOuterShadow = bottomEdge;
		if (mBottomEdgeOuterShadow == null) {
			throw new InvalidParameterException("bottomEdge is null");
		}
	}
	
	@Override
	public void draw(Canvas canvas, int canvasWidth,
			int canvasHeight, int scrollY, int maxScrollY) {
		drawAbsoluteStyle(canvas, canvasWidth, canvasHeight, scrollY, maxScrollY);
	}
	
	public void drawAbsoluteStyle(Canvas canvas, int canvasWidth,
			int canvasHeight, final int scrollY, int maxScrollY) {
		int drawTop, drawBottom, shadowHeight;

		// Example with scrollY -30: the canvas moves up 30, bounds 0..30 then cover -30..0 in the
		// original coordinates, and the translate is undone before the shadow is drawn from minus
		// its intrinsic height up to 0.
		if (scrollY < 0) {
			 //when over drawing
			 //Draw custom background
			 drawTop = 0;
			 shadowHeight = -scrollY;
			 canvas.translate(0, scrollY);
			 mWindowBackground.setBounds(0, drawTop, canvasWidth, shadowHeight);
			 mWindowBackground.draw(canvas);
			 canvas.translate(0, -scrollY);
			 //Draw top edge outer shadow
			 shadowHeight = mTopEdgeOuterShadow.getIntrinsicHeight();
			 drawBottom = drawTop;
			 drawTop = -shadowHeight;
			 mTopEdgeOuterShadow.setBounds(0, drawTop, canvasWidth, drawBottom);
			 mTopEdgeOuterShadow.draw(canvas);
		} else if (scrollY > maxScrollY) {
			 //when over drawing
			 //Draw custom background
			 drawBottom = canvasHeight + maxScrollY;
			 canvas.translate(0, scrollY);
			 mWindowBackground.setBounds(0, drawBottom - scrollY, canvasWidth, drawBottom);
			 mWindowBackground.draw(canvas);
			 canvas.translate(0, -scrollY);
			 //Draw bottom edge outer shadow
			 shadowHeight = mBottomEdgeOuterShadow.getIntrinsicHeight();
			 drawTop = drawBottom;
			 drawBottom = drawBottom + shadowHeight;
			 mBottomEdgeOuterShadow.setBounds(0, drawTop, canvasWidth, drawBottom);
			 mBottomEdgeOuterShadow.draw(canvas);
		}
	}
}
