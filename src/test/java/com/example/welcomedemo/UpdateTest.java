/*
 * Tests the update check MainActivity runs at start. When a newer version's APK is already
 * present, a dialog offers it and hands the file to the installer; on Wi-Fi the APK is fetched
 * first. Nothing happens for a same-version server entry, a mobile network or another app's file.
 * apk names the file looked for, onWifi makes Wi-Fi the active connected network, and start builds
 * MainActivity and waits for background work. The last two tests call UpdateProtocol and
 * UtilityAndroid.CompareVersion directly.
 */
package com.example.welcomedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import appserver.AppServer;
import com.example.welcomedemo.domain.AppInfo;
import com.example.welcomedemo.down.DownloadService;
import com.example.welcomedemo.protocol.UpdateProtocol;
import com.example.welcomedemo.utils.FileUtils;
import com.jalbebex.common.UtilityAndroid;
import com.jalbebex.moli.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class UpdateTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The file looked for is named after the offered version 1.1 and sits in the download
     * directory.
     */
    private File apk() {
        return new File(FileUtils.getDownDir(app) + "/BTWan1.1.apk");
    }

    private static void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(AppTestBase::workersIdle);
    }

    /**
     * Only the active network changes here; tests that skip this call run on Robolectric's default
     * network.
     */
    private void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void newerVersionWithItsApkAsksAndHandsItToTheInstaller() throws Exception {
        // The APK is put in place before start, so the check finds it already downloaded and shows
        // the dialog at once.
        Files.copy(Paths.get("stubs/server/files/apk/moli.apk"), apk().toPath());
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 1.1", ((TextView) dialog.findViewById(R.id.update_title)).getText());
        assertEquals("1. 修复下载列表的问题\n2. 首页加载更快", ((TextView) dialog.findViewById(R.id.update_content)).getText());
        // Confirming starts an ACTION_VIEW intent whose data path is the downloaded APK, and
        // dismisses the dialog.
        dialog.findViewById(R.id.update_sure).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk().getPath(), install.getData().getPath());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anotherAppsApkIsNotOffered() throws Exception {
        // A file at the right path is not enough: with a different app's APK there, no dialog is
        // shown.
        Files.copy(Paths.get("stubs/server/files/apk/demo.apk"), apk().toPath());
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void onWifiTheApkIsFetchedQuietlyAndAskedForNextStart() {
        // On Wi-Fi with no APK yet, start shows no dialog, but the APK appears later without an
        // entry in the download manager's list. The second start then finds the file and asks.
        onWifi();
        start();
        assertNull(ShadowDialog.getLatestDialog());
        idleUntil(() -> apk().exists());
        assertEquals(0, DownloadService.getDownloadManager(app).getDownloadInfoListCount());
        start();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void onAMobileNetworkOrAtTheSameVersionNothingHappens() {
        // The first start runs on the default network, and the second runs on Wi-Fi with the
        // server version set to 1.0. Neither shows a dialog or leaves any file in the download
        // directory.
        start();
        AppServer.catalogue.getJSONObject("update").put("version", "1.0");
        onWifi();
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, new File(FileUtils.getDownDir(app)).list().length);
    }

    @Test
    public void aSecondLoadAsksTheServerAgain() throws Exception {
        UpdateProtocol protocol = new UpdateProtocol(app);
        // Loading twice on one instance must reflect the version changed in between, so the
        // protocol does not hand back the first response.
        background(() -> protocol.load(1, 1));
        AppServer.catalogue.getJSONObject("update").put("version", "1.2");
        assertEquals("1.2", ((AppInfo) background(() -> protocol.load(1, 1)).get("update_filelist").get(0)).getVersion());
    }

    @Test
    public void versionsCompareByEachNumber() {
        // Versions compare number by number: 1.2 is below 1.10 because 2 < 10, where a text
        // comparison would say the opposite. A missing third part counts as lower, so 1.2 < 1.2.1.
        assertTrue(UtilityAndroid.CompareVersion("1.0", "1.1") < 0);
        assertEquals(0, UtilityAndroid.CompareVersion("1.2", "1.2"));
        assertTrue(UtilityAndroid.CompareVersion("2.0", "1.9") > 0);
        assertTrue(UtilityAndroid.CompareVersion("1.2", "1.10") < 0);
        assertTrue(UtilityAndroid.CompareVersion("1.2", "1.2.1") < 0);
    }
}
