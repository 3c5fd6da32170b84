/*
 * Shows a pull-to-refresh list of apps loaded in pages through OpenListProtocol, and lets each row
 * queue its app for download. childrenInitView starts the first load. Worker threads from
 * ThreadManager fetch and sort pages and post them to mHandler, which sets, replaces or extends
 * the shared data list and the page counter on the main thread. The adapter reads data directly,
 * so a change to that field shows only after showData or setModeData runs. A row's button reads
 * "下载" until FileUtils has its app id recorded, then "查看", which opens the download list instead.
 */
package com.example.welcomedemo;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.moli.R;
import com.example.welcomedemo.domain.AppInfo;
import com.example.welcomedemo.down.DownloadListActivity;
import com.example.welcomedemo.down.DownloadManager;
import com.example.welcomedemo.down.DownloadService;
import com.example.welcomedemo.manager.ThreadManager;
import com.example.welcomedemo.protocol.OpenListProtocol;
import com.example.welcomedemo.utils.FileUtils;
import com.example.welcomedemo.utils.NetUtils;
import com.example.welcomedemo.utils.TimeUitls;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.Collections;
import java.util.List;

/**
 * Paged list of apps that can be pulled down to reload page 1 or pulled up to append the next
 * page. Worker threads load each page, and mHandler applies it to the data list on the main thread.
 */
public class OpenlistActivity extends BaseActivity {

    private PullToRefreshListView mPullRefreshListView;

    private openListAdapter openListAdapter;
    private TextView mFinish;
    /**
     * Last page requested. It starts at 1, goes back to 1 after a pull-down, and each pull-up
     * raises it before its load.
     */
    private int page = 1;
    /**
     * A pull-up whose page holds fewer than 10 items sets this false. REFUSH_DOWN then shows the
     * end message once and sets it back to true, so the next pull-up still asks the server.
     */
    private boolean isData = true;// 是否有数据
    /**
     * What-codes for mHandler: DATA_FINISH comes from the first load, REFUSH_OK from a pull-down
     * and REFUSH_DOWN from a pull-up.
     */
    protected static final int DATA_FINISH = 0;
    private static final int REFUSH_OK = 1;
    private static final int REFUSH_DOWN = 2;

    /**
     * Backing list for the adapter. getData assigns it from a worker thread, and the handler
     * replaces or extends it on the main thread. It stays null if the first load returned null.
     */
    private List<AppInfo> data;
    private DownloadManager downloadManager;
    /**
     * App ids already queued for download. getView reads them again from FileUtils for each row it
     * binds.
     */
    private String[] downedId;
    private String buttonStatic;

    /**
     * Built with no Looper argument, so it binds to the thread that creates the activity, which is
     * the main thread. Every branch therefore runs where views may be touched.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case DATA_FINISH:
                    // An empty or null first load leaves the adapter unset until a pull brings data.
                    if (data != null && data.size() > 0) {
                        setModeData();
                    } else {
                        errorMes();
                    }
                    break;
                case REFUSH_OK:

                    // On pull-down the new page 1 replaces the whole data reference. The adapter reads
                    // the field at each call, so notifying is enough to show the new list.
                    if (msg.obj != null) {
                        data = (List<AppInfo>) msg.obj;
                        page = 1;
                        showData();

                        showMessage("更新完成");
                    } else {
                        showMessage("更新失败,请重试");
                    }
                    // Called on success and on failure alike, so the pull header always closes.
                    mPullRefreshListView.onRefreshComplete();
                    break;
                case REFUSH_DOWN:
                    // A failed pull-up, or one with no first page to append to, gives its page back.
                    if (msg.obj != null && data != null) {
                        data.addAll((List<AppInfo>) msg.obj);
                        showData();
                    } else {
                        page--;
                        showMessage("刷新失败");
                    }
                    mPullRefreshListView.onRefreshComplete();
                    // Checked after the append, so the end message follows the short page. For
                    // example, a page of 7 items is shown first, then "已经到底".
                    if (!isData) {
                        showMessage("已经到底");
                        isData = true;
                    }
                    break;
            }
        }
    };

    @Override
    public void childrenInitView() {
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.open_list);
        mFinish = (TextView) findViewById(R.id.download_finish);
        // Fetched before any row exists, because each downLoadHandler uses it when clicked.
        downloadManager = DownloadService.getDownloadManager(this);
        // Starts the first load. Its result comes back to mHandler as DATA_FINISH.
        getData(page);
    }

    private void getData(final int page) {

        // Runs OpenListProtocol.load(1) on the long pool, sorts the result by AppInfo's natural
        // order and signals DATA_FINISH. The list is stored straight into data and not sent in the
        // message.
        ThreadManager.getInstance().createLongPool().execute(new Runnable() {

            @Override
            public void run() {

                OpenListProtocol open = new OpenListProtocol(getApplicationContext());
                data = open.load(1);
                if (data != null) {
                    // Collections.sort needs AppInfo to be Comparable. A null result is left null
                    // so the handler reports the failure.
                    Collections.sort(data);
                }
                Message message = Message.obtain();
                message.what = DATA_FINISH;
                mHandler.sendMessage(message);
            }
        });

    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activiti_open_list);

    }

    private void errorMes() {
        showMessage("请求失败，请重试");
    }

    /**
     * Shows the data list: creates the adapter on the first data, otherwise notifies it.
     */
    private void showData() {
        if (openListAdapter == null) {
            setModeData();
        } else {
            openListAdapter.notifyDataSetChanged();
        }
    }

