/*
 * A plain year, month and day holder whose int fields stay 0 until they are set.
 */
package com.zalvavex.spinning.bean;

import java.io.Serializable;

/**
 * 有运动记录的一天，mounth 从 1 开始；以 "ymdList" 在页面间传递，所以要能序列化
 */
public class YearMounthDay implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
	private int year;
	private int mounth;
	private int day;

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMounth() {
		return mounth;
	}

	public void setMounth(int mounth) {
		this.mounth = mounth;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}
}
