/*
 * Robolectric tests that drive the app's My section against the server that TestSupport starts.
 * Each test signs a rider in and seeds data through api calls: profile edits, rides posted with
 * record, and follows. It then opens the fragment or activity and reads its views back. The
 * helpers at the bottom join several fields into one pipe-separated string so that one assertion
 * checks them all, and they replace Canvas calls to count drawn bars or circle centres. The host
 * field ties myTab to returnTo and to the next(host) calls, so myTab must run before either of
 * them.
 */
package com.zalvavex.spinning;

import static com.zalvavex.spinning.TestSupport.api;
import static com.zalvavex.spinning.TestSupport.next;
import static com.zalvavex.spinning.TestSupport.open;
import static com.zalvavex.spinning.TestSupport.register;
import static com.zalvavex.spinning.TestSupport.settle;
import static com.zalvavex.spinning.TestSupport.signIn;
import static com.zalvavex.spinning.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.spinning.activity.CalendarActivity;
import com.zalvavex.spinning.activity.MyHealthyActivity;
import com.zalvavex.spinning.activity.MyInfomationActivity;
import com.zalvavex.spinning.activity.MyRankActivity;
import com.zalvavex.spinning.activity.MyReportSport;
import com.zalvavex.spinning.activity.WebActivity;
import com.zalvavex.spinning.adapter.CalendarViewAdapter;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.fragment.MainBottonMyFragmentNew;
import com.zalvavex.spinning.network.Urls;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

/** The My tab: profile header and totals, edit my information, health charts, ranking, daily report, calendar. */
@RunWith(RobolectricTestRunner.class)
public class MySectionTest {
	/**
	 * Application context used for preferences, string resources and the broadcast in the recreate
	 * test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Server root URL, set in setUp for each test; file URLs such as the avatar and article links
	 * are built on it.
	 */
	private String base;
	/**
	 * Activity that holds the My tab; it stays null until myTab runs, and returnTo and next(host)
	 * read it.
	 */
	private FragmentActivity host;

	@Before
	public void setUp() {
		// The server address property is read only after startServer has run.
		TestSupport.startServer();
		base = System.getProperty("spinning.server");
	}

	@Test
	public void myTabShowsProfileTotalsCountsAndBodyData() {
		// signIn returns the session token; the id read from preferences further down belongs to
		// this rider.
		String token = signIn("我的页");
		String avatar = base + "/files/health1.png";
		api("editUserInfo", "msgToken", token, "userImg", avatar, "userSignature", "天天骑", "age", "30", "height", "175",
				"waistline", "80", "hipline", "90", "weight", "70");
		PreferenceUtil.setString(app, "useriamge", avatar); // as the login leaves it
		// These two rides give the totals checked below: 20+10 = 30 min, 3000+2500 = 5500 m shown
		// as 5.5, and 100+50 = 150 kcal.
		ride(token, 100, 20, 3000, 120);
		ride(token, 50, 10, 2500, 130);
		// A second registered user follows the signed-in rider, which makes both the fans count
		// and the new follower count 1.
		api("addAttentionUser", "msgToken", register("x", "粉丝"), "id", PreferenceUtil.getString(app, "id", ""));

		View tab = myTab().getView();
		assertEquals("我的页", text(tab, R.id.my_info_name));
		// The rank is compared with the server's own userRank, so the check holds whatever place
		// the rider has.
		assertEquals(self(token).optString("userRank"), text(tab, R.id.my_info_rank));
		assertEquals("天天骑", text(tab, R.id.my_introduction));
		assertEquals("1", text(tab, R.id.my_info_fans));
		// No gender was sent to editUserInfo, yet the tab shows boy_icon here and marks
		// my_info_man as selected below.
		assertEquals(R.drawable.boy_icon, res(tab, R.id.my_sex));
		final ImageView background = (ImageView) tab.findViewById(R.id.my_photo_bg);
		// The avatar loads asynchronously, so waitFor polls until the background has a drawable;
		// by then the photo view is expected to have one too.
		waitFor(() -> background.getDrawable() != null);
		assertNotNull(((ImageView) tab.findViewById(R.id.my_photo)).getDrawable());
		// totals of the two rides, and the new praise and follower counts
		assertEquals("30", text(tab, R.id.my_one_time));
		assertEquals("5.5", text(tab, R.id.my_one_distance));
		assertEquals("150", text(tab, R.id.my_one_kcal));
		assertEquals("0", text(tab, R.id.newPraiseCount));
		assertEquals("1", text(tab, R.id.newFollowerCount));
		// body data on the other card, which the button flips to and back
		assertEquals("30|175|80|90|70", text(tab, R.id.my_two_age) + "|" + text(tab, R.id.my_two_height) + "|"
				+ text(tab, R.id.my_two_yw) + "|" + text(tab, R.id.my_two_tw) + "|" + text(tab, R.id.my_two_weight));
		assertEquals(R.drawable.my_info_gander_select, res(tab, R.id.my_info_man));
		ViewPager stack = (ViewPager) tab.findViewById(R.id.flippable_stack_view);
		// The card stack starts on page 1. One click flips it to 0 and the arrow becomes my_down;
		// a second click flips it back and restores my_up.
		assertEquals(1, stack.getCurrentItem());
		tab.findViewById(R.id.my_up_btn).performClick();
		assertEquals(0, stack.getCurrentItem());
		assertEquals(R.drawable.my_down, res(tab, R.id.my_up));
		tab.findViewById(R.id.my_up_btn).performClick();
		assertEquals(1, stack.getCurrentItem());
		assertEquals(R.drawable.my_up, res(tab, R.id.my_up));
	}

