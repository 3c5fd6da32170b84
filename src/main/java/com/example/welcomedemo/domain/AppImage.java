/*
 * Bean for one screenshot; ScreenHolder joins path onto a server prefix to load the image.
 */
package com.example.welcomedemo.domain;

/**
 * 应用截图, path 为相对文件服务器的路径
 */
public class AppImage {
	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
