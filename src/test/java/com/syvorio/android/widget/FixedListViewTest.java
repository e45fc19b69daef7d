/*
 * Tests FixedListView, which shows one child per adapter item, through an adapter that records
 * each convertView it is handed. The test checks that a data change hands back existing children
 * as convertViews and asks for fresh views only past them, and that a new adapter starts from
 * scratch and stops the old one's changes from rebuilding the list.
 */
package com.syvorio.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FixedListViewTest {
	static class Adapter extends BaseAdapter {
		final List<String> items = new ArrayList<String>();
		/**
		 * Each getView call appends the convertView it got, null when the list asks for a fresh
		 * view.
		 */
		final List<View> converts = new ArrayList<View>();

		Adapter(String... items) {
			this.items.addAll(Arrays.asList(items));
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			converts.add(convertView);
			// Returns the view it was handed when there is one, so an unchanged child object shows
			// the list passed it back.
			TextView text = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
			text.setText(items.get(position));
			return text;
		}
	}

	static String shown(FixedListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			sb.append(((TextView) list.getChildAt(i)).getText());
		}
		return sb.toString();
	}

	@Test
	public void showsOneChildPerItemAndRebuildsOnChange() {
		FixedListView list = new FixedListView(RuntimeEnvironment.getApplication());
		Adapter adapter = new Adapter("a", "b", "c");
		list.setAdapter(adapter);
		assertEquals("abc", shown(list));
		View first = list.getChildAt(0);

		adapter.items.add("d");
		adapter.converts.clear();
		adapter.notifyDataSetChanged();
		assertEquals("abcd", shown(list));
		// Position 0 is handed the old first child and the list keeps it; position 3 is new and
		// gets null.
		assertSame(first, adapter.converts.get(0));
		assertEquals(null, adapter.converts.get(3));
		assertSame(first, list.getChildAt(0));

		Adapter next = new Adapter("x");
		list.setAdapter(next);
		assertEquals("x", shown(list));
		// Children of the old adapter are not offered to the new one.
		assertEquals(null, next.converts.get(0));
		adapter.notifyDataSetChanged();
		// A change on the replaced adapter no longer rebuilds the list.
		assertEquals("x", shown(list));
	}
}
