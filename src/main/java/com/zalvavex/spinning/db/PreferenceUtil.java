/*
 * Wraps one private SharedPreferences file named spinning with static typed getters and setters.
 * Every call looks the file up again through the given Context. Each setter writes with commit,
 * which blocks until the value is written.
 */
package com.zalvavex.spinning.db;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
	private static final String NAME = "spinning";

	private static SharedPreferences sp(Context context) {
		// MODE_PRIVATE limits the file to this app.
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return sp(context).getString(key, defValue);
	}

	public static void setString(Context context, String key, String value) {
		sp(context).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return sp(context).getBoolean(key, defValue);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		sp(context).edit().putBoolean(key, value).commit();
	}

	public static long getLong(Context context, String key, long defValue) {
		return sp(context).getLong(key, defValue);
	}

	public static void setLong(Context context, String key, long value) {
		sp(context).edit().putLong(key, value).commit();
	}
}
