/*
 * Adds nothing to TextView: its three constructors pass straight to the matching TextView
 * constructors, so it inflates and behaves like one.
 */
package com.zalvavex.spinning.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 运动报告页的数值文本（心率、均速），在布局里声明
 */
public class MyTextView extends TextView {

	public MyTextView(Context context) {
		super(context);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
