/*
 * One Matrix maps the bitmap into view coordinates. setBitmap and onSizeChanged call resetMatrix,
 * which centres the image at minScale. A pinch scales about its focus within minScale to four
 * times minScale, and a drag moves by the centroid of the fingers. Both end with fixBounds, which
 * pushes any edge back outside the frame. onDraw paints the bitmap, darkens everything outside the
 * circle, and outlines the circle. clip renders through a copy of the matrix into a frame-sized
 * bitmap.
 */
package com.zalvavex.spinning.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * 头像裁剪：图片可以在裁剪框下拖动、双指缩放，框外变暗，框内画出圆形参考线。
 * 裁剪框是居中的正方形，左右各留 60dp（与 CutPicActivity 解码图片时的边距一致）。
 * 图片始终铺满裁剪框；clip() 返回框内的部分，可在子线程调用。
 */
public class ClipImageLayout extends View {

	/** 相对铺满裁剪框时的最大放大倍数 */
	private static final float MAX_SCALE_TIMES = 4f;

	/**
	 * 60dp in pixels; the frame side is the view width minus this on both sides, capped by the
	 * view height.
	 */
	private final int horizontalPadding;
	private final RectF frame = new RectF();
	private final Matrix matrix = new Matrix();
	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path shadePath = new Path();
	private final ScaleGestureDetector scaleDetector;

	private Bitmap bitmap;
	/** 图片刚好铺满裁剪框的缩放比例 */
	private float minScale;
	private float lastX;
	private float lastY;
	/**
	 * Pointer count at the last reference point; it is reset to 0 on up or cancel so that the next
	 * down starts fresh.
	 */
	private int lastPointerCount;

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
				getResources().getDisplayMetrics());
		shadePaint.setColor(0x99000000);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				getResources().getDisplayMetrics()));
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float[] values = new float[9];
				matrix.getValues(values);
				// The matrix only ever gets uniform scales and translations, so MSCALE_X is the
				// current scale.
				float scale = values[Matrix.MSCALE_X];
				// Clamped: with minScale 1.2, a pinch factor of 0.5 stays at 1.2, and zooming in
				// stops at 4.8.
				float target = Math.max(minScale, Math.min(minScale * MAX_SCALE_TIMES,
						scale * detector.getScaleFactor()));
				matrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
				// Zooming out around an off-centre focus can pull an edge inside the frame, which
				// fixBounds then moves back.
				fixBounds();
				invalidate();
				return true;
			}
		});
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// Resets zoom and position for each new bitmap; nothing happens until the view has a size.
		resetMatrix();
		invalidate();
	}

	/**
	 * 返回裁剪框内的图片（框的像素大小）
	 */
	public Bitmap clip() {
		// Works from a copy, so gestures after the copy do not change this render.
		Matrix drawMatrix = new Matrix(matrix);
		// Frame size in view pixels: a width of 1080 at density 3 loses 180 per side, giving a 720
		// square.
		Bitmap result = Bitmap.createBitmap((int) frame.width(), (int) frame.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.translate(-frame.left, -frame.top);
		canvas.drawBitmap(bitmap, drawMatrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The square's side is the smaller of the width minus both paddings and the height.
		float size = Math.min(w - horizontalPadding * 2, h);
		frame.set((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
		shadePath.reset();
		// The even-odd fill leaves the circle as a hole, so only the area outside the circle is
		// darkened.
		shadePath.setFillType(Path.FillType.EVEN_ODD);
		shadePath.addRect(0, 0, w, h, Path.Direction.CW);
		shadePath.addCircle(frame.centerX(), frame.centerY(), size / 2, Path.Direction.CW);
		// Refits the image whenever the size changes, which drops the user's zoom and pan.
		resetMatrix();
	}

	/** 居中并刚好铺满裁剪框 */
	private void resetMatrix() {
		if (bitmap == null || frame.isEmpty()) {
			return;
		}
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		// Taking the max makes the image cover the frame on both axes: a 2000x1000 bitmap in a 720
		// frame gives max(0.36, 0.72) = 0.72, or 1440x720.
		minScale = Math.max(frame.width() / bw, frame.height() / bh);
		matrix.setScale(minScale, minScale);
		matrix.postTranslate(frame.centerX() - bw * minScale / 2, frame.centerY() - bh * minScale / 2);
	}

	/** 不让图片边缘进入裁剪框 */
	private void fixBounds() {
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(rect);
		float dx = 0;
		float dy = 0;
		// The image is at least frame-sized on each axis, so only one side per axis can be inside
		// the frame, and a single correction suffices.
		if (rect.left > frame.left) {
			dx = frame.left - rect.left;
		} else if (rect.right < frame.right) {
			dx = frame.right - rect.right;
		}
		if (rect.top > frame.top) {
			dy = frame.top - rect.top;
		} else if (rect.bottom < frame.bottom) {
			dy = frame.bottom - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) {
			return false;
		}
		// The scale detector sees every event first; the centroid drag below also runs during a
		// pinch.
		scaleDetector.onTouchEvent(event);
		// 拖动跟随所有手指的中心点；手指数变化时重新取起点
		int count = event.getPointerCount();
		float x = 0;
		float y = 0;
		for (int i = 0; i < count; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x /= count;
		y /= count;
		// The reference point is reset when fingers are added or lifted, so the jump in the
		// centroid is not applied as a drag.
		if (count != lastPointerCount) {
			lastPointerCount = count;
			lastX = x;
			lastY = y;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Moves by the centroid's change since the last event, then clamps.
			matrix.postTranslate(x - lastX, y - lastY);
			fixBounds();
			invalidate();
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastPointerCount = 0;
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		canvas.drawBitmap(bitmap, matrix, bitmapPaint);
		// The shade is drawn over the bitmap, then the white 1dp circle is drawn inscribed in the
		// frame.
		canvas.drawPath(shadePath, shadePaint);
		canvas.drawCircle(frame.centerX(), frame.centerY(), frame.width() / 2, borderPaint);
	}
}
