/*
 * Exercises PageGridView over a 25-item ArrayAdapter shown 3 columns by 2 rows, so 6 items a page
 * and 5 pages. Swipes are flings made with Gestures.drag and settled with drawFor, and shown reads
 * the items of the GridView on the current page. The tests check circular paging, the page-change
 * listener's page and maximum, following changed or replaced adapters, click positions mapped back
 * to the adapter, and background and selector reaching every grid page.
 */
package com.syvorio.android.widget;

import static com.syvorio.android.widget.Gestures.drag;
import static com.syvorio.android.widget.Gestures.drawFor;
import static com.syvorio.android.widget.Gestures.idle;
import static com.syvorio.android.widget.Gestures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageGridViewTest {
	Activity activity;
	PageGridView grid;
	ArrayAdapter<String> adapter;
	/**
	 * Each page change appends page/max, where max is the last page index, 4 for 25 items.
	 */
	final List<String> pages = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		for (int i = 0; i < 25; i++) {
			adapter.add(String.valueOf(i));
		}
		grid = new PageGridView(activity);
		grid.setColumnsAndRows(3, 2);
		grid.setRowHeight(40);
		grid.setAdapter(adapter);
		grid.setPageChangedListener((page, max) -> pages.add(page + "/" + max));
	}

	void show() {
		activity.setContentView(grid);
		idle(0);
	}

	/** The items the grid on show lays out. */
	String shown() {
		GridView gv = (GridView) grid.getCurrentPage();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < gv.getChildCount(); i++) {
			sb.append(sb.length() == 0 ? "" : " ").append(((TextView) gv.getChildAt(i)).getText());
		}
		return sb.toString();
	}

	void swipe(boolean left) {
		if (left) {
			// Right to left moves to the next page; the left-to-right drag moves to the previous
			// one.
			drag(grid, 250, 30, 100, 30, 60, true);
		} else {
			drag(grid, 70, 30, 220, 30, 60, true);
		}
		drawFor(grid, 500);
	}

	@Test
	public void pagesThroughTheAdapterInACircle() {
		show();
		assertEquals("0 1 2 3 4 5", shown());
		swipe(true);
		assertEquals("6 7 8 9 10 11", shown());
		swipe(true);
		swipe(true);
		swipe(true);
		// Page 4 holds only item 24: 25 items at 6 a page leave one.
		assertEquals("24", shown());
		swipe(true);
		// From the last page, the next is page 0 again.
		assertEquals("0 1 2 3 4 5", shown());
		swipe(false);
		assertEquals("24", shown());
		// Three swipes forward, one that wraps to 0, then one back that wraps to 4.
		assertEquals("[1/4, 2/4, 3/4, 4/4, 0/4, 4/4]", pages.toString());

		// Fewer items: the page comes back into range.
		adapter.clear();
		for (int i = 0; i < 10; i++) {
			adapter.add("n" + i);
		}
		// Ten items fill only two pages, so page 4 is out of range and page 0 shows.
		idle(0);
		assertEquals("n0 n1 n2 n3 n4 n5", shown());
	}

	@Test
	public void aNewAdapterReplacesTheOldOne() {
		show();
		ArrayAdapter<String> other = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		for (int i = 0; i < 8; i++) {
			other.add("B" + i);
		}
		grid.setAdapter(other);
		// The new adapter starts from its first page.
		idle(0);
		assertEquals("B0 B1 B2 B3 B4 B5", shown());
		swipe(true);
		assertEquals("B6 B7", shown());
		other.add("B8");
		// B8 joins the second page once the adapter's change is idled through.
		idle(0);
		assertEquals("B6 B7 B8", shown());
	}

	@Test
	public void aClickGivesTheAdapterPosition() {
		List<Integer> clicked = new ArrayList<Integer>();
		grid.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));
		show();
		swipe(true);
		// On the second page, child 4 is row 1, column 1, which is adapter item 6 + 4 = 10.
		View item = ((GridView) grid.getCurrentPage()).getChildAt(4); // second row, middle
		int[] at = new int[2];
		int[] origin = new int[2];
		item.getLocationInWindow(at);
		grid.getLocationInWindow(origin);
		// The item's window position made relative to the grid, plus 10, lands the tap inside the
		// item.
		tap(grid, at[0] - origin[0] + 10, at[1] - origin[1] + 10);
		assertEquals("[10]", clicked.toString());
	}

	@Test
	public void backgroundAndSelectorReachEveryGrid() {
		// Set before show, before the grids exist, yet checked on each of the three grid pages
		// after.
		grid.setBackgroundColor(0xFFFF0000); // before the grids exist
		show();
		for (int i = 0; i < 3; i++) {
			GridView gv = (GridView) grid.getPageAt(i);
			assertEquals(0xFFFF0000, ((ColorDrawable) gv.getBackground()).getColor());
		}
		grid.setBackgroundColor(0xFF00FF00);
		Drawable selector = new ColorDrawable(0xFF0000FF);
		// Set after show, the background and selector reach every grid at once.
		grid.setSelector(selector);
		for (int i = 0; i < 3; i++) {
			GridView gv = (GridView) grid.getPageAt(i);
			assertEquals(0xFF00FF00, ((ColorDrawable) gv.getBackground()).getColor());
			assertSame(selector, gv.getSelector());
		}
	}
}
