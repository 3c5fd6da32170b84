/*
 * Plain Button subclass; only the XML-inflation constructor exists, so code cannot build it from a
 * Context alone.
 */
package com.example.welcomedemo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 首页分类按钮
 */
public class MyButton extends Button {

	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
