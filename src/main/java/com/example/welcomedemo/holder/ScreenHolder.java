/*
 * Builds a horizontal row of screenshot views from a list of AppImage paths, loading each through
 * BitmapUtils; a tap on any image opens ShowImageActivity with every path.
 */
package com.example.welcomedemo.holder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.welcomedemo.ShowImageActivity;
import com.example.welcomedemo.domain.AppImage;

import java.util.List;

/**
 * 详情页的截图: 一行图片, 点击打开 ShowImageActivity
 */
public class ScreenHolder extends BaseHolder<List<AppImage>> {
	private LinearLayout mLayout;

	public ScreenHolder(Context mContext) {
		super(mContext);
	}

	@Override
	public View initView() {
		mLayout = new LinearLayout(mContext);
		return mLayout;
	}

	@Override
	public void refreshView(List<AppImage> data) {
		// One array serves every click listener, so a tap on any image passes the whole list in
		// its order, not just that image.
		final String[] imgs = new String[data.size()];
		float density = mContext.getResources().getDisplayMetrics().density;
		for (int i = 0; i < imgs.length; i++) {
			imgs[i] = data.get(i).getPath();
			ImageView iv = new ImageView(mContext);
			iv.setBackgroundColor(0xFFE0E0E0);
			// Sizes are dp scaled by density: at density 2.0 each image is 180 by 320 pixels,
			// while the margins stay raw pixels.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (90 * density), (int) (160 * density));
			params.setMargins(4, 4, 4, 4);
			// Each call appends new views to the layout.
			mLayout.addView(iv, params);
			// The image loads from the server prefix joined with the relative path, while the
			// intent carries only the relative paths.
			bitmapUtils.display(iv, "http://files.example/apps/" + imgs[i]);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ShowImageActivity.class);
					intent.putExtra("imgs", imgs);
					mContext.startActivity(intent);
				}
			});
		}
	}
}
