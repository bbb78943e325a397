/*
 * Pages through a list of views owned by the caller. Each view is added to the pager when shown
 * and removed when destroyed.
 */
package com.zalvavex.spinning.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 年、月、日数字栏的适配器。页面直接取自调用方的列表，调用方重建列表后
 * notifyDataSetChanged，所有页面都按新列表重新加载。
 */
public class ViewPagerAdapter extends PagerAdapter {
	/**
	 * The same list object the caller holds; its current contents decide getCount.
	 */
	private ArrayList<View> viewList;

	public ViewPagerAdapter(ArrayList<View> viewList) {
		this.viewList = viewList;
	}

	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = viewList.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// 列表重建后旧页面全部作废
		return POSITION_NONE;
	}
}
