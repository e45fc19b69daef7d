/*
 * Animates a swap of its content view: a bitmap snapshot of the old content slides out (and
 * optionally fades out) while the new content slides in from the opposite side. A caller first
 * calls beginTransition to capture the current content into mSnapshotBitmap, then changes the
 * content, then calls commitTransition with a direction. The snapshot ImageView is a permanent
 * hidden child added at construction, and the content view is added after it, so the content draws
 * above it. mInTransition blocks new transitions until the out animation's end callback hides the
 * snapshot and recycles its bitmap.
 */
package com.syvorio.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SelfSwitcher extends FrameLayout
{
	public static final int SLIDE_LEFT = 0;
	public static final int SLIDE_RIGHT = 1;
	
	/**
	 * Bitmap captured by beginTransition. commitTransition refuses to run if it is null or already
	 * recycled, and the out animation recycles it when it ends, so each capture serves one commit.
	 */
	private Bitmap mSnapshotBitmap;
	private View mContentView;
	private ImageView mViewSnapshot;
	/**
	 * Length in milliseconds of every alpha and translate animation built here. It is read when
	 * the animations are created, so setDuration affects only later commits.
	 */
	private int mDuration = 200;
	/**
	 * Set when commitTransition starts and cleared only in the out animation's end callback. While
	 * it is true, both beginTransition and commitTransition return false.
	 */
	private boolean mInTransition;
	private boolean mAlphaAnimationEnabled = true;

	public SelfSwitcher(Context context)
	{
		super(context);
		initSelfSwitcher(context);
	}

	public SelfSwitcher(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initSelfSwitcher(context);
	}
	
	public SelfSwitcher(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initSelfSwitcher(context);
	}
	
	/**
	 * Added as the first child, so any content view added later is drawn above the snapshot. It
	 * stays invisible except while the out animation runs.
	 */
	private void initSelfSwitcher(Context context)
	{
		mViewSnapshot = new ImageView(context);
		mViewSnapshot.setVisibility(INVISIBLE);
		addView(mViewSnapshot);
	}
	
	public void setDuration(int duration)
	{
		mDuration = duration;
	}
	
	public void setAlphaAnimationEnabled(boolean alphaAnimationEnabled)
	{
		mAlphaAnimationEnabled = alphaAnimationEnabled;
	}
	
	public void removeContentView()
	{
		if (mContentView != null)
		{
			removeView(mContentView);
			mContentView = null;
		}
	}
	
	/**
	 * Removes any previous content view first, so only one content view sits beside the snapshot
	 * child.
	 */
	public void setContentView(View content)
	{
		removeContentView();
		
		mContentView = content;
		addView(content);
	}
	
	/**
	 * Out animation for SLIDE_LEFT: the snapshot moves right by half its own width over mDuration,
	 * fading from opaque to transparent when alpha is enabled. The AnimationSet shares one
	 * interpolator across its parts.
	 */
	private Animation createOutAnimationSlideLeft()
	{
		Animation animation;
		AnimationSet set = new AnimationSet(true);
		
		if (mAlphaAnimationEnabled)
		{
			animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(mDuration);
			set.addAnimation(animation);
		}
		
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(mDuration);
		set.addAnimation(animation);
		
		return set;
	}
	
	/**
	 * Mirror of the SLIDE_LEFT out animation: the snapshot moves left by half its width instead.
	 */
	private Animation createOutAnimationSlideRight()
	{
		Animation animation;
		AnimationSet set = new AnimationSet(true);
		
		if (mAlphaAnimationEnabled)
		{
			animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(mDuration);
			set.addAnimation(animation);
		}
		
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -0.5f,
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(mDuration);
		set.addAnimation(animation);
		
		return set;
	}
	
	/**
	 * Maps SLIDE_LEFT and SLIDE_RIGHT to their out animations; any other value yields null.
	 */
	private Animation createOutAnimation(int type)
	{
		switch (type)
		{
		case SLIDE_LEFT:
			return createOutAnimationSlideLeft();
			
		case SLIDE_RIGHT:
			return createOutAnimationSlideRight();
					
		default:
			return null;
		}
	}
	
	/**
	 * In animation for SLIDE_LEFT: the content starts one full width to the left and slides into
	 * place, fading in when alpha is enabled. It therefore enters from the side opposite to where
	 * the snapshot leaves.
	 */
	private Animation createInAnimationSlideLeft()
	{
		Animation animation;
		AnimationSet set = new AnimationSet(true);
		
		if (mAlphaAnimationEnabled)
		{
			animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(mDuration);
			set.addAnimation(animation);
		}
		
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(mDuration);
		set.addAnimation(animation);
		
		return set;
	}
	
	/**
	 * The content enters from one full width to the right, pairing with the snapshot moving left.
	 */
	private Animation createInAnimationSlideRight()
	{
		Animation animation;
		AnimationSet set = new AnimationSet(true);
		
		if (mAlphaAnimationEnabled)
		{
			animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(mDuration);
			set.addAnimation(animation);
		}
		
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(mDuration);
		set.addAnimation(animation);
		
		return set;
	}
	
	private Animation createInAnimation(int type)
	{
		switch (type)
		{
		case SLIDE_LEFT:
			return createInAnimationSlideLeft();
			
		case SLIDE_RIGHT:
			return createInAnimationSlideRight();
					
		default:
			return null;
		}
	}

	private Animation.AnimationListener mOutAnimationListener = new Animation.AnimationListener()
	{
		public void onAnimationStart(Animation animation)
		{
			mViewSnapshot.setVisibility(VISIBLE);
		}

		public void onAnimationEnd(Animation animation)
		{
			mViewSnapshot.setVisibility(INVISIBLE);
			// setImageBitmap in commitTransition wraps the snapshot in a BitmapDrawable, which is
			// why this cast holds. The drawable is detached before the bitmap is recycled, so the
			// ImageView no longer refers to it.
			BitmapDrawable d = (BitmapDrawable) mViewSnapshot.getDrawable();
			mViewSnapshot.setImageDrawable(null);
			d.getBitmap().recycle();
			// A transition ends only here; until this runs, begin and commit calls are rejected.
			mInTransition = false;
		}

		public void onAnimationRepeat(Animation animation)
		{
		}
	};

	private Animation.AnimationListener mInAnimationListener = new Animation.AnimationListener()
	{
		public void onAnimationStart(Animation animation)
		{
		}

		public void onAnimationEnd(Animation animation)
		{
			// Restores the vertical scroll bar that beginTransition turned off before taking the
			// snapshot.
			mContentView.setVerticalScrollBarEnabled(true);
		}

		public void onAnimationRepeat(Animation animation)
		{
		}
	};
	

	// ============================================================
	// NOTE: 下面只实现默认的滑动切换效果，目前没有实现一般的转场动效接口

	public boolean beginTransition()
	{
		// Fewer than two children means there is no content view beside the permanent snapshot
		// child, so there is nothing to capture.
		if (getChildCount() < 2)
		{
			return false;
		}
		
		if (mContentView == null || mInTransition)
		{
			return false;
		}
		
		View v = mContentView;
		// A previous snapshot that was never committed is recycled before it is replaced.
		if (mSnapshotBitmap != null && !mSnapshotBitmap.isRecycled())
		{
			mSnapshotBitmap.recycle();
		}

		// The scroll bar is turned off so that it is not captured in the snapshot; the in
		// animation's listener turns it back on.
		v.setVerticalScrollBarEnabled(false);
		v.buildDrawingCache();
		// getDrawingCache can return null; the method then returns false and stores no snapshot.
		final Bitmap cache = v.getDrawingCache();
		if (cache == null)
		{
			return false;
		}
		mSnapshotBitmap = Bitmap.createBitmap(cache);
		v.destroyDrawingCache();
		
		return true;
	}
	
	public boolean commitTransition()
	{
		// Defaults to SLIDE_RIGHT: the snapshot slides left while the new content enters from the
		// right.
		return commitTransition(SLIDE_RIGHT);
	}
	
	public boolean commitTransition(int type)
	{
		if (mContentView == null || mInTransition)
		{
			return false;
		}

		if (mSnapshotBitmap == null || mSnapshotBitmap.isRecycled())
		{
			return false;
		}
	
		// Set before the animations start. It is cleared by the out listener's onAnimationEnd.
		mInTransition = true;
		
		View v = mContentView;
		
		// 动画实现：
		// 	- 旧的界面快照执行移出动画
		// 	- 新页面执行移入动画
		// 	- 快照在移出动画结束后被擦除并回收
		
		Animation outAnimation = createOutAnimation(type);
		outAnimation.setAnimationListener(mOutAnimationListener);
		mViewSnapshot.setImageBitmap(mSnapshotBitmap);
		// Any running animation on the snapshot is cleared before the new one starts. The out
		// listener's onAnimationStart is what makes the snapshot visible.
		mViewSnapshot.clearAnimation();
		mViewSnapshot.startAnimation(outAnimation);

		Animation inAnimation = createInAnimation(type);
		inAnimation.setAnimationListener(mInAnimationListener);
		// Both animations use mDuration, so the content arrives as the snapshot finishes leaving.
		v.startAnimation(inAnimation);
		
		return true;
	}
}
