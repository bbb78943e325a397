/*
 * A two-state toggle drawn entirely in onDraw: a pill filling the padded area, theme colour when
 * checked and light grey when not, with a white knob at the right or left end. It asks for 50x30
 * dp plus padding, and CompoundButton's click handling toggles the state.
 */
package com.zalvavex.spinning.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.zalvavex.spinning.R;

/**
 * 开关按钮：圆角底条加一个白色圆钮，点击切换选中状态。
 */
public class SwitchButton extends CompoundButton {

	private static final int OFF_COLOR = Color.rgb(0xDD, 0xDD, 0xDD);

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final float density;

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		setClickable(true);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// toggle() ends in setChecked, so this redraw covers clicks as well as direct calls.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize keeps the wanted size unless the spec is EXACTLY or a smaller AT_MOST; at
		// density 2 with no padding it asks for 100x60 px.
		int width = resolveSize((int) (50 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize((int) (30 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		// Half the height makes both ends full semicircles, and the knob centre sits one radius in
		// from its end.
		float radius = rect.height() / 2;
		// 底条
		paint.setColor(isChecked() ? getResources().getColor(R.color.themeColor) : OFF_COLOR);
		canvas.drawRoundRect(rect, radius, radius, paint);
		// 圆钮：选中在右，未选中在左
		float gap = 2 * density;
		float cx = isChecked() ? rect.right - radius : rect.left + radius;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, rect.centerY(), radius - gap, paint);
	}
}
