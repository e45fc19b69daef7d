/*
 * Shows a long adapter as pages of a fixed grid by reusing a small set of GridView pages inside a
 * PageContainer, each backed by a RangeAdapter that exposes one page-sized slice of the main
 * adapter. The logical page on screen is mLogicPage plus the container's current screen index.
 * onBackWrap and onForwardWrap move mLogicPage by the grid count. onScrollEnd and layoutChildren
 * wrap the page into 0..getMaxPageIndex() and refill the previous, current and next grids through
 * updateLogicPage. setColumnsAndRows, setRowHeight and setAdapter must all be called before the
 * first measure, because lazyInitialize and layoutChildren throw an Error otherwise.
 */
package com.syvorio.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

public class PageGridView extends PageContainer {
	
	/**
	 * Receives the wrapped logical page and the highest page index, both computed in
	 * updateIndicator.
	 */
	public interface PageChangedListener {
		void onPageChanged(int currentPage, int maxPage);
	}
	
	/**
	 * Receives positions already translated to indexes in the main adapter, not positions inside
	 * one page's grid.
	 */
	public interface OnItemClickListener {
		void onItemClick(PageGridView parent, View view, int position, long id);
	}
	
	/**
	 * Number of GridView pages built by lazyInitialize; onBackWrap and onForwardWrap shift
	 * mLogicPage by this same count.
	 */
	static final int INTERNAL_GRID_VIEW_COUNT = 3;

	/**
	 * -1 means unset; lazyInitialize and layoutChildren throw an Error while columns, rows or row
	 * height is still negative.
	 */
	int mNumColumns = -1;
	int mNumRows = -1;
	int mRowHeight = -1;
	
	ListAdapter mMainAdapter;
	/**
	 * Logical page the grid ranges were last filled for; layoutChildren sets it to -1 so that
	 * updateLogicPage refills even when the page number is unchanged.
	 */
	int mLastCurrentLogicPage = 0;
	/**
	 * Offset added to the screen index to get the logical page; it can be negative, e.g. -2 when
	 * screen 2 shows page 0.
	 */
	int mLogicPage = 0;
	boolean mFirstInitialized = false;
	/**
	 * Set by every setter that changes geometry or data; onMeasure clears it and runs
	 * layoutChildren once.
	 */
	boolean mNeedLayoutChildren = true;
	/**
	 * Background kept while no grids exist yet; lazyInitialize applies it to each grid it creates.
	 */
	Drawable mBackgroundDrawable;
	
	DataSetObserver mDataSetObserver;
	PageChangedListener mPageChangedListener;
	OnGridViewItemClickListener mOnGridViewItemClickListener;
	OnItemClickListener mOnItemClickListener;
	
	/**
	 * Adapter over a window of mCount items starting at mStart in another adapter; every position
	 * is shifted by mStart before delegating.
	 */
	class RangeAdapter extends BaseAdapter {
		
		int mStart;
		int mCount;		
		ListAdapter mAdapter;
		
		public RangeAdapter(int start, int count, ListAdapter adapter) {
			mStart = start;
			mCount = count;
			mAdapter = adapter;
		}
		
