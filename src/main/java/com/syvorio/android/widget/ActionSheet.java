/*
 * Shows a caller-supplied view in a PopupWindow. The view sits inside a container with a drop
 * shadow, a bordered content frame and an arrow image, and is either centred on a point or placed
 * beside an anchor rectangle. For anchored shows, createContainer builds the container and
 * measureIdealSize finds its natural size. calcMaxAvailableArea and calcBiggestArea then measure
 * the free space on each side of the anchor, choose a direction and store it in mIdealDirection,
 * and showAroundRect positions and clamps the window and aims the arrow. dismiss optionally plays
 * an out animation and then calls dismissInternal, which detaches the view, drops the container so
 * the next show rebuilds it, and notifies the dismiss listener.
 */
package com.syvorio.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.KeyEvent.DispatcherState;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvorio.android.content.res.ResourceManager;
import com.syvorio.android.graphics.Size;
import com.syvorio.android.util.MeasureUtils;

public class ActionSheet {
	private static final String TAG = ActionSheet.class.getSimpleName();
	
	/**
	 * Vertical directions use the low bits and horizontal ones the next bits, so they can be ORed
	 * as in POPUP_DIRECTION_ALL and tested bitwise by directionToString; placement code compares
	 * mIdealDirection with ==, so it acts on one direction at a time.
	 */
	public static final int POPUP_DIRECTION_NONE   = 0x00;
	public static final int POPUP_DIRECTION_UP     = 0x01;
	public static final int POPUP_DIRECTION_DOWN   = 0x02;
	public static final int POPUP_DIRECTION_LEFT   = 0x10;
	public static final int POPUP_DIRECTION_RIGHT  = 0x20;
	public static final int POPUP_DIRECTION_ALL    = POPUP_DIRECTION_UP | POPUP_DIRECTION_DOWN | POPUP_DIRECTION_LEFT | POPUP_DIRECTION_RIGHT;
	
    /**
     * makeContainer moves this view into the bordered content frame, and dismissInternal removes
     * it again so it can be re-added on the next show.
     */
    View mPopupView;
    	
    PopupWindow mPopupWindow;	
    /**
     * Size of the container from the latest show, measured without constraints; candidate areas
     * are compared against it.
     */
    Size mIdealSize;
    Rect mAnchorBounds;
    /**
     * Side chosen by calcBiggestArea; it decides the arrow drawable and gravity, the window
     * position and the animation pivots. showAtCenter does not reset it, so a centred show reuses
     * the pivot of the last anchored show, or the centre pivot if the value is still
     * POPUP_DIRECTION_NONE.
     */
    int mIdealDirection;
    Context mContext;
    /**
     * When set, this frame replaces the parent window's visible display frame as the area the
     * popup is fitted into.
     */
    Rect mConstraintsFrame;
    
    /**
     * Ordered preference list: calcBiggestArea tries slot 0 first. The default order is down, up,
     * right, left, and unused slots hold -1, which produces a null candidate.
     */
    int mAllowedDirection[] = new int[4];
    
    Drawable mDropShadowDrawable;
    Drawable mContentBorderDrawable;
    Drawable mArrowUpDrawable;
    Drawable mArrowDownDrawable;
    Drawable mArrowLeftDrawable;
    Drawable mArrowRightDrawable;
    /**
     * Filled from the content border drawable in makeContainer; the arrow offsets are clamped by
     * it so the arrow stays clear of the border's corners.
     */
    final Rect mContentPadding = new Rect();
    ImageView mArrawView;
    /**
     * When false, the arrow is made INVISIBLE rather than GONE, so it still takes up its layout
     * space.
     */
    boolean mShowArraw = true;

    WindowManager mWindowManager;
    /**
     * Read once in the constructor; the screen clamping in showAroundRect and showAtCenter uses
     * these values, not the display frame.
     */
    int mScreenWidth, mScreenHeight;
    /**
     * Root frame holding the shadow, content and arrow; the in and out animations run on it.
     */
    View mContentView;
    boolean mAnimationEnabled = true;
    Animation mInAnimation, mOutAnimation;
    /**
     * Size in pixels; when set, PopupViewContainer forces it for any measure spec that is not
     * EXACTLY, so it replaces the popup view's own natural size.
     */
    private Size mUserIdealSize;
    /**
     * True while an out animation is running, so repeated dismiss calls (for example a back key
     * plus an outside touch) do not start a second one.
     */
    private boolean mDismissing;
    private OnKeyListener mOnKeyListener;
    OnDismissListener mDismissListener;
    
