/*
 * Turns a ViewPager into a stack of cards: initStack installs a StackPageTransformer for the
 * chosen orientation and keeps that many pages alive off screen, and setAdapter jumps to the last
 * page so it starts on top. In vertical mode swapXY remaps each touch event before ViewPager sees
 * it, so a vertical drag drives its horizontal paging.
 */
package com.zalvavex.spinning.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 以卡片栈显示页面的 ViewPager：最后一页在栈顶，打开时显示它。
 * 竖直方向时，把触摸事件的 x/y 互换，上下拖动就成了 ViewPager 的左右翻页。
 */
public class FlippableStackView extends ViewPager {

	/**
	 * Both touch handlers read this; until initStack runs it stays horizontal and touches pass
	 * through unchanged.
	 */
	private StackPageTransformer.Orientation orientation = StackPageTransformer.Orientation.HORIZONTAL;

	public FlippableStackView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param numberOfStacked 保留在栈里（不销毁）的页数
	 */
	public void initStack(int numberOfStacked, StackPageTransformer.Orientation orientation) {
		this.orientation = orientation;
		setPageTransformer(false, new StackPageTransformer(orientation));
		setOffscreenPageLimit(numberOfStacked);
		if (orientation == StackPageTransformer.Orientation.VERTICAL) {
			setOverScrollMode(OVER_SCROLL_NEVER);
		}
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter != null) {
			// 栈顶是最后一页
			setCurrentItem(adapter.getCount() - 1, false);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (orientation != StackPageTransformer.Orientation.VERTICAL) {
			return super.onInterceptTouchEvent(ev);
		}
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// 还原坐标，子 View 收到的仍是原来的事件
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (orientation != StackPageTransformer.Orientation.VERTICAL) {
			return super.onTouchEvent(ev);
		}
		return super.onTouchEvent(swapXY(ev));
	}

	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();
		// Scales y across the height onto x and x across the width onto y; on a 1000x2000 view
		// (100, 500) becomes (250, 200), and a second call gives (100, 500) back, which
		// onInterceptTouchEvent relies on.
		ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
		return ev;
	}
}
