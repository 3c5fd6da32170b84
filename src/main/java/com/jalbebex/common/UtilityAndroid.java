/*
 * Static helpers for debug logging, reading this app's version name, comparing dotted version
 * strings, checking for connected Wi-Fi and handing an APK to FileUtils for installation.
 */
package com.jalbebex.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.example.welcomedemo.utils.FileUtils;

public final class UtilityAndroid {

    /**
     * 仅在 debug 模式下输出日志
     */
    public static void Logd(String tag, String msg) {
        if (BTWPlatformConfiguration.getInstance().isDebuggable()) {
            Log.d(tag, msg);
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup gives an empty string instead of an exception.
            return "";
        }
    }

    /**
     * 逐段比较版本号, 如 1.2 < 1.10; a 较旧时为负数, 相同为0, 较新为正数
     */
    public static int CompareVersion(String a, String b) {
        // Missing parts count as 0, so "2.0" equals "2", and "1.3.1" against "1.3" returns 1 at
        // the third part. Every part must be a decimal integer, or parseInt throws
        // NumberFormatException.
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length ? Integer.parseInt(as[i]) : 0;
            int y = i < bs.length ? Integer.parseInt(bs[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    public static boolean isWifiActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null result (no network) counts as not on Wi-Fi, and so does a Wi-Fi network that is
        // not yet connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 调用系统安装器安装 apk
     */
    public static void AutoInstall(Context context, String path) {
        FileUtils.installApk(path, context);
    }
}