    Rect mDisplayFrame;
    
    public ActionSheet(Context context, View popupView) {
    	mContext = context;
        mPopupView = popupView;
        // The drawables are fetched once through the protected getters, so subclasses change the
        // look by overriding those getters.
        mDropShadowDrawable = getDropShadowDrawable();
        mContentBorderDrawable = getContentBorderDrawable();
        mArrowUpDrawable = getArrowUpDrawable();
        mArrowDownDrawable = getArrowDownDrawable();
        mArrowLeftDrawable = getArrowLeftDrawable();
        mArrowRightDrawable = getArrowRightDrawable();
        // Default preference order is down, then up, then right, then left.
        mAllowedDirection[0] = ActionSheet.POPUP_DIRECTION_DOWN;
        mAllowedDirection[1] = ActionSheet.POPUP_DIRECTION_UP;
        mAllowedDirection[2] = ActionSheet.POPUP_DIRECTION_RIGHT;
        mAllowedDirection[3] = ActionSheet.POPUP_DIRECTION_LEFT;
        
        mPopupWindow = new PopupWindow();
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setWindowLayoutMode(0, 0);
        mPopupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
    }
    
    public Context getContext() {
    	return mContext;
    }
    
    public void setPopupView(View v) {
    	mPopupView = v;
    }
    
    public ActionSheet withOnKeyListener(OnKeyListener listener) {
        setOnKeyListener(listener);
        return this;
    }
    
    /**
     * Returns the replaced listener so a caller can restore it later.
     */
    public OnKeyListener setOnKeyListener(OnKeyListener listener) {
        OnKeyListener oldListener = mOnKeyListener;
        mOnKeyListener = listener;
        return oldListener;
    }
    
    public OnKeyListener getOnKeyListener() {
    	return mOnKeyListener;
    }
    
    /**
     * Replaces any existing key listener with one that dismisses the sheet when the given key is
     * released; the previous listener is returned.
     */
    public OnKeyListener setOnKeyDismissListener(int keyCode) {
    	return setOnKeyListener(new OnKeyDismissListener(keyCode));
    }
    
    public void setDismissListener(OnDismissListener listener) {
    	mDismissListener = listener;
    }
    
    /**
     * Applies one filter to all six drawables and skips any that are null. The containers use
     * these same instances, so a popup that is already showing is affected as well.
     */
    public void setColorFilter(ColorFilter cf) {
    	if (mDropShadowDrawable != null)
    		mDropShadowDrawable.setColorFilter(cf);
    	
    	if (mContentBorderDrawable != null)
    		mContentBorderDrawable.setColorFilter(cf);
    	
    	if (mArrowUpDrawable != null)
    		mArrowUpDrawable.setColorFilter(cf);

    	if (mArrowDownDrawable != null)
    		mArrowDownDrawable.setColorFilter(cf);
    	
    	if (mArrowLeftDrawable != null)
    		mArrowLeftDrawable.setColorFilter(cf);
    	
    	if (mArrowRightDrawable != null)
    		mArrowRightDrawable.setColorFilter(cf);
    }
    
    public void setIdealSize(int width, int height) {
    	setIdealSize(width, height, 0);
    }
    
    /**
     * Any nonzero unit means the values are already pixels. With unit 0, setIdealSize(200, 100) is
     * converted by dp2px using the context's current resources.
     */
    public void setIdealSize(int width, int height, int unit) {
    	// unit 0: width and height are given in dp
    	if (unit == 0) {
    		Resources r = getContext().getResources();
    		width = MeasureUtils.dp2px(r, width);
    		height = MeasureUtils.dp2px(r, height);
    	}
    	
    	mUserIdealSize = new Size(width, height);
    }

    protected Drawable getDropShadowDrawable() {
    	return ResourceManager.getDrawable("actionsheet_drop_shadow");
    }
    
    protected Drawable getContentBorderDrawable() {
    	return ResourceManager.getDrawable("actionsheet_content_border");
    }
    
    protected Drawable getArrowUpDrawable() {
    	return ResourceManager.getDrawable("actionsheet_arrow_up");
    }
    
    protected Drawable getArrowDownDrawable() {
    	return ResourceManager.getDrawable("actionsheet_arrow_down");
    }
    
    protected Drawable getArrowLeftDrawable() {
    	return ResourceManager.getDrawable("actionsheet_arrow_left");
    }
    
    protected Drawable getArrowRightDrawable() {
    	return ResourceManager.getDrawable("actionsheet_arrow_right");
    }
    