    private void setModeData() {

        openListAdapter = new openListAdapter();
        mPullRefreshListView.setAdapter(openListAdapter);

    }

    @Override
    public void childrensetListener() {

        mFinish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OpenlistActivity.this.finish();
            }
        });
        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The pull-to-refresh list puts a header view before the items, so data item 0
                // sits at position 1. That is why 1 is subtracted.
                AppInfo appInfo = data.get(position - 1);
                Integer appid = appInfo.getId();
                Intent intent = new Intent(OpenlistActivity.this, DetailsActivity.class);
                intent.putExtra("appid", appid);
                startActivity(intent);

            }
        });
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                // The label records the time this pull started.
                String label = TimeUitls.getTimeShort();
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                ThreadManager.getInstance().createLongPool().execute(new Runnable() {

                    @Override
                    public void run() {
                        OpenListProtocol listProtocol = new OpenListProtocol(OpenlistActivity.this);
                        // Pull-down forces a network fetch by turning off the local JSON copy,
                        // then resets to page 1, so a later pull-up asks for page 2.
                        listProtocol.setUseLocalJson(false);
                        List<AppInfo> load = listProtocol.load(1);
                        if (load != null) {
                            Collections.sort(load);
                        }
                        Message msg = Message.obtain();
                        msg.what = REFUSH_OK;
                        msg.obj = load;
                        mHandler.sendMessage(msg);
                    }
                });

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                ThreadManager.getInstance().createLongPool().execute(new Runnable() {

                    @Override
                    public void run() {
                        // page is incremented on a worker thread before the load. A pull-up that
                        // fails takes it back in REFUSH_DOWN.
                        page++;

                        OpenListProtocol listProtocol = new OpenListProtocol(OpenlistActivity.this);
                        listProtocol.setUseLocalJson(false);
                        List<AppInfo> load = listProtocol.load(page);
                        if (load != null) {
                            Collections.sort(load);
                            // A page shorter than 10 items counts as the last one. A full page of
                            // 10 leaves isData true, so the end only shows after one more pull
                            // returns fewer.
                            if (load.size() < 10) {
                                isData = false;
                            }
                        }
                        // The page is appended on the main thread, when REFUSH_DOWN is handled.
                        Message message = Message.obtain();
                        message.what = REFUSH_DOWN;
                        message.obj = load;
                        mHandler.sendMessage(message);
                    }
                });

            }
        });

    }

    /**
     * Holds a row's views and is stored as the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    class ViewHodler {
        TextView mtitle;
        TextView mTagType;
        TextView mAppInfoType;
        TextView mAppSize;
        TextView mAppAllInfo;
        TextView mDownNum;
        ImageView mIcon;
        ImageView mStartDown;
        TextView mStartDownText;
        TextView mprogressbar_num;

    }

    @Override
    protected void onResume() {
        if (openListAdapter != null) {
            openListAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    /**
     * Reads the activity's data field at each call instead of keeping its own list, so it sees
     * both a replaced list and an appended one.
     */
    class openListAdapter extends BaseAdapter {

        BitmapUtils utils = new BitmapUtils(OpenlistActivity.this);

        public int getCount() {
            // data is non-null whenever the adapter exists, because each path that creates the
            // adapter checks data or the loaded list for null first.
            return data.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHodler viewHolder;
            if (convertView == null) {
                convertView = View.inflate(OpenlistActivity.this, R.layout.open_list_app_item, null);
                viewHolder = new ViewHodler();

                viewHolder.mStartDown = (ImageView) convertView.findViewById(R.id.main_app_item_customProgresBar);
                viewHolder.mStartDownText = (TextView) convertView.findViewById(R.id.main_app_item_customProgresBar_text);

                viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.home_item_IconIV);
                viewHolder.mtitle = (TextView) convertView.findViewById(R.id.home_item_TitleTv);
                viewHolder.mTagType = (TextView) convertView.findViewById(R.id.home_item_tag_1);
                viewHolder.mDownNum = (TextView) convertView.findViewById(R.id.home_item_app_down_count_tv);
                viewHolder.mAppInfoType = (TextView) convertView.findViewById(R.id.home_item_type);
                viewHolder.mAppSize = (TextView) convertView.findViewById(R.id.home_item_app_file_size_tv);
                viewHolder.mAppAllInfo = (TextView) convertView.findViewById(R.id.home_item_ContentInfoTV_aplication_info);
                viewHolder.mprogressbar_num = (TextView) convertView.findViewById(R.id.home_ProgressBar_num);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHodler) convertView.getTag();
            }
            // AppInfo image paths are relative. The same full URL also goes to downLoadHandler as
            // the icon for the download entry.
            String imgrul = "http://files.example/apps/" + data.get(position).getImage();

            utils.display(viewHolder.mIcon, imgrul);
            viewHolder.mtitle.setText(data.get(position).getName());
            viewHolder.mAppInfoType.setText("大小:" + data.get(position).getSize() + "M");
            viewHolder.mAppAllInfo.setText(data.get(position).getIntroduct());
            // Reset before the check because a recycled row may still read "查看" from another app.
            viewHolder.mStartDownText.setText("下载");
            // Read again for every row bound, so a download added from one row shows as "查看" the
            // next time any row for that app is bound.
            downedId = FileUtils.getDownArrayId(OpenlistActivity.this);
            if (downedId != null && downedId.length > 0) {
                String appid = String.valueOf(data.get(position).getId());
                boolean exists = FileUtils.isExists(downedId, appid);
                if (exists) {
                    viewHolder.mStartDownText.setText("查看");

                }
            }

            // A new listener is made on each bind, so it carries this row's position, path and id,
            // not those of the row the view was recycled from.
            viewHolder.mStartDown.setOnClickListener(new downLoadHandler(viewHolder.mStartDown, viewHolder.mStartDownText, position, data
                    .get(position).getPath(), viewHolder.mtitle.getText().toString(), imgrul, data.get(position).getId(), data.get(position)
                    .getReadDown()));
            return convertView;
        }

    }

    /**
     * Click handler for one row's button. When the button says "下载" it queues the download;
     * otherwise it opens the download list. The button text is the only state it checks.
     */
    class downLoadHandler implements View.OnClickListener {

        private int position;
        private String file;
        private ImageView btn;
        private String title;
        private String urlImg;
        private TextView btnText;
        private int appid;
        private int readDown;

        public downLoadHandler(ImageView view, TextView viewText, int postion, String file, String title, String urlImg, int appid, int readDown) {
            this.file = file;
            this.btn = view;
            this.btnText = viewText;
            this.position = postion;
            this.title = title;
            this.urlImg = urlImg;
            this.appid = appid;
            this.readDown = readDown;
        }

        public void onClick(View v) {
            if (NetUtils.isNetworkAvailable(OpenlistActivity.this)) {

                String text = btnText.getText().toString();

                if ("下载".equals(text)) {
                    NetUtils.sendReadDownNum(appid, readDown);
                    String filePath = file.substring(0, 4);// 取前4个字符，判断是否为相对路径
                    if ("apk/".equals(filePath)) {
                        filePath = "http://files.example/apps/" + file;
                    } else {
                        filePath = file;
                    }

                    try {
                        // The target file is the download dir, the current time in milliseconds, a
                        // dash, then the title plus ".apk". Two downloads of the same title
                        // therefore differ by timestamp.
                        downloadManager.addNewDownload(filePath, title, FileUtils.getDownDir(OpenlistActivity.this) + "/"
                                + System.currentTimeMillis() + "-" + title + ".apk", true, true, urlImg, String.valueOf(appid), null);
                    } catch (DbException e) {
                        e.printStackTrace();
                        Toast.makeText(OpenlistActivity.this, "下载失败！", Toast.LENGTH_SHORT).show();
                        // Returning here keeps the id out of the FileUtils record, so the button
                        // stays "下载" and the user can try again.
                        return;
                    }
                    // Recording the id is what makes getView show "查看" for this app from now on.
                    FileUtils.addDownId(String.valueOf(appid), OpenlistActivity.this);
                    buttonStatic = "查看";
                    btnText.setText(buttonStatic);
                    Toast.makeText(OpenlistActivity.this, "成功添加到下载列表", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(OpenlistActivity.this, DownloadListActivity.class);
                    startActivity(intent);
                }
            } else {
                Toast.makeText(OpenlistActivity.this, "当前无网络...", Toast.LENGTH_SHORT).show();
            }
        }

    }

}
