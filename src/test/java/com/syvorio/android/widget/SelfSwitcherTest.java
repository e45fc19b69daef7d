/*
 * Tests SelfSwitcher's slide between a snapshot of its content and the content itself, under
 * Robolectric's native graphics mode. beginTransition fails without content, and commitTransition
 * without a begun transition; after a begin, commit animates the content in and the snapshot out
 * over the set duration. shiftHalfway samples each animation's transformation at its midpoint to
 * read which way it slides.
 */
package com.syvorio.android.widget;

import static com.syvorio.android.widget.Gestures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelfSwitcherTest {
	/** The horizontal shift an animation of the view gives it halfway through. */
	static float shiftHalfway(Animation a, View view) {
		// An Animation must be initialized with the view and parent sizes before its
		// transformation can be read.
		a.initialize(view.getWidth(), view.getHeight(), view.getWidth(), view.getHeight());
		Transformation t = new Transformation();
		// Sampled at the start time plus half the duration, so the x translation shows the
		// direction of travel.
		a.getTransformation(a.getStartTime() + a.getDuration() / 2, t);
		float[] values = new float[9];
		t.getMatrix().getValues(values);
		return values[Matrix.MTRANS_X];
	}

	@Test
	public void slidesTheSnapshotOutAndTheContentIn() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SelfSwitcher switcher = new SelfSwitcher(activity);
		assertFalse(switcher.beginTransition()); // no content
		TextView content = new TextView(activity);
		content.setText("old");
		switcher.setContentView(content);
		assertFalse(switcher.commitTransition()); // no snapshot
		switcher.setDuration(300);
		activity.setContentView(switcher);
		idle(0);
		// Child 0 is taken as the snapshot view, whose animation is read below.
		View snapshot = switcher.getChildAt(0);

		assertTrue(switcher.beginTransition());
		content.setText("new");
		assertTrue(switcher.commitTransition());
		Animation in = content.getAnimation(), out = snapshot.getAnimation();
		assertEquals(300, in.getDuration());
		// A second commit with no new begin returns false while the first slide runs.
		assertFalse(switcher.commitTransition()); // one runs
		idle(400);
		// After the 300 ms slide the snapshot is hidden.
		assertEquals(View.INVISIBLE, snapshot.getVisibility());
		assertTrue(shiftHalfway(in, content) > 0);   // in from the right
		assertTrue(shiftHalfway(out, snapshot) < 0); // out to the left

		assertTrue(switcher.beginTransition());
		// SLIDE_LEFT reverses both: the content comes in from the left and the snapshot leaves to
		// the right.
		assertTrue(switcher.commitTransition(SelfSwitcher.SLIDE_LEFT));
		in = content.getAnimation();
		out = snapshot.getAnimation();
		idle(400);
		assertEquals(View.INVISIBLE, snapshot.getVisibility());
		assertTrue(shiftHalfway(in, content) < 0);
		assertTrue(shiftHalfway(out, snapshot) > 0);
		// Begin works again once the previous slide has finished.
		assertTrue(switcher.beginTransition());
	}
}
