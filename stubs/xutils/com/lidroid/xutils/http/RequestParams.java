/*
 * Stand-in for xUtils 2's RequestParams: the app passes one to each request and sets nothing on it.
 */
package com.lidroid.xutils.http;

public class RequestParams {
}
