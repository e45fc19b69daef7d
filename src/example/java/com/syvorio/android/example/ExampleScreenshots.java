package com.syvorio.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * Runs the example under Robolectric: starts ExampleActivity, clicks a cell, and saves
 * target/example-window.png (the screen with the sheet open) and target/example-sheet.png.
 * It asserts nothing and is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleScreenshots {
	@Test
	public void run() throws IOException {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		View decor = activity.getWindow().getDecorView();
		draw(decor); // the table loads its cells while it draws

		int[] at = new int[2];
		decor.findViewById(android.R.id.content).getLocationInWindow(at);
		float x = at[0] + 160, y = at[1] + 180; // a cell of the middle column, second row
		long now = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		View sheet = windows.get(windows.size() - 1);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) sheet.getLayoutParams();
		Bitmap screen = draw(decor);
		Canvas canvas = new Canvas(screen);
		canvas.translate(lp.x, lp.y);
		sheet.draw(canvas);
		save(screen, "target/example-window.png");
		save(draw(sheet), "target/example-sheet.png");
	}

	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static void save(Bitmap bitmap, String path) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + path);
	}
}
