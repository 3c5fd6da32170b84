/*
 * Shows the gift page. Its finish label closes the activity, and saveImg, which takes a View
 * argument, copies the QR image's bitmap to the gallery through FileUtils and toasts where it was
 * saved.
 */
package com.example.welcomedemo;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.moli.R;
import com.example.welcomedemo.utils.FileUtils;

/**
 * 礼品下载页面
 *
 */
public class GiftActivity extends BaseActivity {
	private TextView mFinish;
	private ImageView mER;
	
	@Override
	public void childrenInitView() {
		mFinish = (TextView) findViewById(R.id.download_gift_finish);
		mER = (ImageView) findViewById(R.id.gift_btn);
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_gift);
	}

	@Override
	public void childrensetListener() {
		mFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * 保存二维码到本地gallydir目录下
	 * @param view
	 */
	public void saveImg(View view){
		// The cast requires the ImageView's drawable to be a BitmapDrawable; any other drawable
		// type throws ClassCastException here.
		Bitmap bmp = ((BitmapDrawable) mER.getDrawable()).getBitmap();
		FileUtils.saveImageToGallery(this, bmp);
		Toast.makeText(this, "已保存到BTWan/ICON/目录\n\\\\(^o^)//", Toast.LENGTH_LONG).show();
	}
}
