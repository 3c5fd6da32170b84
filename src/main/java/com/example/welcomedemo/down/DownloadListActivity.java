/*
 * Lists every task held by the shared DownloadManager. Each row's button pauses, resumes, installs
 * or opens depending on the task state, and the delete button removes the task, its file and its
 * stored app id. While the screen is resumed, the manager's listener refreshes the adapter, so
 * progress and state changes appear as they arrive.
 */
package com.example.welcomedemo.down;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.welcomedemo.BaseActivity;
import com.example.welcomedemo.utils.FileUtils;
import com.example.welcomedemo.utils.UiUtils;
import com.jalbebex.moli.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.DbException;

/**
 * 下载列表: 暂停、继续、安装或打开、删除
 */
public class DownloadListActivity extends BaseActivity {
	/**
	 * Order follows DownloadInfo.State (LOADING, STOPPED, FAILURE, SUCCESS), since getView picks
	 * the label by state ordinal.
	 */
	private static final String[] STATE_TEXT = { "下载中", "已暂停", "下载失败", "已完成" };
	private DownloadManager downloadManager;
	private DownloadAdapter adapter;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_download_list);
		// Gets the process-wide manager, which also starts DownloadService when it is first
		// created.
		downloadManager = DownloadService.getDownloadManager(this);
	}

	@Override
	public void childrenInitView() {
		adapter = new DownloadAdapter();
		((ListView) findViewById(R.id.download_list)).setAdapter(adapter);
	}

	@Override
	public void childrensetListener() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The manager runs this on progress and state changes; the adapter simply rereads its rows
		// from the manager.
		downloadManager.setListener(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
		// Refreshes at once as well, since tasks may have changed while the screen was paused and
		// no listener was set.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		// Clearing the listener stops the manager from redrawing this screen's list after it
		// leaves the foreground.
		downloadManager.setListener(null);
		super.onPause();
	}

	class DownloadAdapter extends BaseAdapter {
		BitmapUtils utils = new BitmapUtils(DownloadListActivity.this);

		@Override
		public int getCount() {
			// The adapter keeps no copy: the count and rows come straight from the manager's list,
			// so added or removed tasks show on the next notifyDataSetChanged.
			return downloadManager.getDownloadInfoListCount();
		}

		@Override
		public Object getItem(int position) {
			return downloadManager.getDownloadInfo(position);
		}

		@Override
		public long getItemId(int position) {
			// Position doubles as the id; rows have no stable id of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view below is reset for the current task, including both
			// click listeners.
			if (convertView == null) {
				convertView = View.inflate(DownloadListActivity.this, R.layout.download_item, null);
			}
			final DownloadInfo info = downloadManager.getDownloadInfo(position);
			// The next lines fill the icon, name, progress and state label. The percent is
			// progress * 100 / fileLength in long arithmetic: 512 KB of 2048 KB gives 25. A length
			// of 0, before the first progress callback, shows 0 instead of dividing by zero.
			utils.display((ImageView) convertView.findViewById(R.id.download_icon), info.iconUrl);
			((TextView) convertView.findViewById(R.id.download_name)).setText(info.fileName);
			((ProgressBar) convertView.findViewById(R.id.download_progress))
					.setProgress(info.fileLength > 0 ? (int) (info.progress * 100 / info.fileLength) : 0);
			((TextView) convertView.findViewById(R.id.download_state)).setText(STATE_TEXT[info.state.ordinal()]);
			Button action = (Button) convertView.findViewById(R.id.download_action);
			// For finished tasks only, FileUtils.getAppPackgeName is asked about the saved file,
			// and a non-null result goes to FileUtils.isOpen. That choice decides between the open
			// and install actions; other states leave null and false.
			final String packageName = info.state == DownloadInfo.State.SUCCESS
					? FileUtils.getAppPackgeName(DownloadListActivity.this, info.fileSavePath) : null;
			final boolean installed = packageName != null && FileUtils.isOpen(DownloadListActivity.this, packageName);
			// The label and the click handler test the states in the same order, so the text
			// always matches what a tap does. installed is captured once per bind and is not
			// rechecked on the tap.
			if (info.state == DownloadInfo.State.LOADING) {
				action.setText("暂停");
			} else if (info.state != DownloadInfo.State.SUCCESS) {
				action.setText("继续");
			} else {
				action.setText(installed ? "打开" : "安装");
			}
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (info.state == DownloadInfo.State.LOADING) {
						downloadManager.stopDownload(info);
					} else if (info.state != DownloadInfo.State.SUCCESS) {
						downloadManager.resumeDownload(info);
					} else if (installed) {
						FileUtils.startApplication(DownloadListActivity.this, packageName);
					} else {
						FileUtils.installApk(info.fileSavePath, DownloadListActivity.this);
					}
				}
			});
			convertView.findViewById(R.id.download_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In deal the database row goes first: a DbException shows a message and
					// returns before the file or the stored app id is touched, so the task stays
					// listed with its file.
					UiUtils.showAlert(DownloadListActivity.this, "确定删除" + info.fileName + "?", new UiUtils.ConfirmListener() {
						@Override
						public void deal() {
							try {
								downloadManager.removeDownload(info);
							} catch (DbException e) {
								showMessage("删除失败");
								return;
							}
							FileUtils.deleteFile(info.fileSavePath, DownloadListActivity.this);
							FileUtils.deleteDownId(info.appId, DownloadListActivity.this);
							// removeDownload does not run the listener itself, so the list is
							// refreshed here.
							adapter.notifyDataSetChanged();
						}
					});
				}
			});
			return convertView;
		}
	}
}
