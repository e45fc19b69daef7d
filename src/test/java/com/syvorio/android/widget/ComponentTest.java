/*
 * Checks Component's absolute layout and its movement helpers in a Robolectric activity. A box
 * placed by Component.LayoutParams x, y, width and height is moved, resized and animated, with
 * onMoveEnd and onResizeEnd overridden to count finished animations. drawFor steps the animations
 * by drawing the window every 20 ms. A second test checks that children inflated from XML or added
 * with plain ViewGroup.LayoutParams sit at the origin at their measured size.
 */
package com.syvorio.android.widget;

import static com.syvorio.android.widget.Gestures.drawFor;
import static com.syvorio.android.widget.Gestures.idle;
import static com.syvorio.android.widget.Gestures.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComponentTest {
	/**
	 * Bumped by the box's overrides; each animated move or resize adds exactly one when it ends.
	 */
	int moveEnds, resizeEnds;

	static Rect bounds(View v) {
		return new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
	}

	@Test
	public void placesMovesAndAnimatesItsChildren() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Component parent = new Component(activity);
		Component box = new Component(activity) {
			@Override
			protected void onMoveEnd() {
				moveEnds++;
			}

			@Override
			protected void onResizeEnd() {
				resizeEnds++;
			}
		};
		TextView label = new TextView(activity);
		label.setText("label");
		// These LayoutParams are x, y, width, height: the box lands at (10, 20) sized 100 by 60.
		parent.addView(box, new Component.LayoutParams(10, 20, 100, 60));
		parent.addView(label, new Component.LayoutParams(5, 300, Component.LayoutParams.WRAP_CONTENT,
				Component.LayoutParams.WRAP_CONTENT));
		activity.setContentView(parent);
		idle(0);
		assertEquals(new Rect(10, 20, 110, 80), bounds(box));
		// WRAP_CONTENT takes the label's measured size at its given x and y.
		assertEquals(new Rect(5, 300, 5 + label.getMeasuredWidth(), 300 + label.getMeasuredHeight()), bounds(label));
		assertNotEquals(0, label.getWidth());

		box.setPosition(30, 40);
		assertEquals(new Rect(30, 40, 130, 100), bounds(box));
		box.setCenterPosition(100, 100);
		// Centring at (100, 100) keeps the 100 by 60 size: left 100 - 50, top 100 - 30.
		assertEquals(new Rect(50, 70, 150, 130), bounds(box));
		box.setSize(80, 40);
		assertEquals(new Rect(50, 70, 130, 110), bounds(box));
		box.setSizeByCenter(40, 20);
		// Resizing by centre keeps the centre at (90, 90), so 40 by 20 gives (70, 80, 110, 100).
		assertEquals(new Rect(70, 80, 110, 100), bounds(box));
		box.setBounds(0, 0, 100, 60);
		box.moveBy(5, 5);
		assertEquals(new Rect(5, 5, 105, 65), bounds(box));

		box.setTargetCenterPositionAnimated(200, 200);
		// The animation advances only as the window draws; after 200 ms the box is partway and no
		// move end has fired.
		drawFor(box, 200);
		assertEquals(0, moveEnds);
		int midway = box.getCenterX();
		assertEquals(true, midway > 55 && midway < 200);
		drawFor(box, 400);
		// Centre (200, 200) at 100 by 60 gives bounds (150, 170, 250, 230).
		assertEquals(new Rect(150, 170, 250, 230), bounds(box));
		assertEquals(1, moveEnds);
		box.moveByAnimated(-50, 0);
		drawFor(box, 600);
		// moveByAnimated shifts from the current centre: 200 - 50 = 150.
		assertEquals(150, box.getCenterX());
		assertEquals(2, moveEnds);

		box.setTargetSizeAnimated(120, 80);
		drawFor(box, 100);
		assertEquals(0, resizeEnds);
		drawFor(box, 300);
		assertEquals(120, box.getWidth());
		assertEquals(80, box.getHeight());
		// Each step keeps the centre, rounding odd differences down.
		assertEquals(150, box.getCenterX(), 2);
		assertEquals(200, box.getCenterY(), 2);
		assertEquals(1, resizeEnds);

		// The anchor keeps the touched point under the finger.
		touch(box, 0, 0, MotionEvent.ACTION_DOWN, 80, 40); // w 120: 20 right of the centre
		box.setTargetAnchorPosition(300, 300);
		// The touched point goes to the target, so the centre lands 20 left of the target x and on
		// the target y.
		assertEquals(300 - 20, box.getCenterX());
		assertEquals(300, box.getCenterY());

		box.setTargetPosition(10, 20); // the animated setPosition
		drawFor(box, 600);
		// The top-left goes to (10, 20) and the 120 by 80 size is kept: (10, 20, 130, 100).
		assertEquals(new Rect(10, 20, 130, 100), bounds(box));
		assertEquals(3, moveEnds);
	}

	@Test
	public void childrenFromXmlOrWithOtherParamsGetTheirMeasuredSize() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Component parent = new Component(activity);
		// Inflating into the parent adds the list item layout's root as child 0; other becomes
		// child 1.
		LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent);
		TextView other = new TextView(activity);
		other.setText("other");
		parent.addView(other, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.setContentView(parent);
		idle(0);
		for (int i = 0; i < 2; i++) {
			View child = parent.getChildAt(i);
			// Without Component.LayoutParams each child sits at (0, 0) at its measured size.
			assertEquals(new Rect(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight()), bounds(child));
			assertTrue(child.getWidth() > 0 && child.getHeight() > 0);
		}
	}
}
