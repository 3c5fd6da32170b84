/*
 * Fetches one page of the update list over HTTP and returns it as a map holding a single
 * "update_filelist" entry of AppInfo objects. load goes straight to loadServier, which waits for
 * an xUtils callback to fill the shared json field and raise isOk, then paserJson extracts the
 * array. saveLocal and loadLocal keep per-page files named "home_<page>" with the same layout as
 * the open-list cache: an expiry timestamp line followed by the JSON.
 */
package com.example.welcomedemo.protocol;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.example.welcomedemo.domain.AppInfo;
import com.example.welcomedemo.utils.FileUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.IOUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UpdateProtocol {

	/**
	 * Response body handed from the request callbacks to loadServier; null after a failed request.
	 */
	private String json;
	private Context context;
	/**
	 * Raised by either callback and reset by loadServier before it returns; volatile so the
	 * waiting loop sees the change.
	 */
	volatile boolean isOk = false;
	boolean isUseLocalJson = true;

	public UpdateProtocol(Context context) {
		this.context = context;
		isUseLocalJson = true;
	}

	public void setUseLocalJson(boolean isUseLocalJson) {
		this.isUseLocalJson = isUseLocalJson;
	}

	/**
	 * Returns null only when the request failed. A body that arrives but cannot be parsed still
	 * yields a map, which is empty.
	 */
	public Map<String, List> load(int page, int orderby) {
		String lodingJson = loadServier(page, orderby);
		return lodingJson != null ? paserJson(lodingJson) : null;
	}

	/**
	 * Never returns null. When parsing fails the map stays empty, so a caller detects failure by
	 * the absent "update_filelist" key rather than by null.
	 */
	private Map<String, List> paserJson(String json) {
		Map<String, List> map = new HashMap<String, List>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			Object appinfoJson = jsonObject.get("update_filelist");
			List<AppInfo> parseArray = JSON.parseArray(appinfoJson.toString(),
					AppInfo.class);
			map.put("update_filelist", parseArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	// First line of the cache file holds the expiry time, the rest is the json
	private void saveLocal(String json, int page, int orderby) {
		BufferedWriter bw = null;
		try {
			File dir = FileUtils.getCacheDir(context);
			File file = new File(dir, "home_" + page);
			FileWriter fw = new FileWriter(file);
			bw = new BufferedWriter(fw);
			// Expiry is now plus 100000 ms (100 seconds), written as decimal text on the first
			// line.
			bw.write(System.currentTimeMillis() + 100000L
					+ "");
			bw.newLine();
			bw.write(json);
			bw.flush();
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bw);
		}
	}

	/**
	 * Returns the body from onSuccess or null from onFailure, after waiting for isOk to be raised.
	 */
	private String loadServier(int page, int orderby) {

		HttpUtils http = new HttpUtils();

		RequestParams params = new RequestParams();
		http.send(HttpRequest.HttpMethod.GET,
				"http://api.example/BTWan/update?page=" + page, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						json = null;
						isOk = true;
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						json = responseInfo.result;
						isOk = true;
					}
				});

		// busy-wait until one of the callbacks has run, then reset the flag for the next load
		while (true) {
			if (isOk) {
				isOk = false;
				break;
			}
		}
		return json;
	}

	/**
	 * Returns null when the file is missing, its first line is not a number, or the clock is past
	 * the stored expiry. Otherwise it returns the remaining lines joined without line breaks.
	 */
	private String loadLocal(int page, int orderby, Context context) {
		File dir = FileUtils.getCacheDir(context);
		File file = new File(dir, "home_" + page);
		try {
			FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr);
			long outOfTime = Long.parseLong(br.readLine());
			if (System.currentTimeMillis() <= outOfTime) {
				StringWriter sw = new StringWriter();
				while (true) {
					String str = br.readLine();
					if (str == null) {
						return sw.toString();
					} else {
						sw.write(str);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
