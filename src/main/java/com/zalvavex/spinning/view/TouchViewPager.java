/*
 * On ACTION_DOWN hitInnerPager walks the visible descendants under the finger's screen point and
 * records whether any of them is a ViewPager. For the rest of that gesture interception is
 * refused, so the inner pager receives every event.
 */
package com.zalvavex.spinning.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 发现页的三个标签页容器。手指按在页面里的另一个 ViewPager（推荐页头部的轮播图）上时，
 * 整个手势都交给那个 ViewPager，外层不切换标签。
 */
public class TouchViewPager extends ViewPager {

	/** 本次手势是否从内层 ViewPager 上开始 */
	private boolean innerPagerTouched;

	public TouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Raw coordinates are screen-based, matching getLocationOnScreen in hitInnerPager.
			innerPagerTouched = hitInnerPager(this, (int) ev.getRawX(), (int) ev.getRawY());
		}
		if (innerPagerTouched) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	private boolean hitInnerPager(ViewGroup group, int rawX, int rawY) {
		int[] location = new int[2];
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.getVisibility() != View.VISIBLE) {
				continue;
			}
			child.getLocationOnScreen(location);
			// A child not under the point is skipped with all its descendants; right and bottom
			// edges are exclusive.
			if (rawX < location[0] || rawX >= location[0] + child.getWidth()
					|| rawY < location[1] || rawY >= location[1] + child.getHeight()) {
				continue;
			}
			if (child instanceof ViewPager) {
				return true;
			}
			if (child instanceof ViewGroup && hitInnerPager((ViewGroup) child, rawX, rawY)) {
				return true;
			}
		}
		return false;
	}
}
