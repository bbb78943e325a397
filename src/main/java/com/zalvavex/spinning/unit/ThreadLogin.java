/*
 * Holds user fields from a third-party login as plain strings, set and read through accessors with
 * no checks or defaults, so each field stays null until its setter is called.
 */
package com.zalvavex.spinning.unit;

/**
 * 第三方登录得到的用户信息
 */
public class ThreadLogin {
	private String id;
	private String name;
	private String avter;
	private String sex;
	private String platformName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvter() {
		return avter;
	}

	public void setAvter(String avter) {
		this.avter = avter;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getPlatformName() {
		return platformName;
	}

	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}
}
