/*
 * Draws one month as 42 cells with Sunday first; fillDate puts day d at the 1st's weekday offset
 * plus d - 1. The displayed month and the selected date are static, so they are shared by all
 * cards. The constructor resets them to today's month with no selection, and leftSlide and
 * rightSlide step the shared month, refill this card, redraw it and report changeDate. A touch
 * that moves less than the slop maps to a cell and reports clickDate. Days passed to updateDoint
 * get a dot. Cell sizes stay 0 until onSizeChanged runs.
 */
package com.zalvavex.spinning.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalvavex.spinning.R;
import com.zalvavex.spinning.bean.CustomDate;
import com.zalvavex.spinning.bean.YearMounthDay;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 月历卡片：6 行 7 列（周日在第一列），有运动记录的日子下面画圆点，点中的日子画实心圆。
 * 日历页的几张卡片共用当前显示的月份，左右滑动都从最后显示的月份移一个月。
 */
public class CalendarCard extends View {
	private static final int TOTAL_COL = 7;
	private static final int TOTAL_ROW = 6;

	// 几张卡片共用：当前显示的年月（月从 1 开始）和点中的日期
	private static int showYear;
	private static int showMonth;
	/**
	 * Static, so the selection appears on whichever card draws that month; null means nothing is
	 * selected.
	 */
	private static CustomDate clickDate;

	private OnCellClickListener mCellClickListener;
	/**
	 * Days to mark; isDoint compares their year, month and day against this card's month.
	 */
	private ArrayList<YearMounthDay> ymdList;
	// 本卡片画的年月，以及每个格子的日子（0 为空格）
	private int year;
	private int month;
	/**
	 * Index is row * 7 + col.
	 */
	private int[] days = new int[TOTAL_ROW * TOTAL_COL];

	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int textColor;
	private int dointColor;
	private String todayText;
	private float mCellWidth;
	private float mCellHeight;
	/**
	 * Touch slop in pixels; any move smaller than this on both axes counts as a tap.
	 */
	private int touchSlop;
	private float mDownX;
	private float mDownY;

	public interface OnCellClickListener {
		/** 点击某一天，month 从 1 开始 */
		void clickDate(CustomDate date);

		/** 滑到新的月份，传这个月的 1 号 */
		void changeDate(CustomDate date);
	}

	public CalendarCard(Context context, OnCellClickListener listener) {
		super(context);
		mCellClickListener = listener;
		textColor = getResources().getColor(R.color.diary_text);
		dointColor = getResources().getColor(R.color.sport_doint);
		todayText = getResources().getString(R.string.today);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mCirclePaint.setStyle(Paint.Style.FILL);
		// 新建卡片即新开的日历页，从当前月份开始，没有点中的日期
		Calendar calendar = Calendar.getInstance();
		// This resets the shared month for every card, so building a card moves all later fillDate
		// calls back to today's month.
		showYear = calendar.get(Calendar.YEAR);
		showMonth = calendar.get(Calendar.MONTH) + 1;
		clickDate = null;
		fillDate();
	}

