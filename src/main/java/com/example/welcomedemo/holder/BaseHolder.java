/*
 * Pairs one view, built once in the constructor, with data that setData stores and hands to
 * refreshView; subclasses load images through the shared BitmapUtils.
 */
package com.example.welcomedemo.holder;

import android.content.Context;
import android.view.View;

import com.lidroid.xutils.BitmapUtils;

/**
 * 界面的一部分: 构造时创建一次 view, setData 时刷新
 */
public abstract class BaseHolder<T> {
	protected Context mContext;
	protected BitmapUtils bitmapUtils;
	private View contentView;
	private T data;

	public BaseHolder(Context mContext) {
		this.mContext = mContext;
		bitmapUtils = new BitmapUtils(mContext);
		// initView runs inside this constructor, before subclass field initializers, so a field it
		// sets must not also have an initializer.
		contentView = initView();
	}

	public abstract View initView();

	public abstract void refreshView(T data);

	public void setData(T data) {
		this.data = data;
		refreshView(data);
	}

	public View getContentView() {
		return contentView;
	}
}
