/*
 * Holds one ranking entry as strings: avatar, nickname, calorie and distance totals, the current
 * rank and the previous rank. Accessors are plain, with no parsing.
 */
package com.zalvavex.spinning.bean;

/**
 * 排行榜列表的一项
 */
public class MyRankListBean {
	private String userImg;
	private String nickName;
	private String calorie;
	private String distance;
	private String userRank;
	/**
	 * The previous rank. Nothing here compares it with userRank.
	 */
	private String lastUserRank;

	public String getUserImg() {
		return userImg;
	}

	public void setUserImg(String userImg) {
		this.userImg = userImg;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getCalorie() {
		return calorie;
	}

	public void setCalorie(String calorie) {
		this.calorie = calorie;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getUserRank() {
		return userRank;
	}

	public void setUserRank(String userRank) {
		this.userRank = userRank;
	}

	public String getLastUserRank() {
		return lastUserRank;
	}

	public void setLastUserRank(String lastUserRank) {
		this.lastUserRank = lastUserRank;
	}
}
