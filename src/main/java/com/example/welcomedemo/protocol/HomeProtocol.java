/*
 * Fetches one page of home-screen JSON and parses it into a map of three lists: home_classlist
 * (AppInfo), home_banner (MainTopImage) and home_category (FunctionSytle). load reads a cache file
 * named home_<page> first, when caching is enabled. On a miss or an expired file it requests the
 * server and saves the reply. Each cache file holds its expiry time in ms on the first line and
 * then the JSON, and entries last 100 seconds. loadServier spins on the volatile isOk flag until a
 * callback stores the reply, so load blocks the caller for the whole request. Unlike
 * DetailProtocol, a parse failure yields an empty map rather than null.
 */
package com.example.welcomedemo.protocol;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.example.welcomedemo.domain.AppInfo;
import com.example.welcomedemo.domain.FunctionSytle;
import com.example.welcomedemo.domain.MainTopImage;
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

public class HomeProtocol {
	/**
	 * Volatile so the spinning thread sees the callback's write.
	 */
	volatile boolean isOk = false;

	/** 存放从后台获取的json */
	private String json;

	private Context context;
	/**
	 * 是否先读取本地缓存
	 */
	boolean isUseLocalJson = true;

	public HomeProtocol(Context context) {
		super();
		this.context = context;
		isUseLocalJson = true;

	}

	public void setUseLocalJson(boolean isUseLocalJson) {
		this.isUseLocalJson = isUseLocalJson;
	}

	public Map<String, List> load(int page, int orderby) {

		String lodingJson = null;

		if (isUseLocalJson) {
			// The cache is keyed by page alone, so orderby has no effect on which file is read.
			lodingJson = loadLocal(page, orderby, context);
		}

		if (lodingJson == null) {
			lodingJson = loadServier(page, orderby);
			if (lodingJson != null) {
				saveLocal(lodingJson, page, orderby);

			}
		}
		// Null only when both sources gave nothing. Text that is present but unparseable still
		// returns a map.
		return lodingJson == null ? null : paserJson(lodingJson);

	}

	/**
	 * 
	 * <p>
	 * 描述:将json解析成域模型的map
	 * </p>
	 */
	private Map<String, List> paserJson(String json) {
		// A fresh map on each call, so results from earlier pages are not shared.
		Map<String, List> map = new HashMap<String, List>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			Object appinfoJson = jsonObject.get("home_classlist");

			Object home_banner = jsonObject.get("home_banner");
			Object home_category = jsonObject.get("home_category");

			List<AppInfo> parseArray = JSON.parseArray(appinfoJson.toString(), AppInfo.class);

			List<MainTopImage> topImage = JSON.parseArray(home_banner.toString(), MainTopImage.class);

			List<FunctionSytle> style = JSON.parseArray(home_category.toString(), FunctionSytle.class);

			map.put("home_classlist", parseArray);
			map.put("home_banner", topImage);
			map.put("home_category", style);

		} catch (Exception e) {
			// All three puts come after every parse, so any failure returns the map empty instead
			// of partly filled.
			e.printStackTrace();
		}
		return map;
	}

	private void saveLocal(String json, int page, int orderby) {
		BufferedWriter bw = null;
		try {
			File cacheDir = FileUtils.getCacheDir(context);
			// Each page overwrites its own file on every save.
			File file = new File(cacheDir, "home_"+page );
			FileWriter fileWriter = new FileWriter(file);
			bw = new BufferedWriter(fileWriter);

			// 设置缓存的实效性 100秒
			long outDataTime = System.currentTimeMillis()+100000L;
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
	private String loadServier(int page, int orderby) {
		HttpUtils httpUtils = new HttpUtils();

		// No parameters are added, so the request carries only what the URL holds.
		RequestParams requestParams = new RequestParams();

		// A GET carries no body, so the page travels in the query string.
		httpUtils.send(HttpRequest.HttpMethod.GET, "http://api.example/app/home?page=" + page, requestParams, new RequestCallBack<String>() {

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
				// Cleared so a later request waits for its own callback and does not reuse this
				// result.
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
	private String loadLocal(int page, int orderby, Context context) {
		File cacheDir = FileUtils.getCacheDir(context);
		File file = new File(cacheDir, "home_"+page);
		BufferedReader bd = null;
		String jons = null;
		try {
			FileReader fileReader = new FileReader(file);
			bd = new BufferedReader(fileReader);
			// 文件的首行是缓存过期时间 如果过了就无效了
			String outData = bd.readLine();

			// The first line must be a number. A missing or empty file makes this fail inside the
			// try, which yields null and sends load to the server.
			if (System.currentTimeMillis() > Long.parseLong(outData)) {

				return null;
			}

			StringWriter stringWriter = new StringWriter();
			String temp = null;

			while ((temp = bd.readLine()) != null) {
				// Lines are joined without their breaks, which JSON tolerates between tokens.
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
