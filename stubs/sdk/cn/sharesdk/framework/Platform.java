/*
 * Stand-in for ShareSDK's Platform (a sign-in service). authorize() answers on a worker thread, as the real SDK does:
 * onComplete with the account that the system property "sharesdk.<name>" names as "userId,userName,gender,iconUrl"
 * (gender "m", "f" or empty for none), or onCancel when the property is not set.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
	private static final int ACTION_AUTHORIZING = 1;

	private final String name;
	private PlatformActionListener listener;
	private PlatformDb db;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void showUser(String account) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void authorize() {
		new Thread() {
			@Override
			public void run() {
				String account = System.getProperty("sharesdk." + name);
				if (account == null) {
					listener.onCancel(Platform.this, ACTION_AUTHORIZING);
				} else {
					db = new PlatformDb(account.split(",", 4));
					listener.onComplete(Platform.this, ACTION_AUTHORIZING, new HashMap<String, Object>());
				}
			}
		}.start();
	}
}
