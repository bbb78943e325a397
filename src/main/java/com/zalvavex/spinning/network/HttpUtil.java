/*
 * Sends requests through one static AsyncHttpClient created at class load, so all callers share
 * its settings, and responses arrive asynchronously through the given handler.
 */
package com.zalvavex.spinning.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpUtil {
	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * For GET, the params are appended to the URL as a query string.
	 */
	public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(url, params, handler);
	}

	// 上传文件（multipart），或把参数放进表单请求体（含密码的请求）
	public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.post(url, params, handler);
	}
}