    public void setConstraintsFrame(Rect constraintsFrame) {
    	mConstraintsFrame = constraintsFrame;
    }

    public Rect getConstraintsFrame() {
        return mConstraintsFrame;
    }
    
    public void setAnimationEnabled(boolean animationEnabled) {
    	mAnimationEnabled = animationEnabled;
    }
    
    public void setInAnimation(Animation a) {
    	mInAnimation = a;
    }
    
    public void setOutAnimation(Animation a) {
    	mOutAnimation = a;
    }

    /**
     * The container is measured without limits. If mUserIdealSize is set, the container's
     * onMeasure turns these non-EXACTLY specs into that size.
     */
    protected Size measureIdealSize(View view) {
    	int wspec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
    	int hspec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
    	view.measure(wspec, hspec);
    	return new Size(view.getMeasuredWidth(), view.getMeasuredHeight());
    }
    
    /**
     * Forces the final clamped size onto the container before the window is shown, so its content
     * lays out at exactly w by h.
     */
    protected void measureExactlySize(View view, int width, int height) {
    	int wspec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
    	int hspec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
    	view.measure(wspec, hspec);
    }

    /**
     * Subclass hooks giving a floor on the final size. The floor is applied after the screen or
     * area cap, so a minimum larger than the available space wins; the default 0 sets no floor.
     */
    protected int getMinimumWidth() {
    	return 0;
    }

    protected int getMinimumHeight() {
    	return 0;
    }

    /**
     * Uses the screen size captured in the constructor, so a later rotation is not reflected.
     */
    public void showAtScreenCenter(View parent) {
		showAtCenter(parent, mScreenWidth / 2, mScreenHeight / 2);
	}

    /**
     * Centres the window on (x, y). Example: an ideal size of 300x200 at (540, 960) gives a window
     * at (390, 860) that is 300x200. The size is capped by the screen first and then raised to the
     * minimums.
     */
    public void showAtCenter(View parent, int x, int y) {
    	createContainer();
    	mIdealSize = measureIdealSize(mContainer);
    	Log.i(TAG, "mIdealSize = " + mIdealSize);
    	int w = Math.min(mScreenWidth, mIdealSize.width()); 
    	int h = Math.min(mScreenHeight, mIdealSize.height());
    	w = Math.max(w, getMinimumWidth());
    	h = Math.max(h, getMinimumHeight());
		showPopup(parent, x - w / 2, y - h / 2, w, h);
	}

    /**
     * A zero-size rectangle, so the anchor centre is the point itself and the free space is
     * measured from it.
     */
    public void showAtLocation(View parent, int x, int y) {
    	showAroundRect(parent, new Rect(x, y, x, y));
    }

    /**
     * Only the visible part of the anchor counts, since its global visible rectangle is used as
     * the anchor bounds.
     */
    public void showAroundView(View anchor) {
    	Rect rect = new Rect();
    	anchor.getGlobalVisibleRect(rect);
    	showAroundRect(anchor, rect);
	}

    public void showAroundRect(View parent, Rect rect) {
    	createContainer();
    	
    	mIdealSize = measureIdealSize(mContainer);
    	Log.i(TAG, "mIdealSize = " + mIdealSize);
    	// Besides returning the chosen area, this call sets mIdealDirection, which every branch
    	// below depends on, so it must run first.
    	Rect availableArea = calcMaxAvailableArea(parent, rect);
    	Log.i(TAG, "showAroundRect availableArea = " + availableArea);
        int x = availableArea.left;
        int y = availableArea.top;
        // Size is capped to the chosen area, not the screen, then raised to the minimums.
        int w = Math.min(availableArea.width(), mIdealSize.width());
        int h = Math.min(availableArea.height(), mIdealSize.height());
    	w = Math.max(w, getMinimumWidth());
    	h = Math.max(h, getMinimumHeight());         
	     
   		Log.i(TAG, "showAroundRect w, h = " + w + ", " + h );
    	// Anchor centre by integer division; the rectangle (100, 400, 300, 480) gives anchorX 200
    	// and anchorY 440.
    	int anchorX = (rect.right + rect.left) / 2;
    	int anchorY = (rect.bottom + rect.top) / 2;
    	
    	ImageView arraw = mArrawView;
	    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) arraw.getLayoutParams();

