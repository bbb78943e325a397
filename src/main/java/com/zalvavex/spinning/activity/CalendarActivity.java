/*
 * Shows a month-calendar pager of three reused CalendarCard views, with a year strip and a month
 * strip above it, for the year, month and day taken from the launching intent. onCreate derives a
 * window of pages around start page 498, from January three years back to December two years
 * ahead. onPageSelected pushes the pager back at either edge and works out the swipe direction
 * before telling the card at page modulo 3 to slide. The cards report back through clickDate,
 * which records the tapped day, and changeDate, which moves both strips to the shown month. The
 * bottom button returns the tapped day to the caller as "diaryDate".
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.adapter.CalendarViewAdapter;
import com.zalvavex.spinning.adapter.ViewPagerAdapter;
import com.zalvavex.spinning.bean.CustomDate;
import com.zalvavex.spinning.bean.YearMounthDay;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.ScaleAlphaPageTransformer;
import com.zalvavex.spinning.unit.ToastUtil;
import com.zalvavex.spinning.view.CalendarCard;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarActivity extends Activity implements CalendarCard.OnCellClickListener, View.OnClickListener {
	private String TAG = "CalendarActivity";
	private ViewPagerAdapter viewPagerAdapte_day;// 日历ViewPager
	private ViewPagerAdapter viewPagerAdapte_year;// 日历ViewPager
	private ViewPager viewpager_month;// 日历月份栏
	private RelativeLayout vp_month;// 日历月份栏父布局
	private ViewPager viewpager_year;// 日历年份栏
	private RelativeLayout vp_year;// 日历年份栏父布局
	private ArrayList viewList_year = new ArrayList(); // 年份栏数据
	private ArrayList viewList_day = new ArrayList(); // 月份栏数据
	private Calendar calendar = Calendar.getInstance();
	private int month;
	private int year;
	private int yearOld;
	private int yearFeature;
	private int day;

	private int acceptedPage = 0;
	private int yearSelectMin; // yearSelectMin~yearSelectMax为相应的选择月份栏的月份（通过此值与数组下标进行对应）
	private int yearSelectMax;
	private int selected;
	/**
	 * Start page of the main calendar pager, far from page 0 so there is room to swipe back; 498 %
	 * 3 == 0, so it is drawn by card 0. measureDirection overwrites it with each accepted page,
	 * and the month strip's page maths reads it.
	 */
	private int mCurrentIndex = 498;

	/**
	 * The only three month cards; the pager reuses them, and updateCalendarView treats page p as
	 * drawn by card p % 3.
	 */
	private CalendarCard[] views = new CalendarCard[3];
	private CalendarViewAdapter<CalendarCard> adapter;
	private CalendarCard[] mShowViews;

	/**
	 * Set by measureDirection and read once by updateCalendarView, which resets it to NO_SILDE.
	 */
	private SildeDirection mDirection = SildeDirection.NO_SILDE;
	/**
	 * Tapped day joined as year-month-day without zero padding; it stays null until a cell is
	 * clicked and is what the bottom button returns.
	 */
	private String diaryDate;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Year, month and day each fall back to today's value when the intent lacks them.
		year = getIntent().getIntExtra("year", calendar.get(Calendar.YEAR));
		// One-based month, as MyReportSport sends it and the page range below counts it; the
		// month strip's pages are zero-based.
		month = getIntent().getIntExtra("month", calendar.get(Calendar.MONTH) + 1);
		day = getIntent().getIntExtra("day", calendar.get(Calendar.DATE));
		ymdList = (ArrayList<YearMounthDay>) getIntent().getSerializableExtra(
				"ymdList");
		// The year strip covers year - 3 to year + 2, six years in all.
		yearOld = year - 3;
		yearFeature = year + 2; // 设置年份范围
		// Bounds of the main pager. With month 5: yearSelectMin = 498 - (3*12 + 5) = 457 and
		// yearSelectMax = 498 + (2*12 + 7) = 529, so pages 458 to 529 are accepted, January of
		// yearOld through December of yearFeature, 72 months.
		yearSelectMin = mCurrentIndex
				- ((year - yearOld) * 12 + (month - 0));
		yearSelectMax = mCurrentIndex
				+ (((yearFeature) - year) * 12 + (12 - month));
		Log.i(TAG, yearSelectMin + "," + yearSelectMax);
		// Must come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sport_calendar);

		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		// Both strips read year, month, yearOld and yearFeature, so they are built only after
		// those are set above.
		initScrollViewYear();
		initScrollViewMonth();

		mViewPager = (ViewPager) findViewById(R.id.vp_calendar);
		views[0] = new CalendarCard(this, this);
		views[1] = new CalendarCard(this, this);
		views[2] = new CalendarCard(this, this);
		// Page mCurrentIndex shows card 0: it starts at the month given, as the month strip does.
		views[0].setNewDate(year, month - 1, day);
		adapter = new CalendarViewAdapter<CalendarCard>(views);
		setViewPager();
		ImageView buttom_back = (ImageView) findViewById(R.id.buttom_back);
		buttom_back.setOnClickListener(this);

		// Marks the days from the intent's ymdList on the card shown first.
		mShowViews = adapter.getAllItems();
		mShowViews[0].updateDoint(ymdList);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
	}

	public void onResume() {
		super.onResume();
		// Umeng analytics session start, paired with the call in onPause.
		MobclickAgent.onResume(this);    
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * False only while the handler below is resetting the cards.
	 */
	private Boolean ischangeing = true;
	/**
	 * Handles a message by resetting the cards around the year in arg1 and month in arg2, using
	 * day 1.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Log.i(TAG, "handler");
			ischangeing = false;
			resetViewPager(msg.arg1, msg.arg2, 1);
			ischangeing = true;
		};
	};

	

	

	/**
	 * Puts three consecutive months on the cards: card 1 gets month, cards 0 and 2 the months
	 * before and after it; invalidate then redraws the pager.
	 */
	public void resetViewPager(int year, int month, int day) {

		CalendarCard[] calendarCard = adapter.getAllItems();
		calendarCard[0].setNewDate(year, month - 1, day);
		calendarCard[1].setNewDate(year, month, day);
		calendarCard[2].setNewDate(year, month + 1, day);
		mViewPager.invalidate();
	}

	private void setViewPager() {
		mViewPager.setAdapter(adapter);
		// Jumps straight to the start page without a scroll animation.
		mViewPager.setCurrentItem(mCurrentIndex, false);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Inside (yearSelectMin, yearSelectMax] the page is kept and its card slides; one
				// page past the maximum steps back, and landing on yearSelectMin steps forward
				// one, which pushes the pager back inside at either edge.
				if (position > yearSelectMin && position <= yearSelectMax) {
					acceptedPage = position;
					measureDirection(acceptedPage);
					updateCalendarView(acceptedPage);
				} else if (position > yearSelectMax) {
					mViewPager.setCurrentItem(position - 1, false);
				} else if (position == yearSelectMin) {
					mViewPager.setCurrentItem(position + 1, false);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	/**
	 * 计算方向
	 * 
	 * @param arg0
	 */
	private void measureDirection(int arg0) {

		// Equal indexes leave mDirection unchanged, normally NO_SILDE since updateCalendarView
		// resets it after each use.
		if (arg0 > mCurrentIndex) {
			mDirection = SildeDirection.RIGHT;

		} else if (arg0 < mCurrentIndex) {
			mDirection = SildeDirection.LEFT;
		}
		// Storing the page here makes it the base for the next comparison.
		mCurrentIndex = arg0;

	}

	/**
	 * 更新日历视图
	 * 
	 * @param position
	 */
	private void updateCalendarView(int position) {
		mShowViews = adapter.getAllItems();
		if (mDirection == SildeDirection.RIGHT) {
			// Page p is drawn by card p % 3: moving from 498 to 499 calls rightSlide on card 1,
			// moving to 497 calls leftSlide on card 2.
			mShowViews[position % mShowViews.length].rightSlide(ymdList);
		} else if (mDirection == SildeDirection.LEFT) {
			mShowViews[position % mShowViews.length].leftSlide(ymdList);
		}
		// Reset so a later call with no direction set slides no card.
		mDirection = SildeDirection.NO_SILDE;

	}

	enum SildeDirection {

		RIGHT, LEFT, NO_SILDE;

	}

	private ViewPager mViewPager;

	/*
	 * 年份处理块
	 */
	private void initScrollViewYear() {

		vp_year = (RelativeLayout) findViewById(R.id.vp_year);
		viewpager_year = (ViewPager) findViewById(R.id.viewpager_year);
		viewPagerAdapte_year = new ViewPagerAdapter(viewList_year);
		viewpager_year.setAdapter(viewPagerAdapte_year);
		RefreshCanendarYear();

		// With six year pages, a limit of 5 keeps every page attached, so the transformer can
		// style all the years shown.
		viewpager_year.setOffscreenPageLimit(5);
		viewpager_year.setPageMargin(15);
		ScaleAlphaPageTransformer mScaleAlphaPageTransformer = new ScaleAlphaPageTransformer(
				getResources().getColor(R.color.sport_scroll_middle),
				getResources().getColor(R.color.black));
		mScaleAlphaPageTransformer.setType(true, true);
		viewpager_year.setPageTransformer(true, mScaleAlphaPageTransformer);
		// Page 3 is year itself, since yearOld is year - 3.
		viewpager_year.setCurrentItem(3, false);
		viewpager_year.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Only logs the chosen year and month page; the main calendar is not moved from
				// here.
				int yearCu = arg0 + yearOld;
				int monthCu = viewpager_month.getCurrentItem();
				Log.i(TAG, yearCu + "," + monthCu);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

				// Redraws the parent layout while pages move.
				if (vp_year != null) {
					vp_year.invalidate();
				}

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// Touches on the wider parent layout are handed to the pager, so swipes beside the narrow
		// pager also scroll the strip; the return value is the pager's own.
		vp_year.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				// viewpager 再分发
				return viewpager_year.dispatchTouchEvent(event);
			}
		});
	}

	private void RefreshCanendarYear() {
		calendar.set(year, month, day);
		viewList_year.clear();
		// Inclusive loop: yearOld to yearFeature gives six labelled pages, page index i - yearOld.
		for (int i = yearOld; i <= yearFeature; i++) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.sport_scrolltext, null);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(String.valueOf(i));
			viewList_year.add(view);
		}
		// Tells the adapter the list changed so the pager rebuilds its pages.
		viewPagerAdapte_year.notifyDataSetChanged();
	}

	/*
	 * 月份处理块
	 */
	private void initScrollViewMonth() {

		vp_month = (RelativeLayout) findViewById(R.id.vp_grraly_month);
		viewpager_month = (ViewPager) findViewById(R.id.viewpager_grraly_month);
		viewPagerAdapte_day = new ViewPagerAdapter(viewList_day);
		viewpager_month.setAdapter(viewPagerAdapte_day);
		RefreshCanendarMonth();

		viewpager_month.setOffscreenPageLimit(10);
		viewpager_month.setPageMargin(15);
		ScaleAlphaPageTransformer mScaleAlphaPageTransformer = new ScaleAlphaPageTransformer(
				getResources().getColor(R.color.sport_scroll_middle),
				getResources().getColor(R.color.black));
		mScaleAlphaPageTransformer.setType(true, true);
		viewpager_month.setPageTransformer(true, mScaleAlphaPageTransformer);
		// Month pages are zero-based, so one-based month 5 selects page 4.
		viewpager_month.setCurrentItem(month - 1, false);
		viewpager_month.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Maps the year strip's page plus this zero-based month page to a main-pager page,
				// counting 12 pages per year from mCurrentIndex; the result only goes to selected
				// and the log.
				int yearSeleted = viewpager_year.getCurrentItem() + yearOld;
				if (arg0 + 1 > month) {
					selected = mCurrentIndex + (yearSeleted - year) * 12
							+ (arg0 - month);
				} else {
					selected = mCurrentIndex - ((year - yearSeleted) * 12
							+ (month - arg0));
				}
				Log.i(TAG, "selectedt=" + selected);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

				if (vp_month != null) {
					vp_month.invalidate();
				}

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		vp_month.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				// viewpager 再分发
				return viewpager_month.dispatchTouchEvent(event);
			}
		});
	}

	private void RefreshCanendarMonth() {
		calendar.set(year, month, day);
		viewList_day.clear();
		// Labels 1 to 12 on pages 0 to 11.
		for (int i = 1; i < 13; i++) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.sport_scrolltext, null);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(String.valueOf(i));
			viewList_day.add(view);
		}
		viewPagerAdapte_day.notifyDataSetChanged();

	}

	@Override
	public void clickDate(CustomDate date) {
		diaryDate = date.year + "-" + date.month + "-" + date.day;
		Log.i(TAG, "clickDate" + diaryDate);
	}

	@Override
	public void changeDate(CustomDate date) {
		Log.i(TAG, "调用日历控件" + date.year + "," + date.month + "," + date.day);
		// The strips follow the card only for years the year strip shows; other years leave both
		// strips where they are. date.month is read as one-based, so it selects page date.month -
		// 1.
		if (date.year >= yearOld && date.year <= yearFeature) {
			viewpager_year.setCurrentItem(date.year - yearOld, false);
			viewpager_month.setCurrentItem(date.month - 1, false);
		}
	}

	/**
	 * Days to mark on the cards; onCreate replaces it with the intent's list, and queryUserInfo
	 * refills it from the server reply.
	 */
	private ArrayList<YearMounthDay> ymdList = new ArrayList<YearMounthDay>();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Returns the tapped day to the caller; diaryDate is null if no cell was tapped.
		case R.id.buttom_back:
			Intent intent = new Intent();
			Log.i(TAG, "diaryDate=" + diaryDate);
			intent.putExtra("diaryDate", diaryDate);
			setResult(RESULT_OK, intent);
			finish();
			break;
		// Finishing without setResult gives the caller RESULT_CANCELED.
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	private void queryUserInfo() {
		RequestParams params = new RequestParams();
		// Reads the saved token into the shared GVariable.msgToken before sending it; it is empty
		// when none is stored.
		GVariable.msgToken = PreferenceUtil.getString(this,
				"key_token", "");
		String requestId = HKApplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		params.put("platType", "A");
		params.put("platDesc", android.os.Build.MODEL);
		params.put("requestId", requestId);
		params.put("method", "detailRecord");
		Log.i(TAG, "GVariable.msgToken=" + GVariable.msgToken);
		params.put("msgToken", GVariable.msgToken);
		params.put("date", "2016-5-21");
		params.put("page", 1);

		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {

			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "getCalenderInfo/setRequestURI",
						requestURI.toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				ToastUtil.getShortToast(CalendarActivity.this,
						R.string.getno);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				// optString returns an empty string, not null, when error is missing, so only an
				// error text containing 500 is shown; otherwise the days in result are used.
				if (error != null && error.contains("500")) {

					ToastUtil.getShortToast(CalendarActivity.this, error);

				} else if (result != null) {
					JSONArray dayListJsonArr = result.optJSONArray("days");
					ymdList.clear();

					// Each entry is a year-month-day string split on '-' into three ints; a string
					// with fewer parts or with non-digits throws here.
					for (int i = 0; i < dayListJsonArr.length(); i++) {
						String[] dateParts = ((String) dayListJsonArr.opt(i))
								.split("-");
						YearMounthDay yMD = new YearMounthDay();
						yMD.setYear(Integer.parseInt(dateParts[0]));
						yMD.setMounth(Integer.parseInt(dateParts[1]));
						yMD.setDay(Integer.parseInt(dateParts[2]));
						ymdList.add(yMD);

					}
					Log.i("CalenderFragment", "更新");
					// The new marks go only to card 0, whatever page is shown.
					mShowViews = adapter.getAllItems();
					mShowViews[0].updateDoint(ymdList);
				}
			}

		});
	}
}
