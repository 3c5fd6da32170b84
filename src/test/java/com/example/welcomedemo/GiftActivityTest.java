/*
 * Checks that the gift screen's save button writes exactly one non-empty JPEG into the icon
 * directory with a confirming toast, and that the finish button closes the screen.
 */
package com.example.welcomedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.example.welcomedemo.utils.FileUtils;
import com.jalbebex.moli.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The media store decodes the saved JPEG, which needs the native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GiftActivityTest {

    @Test
    public void saveStoresTheGiftAsAJpegAndFinishCloses() {
        GiftActivity activity = Robolectric.buildActivity(GiftActivity.class).setup().get();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.gift_btn).getParent();
        // The save button is found as the third child of gift_btn's parent, so reordering that
        // layout changes which view this taps.
        root.getChildAt(2).performClick();
        File[] saved = FileUtils.getIconDir(activity).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        // The toast text must begin with 已保存到, which confirms the save finished before the
        // assertion.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已保存到"));
        activity.findViewById(R.id.download_gift_finish).performClick();
        assertTrue(activity.isFinishing());
    }
}
