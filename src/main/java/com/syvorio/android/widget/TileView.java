/*
 * Shows up to three adapter items as rounded tiles, one large and two small, arranged by the
 * display's orientation, and shifts them by one adapter position on a five-second timer. initItems
 * measures the first adapter view, and ItemManager snapshots each shown view into its own
 * horizontal slot of one shared bitmap. generateParameters then turns each tile's corners and slot
 * into a 20-point outline whose texture coordinates point into that bitmap, and dispatchDraw draws
 * the three outlines through a BitmapShader over it. AnimationThread shifts and regenerates under
 * this view's lock, while adapter changes and taps go through mHandler on the thread that built
 * the view. The temp geometry is copied to the final arrays, and read by dispatchDraw, under the
 * mObserver lock.
 */
package com.syvorio.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Canvas.VertexMode;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class TileView extends ViewGroup {
	private final String TAG = "TileView";
	/**
	 * Landscape layout. Each row gives one tile's corners in the order top-left, bottom-left,
	 * bottom-right, top-right, as fractions of the view's width and height. Tile 0 fills the left
	 * two-thirds, and tiles 1 and 2 split the right third into top and bottom halves.
	 */
	private final Point2D [][] landTiles = {
		{new Point2D(0f, 0f),		new Point2D(0f, 1.0f),		new Point2D(2f/3, 1f),		new Point2D(2f/3, 0f)},
		{new Point2D(2f/3, 0f),		new Point2D(2f/3, 0.5f),	new Point2D(1f, 0.5f),		new Point2D(1f, 0f)},
		{new Point2D(2f/3, 0.5f),	new Point2D(2f/3, 1f),		new Point2D(1f, 1f),		new Point2D(1f, 0.5f)}
	};
	/**
	 * Portrait layout in the same corner order: tile 0 fills the top two-thirds, tile 1 the
	 * bottom-right half of the rest and tile 2 the bottom-left half.
	 */
	private final Point2D [][] portTiles = {
		{new Point2D(0f, 0f),		new Point2D(0f, 2f/3),		new Point2D(1f, 2f/3),		new Point2D(1f, 0f)},
		{new Point2D(0.5f, 2f/3),	new Point2D(0.5f, 1f),		new Point2D(1f, 1f),		new Point2D(1f, 2f/3)},
		{new Point2D(0f, 2f/3),		new Point2D(0f, 1f),		new Point2D(0.5f, 1f),		new Point2D(0.5f, 2f/3)}	
	};
	/**
	 * generateParameters insets a tile edge by sidePadding where it faces another tile and by
	 * cornerRadius where it meets the view's border; cornerRadius is also the radius of the corner
	 * arcs.
	 */
	private final float sidePadding = 5f;
	private final float cornerRadius = 10f;
	
	private boolean clickPeformed = false;
	/**
	 * The adapter position that MSG_PERFORM_CLICK reports to the listener, set by onSingleTapUp.
	 */
	private int itemClicked = 0;
	/**
	 * Number of slots in the shared bitmap; -1 until setBufferSize, then raised by initItems to
	 * the adapter count and capped so the bitmap stays at most 4096 pixels wide.
	 */
	private int mBufferSize = -1;
	private int mWidth;
	private int mHeight;
	/**
	 * Stays 0 until the first successful initItems, which keeps dispatchDraw from drawing.
	 */
	private int mTotalVerts = 0;
	/**
	 * Measured size of adapter position 0, used for the 4096-pixel cap on the buffer.
	 */
	private int mViewWidth;
	private int mViewHeight;
	/**
	 * Number of tiles on screen: 3 unless the buffer holds fewer than 3 slots and fewer slots than
	 * the adapter has items.
	 */
	private int mItemCount;
	private int mViewCount;
	private Context mContext;
	private BaseAdapter mAdapter = null;
	private TileViewObserver mObserver = new TileViewObserver();
	private Bitmap mBitmapCache;
	private Shader mMainShader;
	private Paint mMainPaint;
	private ItemManager mItemManager;
	private AnimationThread mAniThread;
	private GestureDetector mGestureDetector;
	private TouchManager mTouchManager;
	private TileView mLayout;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	/**
	 * Sixteen offsets, four per tile corner in corner order, each on a quarter circle of radius
	 * cornerRadius centred one radius inward from that corner's vertex point; filled by init.
	 */
	private Point2D [] roundedRectangle = new Point2D[16];
	
	/**
	 * generateParameters writes the temp arrays, and the final arrays are the copy dispatchDraw
	 * reads; only the first two columns of each vertex row are ever written.
	 */
	private float[][] temptexpoint;
	private float[][] tempvertex;
	private float[][] tempfinaltexpoint;
	private float[][] tempfinalvertex;
	private volatile boolean isLandMode;
	private volatile boolean itemsInitialized = false;
	private final boolean fadeinFadeout = true;
	private final int MSG_ITEM_CHANGED = 2;
	private final int MSG_ITEM_INVALIDATED = 3;
	private final int MSG_ANIMATION_FINISHED = 4;
	private final int MSG_PERFORM_CLICK = 5;

	private float[] texpoint2D;
	private float[] vertex2D;
	/**
	 * Created in a field initializer, so it handles messages on the looper of the thread that
	 * constructs the view; observer events and clicks reach the view here.
	 */
	private Handler mHandler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ITEM_CHANGED:
				// Cleared before the rebuild so that, if initItems fails, the animation step and
				// onTouchEvent skip until a later rebuild succeeds.
				itemsInitialized = false;
				if (initItems()) {
					generateParameters();
					mLayout.postInvalidate(); // update the whole layout
					startAnimationThread();
				}
				break;
			case MSG_ITEM_INVALIDATED:
				mLayout.postInvalidate();
				break;
			case MSG_ANIMATION_FINISHED:
				// A pending click is re-sent 300 ms later, replacing any click message still
				// queued.
				if(clickPeformed) {
					clickPeformed = false;
					mHandler.removeMessages(MSG_PERFORM_CLICK);
					mHandler.sendEmptyMessageDelayed(MSG_PERFORM_CLICK, 300);
				}
				break;
			case MSG_PERFORM_CLICK:
				if(mOnItemClickListener != null) {
					// Only the position carries meaning: parent and view are passed as null and
					// the id as 0.
					mOnItemClickListener.onItemClick(null, null, itemClicked, 0);
				}
				break;
			}
		}
	};
	
	public TileView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	
	public TileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	
	public TileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		// Starts at 3π/2, straight up in screen coordinates, and turns by π/8 per point. For i = 0
		// the offset is (10, 0), and for i = 1 it is about (6.17, 0.76).
		float angle = 3 / 2f * (float) Math.PI;
		for (int i = 0; i < 16; i++) {
			// The ±1 terms put the arc centre right and below (i < 4), right and above, left and
			// above, then left and below, matching corners 0 to 3.
			if(i < 4) {
				roundedRectangle[i] = new Point2D((1 + FloatMath.cos(angle)) * cornerRadius, (1 + FloatMath.sin(angle)) * cornerRadius);
			}
			else if(i < 8) {
				roundedRectangle[i] = new Point2D((1 + FloatMath.cos(angle)) * cornerRadius, (-1 + FloatMath.sin(angle)) * cornerRadius);
			}
			else if(i < 12) {
				roundedRectangle[i] = new Point2D((-1 + FloatMath.cos(angle)) * cornerRadius, (-1 + FloatMath.sin(angle)) * cornerRadius);
			}
			else {
				roundedRectangle[i] = new Point2D((-1 + FloatMath.cos(angle)) * cornerRadius, (1 + FloatMath.sin(angle)) * cornerRadius);
			}
			angle -= (float)(Math.PI / 8);
		}
		
		mLayout = this;
		// The gesture detector passes single taps to TouchManager, which hit-tests the tiles.
		mTouchManager = new TouchManager(this);
		mGestureDetector = new GestureDetector(mTouchManager);
		mMainPaint = new Paint();
	}
	
	/**
	 * These three are not View callbacks, so they run only when the host calls them; onResume
	 * restarts or wakes the animation thread.
	 */
	public void onResume() {
		startAnimationThread();
	}
	
	public void onPause() {
		stopAnimationThread();
	}
	
	/**
	 * Recycles the item bitmaps and then the shared bitmap; the paint's shader still refers to
	 * that bitmap, so the view is not meant to be drawn afterwards.
	 */
	public void onDestroy() {
		if(mItemManager != null) {
			mItemManager.removeAllItems();
		}
		if(mBitmapCache != null && !mBitmapCache.isRecycled()) {
			mBitmapCache.recycle();
		}
		System.gc();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Marks the items stale and stops the timer, so the onLayout that follows a size change
		// rebuilds everything at the new size.
		itemsInitialized = false;
		stopAnimationThread();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the size is recorded; the adapter views are never added as children, so there is
		// nothing to lay out.
		mWidth = r - l;
		mHeight = b - t;
		
		// Rebuilds only while the items are stale: after construction, a size change or a failed
		// attempt. A false result leaves them stale, so the next layout pass tries again.
		if (!itemsInitialized && initItems()) {
			generateParameters();
			postInvalidate(); // update the whole layout
			startAnimationThread();
		}
	}
	
	/**
	 * Builds all item state from scratch. It returns false when the size, the first adapter view,
	 * the count or the buffer size is not usable yet. On success the old bitmap and items are
	 * released, a new ItemManager snapshots the first mItemCount positions, and the geometry
	 * arrays are sized for 60 points.
	 */
	private synchronized boolean initItems() {
		View view = null;
		ViewGroup.LayoutParams tmplp = null;
		int tmpW;
		int tmpH;
		
		// Fall back to the layout params when the size is not known yet
		if(mWidth == 0 || mHeight == 0) {
			tmplp = getLayoutParams();
			
			tmpW = tmplp.width;
			tmpH = tmplp.height;
			
			if(mWidth == 0) {
				if(tmpW == 0) {
					// Try again
					return false;
				} else {
					mWidth = tmpW;
				}
			}
			
			if(mHeight == 0) {
				if(tmpH == 0) {
					// Try again
					return false;
				} else {
					mHeight = tmpH;
				}
			}
		}
		
		// Adjust item size
		try {
			// Any exception from the adapter, or a null view, aborts the attempt so that a later
			// layout or data change retries it.
			view = mAdapter.getView(0, null, this);
			tmplp = view.getLayoutParams();
		} catch(Exception e) {
			itemsInitialized = false;
			return false;
		}
		// A size other than exact pixels is measured against this view, as for a child.
		if(tmplp == null) {
			tmplp = generateDefaultLayoutParams();
		}
		// Against an exact parent spec, a MATCH_PARENT width becomes EXACTLY mWidth, WRAP_CONTENT
		// becomes AT_MOST mWidth, and a pixel width stays EXACTLY that many pixels; the default
		// params are WRAP_CONTENT both ways.
		view.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY), 0, tmplp.width),
				getChildMeasureSpec(MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY), 0, tmplp.height));
		mViewWidth = view.getMeasuredWidth();
		mViewHeight = view.getMeasuredHeight();
		view.layout(0, 0, mViewWidth, mViewHeight);

		//Check screen orientation
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Orientation comes from the whole display, not from this view's own size.
		isLandMode = display.getHeight() < display.getWidth();
		mViewCount = mAdapter.getCount();
		if(mViewCount < 0) {
			// Can't count properly
			return false;
		}
		mItemCount = 3;
		
		//Adjust buffersize
		if(mBufferSize < mViewCount) {
			mBufferSize = mViewCount;
		}
		if(mBufferSize * mViewWidth > 4096) {
			mBufferSize = 4096 / mViewWidth;
		}
		if(mBufferSize <= 0) {
			return false;
		}
		// Example: a buffer of 2 with 5 adapter items shows 2 tiles, while a buffer of 2 with 2
		// items still shows 3.
		if(mBufferSize < mItemCount && mBufferSize < mViewCount) {
			mItemCount = mBufferSize;
		}
		
		// Releasing the old bitmap first makes the ItemManager constructor allocate a new one
		// sized for the new buffer and item size.
		if(mBitmapCache != null && !mBitmapCache.isRecycled()) {
			mBitmapCache.recycle();
		}
		if(mItemManager != null) {
			mItemManager.removeAllItems();
		}
		
		// Initialize items and put them into bitmap
		mItemManager = new ItemManager(mBufferSize, mViewWidth, mViewHeight, this);
		// 3 tiles, 4 corners each, 5 points per corner
		mTotalVerts = 60;
		temptexpoint = new float[mTotalVerts][2];
		tempvertex = new float[mTotalVerts][3];
		
		tempfinaltexpoint = new float[mTotalVerts][2];
		tempfinalvertex = new float[mTotalVerts][3];
		
		texpoint2D = new float[mTotalVerts*2];
		vertex2D = new float[mTotalVerts*2];
		// The view already measured for position 0 becomes tile 0, instead of asking the adapter
		// again.
		mItemManager.addView(view, 0, 0);
		int endIndex = 0;
		if(mItemCount > 0 && mItemCount < 3) {
			endIndex = mItemCount;
		}
		else if(mItemCount >= 3) {
			endIndex = 3;
		}
		// Positions wrap with the adapter count. With 2 items the tiles show positions 0, 1, 0,
		// and the last tile shares position 0's slot in the bitmap.
		for(int i = 1, index = 1 % mViewCount; i < endIndex; i++, index = (index + 1) % mViewCount) {
			mItemManager.addView(null, index, i);
		}
				
		itemsInitialized = true;
		return true;
	}
	
	/**
	 * Shifts the tiles by exactly one adapter position, whatever the size of offset. For a
	 * negative offset, each tile takes over the view, position and bitmap slot of the tile after
	 * it, and the last tile loads the next position. A positive offset does the reverse, and zero
	 * does nothing. Indices [0, 1, 2] with 5 items become [1, 2, 3] for -1 and [4, 0, 1] for +1.
	 */
	private void offsetItems(int offset) {
		if(offset < 0) {
			offset = -1;
			int splitIndex = mItemCount + offset;
			ItemView currentItem;
			int currentIndex;
			ItemView tempItem;
			// With one tile there is nothing to pass along: its view and slot are released and the
			// neighbouring position is loaded in place.
			if(splitIndex == 0) {
				currentItem = mItemManager.getItemView(splitIndex);
				currentIndex = (currentItem.index - offset + mViewCount) % mViewCount;
				mItemManager.recycleView(currentItem);
				mItemManager.addView(null, currentIndex, splitIndex);
			}
			else {
				// Ascending order matters: tile i reads tile i + 1 before that tile changes, and
				// the last tile, read unchanged, yields the new position for addView. Only tile
				// 0's view and slot go to the recycle bins, since its content leaves the screen.
				for(int i = 0; i < mItemCount; i++) {
					currentItem = mItemManager.getItemView(i);
					currentIndex = (currentItem.index - offset + mViewCount) % mViewCount;
					if(i < splitIndex) {
						if(i < -offset) {
							mItemManager.recycleView(currentItem);
						}
						currentItem.index = currentIndex;
						tempItem = mItemManager.getItemView(i - offset);
						currentItem.view = tempItem.view;
						currentItem.copyTexturePoints(tempItem);
					}
					else {
						mItemManager.addView(null, currentIndex, i);
					}
				}
			}
		}
		else if(offset > 0) {
			offset = 1;
			int splitIndex = mItemCount - offset;
			ItemView currentItem;
			int currentIndex;
			ItemView tempItem;
			if(splitIndex == 0) {
				currentItem = mItemManager.getItemView(splitIndex);
				currentIndex = (currentItem.index - offset + mViewCount) % mViewCount;
				mItemManager.recycleView(currentItem);
				mItemManager.addView(null, currentIndex, splitIndex);
			}
			else {
				// Descending order, for the same reason: each tile reads the one before it while
				// that one is still unchanged. Here the last tile's view and slot are the ones
				// released.
				for(int i = mItemCount - 1; i >= 0; i--) {
					currentItem = mItemManager.getItemView(i);
					currentIndex = (currentItem.index - offset + mViewCount) % mViewCount;
					if(i >= offset) {
						if(i >= splitIndex) {
							mItemManager.recycleView(currentItem);
						}
						currentItem.index = currentIndex;
						tempItem = mItemManager.getItemView(i - offset);
						currentItem.view = tempItem.view;
						currentItem.copyTexturePoints(tempItem);
					}
					else {
						mItemManager.addView(null, currentIndex, i);
					}
				}
			}
		}
	}
	
	/**
	 * Recomputes all tile geometry from the current items, size and orientation; tile i always
	 * takes layout shape i, so after a shift the same shapes show new content. Corners are visited
	 * top-left, bottom-left, bottom-right, top-right, five points each, tracing the rounded
	 * outline for a triangle fan.
	 */
	private synchronized void generateParameters() {
		if (!itemsInitialized) {
			return;
		}
		int n = 0;
		ItemView item;
		for (int i = 0; i < mItemCount; i++) {
			item = mItemManager.getItemView(i);
			if(isLandMode) {
				switch(i) {
				case 0:
					// Example in landscape with an 800 × 480 view: tile 0 spans x 10 to about
					// 528.3 and y 10 to 470, the right edge using sidePadding because it faces
					// tiles 1 and 2.
					item.setVertexPoint(0, landTiles[i][0].x * mWidth + cornerRadius, landTiles[i][0].y * mHeight + cornerRadius);
					item.setVertexPoint(1, landTiles[i][1].x * mWidth + cornerRadius, landTiles[i][1].y * mHeight - cornerRadius);
					item.setVertexPoint(2, landTiles[i][2].x * mWidth - sidePadding, landTiles[i][2].y * mHeight - cornerRadius);
					item.setVertexPoint(3, landTiles[i][3].x * mWidth - sidePadding, landTiles[i][3].y * mHeight + cornerRadius);
					break;
				case 1:
					item.setVertexPoint(0, landTiles[i][0].x * mWidth + sidePadding, landTiles[i][0].y * mHeight + cornerRadius);
					item.setVertexPoint(1, landTiles[i][1].x * mWidth + sidePadding, landTiles[i][1].y * mHeight - sidePadding);
					item.setVertexPoint(2, landTiles[i][2].x * mWidth - cornerRadius, landTiles[i][2].y * mHeight - sidePadding);
					item.setVertexPoint(3, landTiles[i][3].x * mWidth - cornerRadius, landTiles[i][3].y * mHeight + cornerRadius);
					break;
				case 2:
					item.setVertexPoint(0, landTiles[i][0].x * mWidth + sidePadding, landTiles[i][0].y * mHeight + sidePadding);
					item.setVertexPoint(1, landTiles[i][1].x * mWidth + sidePadding, landTiles[i][1].y * mHeight - cornerRadius);
					item.setVertexPoint(2, landTiles[i][2].x * mWidth - cornerRadius, landTiles[i][2].y * mHeight - cornerRadius);
					item.setVertexPoint(3, landTiles[i][3].x * mWidth - cornerRadius, landTiles[i][3].y * mHeight + sidePadding);
					break;
				}
			}
			else {
				switch(i) {
				case 0:
					item.setVertexPoint(0, portTiles[i][0].x * mWidth + cornerRadius, portTiles[i][0].y * mHeight + cornerRadius);
					item.setVertexPoint(1, portTiles[i][1].x * mWidth + cornerRadius, portTiles[i][1].y * mHeight - sidePadding);
					item.setVertexPoint(2, portTiles[i][2].x * mWidth - cornerRadius, portTiles[i][2].y * mHeight - sidePadding);
					item.setVertexPoint(3, portTiles[i][3].x * mWidth - cornerRadius, portTiles[i][3].y * mHeight + cornerRadius);
					break;
				case 1:
					item.setVertexPoint(0, portTiles[i][0].x * mWidth + sidePadding, portTiles[i][0].y * mHeight + sidePadding);
					item.setVertexPoint(1, portTiles[i][1].x * mWidth + sidePadding, portTiles[i][1].y * mHeight - cornerRadius);
					item.setVertexPoint(2, portTiles[i][2].x * mWidth - cornerRadius, portTiles[i][2].y * mHeight - cornerRadius);
					item.setVertexPoint(3, portTiles[i][3].x * mWidth - cornerRadius, portTiles[i][3].y * mHeight + sidePadding);
					break;
				case 2:
					item.setVertexPoint(0, portTiles[i][0].x * mWidth + cornerRadius, portTiles[i][0].y * mHeight + sidePadding);
					item.setVertexPoint(1, portTiles[i][1].x * mWidth + cornerRadius, portTiles[i][1].y * mHeight - cornerRadius);
					item.setVertexPoint(2, portTiles[i][2].x * mWidth - sidePadding, portTiles[i][2].y * mHeight - cornerRadius);
					item.setVertexPoint(3, portTiles[i][3].x * mWidth - sidePadding, portTiles[i][3].y * mHeight + sidePadding);
					break;
				}
			}
//Calculate the texture coordinates for corners according to vertices
			float coefficientW = (item.getTexturePoint(3).x - item.getTexturePoint(0).x) / (item.getVertexPoint(3).x - item.getVertexPoint(0).x);
			// Bitmap pixels per screen pixel across and down, from slot size over tile size.
			// Example: a 300-pixel slot on a 600-pixel-wide tile gives 0.5, so each corner offset
			// moves half as far in the bitmap.
			float coefficientH = (item.getTexturePoint(1).y - item.getTexturePoint(0).y) / (item.getVertexPoint(1).y - item.getVertexPoint(0).y);
			for(int j = 0; j < 4; j++) {
//Add the rounded rectangle vertices of this corner
				int m = 0;
				for(int k = 0; k < 4; k++) {
					m = j * 4 + k;
					// The texture point moves by the same offset scaled into bitmap pixels, so
					// each outline point samples the matching spot of the snapshot.
					setPoint(n++, 
							item.getTexturePoint(j).x + roundedRectangle[m].x * coefficientW, item.getTexturePoint(j).y + roundedRectangle[m].y * coefficientH, 
							item.getVertexPoint(j).x + roundedRectangle[m].x, item.getVertexPoint(j).y + roundedRectangle[m].y, 1);
				}
				// The loop leaves m at 4j + 3, so this gives 4j + 12 mod 16. For corner 0 that is
				// offset 12, (0, 10), exactly where corner 0's arc ends at angle π, so the fifth
				// point closes the quarter circle.
				m = (m + 9) % 16;
				setPoint(n++, 
						item.getTexturePoint(j).x + roundedRectangle[m].x * coefficientW, item.getTexturePoint(j).y + roundedRectangle[m].y * coefficientH, 
						item.getVertexPoint(j).x + roundedRectangle[m].x, item.getVertexPoint(j).y + roundedRectangle[m].y, 1);
			}
		}
		// The whole set is published at once under the lock dispatchDraw takes, so a frame never
		// mixes points from two passes.
		synchronized(mObserver) {
			for(int i = 0; i < mTotalVerts; i++) {
				System.arraycopy(temptexpoint[i], 0, tempfinaltexpoint[i], 0, 2);
				System.arraycopy(tempvertex[i], 0, tempfinalvertex[i], 0, 3);
			}
		}
	}
		
	/**
	 * Stores one outline point at index n of the temp arrays; n runs from 0 to 59, 20 per tile.
	 */
	private void setPoint(int n, float texturePointX, float texturePointY, float vertexPointX, float vertexPointY, float alpha) {
		temptexpoint[n][0] = texturePointX;
		temptexpoint[n][1] = texturePointY;
		tempvertex[n][0] = vertexPointX;
		tempvertex[n][1] = vertexPointY;
	}
	
	private void setPoint(int n, Point2D texturePoint, Point2D vertexPoint, float alpha) {
		temptexpoint[n][0] = texturePoint.x;
		temptexpoint[n][1] = texturePoint.y;
		tempvertex[n][0] = vertexPoint.x;
		tempvertex[n][1] = vertexPoint.y;
	}

