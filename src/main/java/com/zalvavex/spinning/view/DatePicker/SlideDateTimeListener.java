package com.zalvavex.spinning.view.DatePicker;

import java.util.Date;

/**
 * 日期选择的回调
 */
public interface SlideDateTimeListener {
	/** 点了确定，date 为选中那天的 0 点 */
	void onDateTimeSet(Date date);

	/** 取消了选择 */
	void onDateTimeCancel();
}
