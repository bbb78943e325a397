/*
 * Draws its image as a circle on the smaller side of the view, with up to two concentric rings
 * read from styled attributes. onDraw starts from half the smaller side, strokes the outer ring
 * then the inner one, shrinking the radius by the thickness after each ring drawn, and fills what
 * is left with a BitmapShader scaled to cover that circle. toBitmap supplies the pixels, rendering
 * non-bitmap drawables into a square bitmap first.
 */
package com.zalvavex.spinning.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalvavex.spinning.R;

/**
 * 圆形头像。可选两圈边框：外圈 border_outside_color，内圈 border_inside_color，
 * 每圈宽 border_thickness；颜色没设置的那圈不画。
 */
public class RoundImageView extends ImageView {

	/**
	 * Width in pixels of each ring; 0 turns both rings off whatever their colours.
	 */
	private int borderThickness = 0;
	/**
	 * A colour of 0 is treated the same as an unset one and that ring is skipped.
	 */
	private int insideColor = 0;
	private int outsideColor = 0;

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * setScale replaces its contents on every draw, so nothing carries over between frames.
	 */
	private final Matrix shaderMatrix = new Matrix();

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
		borderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
		insideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, 0);
		outsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, 0);
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth();
		int height = getHeight();
		if (drawable == null || width == 0 || height == 0) {
			return;
		}
		float cx = width / 2f;
		float cy = height / 2f;
		float radius = Math.min(width, height) / 2f;

		// 边框从外往里画
		if (borderThickness > 0) {
			borderPaint.setStrokeWidth(borderThickness);
			if (outsideColor != 0) {
				borderPaint.setColor(outsideColor);
				// A stroke is centred on its path, so drawing at radius minus half the thickness
				// keeps the ring inside; a 100x80 view with thickness 4 draws rings at 38 and 34
				// and leaves an image radius of 32.
				canvas.drawCircle(cx, cy, radius - borderThickness / 2f, borderPaint);
				radius -= borderThickness;
			}
			if (insideColor != 0) {
				borderPaint.setColor(insideColor);
				canvas.drawCircle(cx, cy, radius - borderThickness / 2f, borderPaint);
				radius -= borderThickness;
			}
		}
		if (radius <= 0) {
			return;
		}

		// The size is used only for non-bitmap drawables; a BitmapDrawable's bitmap comes back at
		// its own size.
		Bitmap bitmap = toBitmap(drawable, (int) (radius * 2));
		if (bitmap == null) {
			return;
		}
		// 居中裁剪到直径为 2*radius 的正方形
		float scale = Math.max(radius * 2 / bitmap.getWidth(), radius * 2 / bitmap.getHeight());
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		bitmapPaint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, bitmapPaint);
	}

	private Bitmap toBitmap(Drawable drawable, int size) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// createBitmap rejects a zero size, so the caller gets null and draws no image.
		if (size <= 0) {
			return null;
		}
		// 非位图（形状、颜色等）先画到一张位图上
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// 临时改 bounds 时不要触发重绘
		Drawable.Callback callback = drawable.getCallback();
		drawable.setCallback(null);
		// Bounds and callback are put back afterwards, so the drawable keeps the bounds ImageView
		// gave it.
		Rect bounds = drawable.copyBounds();
		drawable.setBounds(0, 0, size, size);
		drawable.draw(canvas);
		drawable.setBounds(bounds);
		drawable.setCallback(callback);
		return bitmap;
	}
}
