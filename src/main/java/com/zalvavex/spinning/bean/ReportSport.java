/*
 * Holds one daily report as strings: the day's calorie, distance, time and heartbeat range, plus
 * an article's title, title image and address.
 */
package com.zalvavex.spinning.bean;

/**
 * 日报：当天运动数据和健康文章
 */
public class ReportSport {
	private String calorie;
	private String distance;
	/**
	 * Exercise time as text, with no unit stored here.
	 */
	private String time;
	private String maxHeartbeat;
	private String minHeartbeat;
	private String title;
	private String titleImg;
	/**
	 * Article address as text; it is not checked here.
	 */
	private String url;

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

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getMaxHeartbeat() {
		return maxHeartbeat;
	}

	public void setMaxHeartbeat(String maxHeartbeat) {
		this.maxHeartbeat = maxHeartbeat;
	}

	public String getMinHeartbeat() {
		return minHeartbeat;
	}

	public void setMinHeartbeat(String minHeartbeat) {
		this.minHeartbeat = minHeartbeat;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleImg() {
		return titleImg;
	}

	public void setTitleImg(String titleImg) {
		this.titleImg = titleImg;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
