/*
 * Tests TileView, which shows three tiles drawn from an adapter whose items are solid colour
 * bitmaps. tiles samples one pixel inside each tile, and colors builds the expected list from
 * COLORS. The tests check that the tiles advance on a five-second timer, wrap round the adapter,
 * stop after onPause, and rebuild after a data change. The last test holds a timer step open to
 * check how it is ordered against a rebuild.
 */
package com.syvorio.android.widget;

import static com.syvorio.android.widget.Gestures.draw;
import static com.syvorio.android.widget.Gestures.idle;
import static com.syvorio.android.widget.Gestures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileViewTest {
	/**
	 * An item shows COLORS[(position + colorOffset) % 4]. For example, position 2 with offset 1
	 * gives COLORS[3], yellow.
	 */
	static final int[] COLORS = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00 };

	static class Adapter extends BaseAdapter {
		int count = 3;
		int colorOffset;
		/**
		 * A null value leaves items without layout params.
		 */
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(100, 100);
		boolean cached;
		/**
		 * views keeps every item created, so the cache test can inspect each one after drawing.
		 */
		final List<View> views = new ArrayList<View>();

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image = new ImageView(parent.getContext());
			Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(COLORS[(position + colorOffset) % COLORS.length]);
			image.setImageBitmap(bitmap);
			if (params != null) {
				image.setLayoutParams(params);
			}
			image.setDrawingCacheEnabled(cached);
			views.add(image);
			return image;
		}
	}

	/** The colours at the centres of the three tiles (portrait: top, bottom right, bottom left). */
	static List<Integer> tiles(TileView view) {
		Bitmap b = draw(view);
		int w = view.getWidth(), h = view.getHeight();
		List<Integer> colors = new ArrayList<Integer>();
		colors.add(b.getPixel(w / 2, h / 3));
		colors.add(b.getPixel(w * 3 / 4, h * 5 / 6));
		colors.add(b.getPixel(w / 4, h * 5 / 6));
		return colors;
	}

	/**
	 * Maps indexes into COLORS, in the order tiles() reports them.
	 */
	static List<Integer> colors(int... indexes) {
		List<Integer> colors = new ArrayList<Integer>();
		for (int i : indexes) {
			colors.add(COLORS[i]);
		}
		return colors;
	}

	@Test
	public void showsThreeTilesMovingOnEveryFiveSeconds() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TileView view = new TileView(activity);
		Adapter adapter = new Adapter();
		view.setAdapter(adapter);
		List<Integer> clicked = new ArrayList<Integer>();
		view.setOnItemClickListener((parent, v, position, id) -> clicked.add(position));
		activity.setContentView(view);
		idle(0);
		// The timer only steps between onResume and onPause.
		view.onResume();
		assertEquals(colors(0, 1, 2), tiles(view));

		// Thread.sleep lets real time pass for the timer, whose steps call getView off the main
		// looper, as the last test shows. idle(0) then runs the pending main-looper work.
		Thread.sleep(5500);
		idle(0);
		// One step shifts each tile by one position: positions 1, 2 and 0 show colours 1, 2 and 0.
		assertEquals(colors(1, 2, 0), tiles(view)); // wraps round the adapter
		tap(view, view.getWidth() * 3 / 4, view.getHeight() * 5 / 6);
		// A tap on the bottom-right tile reports its adapter position, now 2.
		assertEquals("[2]", clicked.toString());

		view.onPause();
		Thread.sleep(5500);
		idle(0);
		// After onPause, the same 5.5 s brings no step.
		assertEquals(colors(1, 2, 0), tiles(view));

		adapter.colorOffset = 1;
		adapter.notifyDataSetChanged();
		idle(0);
		// With offset 1, colours 1, 2 and 3 mean the rebuild shows positions 0, 1 and 2 again.
		assertEquals(colors(1, 2, 3), tiles(view));
		view.onPause();
	}

	@Test
	public void itemsWithoutExactSizesShowAndKeepTheirOwnCache() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TileView view = new TileView(activity);
		Adapter adapter = new Adapter();
		adapter.params = null; // measured as wrap-content
		adapter.cached = true;
		view.setAdapter(adapter);
		activity.setContentView(view);
		idle(0);
		// The timer stops here, so the tiles stay still while they are sampled.
		view.onPause();
		assertEquals(colors(0, 1, 2), tiles(view));
		for (View item : adapter.views) {
			// Each item's own drawing cache must stay usable after the view has drawn it.
			assertFalse(item.getDrawingCache().isRecycled());
		}
	}

	@Test
	public void aDataChangeDuringAStepIsBuiltAfterIt() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TileView view = new TileView(activity);
		List<String> calls = new CopyOnWriteArrayList<String>();
		CountDownLatch inStep = new CountDownLatch(1);
		Adapter adapter = new Adapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (Looper.myLooper() != Looper.getMainLooper()) { // the timer's step
					inStep.countDown();
					// The step is held in getView for 300 ms, so the data change below arrives
					// while the step is still running.
					LockSupport.parkNanos(300000000L); // 300 ms of real time
				}
				calls.add(Looper.myLooper() == Looper.getMainLooper() ? "rebuild" : "step");
				return super.getView(position, convertView, parent);
			}
		};
		view.setAdapter(adapter);
		activity.setContentView(view);
		idle(0);
		// Drops the calls from the first build, so only the step and the rebuild are recorded.
		calls.clear();
		view.onResume();
		// Waits up to 8 s of real time for the first timer step to reach getView.
		assertTrue(inStep.await(8, TimeUnit.SECONDS));
		adapter.colorOffset = 1;
		adapter.notifyDataSetChanged();
		idle(0);
		view.onPause();
		// The first call recorded is the held step, so the rebuild waited until it ended. The
		// tiles then show positions 0, 1 and 2 with the new offset.
		assertEquals("step", calls.get(0));
		assertEquals(colors(1, 2, 3), tiles(view));
	}
}
