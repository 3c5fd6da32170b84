/*
 * Drives MainActivity's home screen under Robolectric against the catalogue held in AppServer. It
 * checks what the list, banner and category links show, and what taps, pulls and failed loads do.
 * start builds the activity and waits for its list and background work. row, text and titles read
 * rendered rows back out of the list's wrapped adapter, while page computes the expected titles
 * straight from the catalogue, so each assertion compares the screen with the data. A catalogue
 * change made before start shows up in the first page, and
 * rowsShowUpToThreeTagsAndRecordedDownloads relies on this.
 */
package com.example.welcomedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppServer;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.welcomedemo.utils.FileUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalbebex.moli.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class HomeScreenTest extends AppTestBase {
    private MainActivity activity;
    private ActivityController<MainActivity> controller;

    /**
     * setup takes the activity through create, start, resume and visible. The wait then needs both
     * the list view to exist and the workers to be idle before any test reads rows.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idleUntil(() -> activity.findViewById(R.id.lv_main_list) != null && workersIdle());
    }

    private PullToRefreshListView ptr() {
        return (PullToRefreshListView) activity.findViewById(R.id.lv_main_list);
    }

    /**
     * The pull-to-refresh ListView wraps its adapter in a HeaderViewListAdapter, so i indexes data
     * rows only, with headers left out. Passing null as convertView makes the adapter build a
     * fresh row bound to the current data.
     */
    private View row(int i) {
        ListView list = ptr().getRefreshableView();
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns one title per data row in adapter order; an empty adapter yields an empty list.
     */
    private List<String> titles() {
        ListAdapter rows = ((HeaderViewListAdapter) ptr().getRefreshableView().getAdapter()).getWrappedAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            titles.add(text(row(i), R.id.home_item_TitleTv));
        }
        return titles;
    }

    /** The names of one page of the catalogue's home apps, in id order. */
    private static List<String> page(int from, int to) {
        // subList takes the half-open range [from, to), so page(0, 10) is the first ten catalogue
        // entries and page(10, 14) the next four. Sorting by the integer id then gives the order
        // the screen is expected to use within each page, whatever the catalogue order.
        List<JSONObject> apps = new JSONArray(AppServer.catalogue.getJSONArray("home").subList(from, to))
                .toJavaList(JSONObject.class);
        apps.sort((a, b) -> a.getIntValue("id") - b.getIntValue("id"));
        List<String> names = new ArrayList<String>();
        for (JSONObject app : apps) {
            names.add(app.getString("name"));
        }
        return names;
    }

    /**
     * Pops the next Intent the application was asked to start, so consecutive calls return the
     * screens opened by consecutive taps, in tap order.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startShowsSortedFirstPageBannerAndCategories() {
        start();
        // The first page is ten rows, and row 0 shows the "下载" label because no download is
        // recorded for it.
        assertEquals(page(0, 10), titles());
        assertEquals("下载", text(row(0), R.id.main_app_item_customProgresBar_text));
        ViewPager banner = (ViewPager) activity.findViewById(R.id.vp_list_hred_viewpager);
        assertEquals(3, banner.getAdapter().getCount());
        // With three banner pages, 2.6 s of simulated main-looper time is expected to have moved
        // the banner exactly one page, from 0 to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(1, banner.getCurrentItem());
        assertEquals("开放平台", ((TextView) activity.findViewById(R.id.category_open_list)).getText());
        // After 15 more simulated seconds of auto-advancing, the pager must still hold no more
        // than three child views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(banner.getChildCount() <= 3);
        // Once the activity is destroyed, the page must stay put for 5 simulated seconds, so the
        // auto-advance has to stop with the activity lifecycle.
        controller.pause().stop().destroy();
        int shown = banner.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(shown, banner.getCurrentItem());
    }

    @Test
    public void aPageWithoutItsBannerShowsTheLoadError() {
        // Removing the banner key makes the page response lack its banner. The test passes only
        // once a view anywhere in the window shows "加载失败".
        AppServer.catalogue.remove("banner");
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<View>();
        idleUntil(() -> {
            // findViewsWithText appends matches to found, so the condition turns true at the first
            // poll where the text is present.
            root.findViewsWithText(found, "加载失败", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
    }

    @Test
    public void rowBannerAndCategoryTapsOpenTheirScreens() {
        start();
        // Positions given to the ListView include its header views ahead of the data rows. This
        // test treats 3 + 1 as data row 1, which the sorted first page holds as the app with id 2.
        ptr().getRefreshableView().performItemClick(null, 3 + 1, 0);
        Intent detail = nextStarted();
        assertEquals(DetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("appid", 0));
        ((ViewPager) activity.findViewById(R.id.vp_list_hred_viewpager)).getChildAt(0).performClick();
        // Tapping banner page 0 opens details for app 1, and each category link opens its own
        // activity; nextStarted takes these intents in tap order.
        assertEquals(1, nextStarted().getIntExtra("appid", 0));
        activity.findViewById(R.id.category_open_list).performClick();
        assertEquals(OpenlistActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.category_open_gift).performClick();
        assertEquals(GiftActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void pullUpAppendsTheNextPageAndPullDownStartsOver() throws Exception {
        start();
        // false pulls up for the next page and true pulls down to reload from the first. Page two
        // holds catalogue entries 10 to 13, only four, and comes with the "已经到底" toast.
        pull(ptr(), false);
        idleUntil(() -> titles().size() == 14);
        List<String> both = page(0, 10);
        both.addAll(page(10, 14));
        assertEquals(both, titles());
        assertEquals("已经到底", ShadowToast.getTextOfLatestToast());
        // Pulling down replaces the fourteen rows with the first ten again. The pull-up after it
        // yields fourteen rows, showing that the next pull-up again asks for page two.
        pull(ptr(), true);
        idleUntil(() -> "更新完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(page(0, 10), titles());
        pull(ptr(), false);
        idleUntil(() -> titles().size() == 14);
    }

    @Test
    public void failedPullUpRollsThePageBack() throws Exception {
        start();
        List<String> shown = titles();
        // Without the home array every load fails: the pull-up and the pull-down each show "刷新失败",
        // two toasts in all, and the ten rows stay as they were.
        AppServer.catalogue.remove("home");
        pull(ptr(), false);
        idleUntil(() -> "刷新失败".equals(ShadowToast.getTextOfLatestToast()));
        pull(ptr(), true);
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("刷新失败", ShadowToast.getTextOfLatestToast());
        assertEquals(shown, titles());
        // After the catalogue is restored, a pull-up still brings entries 10 to 13, so the failed
        // pull-up did not use up page two.
        AppServer.reset();
        pull(ptr(), false);
        idleUntil(() -> titles().size() == 14);
    }

    @Test
    public void rowsShowUpToThreeTagsAndRecordedDownloads() {
        // Catalogue entry 7 gets four tags split by commas and semicolons. It is the app with id 2
        // and shows at row 1, where only the first three tags appear.
        AppServer.catalogue.getJSONArray("home").getJSONObject(7).put("type", "动作,冒险;热门,新品");
        // Recording id 2 as downloaded before start switches that row's button to "查看", while row
        // 2, with no record, keeps "下载".
        FileUtils.addDownId("2", RuntimeEnvironment.getApplication());
        start();
        View two = row(1);
        View three = row(2);
        assertEquals("查看", text(two, R.id.main_app_item_customProgresBar_text));
        assertEquals("下载", text(three, R.id.main_app_item_customProgresBar_text));
        assertEquals(Arrays.asList("动作", "冒险", "热门"), Arrays.asList(text(two, R.id.home_item_tag_1),
                text(two, R.id.home_item_tag_2), text(two, R.id.home_item_tag_3)));
        // A single tag fills the first slot and leaves the other two INVISIBLE, which keeps their
        // space in the layout.
        assertEquals("棋牌", text(three, R.id.home_item_tag_1));
        assertEquals(View.INVISIBLE, three.findViewById(R.id.home_item_tag_2).getVisibility());
        assertEquals(View.INVISIBLE, three.findViewById(R.id.home_item_tag_3).getVisibility());
    }
}
