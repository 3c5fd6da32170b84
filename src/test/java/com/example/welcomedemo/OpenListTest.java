/*
 * Tests OpenlistActivity and its OpenListProtocol against the catalogue's open array. start builds
 * the activity and waits for background work, and ids maps each shown row back to catalogue ids by
 * title. sortedPage computes the ids a page should show, so assertions compare id lists rather
 * than strings. The tests cover paging with pull up and pull down, the toast for each kind of
 * failure, a row tap and the close button.
 */
package com.example.welcomedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppServer;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.welcomedemo.protocol.OpenListProtocol;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalbebex.moli.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class OpenListTest extends AppTestBase {
    private OpenlistActivity activity;

    private PullToRefreshListView start() {
        activity = Robolectric.buildActivity(OpenlistActivity.class).setup().get();
        idleUntil(AppTestBase::workersIdle);
        return (PullToRefreshListView) activity.findViewById(R.id.open_list);
    }

    /**
     * Rows are matched to catalogue entries by name, so an entry sharing a title with another
     * would add both ids. A null wrapped adapter gives an empty list instead of failing.
     */
    private static List<Integer> ids(PullToRefreshListView view) {
        ListView list = view.getRefreshableView();
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            String title = ((TextView) rows.getView(i, null, list).findViewById(R.id.home_item_TitleTv)).getText().toString();
            for (Object app : AppServer.catalogue.getJSONArray("open")) {
                if (title.equals(((JSONObject) app).getString("name"))) {
                    ids.add(((JSONObject) app).getInteger("id"));
                }
            }
        }
        return ids;
    }

    /**
     * Returns the ids of catalogue entries from index from up to but not including to, sorted
     * ascending; sort(null) uses the natural Integer order. The screen is expected to show each
     * page in this order.
     */
    private static List<Integer> sortedPage(int from, int to) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Object app : AppServer.catalogue.getJSONArray("open").subList(from, to)) {
            ids.add(((JSONObject) app).getInteger("id"));
        }
        ids.sort(null);
        return ids;
    }

    @Test
    public void loadsPullsAndOpensRows() throws Exception {
        PullToRefreshListView list = start();
        assertEquals(sortedPage(0, 10), ids(list));
        // Page two adds entries 10 to 12 and ends with "已经到底". Pulling down goes back to the first
        // ten, and a later pull-up again reaches 13 rows.
        pull(list, false);
        idleUntil(() -> "已经到底".equals(ShadowToast.getTextOfLatestToast()));
        List<Integer> both = sortedPage(0, 10);
        both.addAll(sortedPage(10, 13));
        assertEquals(both, ids(list));
        pull(list, true);
        idleUntil(() -> "更新完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sortedPage(0, 10), ids(list));
        pull(list, false);
        idleUntil(() -> ids(list).size() == 13);

        // Position 1 is taken as the first data row after one header, so the details intent
        // carries the smallest id on page one.
        list.getRefreshableView().performItemClick(null, 1, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals((int) sortedPage(0, 10).get(0), intent.getIntExtra("appid", 0));
        // The download_finish view closes the screen.
        activity.findViewById(R.id.download_finish).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedLoadsShowTheirErrorsAndGiveThePageBack() throws Exception {
        // With open missing, the first load shows "请求失败，请重试", and after restoring it a pull-down
        // succeeds. Removing it again gives a different toast per direction: "刷新失败" for pull-up
        // and "更新失败,请重试" for pull-down.
        AppServer.catalogue.remove("open");
        PullToRefreshListView list = start();
        assertEquals("请求失败，请重试", ShadowToast.getTextOfLatestToast());
        AppServer.reset();
        pull(list, true);
        idleUntil(() -> "更新完成".equals(ShadowToast.getTextOfLatestToast()));
        AppServer.catalogue.remove("open");
        pull(list, false);
        idleUntil(() -> "刷新失败".equals(ShadowToast.getTextOfLatestToast()));
        pull(list, true);
        idleUntil(() -> "更新失败,请重试".equals(ShadowToast.getTextOfLatestToast()));
        // Once the catalogue is restored, a pull-up reaches all 13 rows, so the failed pull-up did
        // not skip page two.
        AppServer.reset();
        pull(list, false);
        idleUntil(() -> ids(list).size() == 13);
    }

    @Test
    public void oneProtocolLoadsEachPageItAsksFor() throws Exception {
        OpenListProtocol protocol = new OpenListProtocol(RuntimeEnvironment.getApplication());
        // With setUseLocalJson(false), a second load on the same instance for page 2 must return
        // three entries, the remainder after the first ten, not a repeat of page 1.
        protocol.setUseLocalJson(false);
        background(() -> protocol.load(1));
        assertEquals(3, background(() -> protocol.load(2)).size());
    }

    @Test
    public void emptyFirstLoadShowsTheError() {
        // An empty open array is treated like a missing one: the first load shows the same error
        // toast.
        AppServer.catalogue.put("open", new JSONArray());
        start();
        assertEquals("请求失败，请重试", ShadowToast.getTextOfLatestToast());
    }
}
