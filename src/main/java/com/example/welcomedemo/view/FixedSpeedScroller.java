/*
 * Scroller that ignores any requested duration: both startScroll overloads animate for mDuration,
 * 800 ms, so every page change takes the same time.
 */
package com.example.welcomedemo.view;

import android.content.Context;
import android.widget.Scroller;

/**
 * 固定滑动时间的 Scroller, 用于首页轮播
 */
public class FixedSpeedScroller extends Scroller {
	private int mDuration = 800;

	public FixedSpeedScroller(Context context) {
		super(context);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}
}
