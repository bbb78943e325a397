/*
 * Shows the signed-in user's exercise history for a chosen period as three chart views plus four
 * average figures. On creation, and again each time the radio group changes, getData sends a
 * "listRecord" request with the stored token and the current period type. It copies the response
 * into a summary object and into arrayList, replacing the list's previous contents.
 * initViewOutside then labels the period, hands that same list and the year (and month) taken from
 * the first record's date to each chart, and fills in the averages. Both methods read the shared
 * type field, which the radio listener sets.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.bean.History_InSide;
import com.zalvavex.spinning.bean.History_OutSide;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.LoadingDialog;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.zalvavex.spinning.view.MySportButtomView;
import com.zalvavex.spinning.view.MySportMiddleView;
import com.zalvavex.spinning.view.MySportTopView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的运动曲线图
 */
public class MyHealthyActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

	private MySportTopView healthy_top;

	private MySportMiddleView healthy_myview_middle;

	private MySportButtomView healthy_myview_buttom;

	/**
	 * Filled only by getData, and always cleared before each refill; the three chart views are
	 * given this same list instance.
	 */
	private ArrayList<History_InSide> arrayList = new ArrayList<History_InSide>();

	private String TAG = "MyHealthyActivity";

	private TextView my_health_middlevalueyop;
	private TextView my_health_middlebuttomvalue;
	private TextView my_health_valuebuttom;
	private TextView my_health_middlebeforeyop;
	private TextView my_health_valuebefore;
	private TextView my_health_value;
	private Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_healthy);
		res = getResources();
		TextView button_back = (TextView) findViewById(R.id.button_back);
		AliIconUtil.initIcon(this, button_back);

		healthy_top = (MySportTopView) findViewById(R.id.healthy_myview_top);
		healthy_myview_middle = (MySportMiddleView) findViewById(R.id.healthy_myview_middle);
		healthy_myview_buttom = (MySportButtomView) findViewById(R.id.healthy_myview_buttom);

		my_health_middlevalueyop = (TextView) findViewById(R.id.my_health_middlevalueyop);
		my_health_middlebuttomvalue = (TextView) findViewById(R.id.my_health_middlebuttomvalue);
		my_health_valuebuttom = (TextView) findViewById(R.id.my_health_valuebuttom);
		my_health_middlebeforeyop = (TextView) findViewById(R.id.my_health_middlebeforeyop);
		my_health_valuebefore = (TextView) findViewById(R.id.my_health_valuebefore);
		my_health_value = (TextView) findViewById(R.id.my_health_value);

		button_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		RadioGroup chart_radiogroup = (RadioGroup) findViewById(R.id.chart_radiogroup);
		chart_radiogroup.setOnCheckedChangeListener(this);

		// The field initializer runs when the activity is constructed, before onCreate, so the
		// first load always uses "week" even though the field is declared further down.
		getData(type);
		/**
		 * 开启umeng推送
		 */
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/** 运动周期：默认为周 */
	private String type = "week";

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Button ids do not match the values they set: the "day" button selects "week" and the
		// "week" button selects "month". An unmatched id leaves type unchanged but still triggers
		// a reload.
		switch (checkedId) {
		case R.id.chart_day_rb:
			type = "week";
			break;
		case R.id.chart_week_rb:
			type = "month";
			break;
		case R.id.chart_year_rb:
			type = "year";
			break;
		}
		getData(type);
	}

	private void getData(String type) {
		// With no stored token the method returns before showing the dialog, so the charts and
		// figures keep whatever they last showed.
		final String msgToken = PreferenceUtil.getString(this, "key_token", "");

		if (TextUtils.isEmpty(msgToken)) {
			return;
		}

		// Shown before the request starts and dismissed in onFinish, which runs after either
		// success or failure.
		final LoadingDialog lDialog = new LoadingDialog(this);
		lDialog.show();
		RequestParams params = new RequestParams();

		params.put("platType", "A");
		params.put("platDesc", Build.MODEL);
		String requestId = HKApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("method", "listRecord");
		params.put("msgToken", msgToken);
		params.put("type", type);

		// The request is asynchronous; getData returns at once, and the screen updates only when a
		// callback runs.
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				ToastUtil.getShortToast(MyHealthyActivity.this, R.string.getno);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG, "onSuccess" + response.toString());

				String error = response.optString("error");
				// optString returns the text "null" for a JSON null value, so both an empty string
				// and "null" count as no error.
				if (!TextUtils.isEmpty(error) && !error.equals("null")) {
					ToastUtil.getShortToast(MyHealthyActivity.this, error);
				} else {
					/* 运动数据概要 */
					JSONObject result = response.optJSONObject("result");
					History_OutSide history_OutSide = new History_OutSide();
					// Averages are kept as the server's raw strings and later shown as-is, with no
					// number formatting.
					history_OutSide.setAvgCalorie(result.optString("avgCalorie"));
					history_OutSide.setAvgDistance(result.optString("avgDistance"));
					history_OutSide.setAvgSpeed(result.optString("avgSpeed"));
					history_OutSide.setAvgHeartbeat(result.optString("avgHeartbeat"));

					JSONArray sumRecords = result.optJSONArray("sumRecords");
					// Cleared even when the new response has no records, so charts never mix data
					// from two periods.
					arrayList.clear();
					// Taken as a whole, this test passes only when the array exists and has at
					// least one element.
					if (sumRecords != null && (sumRecords == null || sumRecords.length() != 0)) {

						healthy_top.setVisibility(View.VISIBLE);
						healthy_myview_middle.setVisibility(View.VISIBLE);
						healthy_myview_buttom.setVisibility(View.VISIBLE);

						for (int i = 0; i < sumRecords.length(); i++) {
							// Each element is cast to JSONObject, so the array must hold objects,
							// one per record.
							JSONObject item = (JSONObject) sumRecords.opt(i);

							/* 运动数据明细 */
							History_InSide history_InSide = new History_InSide();
							history_InSide.setCalorie(item.optString("calorie"));
							history_InSide.setDate(item.optString("date"));
							history_InSide.setDistance(item.optString("distance"));
							history_InSide.setMaxHeartbeat(item.optString("maxHeartbeat"));
							history_InSide.setMinHeartbeat(item.optString("minHeartbeat"));
							arrayList.add(history_InSide);

						}
						if (arrayList.size() > 0) {
							// Only the first record's date decides which year, or year and month,
							// the charts show.
							initViewOutside(history_OutSide, arrayList.get(0).getDate());
						} else {

							history_OutSide.setAvgCalorie("0");
							history_OutSide.setAvgDistance("0");
							history_OutSide.setAvgSpeed("0");
							history_OutSide.setAvgHeartbeat("0");
							initViewOutside(history_OutSide, "-");
						}

						LogUtil.i(TAG, "arrayList=" + arrayList.size());

					} else {
						// A missing or empty record list hides the charts, shows "0" for every
						// average and passes "-" as the date.
						healthy_top.setVisibility(View.INVISIBLE);
						healthy_myview_middle.setVisibility(View.INVISIBLE);
						healthy_myview_buttom.setVisibility(View.INVISIBLE);

						history_OutSide.setAvgCalorie("0");
						history_OutSide.setAvgDistance("0");
						history_OutSide.setAvgSpeed("0");
						history_OutSide.setAvgHeartbeat("0");
						initViewOutside(history_OutSide, "-");
					}

				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Skipping the dismiss while the activity is finishing avoids touching a dialog
				// whose window is being torn down.
				if (!isFinishing() && lDialog != null && lDialog.isShowing()) {
					lDialog.dismiss();
				}
			}

			@Override
			public void setRequestURI(URI requestURI) {
				// Overridden to log the URI the request was built from.
				Log.i(TAG, "PersionInfoActivty/setRequestURI" + requestURI.toString());
			}
		});
	}

	private void initViewOutside(History_OutSide history_OutSide, String date) {
		// Reads the field rather than getData's parameter of the same name. Year is checked first,
		// then month, then week.
		if (type.contains("year")) {// 年
			my_health_middlebeforeyop.setText(R.string.sport_year);
			my_health_valuebefore.setText(res.getString(R.string.sport_year));

			// For a date in year-month-day form, index 0 is the year and index 1 the month. The
			// placeholder "-" splits into an empty array, so the charts are not redrawn and only
			// the figures below change.
			String[] dates = date.split("-");
			if (dates != null && dates.length > 1) {
				// Year mode passes only the year, but it still requires at least two parts.
				healthy_top.initMySportView(type, arrayList, dates[0]);
				healthy_myview_middle.initMySportMiddleView(type, arrayList, dates[0]);
				healthy_myview_buttom.initMySportView(type, arrayList, dates[0]);
			}

		} else if (type.contains("month")) {// 月
			my_health_middlebeforeyop.setText(R.string.sport_month);
			my_health_valuebefore.setText(res.getString(R.string.sport_month));

			String[] dates = date.split("-");
			if (dates != null && dates.length > 1) {
				// Month and week modes both pass year and month, taken from the first record's
				// date.
				healthy_top.initMySportView(type, arrayList, dates[0], dates[1]);
				healthy_myview_middle.initMySportMiddleView(type, arrayList, dates[0], dates[1]);
				healthy_myview_buttom.initMySportView(type, arrayList, dates[0], dates[1]);
			}

		} else if (type.contains("week")) {// 周
			my_health_middlebeforeyop.setText(R.string.sport_week);
			my_health_valuebefore.setText(res.getString(R.string.sport_week));

			String[] dates = date.split("-");
			if (dates != null && dates.length > 1) {
				Log.i(TAG, "type=" + type);
				Log.i(TAG, "dates[0]=" + dates[0]);
				Log.i(TAG, "dates[1]=" + dates[1]);
				for (int i = 0; i < arrayList.size(); i++) {
					Log.i(TAG, "" + arrayList.get(i));
				}
				healthy_top.initMySportView(type, arrayList, dates[0], dates[1]);
				healthy_myview_middle.initMySportMiddleView(type, arrayList, dates[0], dates[1]);
				healthy_myview_buttom.initMySportView(type, arrayList, dates[0], dates[1]);
			}

		}

		// Runs for every period and for the empty case, so the four figures always reflect the
		// latest successful response.
		my_health_value.setText(history_OutSide.getAvgCalorie());
		my_health_middlevalueyop.setText(history_OutSide.getAvgDistance());
		my_health_middlebuttomvalue.setText(history_OutSide.getAvgSpeed());
		my_health_valuebuttom.setText(history_OutSide.getAvgHeartbeat());

	}

}