	/** 按共用的年月排出本卡片的格子 */
	private void fillDate() {
		year = showYear;
		month = showMonth;
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, 1);
		// Column of the 1st, 0 for Sunday: if the 1st is a Wednesday, first is 3 and day 31 lands
		// at index 33.
		int first = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int monthDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Cleared first so that a shorter month does not keep the previous month's trailing days.
		for (int i = 0; i < days.length; i++) {
			days[i] = 0;
		}
		for (int d = 1; d <= monthDays; d++) {
			days[first + d - 1] = d;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mCellWidth = w / (float) TOTAL_COL;
		mCellHeight = h / (float) TOTAL_ROW;
		// Text size is a third of the smaller cell side.
		mTextPaint.setTextSize(Math.min(mCellWidth, mCellHeight) / 3);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Calendar now = Calendar.getInstance();
		// The today label replaces the number only when this card shows the current month.
		boolean thisMonth = now.get(Calendar.YEAR) == year
				&& now.get(Calendar.MONTH) + 1 == month;
		// The selection circle's diameter is 80% of the smaller cell side.
		float radius = Math.min(mCellWidth, mCellHeight) / 2 * 0.8f;
		for (int i = 0; i < days.length; i++) {
			int day = days[i];
			if (day == 0) {
				continue;
			}
			float cx = (i % TOTAL_COL + 0.5f) * mCellWidth;
			float cy = (i / TOTAL_COL + 0.5f) * mCellHeight;
			boolean clicked = clickDate != null && clickDate.year == year
					&& clickDate.month == month && clickDate.day == day;
			if (clicked) {
				mCirclePaint.setColor(dointColor);
				canvas.drawCircle(cx, cy, radius, mCirclePaint);
			}
			mTextPaint.setColor(clicked ? Color.WHITE : textColor);
			String text = thisMonth && now.get(Calendar.DATE) == day ? todayText : String.valueOf(day);
			// The baseline is shifted by half of ascent plus descent, so the text is centred
			// vertically on cy.
			canvas.drawText(text, cx, cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
			if (isDoint(day)) {
				mCirclePaint.setColor(clicked ? Color.WHITE : dointColor);
				// The dot sits below the number, 0.6 of the radius down, and is drawn white on a
				// selected day.
				canvas.drawCircle(cx, cy + radius * 0.6f, radius / 8, mCirclePaint);
			}
		}
	}

	/** 这一天是否有运动记录 */
	private boolean isDoint(int day) {
		if (ymdList == null) {
			return false;
		}
		for (YearMounthDay ymd : ymdList) {
			// A linear scan for each drawn day; getMounth must be 1-based to match month.
			if (ymd.getYear() == year && ymd.getMounth() == month && ymd.getDay() == day) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// 移动距离小才算点击，滑动交给 ViewPager
			if (Math.abs(event.getX() - mDownX) < touchSlop
					&& Math.abs(event.getY() - mDownY) < touchSlop) {
				// Uses the cell under the down point; a tap on an empty cell or past the grid's
				// right or bottom edge is ignored.
				int col = (int) (mDownX / mCellWidth);
				int row = (int) (mDownY / mCellHeight);
				if (col < TOTAL_COL && row < TOTAL_ROW && days[row * TOTAL_COL + col] != 0) {
					clickDate = new CustomDate(year, month, days[row * TOTAL_COL + col]);
					invalidate();
					mCellClickListener.clickDate(clickDate);
				}
			}
			break;
		default:
			break;
		}
		// Always true, so this view keeps receiving the rest of the gesture; a parent ViewPager
		// can still intercept a swipe.
		return true;
	}

	/** 标出有运动记录的日子，list 可为 null */
	public void updateDoint(ArrayList<YearMounthDay> list) {
		ymdList = list;
		invalidate();
	}

	/** 下一个月 */
	public void rightSlide(ArrayList<YearMounthDay> list) {
		// Wraps from December to January of the next year.
		if (showMonth == 12) {
			showMonth = 1;
			showYear++;
		} else {
			showMonth++;
		}
		changeMonth(list);
	}

	/** 上一个月 */
	public void leftSlide(ArrayList<YearMounthDay> list) {
		if (showMonth == 1) {
			showMonth = 12;
			showYear--;
		} else {
			showMonth--;
		}
		changeMonth(list);
	}

	private void changeMonth(ArrayList<YearMounthDay> list) {
		// The marks are replaced before redrawing, so passing null clears them.
		ymdList = list;
		fillDate();
		invalidate();
		// The listener receives day 1 of the new month.
		mCellClickListener.changeDate(new CustomDate(year, month, 1));
	}

	/**
	 * 直接显示某个月，m 同 Calendar.MONTH 从 0 开始，-1、12 会滚到相邻年份；d 不影响月历
	 */
	public void setNewDate(int y, int m, int d) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// Calendar normalizes the month: 12 becomes January of y+1 and -1 becomes December of y-1;
		// unlike a slide, no changeDate fires and clickDate is kept.
		calendar.set(y, m, 1);
		showYear = calendar.get(Calendar.YEAR);
		showMonth = calendar.get(Calendar.MONTH) + 1;
		fillDate();
		invalidate();
	}
}
