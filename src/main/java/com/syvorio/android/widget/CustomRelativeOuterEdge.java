package com.syvorio.android.widget;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Draws the over-scroll background and edge shadows relative to the content;
 * any of the drawables may be null.
 */
public class CustomRelativeOuterEdge extends OuterEdge {
	Drawable mWindowBackground, mTopEdgeOuterShadow, mBottomEdgeOuterShadow;
	public CustomRelativeOuterEdge(Drawable background,
											Drawable topEdge,
											Drawable bottomEdge) {
		
		mWindowBackground = background;
		mTopEdgeOuterShadow = topEdge;
		mBottomEdgeOuterShadow = bottomEdge;
	}
	@Override
	public void draw(Canvas canvas, int canvasWidth,
			int canvasHeight, int scrollY, int maxScrollY) {
		drawRelativeStyle(canvas, canvasWidth, canvasHeight, scrollY, maxScrollY);
	}
	
	public void drawRelativeStyle(Canvas canvas, int canvasWidth,
			int canvasHeight, final int scrollY, int maxScrollY) {
		int drawTop, drawBottom, shadowHeight;

		// Bounds use unshifted canvas coordinates, and any null drawable is simply skipped.
		if (scrollY < 0) {
			 //when over drawing
			 //Draw custom background
			 drawTop = 0;
			 if(mWindowBackground != null){
				 // Example: scrollY=-30 covers -30..0, directly above the content.
				 mWindowBackground.setBounds(0, scrollY, canvasWidth, drawTop);
				 mWindowBackground.draw(canvas);
			 }
			 //Draw top edge outer shadow
			 if(mTopEdgeOuterShadow != null){
				 shadowHeight = mTopEdgeOuterShadow.getIntrinsicHeight();
				 drawBottom = drawTop;
				 drawTop = -shadowHeight;
				 mTopEdgeOuterShadow.setBounds(0, drawTop, canvasWidth, drawBottom);
				 mTopEdgeOuterShadow.draw(canvas);
			 }
		} else if (scrollY > maxScrollY) {
			 //when over drawing
			 //Draw custom background
			 drawTop = canvasHeight + maxScrollY;
			 if(mWindowBackground != null){
				 // The background height equals scrollY itself. Example: canvasHeight 800,
				 // maxScrollY 200 and scrollY 250 span 1000..1250.
				 drawBottom = drawTop + scrollY;
				 mWindowBackground.setBounds(0, drawTop, canvasWidth, drawBottom);
				 mWindowBackground.draw(canvas);
			 }
			 //Draw bottom edge outer shadow
			 if(mBottomEdgeOuterShadow != null){
				 shadowHeight = mBottomEdgeOuterShadow.getIntrinsicHeight();
				 drawBottom = drawTop + shadowHeight;
				 // Drawn after the background and from the same top, so the shadow overlays its
				 // start.
				 mBottomEdgeOuterShadow.setBounds(0, drawTop, canvasWidth, drawBottom);
				 mBottomEdgeOuterShadow.draw(canvas);
			 }
		}
	}
}
