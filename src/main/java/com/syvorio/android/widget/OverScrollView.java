package com.syvorio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A vertical ScrollView whose content may be pulled past its top and bottom by up to half the
 * view's height, springing back on release. While the outer edge is enabled, a WindowOuterEdge
 * fills the gap that opens.
 */
public class OverScrollView extends ScrollView {
	private OuterEdge mOuterEdge;

	public OverScrollView(Context context) {
		super(context);
	}

	public void setOuterEdgeEnabled(boolean enabled) {
		mOuterEdge = enabled ? new WindowOuterEdge() : null;
		invalidate();
	}

	/**
	 * Scrolls, at once or smoothly, by just enough to bring the rect of the content on screen.
	 */
	public void scrollToChildRect(Rect rect, boolean immediate) {
		int delta = computeScrollDeltaToGetChildRectOnScreen(rect);
		if (delta != 0) {
			if (immediate) {
				scrollBy(0, delta);
			} else {
				smoothScrollBy(0, delta);
			}
		}
	}

	private int getScrollRange() {
		if (getChildCount() == 0) {
			return 0;
		}
		int extent = getHeight() - getPaddingTop() - getPaddingBottom();
		return Math.max(0, getChildAt(0).getHeight() - extent);
	}

	/**
	 * ScrollView's drags and flings end here; the content may go past either end by half the
	 * view's height, whatever the platform's own over-scroll distance.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
			boolean isTouchEvent) {
		int max = getHeight() / 2;
		int newScrollY = scrollY + deltaY;
		boolean clamped = false;
		if (newScrollY < -max) {
			newScrollY = -max;
			clamped = true;
		} else if (newScrollY > scrollRangeY + max) {
			newScrollY = scrollRangeY + max;
			clamped = true;
		}
		onOverScrolled(scrollX, newScrollY, false, clamped);
		return clamped;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int scrollY = getScrollY();
			int target = Math.max(0, Math.min(scrollY, getScrollRange()));
			if (target != scrollY) {
				// Springs back from over-scroll.
				smoothScrollTo(getScrollX(), target);
			}
		}
		return handled;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mOuterEdge != null) {
			mOuterEdge.draw(canvas, getWidth(), getHeight(), getScrollY(), getScrollRange());
		}
	}
}
