/*
 * Shows every item of a ListAdapter as a child of a vertical LinearLayout, with no scrolling and
 * no view reuse beyond reuse by position. setAdapter swaps the data observer and calls
 * layoutChildren, which rebuilds all children. The observer calls it again on every change or
 * invalidation, and each item gets its previous view at the same index as the convert view.
 */
package com.syvorio.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class FixedListView extends LinearLayout {

    ListAdapter mAdapter;
    AdapterDataSetObserver mDataSetObserver;
    ArrayList<View> mItemViews = new ArrayList<View>();

    public FixedListView(Context context) {
        super(context);
        initFixedListView(context);
    }

    public FixedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFixedListView(context);
    }

    private void initFixedListView(Context context) {
        // we need a vertical style!
        setOrientation(LinearLayout.VERTICAL);
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ListAdapter adapter) {
        // The old observer is removed before the adapter is replaced, so it stops rebuilding this
        // view. resetList also drops the old views so they are not offered to the new adapter.
        if (null != mAdapter) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        resetList();
        mAdapter = adapter;
        if (mAdapter != null) {
            mDataSetObserver = new AdapterDataSetObserver();
            mAdapter.registerDataSetObserver(mDataSetObserver);
            layoutChildren();
        }
        requestLayout();
    }

    private void resetList() {
        removeAllViews();
        mItemViews.clear();
    }

    private void layoutChildren() {
        ArrayList<View> views = new ArrayList<View>();

        // The size is taken before removal, and children are removed before getView. This way a
        // recycled view that comes back has no parent when addView adds it again, which addView
        // requires.
        final int size = mItemViews.size();
        // remove all views from list
        removeAllViews();
        // get item view from adapter and add it to internal list to draw it.
        final int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View recycledView = i < size ? mItemViews.get(i) : null;
            View view = mAdapter.getView(i, recycledView, this);
            views.add(view);
            // Each item gets fresh WRAP_CONTENT params, which replace any params the adapter's
            // view carried.
            LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            addView(view, params);
        }

        mItemViews = views;
    }

    // Rebuilds the item views when the adapter data changes
    class AdapterDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            layoutChildren();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            layoutChildren();
            requestLayout();
        }
    }
}
