/*
 * Stores JSON values as UTF-8 text, one file per key, in an ACache folder under the app cache
 * directory. put with a null value deletes the entry. Reads return null for missing, unreadable or
 * unparsable entries. clear and getCacheSize walk the files in that folder.
 */
package com.zalvavex.spinning.unit;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件缓存：每个key一个文件，跨界面和重启保留
 */
public class ACache {
	private File dir;

	private ACache(File dir) {
		this.dir = dir;
		// Runs on every get; mkdirs simply returns false when the folder already exists.
		dir.mkdirs();
	}

	public static ACache get(Context context) {
		// A new instance on each call, but every instance points at the same folder and so sees
		// the same entries.
		return new ACache(new File(context.getCacheDir(), "ACache"));
	}

	public void put(String key, JSONArray value) {
		put(key, value == null ? null : value.toString());
	}

	public void put(String key, JSONObject value) {
		put(key, value == null ? null : value.toString());
	}

	private void put(String key, String value) {
		// The file name is key.hashCode() as text, for example a negative hash gives a name
		// starting with '-'; a null key throws.
		File file = new File(dir, String.valueOf(key.hashCode()));
		if (value == null) {
			file.delete();
			return;
		}
		try {
			// FileOutputStream truncates, so a put fully replaces the old value; IO errors are
			// printed and otherwise ignored.
			OutputStream out = new FileOutputStream(file);
			out.write(value.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getAsString(String key) {
		File file = new File(dir, String.valueOf(key.hashCode()));
		if (!file.exists()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			// The whole file is read into one buffer sized from its length.
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			while (off < data.length) {
				off += in.read(data, off, data.length - off);
			}
			in.close();
			return new String(data, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public JSONArray getAsJSONArray(String key) {
		try {
			String value = getAsString(key);
			// Text that is not a JSON array, such as a stored object, yields null rather than an
			// exception.
			return value == null ? null : new JSONArray(value);
		} catch (JSONException e) {
			return null;
		}
	}

	public JSONObject getAsJSONObject(String key) {
		try {
			String value = getAsString(key);
			return value == null ? null : new JSONObject(value);
		} catch (JSONException e) {
			return null;
		}
	}

	public void clear() {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/** 缓存大小，单位MB */
	public String getCacheSize() {
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += file.length();
			}
		}
		// Converts bytes to MB with two decimals, for example 1,572,864 bytes gives 1.50; only
		// files directly in the folder are counted.
		return String.format("%.2f", size / 1024f / 1024f);
	}
}
