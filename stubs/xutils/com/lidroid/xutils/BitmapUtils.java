/*
 * Stand-in for xUtils 2's BitmapUtils: hands image loading on to Universal Image Loader.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Non-ImageView containers fail the cast here; xUtils sets their background instead.
 */
public class BitmapUtils {

    public BitmapUtils(Context context) {
    }

    public <T extends View> void display(T container, String uri) {
        ImageLoader.getInstance().displayImage(uri, (ImageView) container);
    }
}
