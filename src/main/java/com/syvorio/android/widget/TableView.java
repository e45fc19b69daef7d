package com.syvorio.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class TableView extends OverScrollView {
	private static final String TAG=TableView.class.getSimpleName();
	private static final int DEFAULT_DRAG_SCALE_FACTOR=2;
	private static final int AUTOSCROLL_THRESHOLD=100;
	private static final int AUTOSCROLL_SPEED_FACTOR=4;
	
	/**
	 * Listener for the event when item clicked 
	 * 
	 * @see TableView#setOnItemClickListener(OnItemClickListener)
	 */
	public static interface OnItemClickListener{
		
		/**
		 * Called when an item in this TableView has been clicked.
		 * 
		 * @param tableView The TableView where the click happened.
		 * @param view The view within the TableView that was clicked.
		 * @param position The position of the view in the adapter.
		 */
		public void onItemClick(TableView tableView,View view,int position);
	}
	
	/**
	 * Listener for the event when item long clicked 
	 * 
	 * @see TableView#setOnItemLongClickListener(OnItemLongClickListener)
	 */
	public static interface OnItemLongClickListener{
		
		/**
		 * Called when an item in this TableView has been long-clicked.
		 * 
		 * @param tableView The TableView where the click happened.
		 * @param view The view within the TableView that was clicked.
		 * @param position The position of the view in the adapter.
		 *
		 * @return true if the callback consumed the long click , false otherwise.
		 */
		public boolean onItemLongClick(TableView tableView,View view,int position);
	}
	
	/**
	 * Interface definition for a callback to be invoked when content is being
	 * dragged or dropped.
	 * 
	 */
	public static interface DragDropListener{
		
		/**
		 * Called right before the drag action being taken.  You may choose to do
		 * some preparation here.
		 * 
		 * @param view The content of the target cell
		 * @return A value that is currently ignored by {@link TableView}.
		 * @see TableView#drag(TableCell)
		 */
		public int onDrag(View view);
		
		/**
		 * Called when the dragged content is released.
		 * 
		 * @param view The content of the target cell
		 * @return Duration, in ms, after which the dropped cell is restored to its
		 * normal size (at most 2000). Return 0 to restore it immediately.
		 * @see TableView#drop(int, int)
		 */
		public int onDrop(View view);
	}
	
	/**
	 * Container holding the table cells. Its dimension is set explicitly by
	 * the TableView.
	 */
	class TableViewContent extends Component {
	
		public TableViewContent(Context context) {
			super(context);
		}
		
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
		
		/**
		 * set container dimension.
		 * 
		 * @param measuredWidth
		 * @param measuredHeight
		 */
		public void setDimension(int measuredWidth, int measuredHeight){
			super.setMeasuredDimension(measuredWidth, measuredHeight);
		
		}
	}
	
	/**
	 * A Component that holds the actual content view of a cell and handles its
	 * sizing and positioning inside the table.
	 */
	class TableCell extends ProxyComponent {
		
		public TableCell(Context context) {
			super(context);
			initTableCell(context);
		}
		
		public void beforeDrag() {
			View view=getChildAt(0);
			if(view instanceof DragDropListener)
			{
				((DragDropListener)view).onDrag(view);
			}
		}
		
		public int afterDrop(){
			int duration=0;
			View view=getChildAt(0);
			if(view instanceof DragDropListener)
				duration=((DragDropListener)view).onDrop(view);
			return duration;
		}

		public void setExpelled(boolean expelled){
			mExpelled=expelled;
		}
		
		public boolean isExpelled(){
			return mExpelled;
		}
		
		private void initTableCell(Context context) {
			setClickable(true);
			setFillLayout(true);//FillContent mode
			setOnClickListener(mOnTableCellClickListener);
			setOnLongClickListener(mOnTableCellLongClickListener);
		}
		
		/**
		 * Performs haptic feedback only when it is enabled on the TableView;
		 * otherwise reports success without doing anything.
		 */
		public boolean performHapticFeedback (int feedbackConstant, int flags) {
			// When haptics are off, the cell reports success so callers treat the feedback as
			// handled.
			if(TableView.this.isHapticFeedbackEnabled()){
				return super.performHapticFeedback(feedbackConstant, flags); 
			}else{
				return true;
			}
		}
		
		/**
		 * Set the anchor point where the cell floats back to.
		 * 
		 * @param x
		 * @param y
		 */
		public void setAttractor(int x, int y){
			mAttractor.set(x, y);
		}
		
		/**
		 * Get the anchor point where the cell floats back to.
		 */
		public Point getAttractor(){
			return mAttractor;
		}
		
		/**
		 * Convenience method to Get the anchor point-x where the cell floats back to.
		 */
		public int getAttractorX() {
			return mAttractor.x;
		}
		
		/**
		 * Convenience method to Get the anchor point-y where the cell floats back to.
		 */
		public int getAttractorY() {
			return mAttractor.y;
		}
		
		/**
		 * Get the underneath content component of this cell.
		 * 
		 * @return The underlying component.
		 */
		public View getContent() {
			return mCellContent;
		}
		
		/**
		 * Set the content that to be embedded in this cell. 
		 * 
		 * @param view the underlying content view of this.
		 */
		public void setView(View view) {
			mCellContent=view;
			addView(mCellContent,new Component.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			// A content view that has not been laid out yet is sized to the cell before its first
			// draw.
			if(mCellContent.getWidth()==0){
				int width=getW();
				int height=getH();
				int widthMeasureSpec=View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
				int heightMeasureSpec=View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
				mCellContent.measure(widthMeasureSpec, heightMeasureSpec);
				mCellContent.layout(0, 0, width, height);
			}
			super.dispatchDraw(canvas);
		}
		
		@Override
		public void refreshDrawableState() {
			super.refreshDrawableState();
			// Pressing is mirrored onto the content and, when press-drag is enabled, starts a
			// drag.
			if(isPressed()){
				mCellContent.setPressed(true);
				onTableCellPressed(this);
			}else{
				mCellContent.setPressed(false);
			}
		}
		
		boolean mExpelled;
		View mCellContent;
		Point mAttractor=new Point();
	}	
	
	/**
	 * 
	 * Creates a new empty Table View.
	 * 
	 * @param context The context associated with this view.
	 */
	public TableView(Context context) {
		super(context);
		initTableView(context);
	}
	
	private void initTableView(Context context){
		mNumColumns=1;
		mRowHeight=120;
		setOuterEdgeEnabled(true);
		mDataSetObserver=new TableViewDataSetObserver();
	    mContentView=new TableViewContent(context);
	    mDragPosition=WINDOW_LEAVING;
	    mDropPosition=WINDOW_LEAVING;
	    addView(mContentView);
	}

	/**
	 * Set the number of columns in TableView.
	 * 
	 * @param numColumns The new number of columns.
     */
	public void setNumColumns(int numColumns){
		if(mNumColumns!=numColumns){
			mNumColumns=numColumns;
			mDataChanged=true;
			invalidate();
		}
		
	}
	
	/**
	 * Set the height in pixels for every row in TableView.
	 * 
	 * @param rowHeight The new row height in pixels.
	 */
	public void setRowHeight(int rowHeight){
		if(mRowHeight!=rowHeight){
			mRowHeight=rowHeight;
			mDataChanged=true;
			invalidate();
		}
		
	}
	
	/**
	 * Enable dragging a cell as soon as it is pressed. Disabled by default.
	 * 
	 * @param pressDragEnabled true if drag on press is enabled, false disables it.
	 */
	public void setPressDragEnabled(boolean pressDragEnabled) {
		mPressDragEnabled=pressDragEnabled;
	}
	
	/**
	 * Enable dragging with pressing a period of time. Dragging is diabled by default.
	 * 
	 * @param longPressDragEnabled true if drag with long press is enabled, false disables it.
	 */
	public void setLongPressDragEnabled(boolean longPressDragEnabled) {
		mLongPressDragEnabled=longPressDragEnabled;
	}
	
	/**
	 * Set scale factor for drag overlay of the selected cell. 
	 * 
	 * @param dragScaleFactor the factor to set. Must be no less than 1
	 */
	public void setDragScaleFactor(int dragScaleFactor) {
		// Factors below 1 are raised to 1, so the overlay is never smaller than the cell.
		mDragScaleFactor=Math.max(1, dragScaleFactor);
	}
	
	/**
	 * 
	 * Get the table adapter.
	 * 
	 */
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Assigns the table an adapter to read from.
	 * 
	 * @param adapter the new adapter of type {@link TableAdapter} 
	 */
	public void setAdapter(TableAdapter adapter) {
		// The observer is moved from the old adapter to the new one so only the current adapter
		// triggers reloads.
		if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
		if(adapter!=null){
			adapter.registerDataSetObserver(mDataSetObserver);
		}
		mAdapter=adapter;
		mItemCount=adapter==null?0:adapter.getCount();
		// The cells are reloaded from the new adapter at the next draw.
		mDataChanged=true;
		invalidate();
		requestLayout();
	}
	
	/**
	 * Get the number of rows needed to show all items.
	 * 
	 * @return The number of rows of this TableView
	 */
	public int getMaxRows() {
		// Ceiling division. 10 items in 3 columns need 4 rows, and 0 items need 0 rows.
		return (mItemCount+mNumColumns-1)/mNumColumns;
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mVisibleRegion.left=0;
		mVisibleRegion.right=w;
		mDataChanged=true;
		mPositionCells=true;
		invalidate();
		
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		//force Content View to have its dimension with it
		mContentView.setDimension(getWidth(), getTableHeight());
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(t!=oldt){
			onScrollYChanged(t, oldt);
		}else if(l!=oldl){
			onScrollXChanged(l);
		}
		
	}

	private void onScrollXChanged(int l) {
		
	}

	private void onScrollYChanged(int t, int oldt) {
		// Until the first reload has run, the region height and cells are not set up, so scrolling
		// must not trigger loading.
		if(mDataChanged){
			return;
		}
		int bottom=t+getHeight();
		if(t<mVisibleRegion.top){
			fillUp(bottom);
		}else if(bottom>mVisibleRegion.bottom){
			fillDown(t);
		}
		if(mDragging){
			// The dragged cell is moved by the scroll delta so it stays under the finger while the
			// content scrolls.
			mDraggingCell.moveBy(0, t-oldt);
		}
	}
	
	private void fillDown(int top) {
		int maxBottom=mContentView.getHeight();
		calcVisibleRegionDown(top, maxBottom);
		int firstVisileRow=mVisibleRegion.top/mRowHeight;
		// The added row covers partially visible rows at the top and bottom of the region.
		int visibleRows=(mVisibleRengionHeight+mRowHeight-1)/mRowHeight+1;
		int visibleCells=mNumColumns*visibleRows;
		mVisibleRows=visibleRows;
		
		loadCells(firstVisileRow,visibleCells,visibleRows);
		mPositionCells=true;
		invalidate();
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Data reload must come before positioning, because positionCells relies on mVisibleRows
		// and the cell list it builds. The invalidate is skipped because a draw is already under
		// way.
		if(mDataChanged){
			mDataChanged=false;
			onDataChanged(false);
		}
		if(mPositionCells){
			mPositionCells=false;
			positionCells();
		}
		super.dispatchDraw(canvas);
	}
	
	private void loadCells(int firstVisileRow, int visibleCells, int visibleRows) {
		loadCells(firstVisileRow, visibleCells, visibleRows, false);
	}

	private void loadCells(int firstVisileRow, int visibleCells, int visibleRows, boolean force) {
		// Without force, an unchanged first row means no reload. This lets small scrolls inside
		// the region skip any adapter calls.
		if(!force && mFirstVisileRow==firstVisileRow){
			return;
		}
		// The previous first row is kept so loadIncrementCells can tell how far and in which
		// direction the window moved.
		mLastFirstVisibleRow=mFirstVisileRow;
		mFirstVisileRow=firstVisileRow;
		mFirstPosition=firstVisileRow*mNumColumns;
		if(mTableCells.size()==0){
			loadAllCells(firstVisileRow, visibleCells, visibleRows);			
		}else{
			loadIncrementCells(firstVisileRow, visibleCells, visibleRows);
		}
	}
	
	void loadTopCellsBulk(TableAdapter adapter, int oldIndex, int index) {
		// Cells entering at the top are capped at mVisibleSlots. Cells beyond that cap are taken
		// from the end of the list and reused, so the list never holds more than mVisibleSlots
		// cells.
		int size=Math.min(mVisibleSlots, oldIndex-index);
		mTempCells.clear();

		int cellsSize=mTableCells.size();
		int removeSize=size-(mVisibleSlots-cellsSize);
		for(int i=0;i<removeSize;i++){
			int last=mTableCells.size()-1;
			if(last<0){
				break;
			}
			TableCell cell=mTableCells.get(last);
			mContentView.removeView(cell);
			mTempCells.add(mTableCells.remove(last));
		}

		int count=adapter.getCount();
		for(int j=0,position=index;j<size;j++,position++){
			// Skips the item being dragged, since its cell is already in the list.
			if(position==mDragPosition){
				position+=1;
			}
			if(position<count){
				TableCell cell=null;
				View view=null;
				if(mTempCells.size()>0){
					cell=mTempCells.remove(0);
					view=cell.getChildAt(0);
					cell.removeAllViews();
				}else{
					cell=new TableCell(getContext());
				}
				cell.setView(adapter.getView(position, view, this));
				mContentView.addView(cell);
				// Inserting at j keeps the new cells in adapter order ahead of the retained ones.
				mTableCells.add(j,cell);
			}
				
		}
		mTempCells.clear();
		// Shifts the dragged slot down by the number of rows' cells inserted above it.
		mIndex+=size;
	}
	
	private boolean inRange(int position, int start, int size) {
		if(position>=start && position-start<size){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Recycles the cells that scrolled off the top and loads the items that
	 * come into the visible region at the bottom.
	 * 
	 * @param adapter the table adapter to get a view for cell
	 * @param oldIndex the previous first visible position
	 * @param index the new first visible position
	 */
	void loadBottomCellsBulk(TableAdapter adapter, int oldIndex, int index) {
		int cellsSize=mTableCells.size();
		// Cells leaving the top are reused for the rows entering at the bottom. With 45 cells,
		// oldIndex 0 and index 6: six cells are taken from the front, the 39 kept cells cover
		// positions 6..44, and loading starts at 45. A jump larger than the cell count recycles
		// every cell and starts loading at index.
		int offset=index-oldIndex;
		int size=Math.min(offset, cellsSize);
		mTempCells.clear();

		for(int i=0,removeSize=size;i<removeSize;i++){
			TableCell cell=mTableCells.get(0);
			mContentView.removeView(cell);
			mTempCells.add(mTableCells.remove(0));
		}
		
		int position=index+(cellsSize-size);
		// If the dragged item's position falls in the range being loaded, loading starts one
		// position earlier.
		if(inRange(mDragPosition,position,size)){
			--position;
		}

		int count=adapter.getCount();
		for(int i=0;i<size;++i,++position){
			// Recycled cells with no adapter item left are not added back, so near the end of the
			// data the list shrinks.
			if(position<count){
				TableCell cell=mTempCells.remove(0);
				View view=cell.getChildAt(0);
				cell.removeAllViews();
				cell.setView(adapter.getView(position, view, this));
				mContentView.addView(cell);
				mTableCells.add(cell);
			}
		}
		mTempCells.clear();
		// Keeps mIndex relative to the new first visible position, so the dragged slot stays on
		// the same item.
		mIndex-=offset;
	}

	private void loadIncrementCells(int firstVisileRow, int visibleCells,int visibleRows) {
		int oldFirstRow=mLastFirstVisibleRow;
		int oldIndex=oldFirstRow*mNumColumns;
		
		int index=firstVisileRow*mNumColumns;
		
		if(oldIndex<index){
			loadBottomCellsBulk(mAdapter, oldIndex, index);
		}else{
			loadTopCellsBulk(mAdapter, oldIndex, index);
		}

	}

	private void positionCells() {
		final int cellHeight=mRowHeight;
		final int cellWidth=getWidth()/mNumColumns;
			
		final int size=mTableCells.size();
		
		int x=0;
		int y=mFirstVisileRow*mRowHeight;
		
		for(int i=0,j=0;j<mVisibleRows;++j){
			for(int k=0;k<mNumColumns && i<size;++k){
				TableCell cell=mTableCells.get(i);
				// The dragged cell keeps its floating position, but its slot still advances x so
				// the others do not close the gap.
				if(cell==mDraggingCell){
					i++;
					x+=cellWidth;
					continue;
				}
				cell.setBounds(x, y, cellWidth, cellHeight);
				// The attractor records the slot's center as the point the cell animates back to.
				cell.setAttractor(cell.getCenterX(), cell.getCenterY());
				i++;
				x+=cellWidth;
			}
			//reset
			x=0;
			y+=cellHeight;
		}
		if(mDraggingCell!=null){
			// Keeps the dragged cell drawn above the repositioned cells.
			mDraggingCell.bringToFront();
		}
	}
	
	private void loadAllCells(int firstVisileRow, int visibleCells, int visibleRows) {
		mContentView.removeAllViews();
		for(int i=0,size=mTableCells.size();i<size;i++){
			mTableCells.remove(0);
		}
		TableAdapter adapter=mAdapter;
		int index=firstVisileRow*mNumColumns;
		int count=adapter==null?0:adapter.getCount();
		for(int i=0;i<visibleCells;i++){
			if(index+i<count){
				TableCell cell=new TableCell(getContext());
				cell.setView(adapter.getView(index+i, null, this));
				mContentView.addView(cell);
				mTableCells.add(cell);
			}
		}
	}

	/**
	 * the visible region refers to the area where user can see, the part of which 
	 * is clipped by this TableView. The height of visible region is suggested to be
	 * no more than twice of the height of this view.
	 * 
	 * @param top The top of Y-coordinate of the visible region to set
	 * @param maxBottom The maximum of bottom of Y-coordinate of the visible region.
	 */
	private void calcVisibleRegionDown(int top, int maxBottom) {
		// The region keeps its full height. It is pushed up to end at maxBottom and then down to
		// start at 0. Content shorter than the region therefore gives the range
		// 0..mVisibleRengionHeight.
		mVisibleRegion.top=top;
		mVisibleRegion.bottom=mVisibleRegion.top+mVisibleRengionHeight;
		if(mVisibleRegion.bottom>maxBottom){
			mVisibleRegion.bottom=maxBottom;
			mVisibleRegion.top=mVisibleRegion.bottom-mVisibleRengionHeight;
			if(mVisibleRegion.top<0){
				mVisibleRegion.top=0;
				mVisibleRegion.bottom=mVisibleRengionHeight;
			}
		}
	}
	
	private void fillUp(int bottom) {
		calcVisibleRegionUp(bottom);
		int firstVisileRow=mVisibleRegion.top/mRowHeight;
		int visibleRows=(mVisibleRengionHeight+mRowHeight-1)/mRowHeight+1;
		int visibleCells=mNumColumns*visibleRows;
		mVisibleRows=visibleRows;
		
		loadCells(firstVisileRow,visibleCells,visibleRows);
		mPositionCells=true;
		invalidate();
	}
	
	private void calcVisibleRegionUp(int bottom) {
		mVisibleRegion.bottom=bottom;
		mVisibleRegion.top=mVisibleRegion.bottom-mVisibleRengionHeight;
		if(mVisibleRegion.top<0){
			mVisibleRegion.top=0;
			mVisibleRegion.bottom=mVisibleRengionHeight;
		}
	}
	
	View.OnClickListener mOnTableCellClickListener =new View.OnClickListener() {
	
		@Override
		public void onClick(View v) {
			TableCell cell=(TableCell) v;
			// While dragging, tapping any cell drops the dragged one at that cell's center.
			if(mDragging){
				drop(cell.getCenterX(),cell.getCenterY());
			}else{
				if(mPressDragEnabled){
					drag(cell);
				}else{
					notifyItemClick(cell);
				}
			}
		}
	};

	View.OnLongClickListener mOnTableCellLongClickListener =new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			TableCell cell=(TableCell) v;
			if(mDragging){
				drop(cell.getCenterX(),cell.getCenterY());
			}else{
				if(mLongPressDragEnabled){
					drag(cell);
				}else{
					notifyItemLongClick(cell);
				}
			}
			// The long click is always reported as consumed, whatever the listener returns.
			return true;
		}
	};
	
	/**
	 * Register a callback to be invoked when an item in this TableView has
	 * been long-clicked.
	 * 
	 * @param listener The callback to be invoked.
	 */
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		if(!isLongClickable()){
			setLongClickable(true);
		}
		mOnItemLongClickListener=listener;
	}
	
	protected void notifyItemLongClick(TableCell cell) {
		if(mOnItemLongClickListener!=null){
			int cx=cell.getCenterX();
			int cy=cell.getCenterY();
			int index=mapPosition2Index(cx, cy);
			int position=mFirstPosition+index;
			View view=cell.getChildAt(0);
			mOnItemLongClickListener.onItemLongClick(this, view, position);
		}
	}

	/**
	 * Register a callback to be invoked when an item in this TableView has
	 * been clicked.
	 * 
	 * @param listener The callback to be invoked.
	 * @see #setOnItemLongClickListener(OnItemLongClickListener)
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener=listener;
	}
	
	protected void notifyItemClick(TableCell cell) {
		if(mOnItemClickListener!=null){
			int cx=cell.getCenterX();
			int cy=cell.getCenterY();
			int index=mapPosition2Index(cx, cy);
			int position=mFirstPosition+index;
			View view=cell.getChildAt(0);
			mOnItemClickListener.onItemClick(this, view, position);
		}
	}
	
	/**
	 * Scrolls so that the row of the specified position is visible.
	 * 
	 * @param position Scroll to this adapter position.
	 * @throws IllegalArgumentException if the position is out of range.
	 */
	public void smoothScrollToPosition(int position) {
		if (mAdapter == null) {
            return;
        }

        if (position < 0 || position >= mAdapter.getCount()) {
            throw new IllegalArgumentException("position");
        }		
        int row=position/mNumColumns;
        int cellHeight=mRowHeight;
        int y=row*cellHeight;
        // Requests the rect of the item's whole row, which is its top at row*rowHeight.
        Rect r=new Rect(0, y, getWidth(), y + cellHeight);
        scrollToChildRect(r, false);
	}

	protected void drag(TableCell cell) {
		// The drag starts only while a finger is down, which ACTION_DOWN sets in the touch
		// handlers.
		if(mFingerPressed){
			mDragging=true;
			mDraggingCell=cell;
			int cx=cell.getCenterX();
			int cy=cell.getCenterY();
			mIndex=mapPosition2Index(cx, cy);
			mDragPosition=mFirstPosition+mIndex;
			mDraggingCell.bringToFront();
			mDraggingCell.beforeDrag();
			// The drag overlay is enlarged around the cell's center by the scale factor.
			mDraggingCell.setSizeByCenter(mColumnWidth*mDragScaleFactor, mRowHeight*mDragScaleFactor);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// ignore touch events while a drop is in progress
		if(mDropping){
			return false; 
		}
		final int action = ev.getAction();
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		if(action==MotionEvent.ACTION_DOWN){
			mFingerPressed=true;
			mFirstMotionY=y;
		}
		if(mDraggingCell!=null){
			if(action==MotionEvent.ACTION_MOVE && mDraggingCell!=null){
				mMotionY = y;
				// Auto-scroll starts only after the finger has moved more than 20 px from where it
				// went down.
				if(!mDragMovingDetected && Math.abs(mFirstMotionY-mMotionY)>20){
					mDragMovingDetected=true;
				}
				// The touch is converted from view to content coordinates, which the cells and
				// slot mapping use.
				y+=getScrollY();
				mDraggingCell.setTargetAnchorPosition(x, y);
				repositionCells(x, y);
				
				// Returning true takes the move stream away from the cells while a drag is active.
				return true;
			}else if(action==MotionEvent.ACTION_UP){
				y+=getScrollY();
				drop(x, y);
				mFingerPressed=false;
				return false;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	private void drop(int x, int y) {
		mDragMovingDetected=false;//reset
		if(mDragging){
			repositionCells(x, y);
			int index=mapPosition2Index(x,y);

			// clamp the drop position to the last item and adjust the index accordingly
			int dropPosition = mFirstPosition + index;
			// Clamps a drop past the last item to the last item and shifts the index back by the
			// same amount. With mFirstPosition 6, index 5 and mItemCount 9: dropPosition 11
			// becomes 8, and index 5 becomes 2.
			mDropPosition = Math.min(dropPosition, mItemCount - 1); //Ensures a valid drop position
			index -= (dropPosition - mDropPosition); // Ensures also a valid index

			// Both positions are copied before being reset to WINDOW_LEAVING, because itemMoved
			// runs only at the end, after the drag state is cleared.
			int cachedDragPosition = mDragPosition;
			int cachedDropPosition = mDropPosition;

			mDragPosition=WINDOW_LEAVING;
			mDropPosition=WINDOW_LEAVING;

			// While mDropping is true, touches are ignored and adapter changes are deferred
			// through mDataChangedOnDropping. A change caused by itemMoved during a delayed drop
			// is therefore applied only when the delay ends.
			mDropping=true;
			// A negative index, from a point above the first loaded row, falls back to the slot
			// the dragged cell last occupied.
			Point p = mapIndex2Position(index >= 0 ? index : mIndex, new Point());

			mDraggingCell.getChildAt(0).setPressed(false);

			mDraggingCell.setTargetCenterPositionAnimated(p.x,p.y+mFirstVisileRow*mRowHeight);
			
			mDroppingCell=mDraggingCell;
			// The listener's restore delay is capped at 2000 ms. A value of 0 or less restores the
			// size synchronously and ends the drop at once.
			final int delay=Math.min(mDraggingCell.afterDrop(),2000);//delay for 2 seconds most
			if(delay>0){//schedule a recall when delayed time is up to fix the displayed
				Handler handler=new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(mDroppingCell!=null){
							mDroppingCell.setSizeByCenter(mColumnWidth, mRowHeight);
							mDroppingCell=null;
						}
						// reset the dropping state so that touch events are handled again
						mDropping=false;
						if(mDataChangedOnDropping){
							mDataChangedOnDropping=false;
							onDataChanged();
						}
					}
				}, delay);
			}else{
				mDroppingCell.setSizeByCenter(mColumnWidth, mRowHeight);//no delay
				mDropping=false;//cancel dropping
			}
			
			mDraggingCell=null;
			mDragging=false;
			if(cachedDragPosition!=cachedDropPosition){
				mAdapter.itemMoved(cachedDragPosition, cachedDropPosition);
			}
		}
		mFingerPressed=false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(mDropping){
			return false; 
		}
		final int action = ev.getAction();
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		if(action==MotionEvent.ACTION_DOWN){
			mFingerPressed=true;
			mFirstMotionY=y;
		}
		// All events are consumed while a cell is being dragged.
		if(mDraggingCell!=null){
			if(action==MotionEvent.ACTION_MOVE && mDraggingCell!=null){
				mMotionY=y;
				//how to determine this is a dragging move
				if(!mDragMovingDetected && Math.abs(mFirstMotionY - mMotionY ) > 20 ){
					mDragMovingDetected=true;
				}
				y+=getScrollY();
				mDraggingCell.setTargetAnchorPosition(x, y);
				repositionCells(x, y);
				
				return true;
			}else if(action==MotionEvent.ACTION_UP){
				y+=getScrollY();
				drop(x, y);
				mFingerPressed=false;
				return true;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if(mDragMovingDetected && mDragging){
			// Auto-scroll speed grows the closer the finger is to an edge. With mMotionY 20, it
			// scrolls (100-20)/4 = 20 px up. With a height of 800 and mMotionY 780, it scrolls 20
			// px down. The invalidate keeps computeScroll running while the finger stays there.
			if(mMotionY<AUTOSCROLL_THRESHOLD){
				int speed= (AUTOSCROLL_THRESHOLD-mMotionY) / AUTOSCROLL_SPEED_FACTOR;
				smoothScrollBy(0, -speed);
				invalidate();
			}else{
				int height=getHeight();
				if(mMotionY>height-AUTOSCROLL_THRESHOLD){
					int speed=(AUTOSCROLL_THRESHOLD-(height-mMotionY))/AUTOSCROLL_SPEED_FACTOR;
					smoothScrollBy(0, speed);
					invalidate();
				}
			}
		}
	}
	
	private void updateCells(){
		for(int i=0,size=mContentView.getChildCount();i<size;i++){
			TableCell cell=(TableCell) mContentView.getChildAt(i);
			if(cell!=mDraggingCell){
				if(!cell.isExpelled() && !cell.inMoving()){
					int x0,y0,x1,y1;
					x0=cell.getCenterX();
					y0=cell.getCenterY();
					x1=cell.getAttractorX();
					y1=cell.getAttractorY();
					if(x0!=x1||y0!=y1){
						//align cells to the attractive point
						cell.setTargetCenterPositionAnimated(x1,y1);
					}
				}
			}
		}
	}

	private void repositionCells(int x, int y) {
		repositionAppleStyle(x,y);
	}
	
	/**
	 * Maps a point in content coordinates to the index of the cell relative
	 * to the first visible row.
	 * 
	 * @param x
	 * @param y
	 * @return the cell index
	 */
	public int mapPosition2Index(int x, int y) {
		// Maps a content point to a slot index counted from the first loaded row. With
		// mFirstVisileRow 2, row height 120, y 400, x 250, column width 100 and 3 columns: y
		// becomes 160, giving row 1 and column 2, so the index is 5.
		y-=mFirstVisileRow*mRowHeight;
		int rowNum=y/mRowHeight;
		int colNum=x/mColumnWidth;
		return rowNum*mNumColumns+colNum;
	}

	/**
	 * This is the inverse of mapPosition2Index. It returns the slot's center relative to the first
	 * loaded row, so callers add mFirstVisileRow*mRowHeight.
	 */
	private Point mapIndex2Position(int index, Point pt) {
		int row=index/mNumColumns;
		int col=index-row*mNumColumns;
		int cellWidth=mColumnWidth;
		int cellHeight=mRowHeight;
		int cx=col*cellWidth+cellWidth/2;
		int cy=row*cellHeight+cellHeight/2;
		pt.x=cx;
		pt.y=cy;
		return pt;
	}
	
	/**
	 * Nothing happens until the finger enters a different slot. Then the dragged cell is
	 * reinserted at that slot, clamped to the list end. Only cells whose slot changed are
	 * animated, and the two lists are swapped so both are reused.
	 */
	private void repositionAppleStyle(int x, int y) {
		int index=mapPosition2Index(x, y);
		if(index>=0 && mIndex != index){
			mTempCells.clear();
			int size=mTableCells.size();

			//Generate new list for proper positions
			for(int i=0;i<size;i++){
				TableCell cell=mTableCells.get(i);
				if(cell!=mDraggingCell){
					mTempCells.add(cell);
				}
			}
			mTempCells.add(Math.min(index, mTempCells.size()), mDraggingCell);
			
			//Animate cells from old positions to their new Location
			Point pt=new Point();
			for(int i=0;i<size;i++){
				TableCell cell=mTableCells.get(i);
				TableCell npc=mTempCells.get(i);
				if(cell!=npc && npc != mDraggingCell ){
					Point p=mapIndex2Position(i, pt);
					npc.setTargetCenterPositionAnimated(p.x,p.y+mFirstVisileRow*mRowHeight);
				}
			}

			mIndex=index;
			ArrayList<TableCell> tmp=mTableCells;
			mTableCells=mTempCells;
			mTempCells=tmp;
		}
	}

	public void setTableBackgroundColor(int color) {
		mContentView.setBackgroundColor(color);
	}
	
	public void setTableBackgroundDrawable(Drawable drawable) {
		mContentView.setBackgroundDrawable(drawable);
	}

	/**
	 * Sets the background resource of the table content.
	 * 
	 * @param resid
	 */
	public void setTableBackgroundResource(int resid) {
		mContentView.setBackgroundResource(resid);
	}
	
	private int getTableHeight() {
		int height=getMaxRows()*mRowHeight;
		int viewHeight=getHeight();
		// The content is never shorter than the view.
		height=Math.max(viewHeight, height);
		return height;
	}
	
	
	
	private void onDataChanged(){
		onDataChanged(true);
	}
	
	private void onDataChanged(boolean needInvalidate){
		// With no adapter there are no items. mColumnWidth is first assigned here, and
		// mapPosition2Index divides by it.
		mItemCount=getAdapter()==null?0:getAdapter().getCount();
		int width=getWidth();
		int height=getHeight();
		// The loaded region is twice the view height. With a height of 800 and a row height of
		// 120, that is 1600 px, or ceil(1600/120)+1 = 15 rows. The extra row covers rows cut at
		// both edges.
		mVisibleRengionHeight=height*2;
		int top=mVisibleRegion.top;
		int maxBottom=getTableHeight();
		calcVisibleRegionDown(top, maxBottom);
		int firstVisileRow=mVisibleRegion.top/mRowHeight;
		int visibleRows=(mVisibleRengionHeight+mRowHeight-1)/mRowHeight+1;
		int visibleCells=mNumColumns*visibleRows;
		mColumnWidth=width/mNumColumns;
		
		mVisibleSlots=visibleRows*mNumColumns;
	
		mVisibleRows=visibleRows;
		
		mTempCells.clear();
		// Both lists are emptied so loadCells takes the full-load path instead of the incremental
		// one.
		mTableCells.clear();
		loadCells(firstVisileRow,visibleCells,visibleRows, true);
		// Scrolls by the distance the region top moved when it was clamped to the new content
		// height. This keeps the view inside the loaded region after the data shrinks.
		top-=mVisibleRegion.top;
		scrollBy(0, -top);
		mPositionCells=true;
		if(needInvalidate){
			invalidate();
		}
	}

	class TableViewDataSetObserver extends DataSetObserver {
		
		@Override
		public void onChanged() {
			super.onChanged();
			onDataChangedOrInvalidated();
		}
		
		@Override
		public void onInvalidated() {
			super.onInvalidated();
			onDataChangedOrInvalidated();
		}
		
		private void onDataChangedOrInvalidated(){
			// Changes that arrive during a delayed drop are replayed by the drop's delayed
			// runnable.
			if(mDropping){
				mDataChangedOnDropping=true;
			}else{
				onDataChanged();
			}
		}
	}

	private boolean mPressDragEnabled=false;
	private boolean mLongPressDragEnabled=false;
	private int mDragScaleFactor=DEFAULT_DRAG_SCALE_FACTOR;
	
	int mItemCount;
	int mFirstPosition;
	OnItemClickListener mOnItemClickListener;
	OnItemLongClickListener mOnItemLongClickListener;
	TableAdapter mAdapter;
	DataSetObserver mDataSetObserver;
	private boolean mDataChanged;
	ArrayList<TableCell> mTableCells=new ArrayList<TableCell>();
	ArrayList<TableCell> mTempCells=new ArrayList<TableCell>();
	TableCell mExpelledCell;
	TableCell mDraggingCell;
	int mIndex;
	int mColumnWidth;
	int mMotionY;
	int mFirstMotionY;
	boolean mFingerPressed;
	private boolean mPositionCells;
	int mRowHeight;
	boolean mDropping;
	private boolean mDataChangedOnDropping=false;
	TableCell mDroppingCell; 
	/**
	 * Called when a cell becomes pressed; starts dragging it if press-drag
	 * is enabled.
	 */
	public void onTableCellPressed(TableCell cell) {
		if(mPressDragEnabled){
			drag(cell);
		}
	}
	
	TableViewContent mContentView; 
	Rect mVisibleRegion=new Rect();
	//the visible region refers to the area where user can see, the part of which 
	//is clipped by this TableView. The height of visible region is suggested to be
	//no more than twice of the height of this view.
	int mVisibleRengionHeight;
	int mNumColumns;		
	boolean mDragging;
	boolean mDragMovingDetected;
	/**
	 * No real position equals this value, so position comparisons never match while nothing is
	 * dragged.
	 */
	private static final int WINDOW_LEAVING = Integer.MIN_VALUE;
	int mDragPosition;
	int mDropPosition;
	int mFirstVisileRow=-1;
	int mLastFirstVisibleRow=-1;
	int mVisibleRows;
	int mVisibleSlots;
	Paint mPaint;
}
