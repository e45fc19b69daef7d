package com.syvorio.android.widget;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/** Touches and drawing passes for views under test. */
class Gestures {
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void touch(View view, long downTime, long time, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
	}

	/** A straight drag from (x0, y0) to (x1, y1) in ten moves over ms milliseconds; up unless held. */
	static void drag(View view, float x0, float y0, float x1, float y1, long ms, boolean release) {
		long down = SystemClock.uptimeMillis();
		touch(view, down, down, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++) {
			idle(ms / 10);
			touch(view, down, down + ms * i / 10, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		if (release) {
			touch(view, down, down + ms, MotionEvent.ACTION_UP, x1, y1);
		}
	}

	static void tap(View view, float x, float y) {
		idle(20); // lets a pending layout run first
		long down = SystemClock.uptimeMillis();
		touch(view, down, down, MotionEvent.ACTION_DOWN, x, y);
		touch(view, down, down + 50, MotionEvent.ACTION_UP, x, y);
		idle(500);
	}

	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Draws the view's window every frame for ms milliseconds, which steps what runs while it
	 * draws (a view's computeScroll is called as its parent draws it).
	 */
	static void drawFor(View view, long ms) {
		for (long t = 0; t < ms; t += 20) {
			idle(20);
			draw(view.getRootView());
		}
	}
}
