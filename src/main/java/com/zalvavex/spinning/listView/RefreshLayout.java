/*
 * Adds a pull-up-to-load-more gesture on top of SwipeRefreshLayout's pull-down refresh. It finds
 * the first ListView among its descendants and attaches a footer once. It watches touches in
 * dispatchTouchEvent and starts a load on an upward drag longer than the touch slop. That drag
 * counts only while the list's last data row is visible and no ancestor can scroll further.
 * Starting a load sets loading and calls onLoad. Callers must call setLoading(false) when their
 * load ends; until then no further onLoad fires.
 */
package com.zalvavex.spinning.listView;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalvavex.spinning.R;

/**
 * 下拉刷新（SwipeRefreshLayout）加上拉加载更多。
 * 里面的 ListView（可以是子 View，也可以在 ScrollView 里）滑到底后继续往上拉，
 * 就显示底部的“加载中”并回调 OnLoadListener.onLoad()。
 * 用触摸事件判断上拉，不占用 ListView 的 OnScrollListener。
 */
public class RefreshLayout extends SwipeRefreshLayout {

	public interface OnLoadListener {
		void onLoad();
	}

	/**
	 * The system's minimum drag distance in pixels, used as the pull-up threshold.
	 */
	private final int touchSlop;
	private ListView listView;
	/** 底部“加载中”，一直挂在列表最后，不加载时内容隐藏、高度为 0 */
	private View footer;
	private OnLoadListener onLoadListener;
	/**
	 * True from onLoad until the caller clears it; it blocks repeated onLoad calls.
	 */
	private boolean loading = false;
	/**
	 * Y of the last ACTION_DOWN, which MOVE and UP are compared against.
	 */
	private float downY;

	public RefreshLayout(Context context) {
		this(context, null);
	}

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 在调用者 setAdapter 之前挂上 footer
		findListView();
	}

	public void setOnLoadListener(OnLoadListener listener) {
		onLoadListener = listener;
	}

	/**
	 * 显示或隐藏底部的“加载中”
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;
		// Finds the list first so the footer exists. If no ListView is found yet, only the flag is
		// kept, and it is applied once the footer is attached.
		findListView();
		if (footer == null) {
			return;
		}
		int visibility = loading ? View.VISIBLE : View.GONE;
		// Only the footer's children are hidden; the footer row itself stays in the list.
		footer.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(visibility);
		footer.findViewById(R.id.pull_to_refresh_loadmore_text).setVisibility(visibility);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// downY - y is positive when the finger moves up. A down at 800 and a move at 770 with
			// a slop of 24 gives 30 > 24. Both MOVE and UP are checked, but loading is set on the
			// first hit, which blocks a second call.
			if (downY - ev.getY() > touchSlop && canLoad()) {
				setLoading(true);
				onLoadListener.onLoad();
			}
			break;
		default:
			break;
		}
		// The event is always passed on, so the list still scrolls and swipe refresh still works.
		return super.dispatchTouchEvent(ev);
	}

	private boolean canLoad() {
		// No listener, a load in progress or a pull-down refresh in progress each block loading.
		if (onLoadListener == null || loading || isRefreshing()) {
			return false;
		}
		findListView();
		return listView != null && isBottom();
	}

	/** 最后一条数据已显示，且外层的滚动容器也都滚到了底 */
	private boolean isBottom() {
		int footers = listView.getFooterViewsCount();
		// Counts data rows only. For 10 rows, 1 header and the footer, getCount is 12 and
		// dataCount is 10.
		int dataCount = listView.getCount() - listView.getHeaderViewsCount() - footers;
		if (listView.getAdapter() == null || dataCount <= 0) {
			return false;
		}
		// The last data row is at getCount - footers - 1, which is 10 in that example; the footer
		// itself need not be visible.
		if (listView.getLastVisiblePosition() < listView.getCount() - footers - 1) {
			return false;
		}
		// Walks up from the list to this layout. An ancestor that can still scroll down, such as a
		// ScrollView holding the list, means the bottom is not reached yet.
		for (View view = (View) listView.getParent(); view != this;
				view = (View) view.getParent()) {
			if (ViewCompat.canScrollVertically(view, 1)) {
				return false;
			}
		}
		return true;
	}

	private void findListView() {
		if (listView != null) {
			return;
		}
		listView = findListView(this);
		if (listView != null) {
			// Inflated against the list for its layout params but not attached. addFooterView then
			// adds it as a non-selectable row.
			footer = LayoutInflater.from(getContext()).inflate(R.layout.listview_footer, listView, false);
			listView.addFooterView(footer, null, false);
			// Applies the current loading flag to the new footer. The nested findListView call
			// returns at once because listView is now set.
			setLoading(loading);
		}
	}

	private static ListView findListView(ViewGroup group) {
		// Depth-first search through children in order; the first ListView found is used.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ListView) {
				return (ListView) child;
			}
			if (child instanceof ViewGroup) {
				ListView listView = findListView((ViewGroup) child);
				if (listView != null) {
					return listView;
				}
			}
		}
		return null;
	}
}
