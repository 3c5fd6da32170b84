/*
 * Fragment base that returns a centered spinner at once and runs load() on the shared long pool.
 * On the UI thread it then swaps the spinner for createSuccessView() plus the two init hooks on
 * success, or for centered error text on failure.
 */
package com.example.welcomedemo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.welcomedemo.manager.ThreadManager;

/**
 * 先显示加载界面, 在子线程中 load(), 成功后显示 createSuccessView(), 失败显示错误界面
 */
public abstract class BaseFtagment extends Fragment {
	protected Activity activity;

	public enum LoadResult {
		success, error
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Captured here because the worker thread below uses it to post the result back.
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final FrameLayout root = new FrameLayout(activity);
		ProgressBar loading = new ProgressBar(activity);
		root.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Each view creation starts a new load; load() runs on a pool thread, so it must not touch
		// views.
		ThreadManager.getInstance().createLongPool().execute(new Runnable() {
			@Override
			public void run() {
				final LoadResult result = load();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The spinner is dropped before either result view is added.
						root.removeAllViews();
						if (result == LoadResult.success) {
							// The init hooks run only on success, and only after the success view
							// is already in root.
							root.addView(createSuccessView());
							childrenInitView();
							childrensetListener();
						} else {
							TextView error = new TextView(activity);
							error.setText("加载失败");
							root.addView(error, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
						}
					}
				});
			}
		});
		return root;
	}

	/**
	 * 在子线程中加载数据
	 */
	public abstract LoadResult load();

	public abstract View createSuccessView();

	public abstract void childrenInitView();

	public abstract void childrensetListener();
}