		public void setRange(int start, int count) {
			mStart = start;
			mCount = count;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Clamps the window to the items left after mStart, e.g. 10 items with start 6 and
			// count 6 give min(4, 6) = 4; returns 0 while the view has no main adapter.
			if (mMainAdapter == null) 
				return 0;
			
			int max = mAdapter.getCount();
			int count = Math.min(max - mStart, mCount);
			return Math.min(count, mMainAdapter.getCount());
		}
		
		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position + mStart);
		}
		
		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position + mStart);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mAdapter.getView(position + mStart, convertView, parent);
		}
	}
	
	/**
	 * Turns a grid-local click into a main-adapter index: on a page starting at 12, a click at
	 * position 2 reports 14.
	 */
	class OnGridViewItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mOnItemClickListener != null) {
				RangeAdapter adapter = (RangeAdapter) parent.getAdapter();
				mOnItemClickListener.onItemClick(PageGridView.this, view, adapter.mStart + position, id);
			}
		}
	}

	public PageGridView(Context context) {
		super(context);
		
		initPageGridView(context);
	}
	
	private void initPageGridView(Context context) {
		mDataSetObserver = new PagedGridViewDataSetObserver();
		mOnGridViewItemClickListener = new OnGridViewItemClickListener();
	}
	
	public void setPageChangedListener(PageChangedListener l) {
		mPageChangedListener = l;
	}
	
	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}

	public void setColumnsAndRows(int numColumns, int numRows) {
		setNumColumns(numColumns);
		setNumRows(numRows);
	}
	
	public void setNumRows(int numRows) {
		mNumRows = numRows;
		mNeedLayoutChildren = true;
	}
	
	public int getNumRows() {
		return mNumRows;
	}
	
	public void setNumColumns(int numColumns) {
		mNumColumns = numColumns;
		mNeedLayoutChildren = true;
	}
	
	public int getNumColumns() {
		return mNumColumns;
	}
	
	public void setRowHeight(int rowHeight) {
		mRowHeight = rowHeight;
		mNeedLayoutChildren = true;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		// Grids are created here, before layoutChildren loops over the children, so the setup
		// calls must come before the first measure.
		if (!mFirstInitialized) {
			mFirstInitialized = true;
			lazyInitialize();
		}
		
		if (mNeedLayoutChildren) {
			mNeedLayoutChildren = false;
			layoutChildren();
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Gives each grid the column count and a height of mRowHeight * mNumRows through its existing
	 * layout params, then brings the logical page back into range, since a changed data set can
	 * leave it outside.
	 */
	private void layoutChildren() {
		if (mNumColumns < 0 || mNumRows < 0)
			throw new Error("Must call 'setColumnsAndRows' first");
		
		if (mRowHeight < 0)
			throw new Error("Must call 'setRowHeight' first");
		
		ListAdapter adapter = getAdapter();
		if (adapter == null)
			throw new Error("Must call 'setAdapter' first");
		
		int maxPageNum = getMaxPageIndex();
		
		int height = mRowHeight * mNumRows;
		final int childCount = getChildCount();
		for (int i=0; i<childCount; i++) {
			GridView gv = (GridView) getPageAt(i);
			gv.setNumColumns(mNumColumns);
			ViewGroup.LayoutParams lp = gv.getLayoutParams();
			lp.height = height;
		}
		
		int currentScreen = getCurrentScreen();
		int currentLogicPage = mLogicPage + currentScreen;
		//fix position if data set has changed
		if (currentLogicPage < 0) {
			// Below zero wraps to the last page and past the last wraps to 0; either way
			// mLogicPage is reset so that mLogicPage + currentScreen equals the new page.
			currentLogicPage = maxPageNum;
			mLogicPage = maxPageNum - currentScreen;
		} else if (currentLogicPage > maxPageNum) {
			currentLogicPage = 0;
			mLogicPage = -currentScreen;
		}
		// Forces updateLogicPage to refill all ranges, since columns, rows or data may have
		// changed even if the page number did not.
		mLastCurrentLogicPage = -1;
		updateLogicPage(currentLogicPage, maxPageNum);
	}
	
	public int getMaxPageIndex() {
		ListAdapter adapter = getAdapter();
		if (adapter == null)
			throw new Error("Must call 'setAdapter' first");
		
		// Ceiling of items over items per page, minus one: 10 items with 3 columns and 2 rows give
		// (10 + 5) / 6 - 1 = 1, so pages 0 and 1; an empty adapter gives -1.
		final int count = mNumColumns * mNumRows;
		return (adapter.getCount() + count - 1) / count - 1;
	}
	
	public ListAdapter getAdapter() {
		return mMainAdapter;
	}
	
	public void setAdapter(ListAdapter adapter) {
		// The observer is moved from the old adapter to the new one, so the old adapter's changes
		// stop triggering relayouts.
		if (mMainAdapter != null) {
			mMainAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		
        if (adapter != null) {
        	adapter.registerDataSetObserver(mDataSetObserver);
        }
        
		mNeedLayoutChildren = true;		
		mMainAdapter = adapter;
		
		final int size = getChildCount();
		for (int i=0; i<size; i++) {
			PageProxy page = (PageProxy) getChildAt(i);
			GridView gv = (GridView) page.getChildAt(0);
			// Each child is a PageProxy wrapping a GridView. Its RangeAdapter is pointed at the new
			// adapter and set again, so the grid drops and rebuilds its item views.
			((RangeAdapter) gv.getAdapter()).mAdapter = adapter;
			gv.setAdapter(gv.getAdapter());
		}

		requestLayout();
	}
	
	/**
	 * Builds INTERNAL_GRID_VIEW_COUNT grids, each holding an empty RangeAdapter over the main
	 * adapter; updateLogicPage gives them real ranges later.
	 */
	private void lazyInitialize() {
		if (mNumColumns < 0 || mNumRows < 0)
			throw new Error("Must call 'setColumnsAndRows' first");
		
		if (mRowHeight < 0)
			throw new Error("Must call 'setRowHeight' first");
		
		ListAdapter adapter = getAdapter();
		if (adapter == null)
			throw new Error("Must call 'setAdapter' first");
		
		Context context = getContext();
		int height = mRowHeight * mNumRows;
		for (int i=0; i<INTERNAL_GRID_VIEW_COUNT; i++) {
			GridView gv = new GridView(context);
			gv.setNumColumns(mNumColumns);
			
			gv.setAdapter(new RangeAdapter(0, 0, adapter));
			if (mBackgroundDrawable != null) {
				gv.setBackgroundDrawable(mBackgroundDrawable);
			}
			
			gv.setOnItemClickListener(mOnGridViewItemClickListener);
			
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, height);
			addPage(gv, lp);
		}
	}
	
	/**
	 * Before lazyInitialize there are no children, so the color is kept for later; afterwards each
	 * grid gets it directly. None of the three background overrides sets the container's own
	 * background.
	 */
	@Override
	public void setBackgroundColor(int color) {
		final int count = getChildCount();
		if (count > 0) {
	        for (int i=0; i<count; i++) {
	        	GridView gv = (GridView) getPageAt(i);
	        	gv.setBackgroundColor(color);
	        }
		} else {
	    	mBackgroundDrawable = new ColorDrawable(color);
	    }
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		final int count = getChildCount();
		if (count > 0) {
	        for (int i=0; i<count; i++) {
	        	GridView gv = (GridView) getPageAt(i);
	        	gv.setBackgroundResource(resid);
	        }
	    } else {
	    	mBackgroundDrawable = getContext().getResources().getDrawable(resid);
	    }
	}
	
	@Override
	public void setBackgroundDrawable(Drawable drawable) {
		final int count = getChildCount();
		if (count > 0) {
	        for (int i=0; i<count; i++) {
	        	GridView gv = (GridView) getPageAt(i);
	        	gv.setBackgroundDrawable(drawable);
	        }
	    } else {
			mBackgroundDrawable = drawable;
		}
	}
	
	public void setSelector(int resID) {
		setSelector(getResources().getDrawable(resID));
	}
	
	/**
	 * Only grids that already exist get the selector, and nothing is stored for grids built later;
	 * null becomes a transparent drawable, which setSelectorInvisible relies on.
	 */
	public void setSelector(Drawable sel) {
    	if (sel == null) {
    		sel = new ColorDrawable(Color.TRANSPARENT);
    	}
    	final int count = getChildCount();
        for (int i=0; i<count; i++) {
        	GridView gv = (GridView) getPageAt(i);
        	gv.setSelector(sel);
        }
    }
	
	public void setSelectorInvisible() {
		setSelector(null);
	}
	
	@Override
	protected void updateIndicator(int nextScreen) {
		// Wraps mLogicPage + mCurrentPage into 0..maxPage: with maxPage 2, page 3 becomes 0 and
		// page -1 becomes 2.
		if (mPageChangedListener != null) {
			int page = mLogicPage + mCurrentPage;
			int maxPage = getMaxPageIndex();
			if (page > maxPage) {
				page -= maxPage + 1;
			} else if (page < 0) {
				page = maxPage + page + 1;
			}
			mPageChangedListener.onPageChanged(page, maxPage);
		}
	}

	@Override
	protected void onBackWrap() {
		// Adding the grid count keeps mLogicPage plus the screen index the same when that index
		// drops by the same count.
		mLogicPage += INTERNAL_GRID_VIEW_COUNT;
	}

	@Override
	protected void onForwardWrap() {
		// Mirror of onBackWrap: subtracting balances a screen index that rises by the grid count.
		mLogicPage -= INTERNAL_GRID_VIEW_COUNT;
	} 
	
	/**
	 * Flags a relayout while an adapter is set and tells each grid's RangeAdapter about the
	 * change, so every grid redraws from the new data.
	 */
	class PagedGridViewDataSetObserver extends DataSetObserver {
		
        public void onChanged() {
        	if (mMainAdapter != null) {
	        	mNeedLayoutChildren = true;
	        	requestLayout();
        	}
        	final int count = getChildCount();
        	for (int i=0; i<count; i++) {
        		PageProxy page = (PageProxy) getChildAt(i);
        		GridView gv = (GridView) page.getChildAt(0);
        		RangeAdapter adapter = (RangeAdapter)gv.getAdapter();
        		adapter.notifyDataSetChanged();
        	}
            super.onChanged();
        }

        public void onInvalidated() {
        	if (mMainAdapter != null) {
        		mNeedLayoutChildren = true;
	        	requestLayout();
        	}
        	final int count = getChildCount();
        	for (int i=0; i<count; i++) {
        		PageProxy page = (PageProxy) getChildAt(i);
        		GridView gv = (GridView) page.getChildAt(0);
        		RangeAdapter adapter = (RangeAdapter) gv.getAdapter();
        		adapter.notifyDataSetInvalidated();
        	}
        }
    }
	
	@Override
	protected void onScrollEnd() {
		// Same wrapping as layoutChildren, but mLastCurrentLogicPage is kept, so the ranges are
		// refilled only when the logical page actually changed.
		final int currentScreen = getCurrentScreen();
		final int maxPageNum = getMaxPageIndex();
		int currentLogicPage = mLogicPage + currentScreen;
		
		if (currentLogicPage < 0) {
			currentLogicPage = maxPageNum;
			mLogicPage = maxPageNum - currentScreen;
		} else if (currentLogicPage > maxPageNum) {
			currentLogicPage = 0;
			mLogicPage = -currentScreen;
		}
		
		updateLogicPage(currentLogicPage, maxPageNum);
	}
	
	/**
	 * Gives the previous, current and next grids their slices, wrapping previous below 0 to the
	 * last page and next past the last page to 0. With 6 items per page, page 0 and max 2:
	 * previous shows 12..17, current 0..5, next 6..11.
	 */
	private void updateLogicPage(int currentLogicPage, int maxPageNum) { 
		if (mLastCurrentLogicPage != currentLogicPage) {
			mLastCurrentLogicPage = currentLogicPage;
			
			int count = mNumColumns * mNumRows;
			
			GridView gv;
			RangeAdapter adapter;
			int page;
			
			gv = (GridView) getPrevPage();
			page = currentLogicPage - 1;
			if (page < 0) 
				page = maxPageNum;
			adapter = (RangeAdapter)gv.getAdapter();
			adapter.setRange(page * count, count);
			
			page = currentLogicPage;
			gv = (GridView)getCurrentPage();
			adapter = (RangeAdapter)gv.getAdapter();
			adapter.setRange(page * count, count);
			
			gv = (GridView) getNextPage();
			page = currentLogicPage + 1;
			if (page > maxPageNum) 
				page = 0;
			adapter = (RangeAdapter)gv.getAdapter();
			adapter.setRange(page * count, count);
		}
	}
}
