/*
 * Builds the home screen: load() fetches the app list and banner list through HomeProtocol and
 * sorts both, and createSuccessView() inflates the layout and wires it through setMode(). The
 * result is a pull-to-refresh list headed by an auto-rotating banner ViewPager and a category row.
 * Pull-down reloads page 1 and pull-up appends the next server page on a ThreadManager pool
 * thread; results reach the UI as messages to mHandler, which swaps or extends appList and toplist
 * and notifies both adapters. Each row's download button queues the APK in DownloadManager and
 * records the app id, so that row's label then reads "查看". setMode() must run before
 * childrensetListener(), because the listeners attach to views that setMode() looks up.
 */
package com.example.welcomedemo.fragment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.jalbebex.moli.R;
import com.example.welcomedemo.DetailsActivity;
import com.example.welcomedemo.GiftActivity;
import com.example.welcomedemo.OpenlistActivity;
import com.example.welcomedemo.domain.AppInfo;
import com.example.welcomedemo.domain.FunctionSytle;
import com.example.welcomedemo.domain.MainTopImage;
import com.example.welcomedemo.down.DownloadListActivity;
import com.example.welcomedemo.down.DownloadManager;
import com.example.welcomedemo.down.DownloadService;
import com.example.welcomedemo.manager.ThreadManager;
import com.example.welcomedemo.protocol.HomeProtocol;
import com.example.welcomedemo.utils.FileUtils;
import com.example.welcomedemo.utils.NetUtils;
import com.example.welcomedemo.utils.TimeUitls;
import com.example.welcomedemo.view.FixedSpeedScroller;
import com.example.welcomedemo.view.MyButton;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainFragment extends BaseFtagment {
	private View mainView;

	private List<AppInfo> appList;
	/**
	 * Keyed by "home_classlist" for the app list and "home_banner" for the banner list; appList
	 * and toplist are read out of it.
	 */
	private Map<String, List> data;
	private List<MainTopImage> toplist;
	private PullToRefreshListView mPullRefreshListView;
	private ListView refreshableView;
	private MainAdapter mainAdapter;
	private List<ImageView> imglist;
	private static final int LOADING_DATA = 2;
	private ViewPager mViewPager;

	private CirclePageIndicator indicator;
	private MyButton mOpenList;
	private MyButton mOpengift;
	private String[] downedId;
	private DownloadManager downloadManager;
	private String buttonStatic;
	private Handler handler;
	private List<FunctionSytle> categorys;
	/**
	 * Last server page merged into appList; reset to 1 on pull-down, raised before each pull-up
	 * request and lowered again on failure, so a failed page is asked for again next time.
	 */
	private int page = 1;
	protected static final int REFUSH_OK = 0;
	protected static final int REFUSH_DOWN = 1;
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the fragment; pool
	 * threads post here so the list swap and adapter notifications happen on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFUSH_OK:
				// A null obj means the reload failed or lacked one of the two lists; the spinner
				// must still be stopped or it keeps showing.
				if (msg.obj == null) {
					mPullRefreshListView.onRefreshComplete();
					Toast.makeText(activity, "刷新失败", Toast.LENGTH_SHORT).show();
					break;
				}
				// 在主线程替换列表, 再通知两个适配器
				data = (Map<String, List>) msg.obj;
				appList = data.get("home_classlist");
				toplist = data.get("home_banner");
				// The list now holds only page 1 again, so paging restarts from there.
				page = 1;
				// Both adapters are notified because the banner count reads toplist and the row
				// count reads appList, and both were just replaced.
				mViewPager.getAdapter().notifyDataSetChanged();
				mainAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
				Toast.makeText(activity, "更新完成", Toast.LENGTH_SHORT).show();
				break;
			case REFUSH_DOWN:
				// 分页
				mainAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
				// isData is false only after a page came back with fewer than 10 apps; the toast
				// shows once and the flag is reset for the next pull-up.
				if(!isData){
					Toast.makeText(activity, "已经到底", Toast.LENGTH_SHORT).show();
					isData=true;
				}
				break;
			case LOADING_DATA:
				setMode();
				break;
			}
		};
	};
	/**
	 * Cleared by a short page in onPullUpToRefresh and set again once the end-of-list toast has
	 * shown.
	 */
	private boolean isData=true;

	@Override
	public LoadResult load() {

		HomeProtocol homeProtocol = new HomeProtocol(activity);

		// Error is returned both when the protocol yields null and when either list is missing, so
		// the success view is only built with two non-null lists.
		data = homeProtocol.load(1, 1);
		if (data == null) {
			return LoadResult.error;
		} else {
			appList = data.get("home_classlist");
			toplist = data.get("home_banner");
			if (appList != null && toplist != null) {
				// Sorting relies on AppInfo and MainTopImage being Comparable; their compareTo
				// decides the display order.
				Collections.sort(appList);
				Collections.sort(toplist);
				return LoadResult.success;
			} else {
				return LoadResult.error;
			}
		}
	}

	@Override
	public View createSuccessView() {
		mainView = View.inflate(activity, R.layout.fragment_hall, null);
		setMode();
		return mainView;
	}

	@Override
	public void childrenInitView() {
	}

	public void setMode() {
		mPullRefreshListView = (PullToRefreshListView) mainView
				.findViewById(R.id.lv_main_list);
		View hreadView = View.inflate(activity, R.layout.main_list_hread, null);
		View crategoryView =  View.inflate(activity,  R.layout.category_item, null);
		mOpenList = (MyButton) crategoryView.findViewById(R.id.category_open_list);
		mOpengift = (MyButton) crategoryView.findViewById(R.id.category_open_gift);

		mViewPager = (ViewPager) hreadView
				.findViewById(R.id.vp_list_hred_viewpager);
		ILoadingLayout startLabels = mPullRefreshListView
				.getLoadingLayoutProxy();
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在加载...");// 刷新时
		startLabels.setReleaseLabel("松开加载...");// 下拉达到可刷新距离时
		refreshableView = mPullRefreshListView.getRefreshableView();
		indicator = (CirclePageIndicator) hreadView
				.findViewById(R.id.list_hred_indicator);
		// The banner header is not selectable while the category row is; the item click handler
		// subtracts 3 from the list position, so position 3 maps to appList index 0.
		refreshableView.addHeaderView(hreadView, null, false);
		refreshableView.addHeaderView(crategoryView, null, true);
		mainAdapter = new MainAdapter();

		mPullRefreshListView.setAdapter(mainAdapter);
		mViewPager.setAdapter(new TopImageAdapter());
		indicator.setViewPager(mViewPager);
		downloadManager = DownloadService.getDownloadManager(activity);
		// Reflection swaps ViewPager's private mScroller for a FixedSpeedScroller so page changes
		// animate at that scroller's pace; on any failure the trace is printed and the default
		// scroller stays.
		try {
			Field mScroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(
					mViewPager.getContext());
			mScroller.set(mViewPager, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// autoPager() creates its loop only while handler is null, so a second setMode() call does
		// not start a second rotation.
		autoPager();
	}

	@Override
	public void childrensetListener() {
		// 下拉 上拉刷新
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = TimeUitls.getTimeShort();
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						ThreadManager.getInstance().createLongPool()
								.execute(new Runnable() {
									@Override
									public void run() {
										HomeProtocol homeProtocol = new HomeProtocol(
												activity);
										homeProtocol.setUseLocalJson(false);
										Map<String, List> refush = homeProtocol
												.load(1, 1);
										// REFUSH_OK is always sent; obj is attached only when both
										// lists are present, so a partial result is reported as a
										// failure.
										Message msg = Message.obtain();
										msg.what = REFUSH_OK;
										if (refush != null && refush.get("home_classlist") != null
												&& refush.get("home_banner") != null) {
											Collections.sort(refush.get("home_classlist"));
											Collections.sort(refush.get("home_banner"));
											msg.obj = refush;
										}
										mHandler.sendMessage(msg);
									}
								});
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						ThreadManager.getInstance().createLongPool()
								.execute(new Runnable() {
									public void run() {
										HttpUtils http = new HttpUtils();
										RequestParams params = new RequestParams();
										// Raised before the request so the URL asks for the next
										// page; onFailure lowers it again.
										page = page + 1;
										http.send(HttpRequest.HttpMethod.GET, "http://app.example/app/pull?page="
												+ page, params,
												new RequestCallBack<String>() {

													@Override
													public void onSuccess(
															ResponseInfo<String> responseInfo) {
														try {
															String jsonData = responseInfo.result;
															JSONObject data = new JSONObject(jsonData);
															Object appinfoJson = data.get("home_classlist");
															List<AppInfo> appinfo = JSON.parseArray(appinfoJson.toString(), AppInfo.class);
															Collections.sort(appinfo);
															// A page shorter than 10 apps is taken as the last
															// one, e.g. 7 results set isData to false and
															// trigger the "已经到底" toast.
															if(appinfo.size()<10){ isData=false; };
															appList.addAll(appinfo);
															Message message = Message.obtain();
															message.what = REFUSH_DOWN;
															mHandler.sendMessage(message);
														} catch (Exception e) {
															e.printStackTrace();
															// Parse errors go through onFailure so the page
															// rollback, spinner stop and failure toast are
															// shared with network errors.
															onFailure(null, e.getMessage());
														}
													}

													@Override
													public void onFailure(
															HttpException error,
															String msg) {
														page = page - 1;
														mPullRefreshListView
																.onRefreshComplete();
														Toast.makeText(activity, "刷新失败", Toast.LENGTH_SHORT).show();
													}
												});
									}

								});
					}
				});
		mPullRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The offset skips the positions ahead of the first app row; a click at
						// position 5 opens appList.get(2).
						AppInfo appInfo = appList.get(position - 3);
						Integer appid = appInfo.getId();
						Intent intent = new Intent(activity,
								DetailsActivity.class);
						intent.putExtra("appid", appid);
						System.out.println(appid);
						startActivity(intent);
					}
				});
		mOpenList.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, OpenlistActivity.class);
				startActivity(intent);
			}
			
		});
		mOpengift.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, GiftActivity.class);
				startActivity(intent);
			}
			
		});
	}

	class MainAdapter extends BaseAdapter {
		/**
		 * One BitmapUtils instance is kept per adapter and reused for every row icon.
		 */
		BitmapUtils utils = new BitmapUtils(activity);

		@Override
		public int getCount() {
			return appList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHodler viewHodler = null;
			// Only a freshly inflated row looks its views up; recycled rows reuse the ViewHodler
			// stored in the tag.
			if (convertView == null) {
				convertView = View.inflate(activity, R.layout.home_app_item,
						null);
				viewHodler = new ViewHodler();
				viewHodler.mStartDown = (ImageView) convertView
						.findViewById(R.id.main_app_item_customProgresBar);
				viewHodler.mStartDownText = (TextView) convertView
						.findViewById(R.id.main_app_item_customProgresBar_text);
				viewHodler.mProgressBar = (ProgressBar) convertView
						.findViewById(R.id.home_item_progress);

				viewHodler.mIcon = (ImageView) convertView
						.findViewById(R.id.home_item_IconIV);
				viewHodler.mtitle = (TextView) convertView
						.findViewById(R.id.home_item_TitleTv);

				viewHodler.mTagType1 = (TextView) convertView
						.findViewById(R.id.home_item_tag_1);
				viewHodler.mTagType2 = (TextView) convertView
						.findViewById(R.id.home_item_tag_2);
				viewHodler.mTagType3 = (TextView) convertView
						.findViewById(R.id.home_item_tag_3);

				viewHodler.mDownNum = (TextView) convertView
						.findViewById(R.id.home_item_app_down_count_tv);

				viewHodler.mAppInfoType = (TextView) convertView
						.findViewById(R.id.home_item_type);
				viewHodler.mAppSize = (TextView) convertView
						.findViewById(R.id.home_item_app_file_size_tv);
				viewHodler.mAppAllInfo = (TextView) convertView
						.findViewById(R.id.home_item_ContentInfoTV_aplication_info);
				viewHodler.mprogressbar_num = (TextView) convertView
						.findViewById(R.id.home_ProgressBar_num);
				convertView.setTag(viewHodler);
			} else {
				viewHodler = (ViewHodler) convertView.getTag();
			}
			// 图片
			String imgrul = "http://app.example/app/" + appList.get(position).getImage();

			utils.display(viewHodler.mIcon, imgrul);

			viewHodler.mtitle.setText(appList.get(position).getName());
			viewHodler.mAppInfoType.setText("大小:"
					+ appList.get(position).getSize() + "M");
			viewHodler.mAppAllInfo.setText(appList.get(position)
					.getIntroduct());
			// 适配type ","和";"都可以适配
			String[] splitedData = appList.get(position).getType()
					.split(",|;");
			int i = 0;
			TextView[] typeViews = new TextView[] { viewHodler.mTagType1,
					viewHodler.mTagType2, viewHodler.mTagType3 };
			for (; i < splitedData.length && i < typeViews.length; i++) {
				TextView tv = typeViews[i];
				tv.setText(splitedData[i]);
				tv.setVisibility(View.VISIBLE);
			}
			// i carries on from the first loop, so only the tag views left without text are
			// hidden; INVISIBLE keeps their space in the layout.
			for (; i < typeViews.length; i++) {
				TextView tv = typeViews[i];
				tv.setVisibility(View.INVISIBLE);
			}
			// 下载
			viewHodler.mStartDownText.setText("下载");
			// The recorded download ids are read again on every bind, so onResume's notify picks
			// up downloads added elsewhere.
			downedId = FileUtils.getDownArrayId(activity);
			if (downedId != null && downedId.length > 0) {
				String appid = String.valueOf(appList.get(position).getId());
				if (FileUtils.isExists(downedId, appid)) {
					viewHodler.mStartDownText.setText("查看");
				}
			}
			// A fresh listener per bind captures this row's values; a recycled view would
			// otherwise keep the listener of its previous app.
			viewHodler.mStartDown.setOnClickListener(new downLoadHandler(
					viewHodler.mStartDown, viewHodler.mStartDownText, position,
					appList.get(position).getPath(), viewHodler.mtitle
							.getText().toString(), imgrul, appList
							.get(position).getId(), appList.get(position)
							.getReadDown()));
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so getView does not repeat findViewById on recycled rows.
	 */
	class ViewHodler {
		ImageView mIcon;
		TextView mtitle;
		TextView mDownNum;
		TextView mAppSize;
		TextView mAppAllInfo;
		TextView mAppInfoType;
		TextView mTagType1;
		TextView mTagType2;
		TextView mTagType3;
		TextView mprogressbar_num;
		ProgressBar mProgressBar;
		ImageView mStartDown;
		TextView mStartDownText;
	}

	class TopImageAdapter extends PagerAdapter {
		TopImageAdapter() {
			// imglist belongs to the fragment and is created only once, even if a new adapter is
			// built.
			if (imglist == null) {
				imglist = new ArrayList<ImageView>();
			}
		}

		@Override
		public int getCount() {
			return toplist.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			// Keeps imglist to the pages the ViewPager currently holds; the object is the
			// ImageView that instantiateItem returned.
			imglist.remove(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			String url = "http://app.example/app/"
					+ toplist.get(position).getPath();
			int appid = toplist.get(position).getAppid();
			ImageView imageView = new ImageView(activity);
			ImageLoader.getInstance().displayImage(url, imageView);
			imglist.add(imageView);
			container.addView(imageView);
			// Each banner image opens the details screen for its own appid.
			imageView.setOnClickListener(new MainImageViewOnclick(appid));
			return imageView;
		}

	}

	class MainImageViewOnclick implements View.OnClickListener {
		int appid;

		MainImageViewOnclick(int appid) {
			this.appid = appid;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, DetailsActivity.class);
			intent.putExtra("appid", appid);
			System.out.println(appid);
			startActivity(intent);
		}

	}

	@Override
	public void onResume() {
		// Rebinding the rows re-reads the recorded ids so the labels match downloads added since
		// the pause.
		if (mainAdapter != null) {
			mainAdapter.notifyDataSetChanged();
		}
		super.onResume();
	};

	@Override
	public void onDestroy() {
		// 停止轮播
		if (handler != null) {
			// Without this the banner loop keeps rescheduling itself every 2500 ms after the
			// fragment is gone.
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	/**
	 * The button state is kept in its label text: "下载" queues a download, and any other label
	 * opens the download list.
	 */
	class downLoadHandler implements View.OnClickListener {
		private ImageView btn;
		private TextView btnText;
		private int position;
		private String file;
		private String title;
		private int appid;
		private int readDown;
		private String urlImg;

		public downLoadHandler(ImageView btn, TextView btnText, int position,
				String file, String title, String urlImg, int appid,
				int readDown) {
			this.file = file;
			this.btn = btn;
			this.btnText = btnText;
			this.position = position;
			this.title = title;
			this.urlImg = urlImg;
			this.appid = appid;
			this.readDown = readDown;
		}

		@Override
		public void onClick(View v) {
			if (NetUtils.isNetworkAvailable(activity)) {
				String textStr = btnText.getText().toString();
				if ("下载".equals(textStr)) {
					NetUtils.sendReadDownNum(appid, readDown);
					// The first four characters decide the path form, so file needs at least four
					// characters; "apk/..." is relative to the server and gets its base prepended.
					String filePath = file.substring(0, 4);
					// 相对路径 "apk/" 需要补全服务器地址
					if ("apk/".equals(filePath)) {
						filePath = "http://app.example/app/" + file;
					} else {
						filePath = file;
					}
					try {
						// The target name is the download dir, a millisecond stamp, "-", the
						// cleaned title and ".apk"; title "a/b" at stamp 123 gives
						// ".../123-a_b.apk".
						downloadManager.addNewDownload(filePath, title,
								FileUtils.getDownDir(activity) + "/" + System.currentTimeMillis()
										+ "-" + toFileNamePart(title) + ".apk", true, true,
								urlImg, String.valueOf(appid), null);
					} catch (DbException e) {
						e.printStackTrace();
						Toast.makeText(activity, "下载失败！", Toast.LENGTH_SHORT).show();
						// Returning here skips recording the id, so the label stays "下载" and the
						// user can try again.
						return;
					}
					// The id is recorded so getView labels this app "查看" from now on.
					FileUtils.addDownId(String.valueOf(appid),activity);
					buttonStatic = "查看";
					btnText.setText(buttonStatic);
					Toast.makeText(activity, "成功添加到下载列表", Toast.LENGTH_SHORT)
							.show();
				} else {
					Intent intent = new Intent(activity,
							DownloadListActivity.class);
					startActivity(intent);
				}
			} else {
				Toast.makeText(activity, "当前无网络...", Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Replaces '/' and the platform separator with '_' so the title cannot add directory levels; a
	 * null title stays null, and concatenation then writes "null".
	 */
	private static String toFileNamePart(String name) {
		if (name == null) {
			return null;
		}
		return name.replace('/', '_').replace(File.separatorChar, '_');
	}

	// ViewPager 自动播放
	public void autoPager() {
		if (handler == null) {
			handler = new Handler() {
				public void handleMessage(Message msg) {
					int cur = mViewPager.getCurrentItem();
					// Wraps from the last banner to the first; with 4 banners, item 3 goes back to
					// 0.
					if (cur == toplist.size() - 1) {
						cur = 0;
					} else {
						cur += 1;
					}
					mViewPager.setCurrentItem(cur);
					// 再延迟发送一条消息，继续轮播
					handler.sendEmptyMessageDelayed(0, 2500);
				};
			};
			// 发送一条消息启动自动播放
			handler.sendEmptyMessageDelayed(0, 2500);
		}
	};
}
