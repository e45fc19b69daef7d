/*
 * Lays out child views at explicit positions and sizes, and lets the view move or resize itself
 * either at once or animated over time. Each child's top-left corner and size are kept in this
 * class's LayoutParams as x, y, w and h. The animated methods record the start values, start one
 * of two Scrollers and force a redraw. Each draw pass then calls computeScroll, and updateScroller
 * applies the current center or size and redraws again until the Scroller stops, then calls
 * onMoveEnd or onResizeEnd. Every direct move or resize goes through layout(LayoutParams), which
 * adds the parent's padding just as onLayout does for children. A touch-down records the finger's
 * offset from the center so the anchor methods can keep that point under the finger.
 */
package com.syvorio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.syvorio.android.util.reflect.FieldInvoker;
import com.syvorio.android.util.reflect.Reflection;

public class Component extends ViewGroup{
	/**
	 * Bit that forceInvalidate ORs into the view's mPrivateFlags field before invalidating.
	 */
	static final int DRAW_ANIMATION     = 0x00000040;
	/**
	 * Durations in milliseconds handed to Scroller.startScroll for move and resize animations.
	 */
	static final int DEFAULT_MOVING_DURATION = 500;
	static final int DEFAULT_RESIZING_DURATION = 250;
	/**
	 * mScroller animates the center point and mSizeScroller animates width and height; both are
	 * advanced only in updateScroller.
	 */
	Scroller mScroller, mSizeScroller;
	/**
	 * Set when an animation starts and cleared by updateScroller once its Scroller stops, at the
	 * same time as the matching end callback fires.
	 */
	boolean mMoving, mResizing;
	int mMovingDuration, mResizingDuration;
    /**
     * Center point at the start or current frame of a move animation.
     */
    int mCurrentX, mCurrentY;
    int mSizeX, mSizeY;
    /**
     * Offset of the touch point from the view's center; the anchor methods subtract it so that the
     * touched point, not the center, lands on the target.
     */
    int mAnchorOffX, mAnchorOffY;
    boolean mAnchorByTouch;
	
	public Component(Context context) {
        super(context);
        initComponent(context);
    }

	public Component(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }

    public Component(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initComponent(context);
    }
    
    /**
     * Default params are installed first because the position and size methods cast
     * getLayoutParams() to Component.LayoutParams. Their w and h stay at -1 until a Component
     * parent's onMeasure fills them in.
     */
    private void initComponent(Context context){
    	setLayoutParams(generateDefaultLayoutParams());
    	mMovingDuration = DEFAULT_MOVING_DURATION;
    	mResizingDuration = DEFAULT_RESIZING_DURATION;
		mScroller = new Scroller(context);
		mSizeScroller = new Scroller(context);
		mAnchorByTouch = true;
    }
    
    public void addComponent(Component component){
    	addView(component);
    }
    
    public void setAnchorByTouch(boolean value){
    	mAnchorByTouch = value;
    }
	
	// called by android framework, helper advanced animation.
	@Override
	public void computeScroll(){
		super.computeScroll();
		// Advances both animations once per draw pass. updateScroller asks for another redraw
		// while either animation is running, which keeps this method being called.
		updateScroller();
	}
	 
