/*
 * Draws a bar chart of calorie records as a week, month or year view. A caller passes a type
 * string and the records through one of the initMySportView overloads. Each overload stores them,
 * finds the largest calorie value, and invalidates the view. onDraw reads those fields, scales
 * each bar against that maximum, and places it in a slot chosen by weekday, day of month or month.
 * A baseline and bottom labels are drawn with mPaint, and the bars use a bitmap drawable. The
 * "month" type also parses the year and month fields, so they must hold integer strings before it
 * draws.
 */
package com.zalvavex.spinning.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zalvavex.spinning.R;
import com.zalvavex.spinning.bean.History_InSide;
import com.zalvavex.spinning.unit.CalenderUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 控件 MySportTopView
 */
public class MySportTopView extends View {
	private Paint mPaint;
	private Paint imagePaint;
	private Context mContext;
	private Resources resources;
	/**
	 * Label drawn at the bottom-left in the month and year views. Only the three- and
	 * four-argument overloads set it.
	 */
	private String content;
	private String TAG = "MySportTopView";
	private String type;
	private int widthAll;
	private int heightAll;
	private ArrayList<History_InSide> arrayList = new ArrayList<History_InSide>();
	/**
	 * Largest calorie value among the records, or -1 for an empty list. getValue treats any value
	 * of zero or less as "do not scale".
	 */
	private int maxValue;
	private String month;
	private String year;

	public MySportTopView(Context context) {
		this(context, null);
	}

	/**
	 * onDraw and the month-name lookup rely on the paints and resources set up in this
	 * constructor, which the other two call.
	 */
	public MySportTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		resources = mContext.getResources();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		// mPaint draws the baseline and all text, and imagePaint draws the bar bitmaps.
		mPaint.setColor(resources.getColor(R.color.sport_white));

		imagePaint = new Paint();
		imagePaint.setAntiAlias(true);
		imagePaint.setColor(Color.YELLOW);
		imagePaint.setStyle(Paint.Style.FILL);
		imagePaint.setDither(true);
		imagePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public MySportTopView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	/**
	 * Leaves content, year and month as they were, so a "month" chart still needs them from an
	 * earlier call.
	 */
	public void initMySportView(String type,
			ArrayList<History_InSide> arrayList) {
		this.type = type;
		this.arrayList = arrayList;
		getMaxArrayList();
		invalidate();
	}

	public void initMySportView(String type,
			ArrayList<History_InSide> arrayList, String date) {
		this.type = type;
		this.arrayList = arrayList;
		this.content = date;
		getMaxArrayList();
		invalidate();
	}

