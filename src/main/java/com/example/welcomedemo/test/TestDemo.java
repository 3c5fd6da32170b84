/*
 * Instrumentation tests that run helpers and protocols against the app's context and print their
 * results instead of asserting them. The network-backed tests contact the live server and block
 * until it answers or fails.
 */
package com.example.welcomedemo.test;

import android.content.Context;
import android.test.AndroidTestCase;

import com.example.welcomedemo.domain.AppImage;
import com.example.welcomedemo.domain.AppInfo;
import com.example.welcomedemo.protocol.DetailProtocol;
import com.example.welcomedemo.protocol.OpenListProtocol;
import com.example.welcomedemo.utils.FileUtils;
import com.example.welcomedemo.utils.NetUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class TestDemo extends AndroidTestCase {
	public void testString() throws IOException {
		String str = FileUtils.getDownDir(mContext);
		System.out.println(str);
	}

	@SuppressWarnings("unchecked")
	public void testDes() {
		// The test expects the map to hold an AppInfo under "appinfo" and an image list under
		// "imgs". A null map or a missing "imgs" entry throws and fails the test.
		Map<String, Object> load = new DetailProtocol(mContext).load(1);
		AppInfo obj = (AppInfo) load.get("appinfo");
		List<AppImage> obj2 = (List<AppImage>) load.get("imgs");
		System.out.println(obj);
		System.out.println(obj2.size());
	}

	public void testNet() throws IOException {
		NetUtils.sendReadDownNum(43, 124);
	}
	
	
	public void testNSIZE() {
		// load returns null when both the cache and the server fail, so size() then throws and the
		// test fails.
		List<AppInfo> load = new OpenListProtocol(mContext).load(1);
		System.out.println(load.size());
		
	}

	/**
	 * Divides by display density; for example, 800 px at density 2.0 gives 400 dp.
	 */
	public float PixelsToDip(Context context, int Pixels) {
		float SCALE = context.getResources().getDisplayMetrics().density;
		return Pixels / SCALE;
	}
	
	public void tsest() {
		float pixelsToDip = PixelsToDip(mContext, 800);
		System.out.println(pixelsToDip);
	}
	
	

}
