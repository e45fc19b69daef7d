/*
 * Lays out up to four panes inside a RotationContainer: a top pane of fixed height across the full
 * width, and below it a left pane of fixed width and a right pane to its right. Panes enter only
 * through the set methods, which replace the previous pane, flag mSubviewsChanged and request
 * layout; every addView here discards its child. layoutSubviews uses the display's long and short
 * sides, read once at construction, to slide the left pane off or on screen according to the width
 * it is given.
 */
package com.syvorio.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * 平面分割容器，就是一个容器，里面的"视图"应用不想改变它，而只想改变它的显示区域。
 * 
 * 朝向无关。
 * 
 */
public class SplitRotationContainer extends RotationContainer
{
	private View mTopPlane;
	private View mBottomPlane;
	private View mLeftPlane;
	private View mRightPlane;

	private int mTopPlaneHeight;
	private int mLeftPlaneWidth;
	
	/**
	 * Short and long sides of the default display, captured once in the constructor whatever the
	 * orientation.
	 */
	private int mMinWidth;
	private int mMaxWidth;
	
	// ====================================================
	// 添加子视图（外部添加被忽略，只能通过设置各个平面添加）
	
	@Override
	public void addView(View child)
	{
	}
	
	@Override
	public void addView(View child, int index)
	{
	}
	
	@Override
	public void addView(View child, ViewGroup.LayoutParams params)
	{
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
	}
	
	public void addView(View child, int width, int height)
	{
	}
	
