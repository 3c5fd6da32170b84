/*
 * Tests app downloads end to end: starting one from a home row, what happens with no network, the
 * download list screen with its install and delete actions, persistence of the list, failure
 * reporting, the recorded download ids and download-count formatting. Downloads go through the
 * DownloadManager obtained from DownloadService. Results are checked in the manager's DownloadInfo
 * entries, the files on disk, the catalogue's readDown counters and the ids FileUtils records.
 * finishedDownload and listRow set up and read one completed download for the list-screen tests.
 */
package com.example.welcomedemo.down;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import appserver.AppServer;
import com.alibaba.fastjson.JSONObject;
import com.example.welcomedemo.AppTestBase;
import com.example.welcomedemo.DetailsActivity;
import com.example.welcomedemo.MainActivity;
import com.example.welcomedemo.utils.FileUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalbebex.moli.R;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTestBase {
    /**
     * URL of the APK that finishedDownload queues; it must be served for that download to reach
     * SUCCESS.
     */
    private static final String APK = "http://app.example/app/apk/demo.apk";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds MainActivity, waits for its list and idle workers, and returns a freshly bound view
     * of data row 0, which the first test treats as the app with id 1.
     */
    private View firstHomeRow() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> activity.findViewById(R.id.lv_main_list) != null && workersIdle());
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.lv_main_list)).getRefreshableView();
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads the server-side readDown counter of the home entry with this id. An unknown id throws
     * AssertionError, so a bad id fails the test instead of returning a default.
     */
    private static int readDown(int id) {
        for (Object app : AppServer.catalogue.getJSONArray("home")) {
            if (((JSONObject) app).getIntValue("id") == id) {
                return ((JSONObject) app).getIntValue("readDown");
            }
        }
        throw new AssertionError(id);
    }

    @Test
    public void rowDownloadIsReportedFetchedAndRecorded() {
        View row = firstHomeRow();
        int before = readDown(1);
        // The label switches to "查看" right after the click, before the download has finished.
        row.findViewById(R.id.main_app_item_customProgresBar).performClick();
        assertEquals("查看", text(row, R.id.main_app_item_customProgresBar_text));
        // The row's download is the manager's entry 0. The wait needs both SUCCESS and the
        // server's readDown one higher than before the click.
        DownloadInfo info = DownloadService.getDownloadManager(app).getDownloadInfo(0);
        idleUntil(() -> info.state == DownloadInfo.State.SUCCESS && readDown(1) == before + 1);
        // The file must land in the BTWandown folder under the cache directory and match the
        // server file's byte count.
        File apk = new File(info.fileSavePath);
        assertEquals(new File(app.getCacheDir(), "BTWandown").getPath(), apk.getParent());
        assertEquals(new File(System.getProperty("appserver.root"), "files/apk/demo.apk").length(), apk.length());

        // A details screen opened later for app 1 shows the same "查看" label, so the recorded
        // download is seen across screens.
        Intent intent = new Intent(app, DetailsActivity.class).putExtra("appid", 1);
        DetailsActivity detail = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        idleUntil(AppTestBase::workersIdle);
        assertEquals("查看", text(detail.getWindow().getDecorView(), R.id.foot_down_tv));
    }

    @Test
    public void withoutANetworkNothingIsQueued() {
        View row = firstHomeRow();
        // The home row is built before the network change so the list loads first. Then both
        // mobile and Wi-Fi are marked disconnected before the tap.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                    false, NetworkInfo.State.DISCONNECTED));
        }
        row.findViewById(R.id.main_app_item_customProgresBar).performClick();
        assertEquals("当前无网络...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DownloadService.getDownloadManager(app).getDownloadInfoListCount());
    }

    /**
     * Records id 1 and queues APK into the download directory with no callback. It then waits for
     * entry 0 to succeed and returns the target path.
     */
    private String finishedDownload() throws Exception {
        String target = FileUtils.getDownDir(app) + "/demo.apk";
        FileUtils.addDownId("1", app);
        DownloadManager manager = DownloadService.getDownloadManager(app);
        manager.addNewDownload(APK, "星空跑酷", target, true, true, "http://app.example/app/icon/app.png", "1", null);
        idleUntil(() -> manager.getDownloadInfo(0).state == DownloadInfo.State.SUCCESS);
        return target;
    }

    /**
     * The download list is a plain ListView with no header wrapping, so position 0 is the first
     * download.
     */
    private static View listRow(DownloadListActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.download_list);
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void listShowsTheFinishedDownloadAndHandsItToTheInstaller() throws Exception {
        String target = finishedDownload();
        View row = listRow(Robolectric.buildActivity(DownloadListActivity.class).setup().get());
        assertEquals("已完成", text(row, R.id.download_state));
        assertEquals(100, ((ProgressBar) row.findViewById(R.id.download_progress)).getProgress());
        assertEquals("安装", text(row, R.id.download_action));
        // Install is an ACTION_VIEW intent with the package-archive MIME type on the downloaded
        // path.
        row.findViewById(R.id.download_action).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(target, install.getData().getPath());
        // After the file is overwritten with one byte, a reopened list still shows "安装" for the
        // entry.
        Files.write(Paths.get(target), new byte[] { 1 });
        assertEquals("安装", text(listRow(Robolectric.buildActivity(DownloadListActivity.class).setup().get()), R.id.download_action));
    }

    @Test
    public void deleteAsksThenRemovesTheRowFileAndId() throws Exception {
        String target = finishedDownload();
        DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        listRow(activity).findViewById(R.id.download_delete).performClick();
        // The negative button keeps both the entry and the file. The main looper is idled after
        // each click so posted work runs before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DownloadService.getDownloadManager(app).getDownloadInfoListCount());
        assertTrue(new File(target).exists());
        listRow(activity).findViewById(R.id.download_delete).performClick();
        // The positive button removes the row, deletes the file and drops id 1 from the recorded
        // ids.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) activity.findViewById(R.id.download_list)).getAdapter().getCount());
        assertFalse(new File(target).exists());
        assertFalse(FileUtils.isExists(FileUtils.getDownArrayId(app), "1"));
    }

    @Test
    public void theListOutlivesANewManager() throws Exception {
        finishedDownload();
        // A new DownloadManager built on the same context reads back the finished entry with its
        // name and state, so the list is stored outside the manager instance.
        DownloadManager rebuilt = new DownloadManager(app);
        assertEquals(1, rebuilt.getDownloadInfoListCount());
        assertEquals("星空跑酷", rebuilt.getDownloadInfo(0).fileName);
        assertEquals(DownloadInfo.State.SUCCESS, rebuilt.getDownloadInfo(0).state);
    }

    @Test
    public void aFailedDownloadReachesTheCallersOnFailure() throws Exception {
        // AtomicReference gives the anonymous callback a slot it can set and that the polling
        // condition can read across threads.
        AtomicReference<HttpException> failure = new AtomicReference<HttpException>();
        DownloadService.getDownloadManager(app).addNewDownload("http://app.example/app/apk/missing.apk", "x",
                FileUtils.getDownDir(app) + "/x.apk", true, true, null, "9", new RequestCallBack<File>() {
                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        failure.set(error);
                    }
                });
        // The missing file yields a 404 that reaches the caller's onFailure, and the manager's
        // entry ends in FAILURE.
        idleUntil(() -> failure.get() != null);
        assertEquals(404, failure.get().getExceptionCode());
        assertEquals(DownloadInfo.State.FAILURE, DownloadService.getDownloadManager(app).getDownloadInfo(0).state);
    }

    @Test
    public void downloadedIdsAreRecordedAndRemovedFromAnyPlace() {
        // Ids are deleted from the front, the middle and the end. Once the last one is gone,
        // getDownArrayId returns null rather than an empty array. Deleting an id that is no longer
        // there leaves it null and does not throw.
        for (String id : new String[] { "1", "2", "3", "4" }) {
            FileUtils.addDownId(id, app);
        }
        assertTrue(FileUtils.isExists(FileUtils.getDownArrayId(app), "3"));
        FileUtils.deleteDownId("1", app);
        assertArrayEquals(new String[] { "2", "3", "4" }, FileUtils.getDownArrayId(app));
        FileUtils.deleteDownId("3", app);
        assertArrayEquals(new String[] { "2", "4" }, FileUtils.getDownArrayId(app));
        FileUtils.deleteDownId("4", app);
        assertArrayEquals(new String[] { "2" }, FileUtils.getDownArrayId(app));
        FileUtils.deleteDownId("2", app);
        FileUtils.deleteDownId("2", app);
        assertNull(FileUtils.getDownArrayId(app));
    }

    @Test
    public void downloadCountsAreShownInBands() {
        // Counts under 1000 are shown whole. Above that, each band divides by its unit and keeps
        // one decimal: 1500 / 1000 = 1.5 千, 25000 / 10000 = 2.5 万, 1200000 / 1000000 = 1.2 百万,
        // 34000000 / 10000000 = 3.4 千万 and 500000000 / 100000000 = 5.0 亿.
        assertEquals("下载:999次", FileUtils.DownloadNumAdd(999));
        assertEquals("下载:1.5千次", FileUtils.DownloadNumAdd(1500));
        assertEquals("下载:2.5万次", FileUtils.DownloadNumAdd(25000));
        assertEquals("下载:1.2百万次", FileUtils.DownloadNumAdd(1200000));
        assertEquals("下载:3.4千万次", FileUtils.DownloadNumAdd(34000000));
        assertEquals("下载:5.0亿次", FileUtils.DownloadNumAdd(500000000));
    }
}
