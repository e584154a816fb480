/*
 * ListView that treats a downward pull at the top as a refresh and reaching the last row as a
 * request for more. Each fires its listener once, then ignores further triggers until the caller
 * calls onRefreshComplete or onLoadComplete.
 */
package com.jalvotec.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

// 下拉刷新、滑到底部自动加载更多的ListView
public class AutoListView extends ListView implements AbsListView.OnScrollListener {
	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;
	private boolean isRefreshing, isLoading, loadEnable = true;
	private float startY;

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void setOnLoadListener(OnLoadListener listener) {
		onLoadListener = listener;
	}

	public void onRefreshComplete() {
		isRefreshing = false;
	}

	public void onLoadComplete() {
		isLoading = false;
	}

	// 本次读取的记录数，0表示已经全部读完，关闭加载更多
	public void setResultSize(int resultSize) {
		// A later positive size turns loading back on.
		loadEnable = resultSize > 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The press records its y. A release more than 100 pixels lower, while the first row is
		// visible, counts as a pull: pressing at 10 and releasing at 300 gives 290.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			startY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && getFirstVisiblePosition() == 0
				&& ev.getY() - startY > 100 && !isRefreshing && onRefreshListener != null) {
			isRefreshing = true;
			onRefreshListener.onRefresh();
		}
		return super.onTouchEvent(ev);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loading waits while a refresh runs, and it needs a non-empty list whose last row is
		// visible once the scroll settles.
		if (scrollState == SCROLL_STATE_IDLE && loadEnable && !isLoading && !isRefreshing && onLoadListener != null
				&& getCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
			isLoading = true;
			onLoadListener.onLoad();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}
}
