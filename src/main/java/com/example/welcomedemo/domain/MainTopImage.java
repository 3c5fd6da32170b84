/*
 * Bean for one carousel image; its natural order is ascending appid.
 */
package com.example.welcomedemo.domain;

/**
 * 首页轮播图; 按 appid 从小到大排序
 */
public class MainTopImage implements Comparable<MainTopImage> {
	private String path;
	private int appid;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getAppid() {
		return appid;
	}

	public void setAppid(int appid) {
		this.appid = appid;
	}

	@Override
	public int compareTo(MainTopImage another) {
		// Difference of the two ids: appid 3 against 7 gives -4, so 3 comes first.
		return appid - another.appid;
	}
}