	public void initMySportView(String type,
			ArrayList<History_InSide> arrayList, String year,
			String month) {
		this.type = type;
		this.arrayList = arrayList;
		this.year = year;
		this.month = month;
		// The same month string is parsed again in onDraw to count the days. A value outside 1 to
		// 12 yields "*" as the label prefix.
		this.content = getMonthName(Integer.parseInt(month))
				+ resources.getString(R.string.month);
		getMaxArrayList();
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// The size is read on every draw. The baseline sits 30 px above the bottom, and labels sit
		// at heightAll - 3, below it.
		widthAll = this.getMeasuredWidth();
		heightAll = this.getMeasuredHeight();
		mPaint.setTextSize(30);
		canvas.drawLine(0, heightAll - 30, widthAll, heightAll - 30, mPaint);
		mPaint.setTextSize(25);

		String zero = resources.getString(R.string.sport_zero);

		// An empty or unrecognised type draws only the baseline.
		if (!TextUtils.isEmpty(type)) {
			int barSpacing;
			int bitmapStart_week;
			switch (type) {
			case "week":
				Log.i(TAG, "week");
				barSpacing = 60;// 条形图间距
				Drawable history_bg_week = resources
						.getDrawable(R.drawable.histort_history);
				Bitmap history_bg_bit_week = ((BitmapDrawable) history_bg_week)
						.getBitmap();
				// Centres seven 60 px slots on the view. For a width of 720, start = 360 - 210 =
				// 150, so slot j begins at 150 + 60j and the last begins at 510.
				bitmapStart_week = widthAll / 2 - (int) (3.5 * barSpacing);
				Rect[] srcWeek = new Rect[7];
				// Each record goes into the slot whose j + 1 equals CalenderUtil.dayForWeek of its
				// date. Any other value draws nothing, and records sharing a slot overdraw each
				// other.
				for (int i = 0; i < arrayList.size(); i++) {
					int week = CalenderUtil
							.dayForWeek(arrayList.get(i).getDate());
					for (int j = 0; j < 7; j++) {
						if (j + 1 == week) {

							// Example: heightAll 200, maxValue 500, calorie 250. getValue gives
							// 165 * 250 / 500 = 82, so top = 200 - 82 + 35 = 153 and the bar runs
							// from 153 down to its bottom at 165.
							int top = heightAll
									- getValue(arrayList.get(i).getCalorie())
									+ 35;
							// Both clamps cap top at heightAll - 45, so every bar is at least 10
							// px tall. A zero-calorie bar (top 235 in the example) becomes 155.
							if (top > heightAll) {
								top = heightAll - 45;
							}
							int left = j * barSpacing + bitmapStart_week;
							if (top > (heightAll - 45)) {
								top = (heightAll - 45);
							}
							// The bar is 0.8 of the bitmap's width, and its bottom is heightAll -
							// 35.
							srcWeek[j] = new Rect(
									left,
									top,
									(int) (j * barSpacing + bitmapStart_week + history_bg_bit_week
											.getWidth() * 0.8),
									(heightAll - 35));
							canvas.drawBitmap(history_bg_bit_week, null,
									srcWeek[j], imagePaint);
						}
					}
				}

				// Calendar numbers Sunday as 1, while the labels run Monday to Sunday. The slot
				// matching today shows the "today" string in place of its weekday name.
				int dayOfWeek = getWeekday();
				Log.i(TAG, "dayOfWeek=" + dayOfWeek);
				String today = resources.getString(R.string.today);
				// Centre of the first bar. Each label is centred on it by subtracting half its
				// measured width, then shifted 60 px per slot to match barSpacing.
				float firstPosition_week = (float) (bitmapStart_week + (history_bg_bit_week
						.getWidth() * 0.8) / 2.0);
				String monday = resources.getString(R.string.monday);
				if (dayOfWeek != 2) {

					canvas.drawText(monday, firstPosition_week
							- mPaint.measureText(monday) / 2, heightAll - 3,
							mPaint);
				} else {
					canvas.drawText(today,
							firstPosition_week - mPaint
									.measureText(today) / 2, heightAll - 3, mPaint);
				}
				String tuesday = resources.getString(R.string.tuesday);
				if (dayOfWeek != 3) {
					canvas.drawText(tuesday,
							firstPosition_week - mPaint.measureText(tuesday)
							/ 2 + 60, heightAll - 3, mPaint);
				} else {

					canvas.drawText(today, firstPosition_week - mPaint
							.measureText(today) / 2 + 60, heightAll - 3, mPaint);
				}
				String wednesday = resources.getString(R.string.wednesday);
				if (dayOfWeek != 4) {

					canvas.drawText(wednesday,
							firstPosition_week - mPaint
									.measureText(wednesday) / 2 + 2 * 60,
									heightAll - 3, mPaint);
				} else {

					canvas.drawText(today, firstPosition_week - mPaint
							.measureText(today) / 2 + 2 * 60, heightAll - 3,
							mPaint);
				}
				String thursday = resources.getString(R.string.thursday);
				if (dayOfWeek != 5) {
					canvas.drawText(thursday,
							firstPosition_week - mPaint.measureText(thursday)
							/ 2 + 3 * 60, heightAll - 3, mPaint);
				} else {
					canvas.drawText(today, firstPosition_week - mPaint
							.measureText(today) / 2 + 3 * 60, heightAll - 3,
							mPaint);
				}
				String friday = resources.getString(R.string.friday);
				if (dayOfWeek != 6) {
					canvas.drawText(friday,
							firstPosition_week - mPaint.measureText(friday)
							/ 2 + 4 * 60, heightAll - 3, mPaint);
				} else {
					canvas.drawText(today, firstPosition_week - mPaint
							.measureText(today) / 2 + 4 * 60, heightAll - 3,
							mPaint);
				}
				String saturday = resources.getString(R.string.saturday);
				if (dayOfWeek != 7) {
					canvas.drawText(saturday,
							firstPosition_week - mPaint.measureText(saturday)
							/ 2 + 5 * 60, heightAll - 3, mPaint);
				} else {
					canvas.drawText(today, firstPosition_week - mPaint
							.measureText(today)
							/ 2
							+ 5 * barSpacing, heightAll - 3, mPaint);
				}
				String sunday = resources.getString(R.string.sunday);
				if (dayOfWeek != 1) {
					canvas.drawText(sunday,
							firstPosition_week - mPaint.measureText(sunday)
							/ 2 + 6 * 60, heightAll - 3, mPaint);
				} else {
					canvas.drawText(today, firstPosition_week - mPaint
							.measureText(today)
							/ 2
							+ 6 * barSpacing, heightAll - 3, mPaint);
				}
				// Right-aligned just above the baseline, since heightAll - 33 is 3 px over the
				// line at heightAll - 30.
				canvas.drawText(zero,
						widthAll - mPaint.measureText(zero), heightAll - 33,
						mPaint);
				break;

			case "month":
				barSpacing = 20;// 条形图间距
				Drawable history_bg_month = resources
						.getDrawable(R.drawable.histort_history);
				Bitmap history_bg_bit_month = ((BitmapDrawable) history_bg_month)
						.getBitmap();

				int days = getMonthDays(Integer.parseInt(year),
						Integer.parseInt(month));
				// Integer division centres the days. For 31 days, 31 / 2 * 20 = 300, so a width of
				// 720 gives a start of 60.
				bitmapStart_week = widthAll / 2 - days / 2 * barSpacing;
				Rect[] srcMonth = new Rect[days];
				for (int i = 0; i < arrayList.size(); i++) {
					// The date must have a third '-'-separated field, which is parsed as the day.
					// Day d goes into slot j = d - 1.
					int dayOfMonth = Integer
							.parseInt(arrayList.get(i).getDate().split("-")[2]);
					for (int j = 0; j < days; j++) {
						if (j + 1 == dayOfMonth) {

							int top = heightAll
									- getValue(arrayList.get(i).getCalorie())
									+ 35;
							if (top > heightAll) {
								top = heightAll - 45;
							}
							int left = j * barSpacing + bitmapStart_week;
							if (top > (heightAll - 45)) {
								top = (heightAll - 45);
							}
							// Month bars are 0.4 of the bitmap's width so that up to 31 fit at 20
							// px spacing.
							srcMonth[j] = new Rect(
									left,
									top,
									(int) (j * barSpacing + bitmapStart_week + history_bg_bit_month
											.getWidth() * 0.4),
											(heightAll - 35));
							canvas.drawBitmap(history_bg_bit_month, null,
									srcMonth[j], imagePaint);
						}
					}
				}

				float firstPosition_month = (float) (bitmapStart_week + (history_bg_bit_month
						.getWidth() * 0.4) / 2.0);
				if (!TextUtils.isEmpty(content)) {
					canvas.drawText(content, 0, heightAll - 3, mPaint);
				}

				// Fixed tick labels are offset from the first bar's centre. Offsets 100, 240 and
				// 380 equal (day - 1) * 20 for days 6, 13 and 20.
				String three_month = "6";
				canvas.drawText(
						three_month,
						firstPosition_month - +mPaint.measureText(three_month)
						/ 2 + 100, heightAll - 3, mPaint);
				String six_month = "13";
				canvas.drawText(six_month, firstPosition_month
						- mPaint.measureText(six_month) / 2 + 240,
						heightAll - 3, mPaint);
				String nine_month = "20";
				canvas.drawText(nine_month, firstPosition_month
						- mPaint.measureText(nine_month) / 2 + 380,
						heightAll - 3, mPaint);
				String eleven_month = "27";
				canvas.drawText(eleven_month, firstPosition_month
						- mPaint.measureText(eleven_month) / 2 + 540,
						heightAll - 3, mPaint);
				canvas.drawText(zero,
						widthAll - mPaint.measureText(zero),
						heightAll - 33, mPaint);
				break;
			case "year":

				barSpacing = 40;// 条形图间距
				Drawable history_bg_year = resources
						.getDrawable(R.drawable.histort_history);
				Bitmap history_bg_bit_year = ((BitmapDrawable) history_bg_year)
						.getBitmap();
				// Month m's bar starts at widthAll / 2 - 240 + 40m. Month 1 is at centre - 200 and
				// month 12 at centre + 240.
				int bitmapStart_year = widthAll / 2 - 240;
				Rect[] srcYear = new Rect[12];
				for (int i = 0; i < arrayList.size(); i++) {
					// The second '-'-separated field of the date selects the month slot.
					int month = Integer
							.parseInt(arrayList.get(i).getDate().split("-")[1]);
					for (int j = 0; j < 12; j++) {
						if (j + 1 == month) {

							int top = heightAll
									- getValue(arrayList.get(i).getCalorie())
									+ 35;
							if (top > heightAll) {
								top = heightAll - 45;
							}
							int left = (j + 1) * barSpacing + bitmapStart_year;
							if (top > (heightAll - 45)) {
								top = (heightAll - 45);
							}
							srcYear[j] = new Rect(
									left,
									top,
									(int) ((j + 1) * barSpacing
											+ bitmapStart_year + history_bg_bit_year
											.getWidth() * 0.6), (heightAll - 35));
							canvas.drawBitmap(history_bg_bit_year, null,
									srcYear[j], imagePaint);
						}
					}
				}
				if (!TextUtils.isEmpty(content)) {
					// Unlike the month view, this text sits at heightAll rather than heightAll -
					// 3.
					canvas.drawText(content, 0, heightAll, mPaint);
				}
				// Labels are centred at widthAll / 2 - 120, 0, +120 and +240, each plus the bar
				// width. That is the right edge of the bars for months 3, 6, 9 and 12.
				String three_year = resources.getString(R.string.sport_three);
				canvas.drawText(
						three_year,
						widthAll / 2
						+ ((int) (history_bg_bit_year.getWidth() * 0.6))
						- 120 - mPaint.measureText(three_year) / 2,
						heightAll - 3, mPaint);
				String six_year = resources.getString(R.string.sport_six);
				canvas.drawText(
						six_year,
						widthAll / 2
						+ ((int) (history_bg_bit_year.getWidth() * 0.6))
						- mPaint.measureText(six_year) / 2,
						heightAll - 3, mPaint);
				String nine_year = resources.getString(R.string.sport_nine);
				canvas.drawText(
						nine_year,
						widthAll / 2
						+ ((int) (history_bg_bit_year.getWidth() * 0.6))
						+ 120 - mPaint.measureText(nine_year)
						/ 2, heightAll - 3, mPaint);
				String elevenyear = resources.getString(R.string.sport_eleven);
				canvas.drawText(
						elevenyear,
						widthAll / 2
						+ ((int) (history_bg_bit_year.getWidth() * 0.6))
						+ 240 - mPaint.measureText(elevenyear)
						/ 2, heightAll - 3, mPaint);
				canvas.drawText(zero,
						widthAll - mPaint.measureText(zero),
						heightAll - 33, mPaint);
				break;
			default:
				break;
			}
			super.onDraw(canvas);
		}
	}

