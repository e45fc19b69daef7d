/*
 * Tests TableView over a grid of 3 columns and 120 px rows, fed by an adapter that counts recycled
 * views. The adapter's cells and its itemMoved write drag, drop and move events into the shared
 * log. show builds the table, gives it the adapter, and lays it out and draws it. The helpers then
 * find the loaded cells in the content view by their pixel position. The tests cover scrolling
 * with recycling, adapter swaps, click positions, drag-and-drop reordering, auto-scroll during a
 * drag, and the overscroll edges.
 */
package com.syvorio.android.widget;

import static com.syvorio.android.widget.Gestures.drag;
import static com.syvorio.android.widget.Gestures.draw;
import static com.syvorio.android.widget.Gestures.drawFor;
import static com.syvorio.android.widget.Gestures.idle;
import static com.syvorio.android.widget.Gestures.tap;
import static com.syvorio.android.widget.Gestures.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvorio.android.content.res.ResourceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TableViewTest {
	Activity activity;
	TableView table;
	Adapter adapter;
	final List<String> log = new ArrayList<String>();

	class Cell extends TextView implements TableView.DragDropListener {
		Cell(Activity a) {
			super(a);
		}

		@Override
		public int onDrag(View view) {
			log.add("drag " + getText());
			return 0;
		}

		@Override
		public int onDrop(View view) {
			log.add("drop " + getText());
			// The test waits through the 300 returned here: 100 ms after the drop the cell is
			// still enlarged, and 700 ms later it is back to size.
			return 300;
		}
	}

	class Adapter extends TableAdapter {
		final int count;
		int converted;

		Adapter(int count) {
			this.count = count;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// converted counts the views handed back for reuse; the first screenful must not need
			// any.
			if (convertView != null) {
				converted++;
			}
			Cell cell = convertView != null ? (Cell) convertView : new Cell(activity);
			cell.setText(String.valueOf(position));
			cell.setBackgroundColor(0xFFFFFFFF);
			return cell;
		}

		@Override
		public void itemMoved(int fromPosition, int toPosition) {
			log.add("moved " + fromPosition + " to " + toPosition);
		}
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ResourceManager.init(activity);
	}

	void show(int count) {
		table = new TableView(activity);
		table.setNumColumns(3);
		table.setRowHeight(120);
		adapter = new Adapter(count);
		table.setAdapter(adapter);
		activity.setContentView(table);
		idle(0);
		drawFor(table, 40);
	}

	TableView.TableViewContent content() {
		// Reads the table's content view directly from its field, since the cells are its
		// children.
		return table.mContentView;
	}

	/** Each loaded cell shows the item of its slot, at the slot's size; returns how many. */
	int assertCellsOnTheirSlots(int columns, int rowHeight) {
		// slot = row × columns + column, worked out from the cell's offset. For example, a cell at
		// left 212 and top 240 with width 106 is slot 2 × 3 + 2 = 8. Each cell is a ViewGroup that
		// wraps the adapter's TextView as child 0.
		int width = table.getWidth() / columns;
		for (int i = 0; i < content().getChildCount(); i++) {
			View cell = content().getChildAt(i);
			int slot = cell.getTop() / rowHeight * columns + cell.getLeft() / width;
			assertEquals(0, cell.getLeft() % width);
			assertEquals(width, cell.getWidth());
			assertEquals(rowHeight, cell.getHeight());
			assertEquals(String.valueOf(slot), ((TextView) ((ViewGroup) cell).getChildAt(0)).getText());
		}
		return content().getChildCount();
	}

	/** The cell at the centre of a slot of the content. */
	View cellAt(int slot) {
		for (int i = 0; i < content().getChildCount(); i++) {
			View cell = content().getChildAt(i);
			// The values 3, 106 and 120 are fixed here: 3 columns of 106 px and rows of 120 px, as
			// show lays the table out.
			if (cell.getLeft() == slot % 3 * 106 && cell.getTop() == slot / 3 * 120) {
				return cell;
			}
		}
		throw new AssertionError("no cell at " + slot);
	}

	CharSequence textAt(int slot) {
		return ((TextView) ((ViewGroup) cellAt(slot)).getChildAt(0)).getText();
	}

	@Test
	public void showsAndScrollsRecyclingCells() {
		show(100);
		assertTrue(assertCellsOnTheirSlots(3, 120) >= 12);
		assertEquals(0, adapter.converted);

		table.smoothScrollToPosition(90);
		drawFor(table, 600);
		// Position 90 is in row 30 (90 / 3). Its top relative to the viewport must leave the whole
		// 120 px row visible.
		int row30 = 30 * 120 - table.getScrollY();
		assertTrue(row30 >= 0 && row30 + 120 <= table.getHeight());
		assertTrue(adapter.converted > 0);
		assertCellsOnTheirSlots(3, 120);
		try {
			// With 100 items the last position is 99, so 100 must be rejected.
			table.smoothScrollToPosition(100);
			throw new AssertionError("no error");
		} catch (IllegalArgumentException expected) {
		}

		// Changing the columns and row height must lay out the existing cells again at the new
		// slot size.
		table.setNumColumns(4);
		table.setRowHeight(100);
		drawFor(table, 100);
		assertCellsOnTheirSlots(4, 100);
	}

	@Test
	public void anAdapterMayComeLateBeReplacedOrBeRemoved() {
		table = new TableView(activity);
		table.setNumColumns(3);
		table.setRowHeight(120);
		activity.setContentView(table);
		idle(0);
		drawFor(table, 40); // sized and drawn with no adapter yet
		assertEquals(0, content().getChildCount());
		table.setAdapter(new Adapter(100));
		drawFor(table, 40);
		assertTrue(assertCellsOnTheirSlots(3, 120) >= 12);
		table.setAdapter(new Adapter(5));
		drawFor(table, 40);
		assertEquals(5, assertCellsOnTheirSlots(3, 120));
		table.setAdapter(null);
		drawFor(table, 40);
		assertEquals(0, content().getChildCount());
	}

	@Test
	public void clicksGiveTheAdapterPosition() {
		show(100);
		table.setOnItemClickListener((t, view, position) -> log.add("click " + position));
		table.setOnItemLongClickListener((t, view, position) -> log.add("long " + position) || true);
		// This tap lands at the centre of slot 4 (column 1, row 1). The press below, held 1000 ms,
		// lands at slot 8 (column 2, row 2). The long-click listener returns true, and the log
		// shows no click after it.
		tap(table, 106 + 50, 120 + 60);
		long down = SystemClock.uptimeMillis();
		touch(table, down, down, MotionEvent.ACTION_DOWN, 212 + 50, 240 + 60);
		idle(1000);
		touch(table, down, down + 1000, MotionEvent.ACTION_UP, 212 + 50, 240 + 60);
		idle(100);
		assertEquals("[click 4, long 8]", log.toString());
	}

	/** A long press on the slot's cell, then moves to the point, held. */
	void longPressAndMove(int slot, float x, float y) {
		View cell = cellAt(slot);
		// The cell's top is in content coordinates, while touch points are relative to the
		// scrolled viewport, hence the subtraction of scrollY.
		float x0 = cell.getLeft() + 50, y0 = cell.getTop() + 60 - table.getScrollY();
		long down = SystemClock.uptimeMillis();
		touch(table, down, down, MotionEvent.ACTION_DOWN, x0, y0);
		idle(1000);
		// The move comes in ten steps with 20 ms of drawing after each, so the drag follows the
		// finger gradually.
		for (int i = 1; i <= 10; i++) {
			touch(table, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x0 + (x - x0) * i / 10, y0 + (y - y0) * i / 10);
			drawFor(table, 20);
		}
	}

	void release(float x, float y) {
		// The finger is lifted without touching the clock first; only the event time is current.
		touch(table, 0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void dragAndDropMovesTheItem() {
		show(100);
		table.setLongPressDragEnabled(true);
		View lifted = cellAt(0);
		longPressAndMove(0, 106 + 50, 120 + 60);
		assertEquals("[drag 0]", log.toString());
		// While lifted, the cell is twice the column width.
		assertEquals(2 * 106, ((Component) lifted).getW());
		drawFor(table, 600);
		// Over slot 4: items 1..4 move back a slot each, 5 stays.
		assertEquals("1", textAt(0));
		assertEquals("4", textAt(3));
		assertEquals("5", textAt(5));

		release(106 + 50, 120 + 60);
		assertEquals("[drag 0, drop 0, moved 0 to 4]", log.toString());
		drawFor(table, 100);
		// The drop has been logged, yet the cell keeps its doubled width through the delay that
		// onDrop returned.
		assertEquals(2 * 106, lifted.getWidth()); // still enlarged during onDrop's delay
		drawFor(table, 700);
		assertEquals(106, lifted.getWidth());
		// Once settled, the cell stands at slot 4, the slot where it was dropped.
		assertEquals(106, lifted.getLeft());
		assertEquals(120, lifted.getTop());
	}

	@Test
	public void aDropPastTheLastItemLandsOnTheLast() {
		show(8);
		table.setLongPressDragEnabled(true);
		// With 8 items, slot 8 is empty, so the drop lands on the last item, 7.
		longPressAndMove(0, 212 + 50, 240 + 60);
		release(212 + 50, 240 + 60);
		assertTrue(log.toString(), log.contains("moved 0 to 7"));
	}

	@Test
	public void holdingADragNearTheBottomScrollsTheTable() {
		show(100);
		table.setLongPressDragEnabled(true);
		// The finger stops 20 px above the bottom edge and is held there for 500 ms.
		longPressAndMove(0, 50, table.getHeight() - 20);
		drawFor(table, 500);
		assertTrue(table.getScrollY() > 100);
	}

	@Test
	public void overScrollShowsTheEdgeAndSpringsBack() {
		show(100);
		// The expected colours are read from the same resource drawables that the edge paints
		// with.
		int background = WindowOuterEdgeTest.colorOf("overscrollview_window_background");
		int topShadow = WindowOuterEdgeTest.colorOf("overscrollview_top_edge_outer_shadow");
		int bottomShadow = WindowOuterEdgeTest.colorOf("overscrollview_bottom_edge_outer_shadow");
		int[] at = new int[2];
		table.getLocationInWindow(at);

		// Dragging down 200 px at the top pulls scrollY negative; gap is how far the content has
		// been pulled down.
		drag(table, 150, 100, 150, 300, 500, false);
		int gap = -table.getScrollY();
		assertTrue(gap > 60);
		Bitmap screen = draw(table.getRootView());
		assertEquals(background, screen.getPixel(150, at[1] + 20));
		// at[1] turns the table's position into window rows. Two pixels above the displaced
		// content top must be the top shadow.
		assertEquals(topShadow, screen.getPixel(150, at[1] + gap - 2));
		release(150, 300);
		drawFor(table, 1000);
		assertEquals(0, table.getScrollY());

		// range is the largest in-bounds scroll; the bottom gap is measured beyond it.
		int range = content().getHeight() - table.getHeight();
		table.scrollTo(0, range);
		drawFor(table, 100);
		drag(table, 150, 300, 150, 100, 500, false);
		gap = table.getScrollY() - range;
		assertTrue(gap > 60);
		screen = draw(table.getRootView());
		int bottom = at[1] + table.getHeight();
		assertEquals(background, screen.getPixel(150, bottom - 20));
		// Two pixels below the displaced content bottom must be the bottom shadow.
		assertEquals(bottomShadow, screen.getPixel(150, bottom - gap + 2));
		release(150, 100);
		drawFor(table, 1000);
		assertEquals(range, table.getScrollY());
	}
}
