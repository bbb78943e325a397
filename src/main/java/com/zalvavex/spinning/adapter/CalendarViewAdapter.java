/*
 * Feeds an effectively endless ViewPager from the caller's array. A view that is already attached
 * is moved to its new page instead of being created again. Callers reach the views through
 * getAllItems to update their content.
 */
package com.zalvavex.spinning.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 日历翻页适配器：页数很多，只有几张卡片循环使用，第 position 页用 views[position % length]。
 */
public class CalendarViewAdapter<V extends View> extends PagerAdapter {
	private V[] views;

	public CalendarViewAdapter(V[] views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		// Effectively unbounded, so the pager does not reach an end in normal use.
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With 3 views, pages 4 and 7 both use views[1].
		V view = views[position % views.length];
		// 卡片复用，先从原来的位置拿下来
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// 卡片还会被别的页用到，这里不移除
	}

	/**
	 * Returns the same array, not a copy, indexed by position modulo its length.
	 */
	public V[] getAllItems() {
		return views;
	}
}
