/*
 * A plain View that adds no drawing or behaviour; its two-argument constructor lets layouts
 * inflate it.
 */
package com.zalvavex.spinning.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 裁剪界面的圆形框占位 View（CutPicActivity 只声明了这个类型的字段）
 */
public class CirclView extends View {

	public CirclView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
