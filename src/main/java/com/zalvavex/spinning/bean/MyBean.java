/*
 * Carries a user's profile and exercise totals as Serializable fields, so the object can be put in
 * an Intent or Bundle extra. Most fields are strings; two int counters hold new praise and new
 * followers. Accessors only get and set, and no value is parsed or checked here.
 */
package com.zalvavex.spinning.bean;

import java.io.Serializable;

/**
 * 我的信息
 */
public class MyBean implements Serializable {
	private String id;
	private String userImg;
	/**
	 * Follower total as text, while the new-follower count below is an int.
	 */
	private String followerCount;
	private String nickName;
	private String userRank;
	private String sex;
	private String userSignature;
	/**
	 * Time, distance and calorie totals as text, with no unit stored.
	 */
	private String time;
	private String distance;
	private String calorie;
	private String birthday;
	/**
	 * Kept separately from birthday; nothing here derives one from the other.
	 */
	private String age;
	/**
	 * Body measurements as text, with no unit stored here.
	 */
	private String height;
	private String waistline;
	private String hipline;
	private String weight;
	/**
	 * New praise and follower counts are ints, so they default to 0 when never set. The string
	 * fields default to null.
	 */
	private int newPraiseCount;
	private int newFollowerCount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserImg() {
		return userImg;
	}

	public void setUserImg(String userImg) {
		this.userImg = userImg;
	}

	public String getFollowerCount() {
		return followerCount;
	}

	public void setFollowerCount(String followerCount) {
		this.followerCount = followerCount;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUserRank() {
		return userRank;
	}

	public void setUserRank(String userRank) {
		this.userRank = userRank;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getUserSignature() {
		return userSignature;
	}

	public void setUserSignature(String userSignature) {
		this.userSignature = userSignature;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getCalorie() {
		return calorie;
	}

	public void setCalorie(String calorie) {
		this.calorie = calorie;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWaistline() {
		return waistline;
	}

	public void setWaistline(String waistline) {
		this.waistline = waistline;
	}

	public String getHipline() {
		return hipline;
	}

	public void setHipline(String hipline) {
		this.hipline = hipline;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public int getNewPraiseCount() {
		return newPraiseCount;
	}

	public void setNewPraiseCount(int newPraiseCount) {
		this.newPraiseCount = newPraiseCount;
	}

	public int getNewFollowerCount() {
		return newFollowerCount;
	}

	public void setNewFollowerCount(int newFollowerCount) {
		this.newFollowerCount = newFollowerCount;
	}
}
