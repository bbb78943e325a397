/*
 * A plain mutable holder of a calendar date, with public fields and no range checks.
 */
package com.zalvavex.spinning.bean;

/**
 * 日历控件的日期，month 从 1 开始（5 即五月）
 */
public class CustomDate {
	public int year;
	public int month;
	public int day;

	public CustomDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}
}
