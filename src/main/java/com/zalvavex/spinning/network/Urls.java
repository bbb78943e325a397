/*
 * Builds the API and upload base addresses once at class load from a system property, with a local
 * default.
 */
package com.zalvavex.spinning.network;

public class Urls {
	// 服务器地址：系统属性 spinning.server，默认本机
	private static final String server = System.getProperty("spinning.server", "http://127.0.0.1:8080");
	public static String address = server + "/api";
	public static String upload = server + "/upload";
}