	@Test
	public void myTabRefreshedTwiceThenRecreated() {
		signIn("重建");
		api("addAttentionUser", "msgToken", register("x", "粉丝"), "id", PreferenceUtil.getString(app, "id", ""));
		// The activity is built here instead of through myTab, because the controller is needed to
		// recreate it later.
		ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
		MainBottonMyFragmentNew tab = new MainBottonMyFragmentNew();
		screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
		settle();
		tab.setUserVisibleHint(true); // shows the loading dialog
		tab.setUserVisibleHint(true); // before the first reply
		settle();
		// Two refreshes were requested before any reply, and the first dialog shown has still been
		// dismissed once the replies settle.
		assertTrue(shadowOf(ShadowDialog.getShownDialogs().get(0)).hasBeenDismissed());
		// A third refresh whose reply only arrives after the recreate below.
		tab.setUserVisibleHint(true);
		screen.recreate(); // the old tab and its pages are gone when that reply comes
		settle();
		// After recreate, the fragment manager holds a restored instance, so the old reference is
		// replaced by a fresh lookup.
		tab = (MainBottonMyFragmentNew) screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		tab.setUserVisibleHint(true); // reaches the restored pages; the old ones hear its MYDATA no more
		settle();
		assertEquals("1", text(tab.getView(), R.id.newFollowerCount));
		// No rides were posted for this rider, so the total distance reads 0.0.
		assertEquals("0.0", text(tab.getView(), R.id.my_one_distance));
		app.sendBroadcast(new Intent(GVariable.MINE_UPDATE_ACTION)); // nor the old tab this one
		// No assertion follows: this part passes if the broadcast and settle finish without an
		// exception.
		settle();
	}

