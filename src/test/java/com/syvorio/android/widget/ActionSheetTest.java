/*
 * Drives ActionSheet in a Robolectric activity whose content is a bare FrameLayout, with a
 * TextView as the sheet's content, and reads back the window the sheet opens in. setUp gives the
 * sheet an ideal size of 100 by 60 and counts dismissals. anchor adds a view at given margins and
 * lets layout run, and window idles the main looper before returning the popup root's
 * WindowManager.LayoutParams. The tests check which side the sheet opens on, where its arrow
 * points, how it is centred or capped to the screen, and that each way of dismissing closes it
 * exactly once.
 */
package com.syvorio.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvorio.android.content.res.ResourceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActionSheetTest {
	Activity activity;
	FrameLayout content;
	TextView popup;
	ActionSheet sheet;
	/**
	 * Counted by the dismiss listener set in setUp; everyWayOfDismissingClosesOnce expects it to
	 * rise by exactly one per way.
	 */
	int dismissed;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ResourceManager.init(activity);
		content = new FrameLayout(activity);
		activity.setContentView(content);
		popup = new TextView(activity);
		popup.setText("sheet");
		sheet = new ActionSheet(activity, popup);
		sheet.setIdealSize(100, 60); // dp: at this density, px
		sheet.setDismissListener(as -> dismissed++);
		// Runs pending main-looper work so the content view is laid out before a test measures
		// anchors against it.
		idle(0);
	}

	static void idle(int ms) {
		// Advances the paused main looper by ms, running posted messages and animation frames due
		// in that span; idle(0) runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	View anchor(int left, int top, int width, int height) {
		View v = new View(activity);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
		lp.leftMargin = left;
		lp.topMargin = top;
		// The anchor is placed by margins inside the FrameLayout, so its global rect is its
		// margins plus the content view's offset in the window.
		content.addView(v, lp);
		idle(0);
		return v;
	}

	static Rect globalRect(View v) {
		Rect r = new Rect();
		v.getGlobalVisibleRect(r);
		return r;
	}

	/** The sheet's window: its root is the popup view's root. */
	WindowManager.LayoutParams window() {
		// Showing posts work to the looper, so idling first lets the sheet's window attach before
		// its params are read.
		idle(0);
		assertTrue(popup.isAttachedToWindow());
		// The popup view's root belongs to the sheet's window, so its layout params hold that
		// window's x, y, width and height.
		return (WindowManager.LayoutParams) popup.getRootView().getLayoutParams();
	}

	@Test
	public void opensOnTheFirstSideWithRoomWithTheArrowAtTheAnchor() {
		// Near the top: below, centred on the anchor, arrow up.
		Rect r = globalRect(anchor(110, 0, 100, 40));
		sheet.showAroundRect(content, r);
		// Below the anchor, the window's top is the anchor's bottom; with width 100 its x is
		// centreX - 50, centring the sheet on the anchor.
		assertEquals(r.bottom, window().y);
		assertEquals(r.centerX() - 50, window().x);
		assertEquals(100, window().width);
		assertEquals(60, window().height);
		assertSame(sheet.mArrowUpDrawable, sheet.mArrawView.getDrawable());
		sheet.dismissWithoutAnimation();

		// Near the bottom: above.
		Rect bottom = globalRect(anchor(110, 370, 100, 40));
		// Child 1 is the anchor just added at top margin 370; child 0 is the first anchor.
		sheet.showAroundView(content.getChildAt(1));
		// Above the anchor, the 60-pixel-high window ends at the anchor's top.
		assertEquals(bottom.top - 60, window().y);
		assertSame(sheet.mArrowDownDrawable, sheet.mArrawView.getDrawable());
		sheet.dismissWithoutAnimation();

		// At the left edge: pushed back onto the screen, the arrow still under the anchor.
		Rect left = globalRect(anchor(0, 0, 40, 40));
		sheet.showAroundRect(content, left);
		assertEquals(0, window().x);
		// The arrow's centre is the arrow view's left padding plus half the up-arrow's width, so
		// the padding keeps the arrow under the anchor while the window is pinned at x 0.
		int arrowCentre = sheet.mArrawView.getPaddingLeft() + sheet.mArrowUpDrawable.getMinimumWidth() / 2;
		assertEquals(left.centerX(), arrowCentre);
		sheet.dismissWithoutAnimation();

		// A frame with no room below the anchor: above.
		sheet.setConstraintsFrame(new Rect(0, 0, 320, r.bottom + 20));
		sheet.showAtLocation(content, 160, 200);
		assertEquals(200 - 60, window().y);
		sheet.dismissWithoutAnimation();
		sheet.setConstraintsFrame(null);

		// Only right allowed: right of the point, centred on it.
		sheet.setAllowedPopupDirection(ActionSheet.POPUP_DIRECTION_RIGHT);
		sheet.showAtLocation(content, 100, 200);
		assertEquals(100, window().x);
		// Opening to the right, the sheet is centred vertically on the point: 200 minus half of
		// 60.
		assertEquals(200 - 30, window().y);
		assertSame(sheet.mArrowLeftDrawable, sheet.mArrawView.getDrawable());
	}

	@Test
	public void whenNoSideHasRoomTheSmallestShortfallWins() {
		sheet.setIdealSize(300, 300, 1);
		sheet.setConstraintsFrame(new Rect(0, 0, 320, 400));
		// Shortfalls: down and up 100, left 0, right 100.
		sheet.showAroundRect(content, new Rect(200, 180, 220, 220));
		// Width 200 at x 0 shows the sheet cut to the room left of the anchor, which starts at x
		// 200, with the arrow pointing right at it.
		assertEquals(0, window().x);
		assertEquals(200, window().width);
		// Centred on the anchor's vertical centre, 200, at its full height of 300, so y is 200 -
		// 150.
		assertEquals(200 - 150, window().y);
		assertSame(sheet.mArrowRightDrawable, sheet.mArrawView.getDrawable());
		sheet.dismissWithoutAnimation();

		// A side left out of the allowed ones never wins: the taller of up and down does.
		sheet.setConstraintsFrame(null);
		View middle = anchor(145, 192, 30, 30);
		Rect r = globalRect(middle), frame = new Rect();
		// The expected heights below are measured against the window's visible display frame.
		content.getWindowVisibleDisplayFrame(frame);
		sheet.setAllowedPopupDirection(new int[] { ActionSheet.POPUP_DIRECTION_UP, ActionSheet.POPUP_DIRECTION_DOWN });
		sheet.showAroundView(middle);
		assertEquals(300, window().width);
		// Up wins, cut to the room between the frame's top and the anchor's top, and the window
		// ends at the anchor.
		assertEquals(r.top - frame.top, window().height);
		assertEquals(r.top, window().y + window().height);
		assertSame(sheet.mArrowDownDrawable, sheet.mArrawView.getDrawable());
		sheet.dismissWithoutAnimation();
		// With down the only side allowed, the sheet opens below, cut to the room between the
		// anchor's bottom and the frame's bottom.
		sheet.setAllowedPopupDirection(ActionSheet.POPUP_DIRECTION_DOWN);
		sheet.showAroundView(middle);
		assertEquals(r.bottom, window().y);
		assertEquals(frame.bottom - r.bottom, window().height);
		assertSame(sheet.mArrowUpDrawable, sheet.mArrawView.getDrawable());
	}

	@Test
	public void showsCentredOnAPointCappedToTheScreen() {
		// Centred on (160, 200): x is 160 - 50 and y is 200 - 30.
		sheet.showAtCenter(content, 160, 200);
		assertEquals(110, window().x);
		assertEquals(170, window().y);
		sheet.dismissWithoutAnimation();

		// Wider than the 320-pixel screen, so width is capped at 320 and x at 0, while y centres
		// the 100-high sheet in a height of 470.
		sheet.setIdealSize(400, 100, 1);
		sheet.showAtScreenCenter(content);
		assertEquals(0, window().x);
		assertEquals(320, window().width);
		assertEquals(470 / 2 - 50, window().y);
	}

	@Test
	public void everyWayOfDismissingClosesOnce() {
		// Makes the menu key dismiss too, so the KEYCODE_MENU way closes the sheet.
		sheet.setOnKeyDismissListener(KeyEvent.KEYCODE_MENU);
		Runnable[] ways = {
			() -> sheet.dismissWithoutAnimation(),
			() -> {
				// A plain dismiss animates out, so the sheet is still attached right after it.
				sheet.dismiss();
				assertTrue("open while the out-animation runs", popup.isAttachedToWindow());
				sheet.dismiss(); // ignored while dismissing
			},
			() -> key(KeyEvent.KEYCODE_BACK),
			() -> key(KeyEvent.KEYCODE_MENU),
			() -> touch(MotionEvent.ACTION_DOWN, -10, -10),
			() -> touch(MotionEvent.ACTION_OUTSIDE, 0, 0),
		};
		for (int i = 0; i < ways.length; i++) {
			sheet.showAtCenter(content, 160, 200);
			// Lets the in-animation finish so each way starts from a fully shown sheet.
			idle(300);
			assertTrue(popup.isAttachedToWindow());
			ways[i].run();
			// Long enough for the animated dismiss's out-animation to end and the window to be
			// removed.
			idle(300);
			assertFalse("way " + i, popup.isAttachedToWindow());
			assertNull("way " + i, popup.getParent());
			// The count must equal the way's number plus one, so the repeated dismiss during the
			// animation adds nothing.
			assertEquals("way " + i, i + 1, dismissed);
		}
	}

	void key(int code) {
		View root = popup.getRootView();
		// Sends a full press, down then up, to the root view of the sheet's window.
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The ACTION_DOWN at (-10, -10) lands outside the popup's bounds; ACTION_OUTSIDE is the
		// event a window gets for a touch beyond it.
		popup.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
}