	/**
	 * Every calorie string must parse as an int, otherwise NumberFormatException propagates out of
	 * the initMySportView call.
	 */
	private void getMaxArrayList() {
		int max = -1;
		for (int i = 0; i < arrayList.size(); i++) {
			int current = Integer.parseInt(arrayList.get(i).getCalorie());
			if (max < current) {
				max = current;
			}
		}
		this.maxValue = max;
	}

	private int getValue(String calorie) {
		int currentNum = Integer.parseInt(calorie);
		// 所有记录都为 0 时不按比例计算
		if (maxValue <= 0) {
			return 0;
		}
		// Heights scale to the space above the bar bottom (heightAll - 35), so the largest record
		// reaches the full height and smaller ones scale proportionally.
		int currentHeight = (heightAll - 35) * currentNum / maxValue;
		return currentHeight;
	}

	/**
	 * Gregorian leap rule: 2024 and 2000 give 29, and 1900 gives 28. Any month outside 1 to 12
	 * returns -1.
	 */
	public int getMonthDays(int year, int month) {
		int days = -1;

		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			days = 31;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			days = 30;
			break;
		case 2:
			if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
				days = 29;
			} else {
				days = 28;
			}
			break;
		}

		return days;
	}

	private int getWeekday() {
		// Uses the default time zone and locale.
		Calendar calendar = Calendar.getInstance();
		Date currentDate = new Date(System.currentTimeMillis());
		calendar.setTime(currentDate);
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		// 周日为1 周一为2 ，周二为3。。以此类推
		return day;
	}

	public String getMonthName(int month) {
		// Returned unchanged for months outside 1 to 12.
		String content = "*";
		switch (month) {
		case 1:
			content = resources.getString(R.string.monday);
			break;
		case 2:
			content = resources.getString(R.string.tuesday);
			break;
		case 3:
			content = resources.getString(R.string.wednesday);
			break;
		case 4:
			content = resources.getString(R.string.thursday);
			break;
		case 5:
			content = resources.getString(R.string.friday);
			break;
		case 6:
			content = resources.getString(R.string.saturday);
			break;
		case 7:
			content = resources.getString(R.string.seven);
			break;
		case 8:
			content = resources.getString(R.string.eight);
			break;
		case 9:
			content = resources.getString(R.string.night);
			break;
		case 10:
			content = resources.getString(R.string.ten);
			break;
		case 11:
			content = resources.getString(R.string.eleven);
			break;
		case 12:
			content = resources.getString(R.string.twleven);
			break;
		default:
			break;
		}
		return content;
	}
}
