/*
 * Shows a date-only dialog. Builder collects a fragment manager, a listener, an initial date and a
 * latest selectable date, and build() copies them into a new untitled DialogFragment whose show()
 * uses that manager. onCreateView inflates the layout, wires both buttons to onClick and seeds the
 * DatePicker. OK turns the picker's year, month and day into a Date at local midnight, passes it
 * to onDateTimeSet and dismisses. Cancel and the back key both reach onCancel, which calls
 * onDateTimeCancel.
 */
package com.zalvavex.spinning.view.DatePicker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.zalvavex.spinning.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 选日期的对话框：一个 DatePicker 加确定、取消。用 Builder 设好再 show()。
 */
public class SlideDateTimePicker extends DialogFragment implements View.OnClickListener {
	/**
	 * Tag under which show() adds the fragment to the stored manager.
	 */
	private static final String TAG = "SlideDateTimePicker";

	/**
	 * Set only by Builder.build(); read again in show(), onCreateView and the click and cancel
	 * callbacks.
	 */
	private FragmentManager mFragmentManager;
	private SlideDateTimeListener mListener;
	private Date mInitialDate;
	private Date mMaxDate;
	private DatePicker mDatePicker;

	public static class Builder {
		private FragmentManager fragmentManager;
		private SlideDateTimeListener listener;
		private Date initialDate;
		private Date maxDate;

		public Builder(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public Builder setListener(SlideDateTimeListener listener) {
			this.listener = listener;
			return this;
		}

		/** 打开时显示的日期 */
		public Builder setInitialDate(Date initialDate) {
			this.initialDate = initialDate;
			return this;
		}

		/** 只选日期，没有时间，这个设置用不到 */
		public Builder setIs24HourTime(boolean is24HourTime) {
			// Takes the flag and keeps nothing, returning the builder so calls still chain.
			return this;
		}

		/** 能选的最晚日期 */
		public Builder setMaxDate(Date maxDate) {
			this.maxDate = maxDate;
			return this;
		}

		public SlideDateTimePicker build() {
			SlideDateTimePicker picker = new SlideDateTimePicker();
			picker.mFragmentManager = fragmentManager;
			picker.mListener = listener;
			picker.mInitialDate = initialDate;
			picker.mMaxDate = maxDate;
			// Theme 0 keeps the default dialog theme; the style only drops the title bar.
			picker.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			return picker;
		}
	}

	public void show() {
		show(mFragmentManager, TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.slide_date_time_picker, container, false);
		mDatePicker = (DatePicker) view.findViewById(R.id.datePicker);
		view.findViewById(R.id.okButton).setOnClickListener(this);
		view.findViewById(R.id.cancelButton).setOnClickListener(this);
		// 先设最晚日期，再设初始日期
		mDatePicker.setMaxDate(mMaxDate.getTime());
		// Calendar uses the default time zone, so updateDate gets the local year, zero-based month
		// and day of the initial date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(mInitialDate);
		mDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okButton:
			// Clearing focus makes the picker commit a value still being edited in one of its
			// fields before the year, month and day are read.
			mDatePicker.clearFocus();
			// Only a date is given, so the time is 00:00:00.000 local; a picker on 15 March
			// reports month 2, which the constructor also reads as March.
			Date date = new GregorianCalendar(mDatePicker.getYear(), mDatePicker.getMonth(),
					mDatePicker.getDayOfMonth()).getTime();
			mListener.onDateTimeSet(date);
			// dismiss does not run onCancel, so an OK press never also reports a cancellation.
			dismiss();
			break;
		case R.id.cancelButton:
			// 和返回键一样走 onCancel
			getDialog().cancel();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Reached from both the Cancel button and the back key.
		super.onCancel(dialog);
		mListener.onDateTimeCancel();
	}
}