// **********************
// Public Items & methods
// **********************
	private class TileViewObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			super.onChanged();
			// Dropping any queued message first folds a burst of change notifications into one
			// rebuild on the handler thread.
			mHandler.removeMessages(MSG_ITEM_CHANGED);
			mHandler.sendEmptyMessage(MSG_ITEM_CHANGED);
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			mHandler.removeMessages(MSG_ITEM_INVALIDATED);
			mHandler.sendEmptyMessage(MSG_ITEM_INVALIDATED);
		}
	}
	
	/**
	 * Only swaps the observer. If the items are already built, the new adapter is used after its
	 * next change notification or a size change.
	 */
	public void setAdapter(BaseAdapter adapter) {
		if(mAdapter != null && mObserver != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
	}
	
	/**
	 * Read at the next initItems, which may raise it to the adapter count or lower it to fit 4096
	 * pixels.
	 */
	public void setBufferSize(int size) {
		mBufferSize = size;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Nothing to draw before the first successful initItems.
		if(mTotalVerts == 0) {
			return;
		}
		synchronized(mObserver) {
			for(int i = 0; i < mTotalVerts; i++) {
				texpoint2D[i*2] =  tempfinaltexpoint[i][0];
				texpoint2D[i*2 + 1] = tempfinaltexpoint[i][1];
				vertex2D[i*2] = tempfinalvertex[i][0];
				vertex2D[i*2+1] = tempfinalvertex[i][1];
			}
		}
		// Here the vertex count counts floats, so 40 means 20 points, one tile, and offsets 0, 40
		// and 80 select tiles 0, 1 and 2. Texture coordinates are bitmap pixels, mapped through
		// mMainPaint's shader.
		canvas.drawVertices(VertexMode.TRIANGLE_FAN, 40, vertex2D, 0, texpoint2D, 0, null, 0, null, 0, 0, mMainPaint);
		canvas.drawVertices(VertexMode.TRIANGLE_FAN, 40, vertex2D, 40, texpoint2D, 40, null, 0, null, 0, 0, mMainPaint);
		canvas.drawVertices(VertexMode.TRIANGLE_FAN, 40, vertex2D, 80, texpoint2D, 80, null, 0, null, 0, 0, mMainPaint);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

// ********************
// Private Items & methods
// ********************
	
	private class TouchManager implements OnGestureListener {
		private TileView parentView;
		
		public TouchManager(TileView view) {
			parentView = view;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		/**
		 * Hit-tests each tile against the box between its top-left and bottom-right vertex points,
		 * borders excluded, and reports the first hit tile's adapter position. Taps in the gaps
		 * are consumed without a click.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Point2D lefttop;
			Point2D rightbottom;
			ItemView item;
			float x = e.getX();
			float y = e.getY();
			int i;
			for(i = 0; i < mItemCount; i++) {
				item = mItemManager.getItemView(i);
				lefttop = item.getVertexPoint(0);
				rightbottom = item.getVertexPoint(2);
				if(x > lefttop.x && x < rightbottom.x &&
						y > lefttop.y && y < rightbottom.y) {
					break;
				}
			}
			if(i < mItemCount) {
				itemClicked = mItemManager.getItemView(i).index;
				mHandler.removeMessages(MSG_PERFORM_CLICK);
				mHandler.sendEmptyMessage(MSG_PERFORM_CLICK);
			}
			return true;
		}
	}
	
	/**
	 * Sets the quit flag and wakes a thread that is waiting for animation; a thread in its
	 * five-second sleep ends after the sleep and skips its step.
	 */
	private void stopAnimationThread() {
		if(mAniThread != null && mAniThread.getState() != Thread.State.TERMINATED) {
			synchronized (mAniThread) {
				mAniThread.quit();
				mAniThread.notify();
			}
		}
	}
	
	/**
	 * A live thread, even one told to quit but still sleeping, is reused, because setAnimating
	 * also clears the quit flag; otherwise a new thread is started.
	 */
	private void startAnimationThread() {
		if(mAniThread != null && mAniThread.getState() != Thread.State.TERMINATED) {
			synchronized (mAniThread) {
				mAniThread.setAnimating();
				mAniThread.notify();
			}
		}
		else {
			mAniThread = new AnimationThread("TileView Animation Timer");
			mAniThread.setAnimating();
			mAniThread.start();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Until the items exist, touches are left to other views; afterwards every event is
		// consumed and passed to the gesture detector.
		if(!itemsInitialized) {
			return false;
		}
		mGestureDetector.onTouchEvent(event);
		return true;
	}
	
	/**
	 * Mutable point; ItemView keeps the same instances and only changes their values.
	 */
	private class Point2D {
		private float x;
		private float y;
		
		public Point2D(float x, float y) {
			this.x = x;
			this.y = y;
		}
		
		public void set(float x, float y) {
			this.x = x;
			this.y = y;
		}
		
		public void set(Point2D point) {
			this.x = point.x;
			this.y = point.y;
		}
	}
	
	/**
	 * One tile: the adapter position it shows, the view behind its snapshot, four screen corners
	 * and four bitmap-slot corners, both in the order top-left, bottom-left, bottom-right,
	 * top-right. Corner numbers outside 0 to 3 give null or are ignored.
	 */
	private class ItemView {
		private View view;
		private ArrayList<Point2D> vertexPoints;
		private ArrayList<Point2D> texturePoints;
		private int index;
		
		public ItemView() {
			index = 0;
			vertexPoints = new ArrayList<Point2D>(4);
			texturePoints = new ArrayList<Point2D>(4);
			
			for(int i = 0; i < 4; i++) {
				vertexPoints.add(new Point2D(0, 0));
				texturePoints.add(new Point2D(0, 0));
			}
		}
		
		public Point2D getVertexPoint(int n) {
			if(n < 0 || n > 3) {
				return null;
			}
			return vertexPoints.get(n);
		}
		
		public void setVertexPoint(int n, float x, float y) {
			if(n < 0 || n > 3) {
				return;
			}
			vertexPoints.get(n).set(x, y);
		}
		
		public Point2D getTexturePoint(int n) {
			if(n < 0 || n > 3) {
				return null;
			}
			return texturePoints.get(n);
		}
		
		public void setTexturePoint(int n, float x, float y) {
			if(n < 0 || n > 3) {
				return;
			}
			texturePoints.get(n).set(x, y);
		}
		
		/**
		 * Copies coordinates rather than sharing Point2D objects, so later changes to one tile
		 * leave the other alone.
		 */
		public void copyTexturePoints(ItemView tempItem) {
			for(int n = 0; n < 4; n++) {
				texturePoints.get(n).set(tempItem.getTexturePoint(n));
			}
		}
	}
	
	/**
	 * Allocates slots in the shared bitmap. textureMap maps an adapter position to its slot,
	 * revertTextureMap maps a slot's left edge back to its position, and released slots and views
	 * wait in the two queues. Slots are handed out left to right up to mBufferSize, then reused
	 * from textureRecycleBin.
	 */
	private class ItemManager {
		private ArrayList<ItemView> mItemViews;
		private Queue<View> viewRecycleBin = new LinkedList<View>();
		private Queue<Integer> textureRecycleBin = new LinkedList<Integer>();
		private HashMap<Integer, Rect> textureMap = new HashMap<Integer, Rect>();
		private HashMap<Integer, Integer> revertTextureMap = new HashMap<Integer, Integer>();
		private TileView mParentView;
		private int tail = 0;
		private int mBitmapCacheWidth;
		private int mBitmapCacheHeight;
		private float mViewWidth;
		private float mViewHeight;
		private Canvas mCacheCanvas;
		private Rect mClearRect;
		
		/**
		 * An item taller than the view is scaled to the view's height, keeping its aspect ratio. A
		 * 400 × 600 item in a 480-pixel-high view becomes 320 × 480, and a buffer of 6 then gives
		 * a 1920 × 480 bitmap.
		 */
		public ItemManager(int bufferSize, int width, int height, TileView parent) {
			mParentView = parent;
			
			if(parent.mHeight < height) {
				mViewWidth = (float) width * parent.mHeight / height;
				mViewHeight = parent.mHeight;
			}
			else {
				mViewWidth = width;
				mViewHeight = height;
			}
			
			mClearRect = new Rect();
			mBitmapCacheWidth = (int) (bufferSize * mViewWidth);
			mBitmapCacheHeight = (int) mViewHeight;
			if(mBitmapCache == null || mBitmapCache.isRecycled()) {
				mBitmapCache = Bitmap.createBitmap(mBitmapCacheWidth, mBitmapCacheHeight, Config.ARGB_8888);
			}
			mCacheCanvas = new Canvas(mBitmapCache);
			mMainShader = new BitmapShader(mBitmapCache, TileMode.CLAMP, TileMode.CLAMP);
			mMainPaint.setShader(mMainShader);
			mMainPaint.setFilterBitmap(true);
			mItemViews = new ArrayList<ItemView>(bufferSize);
		}
		
		/**
		 * Puts the view for adapter position index at tile arrayIndex, asking the adapter when
		 * view is null. The slot is the one already mapped to that position, a fresh one, or a
		 * released one taken from its previous position. Only a fresh or reused slot gets a new
		 * snapshot.
		 */
		public void addView(View view, int index, int arrayIndex) {
			Rect itemTextureRect;
			ItemView itemView = null;
			boolean needBuildSnapshot = false;
			float textureleft, textureright, texturebottom;
			
			synchronized(mItemViews) {
				try {
					// Removing and re-adding keeps the list length fixed. On the initial fill,
					// arrayIndex equals the size, so remove throws and a new ItemView is appended.
					itemView = mItemViews.remove(arrayIndex);
				} catch (IndexOutOfBoundsException e) {
					itemView = null;
				}
				if(itemView == null) {
					itemView = new ItemView();
				}
				
				if(view == null) {
					// A view released by recycleView, or null when the bin is empty, is offered to
					// the adapter as convertView.
					View recycledView = viewRecycleBin.poll();
					View tempView = mAdapter.getView(index, recycledView, mParentView);
					if(tempView != null) {
						tempView.layout(0, 0, (int)mViewWidth, (int)mViewHeight);
					}
					itemView.view = tempView;
				}
				else {
					view.layout(0, 0, (int)mViewWidth, (int)mViewHeight);
					itemView.view = view;
				}
				
				//Try to get space for the item
				itemTextureRect = textureMap.get(index);
				// Fresh slots go left to right; with 320-pixel items, slot 2 covers x 640 to 960.
				if(itemTextureRect == null && tail < mBufferSize) {
					itemTextureRect = new Rect((int)(tail * mViewWidth), 0, (int)((tail + 1) * mViewWidth), (int)mViewHeight);
					textureleft = itemTextureRect.left;
					textureright = itemTextureRect.right;
					texturebottom = itemTextureRect.bottom;
					tail++;
					needBuildSnapshot = true;
					textureMap.put(index, itemTextureRect);
					revertTextureMap.put(itemTextureRect.left, index);
				}
				else if(itemTextureRect == null) {
					// Once every slot has been handed out, the oldest slot released by recycleView
					// is taken over, so one must have been queued.
					Integer tempTextureleft = textureRecycleBin.poll();
					textureleft = tempTextureleft;
					textureright = textureleft + mViewWidth;
					texturebottom = mViewHeight;
					needBuildSnapshot = true;
					itemTextureRect = new Rect((int)textureleft, 0, (int)textureright, (int)texturebottom);
					// The position that held this slot loses its mapping, so asking for it later
					// gets a slot and snapshot of its own, not pixels now overwritten.
					Integer tempIndex = revertTextureMap.remove((int)textureleft);
					if(tempIndex != null) {
						textureMap.remove(tempIndex);
					}
					textureMap.put(index, itemTextureRect);
					revertTextureMap.put(itemTextureRect.left, index);
				}
				else {
					textureleft = itemTextureRect.left;
					textureright = itemTextureRect.right;
					texturebottom = itemTextureRect.bottom;
					// The snapshot already in this slot is reused. Taking the slot out of the
					// recycle queue keeps it from going to another position while shown.
					try {
						textureRecycleBin.remove(Integer.valueOf((int) textureleft));
					} catch(Exception e) {
						
					}
				}
				
				itemView.index = index;
				itemView.setTexturePoint(0, textureleft, 0);
				itemView.setTexturePoint(1, textureleft, texturebottom);
				itemView.setTexturePoint(2, textureright, texturebottom);
				itemView.setTexturePoint(3, textureright, 0);
				
				mItemViews.add(arrayIndex, itemView);
			}
			// The snapshot is drawn after leaving the list lock.
			if(needBuildSnapshot) {
				buildSnapshot(itemView);
			}
		}
		
		/**
		 * Copies the view's drawing cache into its slot, turning the cache on only for this call
		 * when the view does not already keep one.
		 */
		private void buildSnapshot(ItemView item) {
			if(item.view == null) {
				return;
			}
			boolean cacheEnabled = item.view.isDrawingCacheEnabled();
			Bitmap originBitmap;
			if(cacheEnabled) {
				originBitmap = item.view.getDrawingCache();
			}
			else {
				item.view.setDrawingCacheEnabled(true);
				originBitmap = item.view.getDrawingCache();
			}
			if(originBitmap != null) {
				Rect tempRect = textureMap.get(item.index);
				if(tempRect != null) {
					int textureLeft = tempRect.left;
					mClearRect.set(textureLeft, 0, (int)(textureLeft + mViewWidth), (int)mViewHeight);
					
					// Clearing the slot to transparent, clipped to it, stops the previous owner's
					// pixels showing through transparent parts of the new snapshot.
					mCacheCanvas.save(Canvas.CLIP_SAVE_FLAG);
					mCacheCanvas.clipRect(mClearRect);
					mCacheCanvas.drawColor(0, PorterDuff.Mode.SRC);
					mCacheCanvas.drawBitmap(originBitmap, textureLeft, 0, null);
					mCacheCanvas.restore();
				}
				// A cache that the view keeps for itself stays with it.
				if(!cacheEnabled) {
					originBitmap.recycle();
				}
			}
			if(!cacheEnabled) {
				item.view.setDrawingCacheEnabled(false);
			}
		}
		
		public ItemView getItemView(int index) {
			ItemView item;
			synchronized (mItemViews) {
				item = mItemViews.get(index);
			}
			return item;
		}
		
		/**
		 * Releases everything, recycling each item view's bitmap. Each item view must be an
		 * ImageView whose drawable is a BitmapDrawable. The manager is unusable afterwards, since
		 * its parent view is cleared.
		 */
		public void removeAllItems() {
			ItemView item;
			mParentView = null;
			viewRecycleBin.clear();
			textureRecycleBin.clear();
			textureMap.clear();
			revertTextureMap.clear();
			for(int i = 0; i < mItemViews.size(); i++) {
				item = mItemViews.get(i);
				ImageView view = (ImageView) item.view;
				if(view != null) {
					BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
					Bitmap bitmap = drawable.getBitmap();
					if(!bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
				item.view = null;
			}
			mItemViews.clear();
			System.gc();
		}
		
		/**
		 * Queues the view for reuse and frees its slot only once. The slot keeps its mapping, so
		 * the same position coming back before the slot is reused gets its old snapshot back.
		 */
		public void recycleView(ItemView item) {
			viewRecycleBin.offer(item.view);
			int tempLeft;
			Rect tempRect = textureMap.get(item.index);
			if(tempRect != null) {
				tempLeft = tempRect.left;
				if(!textureRecycleBin.contains(tempLeft)) {
					textureRecycleBin.offer(tempLeft);
				}
			}
			item.view = null;
		}
	}

	/**
	 * Timer that, while animating, shifts the tiles by one position every TIMER_STEP milliseconds
	 * under the view's lock. While paused it waits on mAniThread's monitor, which
	 * startAnimationThread and stopAnimationThread notify.
	 */
	private class AnimationThread extends Thread implements Runnable {
		private final long TIMER_STEP = 5000;
		private volatile boolean bAnimating = false;
		private boolean bQuit = false;

		public AnimationThread(String name) {
			super(name);
		}
		
		/**
		 * Also clears the quit flag, so a thread asked to quit but still running resumes instead
		 * of exiting.
		 */
		public void setAnimating() {
			bAnimating = true;
			bQuit = false;
		}
		
		public boolean isAnimating() {
			return bAnimating;
		}
		
		public void quit() {
			synchronized(mAniThread) {
				bQuit = true;
			}
		}
		
		public void stopAnimation() {
			bAnimating = false;
		}
		
		@Override
		public void run() {
			while (!isInterrupted() && !bQuit) {
				try {
					if(!bAnimating) {
						synchronized(mAniThread) {
							while(!bAnimating && !bQuit) {
								wait();
							}
						}
					}
					// Each step follows a full sleep, so the first shift comes five seconds after
					// a start or wake-up.
					Thread.sleep(TIMER_STEP);
				} catch (InterruptedException e) {
					// The interrupt flag is restored so the loop condition ends the thread after
					// this pass.
					Thread.currentThread().interrupt();
				}
				
				// A step holds this view's lock, as initItems and generateParameters do, so a
				// rebuild on the UI thread waits for the step to end.
				synchronized(TileView.this) {
					// Checked again under the lock, because a quit, pause or failed rebuild may
					// have happened during the sleep.
					if(bQuit || !bAnimating || !itemsInitialized) {
						continue;
					}
					offsetItems(-1);
					generateParameters();
					mLayout.postInvalidate(); // update the whole layout
				}
			}
		}
		
	}
}
