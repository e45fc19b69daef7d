package com.syvorio.android.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows a content view as a window of its own on the parent's WindowManager. Unlike the
 * platform's popup it adds no decor around the content, so the content view is the window's root
 * and takes keys and outside touches itself.
 */
public class PopupWindow {
	private View mContentView;
	private WindowManager mWindowManager;
	private boolean mShowing;
	private boolean mFocusable;
	private boolean mOutsideTouchable;
	private int mWidthMode;
	private int mHeightMode;
	private int mWidth;
	private int mHeight;
	private int mWindowLayoutType = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;

	public void setFocusable(boolean focusable) {
		mFocusable = focusable;
	}

	public void setOutsideTouchable(boolean touchable) {
		mOutsideTouchable = touchable;
	}

	/**
	 * A mode of 0 takes the size given to setSize; MATCH_PARENT or WRAP_CONTENT replace it.
	 */
	public void setWindowLayoutMode(int widthSpec, int heightSpec) {
		mWidthMode = widthSpec;
		mHeightMode = heightSpec;
	}

	public void setWindowLayoutType(int layoutType) {
		mWindowLayoutType = layoutType;
	}

	public void setContentView(View contentView) {
		mContentView = contentView;
	}

	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Adds the content view as a window on the parent's window token, placed by gravity, x and y.
	 */
	public void showAtLocation(View parent, int gravity, int x, int y) {
		if (mShowing || mContentView == null) {
			return;
		}
		mWindowManager = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams p = new WindowManager.LayoutParams();
		p.type = mWindowLayoutType;
		p.token = parent.getWindowToken();
		p.gravity = gravity;
		p.x = x;
		p.y = y;
		p.width = mWidthMode != 0 ? mWidthMode : mWidth;
		p.height = mHeightMode != 0 ? mHeightMode : mHeight;
		p.format = PixelFormat.TRANSLUCENT;
		p.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		if (!mFocusable) {
			p.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}
		if (mOutsideTouchable) {
			p.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		}
		mWindowManager.addView(mContentView, p);
		mShowing = true;
	}

	/**
	 * Resizes the window while it is shown.
	 */
	public void update(int width, int height) {
		if (!mShowing) {
			return;
		}
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) mContentView.getLayoutParams();
		p.width = width;
		p.height = height;
		mWindowManager.updateViewLayout(mContentView, p);
	}

	public void dismiss() {
		if (!mShowing) {
			return;
		}
		mShowing = false;
		mWindowManager.removeViewImmediate(mContentView);
	}
}
