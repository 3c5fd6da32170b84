/*
 * Mutable record of one download task, updated by DownloadManager from HTTP callbacks and drawn by
 * the download list.
 */
package com.example.welcomedemo.down;

import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

/**
 * 一个下载任务的状态
 */
public class DownloadInfo {
	/**
	 * DownloadListActivity picks labels by ordinal, so reordering these constants changes the text
	 * shown.
	 */
	enum State {
		LOADING, STOPPED, FAILURE, SUCCESS
	}

	/** 数据库中的 id, 不在下载列表中的任务为 0 */
	long id;
	String downloadUrl;
	String fileName;
	String fileSavePath;
	String iconUrl;
	String appId;
	long progress;
	long fileLength;
	State state;
	boolean autoResume;
	HttpHandler<File> handler;
}
