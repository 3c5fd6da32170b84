/*
 * Launches MainActivity once as a runnable demo rather than a check. After the home screen
 * settles, it prints the banner page count and each row's title and button label. It then draws
 * the window's decor view into a bitmap and writes it as a PNG; NATIVE graphics mode makes that
 * drawing produce real pixels.
 */
package com.example.welcomedemo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalbebex.moli.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here: `mvn -B test -Dtest=StartApp` starts the server stand-in and MainActivity,
 * prints what the home screen shows and saves it as target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> activity.findViewById(R.id.lv_main_list) != null);
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.lv_main_list)).getRefreshableView();
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The wait needs both idle workers and at least 1.5 s of wall-clock time after this line,
        // so the printout and screenshot never happen sooner.
        long shown = System.currentTimeMillis() + 1500;
        idleUntil(() -> workersIdle() && System.currentTimeMillis() > shown);

        ViewPager banner = (ViewPager) activity.findViewById(R.id.vp_list_hred_viewpager);
        System.out.println("banner pages: " + banner.getAdapter().getCount());
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            System.out.println("row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.home_item_TitleTv)).getText()
                    + " [" + ((TextView) row.findViewById(R.id.main_app_item_customProgresBar_text)).getText() + "]");
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour and
        // alpha for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A screen.png system property overrides the default output path. try-with-resources
        // closes the file even if compress throws, and since PNG is lossless the quality value 100
        // has no effect.
        String png = System.getProperty("screen.png", "target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png);
    }
}
