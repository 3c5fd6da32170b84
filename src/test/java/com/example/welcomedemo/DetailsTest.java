/*
 * Robolectric tests of the app detail screen against the AppServer catalogue. They cover the shown
 * fields and download button, expanding the description, the screenshot viewer, closing gestures,
 * the error toast for an unknown id and DetailProtocol's five-minute cache. open() waits until the
 * app's worker pools are idle, so the detail load has finished and been drawn before assertions
 * run.
 */
package com.example.welcomedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import appserver.AppServer;
import com.example.welcomedemo.domain.AppInfo;
import com.example.welcomedemo.down.DownloadListActivity;
import com.example.welcomedemo.protocol.DetailProtocol;
import com.example.welcomedemo.utils.FileUtils;
import com.jalbebex.moli.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DetailsTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    private DetailsActivity open(int appid) {
        Intent intent = new Intent(app, DetailsActivity.class).putExtra("appid", appid);
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // setup() only starts the load on a worker; turning the main looper until the pools are
        // idle applies the posted result.
        idleUntil(AppTestBase::workersIdle);
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheAppAndItsDownloadButtons() {
        DetailsActivity activity = open(5);
        View root = activity.getWindow().getDecorView();
        assertEquals("三国战记", text(root, R.id.home_item_TitleTv));
        assertEquals("大小:11.5M", text(root, R.id.home_item_app_file_size_tv));
        assertEquals("下载:3.46亿次", text(root, R.id.home_item_app_down_count_tv));
        assertEquals("休闲", text(root, R.id.home_item_tag_1));
        // Only one tag shows for this app, so the second tag view is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.home_item_tag_2).getVisibility());
        assertEquals("三国战记，好玩又简单", text(root, R.id.home_item_ContentInfoTV));
        // The screenshot row is the first child of detail_screen, with one ImageView per path.
        ViewGroup shots = (ViewGroup) ((ViewGroup) root.findViewById(R.id.detail_screen)).getChildAt(0);
        assertEquals(3, shots.getChildCount());

        // Tapping download switches both labels to 查看 and records id "5" in the list from
        // getDownArrayId; a tap on the progress bar then opens the download list.
        root.findViewById(R.id.foot_down_tv).performClick();
        assertEquals("查看", text(root, R.id.foot_down_tv));
        assertEquals("查看", text(root, R.id.main_app_item_customProgresBar_text));
        assertTrue(FileUtils.isExists(FileUtils.getDownArrayId(app), "5"));
        root.findViewById(R.id.main_app_item_customProgresBar).performClick();
        assertEquals(DownloadListActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapExpandsAndCollapsesTheDescription() {
        // Index 5 of the "home" array is the entry loaded for appid 5; 150 lines joined by
        // newlines make the text far taller than the collapsed view.
        AppServer.catalogue.getJSONArray("home").getJSONObject(5).put("info", String.join("\n", Collections.nCopies(150, "介绍")));
        View root = open(5).getWindow().getDecorView();
        View content = root.findViewById(R.id.des_content);
        ImageView arrow = (ImageView) root.findViewById(R.id.des_arrow);
        int collapsed = content.getLayoutParams().height;
        root.findViewById(R.id.des_layout).performClick();
        // 300 ms of looper time lets the height animation reach its end before the height is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(content.getLayoutParams().height > collapsed);
        // Fully expanded means at least one line height for each of the 150 lines.
        assertTrue(content.getLayoutParams().height >= 150 * ((TextView) content).getLineHeight());
        assertEquals(R.drawable.arrow_up, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        root.findViewById(R.id.des_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A second tap returns exactly to the collapsed height and the down arrow.
        assertEquals(collapsed, content.getLayoutParams().height);
        assertEquals(R.drawable.arrow_down, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void screenshotTapOpensTheViewerWithEveryPath() {
        View root = open(5).getWindow().getDecorView();
        ((ViewGroup) ((ViewGroup) root.findViewById(R.id.detail_screen)).getChildAt(0)).getChildAt(1).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The tap was on the second image, yet the intent holds all three paths in order.
        assertEquals(Arrays.asList("shot/1.png", "shot/2.png", "shot/3.png"), Arrays.asList(intent.getStringArrayExtra("imgs")));
        ShowImageActivity viewer = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
        assertEquals(3, ((ViewPager) viewer.findViewById(R.id.imgs_viewpager)).getAdapter().getCount());
        // With several images the indicator shows and show_imgs is GONE.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.imgs_indicator).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.show_imgs).getVisibility());
    }

    @Test
    public void arrowAndUntakenTouchCloseTheScreen() {
        DetailsActivity activity = open(5);
        // The footer arrow finishes the screen, so a fresh one is opened for the touch check.
        activity.findViewById(R.id.foot_arow_tv).performClick();
        assertTrue(activity.isFinishing());
        activity = open(5);
        long now = SystemClock.uptimeMillis();
        // A down event at (0, 0), passed straight to the activity as if no view took it, also
        // finishes it.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownAppShowsTheError() {
        // appid 999 is not in the catalogue, so the load fails and the error toast appears.
        open(999);
        assertEquals("数据异常，请重新加载...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailIsCachedForFiveMinutes() throws Exception {
        assertEquals("三国战记", load(5).getName());
        AppServer.catalogue.getJSONArray("home").getJSONObject(5).put("name", "新名字");
        // The second load still returns the old name after the rename, so it came from the cache
        // file detail_5, not the server.
        assertEquals("三国战记", load(5).getName());
        File cache = new File(FileUtils.getCacheDir(app), "detail_5");
        // The cache file holds two lines: a time, then the JSON kept here.
        String json = Files.readAllLines(cache.toPath()).get(1);
        // Rewriting the first line to one millisecond ago makes the third load go back to the
        // server and see the new name, so that line holds the time the entry expires.
        Files.write(cache.toPath(), ((System.currentTimeMillis() - 1) + "\n" + json).getBytes("UTF-8"));
        assertEquals("新名字", load(5).getName());
    }

    private AppInfo load(int appid) throws Exception {
        // DetailProtocol runs off the main thread, as in the app, while background() keeps the
        // main looper turning; the result map holds the AppInfo under "appinfo".
        return (AppInfo) background(() -> new DetailProtocol(app).load(appid)).get("appinfo");
    }
}
