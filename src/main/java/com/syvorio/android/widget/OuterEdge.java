package com.syvorio.android.widget;

import android.graphics.Canvas;

/**
 * Android Top Edge, Bottom Edge drawer, class name shows all.
 */
public abstract class OuterEdge {
	/**
	 * A scrollY outside 0..maxScrollY marks overscroll; canvasHeight plus maxScrollY is the
	 * content bottom.
	 */
	public abstract void draw(Canvas canvas, int canvasWidth, int canvasHeight, int scrollY, int maxScrollY);
}