	// add some touch things.
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Only the down event sets the anchor, so a drag keeps the same grab point from start to
        // end.
        if (action == MotionEvent.ACTION_DOWN && mAnchorByTouch) {
        	ViewGroup.LayoutParams vglp = getLayoutParams();
        	if(checkLayoutParams(vglp)){
        		LayoutParams lp = (LayoutParams)vglp;
        		// Offset from this view's own center. For example, w 100 and a touch at x 80 gives
        		// 80 - 50 = 30. If the params are not Component.LayoutParams, the previous offset
        		// is kept.
        		mAnchorOffX = (int)(event.getX() - (lp.w >> 1));
            	mAnchorOffY = (int)(event.getY() - (lp.h >> 1));
        	}
        }
        // The event is still passed to the base class, which decides whether it is consumed.
        return super.onTouchEvent(event);
    }

	/**
	 * Returns whether any frame was applied. Size is applied before position, so a frame that both
	 * resizes and moves ends on the Scroller's center: setSizeByCenter keeps the old center, and
	 * setCenterPosition then recenters using the new width.
	 */
	private boolean updateScroller(){
		boolean invalidate = false;
		
		if(mSizeScroller.computeScrollOffset()){
			mSizeX = mSizeScroller.getCurrX();
			mSizeY = mSizeScroller.getCurrY();
			setSizeByCenter(mSizeX, mSizeY);
			invalidate = true;
		}
		else if(mResizing){
			mResizing = false;
			onResizeEnd();
		}
		
		if(mScroller.computeScrollOffset()){
			mCurrentX = mScroller.getCurrX();
			mCurrentY = mScroller.getCurrY();
			setCenterPosition(mCurrentX, mCurrentY);
			invalidate = true;
		}
		else if(mMoving){
			mMoving = false;
			onMoveEnd();
		}
	
		if(invalidate){
			forceInvalidate();
		}
		return invalidate;
	}
	
	//call back when moving animation finished, you may override this to get notified.
	protected void onMoveEnd(){
		
	}
	
	//call back when resizing animation finished, you may override this to get notified.
	protected void onResizeEnd(){
		
	}
	
	//trick!! to call .invalidate(). we use a field 'mPrivateFlags' to hold this.
	private void forceInvalidate(){
		// use Reflection to access the private field.
		mPrivateFlagsR.set(this, mPrivateFlagsR.get(this) | DRAW_ANIMATION);
		invalidate();
	}
	
	public void abortMoving(){
		// Stops the move where it is. mMoving stays true until the next updateScroller pass, which
		// then calls onMoveEnd.
		mScroller.forceFinished(true);
	}
	
	public void abortResizing(){
		mSizeScroller.forceFinished(true);
	}
	
	public boolean inMoving(){
		return mMoving;
	}
	
	public boolean inResizing(){
		return mResizing;
	}
	
	public void setAnchorOffset(int anchorOffX, int anchorOffY){
    	mAnchorOffX = anchorOffX;
    	mAnchorOffY = anchorOffY;
    }
	
	/**
	 * Overrides View.getX and getY to return the stored layout x and y, relative to the parent's
	 * padded area, not the drawn position including translation.
	 */
	public float getX(){
		LayoutParams lp = (LayoutParams)getLayoutParams();
		return lp.x;
	}
	
	public float getY(){
		LayoutParams lp = (LayoutParams)getLayoutParams();
		return lp.y;
	}
	
	public int getW(){
		LayoutParams lp = (LayoutParams)getLayoutParams();
		return lp.w; 
	}
	
	public int getH(){
		LayoutParams lp = (LayoutParams)getLayoutParams();
		return lp.h;
	}
	
	/**
	 * Integer center that rounds the half-width down. For example, x 10 and w 101 gives 10 + 50 =
	 * 60.
	 */
	public int getCenterX(){
		LayoutParams lp = (LayoutParams)getLayoutParams();
		return lp.x + (lp.w>>1);
	}
	
	public int getCenterY(){
		LayoutParams lp = (LayoutParams)getLayoutParams();
		return lp.y + (lp.h>>1);
	}
	
	/**
	 * Turns the center into a top-left corner using the current width; for example, center 200
	 * with w 101 gives x 150. It lays out and returns true only if the corner changed.
	 */
	public boolean setCenterPosition(int x, int y){
		LayoutParams lp = (LayoutParams)getLayoutParams();
		x -= lp.w >> 1;
		y -= lp.h >> 1;
		if(lp.x != x || lp.y != y){
			lp.x = x;
			lp.y = y;
			layout(lp);
			return true;
		}
		return false;
	}
	
	public boolean setPosition(int x, int y){
		LayoutParams lp = (LayoutParams)getLayoutParams();
		
		if(lp.x != x || lp.y != y){
			lp.x = x;
			lp.y = y;
			layout(lp);
			return true;
		}
		return false;
	}
	
	/**
	 * Applies lp to this view at once instead of waiting for the parent's onLayout, and uses the
	 * same padding offset so both agree.
	 */
	protected final void layout(LayoutParams lp){
		// lp.x and lp.y are relative to the parent's padded content area, as in onLayout.
		int left = lp.x, top = lp.y;
		if(getParent() instanceof View){
			left += ((View) getParent()).getPaddingLeft();
			top += ((View) getParent()).getPaddingTop();
		}
		layout(left, top, left + lp.w, top + lp.h);
	}
	
	/**
	 * Relative move; returns false only when both deltas are zero.
	 */
	public boolean moveBy(int dx, int dy){
		LayoutParams lp = (LayoutParams)getLayoutParams();
		if (dx != 0 || dy != 0) {
			lp.x += dx;
			lp.y += dy;
			layout(lp);
			return true;
		}
		return false;
	}
	
	/**
	 * The target is measured from the current center in the params, not from the target of a
	 * running animation.
	 */
	public void moveByAnimated(int dx, int dy){
		int x = getCenterX() + dx;
		int y = getCenterY() + dy;
		setTargetCenterPositionAnimated(x, y);
	}
	
	/**
	 * Keeps the top-left corner fixed while changing the size.
	 */
	public boolean setSize(int width, int height){
		LayoutParams lp = (LayoutParams)getLayoutParams();
		if(lp.w != width || lp.h != height){
			lp.w = width;
			lp.h = height;
			layout(lp);
			return true;
		}
		return false;
	}
	
	/**
	 * Shifts the corner by half the size change so the center stays put; for example, w 100 to 60
	 * moves x by (100-60)>>1 = 20. The shift rounds toward negative infinity, so an odd change can
	 * move the center by one pixel.
	 */
	public boolean setSizeByCenter(int width, int height){
		LayoutParams lp = (LayoutParams)getLayoutParams();
		if(lp.w != width || lp.h != height){
			lp.x += (lp.w - width) >> 1;
			lp.y += (lp.h - height) >> 1;
			lp.w = width;
			lp.h = height;
			layout(lp);
			return true;
		}
		return false;
	}
	
	/**
	 * Starts the size Scroller from the current w and h; startScroll replaces any resize already
	 * running.
	 */
	public void setTargetSizeAnimated(int w, int h){
		LayoutParams lp = (LayoutParams)getLayoutParams();
	
		mResizing = true;
	
		mSizeScroller.forceFinished(false);
		mSizeX = lp.w;
		mSizeY = lp.h;
	
		int dx = w - mSizeX;
		int dy = h - mSizeY;
	
		// startScroll takes deltas, so the animation ends exactly at (w, h).
		mSizeScroller.startScroll(mSizeX, mSizeY, dx, dy, mResizingDuration);
	
		forceInvalidate();
	}
	
	/**
	 * Cancels any running move and restarts from the center now stored in the params, so a new
	 * target chosen mid-move carries on from the current spot. The interrupted move gets no
	 * onMoveEnd of its own.
	 */
	public void setTargetCenterPositionAnimated(int x, int y){
		mMoving = true;
		
		mScroller.forceFinished(true);
		
		LayoutParams lp = (LayoutParams)getLayoutParams();
		mCurrentX = lp.x + (lp.w>>1);
		mCurrentY = lp.y + (lp.h>>1);
		
		int dx = x - mCurrentX;
		int dy = y - mCurrentY;
		mScroller.startScroll(mCurrentX, mCurrentY, dx, dy, mMovingDuration);
		
		forceInvalidate();
	}
	
	/**
	 * Takes a target top-left corner and converts it to a center using the current width; for
	 * example, x 40 with w 100 targets center 90.
	 */
	public void setTargetPosition(int x, int y){
		LayoutParams lp = (LayoutParams)getLayoutParams();
	
		x += lp.w >> 1;
		y += lp.h >> 1;
	
		setTargetCenterPositionAnimated(x, y);
		
	}
	
	/**
	 * Places the point grabbed at touch-down at (x, y) by moving the center to (x - mAnchorOffX, y
	 * - mAnchorOffY).
	 */
	public boolean setTargetAnchorPosition(int x, int y){
		return setCenterPosition(x - mAnchorOffX, y - mAnchorOffY);
	}
	
	public void setTargetAnchorPositionAnimated(int x, int y){
		setTargetCenterPositionAnimated(x - mAnchorOffX, y - mAnchorOffY);
	}
	
	/**
	 * Sets all four values and lays out only if one of them changed; it returns true whether or
	 * not anything changed.
	 */
	public boolean setBounds(int x, int y, int width, int height){
	        LayoutParams lp = (LayoutParams)getLayoutParams();

	        if(lp.x != x || lp.y != y || lp.w != width || lp.h != height){
	                lp.x = x;
	                lp.y = y;
	                lp.w = width;
	                lp.h = height;
	                layout(lp);
	        }

	        return true;
	}

	//super method, auto calc my size if we have children.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// The measured size is the farthest right and bottom edge among the non-GONE children's
		// stored boxes, plus padding.
		int count = getChildCount();
		int maxHeight = 0;
	    int maxWidth = 0;

	    for (int i = 0; i < count; i++) {
	    	View child = getChildAt(i);
	    	if (child.getVisibility() != GONE) {
	    		measureChild(child, widthMeasureSpec, heightMeasureSpec);
	    		LayoutParams lp = (LayoutParams)child.getLayoutParams();
	    		// A w below zero means not yet resolved, since the constructors set -1. An
	    		// explicit positive width wins; otherwise WRAP_CONTENT or MATCH_PARENT falls back
	    		// to the measured width. Once resolved, w is kept on later passes.
	    		if(lp.w < 0){
	    			if(lp.width > 0){
		    			lp.w = lp.width;
	    			}
	    			else{
	    				lp.w = child.getMeasuredWidth();
	    			}
		    	}
	    		
	    		if(lp.h < 0){
	    			if(lp.height > 0){
						lp.h = lp.height;
					}
					else{
	    				lp.h = child.getMeasuredHeight();
					}
	    		}
	    		
	    		// For example, children at x 10 with w 50 and at x 100 with w 20 give maxWidth 120
	    		// before padding.
	    		int childRight  = lp.x + lp.w;
	    		int childBottom = lp.y + lp.h;
	    		
	    		maxWidth  = Math.max(maxWidth, childRight);
	    		maxHeight = Math.max(maxHeight, childBottom);
	    		
	        }
	    }
		
		// Account for padding too
		maxWidth  += getPaddingLeft() + getPaddingRight();
		maxHeight += getPaddingTop() + getPaddingBottom();

		// Check against our minimum height and width
		maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
		maxWidth  = Math.max(maxWidth, getSuggestedMinimumWidth());
		
		// resolveSize fits the wanted size to the parent's spec: it uses an EXACTLY size as given
		// and caps the result at an AT_MOST limit.
		int measuredW = resolveSize(maxWidth, widthMeasureSpec);
		int measuredH = resolveSize(maxHeight, heightMeasureSpec);
		setMeasuredDimension(measuredW, measuredH);
	}
	
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams(){
		// x and y start at 0 and w and h at -1; the WRAP_CONTENT hints only steer how onMeasure
		// resolves w and h.
		return new LayoutParams(0, 0, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	  
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        final int paddingLeft = getPaddingLeft();
        final int paddingTop  = getPaddingTop();
        
        for (int i = 0; i < count; i++) {
        	View child = getChildAt(i);
        	if (child.getVisibility() != GONE) {
   
        		LayoutParams lp = (LayoutParams)child.getLayoutParams();
   
        		// Children are placed from their own params whatever l, t, r and b are, offset by
        		// padding the same way layout(LayoutParams) does it.
        		int childLeft = paddingLeft + lp.x;
        		int childTop  = paddingTop  + lp.y;
        		int childWidth = lp.w;
        		int childHeight = lp.h;
   
        		child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        	}
        }
    }
	
	@Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }
	
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams lp){
		return lp instanceof LayoutParams;
	}
	
	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// The copy keeps width and height but starts x and y at 0 and leaves w and h unresolved.
		return new LayoutParams(p);
	}
	
    /**
     * x and y are the top-left corner inside the parent's padding; w and h are the laid-out size
     * in pixels, or -1 until onMeasure resolves them.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;
        public int w;
        public int h;

        /**
         * width and height here are only the standard size hints; w and h start at -1 whatever
         * they are.
         */
        public LayoutParams(int x, int y, int width, int height) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.w = -1;
            this.h = -1;
        }

        public LayoutParams(int width, int height) {
            super(width, height);
            this.x = 0;
            this.y = 0;
            this.w = -1;
            this.h = -1;
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            // Leaves x and y at 0; w and h are unresolved, so onMeasure fills them.
            super(c, attrs);
            this.w = -1;
            this.h = -1;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            this.w = -1;
            this.h = -1;
        }

        /**
         * The output shows width, height, x and y, but not w or h.
         */
        public String debug(String output) {
            return output + "AbsoluteContainer.LayoutParams={width=" +
                    sizeToString(width) + ", height=" + sizeToString(height) +
                    " x=" + x + " y=" + y + "}";
        }

        /**
         * Prints the two special size constants by name and any other size as its number.
         */
        protected static String sizeToString(int size) {
            if (size == WRAP_CONTENT) {
                return "wrap-content";
            }
            if (size == MATCH_PARENT) {
                return "match-parent";
            }
            return String.valueOf(size);
        }
    }
    
	// hold the Reflection field, looked up by its name.
	static FieldInvoker<Integer> mPrivateFlagsR;
	static{
		// Runs once when the class loads, so every Component shares this one field accessor.
		mPrivateFlagsR = Reflection.field("mPrivateFlags").ofType(int.class).inClass(Component.class);
	}
}