	/**
	 * Also refused, so layout-time additions cannot bypass the pane setters either.
	 */
	@Override
	protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params)
	{
		return false;
	}
	
	protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout)
	{
		return false;
	}
	
	public SplitRotationContainer(Context context)
	{
		super(context);
		initSplitRotationContainer(context);
	}
	
	private void initSplitRotationContainer(Context context)
	{
		WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int w = mgr.getDefaultDisplay().getWidth();
		int h = mgr.getDefaultDisplay().getHeight();
		mMaxWidth = Math.max(w, h);
		mMinWidth = Math.min(w, h);
	}

	/**
	 * width is the pane's fixed width and also how far layoutSubviews may slide the pane off
	 * screen.
	 */
	public void setLeftPlane(View plane, int width)
	{
		if (mLeftPlane != null)
			removeView(mLeftPlane);
		
		mLeftPlane = plane;
		mLeftPlaneWidth = width;
		mSubviewsChanged = true;
		addViewPri(plane);
		requestLayout();
	}

	public void setRightPlane(View plane)
	{
		if (mRightPlane != null)
			removeView(mRightPlane);

		mRightPlane = plane;
		mSubviewsChanged = true;
		addViewPri(plane);
		requestLayout();
	}

	public void setTopPlane(View plane, int height)
	{
		if (mTopPlane != null)
			removeView(mTopPlane);

		mTopPlane = plane;
		mTopPlaneHeight = height;
		mSubviewsChanged = true;
		addViewPri(plane);
		requestLayout();
	}

	public void setBottomPlane(View plane)
	{
		if (mBottomPlane != null)
			removeView(mBottomPlane);

		mBottomPlane = plane;
		mSubviewsChanged = true;
		addViewPri(plane);
		requestLayout();
	}
	
	/**
	 * Goes straight to the parent class's addView, past this class's no-op overrides. A child
	 * without layout params gets default ones, and a null default is rejected with an exception.
	 */
	private void addViewPri(View child)
	{
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) 
		{
			params = generateDefaultLayoutParams();
			if (params == null)
			{
				throw new IllegalArgumentException("generateDefaultLayoutParams() cannot return null");
			}
		}
		super.addView(child, -1, params);
	}

	@Override
	protected void layoutSubviews(int width, int height)
	{
		super.layoutSubviews(width, height);
		
		int x = 0, y = 0;
		int w = 0;
		
		if (mTopPlane != null)
		{
			int wspec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
			int hspec = View.MeasureSpec.makeMeasureSpec(mTopPlaneHeight, View.MeasureSpec.EXACTLY);
			mTopPlane.measure(wspec, hspec);
			mTopPlane.layout(x, y, x + width, mTopPlane.getMeasuredHeight());
			y += mTopPlaneHeight;
		}

		// NOTE:
		// 1. 左视图的位置没有必要要考虑右视图问题，也就是说，我们已经扩展了滚动范围，在滚
		//  动条从全右到全左的这个过程中，右视图始终是有很宽的空间可以显示的，但是左视图却没有
		//  有足够的空间显示。这是因为在原画面中，左视图部分显示的时候，右视图此时并没有显示所以
		//  位置可以连续，所以我们不需要考虑右视图。
		
		if (mLeftPlane != null)
		{
			if (mRightPlane != null)
			{
				w = mLeftPlaneWidth;
				int sw = w;
				int xw = mMaxWidth - mMinWidth;
				// Both branches leave xw equal to mMinWidth; sw becomes the smaller of the left
				// width and the difference between the display's long and short sides. For a
				// 1280x800 display and a left width of 300, the difference 480 exceeds 300, so sw
				// = 300 and xw = 800.
				if (xw > mLeftPlaneWidth)
				{
					// 由于超过了绝对的“边界”，所以超过的部分被我们“舍弃”
					sw = w;
					xw = mMinWidth;
				} else
				{
					// 由于没有超过“边界”，所以超过的部分由左视图的的空间占用
					sw = mMaxWidth - mMinWidth;
					xw = mMaxWidth - sw;
				}
				
				// 由于滚动区域减小了，所以我们要向右偏移一些因为“屏幕”宽 = 最小宽度
				if (width > xw)
				{
					// 总的显示范围尚未超越“边界”
					mLeftX = width - mMinWidth;
					if (mLeftX > w)
					{
						// 超过了左视图的“宽度”，所有已经默认是还会有右视图
						mLeftX = 0;
					}
					else
					{
						// 减去多余的部分,分配到左视图
						// 此时总是够宽了
						mLeftX -= sw;
					}
				}
				else
				{
					// 已经是接近完全拖拽到了左边，所以右边的视图要占满屏幕
					mLeftX = -w;
				}

				x = mLeftX;
				
				// 确定两个分界位置
				int x2 = x + w;// 左右分界
				
				// 确定左视图的位置
				// 通常总是尝试铺满屏幕
				int wspec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
				int hspec = View.MeasureSpec.makeMeasureSpec(mContentHeight - y, View.MeasureSpec.EXACTLY);
				mLeftPlane.measure(wspec, hspec);
				mLeftPlane.layout(x, y, x+w, mContentHeight);
				
				// 确定右视图的位置
				// 通常总是尝试铺满屏幕
				wspec = View.MeasureSpec.makeMeasureSpec(mContentWidth - x2 + 1, View.MeasureSpec.EXACTLY);
				hspec = View.MeasureSpec.makeMeasureSpec(mContentHeight - y, View.MeasureSpec.EXACTLY);
				mRightPlane.measure(wspec, hspec);
				mRightPlane.layout(x2, y, mContentWidth + 1, mContentHeight);
			
			} else
			{
				// With no right pane, the left pane fills the whole content width below the top
				// pane, and its fixed width is ignored.
				int wspec = View.MeasureSpec.makeMeasureSpec(mContentWidth, View.MeasureSpec.EXACTLY);
				int hspec = View.MeasureSpec.makeMeasureSpec(mContentHeight - y, View.MeasureSpec.EXACTLY);
				mLeftPlane.measure(wspec, hspec);
				mLeftPlane.layout(x, y, mContentWidth, mContentHeight);
			}
		} else
		{
			if (mRightPlane != null)
			{
				int wspec = View.MeasureSpec.makeMeasureSpec(mContentWidth, View.MeasureSpec.EXACTLY);
				int hspec = View.MeasureSpec.makeMeasureSpec(mContentHeight - y, View.MeasureSpec.EXACTLY);
				mRightPlane.measure(wspec, hspec);
				mRightPlane.layout(x, y, mContentWidth, mContentHeight);
			}
		}
	}
}
