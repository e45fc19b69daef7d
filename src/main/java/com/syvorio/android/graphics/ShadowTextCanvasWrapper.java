package com.syvorio.android.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.text.MeasuredText;

/**
 * Stands in for a view's canvas and hands every call on to the canvas set by setCanvas, so the
 * drawing lands where it would without the wrapper. Each text draw is made twice: first in the
 * shadow colour, moved by the shadow offset, then as asked, between beforeDrawText and
 * afterDrawText.
 */
public class ShadowTextCanvasWrapper extends Canvas {
	private Canvas mCanvas;
	private int mShadowColor;
	private int mShadowDx;
	private int mShadowDy;

	/** One text draw, moved by (dx, dy). */
	private interface TextDraw {
		void draw(float dx, float dy);
	}

	public void setCanvas(Canvas canvas) {
		mCanvas = canvas;
	}

	public void setShadowColor(int color) {
		mShadowColor = color;
	}

	public void setShadowOffset(int dx, int dy) {
		mShadowDx = dx;
		mShadowDy = dy;
	}

	protected void beforeDrawText(Canvas canvas, Paint paint) {
	}

	protected void afterDrawText(Canvas canvas, Paint paint) {
	}

	private void drawWithShadow(Paint paint, TextDraw text) {
		beforeDrawText(mCanvas, paint);
		int color = paint.getColor();
		paint.setColor(mShadowColor);
		text.draw(mShadowDx, mShadowDy);
		paint.setColor(color);
		text.draw(0, 0);
		afterDrawText(mCanvas, paint);
	}

	// ---- text: drawn with the shadow

	@Override
	public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
		drawWithShadow(paint, (dx, dy) -> mCanvas.drawText(text, index, count, x + dx, y + dy, paint));
	}

	@Override
	public void drawText(String text, float x, float y, Paint paint) {
		drawWithShadow(paint, (dx, dy) -> mCanvas.drawText(text, x + dx, y + dy, paint));
	}

	@Override
	public void drawText(String text, int start, int end, float x, float y, Paint paint) {
		drawWithShadow(paint, (dx, dy) -> mCanvas.drawText(text, start, end, x + dx, y + dy, paint));
	}

	@Override
	public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
		drawWithShadow(paint, (dx, dy) -> mCanvas.drawText(text, start, end, x + dx, y + dy, paint));
	}

	@Override
	public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount,
			float x, float y, boolean isRtl, Paint paint) {
		drawWithShadow(paint, (dx, dy) -> mCanvas.drawTextRun(text, index, count, contextIndex,
				contextCount, x + dx, y + dy, isRtl, paint));
	}

	@Override
	public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd,
			float x, float y, boolean isRtl, Paint paint) {
		drawWithShadow(paint, (dx, dy) -> mCanvas.drawTextRun(text, start, end, contextStart,
				contextEnd, x + dx, y + dy, isRtl, paint));
	}

	@Override
	public void drawTextRun(MeasuredText text, int start, int end, int contextStart, int contextEnd,
			float x, float y, boolean isRtl, Paint paint) {
		drawWithShadow(paint, (dx, dy) -> mCanvas.drawTextRun(text, start, end, contextStart,
				contextEnd, x + dx, y + dy, isRtl, paint));
	}

	// ---- state, transforms and clips: handed on

	@Override
	public int getWidth() {
		return mCanvas.getWidth();
	}

	@Override
	public int getHeight() {
		return mCanvas.getHeight();
	}

	@Override
	public int getDensity() {
		return mCanvas.getDensity();
	}

	@Override
	public int save() {
		return mCanvas.save();
	}

	@Override
	public int save(int saveFlags) {
		return mCanvas.save(saveFlags);
	}

	@Override
	public void restore() {
		mCanvas.restore();
	}

	@Override
	public int getSaveCount() {
		return mCanvas.getSaveCount();
	}

	@Override
	public void restoreToCount(int saveCount) {
		mCanvas.restoreToCount(saveCount);
	}

	@Override
	public void translate(float dx, float dy) {
		mCanvas.translate(dx, dy);
	}

	@Override
	public void scale(float sx, float sy) {
		mCanvas.scale(sx, sy);
	}

	@Override
	public void rotate(float degrees) {
		mCanvas.rotate(degrees);
	}

	@Override
	public void concat(Matrix matrix) {
		mCanvas.concat(matrix);
	}

	@Override
	public void setMatrix(Matrix matrix) {
		mCanvas.setMatrix(matrix);
	}

	@Override
	public void getMatrix(Matrix ctm) {
		mCanvas.getMatrix(ctm);
	}

	@Override
	public boolean clipRect(float left, float top, float right, float bottom) {
		return mCanvas.clipRect(left, top, right, bottom);
	}

	@Override
	public boolean clipRect(int left, int top, int right, int bottom) {
		return mCanvas.clipRect(left, top, right, bottom);
	}

	@Override
	public boolean clipRect(Rect rect) {
		return mCanvas.clipRect(rect);
	}

	@Override
	public boolean clipRect(RectF rect) {
		return mCanvas.clipRect(rect);
	}

	@Override
	public boolean clipPath(Path path) {
		return mCanvas.clipPath(path);
	}

	@Override
	public boolean getClipBounds(Rect bounds) {
		return mCanvas.getClipBounds(bounds);
	}

	@Override
	public boolean quickReject(RectF rect) {
		return mCanvas.quickReject(rect);
	}

	@Override
	public boolean quickReject(float left, float top, float right, float bottom) {
		return mCanvas.quickReject(left, top, right, bottom);
	}

	@Override
	public boolean quickReject(Path path) {
		return mCanvas.quickReject(path);
	}

	// ---- other drawing: handed on

	@Override
	public void drawColor(int color) {
		mCanvas.drawColor(color);
	}

	@Override
	public void drawColor(int color, PorterDuff.Mode mode) {
		mCanvas.drawColor(color, mode);
	}

	@Override
	public void drawPaint(Paint paint) {
		mCanvas.drawPaint(paint);
	}

	@Override
	public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
		mCanvas.drawLine(startX, startY, stopX, stopY, paint);
	}

	@Override
	public void drawRect(float left, float top, float right, float bottom, Paint paint) {
		mCanvas.drawRect(left, top, right, bottom, paint);
	}

	@Override
	public void drawRect(Rect r, Paint paint) {
		mCanvas.drawRect(r, paint);
	}

	@Override
	public void drawRect(RectF rect, Paint paint) {
		mCanvas.drawRect(rect, paint);
	}

	@Override
	public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
		mCanvas.drawRoundRect(rect, rx, ry, paint);
	}

	@Override
	public void drawPath(Path path, Paint paint) {
		mCanvas.drawPath(path, paint);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
		mCanvas.drawBitmap(bitmap, left, top, paint);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
		mCanvas.drawBitmap(bitmap, src, dst, paint);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
		mCanvas.drawBitmap(bitmap, src, dst, paint);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
		mCanvas.drawBitmap(bitmap, matrix, paint);
	}
}
