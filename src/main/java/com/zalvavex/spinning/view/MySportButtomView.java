/*
 * Draws a heart-rate history chart around a horizontal line near the middle of the view. For each
 * History_InSide entry it draws an upward bar scaled from its max heartbeat and a downward bar
 * scaled from its min heartbeat, placed in a weekday, month or day-of-month slot chosen by type.
 * One initMySportView overload must be called before the chart shows anything: it sets type, list
 * and caption, recomputes maxValue through getMaxArrayList, then invalidates so onDraw repaints.
 * onDraw sets heightHelf, which getValue reads to turn heartbeat values into pixel heights.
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
import android.view.View;

import com.zalvavex.spinning.R;
import com.zalvavex.spinning.bean.History_InSide;
import com.zalvavex.spinning.unit.CalenderUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MySportButtomView extends View {

	private String TAG = "MySportButtomView";
	/**
	 * Starts empty, so the draw loops run zero times until an initMySportView call replaces the
	 * list.
	 */
	private ArrayList<History_InSide> arrayList = new ArrayList<History_InSide>();
	private Context mContext;
	private Paint mPaint, imagePaint;
	/**
	 * Largest max heartbeat in arrayList, or -1 when the list is empty; getValue divides by it.
	 */
	private int maxValue;
	/**
	 * Half the measured height, reset on every onDraw before any bar is sized; upward bars end at
	 * heightHelf - 35 and downward bars start at heightHelf.
	 */
	private int heightHelf;
	private Resources resources;
	/**
	 * Chooses the layout in onDraw: "week", "year" or "month"; any other value draws only the
	 * horizontal line.
	 */
	private String type;
	private int width;
	/**
	 * Caption text; when it is null or empty, onDraw draws nothing at all.
	 */
	private String content;
	/**
	 * Year and month are parsed only by the month layout and are set only by the four-argument
	 * overload.
	 */
	private String year;
	private String month;

	public MySportButtomView(Context context) {
		this(context, null);
	}

	/**
	 * This constructor, which the other two call, sets mContext, resources and both paints, which
	 * onDraw and getMonthName use.
	 */
	public MySportButtomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		resources = mContext.getResources();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(resources.getColor(R.color.sport_white));

		imagePaint = new Paint();
		imagePaint.setAntiAlias(true);
		imagePaint.setColor(Color.YELLOW);
		imagePaint.setStyle(Paint.Style.FILL);

		imagePaint.setDither(true);// 获取跟清晰的图像采样
		imagePaint.setStrokeCap(Paint.Cap.ROUND);// 圆弧
	}

	public MySportButtomView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);

	}

	/**
	 * Leaves content as an earlier call set it, so if no caption was ever set the view stays
	 * blank.
	 */
	public void initMySportView(String type,
			ArrayList<History_InSide> arrayList) {// 设置ArrayLIst
		this.type = type;
		this.arrayList = arrayList;
		getMaxArrayList();
		invalidate();
	}

	public void initMySportView(String type,
			ArrayList<History_InSide> arrayList, String content) {// 设置ArrayLIst
		this.type = type;
		this.arrayList = arrayList;
		this.content = content;
		getMaxArrayList();
		invalidate();
	}

	public void initMySportView(String type,
			ArrayList<History_InSide> arrayList, String year, String month) {// 设置ArrayLIst
																				// 年
																				// 月
		this.type = type;
		this.arrayList = arrayList;
		this.year = year;// 年
		this.month = month;// 月
		// Caption is the month's resource name plus a suffix; month must parse as an integer or
		// NumberFormatException is thrown, and values outside 1 to 12 give "*".
		this.content = getMonthName(Integer.parseInt(month))
				+ resources.getString(R.string.month);
		// The maximum must be recomputed before invalidate so the next onDraw scales bars against
		// the new list.
		getMaxArrayList();
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		if (!TextUtils.isEmpty(content)) {
			// Size is read on each draw so layout changes are picked up; heightHelf must be set
			// here before getValue runs below.
			width = getMeasuredWidth();
			heightHelf = getMeasuredHeight() / 2;
			// 一条直线
			canvas.drawLine(0, heightHelf - 30, width, heightHelf - 30, mPaint);
			// Text size is set before any measureText call, because every label position below
			// depends on the measured width.
			mPaint.setTextSize(25);
			String str = resources.getString(R.string.sport_zero);

			int weekBarSpacing = 60;
			switch (type) {
			case "week":
				Drawable history_bg = resources
						.getDrawable(R.drawable.histort_history);
				// The cast needs the drawable to be a BitmapDrawable; any other drawable type
				// throws ClassCastException.
				Bitmap history_bg_bit = ((BitmapDrawable) history_bg)
						.getBitmap();

				// 7 格
				int bitmapStart = width / 2 - (int) (weekBarSpacing * 3.5);
				Rect[] pLines = new Rect[7];
				for (int i = 0; i < arrayList.size(); i++) {
					// A dayForWeek result of k lands in slot k - 1, and the labels below name slot
					// 0 Monday through slot 6 Sunday.
					int weekDay = CalenderUtil.dayForWeek(arrayList.get(i).getDate());
					// The inner loop only finds the matching slot, so each entry draws at most one
					// bar; entries with a zero value are skipped, and Integer.valueOf throws on
					// non-numeric text.
					for (int j = 0; j < 7; j++) {
						String maxHeartbeat = arrayList.get(i)
								.getMaxHeartbeat();
						if (j + 1 == weekDay
								&& Integer.valueOf(maxHeartbeat) != 0) {
							// Top of the bar; for example heightHelf 200, maxValue 180 and
							// heartbeat 90 give getValue 165 * 90 / 180 = 82, so the top is at
							// 118.
							int heightMax = heightHelf
									- getValue(maxHeartbeat);

							// Clamping the top to heightHelf - 45 keeps every drawn bar at least
							// 10 px tall above its bottom at heightHelf - 35.
							if (heightMax > heightHelf - 45) {
								heightMax = heightHelf - 45;
							}

							// The bitmap is stretched into a rectangle 0.8 of its own width wide.
							pLines[j] = new Rect(bitmapStart + j * weekBarSpacing,
									heightMax, (int) (bitmapStart + j * weekBarSpacing
											+ history_bg_bit.getWidth() * 0.8),
									heightHelf - 35);
							canvas.drawBitmap(history_bg_bit, null,
									pLines[j], imagePaint);
						}
					}
				}

				Rect[] eLines = new Rect[7];
				for (int i = 0; i < arrayList.size(); i++) {
					int weekDay = CalenderUtil.dayForWeek(arrayList.get(i).getDate());
					for (int j = 0; j < 7; j++) {
						String mminHeartbeat = arrayList.get(i)
								.getMinHeartbeat();
						if (j + 1 == weekDay
								&& Integer.valueOf(mminHeartbeat) != 0) {
							// The downward bar runs from heightHelf to heightHelf + value - 35,
							// and it is still scaled against maxValue, the largest max heartbeat.
							int heightMin = heightHelf
									+ getValue(mminHeartbeat) - 35;

							// Forcing the bottom to at least heightHelf * 11 / 10 gives a minimum
							// height of one tenth of heightHelf, e.g. 20 px when heightHelf is
							// 200.
							if (heightMin <= heightHelf * 11 / 10) {
								heightMin = heightHelf * 11 / 10;
							}

							eLines[j] = new Rect(bitmapStart + j * weekBarSpacing,
									heightHelf, (int) (bitmapStart + j * weekBarSpacing
											+ history_bg_bit.getWidth() * 0.8),
									heightMin);

							canvas.drawBitmap(history_bg_bit, null,
									eLines[j], imagePaint);

						}
					}
				}

				// Calendar.DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so 2 matches slot 0
				// and 1 matches slot 6; that slot shows the today label.
				int weeNum = getWeekday();
				String today = resources.getString(R.string.today);

				// Labels are centered on the middle of each bar: slot start plus half of the
				// 0.8-scaled bitmap width.
				double week_length = history_bg_bit.getWidth() * 0.8 / 2;
				float firstPosition = (float) (bitmapStart + week_length);
				// 周一到周日

				String monday = resources.getString(R.string.monday);
				if (weeNum != 2) {

					// Labels sit at heightHelf - 3, between the line at heightHelf - 30 and the
					// downward bars.
					canvas.drawText(monday,
							firstPosition - mPaint.measureText(monday) / 2,
							heightHelf - 3, mPaint);
				} else {
					canvas.drawText(today,
							firstPosition - mPaint.measureText(today) / 2,
							heightHelf - 3, mPaint);
				}

				String tuesday = resources.getString(R.string.tuesday);
				if (weeNum != 3) {
					canvas.drawText(tuesday, firstPosition
							- mPaint.measureText(tuesday) / 2 + weekBarSpacing,
							heightHelf - 3, mPaint);

				} else {

					canvas.drawText(today, firstPosition
							- mPaint.measureText(today) / 2 + weekBarSpacing,
							heightHelf - 3, mPaint);
				}

				String wednesday = resources.getString(R.string.wednesday);
				if (weeNum != 4) {
					canvas.drawText(wednesday, firstPosition
							- (mPaint.measureText(wednesday) / 2) + 2 * weekBarSpacing,
							heightHelf - 3, mPaint);

				} else {

					canvas.drawText(today, firstPosition
							- (mPaint.measureText(today) / 2) + 2 * weekBarSpacing,
							heightHelf - 3, mPaint);
				}

				String thursday = resources.getString(R.string.thursday);
				if (weeNum != 5) {
					canvas.drawText(thursday, firstPosition
							- (mPaint.measureText(thursday) / 2) + 3 * weekBarSpacing,
							heightHelf - 3, mPaint);
				} else {

					canvas.drawText(today, firstPosition
							- (mPaint.measureText(today) / 2) + 3 * weekBarSpacing,
							heightHelf - 3, mPaint);
				}

				String friday = resources.getString(R.string.friday);
				if (weeNum != 6) {
					canvas.drawText(friday, firstPosition
							- (mPaint.measureText(friday) / 2) + 4 * weekBarSpacing,
							heightHelf - 3, mPaint);
				} else {

					canvas.drawText(today, firstPosition
							- (mPaint.measureText(today) / 2) + 4 * weekBarSpacing,
							heightHelf - 3, mPaint);
				}

				String saturday = resources.getString(R.string.saturday);
				if (weeNum != 7) {
					canvas.drawText(saturday, firstPosition
							- (mPaint.measureText(monday) / 2) + 5 * weekBarSpacing,
							heightHelf - 3, mPaint);
				} else {

					canvas.drawText(today, firstPosition
							- (mPaint.measureText(today) / 2) + 5 * weekBarSpacing,
							heightHelf - 3, mPaint);
				}

				String sunday = resources.getString(R.string.sunday);
				if (weeNum != 1) {
					canvas.drawText(sunday, firstPosition
							- (mPaint.measureText(monday) / 2) + 6 * weekBarSpacing,
							heightHelf - 3, mPaint);
				} else {

					canvas.drawText(today, firstPosition
							- (mPaint.measureText(today) / 2) + 6 * weekBarSpacing,
							heightHelf - 3, mPaint);

				}
				// Right-aligns this string so it ends at the view's right edge, 3 px above the
				// horizontal line.
				canvas.drawText(str, width - mPaint.measureText(str), heightHelf - 3 - 30, mPaint);
				break;
			case "year":
				// The year layout has twelve month slots 40 px apart.
				int monthBarSpacing = 40;
				Drawable history_yearBg = resources
						.getDrawable(R.drawable.histort_history);
				Bitmap history_yearbit = ((BitmapDrawable) history_yearBg)
						.getBitmap();

				// Slot j sits at yearStart + (j + 1) * 40, e.g. width 720 gives yearStart 120,
				// January at 160 and December at 600.
				int yearStart = width / 2 - monthBarSpacing * 6;
				Rect[] mhLines = new Rect[12];
				for (int i = 0; i < arrayList.size(); i++) {
					// The month is the second "-" separated field of the date, so a field of 03
					// lands in slot 2; a date with fewer fields throws
					// ArrayIndexOutOfBoundsException.
					int monthMax = Integer.parseInt(arrayList.get(i).getDate().split("-")[1]);
					for (int j = 0; j < 12; j++) {
						String mmaxHeart = arrayList.get(i).getMaxHeartbeat();
						if (j + 1 == monthMax
								&& Integer.valueOf(mmaxHeart) != 0) {
							int MaxHelfY = heightHelf - getValue(mmaxHeart);

							// Skips bars whose scaled height is zero, which happens when maxValue
							// is below 1 or when integer division truncates a small value to 0.
							if (MaxHelfY != heightHelf) {
								if (MaxHelfY > heightHelf - 45) {
									MaxHelfY = heightHelf - 45;
								}

								mhLines[j] = new Rect(yearStart + (j + 1)
										* monthBarSpacing, MaxHelfY, (int) (yearStart
										+ (j + 1) * monthBarSpacing + history_yearbit
										.getWidth() * 0.6), heightHelf - 35);
								canvas.drawBitmap(history_yearbit, null,
										mhLines[j], imagePaint);
							}

						}
					}
				}

				Rect[] meLines = new Rect[12];
				for (int i = 0; i < arrayList.size(); i++) {
					int minMonth = Integer.parseInt(arrayList.get(i).getDate().split("-")[1]);
					for (int j = 0; j < 12; j++) {
						String mminHeartbeat = arrayList.get(i)
								.getMinHeartbeat();
						if (j + 1 == minMonth
								&& Integer.valueOf(mminHeartbeat) != 0) {

							int yearminbeat = heightHelf
									+ getValue(mminHeartbeat) - 35;
							// Equal to heightHelf only when getValue returns exactly 35, and such
							// an entry is skipped.
							if (yearminbeat != heightHelf) {

								if (yearminbeat <= heightHelf * 11 / 10) {
									yearminbeat = heightHelf * 11 / 10;
								}

								meLines[j] = new Rect(yearStart + (j + 1)
										* monthBarSpacing, heightHelf, (int) (yearStart
										+ (j + 1) * monthBarSpacing + history_yearbit
										.getWidth() * 0.6), yearminbeat);

								canvas.drawBitmap(history_yearbit, null,
										meLines[j], imagePaint);
							}

						}
					}
				}

				// The caption is drawn at the left edge with its baseline on heightHelf.
				canvas.drawText(content, 0, heightHelf, mPaint);

				String three_year = resources.getString(R.string.sport_three);
				// Offsets of -120, 0, 120 and 240 from width / 2 plus one bar width put these four
				// labels at the right edges of slots 2, 5, 8 and 11, since yearStart is width / 2
				// - 240.
				canvas.drawText(three_year, width / 2
						+ (int) (history_yearbit.getWidth() * 0.6) - 120
						- mPaint.measureText(three_year) / 2, heightHelf - 3,
						mPaint);

				String six_year = resources.getString(R.string.sport_six);
				canvas.drawText(six_year, width / 2
						+ (int) (history_yearbit.getWidth() * 0.6)
						- mPaint.measureText(six_year) / 2, heightHelf - 3,
						mPaint);

				String nine_year = resources.getString(R.string.sport_nine);
				canvas.drawText(nine_year, width / 2
						+ (int) (history_yearbit.getWidth() * 0.6) + 120
						- mPaint.measureText(nine_year) / 2, heightHelf - 3,
						mPaint);

				String elevenyear = resources.getString(R.string.sport_eleven);
				canvas.drawText(elevenyear, width / 2
						+ (int) (history_yearbit.getWidth() * 0.6) + 240
						- mPaint.measureText(elevenyear) / 2, heightHelf - 3,
						mPaint);

				canvas.drawText(str, width - mPaint.measureText(str), heightHelf
						- 3 - 30, mPaint);

				break;
			case "month":
				// The month layout gives each day a 20-px slot.
				int dayBarSpacing = 20;
				Drawable month_type = resources
						.getDrawable(R.drawable.histort_history);
				Bitmap historyBitmap = ((BitmapDrawable) month_type)
						.getBitmap();

				// Both fields must have been set by the four-argument overload; parseInt of null
				// or non-numeric text throws NumberFormatException.
				int maxDays = getMonthDays(Integer.parseInt(year),
						Integer.parseInt(this.month));
				// Centering uses integer division, so for 31 days and width 720 the start is 360 -
				// 15 * 20 = 60 and day 31 sits at 660.
				int monthStart = width / 2 - maxDays / 2 * dayBarSpacing;
				// month must be 1 to 12, because getMonthDays would return -1 and a negative array
				// size throws.
				Rect[] pmLines = new Rect[maxDays];
				for (int i = 0; i < arrayList.size(); i++) {
					// The day is the third "-" separated field; days beyond maxDays match no slot
					// and draw nothing.
					int monthMax = Integer.parseInt(arrayList.get(i).getDate().split("-")[2]);
					for (int j = 0; j < maxDays; j++) {
						String mmaxHeart = arrayList.get(i).getMaxHeartbeat();
						if (j + 1 == monthMax
								&& Integer.valueOf(mmaxHeart) != 0) {
							int MaxHelfY = heightHelf - getValue(mmaxHeart);

							if (MaxHelfY > heightHelf - 45) {
								MaxHelfY = heightHelf - 45;
							}
							pmLines[j] = new Rect(monthStart + j * dayBarSpacing,
									MaxHelfY, (int) (monthStart + j * dayBarSpacing
											+ historyBitmap.getWidth() * 0.4),
									heightHelf - 35);

							canvas.drawBitmap(historyBitmap, null, pmLines[j],
									imagePaint);
						}

					}
				}

				Rect[] emLines = new Rect[maxDays];
				for (int i = 0; i < arrayList.size(); i++) {
					int minMonth = Integer.parseInt(arrayList.get(i).getDate().split("-")[2]);
					for (int j = 0; j < maxDays; j++) {
						String mminHeartbeat = arrayList.get(i)
								.getMinHeartbeat();
						if (j + 1 == minMonth
								&& Integer.valueOf(mminHeartbeat) != 0) {

							int monthInt = heightHelf
									+ getValue(mminHeartbeat) - 35;

							if (monthInt <= heightHelf * 11 / 10) {
								monthInt = heightHelf * 11 / 10;
							}

							emLines[j] = new Rect(monthStart + j * dayBarSpacing,
									heightHelf, (int) (monthStart + j * dayBarSpacing
											+ historyBitmap.getWidth() * 0.4),
									monthInt);
							canvas.drawBitmap(historyBitmap, null, emLines[j],
									imagePaint);
						}

					}
				}

				// Center of the first day's bar, using half of the 0.4-scaled bitmap width; the
				// tick labels below are offset from it by whole slots.
				double month_length = historyBitmap.getWidth() * 0.4 / 2;
				float monthPosition = (float) (monthStart + month_length);
				canvas.drawText(content, 0, heightHelf - 3, mPaint);

				// The four labels are centered at 5, 12, 19 and 27 slot widths from the first
				// bar's center.
				String firstMonth = "6";
				canvas.drawText(firstMonth,
						monthPosition - mPaint.measureText(firstMonth) / 2
								+ 5 * dayBarSpacing, heightHelf - 3, mPaint);

				String secondMonth = "13";
				canvas.drawText(secondMonth,
						monthPosition - mPaint.measureText(secondMonth) / 2
								+ 12 * dayBarSpacing, heightHelf - 3, mPaint);

				String thridlyMonth = "20";
				canvas.drawText(thridlyMonth,
						monthPosition - mPaint.measureText(thridlyMonth) / 2
								+ 19 * dayBarSpacing, heightHelf - 3, mPaint);

				String fourthMonth = "27";
				canvas.drawText(fourthMonth,
						monthPosition - mPaint.measureText(fourthMonth) / 2
								+ 27 * dayBarSpacing, heightHelf - 3, mPaint);
				canvas.drawText(str, width - mPaint.measureText(str), heightHelf
						- 3 - 30, mPaint);
				break;
			default:
				break;
			}

		}

		super.onDraw(canvas);
	}

	/**
	 * Scans every entry's max heartbeat; the result stays -1 for an empty list, and non-numeric
	 * text throws NumberFormatException.
	 */
	private void getMaxArrayList() {
		int tempMax = -1;
		for (int i = 0; i < arrayList.size(); i++) {
			int maxi = Integer.parseInt(arrayList.get(i).getMaxHeartbeat());
			if (tempMax < maxi) {
				tempMax = maxi;
			}
		}

		maxValue = tempMax;
	}

	/**
	 * Maps a heartbeat to pixels as (heightHelf - 35) * value / maxValue, so the list's maximum
	 * reaches full height and integer division truncates the rest.
	 */
	private int getValue(String max) {

		int tempMax = Integer.parseInt(max);

		// Guards the division: an empty list (-1) or all-zero maxima (0) make every bar 0 px.
		if (maxValue < 1) {
			return 0;
		}

		return (heightHelf - 35) * tempMax / maxValue;
	}

	/**
	 * Scales against the largest min heartbeat in the list rather than maxValue, using the full
	 * heightHelf as the pixel range; it returns 0 when that minimum-based maximum is below 1.
	 */
	private int getValueMax(String max) {
		int tempMax = -1;
		for (int i = 0; i < arrayList.size(); i++) {
			int maxi = Integer.parseInt(arrayList.get(i).getMinHeartbeat());
			if (tempMax < maxi) {
				tempMax = maxi;
			}
		}

		int mMax = Integer.parseInt(max);

		if (tempMax < 1) {
			return 0;
		}

		return heightHelf * mMax / tempMax;

	}

	/**
	 * Returns the day count for a month numbered 1 to 12 using the Gregorian leap-year rule, or -1
	 * for any other month number.
	 */
	public int getMonthDays(int year, int month) {
		int days;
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
			// Because && binds tighter than ||, this reads as (divisible by 4 and not by 100) or
			// divisible by 400, so a year divisible by 100 but not 400 gets 28 days.
			if ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0)) {
				days = 29;
			} else
				days = 28;
			break;
		default:
			days = -1;
			break;
		}
		return days;
	}

	/**
	 * Returns today's Calendar.DAY_OF_WEEK in the default time zone, 1 for Sunday through 7 for
	 * Saturday.
	 */
	private int getWeekday() {
		Calendar calendar = Calendar.getInstance();
		Date date = new Date(System.currentTimeMillis());
		calendar.setTime(date);
		int week = calendar.get(Calendar.DAY_OF_WEEK);
		return week;
	}

	/**
	 * Maps 1 to 12 each to a string resource and any other number to "*"; the third
	 * initMySportView overload uses the result as the start of the caption.
	 */
	public String getMonthName(int month) {
		String monthString;
		switch (month) {
		case 1:
			monthString = resources.getString(R.string.monday);
			break;
		case 2:
			monthString = resources.getString(R.string.tuesday);
			break;
		case 3:
			monthString = resources.getString(R.string.wednesday);
			break;
		case 4:
			monthString = resources.getString(R.string.thursday);
			break;
		case 5:
			monthString = resources.getString(R.string.friday);
			break;
		case 6:
			monthString = resources.getString(R.string.saturday);
			break;
		case 7:
			monthString = resources.getString(R.string.seven);
			break;
		case 8:
			monthString = resources.getString(R.string.eight);
			break;
		case 9:
			monthString = resources.getString(R.string.night);
			break;
		case 10:
			monthString = resources.getString(R.string.ten);
			break;
		case 11:
			monthString = resources.getString(R.string.eleven);
			break;
		case 12:
			monthString = resources.getString(R.string.twleven);
			break;
		default:
			monthString = "*";
			break;
		}
		return monthString;
	}

}