	@Test
	public void editMyInformationStoresItAndTheTabShowsIt() throws Exception {
		// Reports external storage as mounted for the album and crop steps below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String token = signIn("改资料");
		String avatar = base + "/files/health1.png";
		api("editUserInfo", "msgToken", token, "userImg", avatar);
		PreferenceUtil.setString(app, "useriamge", avatar);
		View tab = myTab().getView();
		tab.findViewById(R.id.my_photo_outSide).performClick();
		// The info screen is the activity started from host by the photo click.
		final Activity info = next(host);
		assertEquals("改资料", text(info.getWindow().getDecorView(), R.id.my_info_name));

		input(info, R.id.my_info_fragment_my_nameAll, "新名字");
		input(info, R.id.my_info_fragment_my_infoAll, "爱骑车");
		// Choosing woman here produces gender 女 in the server record and girl_icon on the tab.
		info.findViewById(R.id.my_info_lin_woman).performClick();
		info.findViewById(R.id.my_info_fragment_my_ageAll).performClick();
		settle();
		DialogFragment picker = (DialogFragment) ((FragmentActivity) info).getSupportFragmentManager()
				.findFragmentByTag("SlideDateTimePicker");
		((DatePicker) picker.getDialog().findViewById(R.id.datePicker)).updateDate(1990, 4, 6);
		picker.getDialog().findViewById(R.id.okButton).performClick();
		// The expected age is the number of full years between that birthday and today.
		String age = String.valueOf(Period.between(LocalDate.of(1990, 5, 6), LocalDate.now()).getYears());
		assertEquals(age, text(info.getWindow().getDecorView(), R.id.my_info_age));
		choose(info, R.id.my_info_fragment_my_heightAll, 135); // 40 + 135 cm
		choose(info, R.id.my_info_fragment_my_waisitlineAll, 50); // 30 + 50 cm
		choose(info, R.id.my_info_fragment_my_hiplineAll, 65); // 30 + 65 cm
		choose(info, R.id.my_info_fragment_my_weightAll, 45); // 20 + 45 kg
		// a new avatar from the album, cropped
		info.findViewById(R.id.my_photo).performClick();
		info.findViewById(R.id.info_album).performClick();
		// The album intent is taken from the shadow and answered by hand with the URI of the
		// generated PNG.
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		final Activity cut = next(info);
		cut.findViewById(R.id.cut_pic_right).performClick();
		waitFor(() -> cut.isFinishing());
		// Robolectric does not pass results between activities, so the crop screen's result code
		// and intent are handed to the info screen here.
		shadowOf(info).receiveResult(cut.getIntent(), shadowOf(cut).getResultCode(), shadowOf(cut).getResultIntent());
		info.findViewById(R.id.complement).performClick();
		waitFor(() -> info.isFinishing()); // after the upload and editUserInfo
		returnTo(info, "爱骑车");

		JSONObject me = self(token);
		String uploaded = me.optString("userImg");
		// The uploaded avatar must be a new file on the test server; the URL is the failure
		// message.
		assertTrue(uploaded, uploaded.startsWith(base + "/files/f"));
		// Field order is nickname|signature|gender|birthday|age|height|waist|hip|weight; 175, 80,
		// 95 and 65 come from the list positions chosen above.
		assertEquals("新名字|爱骑车|女|1990-05-06|" + age + "|175|80|95|65", me.optString("nickName") + "|"
				+ me.optString("userSignature") + "|" + me.optString("gender") + "|" + me.optString("birthday") + "|"
				+ me.optString("age") + "|" + me.optString("height") + "|" + me.optString("waistline") + "|"
				+ me.optString("hipline") + "|" + me.optString("weight"));
		// The tab view from before is reused; returnTo has already waited for it to reload.
		assertEquals("新名字", text(tab, R.id.my_info_name));
		assertEquals(R.drawable.girl_icon, res(tab, R.id.my_sex));
		assertEquals("175", text(tab, R.id.my_two_height));
		assertEquals(R.drawable.my_info_gander_select, res(tab, R.id.my_info_woman));

		// saved again without a new avatar or birthday: the server keeps both
		tab.findViewById(R.id.my_photo_outSideother).performClick();
		final Activity again = next(host);
		input(again, R.id.my_info_fragment_my_infoAll, "还在骑");
		again.findViewById(R.id.complement).performClick();
		waitFor(() -> again.isFinishing());
		returnTo(again, "还在骑");
		me = self(token);
		// This save sent no new avatar or birthday, yet the record keeps the earlier birthday and
		// uploaded URL.
		assertEquals("还在骑|1990-05-06|" + uploaded,
				me.optString("userSignature") + "|" + me.optString("birthday") + "|" + me.optString("userImg"));

		// a new avatar whose upload is answered by an error page: the spinner closes with the toast
		tab.findViewById(R.id.my_photo_outSideother).performClick();
		final Activity third = next(host);
		third.findViewById(R.id.my_photo).performClick();
		third.findViewById(R.id.info_album).performClick();
		pick = shadowOf(third).getNextStartedActivityForResult().intent;
		shadowOf(third).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		final Activity cutAgain = next(third);
		cutAgain.findViewById(R.id.cut_pic_right).performClick();
		waitFor(() -> cutAgain.isFinishing());
		shadowOf(third).receiveResult(cutAgain.getIntent(), shadowOf(cutAgain).getResultCode(),
				shadowOf(cutAgain).getResultIntent());
		// Urls.upload is a static field. It is pointed at a path that returns an error page and
		// restored in finally, so later tests see the real address even if the click throws.
		String upload = Urls.upload;
		Urls.upload = base + "/files/none";
		try {
			third.findViewById(R.id.complement).performClick();
			settle();
		} finally {
			Urls.upload = upload;
		}
		// The progress dialog must close and the updatedefauilt toast must show.
		assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
		assertEquals(app.getString(R.string.updatedefauilt), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void healthChartsAreDrawnFromTheSavedRides() {
		String token = signIn("健康");
		// These rides give the averages checked below.
		ride(token, 300, 30, 5000, 120);
		ride(token, 100, 20, 3000, 140);
		Activity health = open(new Intent(app, MyHealthyActivity.class));
		View screen = health.getWindow().getDecorView();
		assertEquals(app.getString(R.string.sport_week), text(screen, R.id.my_health_valuebefore));
		// averages per ride: 200 kcal, 4 km, 8 km in 50 min, 130 bpm
		assertEquals("200|4.00|9.60|130", averages(screen));
		View top = screen.findViewById(R.id.healthy_myview_top);
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(1, bars(top)); // both rides are today's
		// The year chart also draws one bar, because both rides fall in the same month.
		screen.findViewById(R.id.chart_year_rb).performClick();
		settle();
		assertEquals(app.getString(R.string.sport_year), text(screen, R.id.my_health_valuebefore));
		assertEquals("200|4.00|9.60|130", averages(screen));
		assertEquals(1, bars(top));

		// a rider without rides: no charts, averages 0
		signIn("没骑过");
		screen = open(new Intent(app, MyHealthyActivity.class)).getWindow().getDecorView();
		// With no data the chart is hidden with INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.healthy_myview_top).getVisibility());
		assertEquals("0|0|0|0", averages(screen));
	}

	@Test
	public void rankingShowsOwnPlaceAndPagesToIt() {
		for (int i = 0; i < 21; i++) {
			// Twenty-one other riders, each with 2000 m, all ahead of the 1500 m ride below.
			ride(register("x", "前面" + i), 100, 10, 2000, 0);
		}
		String token = signIn("排名者");
		ride(token, 90, 10, 1500, 0);
		// The expected place comes from listRank's result.mainUserinfoResult.userRank.
		int rank = api("listRank", "msgToken", token).optJSONObject("result").optJSONObject("mainUserinfoResult")
				.optInt("userRank");
		assertTrue(rank > 21); // the 21 who rode farther are ahead

		Activity ranking = open(new Intent(app, MyRankActivity.class));
		View screen = ranking.getWindow().getDecorView();
		// 1500 m shows as 1.5 and 90 kcal as 90 in the header.
		assertEquals("排名者|1.5|90|" + rank, text(screen, R.id.rank_name) + "|" + text(screen, R.id.rank_distance)
				+ "|" + text(screen, R.id.rank_caloric) + "|" + text(screen, R.id.rank_rank));
		// not on the first page: the own row shows the place
		ListView list = (ListView) screen.findViewById(R.id.rank_list);
		// The first page holds 20 rows; rows() leaves the footer out.
		assertEquals(20, rows(list));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rank_item_bg).getVisibility());
		assertEquals(String.valueOf(rank), text(screen, R.id.rank_item_num));
		assertEquals("排名者", text(screen, R.id.rank_item_name));
		// Each pass clicks the footer, which sits at index rows, until the list reaches the
		// rider's place. The growth check stops the loop from spinning if a page adds nothing.
		while (rows(list) < rank) {
			int rows = rows(list);
			list.getAdapter().getView(rows, null, list).performClick(); // the footer: "more"
			settle();
			assertTrue(rows(list) > rows);
		}
		// Once the rider's own row is loaded into the list, the pinned row below it is GONE.
		assertEquals(View.GONE, screen.findViewById(R.id.rank_item_bg).getVisibility());
		// The rank is 1-based, so the rider's row sits at position rank - 1.
		View row = list.getAdapter().getView(rank - 1, null, list);
		assertEquals(rank + "|排名者", text(row, R.id.rank_item_num) + "|" + text(row, R.id.rank_item_name));
	}

