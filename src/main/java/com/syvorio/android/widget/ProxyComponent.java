package com.syvorio.android.widget;

import android.content.Context;
import android.view.View;

/**
 * A Component that can make its children fill it: with fill layout on, each child is measured
 * exactly to the component's own size and laid out over all of it. With it off, Component's
 * absolute layout stands.
 */
public class ProxyComponent extends Component {
	private boolean mFillLayout;

	public ProxyComponent(Context context) {
		super(context);
	}

	public void setFillLayout(boolean fillLayout) {
		mFillLayout = fillLayout;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!mFillLayout) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// The component's own size is its w and h once set, else what the parent offers.
		int width = getW() >= 0 ? getW() : MeasureSpec.getSize(widthMeasureSpec);
		int height = getH() >= 0 ? getH() : MeasureSpec.getSize(heightMeasureSpec);
		measureChildrenToFill(width, height);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!mFillLayout) {
			super.onLayout(changed, l, t, r, b);
			return;
		}
		// A move or resize lays the component out without a measure pass, so the children are
		// measured again at the size they are given.
		measureChildrenToFill(r - l, b - t);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.layout(0, 0, r - l, b - t);
			}
		}
	}

	private void measureChildrenToFill(int width, int height) {
		int wspec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int hspec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(wspec, hspec);
			}
		}
	}
}
