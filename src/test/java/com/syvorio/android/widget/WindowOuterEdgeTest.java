/*
 * Draws OuterEdge implementations into a 320 × 400 bitmap shifted the way a scroll view shifts its
 * canvas, then samples one column. The shared assertions check three cases: above the content, the
 * window background fills the overscroll gap with the top shadow just above row 0; below the
 * content's end, the bottom shadow sits just under it with the background beyond; in range,
 * nothing is drawn. The assertions place the content's end at row 1000, the 400 px height plus the
 * 600 passed to draw. The two tests run the assertions on the built-in edge in both styles and on
 * the custom edges.
 */
package com.syvorio.android.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;

import com.syvorio.android.content.res.ResourceManager;

import java.security.InvalidParameterException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WindowOuterEdgeTest {
	int background, topShadow, bottomShadow;

	@Before
	public void setUp() {
		ResourceManager.init(RuntimeEnvironment.getApplication());
		background = colorOf("overscrollview_window_background");
		topShadow = colorOf("overscrollview_top_edge_outer_shadow");
		bottomShadow = colorOf("overscrollview_bottom_edge_outer_shadow");
	}

	static int colorOf(String name) {
		// The colour of a drawable is read from its first pixel, which suits solid fills.
		return ((BitmapDrawable) ResourceManager.getDrawable(name)).getBitmap().getPixel(0, 0);
	}

	/** Draws as a scroll view does: the canvas moved by -scrollY, so bitmap row r is row r + scrollY. */
	static Bitmap draw(OuterEdge edge, int scrollY) {
		Bitmap bitmap = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(0, -scrollY);
		edge.draw(canvas, 320, 400, scrollY, 600);
		return bitmap;
	}

	/** The window background fills the gap and the shadows stand by the content's edges. */
	void assertFillsTheGap(OuterEdge edge, int background) {
		Bitmap top = draw(edge, -60);
		assertEquals(background, top.getPixel(160, 0));    // row -60
		assertEquals(background, top.getPixel(160, 50));   // row -10
		assertEquals(topShadow, top.getPixel(160, 58));    // row -2, just above the content
		// The edge must draw nothing over the content itself, so the pixel stays fully
		// transparent.
		assertEquals(0, top.getPixel(160, 60));            // row 0, the content's own

		Bitmap bottom = draw(edge, 660);
		assertEquals(0, bottom.getPixel(160, 339));        // row 999
		assertEquals(bottomShadow, bottom.getPixel(160, 341)); // row 1001
		assertEquals(background, bottom.getPixel(160, 360));   // row 1020
		assertEquals(background, bottom.getPixel(160, 399));   // row 1059

		// At scrollY 300 the view shows rows 300 to 699, all inside the content, so the column
		// stays transparent.
		Bitmap inRange = draw(edge, 300);
		for (int y = 0; y < 400; y += 10) {
			assertEquals(0, inRange.getPixel(160, y));
		}
	}

	@Test
	public void bothStylesFillTheOverScrollGap() {
		// Both the absolute and the relative style of the built-in edge must fill the same gap.
		for (boolean relative : new boolean[] { false, true }) {
			WindowOuterEdge edge = new WindowOuterEdge();
			edge.setRelativeStyleEnabled(relative);
			assertFillsTheGap(edge, background);
		}
	}

	@Test
	public void customEdgesFillTheGapWithTheirDrawables() {
		Drawable bg = ResourceManager.getDrawable("overscrollview_window_background");
		Drawable top = ResourceManager.getDrawable("overscrollview_top_edge_outer_shadow");
		Drawable bottom = ResourceManager.getDrawable("overscrollview_bottom_edge_outer_shadow");
		assertFillsTheGap(new CustomAbsoluteOuterEdge(bg, top, bottom), background);
		assertFillsTheGap(new CustomRelativeOuterEdge(bg, top, bottom), background);
		// The relative one skips a missing drawable; the absolute one refuses it.
		assertFillsTheGap(new CustomRelativeOuterEdge(null, top, bottom), 0);
		try {
			new CustomAbsoluteOuterEdge(bg, null, bottom);
			throw new AssertionError("no error");
		} catch (InvalidParameterException expected) {
		}
	}
}
