/*
 * Animates a screen rotation by drawing the children into a square offscreen bitmap and drawing
 * that bitmap rotated about the view's centre. RotationManager reports a rotation and the listener
 * posts a requestLayout. onLayout then calls handleRotationChanged, which compares the reading
 * with mRotation and starts the angle Scroller through setTargetAngle. computeScroll keeps
 * invalidating until the Scroller finishes, then restores the thread priority and window flags.
 * While rotating, dispatchDraw blends the content size from the old size to the current one as the
 * angle shrinks.
 */
package com.syvorio.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Scroller;

import com.syvorio.android.hardware.RotationManager;

public class RotationContainer extends ViewGroup {
	
	/**
	 * Square offscreen bitmap the children are drawn into during a rotation; getDoubleBuffer sizes
	 * it.
	 */
	private Bitmap mDoubleBuffer;
	private Context mContext;
	private Scroller mAngleScroller;
	/**
	 * Size captured by dispatchDraw while idle, i.e. the size before a rotation starts; the
	 * animated size begins from it.
	 */
	private int mViewWidth;
	private int mViewHeight;
	/**
	 * Last rotation acted on; handleRotationChanged compares each new reading against it.
	 */
	private int mRotation;
	private int mLastAngle;
	private int mOrientation;
	private int mLastLayoutWidth;
	private int mLastLayoutHeight;
	/**
	 * Caller's thread priority, saved by setTargetAngle and restored in computeScroll.
	 */
	private int mThreadPriority;
	/**
	 * Animation length in milliseconds handed to the Scroller.
	 */
	private int mRotationDuration = 800;
	private boolean mFirstLayouted = false;
	
	/**
	 * Size last passed to layoutSubviews; during a rotation it is the source rectangle copied from
	 * the buffer.
	 */
	protected int mContentWidth;
	protected int mContentHeight;
	protected int mLeftX = 0;
	protected boolean mRotating;
	protected boolean mSubviewsChanged = false;
	/**
	 * When false, the window's fullscreen flag is cleared at the end of a rotation, a path that
	 * casts the context to Activity.
	 */
	protected boolean mFullScreen = true;
	
	private Rect mDstRect = new Rect();
	private Rect mSrcRect = new Rect();
	
	public RotationContainer(Context context) {
		super(context);
		
		initRotationContainer(context);
	}
	
	private void initRotationContainer(Context context) {
		mContext = context;
		mAngleScroller = new Scroller(context, new AccelerateInterpolator(0.5f));
		final Configuration config = context.getResources().getConfiguration();
		mOrientation = config.orientation;
		mViewWidth = getWidth();
		mViewHeight = getHeight();
		mRotation = RotationManager.getRotation();
	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, each invalidate leads to another draw. Once it stops,
		// didRotateFromInterfaceOrientation runs on every call, not only at the end of a rotation.
		if (mAngleScroller.computeScrollOffset()) {
			invalidate();
			
		} else {
	        if (mRotating) {
	        	if (!mFullScreen) {
		        	Activity activity = (Activity) getContext();
		    		Window window = activity.getWindow();
		    		window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        	}
	        	
	    		Thread.currentThread().setPriority(mThreadPriority);
	        }
	        didRotateFromInterfaceOrientation(0);
	        mRotating = false;
		}
    }
	
	public void setRotationDuration(int duration) {
		mRotationDuration = duration;
	}
	
	protected void layoutSubviews(int width, int height) {
		mContentWidth = width;
		mContentHeight = height;
	}
	
	/**
	 * Calls layoutSubviews only when the size differs from the last one used or mSubviewsChanged
	 * was set.
	 */
	protected void performLayoutSubviews(int width, int height) {
		final boolean sizeChanged = 
				(width != mLastLayoutWidth) || (height != mLastLayoutHeight);
		
		if (sizeChanged || mSubviewsChanged) {
			
			layoutSubviews(width, height);
			
			mSubviewsChanged = false;
			mLastLayoutWidth = width;
			mLastLayoutHeight = height;
		}
	}
	
	protected void requestLayoutSubviews() {
		//setting mFirstLayouted to false makes the next dispatchDraw()
		//call performLayoutSubviews() again
		if (mFirstLayouted)
			mFirstLayouted = false;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (!mFirstLayouted) {
			mFirstLayouted = true;
			performLayoutSubviews(getWidth(), getHeight());
		}
		
		if (mRotating) {
			final int angle = mAngleScroller.getCurrX();
			
			Bitmap bitmap = getDoubleBuffer();
			Canvas bufferCanvas = new Canvas(bitmap);

			int rootWidth = getWidth();
			int rootHeight = getHeight();
			Log.i("XXX", "rootWidth, rootHeight : " + rootWidth + ", " + rootHeight);
			// Children are re-laid out and redrawn into the buffer only when the angle moved. k
			// runs from 0 at ±90 degrees to 1 at 0 degrees, e.g. angle -45 gives k = 0.5 and a
			// size halfway between the old and current size.
			if (angle != mLastAngle) {
				final float k = (90 - Math.abs(angle)) / 90f;
				final int width = (int) (mViewWidth + (rootWidth - mViewWidth) * k);
				final int height = (int) (mViewHeight + (rootHeight - mViewHeight) * k);
				layoutSubviews(width, height);
				super.dispatchDraw(bufferCanvas);
			}
			mLastAngle = angle;
			
			// Rotates about the view centre and draws the content-sized part of the buffer centred
			// in the view.
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.rotate(angle, rootWidth / 2, rootHeight / 2);
			
			mSrcRect.set(0, 0, mContentWidth, mContentHeight);
			final int x = (rootWidth - mContentWidth) / 2;
			final int y = (rootHeight - mContentHeight) / 2;
			mDstRect.set(x, y, x + mContentWidth, y + mContentHeight);
			canvas.drawBitmap(bitmap, mSrcRect, mDstRect, null);
			canvas.restore();
		} else {
			// -1 marks that no rotation angle has been drawn yet.
			mLastAngle = -1;
			mViewWidth = getWidth();
			mViewHeight = getHeight();
			super.dispatchDraw(canvas);
			// A rotation reported mid-animation was stored in mPendingRotation. Requesting layout
			// lets onLayout handle it, once: it is cleared here.
			if (mPendingRotation >= 0) {
				mPendingRotation = -1;
				requestLayout();
			}
		}
	}
	
