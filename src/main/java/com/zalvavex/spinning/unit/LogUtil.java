/*
 * Thin wrappers over android.util.Log; the three-argument forms prefix the message with where and
 * ": ", for example "initialize: no BluetoothAdapter".
 */
package com.zalvavex.spinning.unit;

import android.util.Log;

public class LogUtil {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void i(String tag, String where, String msg) {
		Log.i(tag, where + ": " + msg);
	}

	public static void e(String tag, String where, String msg) {
		Log.e(tag, where + ": " + msg);
	}

	public static void w(String tag, String where, String msg) {
		Log.w(tag, where + ": " + msg);
	}

	public static void v(String tag, String where, String msg) {
		Log.v(tag, where + ": " + msg);
	}
}
