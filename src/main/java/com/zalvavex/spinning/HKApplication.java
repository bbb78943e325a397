/*
 * Sets up app-wide state when the process starts. It keeps itself in a static field so other code
 * can reach the Application without a Context. It initialises the shared ImageLoader with the
 * default configuration. It installs a crash handler that logs the stack trace and hands it to
 * BugReportActivity before ending the process. Static helpers read the device ID and build the
 * image display options that image views use.
 */
package com.zalvavex.spinning;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalvavex.spinning.activity.BugReportActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.PrintWriter;
import java.io.StringWriter;

public class HKApplication extends Application {

	/**
	 * Set in onCreate, so any read before the Application is created sees null.
	 */
	public static HKApplication application;

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		// Must run before any ImageLoader.displayImage call, such as the ones in
		// ImagePagerActivity.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// 崩溃时打开错误报告界面
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				Log.e("HKApplication", trace.toString());
				Intent intent = new Intent(HKApplication.this, BugReportActivity.class);
				intent.putExtra("error", trace.toString());
				// NEW_TASK is required because the Application is not an Activity. CLEAR_TASK
				// drops the crashed task's activities so that only the report screen remains.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				// Ends the crashed process right after asking for the report screen.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	/** 应用id */
	public String getAppId() {
		return getPackageName();
	}

	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Needs the READ_PHONE_STATE permission, and can return null on devices without telephony.
		return tm.getDeviceId();
	}

	/**
	 * The same drawable is shown while loading, on failure and for an empty URI. RGB_565 takes 2
	 * bytes per pixel instead of 4, so a 1280x960 image takes about 2.4 MB in the memory cache
	 * instead of 4.9 MB.
	 */
	public static DisplayImageOptions options(int drawableRes) {
		return new DisplayImageOptions.Builder().showImageOnLoading(drawableRes)
				.showImageOnFail(drawableRes).showImageForEmptyUri(drawableRes)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
}
