/*
 * Callback that receives a view's new and old width and height.
 */
package com.syvorio.android.widget;

import android.view.View;

public interface OnSizeChangedListener {
	public void onSizeChanged(View view, int w, int h, int oldw, int oldh);
}