	    // For DOWN, y stays at the area's top, which is the anchor's bottom edge, and the arrow
	    // points up from the top of the sheet.
	    if (mIdealDirection == POPUP_DIRECTION_DOWN) {
	    	x = anchorX - w / 2;
	    	arraw.setImageDrawable(mArrowUpDrawable);
	    	lp.gravity = Gravity.TOP;
	    } else if (mIdealDirection == POPUP_DIRECTION_UP) {
	    	x = anchorX - w / 2;
	    	y = rect.top - h;
	    	arraw.setImageDrawable(mArrowDownDrawable);
	    	lp.gravity = Gravity.BOTTOM;
	    } else if (mIdealDirection == POPUP_DIRECTION_LEFT) {
	    	x = rect.left - w;
	    	y = anchorY - h / 2;
	    	arraw.setImageDrawable(mArrowRightDrawable);
	    	lp.gravity = Gravity.RIGHT;
	    } else if (mIdealDirection == POPUP_DIRECTION_RIGHT) {
	    	x = rect.right;
	    	y = anchorY - h / 2;
	    	arraw.setImageDrawable(mArrowLeftDrawable);
	    	lp.gravity = Gravity.LEFT;
	    }

	    // Centres on the anchor, then clamps to the screen; off records how far the sheet moved so
	    // the arrow still points at the anchor. Example: screen width 1080, w 400, anchorX 1000
	    // gives x 800, and 1200 > 1080, so off is 120 and x is 680. The arrow's left padding
	    // becomes (400 - aw) / 2 + 120, which places its centre at 320, right under the anchor.
	    if (mIdealDirection == POPUP_DIRECTION_DOWN || mIdealDirection == POPUP_DIRECTION_UP) {
			int off = 0;
			x = anchorX - w / 2;
			if (x + w > mScreenWidth) {
				off = x + w - mScreenWidth;
				x = mScreenWidth - w;
			}
			
			if (x < 0) {
				off = x;
				x = 0;
			}
			
			int aw = arraw.getDrawable().getMinimumWidth();
			int left = (w - aw) / 2 + off;
			// The arrow's left offset is kept between the border's left and right padding. With aw
			// 40 and padding 16 on both sides of a 400-wide sheet, the allowed range is 16 to 344.
			int maxLeft = w - mContentPadding.right - aw;
			int minLeft = mContentPadding.left;
			arraw.setPadding(Math.max(minLeft, Math.min(left, maxLeft)), 0, 0, 0);
		    if (!mShowArraw)
		    	arraw.setVisibility(View.INVISIBLE);
		} else if (mIdealDirection == POPUP_DIRECTION_LEFT || mIdealDirection == POPUP_DIRECTION_RIGHT) {
			// Vertical version of the same clamping: off shifts the arrow down when the sheet is
			// pushed up at the bottom of the screen, and up when it is pushed down at the top.
			int off = 0;
			y = anchorY - h / 2;
			if (y + h > mScreenHeight) {
				off = y + h - mScreenHeight;
				y = mScreenHeight - h;
			}

			if (y < 0) {
				off = y;
				y = 0;
			}

			int ah = arraw.getDrawable().getMinimumHeight();
			int top = (h - ah) / 2 + off;
			int maxTop = h - mContentPadding.bottom - ah;
			int minTop = mContentPadding.top;
			arraw.setPadding(0, Math.max(minTop, Math.min(top, maxTop)), 0, 0);		
		    if (!mShowArraw)
		    	arraw.setVisibility(View.INVISIBLE);
		}

