/*
 * Network helpers: one checks whether any network reported by ConnectivityManager is connected,
 * and one sends an app's read/download count to the server as a GET request whose response is not
 * handled.
 */
package com.example.welcomedemo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.client.HttpRequest;

public class NetUtils {
	/**
	 * Returns true at the first CONNECTED network; returns false when the service or its network
	 * list is null.
	 */
	public static boolean isNetworkAvailable(Context c) {
		String tag = "NetWorkState";
		ConnectivityManager connectivity = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			Log.i(tag, "Unavailabel");
			return false;
		} else {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						Log.i(tag, "Availabel");
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Sends the values as query parameters with no callback: arguments (43, 124) append
	 * "?appid=43&readDown=124". Exceptions thrown while sending are printed.
	 */
	public static void sendReadDownNum(int appid,int readDown) {
		HttpUtils httpUtils = new HttpUtils();
		String url = "";
		try {
			url = "http://api.example/BTWan/saveReadDownNum";
			url += "?appid=" + appid + "&readDown=" + readDown;
			System.out.println(url);
			httpUtils.send(HttpRequest.HttpMethod.GET, url, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
