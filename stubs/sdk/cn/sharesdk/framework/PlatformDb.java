/*
 * Stand-in for ShareSDK's PlatformDb: the signed-in account of a Platform (see Platform).
 */
package cn.sharesdk.framework;

public class PlatformDb {
	private final String[] fields;

	PlatformDb(String[] fields) {
		this.fields = fields;
	}

	private String field(int i) {
		return i < fields.length ? fields[i] : "";
	}

	public String getUserId() {
		return field(0);
	}

	public String getUserName() {
		return field(1);
	}

	public String getUserGender() {
		return field(2).isEmpty() ? null : field(2); // none set: null, as the SDK gives
	}

	public String getUserIcon() {
		return field(3);
	}
}
