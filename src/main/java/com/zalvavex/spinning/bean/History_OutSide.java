/*
 * Plain bean holding four average figures as strings, with no parsing, validation or units applied
 * by the getters and setters.
 */
package com.zalvavex.spinning.bean;

public class History_OutSide {
	private String avgCalorie;//平均卡路里
	private String avgDistance;//平均距离
	private String avgSpeed;//平均速度
	private String avgHeartbeat;//平均心率

	public String getAvgCalorie() {
		return avgCalorie;
	}

	public void setAvgCalorie(String avgCalorie) {
		this.avgCalorie = avgCalorie;
	}

	public String getAvgDistance() {
		return avgDistance;
	}

	public void setAvgDistance(String avgDistance) {
		this.avgDistance = avgDistance;
	}

	public String getAvgSpeed() {
		return avgSpeed;
	}

	public void setAvgSpeed(String avgSpeed) {
		this.avgSpeed = avgSpeed;
	}

	public String getAvgHeartbeat() {
		return avgHeartbeat;
	}

	public void setAvgHeartbeat(String avgHeartbeat) {
		this.avgHeartbeat = avgHeartbeat;
	}
}
