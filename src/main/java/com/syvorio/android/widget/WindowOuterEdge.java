/*
 * Paints the area exposed when a scrollable view is pulled past either end: a window background
 * over the gap and an outer shadow strip along the content edge. Three drawables are loaded by
 * name at construction, and draw picks the relative or absolute style by a flag. Both styles draw
 * nothing while scrollY stays within 0..scrollRange.
 */
package com.syvorio.android.widget;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.syvorio.android.content.res.ResourceManager;

public class WindowOuterEdge extends OuterEdge
{
	Drawable mWindowBackground;
	Drawable mTopEdgeOuterShadow;
	Drawable mBottomEdgeOuterShadow;
	boolean mRelativeStyleEnabled = false;
	
	
	public WindowOuterEdge()
	{
		mWindowBackground = ResourceManager.getDrawableChecked("overscrollview_window_background");
    	mTopEdgeOuterShadow =  ResourceManager.getDrawableChecked("overscrollview_top_edge_outer_shadow");
    	mBottomEdgeOuterShadow = ResourceManager.getDrawableChecked("overscrollview_bottom_edge_outer_shadow");
	}
	
	public void setRelativeStyleEnabled(boolean relativeStyleEnabled)
	{
		mRelativeStyleEnabled = relativeStyleEnabled;
	}
	
	/**
	 * @param screenWidth
	 *            屏幕的宽度
	 * @param screenHeight
	 *            屏幕的高度
	 * @param scrollY
	 *            可滚动控件的Y轴滚动坐标
	 * @param scrollRange
	 *            可滚动控件的滚动范围
	 */
	@Override
	public void draw(Canvas canvas, int screenWidth, int screenHeight, int scrollY, int scrollRange)
	{		
		if (mRelativeStyleEnabled)
		{
			drawRelativeStyle(canvas, screenWidth, screenHeight, scrollY, scrollRange);
		} else
		{
			drawAbsoluteStyle(canvas, screenWidth, screenHeight, scrollY, scrollRange);
		}
	}
	
	
	/**
	 * 相对风格的绘制
	 * 
	 * 上下两个空间的背景直接通过scrollY来计算位置，不移动画布。
	 * 
	 * @param screenWidth
	 *            屏幕的宽度
	 * @param screenHeight
	 *            屏幕的高度
	 * @param scrollY
	 *            可滚动控件的Y轴滚动坐标
	 * @param scrollRange
	 *            可滚动控件的滚动范围
	 */
	public void drawRelativeStyle (Canvas canvas, int screenWidth, int screenHeight, int scrollY, int scrollRange)
	{
		// Pulled past the top: with scrollY = -50 the background covers rows -50..0, and the
		// shadow sits in the h rows just above row 0.
		if (scrollY < 0)
		{
			// 填充头部空间的背景色
			mWindowBackground.setBounds(0, scrollY, screenWidth, 0);
			mWindowBackground.draw(canvas);
			
			// TOP: 向上填充边框外阴影的位置 
			int h = mTopEdgeOuterShadow.getIntrinsicHeight(); 
			mTopEdgeOuterShadow.setBounds(0, -h, screenWidth, 0);
			mTopEdgeOuterShadow.draw(canvas);
		}

		else if (scrollY > scrollRange)
		{
			// The bottom edge is placed at screenHeight + scrollRange. With screenHeight 800,
			// scrollRange 1200 and scrollY 1300, the background spans rows 2000..3300 and the
			// shadow starts at row 2000.
			screenHeight += scrollRange;
			
			// 填充尾部的背景色
			mWindowBackground.setBounds(0, screenHeight, screenWidth, screenHeight + scrollY);
			mWindowBackground.draw(canvas);
	
			// 向下填充边框外阴影的位置
			int h = mBottomEdgeOuterShadow.getIntrinsicHeight(); 
			mBottomEdgeOuterShadow.setBounds(0, screenHeight, screenWidth, screenHeight + h);
			mBottomEdgeOuterShadow.draw(canvas);
		}
	}

	
	/**
	 * 绝对风格的绘制
	 * 
	 * 移动画布以后仅独立的绘制上面的背景，阴影使用固定的位置。
	 * 
	 * @param screenWidth
	 *            屏幕的宽度
	 * @param screenHeight
	 *            屏幕的高度
	 * @param scrollY
	 *            可滚动控件的Y轴滚动坐标
	 * @param scrollRange
	 *            可滚动控件的滚动范围
	 */
	public void drawAbsoluteStyle (Canvas canvas, int screenWidth, int screenHeight, int scrollY, int scrollRange)
	{
		if (scrollY < 0)
		{
			// 填充头部空间的背景色
			canvas.translate(0, scrollY);
			// After the canvas is translated by scrollY, bounds 0..-scrollY map back to rows
			// scrollY..0, so with scrollY = -50 the background again covers rows -50..0.
			mWindowBackground.setBounds(0, 0, screenWidth, -scrollY);
			mWindowBackground.draw(canvas);
			// Translating back by the same amount restores the canvas, so the shadow below is
			// placed in untranslated coordinates.
			canvas.translate(0, -scrollY);
			
			// 前面移动画布的时候并之后复原--这样就保持了下面组建的位置是绝对的--不会受ScrollY的影响
			
			// TOP: 向上填充边框外阴影的位置
			int h = mTopEdgeOuterShadow.getIntrinsicHeight(); 
			mTopEdgeOuterShadow.setBounds(0, -h, screenWidth, 0);
			mTopEdgeOuterShadow.draw(canvas);
		}

		else if (scrollY > scrollRange)
		{
			screenHeight += scrollRange;
			
			// 填充尾部的背景色
			canvas.translate(0, scrollY);
			// In translated space the bounds screenHeight - scrollY..screenHeight map back to
			// screenHeight..screenHeight + scrollY. With the numbers above, 700..2000 becomes
			// 2000..3300.
			mWindowBackground.setBounds(0, screenHeight - scrollY, screenWidth, screenHeight);
			mWindowBackground.draw(canvas);
			canvas.translate(0, -scrollY);
			
			// 前面移动画布的时候并之后复原--这样就保持了下面组建的位置是绝对的--不会受ScrollY的影响
	
			// 向下填充边框外阴影的位置
			int h = mBottomEdgeOuterShadow.getIntrinsicHeight(); 
			mBottomEdgeOuterShadow.setBounds(0, screenHeight, screenWidth, screenHeight + h);
			mBottomEdgeOuterShadow.draw(canvas);
		}
	}	
}
