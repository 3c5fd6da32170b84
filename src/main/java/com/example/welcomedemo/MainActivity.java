/*
 * Hosts the main hall fragment and runs a self-update check in the background on every create. The
 * process AsyncTask calls UpdateProtocol.load, and checkUpdate compares the first listed version
 * with the installed one. When the server is newer and a complete apk of this package is already
 * on disk, checkUpdate stores appInfo and realPath and posts REFUSH_OK. The handler then shows an
 * update dialog on the main thread, and its confirm button installs the file. Otherwise the apk is
 * downloaded on Wi-Fi only, to a path without ".apk" that is renamed when the download succeeds.
 * data, appList, appInfo and realPath are written on the worker thread.
 */
package com.example.welcomedemo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.jalbebex.common.BTWPlatformConfiguration;
import com.jalbebex.common.UtilityAndroid;
import com.jalbebex.common.view.CustomUpdateDialog;
import com.jalbebex.moli.R;
import com.example.welcomedemo.domain.AppInfo;
import com.example.welcomedemo.domain.MainTopImage;
import com.example.welcomedemo.down.DownloadManager;
import com.example.welcomedemo.down.DownloadService;
import com.example.welcomedemo.fragment.MainFragment;
import com.example.welcomedemo.protocol.UpdateProtocol;
import com.example.welcomedemo.utils.FileUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity {
	public final static String TAG = MainActivity.class.getSimpleName();
	/**
	 * Message code telling the handler that a downloaded update is ready to install.
	 */
	private static final int REFUSH_OK = 11;
	/**
	 * 返回数据
	 */
	private Map<String, List> data;
	
	private List<AppInfo> appList;
	
	private List<MainTopImage> toplist;
	
	private String realPath;
	
	private AppInfo appInfo;
	/**
	 * Built during field initialization on the main thread, so the dialog is created on the UI
	 * thread even though checkUpdate runs in doInBackground.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFUSH_OK:
		        // appInfo and realPath are set by checkUpdate before this message is sent. The
		        // dialog's title and text come from that AppInfo.
		        CustomUpdateDialog dialog = CustomUpdateDialog.createDialog(MainActivity.this);
	            dialog.setTitle(appInfo.getIntroduct())
	                  .setContent(appInfo.getInfo())
	                  .addClickListener(new CustomUpdateDialog.ClickListener() {
	                        @Override
	                        public void onSure() {
	                            // Confirm passes the stored apk path to AutoInstall. Cancel does
	                            // nothing here, and CustomUpdateDialog dismisses itself after
	                            // either callback.
	                            UtilityAndroid.AutoInstall(MainActivity.this, realPath);
	                        }
	                        @Override
	                        public void onCancel() {
	                        }
	            }).show();
	            // The dialog does not close on a touch outside it; the user must use one of its
	            // buttons.
	            dialog.setCanceledOnTouchOutside(false);
				break;
			
			default:
				break;
			}
		}
	};
	
	private class process extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Void doInBackground(Void... params) {
            UpdateProtocol protocol = new UpdateProtocol(MainActivity.this);
            data = protocol.load(1, 1);
            // A null map, a missing "update_filelist" key or an empty list skips the update check
            // entirely.
            if (data != null && data.get("update_filelist") != null && !data.get("update_filelist").isEmpty()) {
                appList = data.get("update_filelist");
                checkUpdate();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
        }
    }
	
	private void checkUpdate() {
	    // Only the first entry of the update list is examined.
	    AppInfo appInfo = appList.get(0);
	    UtilityAndroid.Logd(TAG, data.toString());
        if (data != null) {
            String serverVersion = appInfo.getVersion();
            String curVersion = UtilityAndroid.getVersionName(this);
            // Only a negative result from CompareVersion leads to the install or download branches
            // below; any other result does nothing.
            int res = UtilityAndroid.CompareVersion(curVersion, serverVersion);
            UtilityAndroid.Logd(TAG, curVersion+":"+serverVersion+"="+res);
            if (res < 0) {
                DownloadManager dm = DownloadService.getDownloadManager(MainActivity.this);
                // For example, a download dir of "/d", name "Game" and version "1.2" give path
                // "/d/Game1.2" and realPath "/d/Game1.2.apk". The ".apk" name appears only after
                // the rename in onSuccess, so an existing realPath marks a finished download.
                final String path = FileUtils.getDownDir(this) +"/"+ appInfo.getName()+serverVersion; 
                UtilityAndroid.Logd(TAG, path);
                final String realPath = path + ".apk";
                File file = new File(realPath);
                // 只安装本应用的包: 系统安装器只接受与本应用签名相同的更新
                if (file.exists() && getPackageName().equals(FileUtils.getAppPackgeName(this, realPath))) {
                    // These assignments write the fields, which the local appInfo otherwise
                    // shadows. The handler reads them when it handles REFUSH_OK.
                    this.appInfo = appInfo;
                    this.realPath = realPath;
                    Message msg = Message.obtain();
                    msg.what = REFUSH_OK;
                    handler.sendMessage(msg);
                } else if (UtilityAndroid.isWifiActive(this)) {
                    try {
                        dm.addNewDownload(appInfo.getPath(), 
                                appInfo.getName(), path, true, 
                                true, appInfo.getImage(), 
                                String.valueOf(appInfo.getId()), new RequestCallBack<File>(){
                        @Override
                        public void onFailure(HttpException exception, String msg) {
                            UtilityAndroid.Logd(TAG, "onFailure");
                            // A failed download deletes the partial file at the extension-less
                            // path.
                            File file = new File(path);
                            file.delete();
                        }

                        @Override
                        public void onSuccess(ResponseInfo<File> resposeInfo) {
                            UtilityAndroid.Logd(TAG, "onSuccess");
                            File file = new File(path);
                            // The rename gives the file its ".apk" name, so the exists check above
                            // finds it on a later run.
                            file.renameTo(new File(realPath));
                        }
                    }, false);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		//打开debug
		BTWPlatformConfiguration.getInstance().setDebuggable(true);
		// The update check starts right after super.onCreate and runs off the main thread.
		new process().execute();
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_main);
		//初始化
		initFragment();
	}
	
	/**
	 * 初始化，加载界面
	 */
	public void initFragment(){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		//替换布局
		transaction.replace(R.id.fragment_hall, new MainFragment(), TAG);
		transaction.commit();
	}

	@Override
	public void childrenInitView() {
	}

	@Override
	public void childrensetListener() {
	}
}
