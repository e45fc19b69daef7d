/*
 * A PageContainer that, once given a PageSwitchStrategy, draws the pages around the current scroll
 * position through that strategy instead of the default drawing. drawPages turns scrollX into a
 * fractional page position, hides the pages just outside the visible pair, and draws the left and
 * right pages in the order the strategy asks for. drawPage marks each page visible before handing
 * it on. With no strategy, both drawing paths fall back to the parent class.
 */
package com.syvorio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * 提供外部的绘制策略接口的PageContainer扩展类
 * 
 * 这个类允许外部定义一个绘制策略接口来决定如何在滚动的时候绘制不同的页面。
 *
 */
public class StrategyPageContainer extends PageContainer
{
	// 绘制策略接口
	private PageSwitchStrategy mStrategy;
	
	public StrategyPageContainer(Context context)
	{
		super(context);
	}

	public StrategyPageContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * 应用策略接口
	 */
	public void setStrategy(PageSwitchStrategy strategy)
	{
		// The strategy is told its container only when it changes and is not null; setting null
		// restores default drawing.
		if (mStrategy != strategy)
		{
			mStrategy = strategy;
			if (mStrategy != null)
			{
				mStrategy.setPageContainer(this);
			}
		}
	}
	
	// 只关注滚动过程中需要显示的页面，这样就可以避免让不可见的页面占用资源
	private void setVisible(int screen, boolean visible, int lastScreen)
	{
		// Indices outside 0..lastScreen, such as -1 or the page count, are ignored.
		if (0 <= screen && screen <= lastScreen)
		{
			View view = getChildAt(screen);
			int visibility = visible ? VISIBLE : INVISIBLE;
			if (view.getVisibility() != visibility)
			{
				view.setVisibility(visibility);
			}
		}
	}
	
	@Override
	protected void drawPages(Canvas canvas, long drawingTime)
	{
		int screenWidth = getWidth();
		int scrollX = getScrollX();
		
		float pos = scrollX;
		pos /= screenWidth;
		
		// For a width of 480 and scrollX = 720, pos is 1.5, so pages 1 and 2 are drawn and pages 0
		// and 3 are hidden. Any negative scroll maps the left page to -1.
		int leftScreen = (pos < 0.0f) ? -1 : (int) pos;
		int rightScreen = leftScreen + 1;
		
		final int lastScreen = getChildCount() - 1;
		
		setVisible(leftScreen-1, false, lastScreen);
		setVisible(rightScreen+1, false, lastScreen);

		if (mStrategy != null)
		{
			// The page drawn second lands on top of the first, so isLeftOrder decides which page
			// overlaps the other.
			if (mStrategy.isLeftOrder())
			{
				drawLeftScreen(canvas, leftScreen, rightScreen, pos, drawingTime);
				drawRightScreen(canvas, leftScreen, rightScreen, pos, drawingTime);
			} else
			{
				drawRightScreen(canvas, leftScreen, rightScreen, pos, drawingTime);
				drawLeftScreen(canvas, leftScreen, rightScreen, pos, drawingTime);
			}
		} else
		{
			super.drawPages(canvas, drawingTime);
		}
	}

	private void drawLeftScreen(Canvas canvas, 
			int leftScreen, int rightScreen, float pos, long drawingTime)
	{
		int count = getChildCount();
		
		if (leftScreen < 0)
		{
			drawPage(canvas, -1, drawingTime);
		}
		else if (0 <= leftScreen && leftScreen < count)
		{
			drawPage(canvas, leftScreen, drawingTime);
		}
	}

	private void drawRightScreen(Canvas canvas, 
			int leftScreen, int rightScreen, float pos, long drawingTime)
	{
		final int screenCount = getChildCount();

		if (screenCount > 0)
		{
			// When pos is a whole number only the left page is drawn, except when pos equals the
			// page count. Past the last page, index screenCount is passed on.
			if (pos != leftScreen)
			{
				if (rightScreen < screenCount)
				{
					drawPage(canvas, rightScreen, drawingTime);
				}
				else
				{
					drawPage(canvas, screenCount, drawingTime);
				}
			}
			else if (pos == screenCount)
			{
				drawPage(canvas, screenCount, drawingTime);
			}
		}
	}
	
	@Override
	protected void drawPage(Canvas canvas, int page, long drawingTime)
	{
		setVisible(page, true, getChildCount() - 1);

		if (mStrategy != null)
		{
			mStrategy.drawPage(canvas, page, drawingTime);
		} else
		{
			super.drawPage(canvas, page, drawingTime);
		}
	}
	
	@Override
	public boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		return super.drawChild(canvas, child, drawingTime);
	}
}