	@Test
	public void dailyReportShowsTheDayAndItsArticles() {
		String token = signIn("日报");
		ride(token, 300, 30, 9000, 150);
		ride(token, 100, 15, 3000, 110);
		Activity report = open(new Intent(app, MyReportSport.class));
		View screen = report.getWindow().getDecorView();
		LocalDate today = LocalDate.now();
		assertEquals(String.valueOf(today.getMonthValue()), text(screen, R.id.sport_m));
		// The day pager is 0-based, so today's page is day-of-month - 1.
		assertEquals(today.getDayOfMonth() - 1, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
		// 12 km, 400 kcal, 150/110 bpm, 12 km in 45 min
		assertEquals("12.0|400|150|110|16.0", figures(screen));
		ListView articles = (ListView) screen.findViewById(R.id.sport_list);
		assertEquals(2, articles.getAdapter().getCount());
		View first = articles.getAdapter().getView(0, null, articles);
		assertEquals("Warm up before you ride", text(first, R.id.report_content));
		// Tapping an article starts WebActivity, with the article's page on the test server as the
		// url extra.
		articles.performItemClick(first, 0, 0);
		Intent web = shadowOf(report).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(base + "/files/health1.html", web.getStringExtra("url"));

		// a swipe to another day of the month shows that day: no rides
		swipeAway(screen);
		assertEquals("0.0|0|0|0|0.0", figures(screen));
	}

	@Test
	public void aFailedReportFetchLeavesTheArticleListEmpty() {
		signIn("日报二");
		View screen = open(new Intent(app, MyReportSport.class)).getWindow().getDecorView();
		ListView articles = (ListView) screen.findViewById(R.id.sport_list);
		// Two articles load for today before the token is changed.
		assertEquals(2, articles.getCount());
		PreferenceUtil.setString(app, "key_token", "unknown"); // a session the server no longer knows
		swipeAway(screen);
		// The toast must carry the same error text the server returns for that token.
		assertEquals(api("detailRecord", "msgToken", "unknown").optString("error"), ShadowToast.getTextOfLatestToast());
		assertEquals(0, articles.getCount()); // the rows the list shows, as many as its adapter holds
	}

	@Test
	public void calendarMarksRideDaysAndThePickedDayShowsInTheReport() {
		String token = signIn("日历");
		ride(token, 200, 20, 6000, 130);
		Activity report = open(new Intent(app, MyReportSport.class));
		View screen = report.getWindow().getDecorView();
		// The report is moved off today first, so the later return to today's page shows that the
		// calendar pick moved it.
		swipeAway(screen);
		screen.findViewById(R.id.right).performClick();
		Activity calendar = next(report);
		LocalDate today = LocalDate.now();
		// the month strip opens on this month (the strip's pages are 0-based)
		assertEquals(today.getMonthValue() - 1,
				((ViewPager) calendar.findViewById(R.id.viewpager_grraly_month)).getCurrentItem());
		ViewPager grid = (ViewPager) calendar.findViewById(R.id.vp_calendar);
		// The adapter keeps three card views in turn; the current item modulo 3 selects the one on
		// screen.
		View card = ((CalendarViewAdapter<?>) grid.getAdapter()).getAllItems()[grid.getCurrentItem() % 3];
		// one mark, in today's cell (weeks start on Sunday)
		List<float[]> marks = circles(card);
		assertEquals(1, marks.size());
		float cx = marks.get(0)[0], cy = marks.get(0)[1];
		// The grid is 7 columns by 6 rows: row = cy / (height/6), column = cx / (width/7), cell =
		// row*7 + column.
		int cell = (int) (cy / (card.getHeight() / 6f)) * 7 + (int) (cx / (card.getWidth() / 7f));
		// getValue runs from 1 (Monday) to 7 (Sunday), so % 7 gives the 1st's offset in a
		// Sunday-first week. If the 1st is a Wednesday (3) and today is the 10th, cell = 3 + 9 =
		// 12, which is row 1, column 5, a Friday.
		assertEquals(today.withDayOfMonth(1).getDayOfWeek().getValue() % 7 + today.getDayOfMonth() - 1, cell);
		// a tap on the marked day and the confirm button: the report shows that day
		tap(card, cx, cy);
		calendar.findViewById(R.id.buttom_back).performClick();
		assertTrue(calendar.isFinishing());
		// The calendar's result is passed back by hand, as with the crop screen.
		shadowOf(report).receiveResult(calendar.getIntent(), shadowOf(calendar).getResultCode(),
				shadowOf(calendar).getResultIntent());
		settle();
		assertEquals(today.getDayOfMonth() - 1, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
		// With a single ride, the max and min bpm are both 130, and 6 km in 20 min is 18.0 km/h.
		assertEquals("6.0|200|130|130|18.0", figures(screen));

		// opened on last month, as the report sends it: the grid is last month's, so is the day picked
		LocalDate last = today.minusMonths(1);
		// The extras carry a 1-based month and day 15.
		Activity earlier = open(new Intent(app, CalendarActivity.class).putExtra("year", last.getYear())
				.putExtra("month", last.getMonthValue()).putExtra("day", 15));
		grid = (ViewPager) earlier.findViewById(R.id.vp_calendar);
		card = ((CalendarViewAdapter<?>) grid.getAdapter()).getAllItems()[grid.getCurrentItem() % 3];
		// Day 15 is the 1st's offset plus 14.
		cell = last.withDayOfMonth(1).getDayOfWeek().getValue() % 7 + 14;
		// The tap lands in the middle of the cell: column cell % 7 and row cell / 7, each moved
		// half a cell in.
		tap(card, (cell % 7 + 0.5f) * card.getWidth() / 7, (cell / 7 + 0.5f) * card.getHeight() / 6);
		earlier.findViewById(R.id.buttom_back).performClick();
		// The month is joined as a plain int, so the expected date has no zero padding, for
		// example 2026-3-15 for March.
		assertEquals(last.getYear() + "-" + last.getMonthValue() + "-15", shadowOf(earlier).getResultIntent().getStringExtra("diaryDate"));
	}

	/** The My tab as MainActivity shows it: the fragment in a support activity, made visible. */
	private MainBottonMyFragmentNew myTab() {
		// Stores the new activity in host for returnTo and for the next(host) calls in the edit
		// test.
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MainBottonMyFragmentNew tab = new MainBottonMyFragmentNew();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
		// Runs the commit at once, so the fragment has a view before the visibility hint.
		host.getSupportFragmentManager().executePendingTransactions();
		settle();
		// The visibility hint starts the tab's loading; settle lets the replies arrive.
		tab.setUserVisibleHint(true);
		settle();
		return tab;
	}

	/** Hands a finished info screen's result back to the My tab, which reloads until it shows the signature. */
	private void returnTo(Activity info, final String signature) {
		// Passes the info screen's result to host as Robolectric would not, which makes the tab
		// reload.
		shadowOf(host).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		final View tab = host.findViewById(android.R.id.content);
		// Polls until the reloaded signature appears, which shows the new data has reached the
		// tab.
		waitFor(() -> text(tab, R.id.my_introduction).equals(signature));
		settle();
	}

	private static void ride(String token, int kcal, int minutes, int metres, int bpm) {
		// Each value is sent as a string; distance is in metres and time in minutes.
		api("record", "msgToken", token, "calorie", "" + kcal, "time", "" + minutes, "distance", "" + metres,
				"heartbeat", "" + bpm);
	}

	private static JSONObject self(String token) {
		// The profile object from the my endpoint, which the assertions read field by field.
		return api("my", "msgToken", token).optJSONObject("result");
	}

	/** Types into the InputDialog that a row opens, and confirms. */
	private static void input(Activity info, int row, String value) {
		info.findViewById(row).performClick();
		// Relies on the dialog the row just opened being the latest one shown.
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_text_input)).setText(value);
		dialog.findViewById(R.id.btn_ok).performClick();
	}

