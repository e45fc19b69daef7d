/*
 * Abstract hook for drawing a PageContainer's pages; isLeftOrder defaults to true.
 */
package com.syvorio.android.widget;

import android.graphics.Canvas;

public abstract class PageSwitchStrategy {
	
	public abstract void setPageContainer(PageContainer container);
	
	public abstract void drawPage(Canvas canvas, int page, long drawingTime);
	
	public boolean isLeftOrder() {
		return true;
	}
}
