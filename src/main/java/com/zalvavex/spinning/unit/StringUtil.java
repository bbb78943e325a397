/*
 * Tests whether a string is a decimal int in range; null, spaces, decimals and overflow all give
 * false.
 */
package com.zalvavex.spinning.unit;

public class StringUtil {
	/** 能用 Integer.parseInt 解析时为 true */
	public static boolean isNumeric(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