	/** Picks an entry of the list dialog that a row opens. */
	private static void choose(Activity info, int row, int position) {
		info.findViewById(row).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.unit_listview);
		// Clicks the entry at that position, with the position also used as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** A PNG the album keeps. */
	private File picture() throws Exception {
		// A 200x160 solid blue bitmap, written to the same cache file on every call.
		Bitmap bitmap = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		File file = new File(app.getCacheDir(), "album.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private static String averages(View screen) {
		// Order is kcal|distance|speed|bpm, as the health assertions expect.
		return text(screen, R.id.my_health_value) + "|" + text(screen, R.id.my_health_middlevalueyop) + "|"
				+ text(screen, R.id.my_health_middlebuttomvalue) + "|" + text(screen, R.id.my_health_valuebuttom);
	}

	private static String figures(View screen) {
		// Order is distance|calorie|max bpm|min bpm|average speed.
		return text(screen, R.id.report_distance) + "|" + text(screen, R.id.report_calorie) + "|"
				+ text(screen, R.id.sport_bpm_max) + "|" + text(screen, R.id.sport_bpm_min) + "|"
				+ text(screen, R.id.sport_avg_speed);
	}

	/** Moves the report's day strip to another day of this month. */
	private static void swipeAway(View screen) {
		ViewPager days = (ViewPager) screen.findViewById(R.id.viewpager);
		// Staying within the month keeps the strip on a day other than today.
		days.setCurrentItem(days.getCurrentItem() > 0 ? days.getCurrentItem() - 1 : 1);
		settle();
	}

	/** The bars a chart draws. */
	private static int bars(View chart) {
		final int[] count = {0};
		// Draws the chart onto a Canvas whose four-argument drawBitmap only counts; other draw
		// calls go to the plain bitmap.
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				assertTrue(dst.width() < 40); // narrower than a month's 40 px slot in the year chart
				count[0]++;
			}
		});
		return count[0];
	}

	/** The centres of the circles a view draws. */
	private static List<float[]> circles(View view) {
		final List<float[]> centres = new ArrayList<float[]>();
		// Records the centre of each drawCircle call; nothing is actually painted for circles.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				centres.add(new float[] {cx, cy});
			}
		});
		return centres;
	}

	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart, with no meta state, so the view handles
		// a single tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The rows of the ranking list (its adapter also holds the footer). */
	private static int rows(ListView list) {
		// Subtracts the footer, so a list that holds only the footer gives 0.
		return list.getAdapter().getCount() - 1;
	}

	private static String text(View root, int id) {
		// Throws if the id is missing in root or the view is not a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int res(View root, int id) {
		// Robolectric's shadow reports the resource the drawable was loaded from, so icons can be
		// compared by their R.drawable id.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
