/*
 * Defines the application server base address and the endpoint URLs built by appending a path to
 * it. DetailsActivity also prefixes relative apk and image paths with this base address before it
 * queues a download.
 */
package com.example.welcomedemo;

import android.view.View;

public class ConstantValue {
	/**
	 * app服务器地址
	 */
	public static final String SERVICEURL = "http://appserver.example/BTWan/";
	/**
	 * 大厅
	 */
	//首页积分墙
	public static final String HOME_PULL_URL = SERVICEURL + "pull";
	//首页开放积分墙
	public static final String HOME_OPEN_PULL_URL = SERVICEURL + "openpull";
	//首页主界面
	public static final String HOME_URL = SERVICEURL + "home";
	//开放平台
	public static final String OPEN_URL   = SERVICEURL + "openList";
	//详情
	public static final String DETAIL_URL = SERVICEURL + "detail";
	/**
	 * 更新地址
	 */
	public static final String UPDATE_URL = SERVICEURL + "update";
	
	public static View dialogHreadView;
}
