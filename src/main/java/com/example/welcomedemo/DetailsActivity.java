/*
 * Shows one app's detail page and lets the user queue its apk for download. initLayout shows a
 * loading view, reads the app id and starts a pool thread that calls DetailProtocol.load. That
 * thread stores the result in the shared data field and posts DATA_FINISH to mHandler, which runs
 * on the main thread. The handler either fills four holders through setModeData or shows an error
 * toast. The download buttons exist only after setModeData, so setListener must run after it.
 * changedStatic chooses between opening the download list and adding a new download, based on the
 * button's current text.
 */
package com.example.welcomedemo;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.moli.R;
import com.example.welcomedemo.domain.AppImage;
import com.example.welcomedemo.domain.AppInfo;
import com.example.welcomedemo.down.DownloadListActivity;
import com.example.welcomedemo.down.DownloadManager;
import com.example.welcomedemo.down.DownloadService;
import com.example.welcomedemo.holder.DetailDesHolder;
import com.example.welcomedemo.holder.DetailInfoHolder;
import com.example.welcomedemo.holder.FootHolder;
import com.example.welcomedemo.holder.ScreenHolder;
import com.example.welcomedemo.manager.ThreadManager;
import com.example.welcomedemo.protocol.DetailProtocol;
import com.example.welcomedemo.utils.FileUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.List;
import java.util.Map;

/**  
 *  
 * 详情页面
 *   
 */
public class DetailsActivity extends BaseActivity{
	/**
	 * 应用信息
	 */
	private AppInfo appInfo;
	/**
	 * 应用id
	 */
	private Integer appId;
	/**
	 * 跟布局
	 */
	private FrameLayout mRoot;
	/**
	 * 加载界面
	 */
	private View lodingView;
	/**
	 * 详情界面
	 */
	private View detail;
	
	/**
	 * Containers in the detail layout that setModeData fills with holder views. Their ids belong
	 * to the bottom bar, info section, screenshot strip and description.
	 */
	private FrameLayout bottom_layout;
	private FrameLayout detail_info;
	private HorizontalScrollView detail_screen;
	private FrameLayout detail_des;
	/**
	 * 详情holder
	 */
	private DetailInfoHolder detailInfoHolder;
	/**
	 * 截图holder
	 */
	private ScreenHolder screenHolder;
	/**
	 * 描述holder
	 */
	private DetailDesHolder desHolder;
	/**
	 * footHolder
	 */
	private FootHolder footHolder;
	//主界面	
	public static final String MainFragment = "mainFragment";
	
	//头部跟底部三个重要组件
	private ImageView hreadDown;
	private TextView  hreadDownText;
	private TextView  bottomDown;
	/**
	 * 显示数据状态
	 */
	private View loading;
 	/**
 	 * 管理下载的manager
 	 */
 	private DownloadManager downloadManager;
 	/**
 	 * Written on the pool thread in getData and read by mHandler only after the DATA_FINISH
 	 * message arrives. The handler expects the keys "appinfo" (an AppInfo) and "imgs" (a List of
 	 * AppImage).
 	 */
 	private Map<String, Object> data;
 	private List<AppImage> appImgs;
	@Override
	protected void initLayout() {
		// At first the root frame holds only the loading view. The detail view is inflated now but
		// is attached only in setModeData, after the data arrives.
		mRoot = (FrameLayout) View.inflate(this, R.layout.activity_detail_root, null);
		lodingView = View.inflate(this, R.layout.activity_loding_detail, null);
		detail = View.inflate(this, R.layout.activity_detail, null);
		mRoot.addView(lodingView);
		setContentView(mRoot);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// A missing "appid" extra gives 0. getData runs with that value as well.
		appId = getIntent().getIntExtra("appid", 0);
		//初始化downloadManager
		downloadManager = DownloadService.getDownloadManager(this);
		//加载数据
		getData(appId);
	}

	@Override
	public void childrenInitView() {
		// These views are looked up inside detail, not through the activity, because detail is not
		// attached to the window yet. detail must already be inflated by initLayout, or these
		// lookups fail.
		bottom_layout = (FrameLayout) detail.findViewById(R.id.bottom_layout);
		detail_info = (FrameLayout) detail.findViewById(R.id.detail_info);
		detail_des = (FrameLayout) detail.findViewById(R.id.detail_des);
		detail_screen = (HorizontalScrollView) detail.findViewById(R.id.detail_screen);
	}
	
