/*
 * Stand-in for the umeng push SDK, which no registry serves: the calls the app makes, as no-ops.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {
	private static final PushAgent instance = new PushAgent();

	public static PushAgent getInstance(Context context) {
		return instance;
	}

	public void onAppStart() {
	}
}
