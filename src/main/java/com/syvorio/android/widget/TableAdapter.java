package com.syvorio.android.widget;

import android.widget.BaseAdapter;

/**
 * An adapter that must also handle an item moving from one position to another.
 */
public abstract  class TableAdapter extends BaseAdapter
{
	/**
	 * Notify the coming of an itemMoved event.
	 */
	abstract public void itemMoved(int fromPosition, int toPosition);
}