	/**
	 * 加载数据完成时填充部分得数据
	 */
	protected static final int DATA_FINISH = 0;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity. The
	 * activity is created on the main thread, so handleMessage can change views even though the
	 * load ran on a pool thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DATA_FINISH:
				// A null or empty map only shows a toast. The loading view stays on screen and no
				// listeners are set.
				if(data != null && data.size() > 0){
					appInfo = (AppInfo) data.get("appinfo");
					appImgs = (List<AppImage>) data.get("imgs");
					setModeData();
				}else{
					errorMes();
				}
				break;

			}
		};
	};

	/*
	 * 填充数据并加载界面
	 */
	public void setModeData(){
		// Each holder gets its data first, and its content view is then added to the matching
		// container. The info view also holds the header download icon and its label.
		detailInfoHolder = new DetailInfoHolder(this);
		detailInfoHolder.setData(appInfo);
		View infoView = detailInfoHolder.getContentView();
		
		// These two views are kept so that setListener and changedStatic can reach the header
		// download control later.
		hreadDown = (ImageView) infoView.findViewById(R.id.main_app_item_customProgresBar);
		hreadDownText = (TextView) infoView.findViewById(R.id.main_app_item_customProgresBar_text);
		
		detail_info.addView(infoView);
		
		screenHolder = new ScreenHolder(this);
		screenHolder.setData(appImgs);
		detail_screen.addView(screenHolder.getContentView());
		
		desHolder = new DetailDesHolder(this);
		desHolder.setData(appInfo);
		detail_des.addView(desHolder.getContentView());

		//填充底部
		footHolder = new FootHolder(this,this);
		footHolder.setData(appInfo);
		View footView = footHolder.getContentView();
		
		bottomDown = (TextView) footView.findViewById(R.id.foot_down_tv);
		bottom_layout.addView(footView);
		
		// The detail view is attached only after all four holders are filled. The loading view is
		// then hidden; both views sit in the same FrameLayout, so only detail shows.
		mRoot.addView(detail);
		lodingView.setVisibility(View.INVISIBLE);
		detail.setVisibility(View.VISIBLE);
		
		// This call must follow the lookups above, because hreadDown and bottomDown are null until
		// this method runs.
		setListener();
	}
		
	/**
	 * 数据加载错误提示
	 */
	private void errorMes(){
		Toast.makeText(this, "数据异常，请重新加载...", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void childrensetListener() {
	}
	/**
	 * 头部和底部下载按钮的点击事件
	 */
	public void setListener(){
		hreadDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changedStatic(hreadDownText);
			}
		});
		bottomDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changedStatic(bottomDown);
			}
		});
	}
	/**
	 * 下载跟打开,,还有就是跳转,
	 * 下载呈现出来，跳转到下载列表
	 */
	public void changedStatic(TextView textView){
		// The label decides the action. "查看" means the app is already queued, so the download list
		// opens; any other text starts a new download.
		String staticed = textView.getText().toString();
		if("查看".equals(staticed)){
			Intent intent = new Intent(this, DownloadListActivity.class);
			startActivity(intent);
		}else{
			//添加下载
			FileUtils.addDownId(appInfo.getId().toString(), this);
			//改变主文件对应图标的状态
			hreadDownText.setText("查看");
			bottomDown.setText("查看");
			//开启下载任务
			String filePath = appInfo.getPath().substring(0, 4);
			if("apk/".equals(filePath)){
				filePath = ConstantValue.SERVICEURL + appInfo.getPath();
			}else{
				filePath = appInfo.getPath();
			}
			try {
				// The icon path is always prefixed with the server address. The target file is the
				// download directory + "/" + current millis + "-" + name + ".apk", so repeated
				// downloads of the same app get distinct file names.
				String imgrul = ConstantValue.SERVICEURL + appInfo.getImage();
				downloadManager.addNewDownload(filePath, appInfo.getName(), 
						FileUtils.getDownDir(this) +"/"+ System.currentTimeMillis()+"-"+appInfo.getName()+".apk", true, true, imgrul , appInfo.getId().toString(), null);
				Toast.makeText(this, "成功添加到下载列表！", Toast.LENGTH_SHORT).show();
			} catch (DbException e) {
				// When the download manager fails, the id is already recorded and both labels
				// already read "查看".
				Toast.makeText(this, "下载失败！", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}
	/**
	 * 加载数据，数据加载完成后消息回调
	 */
	public void getData(final int appid){
		//加载数据
		ThreadManager.getInstance().createLongPool().execute(new Runnable() {		
			@Override
			public void run() {
				// Runs on a long-task pool thread and passes the application context, not the
				// activity, to the protocol.
				DetailProtocol detailProtocol = new DetailProtocol(getApplicationContext());
				// Reads the appId field rather than the appid parameter. The two hold the same
				// value when the call comes from initLayout.
				data = detailProtocol.load(appId);
				Message message = Message.obtain();
				message.what = DATA_FINISH;
				//发送消息
				mHandler.sendMessage(message);
			}
		});
	}
	
	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so that push_bottom_out plays as this activity's exit
		// animation.
		overridePendingTransition(R.anim.push_bottom_out, 0);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
            // Any touch that reaches the activity, meaning one no child view consumed, closes the
            // page.
            finish();
            return true;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Detaches both the loading view and the detail view from the root frame.
    	mRoot.removeAllViews();
    }
}
