/*
 * Keeps download tasks in an in-memory list mirrored to a SQLite table. The constructor loads
 * every saved row, addNewDownload inserts listed tasks, and start, stop, success and failure write
 * the task's row back. Downloads run through xUtils HttpUtils, whose callbacks update the shared
 * DownloadInfo objects and call the single listener so a screen can redraw. Tasks added with
 * showInList false keep id 0, so they never reach the table or the list.
 */
package com.example.welcomedemo.down;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 管理下载任务; 下载列表保存在数据库中, 应用重启后仍在
 */
public class DownloadManager {
	/**
	 * Package-visible so DownloadService can tell whether this manager belongs to the current
	 * application context.
	 */
	final Context context;
	private final SQLiteDatabase db;
	private final List<DownloadInfo> downloadInfoList = new ArrayList<DownloadInfo>();
	private final HttpUtils http = new HttpUtils();
	/** 任务状态或进度改变时在主线程调用 */
	private Runnable listener;

	DownloadManager(Context context) {
		this.context = context;
		// Schema version 1 with an empty onUpgrade: the table is created only when the database
		// file is new.
		db = new SQLiteOpenHelper(context, "download.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE download (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, name TEXT,"
						+ " target TEXT, icon TEXT, appid TEXT, progress INTEGER, total INTEGER, state TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		// Rows load in id order, which is insertion order, so the list keeps the order in which
		// tasks were added across restarts.
		Cursor c = db.rawQuery("SELECT id, url, name, target, icon, appid, progress, total, state FROM download ORDER BY id", null);
		while (c.moveToNext()) {
			DownloadInfo info = new DownloadInfo();
			info.id = c.getLong(0);
			info.downloadUrl = c.getString(1);
			info.fileName = c.getString(2);
			info.fileSavePath = c.getString(3);
			info.iconUrl = c.getString(4);
			info.appId = c.getString(5);
			info.progress = c.getLong(6);
			info.fileLength = c.getLong(7);
			// The state column holds an enum name written by values(), so valueOf maps it back; an
			// unknown name would throw IllegalArgumentException out of the constructor.
			info.state = DownloadInfo.State.valueOf(c.getString(8));
			// 上次退出时未完成的任务改为暂停
			if (info.state == DownloadInfo.State.LOADING) {
				// This change is only in memory; the row keeps LOADING until the task's next save.
				info.state = DownloadInfo.State.STOPPED;
			}
			downloadInfoList.add(info);
		}
		c.close();
	}

	public int getDownloadInfoListCount() {
		return downloadInfoList.size();
	}

	public DownloadInfo getDownloadInfo(int index) {
		return downloadInfoList.get(index);
	}

	public void setListener(Runnable listener) {
		this.listener = listener;
	}

	/**
	 * Shorthand for the overload below with showInList set to true.
	 */
	public void addNewDownload(String url, String fileName, String target, boolean autoResume, boolean autoRename,
			String iconUrl, String appId, RequestCallBack<File> callback) throws DbException {
		addNewDownload(url, fileName, target, autoResume, autoRename, iconUrl, appId, callback, true);
	}

	/**
	 * @param showInList false 时为后台下载 (如自动更新), 不保存也不显示在下载列表中
	 */
	public void addNewDownload(String url, String fileName, String target, boolean autoResume, boolean autoRename,
			String iconUrl, String appId, RequestCallBack<File> callback, boolean showInList) throws DbException {
		DownloadInfo info = new DownloadInfo();
		info.downloadUrl = url;
		info.fileName = fileName;
		info.fileSavePath = target;
		info.iconUrl = iconUrl;
		info.appId = appId;
		info.autoResume = autoResume;
		// Set before the insert so the stored row starts as LOADING; start sets it again and
		// saves.
		info.state = DownloadInfo.State.LOADING;
		if (showInList) {
			try {
				// insertOrThrow returns the new row id, which is above 0 with AUTOINCREMENT. save
				// relies on that to recognise a listed task.
				info.id = db.insertOrThrow("download", null, values(info));
			} catch (SQLException e) {
				throw new DbException(e);
			}
			// Added only after the insert succeeds, so a DbException leaves no row, no list entry
			// and no running download.
			downloadInfoList.add(info);
		}
		start(info, callback);
	}

	public void stopDownload(DownloadInfo info) {
		// The list screen calls this only for LOADING tasks, and each of those got its handler
		// from start, since rows loaded as LOADING become STOPPED.
		info.handler.cancel();
		info.state = DownloadInfo.State.STOPPED;
		save(info);
	}

	public void resumeDownload(DownloadInfo info) {
		// Resuming always asks HttpUtils to continue the partial file, whatever autoResume was at
		// creation; no outside callback is attached.
		info.autoResume = true;
		start(info, null);
	}

	public void removeDownload(DownloadInfo info) throws DbException {
		// Tasks loaded from the database and never resumed have no handler.
		if (info.handler != null) {
			info.handler.cancel();
		}
		try {
			db.delete("download", "id = ?", new String[] { String.valueOf(info.id) });
		} catch (SQLException e) {
			throw new DbException(e);
		}
		// remove(Object) matches by identity here, since DownloadInfo does not override equals.
		downloadInfoList.remove(info);
	}

	private void start(final DownloadInfo info, final RequestCallBack<File> callback) {
		// The row is saved as LOADING before the request starts, so a process that dies
		// mid-download leaves LOADING, which the constructor turns into STOPPED on the next
		// launch.
		info.state = DownloadInfo.State.LOADING;
		save(info);
		info.handler = http.download(info.downloadUrl, info.fileSavePath, info.autoResume, new RequestCallBack<File>() {
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				// Values come straight from the callback, e.g. total 1048576 and current 262144
				// show as 25 percent. They reach the table only when a later save writes the row.
				info.fileLength = total;
				info.progress = current;
				changed();
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				info.state = DownloadInfo.State.SUCCESS;
				save(info);
				// The outside callback runs after the new state is saved, and only success and
				// failure are forwarded to it; progress is not.
				if (callback != null) {
					callback.onSuccess(responseInfo);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				info.state = DownloadInfo.State.FAILURE;
				save(info);
				if (callback != null) {
					callback.onFailure(error, msg);
				}
			}
		});
	}

	/** 保存列表中的任务; 后台任务 (id 为 0) 可能不在主线程, 不通知界面 */
	private void save(DownloadInfo info) {
		// Listed tasks have ids above 0, so only they are written, and only they call the listener
		// from here.
		if (info.id > 0) {
			db.update("download", values(info), "id = ?", new String[] { String.valueOf(info.id) });
			changed();
		}
	}

	private void changed() {
		if (listener != null) {
			listener.run();
		}
	}

	private static ContentValues values(DownloadInfo info) {
		// Fills every column except id; progress and total are the last values reported by
		// onLoading.
		ContentValues values = new ContentValues();
		values.put("url", info.downloadUrl);
		values.put("name", info.fileName);
		values.put("target", info.fileSavePath);
		values.put("icon", info.iconUrl);
		values.put("appid", info.appId);
		values.put("progress", info.progress);
		values.put("total", info.fileLength);
		// Stored as the enum name, which the constructor reads back with valueOf.
		values.put("state", info.state.name());
		return values;
	}
}
