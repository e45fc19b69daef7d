/*
 * Renders shadowed text views and buttons into bitmaps and checks the shadow pixel by pixel. The
 * text is black and the shadow red, so each clearly red pixel of the shadowed rendering can be
 * traced back to a dark text pixel of the plain rendering. render lays a view out at a fixed width
 * and draws it into an ARGB bitmap. assertShadowUnderText toggles the shadow off and then on
 * around two renders, compares them, and returns the rows that hold red, which the multi-line test
 * checks against the second line's top. A last test overrides the draw hooks and logs their calls.
 */
package com.syvorio.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
public class ShadowTextTest {
	Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The width is exact and the height UNSPECIFIED, so the view takes the height of its text.
	 * Layout must run before getWidth and getHeight are read, because they stay 0 until then and
	 * createBitmap rejects a zero size.
	 */
	static Bitmap render(View view, int width) {
		view.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * A pixel counts as red only with red above 180 and green and blue both below 90. This keeps
	 * black text and its grey anti-aliased edges out, while pure red 0xFFFF0000 passes.
	 */
	static boolean red(int c) {
		return Color.red(c) > 180 && Color.green(c) < 90 && Color.blue(c) < 90;
	}

	/**
	 * Dark means all three channels are below 120, so black text and its darker edge pixels pass.
	 */
	static boolean dark(int c) {
		return Color.red(c) < 120 && Color.green(c) < 120 && Color.blue(c) < 120;
	}

	/**
	 * Renders with shadow off, then on; every clearly red pixel must stand 3 px right of and below
	 * a text pixel of the plain rendering. Returns the rows that hold red.
	 */
	static List<Integer> assertShadowUnderText(TextView view, Runnable enable, Runnable disable) {
		// Black text keeps the text's own pixels out of red() and inside dark().
		view.setTextColor(Color.BLACK);
		disable.run();
		Bitmap plain = render(view, 300);
		enable.run();
		Bitmap shadowed = render(view, 300);
		List<Integer> rows = new ArrayList<Integer>();
		int red = 0, matched = 0;
		for (int y = 0; y < plain.getHeight(); y++) {
			for (int x = 0; x < plain.getWidth(); x++) {
				// The plain rendering may hold no red at all, so every red pixel found later
				// belongs to the shadow.
				assertTrue(!red(plain.getPixel(x, y)));
				if (red(shadowed.getPixel(x, y))) {
					red++;
					// The 3 matches the offsets the tests pass to setShadowAttrs. The x >= 3 and y
					// >= 3 guard keeps getPixel inside the bitmap, which it requires.
					if (x >= 3 && y >= 3 && dark(plain.getPixel(x - 3, y - 3))) {
						matched++;
					}
					if (!rows.contains(y)) {
						rows.add(y);
					}
				}
			}
		}
		// The shadow must be more than 30 pixels, and more than 90 % of its pixels must match. For
		// example, 200 red pixels need at least 181 matches.
		assertTrue("red pixels: " + red, red > 30);
		assertTrue(matched + " of " + red, matched > red * 0.9);
		return rows;
	}

	@Test
	public void textViewDrawsTheShadowOnOneAndManyLines() {
		ShadowTextView view = new ShadowTextView(activity);
		view.setShadowAttrs(Color.RED, 3, 3);
		view.setText("Shadow");
		assertShadowUnderText(view, () -> view.setShadowEnabled(true), () -> view.setShadowEnabled(false));

		view.setText("first line\nsecond line");
		List<Integer> rows = assertShadowUnderText(view, () -> view.setShadowEnabled(true),
				() -> view.setShadowEnabled(false));
		// getLineTop(1) is the top of the second line in layout coordinates.
		int secondLine = view.getLayout().getLineTop(1);
		assertTrue(rows.stream().anyMatch(y -> y < secondLine));
		// The row must lie more than 3 px below the second line's top, so it cannot be the first
		// line's shadow spilling down by its 3 px offset.
		assertTrue(rows.stream().anyMatch(y -> y > secondLine + 3));
	}

	@Test
	public void buttonDrawsTheShadowOnItsBackground() {
		ShadowTextButton button = new ShadowTextButton(activity);
		button.setText("Press");
		button.setShadowAttrs(Color.RED, 3, 3);
		assertShadowUnderText(button, () -> button.setShadowEnabled(true), () -> button.setShadowEnabled(false));
	}

	@Test
	public void hooksRunAroundEachTextDrawWhileShadowIsOn() {
		StringBuilder log = new StringBuilder();
		ShadowTextView view = new ShadowTextView(activity) {
			@Override
			protected void beforeDrawText(Canvas canvas, Paint paint) {
				log.append('(');
			}

			@Override
			protected void afterDrawText(Canvas canvas, Paint paint) {
				log.append(')');
			}
		};
		view.setText("one\ntwo");
		render(view, 300);
		// With the shadow off, neither hook runs.
		assertEquals("", log.toString());
		view.setShadowEnabled(true);
		render(view, 300);
		// The pattern accepts only one or more "()" pairs in sequence. So each before-hook is
		// followed by its after-hook before the next one starts, and at least one text draw
		// happens.
		assertTrue(log.toString(), log.toString().matches("(\\(\\))+"));
	}
}
