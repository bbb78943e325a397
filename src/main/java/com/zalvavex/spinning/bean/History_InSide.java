/*
 * Holds one day's exercise record as strings: calorie, date, distance, and the highest and lowest
 * heartbeat. Plain accessors set and read them with no parsing or checks.
 */
package com.zalvavex.spinning.bean;

/**
 * 某一天的运动记录
 */
public class History_InSide {
	/**
	 * All values are kept as text; callers convert them when they need numbers.
	 */
	private String calorie;
	private String date;
	private String distance;
	private String maxHeartbeat;
	private String minHeartbeat;

	public String getCalorie() {
		return calorie;
	}

	public void setCalorie(String calorie) {
		this.calorie = calorie;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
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
}
