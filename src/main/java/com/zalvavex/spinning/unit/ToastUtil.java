/*
 * Shows toasts from any thread by posting them to a handler on the main looper; every overload
 * ends in showToast(Context, String, int).
 */
package com.zalvavex.spinning.unit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
	/**
	 * Created at class load and bound to the main looper whatever thread loads the class.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	public static void getShortToast(Context context, int resId) {
		// getString runs on the caller's thread; only the display is posted.
		showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	public static void getShortToast(Context context, String text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void getLongToast(Context context, int resId) {
		showToast(context, context.getString(resId), Toast.LENGTH_LONG);
	}

	public static void showToast(Context context, int resId, int duration) {
		showToast(context, context.getString(resId), duration);
	}

	// 可在任意线程调用，在主线程显示
	public static void showToast(final Context context, final String text, final int duration) {
		// Returns before the toast appears; context and text are held until the runnable runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		});
	}
}