		showPopup(parent, x, y, w, h);
    }

	/**
	 * The container is built on the first show, and again after a dismiss, which detaches the
	 * popup view from it.
	 */
	private void createContainer() {
		// mContainer is nulled only by dismissInternal, so showing again without a dismiss reuses
		// the existing container and the popup view stays in it.
		if (mContainer == null ) {
    		mContainer = makeContainer(getContext());
    		mPopupWindow.setContentView(mContainer);
    	}
	}

    /**
     * An explicit in animation is used even when animations are disabled; the default one is built
     * only when mAnimationEnabled is true. The animation starts on mContentView after the window
     * is shown.
     */
    private void showPopup(View parent, int x, int y, int w, int h) {
    	Log.i(TAG, String.format("showPopup x, y, w, h = %d, %d, %d, %d", x, y, w, h));
	    measureExactlySize(mContainer, w, h);
        Animation animation = mInAnimation;
        if (animation == null && mAnimationEnabled) {
        	animation = getInAnimation(mIdealDirection);
        }
        // Reset here so that a dismiss after this show is not ignored.
        mDismissing = false;
        mPopupWindow.setSize(w, h);
        mPopupWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, x, y);
        if (animation != null) {
        	mContentView.startAnimation(animation);
        }
	}
    
    /**
     * The pivot is read from mIdealDirection and sits on the edge facing the anchor, so the sheet
     * grows out of the arrow; DOWN uses (0.5, 0), the top centre. Any other value keeps the centre
     * pivot.
     */
    private Animation getInAnimation(int direction) {
        float pivotX = 0.5f;
        float pivotY = 0.5f;
        if (mIdealDirection == POPUP_DIRECTION_DOWN) {
        	pivotX = 0.5f;
        	pivotY = 0.0f;
	    } else if (mIdealDirection == POPUP_DIRECTION_UP) {
	    	pivotX = 0.5f;
	    	pivotY = 1.0f;
	    } else if (mIdealDirection == POPUP_DIRECTION_LEFT) {
	    	pivotX = 1.0f;
	    	pivotY = 0.5f;
	    } else if (mIdealDirection == POPUP_DIRECTION_RIGHT) {
	    	pivotX = 0.0f;
	    	pivotY = 0.5f;
	    }
    	AnimationSet set = new AnimationSet(true);
    	// The set shares this interpolator across both children, so the scale from 0.5 overshoots
    	// 1.0 slightly before settling while the alpha fades in over the same 250 ms.
    	set.setInterpolator(new OvershootInterpolator(2));
    	Animation anim = new ScaleAnimation(0.5f, 1.0f, //
    			0.5f, 1.0f, //
				Animation.RELATIVE_TO_SELF, pivotX, //
				Animation.RELATIVE_TO_SELF, pivotY);
    	set.addAnimation(anim);
		anim = new AlphaAnimation(0, 1);
		set.addAnimation(anim);
		set.setDuration(250); // 250ms
		return set;
	}

    /**
     * Mirrors the in animation toward the same pivot, shrinking from 1.0 to 0.5 while fading out,
     * with the default interpolator and no overshoot.
     */
    private Animation getOutAnimation(int direction) {
        float pivotX = 0.5f;
        float pivotY = 0.5f;
        if (mIdealDirection == POPUP_DIRECTION_DOWN) {
        	pivotX = 0.5f;
        	pivotY = 0.0f;
	    } else if (mIdealDirection == POPUP_DIRECTION_UP) {
	    	pivotX = 0.5f;
	    	pivotY = 1.0f;
	    } else if (mIdealDirection == POPUP_DIRECTION_LEFT) {
	    	pivotX = 1.0f;
	    	pivotY = 0.5f;
	    } else if (mIdealDirection == POPUP_DIRECTION_RIGHT) {
	    	pivotX = 0.0f;
	    	pivotY = 0.5f;
	    }
    	AnimationSet set = new AnimationSet(true);
    	Animation anim = new ScaleAnimation(1.0f, 0.5f, //
    			1.0f, 0.5f, //
				Animation.RELATIVE_TO_SELF, pivotX, //
				Animation.RELATIVE_TO_SELF, pivotY);
    	set.addAnimation(anim);
		anim = new AlphaAnimation(1.0f, 0.0f);
		set.addAnimation(anim);
		set.setDuration(250); // 250ms
		return set;
	}
    
    public void setAllowedPopupDirection(int allowedDirection) {
    	// Only this direction is tried; the other three slots become -1 and yield null candidates.
    	setAllowedPopupDirection(new int[] { allowedDirection });
    }
    
    /**
     * For example:
     * 
     * int[] allowedDirection = new int[2]; allowedDirection[0] =
     * ActionSheet.POPUP_DIRECTION_UP; allowedDirection[1] =
     * ActionSheet.POPUP_DIRECTION_LEFT;
     * setAllowedPopupDirection(allowedDirection);
     * 
     * @param allowedDirection
     */
    public void setAllowedPopupDirection(int[] allowedDirection) {
		// Copies at most four entries: extra entries are ignored and missing ones become -1.
		// Example: {UP, LEFT} is stored as {UP, LEFT, -1, -1}.
		int length = mAllowedDirection.length;
		for (int i = 0; i < length; i++) {
			if (i < allowedDirection.length) {
				mAllowedDirection[i] = allowedDirection[i];
			} else {
				mAllowedDirection[i] = -1;
			}
		}
    }
    
    /**
     * Stores the anchor and the frame in fields that calcBiggestArea reads, then measures the free
     * space on each side. Example: frame (0, 0, 1080, 1920) and anchor (100, 400, 300, 480) give
     * th 400, bh 1440, lw 100 and rw 780. Sides are negative when the anchor extends past the
     * frame.
     */
    private Rect calcMaxAvailableArea(View parent, Rect anchorBounds) {
    	mAnchorBounds = anchorBounds;
    	Log.i(TAG, "mAnchorBounds = " + mAnchorBounds);
    	Rect displayFrame = new Rect();
    	if (mConstraintsFrame != null) {
    		displayFrame.set(mConstraintsFrame); 
    	} else {
	    	parent.getWindowVisibleDisplayFrame(displayFrame);
    	}
    	mDisplayFrame = displayFrame;
		Log.i(TAG, "mDisplayFrame = " + mDisplayFrame);
		int th = anchorBounds.top - displayFrame.top;
		int bh = displayFrame.bottom - anchorBounds.bottom;
		int lw = anchorBounds.left - displayFrame.left;
		int rw = displayFrame.right - anchorBounds.right;
		Log.i(TAG, "th = " +  th);
		Log.i(TAG, "bh = " +  bh);
		Log.i(TAG, "lw = " +  lw);
		Log.i(TAG, "rw = " +  rw);
		Rect biggestArea = calcBiggestArea(th, bh, lw, rw);
		Log.i(TAG, "biggestArea = " + biggestArea);
		return biggestArea;
	}
    
    /**
     * Builds one candidate per preference slot, keeping slot order, then picks one and records its
     * direction in mIdealDirection as a side effect.
     */
    private Rect calcBiggestArea(int th, int bh, int lw, int rw) {
		Rect anchorBounds = mAnchorBounds;
    	Rect displayFrame = mDisplayFrame;
    	int length = mAllowedDirection.length;
    	Rect[] rects = new Rect[length];
    	for (int i = 0; i < length; i++) {
    		int direction = mAllowedDirection[i];
    		rects[i] = getBoundsInDirection(direction, anchorBounds, displayFrame, th, bh, lw, rw);
    		Log.i(TAG, "rects[" + i + "] = " + rects[i]);
    	}
    	int suitable = getSuitableRectIndex(rects, mIdealSize);
    	
    	mIdealDirection = mAllowedDirection[suitable];
    	return rects[suitable];
	}

	/**
	 * The first pass returns the earliest candidate that is strictly larger in both dimensions, so
	 * an area exactly equal to the ideal size does not qualify there.
	 */
	private int getSuitableRectIndex(Rect rects[], Size idealSize) {
		int length = rects.length;
		
		int w = idealSize.width();
		int h = idealSize.height();
		// Find suitable
		for (int i = 0; i < length; i++) {
			Rect rc = rects[i];
			if (rc != null && rc.width() > w && rc.height() > h){
				Log.i(TAG, "getSuitableRectIndex - 1 - " + i);
				return i;
			}
		}

		// If there is no suitable
		int error[] = new int[length];
		// Error is the total shortfall, (w - width) + (h - height). A surplus in one dimension can
		// offset a deficit in the other. Example: ideal 600x500 with only {DOWN, UP} allowed and
		// areas of 1080x300 and 1080x400 gives errors of -280 and -380, so UP wins.
		for (int i = 0; i < length; i++) {
			Rect rc = rects[i];
			if (rc != null) {
				error[i] = (w - rc.width()) + (h - rc.height());
			} else {
				// An empty slot never wins.
				error[i] = Integer.MAX_VALUE;
			}
		}

		// Index 0 is the starting candidate; best ends up holding the index with the lowest error.
		int best = 0;
		for (int i = 0; i < length; i++) {
			if (rects[i] != null)
				Log.i(TAG, rects[i].toShortString() + ", error[" + i + "] = " + error[i]);
			// The comparison is strict, so on a tie the earlier preference slot is kept.
			if (error[best] > error[i]) {
				best = i;
			}
		}
		Log.i(TAG, "getSuitableRectIndex - 2 - " + best);
		return best;
	}

	/**
	 * Each candidate spans the whole frame across the other axis: DOWN runs from the anchor bottom
	 * to the frame bottom, UP from the frame top to the anchor top, LEFT from the frame left to
	 * the anchor left, and RIGHT from the anchor right to the frame right. Any other value, such
	 * as -1, gives null.
	 */
	private Rect getBoundsInDirection(int direction, Rect anchorBounds, Rect displayFrame,
			int th, int bh, int lw, int rw) {
		int displayFrameWidth = displayFrame.width();
		int displayFrameHeight = displayFrame.height();
		if (direction == POPUP_DIRECTION_DOWN) {
			return new Rect(displayFrame.left, anchorBounds.bottom, //
					displayFrame.left + displayFrameWidth, anchorBounds.bottom + bh);
		} else if (direction == POPUP_DIRECTION_UP) {
			return new Rect(displayFrame.left, displayFrame.top, //
					displayFrame.left + displayFrameWidth, displayFrame.top + th);
		} else if (direction == POPUP_DIRECTION_LEFT) {
			return new Rect(displayFrame.left, displayFrame.top,  //
					displayFrame.left + lw, displayFrame.top + displayFrameHeight);
		} else if (direction == POPUP_DIRECTION_RIGHT) {
			return new Rect(displayFrame.right - rw, displayFrame.top, //
					displayFrame.right, displayFrame.top + displayFrameHeight);
		}
		return null;
	}
	
    public void dismiss() {
    	dismiss(true);
    }
    
    public void dismissWithoutAnimation() {
    	dismiss(false);
    }
    
    /**
     * Ignored while an out animation is pending, even when animate is false. With no animation to
     * play, the window is torn down at once; otherwise the teardown waits for the animation's end.
     */
    public void dismiss(boolean animate) {
    	if (mDismissing)
    		return;
    	Log.d(TAG, "dismiss : " + this);
    	
    	Animation animation = null;
    	if (animate) {
    		animation = mOutAnimation;
    		if (animation == null && mAnimationEnabled) {
    			animation = getOutAnimation(mIdealDirection);
    		}
    	}
    	
    	if (animation != null) {
    		mDismissing = true;
    		animation.setAnimationListener(mDismissAnimationListener);
    		mContentView.startAnimation(animation);
    	} else {
    		dismissInternal();
    	}
    }
    
    /**
     * Shared by every out animation; the window stays on screen until the animation ends and this
     * listener tears it down.
     */
    Animation.AnimationListener mDismissAnimationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			dismissInternal();
		}
	};
	
	/**
	 * The popup view is detached so the next makeContainer can reuse it, and mContainer is nulled
	 * so that createContainer builds a fresh one. mDismissing is cleared before the listener runs,
	 * so the listener is free to show the sheet again.
	 */
	private void dismissInternal() {
		if (mPopupView != null) {
			ViewGroup parent = (ViewGroup) mPopupView.getParent();
			if (parent != null) {
				parent.removeView(mPopupView);
			}
		}
		mContainer = null;
		Log.d(TAG, "dismissInternal : " + this);
        try {
        	mPopupWindow.update(0, 0);
        } catch (NullPointerException e) {
        	
        }
		mPopupWindow.dismiss();
		mDismissing = false;
		if (mDismissListener!=null) {
			mDismissListener.onDismiss(this);
		}
	}
	
	/**
	 * Window content of the popup; it applies the user's ideal size during measuring and turns the
	 * back key and outside touches into dismissals.
	 */
	private class PopupViewContainer extends FrameLayout {
		public PopupViewContainer(Context context) {
			super(context);
		}

		@Override
		public Parcelable onSaveInstanceState() {
			return super.onSaveInstanceState();
		}
		
		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Only specs that are not EXACTLY are replaced, so measureIdealSize reports
			// mUserIdealSize while the exact clamped size from measureExactlySize still wins.
			if (mUserIdealSize != null) {
				int widthMode = MeasureSpec.getMode(widthMeasureSpec);
				if (widthMode != MeasureSpec.EXACTLY) {
					int w = mUserIdealSize.width();
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
				}
				
				int heightMode = MeasureSpec.getMode(heightMeasureSpec);
				if (heightMode != MeasureSpec.EXACTLY) {
					int h = mUserIdealSize.height();
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
				}
			}
			
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// The custom listener runs first and can consume any key, including back. Otherwise a
			// back press is tracked on a first down with no repeat and dismisses on a tracked,
			// uncancelled up, so a long press alone does not dismiss.
			KeyEvent.DispatcherState state = getKeyDispatcherState();
			if (mOnKeyListener != null) {
                if (mOnKeyListener.onKey(ActionSheet.this, state, event.getKeyCode(), event)) {
                	return true;
        		}
            } 
			
        	if (state != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    state.startTracking(event, this);
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP
                        && state.isTracking(event) && !event.isCanceled()) {
                	ActionSheet.this.dismiss();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            } 
        	return super.dispatchKeyEvent(event);
		}
		  
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Coordinates are relative to the container; a down outside its bounds or an
			// ACTION_OUTSIDE event dismisses, and anything else goes to the normal handling.
			int x = (int) event.getX();
			int y = (int) event.getY();
			if ((event.getAction() == MotionEvent.ACTION_DOWN)
					&& ((x < 0) || (x >= getWidth()) || (y < 0) || (y >= getHeight()))) {
				ActionSheet.this.dismiss();
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				ActionSheet.this.dismiss();
				return true;
			} else {
				return super.onTouchEvent(event);
			}
		}

		@Override
		public void sendAccessibilityEvent(int eventType) {
			// Accessibility events are sent from the root content frame once it exists.
			if (mContentView != null) {
				mContentView.sendAccessibilityEvent(eventType);
			} else {
				super.sendAccessibilityEvent(eventType);
			}
		}
	}

	/**
	 * Uses the same down/up tracking as the container's back handling but for a chosen key, and
	 * dismisses the sheet passed to onKey; for other keys it returns false so the container's own
	 * handling still runs.
	 */
	public class OnKeyDismissListener implements OnKeyListener {
		private final int mKeyCode;
		
		public OnKeyDismissListener(int keyCode) {
			mKeyCode = keyCode;
		}

		@Override
		public boolean onKey(ActionSheet as, DispatcherState state, int keyCode, KeyEvent event) {
			if (state != null && event.getKeyCode() == mKeyCode) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    state.startTracking(event, this);
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP
                        && state.isTracking(event) && !event.isCanceled()) {
                	as.dismiss();
                    return true;
                }
            }
			return false;
		}
	}
	
	/**
	 * Appends names in a fixed order: POPUP_DIRECTION_ALL gives "DownUpLeftRight",
	 * POPUP_DIRECTION_NONE gives an empty string, and -1 has every bit set, so it gives all four
	 * names.
	 */
	public static String directionToString(int direction) {
		StringBuffer sb = new StringBuffer();
		if ((direction & POPUP_DIRECTION_DOWN) == POPUP_DIRECTION_DOWN)
			sb.append("Down");
		if ((direction & POPUP_DIRECTION_UP) == POPUP_DIRECTION_UP)
			sb.append("Up");
		if ((direction & POPUP_DIRECTION_LEFT) == POPUP_DIRECTION_LEFT)
			sb.append("Left");
		if ((direction & POPUP_DIRECTION_RIGHT) == POPUP_DIRECTION_RIGHT)
			sb.append("Right");
		return sb.toString();
	}

	/**
	 * Null before the first show and after each dismiss.
	 */
	PopupViewContainer mContainer;
    /**
     * Builds container → root (shadow) → content frame (border, popup view filling it) plus the
     * arrow. The arrow is added after the content frame, so it draws on top of it.
     */
    private PopupViewContainer makeContainer(Context context) {
    	PopupViewContainer container = new PopupViewContainer(context);
    	
    	FrameLayout root = new FrameLayout(context);
    	Drawable d = mDropShadowDrawable;
    	root.setBackgroundDrawable(d);

    	FrameLayout contentContainer = new FrameLayoutWithoutSizeConstraints(context);
    	d = mContentBorderDrawable; 
    	// Fills mContentPadding, which the arrow clamping in showAroundRect relies on.
    	d.getPadding(mContentPadding);
    	contentContainer.setBackgroundDrawable(d);
    	View popupView = mPopupView;
		// A view can have only one parent, so it is removed from any earlier parent before being
		// added here; a failure is only logged.
		if (popupView.getParent() != null) {
			try {
				ViewGroup parent = (ViewGroup) popupView.getParent();
				parent.removeView(popupView);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		}
		contentContainer.addView(popupView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		root.addView(contentContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		ImageView arrow = new ImageView(context);
		root.addView(arrow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		mArrawView = arrow;
		mContentView = root;
		container.addView(root);
		return container;
    }
    
	/**
	 * Reports a suggested minimum of zero so the border background's own minimum size does not
	 * stop the content frame from shrinking to a clamped size.
	 */
	private class FrameLayoutWithoutSizeConstraints extends FrameLayout {
		public FrameLayoutWithoutSizeConstraints(Context context) {
			super(context);
		}

		@Override
		protected int getSuggestedMinimumWidth() {
			return 0;
		}

		@Override
		protected int getSuggestedMinimumHeight() {
			return 0;
		}
	}

	/**
	 * Returning true consumes the key, which skips the container's back-key handling.
	 */
	public interface OnKeyListener {
		boolean onKey(ActionSheet as, DispatcherState state, int keyCode, KeyEvent event);
	}
	
	/**
	 * Called after the window has been dismissed and mDismissing cleared.
	 */
	public interface OnDismissListener {
		void onDismiss(ActionSheet as);
	}
}
