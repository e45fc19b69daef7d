/*
 * Checks which pages StrategyPageContainer draws, and in what order, while a drag is held. The
 * container is tested once with a stub strategy that records page numbers instead of drawing, and
 * once with no strategy, where each Page records its own index in onDraw. Both write into the
 * shared list drawn. drawnDuringDrag clears that list just before the one draw it inspects, and
 * the stub reads leftOrder through isLeftOrder.
 */
package com.syvorio.android.widget;

import static com.syvorio.android.widget.Gestures.drag;
import static com.syvorio.android.widget.Gestures.draw;
import static com.syvorio.android.widget.Gestures.drawFor;
import static com.syvorio.android.widget.Gestures.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StrategyPageContainerTest {
	final List<Integer> drawn = new ArrayList<Integer>();
	/**
	 * The test flips this field between calls to make the stub report the other order.
	 */
	boolean leftOrder = true;

	class Page extends View {
		final int index;

		Page(Activity a, int index) {
			super(a);
			this.index = index;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			drawn.add(index);
		}
	}

	class Strategy extends PageSwitchStrategy {
		@Override
		public void setPageContainer(PageContainer container) {
		}

		@Override
		public void drawPage(Canvas canvas, int page, long drawingTime) {
			drawn.add(page);
		}

		@Override
		public boolean isLeftOrder() {
			return leftOrder;
		}
	}

	/** The pages drawn at a held drag by dx from where the container stands. */
	List<Integer> drawnDuringDrag(StrategyPageContainer pages, int dx) {
		// The final false keeps the finger down, so the draw below sees the pages mid-drag.
		drag(pages, 160, 50, 160 + dx, 50, 500, false);
		drawn.clear();
		draw(pages);
		List<Integer> result = new ArrayList<Integer>(drawn);
		// Cancelling, then drawing for 500 ms, lets the container settle, so each call starts its
		// drag from the same page.
		Gestures.touch(pages, 0, 0, android.view.MotionEvent.ACTION_CANCEL, 0, 0);
		drawFor(pages, 500);
		return result;
	}

	@Test
	public void theStrategyDrawsTheVisiblePagesInItsOrder() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StrategyPageContainer pages = new StrategyPageContainer(activity);
		for (int i = 0; i < 3; i++) {
			pages.addPage(new Page(activity, i), new ViewGroup.LayoutParams(-1, 100));
		}
		activity.setContentView(pages);
		idle(0);

		pages.setStrategy(new Strategy());
		assertEquals("[0, 1]", drawnDuringDrag(pages, -100).toString());
		// A drag to the right asks the strategy for page -1, the one left of the first, before
		// page 0.
		assertEquals("[-1, 0]", drawnDuringDrag(pages, 100).toString());
		leftOrder = false;
		// With isLeftOrder false, the strategy receives the same two pages in reverse order.
		assertEquals("[1, 0]", drawnDuringDrag(pages, -100).toString());

		// Without a strategy, the pages draw themselves; the last stands left of the first.
		pages.setStrategy(null);
		// Without a strategy, page 2 is drawn on the left of page 0.
		assertEquals("[2, 0]", drawnDuringDrag(pages, 100).toString());
		assertEquals("[0, 1]", drawnDuringDrag(pages, -100).toString());
	}
}
