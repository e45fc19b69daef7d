/*
 * Checks SplitRotationContainer's animated turn back to upright when the display rotates, and how
 * it splits a top, left and right plane. Rotations are set through Robolectric's display shadow;
 * turn then draws the window into AngleCanvas every 40 ms for 600 ms to record each rotate angle,
 * and asserts the turn is over. Recording logs the sizes layoutSubviews gets and counts
 * didRotateFromInterfaceOrientation calls, so tests can see layout passes and finished rotations.
 */
package com.syvorio.android.widget;

import static com.syvorio.android.widget.Gestures.drawFor;
import static com.syvorio.android.widget.Gestures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import com.syvorio.android.hardware.RotationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RotationContainerTest {
	Activity activity;
	Recording container;
	View top, left, right;

	class Recording extends SplitRotationContainer {
		final List<int[]> sizes = new ArrayList<int[]>();
		int didRotate;

		Recording() {
			super(activity);
		}

		@Override
		protected void layoutSubviews(int width, int height) {
			// Calls through so the planes are still placed, then records the size it was given.
			super.layoutSubviews(width, height);
			sizes.add(new int[] { width, height });
		}

		@Override
		protected void didRotateFromInterfaceOrientation(int orientation) {
			didRotate++;
		}
	}

	/** A canvas that records the angles the container turns it by. */
	static class AngleCanvas extends Canvas {
		final List<Float> angles = new ArrayList<Float>();

		AngleCanvas() {
			// Sized to the 320 by 470 display so drawing the whole window fits the bitmap.
			super(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void rotate(float degrees) {
			angles.add(degrees);
			// The angle is recorded and the rotation still applied, so drawing is unchanged.
			super.rotate(degrees);
		}
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		RotationManager.init(activity);
		container = new Recording();
		// 400 ms is under the 600 ms turn draws, so each turn ends within that loop.
		container.setRotationDuration(400);
		top = new View(activity);
		left = new View(activity);
		right = new View(activity);
		// The numbers are plane sizes: a top plane 50 high and a left plane 200 wide, as
		// splitLaysOutItsPlanes checks.
		container.setTopPlane(top, 50);
		container.setLeftPlane(left, 200);
		container.setRightPlane(right);
		activity.setContentView(container);
		idle(0);
		// One draw at rest before the tests begin.
		drawFor(container, 40);
	}

	void rotate(int rotation) {
		// Robolectric's display shadow changes the reported rotation; idling delivers the change.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
		idle(0);
	}

	/** Rotates the display and returns the angles the content is drawn at until the turn ends. */
	List<Float> turn(int rotation) {
		rotate(rotation);
		AngleCanvas canvas = new AngleCanvas();
		for (int t = 0; t < 600; t += 40) {
			idle(40);
			container.getRootView().draw(canvas);
		}
		drawFor(container, 40);
		assertFalse(container.mRotating);
		return canvas.angles;
	}

	@Test
	public void aRotationTurnsTheContentBackToUpright() {
		List<Float> angles = turn(Surface.ROTATION_90);
		// From 0 to 90 the content first draws turned back by at least 60 degrees, then moves
		// toward 0.
		assertTrue(angles.toString(), angles.get(0) <= -60);
		for (int i = 1; i < angles.size(); i++) {
			// Angles never fall: each frame turns closer to upright.
			assertTrue(angles.toString(), angles.get(i) >= angles.get(i - 1));
		}
		assertTrue(container.didRotate > 0);
		for (int[] size : container.sizes) {
			// Every layout pass during the turn gets the portrait width of 320.
			assertEquals(320, size[0]);
		}
		// A turn of a degrees is drawn from -a: 90 to 0 turns -90, 0 to 270 -90, 270 to 0 90,
		// 0 to 180 -180.
		assertTrue(turn(Surface.ROTATION_0).get(0) >= 60);
		assertTrue(turn(Surface.ROTATION_270).get(0) >= 60);
		assertTrue(turn(Surface.ROTATION_0).get(0) <= -60);
		assertTrue(turn(Surface.ROTATION_180).get(0) >= 150);

		// A rotation during a turn is taken once the turn ends: 180 to 90, then 90 to 0.
		rotate(Surface.ROTATION_90);
		drawFor(container, 100);
		assertTrue(container.mRotating);
		// A jump of over 30 degrees between frames marks the second turn starting after the first
		// ends.
		List<Float> second = turn(Surface.ROTATION_0);
		boolean turnedAgain = false;
		for (int i = 1; i < second.size(); i++) {
			turnedAgain |= second.get(i) > second.get(i - 1) + 30;
		}
		assertTrue(second.toString(), turnedAgain);
		// Then idle again: no layout on every draw.
		container.sizes.clear();
		// Once every turn has ended, drawing requests no layout and layoutSubviews is not called.
		drawFor(container, 200);
		assertFalse(container.isLayoutRequested());
		assertEquals(0, container.sizes.size());
	}

	@Test
	public void splitLaysOutItsPlanes() {
		int height = container.getHeight();
		assertEquals(0, top.getLeft());
		assertEquals(320, top.getRight());
		assertEquals(50, top.getBottom());
		// Portrait, 320 of the display's 470: the left plane waits off screen, the right fills.
		assertEquals(-200, left.getLeft());
		assertEquals(0, right.getLeft());
		assertEquals(50, right.getTop());
		assertEquals(height, right.getBottom());
		// At the long side's width the two stand side by side.
		container.layoutSubviews(470, 320);
		assertEquals(0, left.getLeft());
		assertEquals(200, left.getRight());
		assertEquals(200, right.getLeft());

		container.addView(new View(activity));
		assertEquals(3, container.getChildCount());

		// A container with only a right plane, which then fills the full width of 320.
		Recording alone = new Recording();
		View only = new View(activity);
		alone.setRightPlane(only);
		activity.setContentView(alone);
		idle(0);
		drawFor(alone, 40);
		assertEquals(0, only.getLeft());
		assertEquals(320, only.getRight());
	}

	@Test
	public void aRemovedContainerIgnoresRotations() {
		// Replacing the content detaches the container; a rotation after that starts no turn and
		// calls no didRotate.
		activity.setContentView(new FrameLayout(activity));
		idle(0);
		container.didRotate = 0;
		rotate(Surface.ROTATION_90);
		idle(100);
		assertFalse(container.mRotating);
		assertEquals(0, container.didRotate);
	}
}
