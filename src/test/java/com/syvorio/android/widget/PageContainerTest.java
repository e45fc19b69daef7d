/*
 * Swipes a PageContainer of three full-width pages with Gestures.drag and steps the scroll with
 * drawFor. Recording overrides the wrap, indicator and scroll-end hooks to log their order, with
 * the page the indicator sees. The test checks that flings wrap between the first and last
 * screens, that slow drags settle on the nearest screen, and which pages sit before and after the
 * current one.
 */
package com.syvorio.android.widget;

import static com.syvorio.android.widget.Gestures.drag;
import static com.syvorio.android.widget.Gestures.drawFor;
import static com.syvorio.android.widget.Gestures.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageContainerTest {
	static class Recording extends PageContainer {
		final StringBuilder log = new StringBuilder();

		Recording(Activity a) {
			super(a);
		}

		@Override
		protected void onBackWrap() {
			log.append("back ");
		}

		@Override
		protected void onForwardWrap() {
			log.append("forward ");
		}

		@Override
		protected void updateIndicator(int nextScreen) {
			// mCurrentPage is logged too, showing it already holds the new screen when the
			// indicator is told.
			log.append("indicator " + nextScreen + " at " + mCurrentPage + " ");
		}

		@Override
		protected void onScrollEnd() {
			log.append("end");
		}
	}

	@Test
	public void swipesPageInACircleWrappingTheScreenIndexAtBothEnds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Recording pages = new Recording(activity);
		for (int i = 0; i < 3; i++) {
			// -1 is MATCH_PARENT, so each page spans the 320-pixel width and screen n rests at
			// scroll x 320 n.
			pages.addPage(new View(activity), new ViewGroup.LayoutParams(-1, 100));
		}
		activity.setContentView(pages);
		idle(0);
		assertEquals(320, pages.getWidth());

		// A fling right from the first screen: the last, before it.
		drag(pages, 50, 50, 200, 50, 60, true);
		// A 150-pixel drag in 60 ms counts as a fling; going back from screen 0 wraps forward to
		// 2, logged before any scroll is drawn.
		assertEquals("forward indicator 2 at 2 ", pages.log.toString());
		drawFor(pages, 500);
		assertEquals(2, pages.getCurrentScreen());
		assertEquals(640, pages.getScrollX());
		assertEquals("forward indicator 2 at 2 end", pages.log.toString());

		// A fling left from the last: the first.
		pages.log.setLength(0);
		drag(pages, 250, 50, 100, 50, 60, true);
		drawFor(pages, 500);
		// From screen 2 a left fling wraps to 0 through onBackWrap.
		assertEquals("back indicator 0 at 0 end", pages.log.toString());
		assertEquals(0, pages.getScrollX());

		// Slow drags: the nearest screen.
		drag(pages, 300, 50, 100, 50, 2000, true);
		drawFor(pages, 500);
		assertEquals(1, pages.getCurrentScreen());
		assertEquals(320, pages.getScrollX());
		// A slow 100-pixel drag stays on screen 1, with pages 0 and 2 on either side.
		drag(pages, 300, 50, 200, 50, 2000, true);
		drawFor(pages, 500);
		assertEquals(1, pages.getCurrentScreen());
		assertEquals(pages.getPageAt(0), pages.getPrevPage());
		assertEquals(pages.getPageAt(2), pages.getNextPage());
	}
}
