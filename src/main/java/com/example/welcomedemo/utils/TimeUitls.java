/*
 * Formats the current time in the default time zone, with a new SimpleDateFormat per call since
 * instances are not thread-safe.
 */
package com.example.welcomedemo.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUitls {
	/**
	 * 当前时间, 如 14:05:09
	 */
	public static String getTimeShort() {
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}
}
