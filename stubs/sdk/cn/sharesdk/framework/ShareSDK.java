/*
 * Stand-in for ShareSDK (third-party sign-in and share services), which no registry serves.
 * getPlatform hands out a Platform whose sign-in answers from a system property (see Platform).
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	public static Platform getPlatform(String name) {
		return new Platform(name);
	}
}
