/*
 * Draws the mountain drawable stretched over the whole view. It then paints a white band num
 * pixels tall from the top, limited by SRC_IN to where the bitmap left pixels. setNum changes the
 * band height and triggers a redraw.
 */
package com.zalvavex.spinning.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zalvavex.spinning.R;

public class MyView extends View {
	private int num;
	private String content = "2052";
	private Context context;

	public MyView(Context context) {
		super(context);
		this.context = context;
	}

	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public MyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 初始化图片
		Bitmap cacheBitmap = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.home_mountain);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		canvas.drawBitmap(cacheBitmap, null, new Rect(0, 0, getRight()
				- getLeft(), getBottom() - getTop()), paint);

		// 只在已绘制的图片区域内覆盖顶部 num 像素高的白色矩形
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawRect(new Rect(0, 0, getRight() - getLeft(), num),
				paint);
	}

	/**
	 * A value of 0 draws an empty band, and a value of the view height or more covers the whole
	 * picture.
	 */
	public void setNum(int num) {
		this.num = num;
		invalidate();
	}
}
