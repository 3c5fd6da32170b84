/*
 * Holds one DownloadManager for the process in a static field and starts itself whenever that
 * manager is created; it offers no binding.
 */
package com.example.welcomedemo.down;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 下载服务, 持有应用唯一的 DownloadManager, 下载期间保持进程
 */
public class DownloadService extends Service {
	private static DownloadManager DOWNLOAD_MANAGER;

	public static synchronized DownloadManager getDownloadManager(Context context) {
		Context appContext = context.getApplicationContext();
		// The manager is replaced when the application context differs, e.g. a fresh Application,
		// so it never outlives the context it was built with.
		if (DOWNLOAD_MANAGER == null || DOWNLOAD_MANAGER.context != appContext) {
			DOWNLOAD_MANAGER = new DownloadManager(appContext);
			appContext.startService(new Intent(appContext, DownloadService.class));
		}
		return DOWNLOAD_MANAGER;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
