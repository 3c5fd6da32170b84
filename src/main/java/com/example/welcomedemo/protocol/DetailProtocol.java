/*
 * Fetches the detail JSON for one app id and parses it into a map holding "appinfo" (AppInfo) and
 * "imgs" (List<AppImage>). load tries a cache file named detail_<id> first, when caching is
 * enabled. On a miss or an expired file it requests the server and writes the reply back to the
 * cache. The cache file stores an expiry time in ms on its first line and the JSON after it, and
 * each entry lives for five minutes. loadServier sends an asynchronous request and spins until a
 * callback sets isOk, so load blocks its caller until the request completes.
 */
package com.example.welcomedemo.protocol;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.example.welcomedemo.domain.AppImage;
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

public class DetailProtocol {
	/**
	 * Volatile so the callback's write is seen by the thread spinning in loadServier.
	 */
	volatile boolean isOk = false;

	/** 存放从后台获取的json */
	private String json;

	private Context context;
	/**
	 * 是否先读取本地缓存
	 */
	boolean isUseLocalJson = true;

	/**
	 * One map is reused by every call, and each successful parse replaces both keys.
	 */
	private Map<String, Object> data;

	public DetailProtocol(Context context) {
		super();
		this.context = context;
		isUseLocalJson = true;
		data = new HashMap<String, Object>();

	}

	public void setUseLocalJson(boolean isUseLocalJson) {
		this.isUseLocalJson = isUseLocalJson;
	}

	public Map<String, Object> load(int appid) {

		String lodingJson = null;

		// When false, the cache is skipped but a server reply is still saved.
		if (isUseLocalJson) {
			lodingJson = loadLocal(appid, context);
		}

		if (lodingJson == null) {
			lodingJson = loadServier(appid);
			if (lodingJson != null) {
				saveLocal(lodingJson, appid);

			}
		}
		// Null when neither the cache nor the server gave text, and also when parsing fails.
		return lodingJson == null ? null : paserJson(lodingJson);

	}

	/**
	 * 
	 * <p>
	 * 描述:将json解析成域模型的map
	 * </p>
	 */
	private Map<String, Object> paserJson(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			Object appinfoJson = jsonObject.get("info");

			// The info object is parsed again to reach appImages. A missing key throws, and
			// paserJson then returns null.
			JSONObject appinfo = new JSONObject(appinfoJson.toString());

			Object imgjson = appinfo.get("appImages");

			AppInfo app = JSON.parseObject(appinfoJson.toString(), AppInfo.class);

			List<AppImage> imgslist = JSON.parseArray(imgjson.toString(), AppImage.class);

			data.put("appinfo", app);
			data.put("imgs", imgslist);

		} catch (Exception e) {

			return null;
		}
		return data;
	}

	private void saveLocal(String json, int appid) {
		BufferedWriter bw = null;
		try {
			File cacheDir = FileUtils.getCacheDir(context);
			File file = new File(cacheDir, "detail_" + appid);
			FileWriter fileWriter = new FileWriter(file);
			bw = new BufferedWriter(fileWriter);

			// 设置缓存的实效性 5分钟
			long outDataTime = System.currentTimeMillis() + 5 * 60 * 1000;
			// 将outDataTime放在该文件的首行
			bw.write(outDataTime + "");
			bw.newLine();
			// 缓存json 写入文件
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
	 * <p>
	 * 描述: 从服务器端下载data
	 * </p>
	 */
	private String loadServier(int id) {
		HttpUtils httpUtils = new HttpUtils();

		RequestParams requestParams = new RequestParams();
		
		String url = "http://api.example/app/detail?appid=" + id;
		
		httpUtils.send(HttpRequest.HttpMethod.GET, url, requestParams, new RequestCallBack<String>() {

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

		// 等待回调结束，并复位标记以便下次请求
		while (true) {
			if (isOk) {
				// Reset before returning so the next call waits for its own callback.
				isOk = false;
				break;
			}
		}

		return json;
	}

	/**
	 * 
	 * <p>
	 * 描述: 从本地加载json
	 * </p>
	 */
	private String loadLocal(int appid, Context context) {
		File cacheDir = FileUtils.getCacheDir(context);
		File file = new File(cacheDir, "detail_" + appid);
		BufferedReader bd = null;
		String jons = null;
		try {
			FileReader fileReader = new FileReader(file);
			bd = new BufferedReader(fileReader);
			// 文件的首行是缓存过期时间 如果过了就无效了
			String outData = bd.readLine();

			// A missing file throws FileNotFoundException, and an empty file gives a null first
			// line that makes parseLong throw. Both are caught, so the method returns null.
			if (System.currentTimeMillis() > Long.parseLong(outData)) {

				return null;
			}

			StringWriter stringWriter = new StringWriter();
			String temp = null;

			// readLine strips line breaks, so the JSON lines after the expiry line are joined
			// without them.
			while ((temp = bd.readLine()) != null) {
				stringWriter.write(temp);

			}

			jons = stringWriter.toString();
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			IOUtils.closeQuietly(bd);
		}

		return jons;

	}
}
