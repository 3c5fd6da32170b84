/*
 * Base for the app's screens: onCreate sets up the shared ImageLoader once, then runs the three
 * subclass hooks in a fixed order. showMessage gives every screen a short toast.
 */
package com.example.welcomedemo;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 所有界面的基类: onCreate 依次调用 initLayout、childrenInitView、childrensetListener
 */
public abstract class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//图片加载器只初始化一次
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		// Order matters: initLayout sets the content view, so views looked up in childrenInitView
		// and wired in childrensetListener exist only after it has run.
		initLayout();
		childrenInitView();
		childrensetListener();
	}

	/**
	 * 设置布局
	 */
	protected abstract void initLayout();

	/**
	 * 初始化控件
	 */
	public abstract void childrenInitView();

	/**
	 * 设置监听
	 */
	public abstract void childrensetListener();

	public void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
