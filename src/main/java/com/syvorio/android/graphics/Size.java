package com.syvorio.android.graphics;

/**
 * An immutable width and height in pixels.
 */
public class Size {
	private final int mWidth;
	private final int mHeight;

	public Size(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int width() {
		return mWidth;
	}

	public int height() {
		return mHeight;
	}

	@Override
	public String toString() {
		return "Size(" + mWidth + " x " + mHeight + ")";
	}
}