	private Bitmap getDoubleBuffer() {
		Bitmap bitmap = mDoubleBuffer;
		int width = getWidth();
		int height = getHeight();
		// The bitmap is square with the larger side, e.g. 800x800 for a 480x800 view, so the
		// content fits in either orientation; it is recycled and rebuilt when that side changes.
		int max = Math.max(width, height);
		
		if (bitmap != null) {
			int bwidth = bitmap.getWidth();
			int bheight = bitmap.getHeight();
			int bmax = Math.max(bwidth, bheight);
			if (bmax != max) {
				bitmap.recycle();
				bitmap = null;
			}
		}
		
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(max, max, Bitmap.Config.ARGB_8888);
			mDoubleBuffer = bitmap;
		}
		
		return bitmap;
	}
	
	protected boolean shouldAutorotateToInterfaceOrientation() {
		return false;
	}
	
	protected void willRotationToInterfaceOrientation(int orientation) {
	}
	
	protected void didRotateFromInterfaceOrientation(int orientation) {
	}
	
	boolean autoresizesSubviews(boolean autoreisze) {
		return autoreisze;
	}
	
	public void setFrame(Rect frame) {
		
	}
	
	/**
	 * The Scroller's x runs from -angle to 0, so the drawn angle starts at -angle and settles at
	 * 0. The thread priority is raised for the animation and restored in computeScroll.
	 */
	public void setTargetAngle(int angle) {
		mRotating = true;
		willRotationToInterfaceOrientation(0);
        mAngleScroller.startScroll(-angle, 0, angle, 0, mRotationDuration); 
        invalidate();
        
		mThreadPriority = Thread.currentThread().getPriority();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	}
	
	/**
	 * Rotation reading that arrived while animating, or -1 when none is waiting.
	 */
	int mPendingRotation = -1;
	Runnable mRequestLayoutRunnable = new Runnable() {

		@Override
		public void run() {
			requestLayout();
		}
		
	};
	
	RotationManager.OnRoationChangeListener mOnRoationChangeListener = new RotationManager.OnRoationChangeListener() {
		@Override
		public void onRotationChanged(int rotation) {
			Log.i("XXX", "onRotationChanged rotation : " + rotation);
			// Posting to the view's handler runs requestLayout on that handler's thread rather
			// than inside the listener call.
			getHandler().post(mRequestLayoutRunnable);
		}
	};
	
	/**
	 * Returns true when the rotation was handled, either stored for later while animating or
	 * turned into an animation. One step forward (0 to 90, 270 to 0) gives 90, one step back gives
	 * -90, and two steps give -180.
	 */
	boolean handleRotationChanged() {
		int rotation = RotationManager.getRotation();
		
		if (mRotating) {
			mPendingRotation = rotation;
			return true;
			
		}

		if (mRotation != rotation) {
			Log.i("XXX", "onLayout : from " + 
					RotationManager.rotationToString(mRotation) +
					" to " +
					RotationManager.rotationToString(rotation));
			
			if (mRotation == Surface.ROTATION_0) {
				switch (rotation) {
				case Surface.ROTATION_90:
					setTargetAngle(90);
					break;
				case Surface.ROTATION_180:
					setTargetAngle(-180);
					break;
				case Surface.ROTATION_270:
					setTargetAngle(-90);
					break;
				}
			} else if (mRotation == Surface.ROTATION_90) {
				switch (rotation) {
				case Surface.ROTATION_0:
					setTargetAngle(-90);
					break;
				case Surface.ROTATION_180:
					setTargetAngle(90);
					break;
				case Surface.ROTATION_270:
					setTargetAngle(-180);
					break;
				}
			} else if (mRotation == Surface.ROTATION_270) {
				switch (rotation) {
				case Surface.ROTATION_0:
					setTargetAngle(90);
					break;
				case Surface.ROTATION_90:
					setTargetAngle(-180);
					break;
				case Surface.ROTATION_180:
					setTargetAngle(-90);
					break;
				}
			} else if (mRotation == Surface.ROTATION_180) {
				switch (rotation) {
				case Surface.ROTATION_0:
					setTargetAngle(-180);
					break;
				case Surface.ROTATION_90:
					setTargetAngle(-90);
					break;
				case Surface.ROTATION_270:
					setTargetAngle(90);
					break;
				}
			}
			
			mRotation = rotation;
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// A full-size layout happens only when no rotation was handled and none is running.
		if (!handleRotationChanged()) {
			if (!mRotating) {
				layoutSubviews(getWidth(), getHeight());
			}
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The listener is registered only while attached, when the view has a handler for its
		// post.
		RotationManager.addOnRoationChangeListener(mOnRoationChangeListener);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		RotationManager.removeOnRoationChangeListener(mOnRoationChangeListener);
	}
}
