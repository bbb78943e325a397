/*
 * Shows a short summary screen before the main screen. With a stored login token, it requests the
 * user's summary from the server and schedules a jump to MainActivity four seconds later, whether
 * or not the request succeeds. Without a token, it opens LoginActivity and closes itself. A
 * successful response fills in the photo, online days, distance and calories, while a non-empty
 * error shows a toast instead.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URI;

import org.apache.http.Header;
import org.json.JSONObject;

public class MainBeforeActivity extends Activity {

	private ImageView mainbefore_my_photo;// 头像
	private TextView mainbefore_day, mainbefore_km, mainbefore_kcal;// 2.3公里,几天使用
	private String TAG= "MainBeforeActivity";
	/**
	 * Handler and runnable that skipActivity uses for the delayed jump to MainActivity.
	 */
	private Handler handler;
	private Runnable runnable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainbefore_activity);
		handler = new Handler();
		mainbefore_my_photo = (ImageView) findViewById(R.id.mainbefore_my_photo);
		mainbefore_day = (TextView) findViewById(R.id.mainbefore_day);
		mainbefore_km = (TextView) findViewById(R.id.mainbefore_km);
		mainbefore_kcal = (TextView) findViewById(R.id.mainbefore_kcal);
		getData();
		PushAgent.getInstance(this).onAppStart();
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

	private void getData() {
		String msgToken = PreferenceUtil.getString(this, "key_token", "");
		// An empty token, the default when none is stored, is taken to mean that no user is logged
		// in.
		if (!TextUtils.isEmpty(msgToken)) {
			RequestParams params = new RequestParams();
			params.put("platType", "A");
			params.put("platDesc", Build.MODEL);

			String requestId = HKApplication.application.getAppId();

			params.put("requestId", requestId);
			params.put("msgToken", msgToken);
			params.put("method", "listUserInfo");
			params.put("platType", "A");
			params.put("platDesc", Build.MODEL);

			// The jump is scheduled before the request is sent, so it happens after 4000 ms even
			// if the request fails or never answers.
			skipActivity(4000);

			HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
				@Override
				public void setRequestURI(URI requestURI) {
					Log.i(TAG, "MainBeforeActivity/setRequestURI" + requestURI.toString());
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {

				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					Log.i(TAG, "MainBeforeActivity/onSuccess" + response.toString());
					String error = response.optString("error");

					// An error text of "null" counts as no error, just like an empty one.
					if (!TextUtils.isEmpty(error) && !error.equals("null")) {
						ToastUtil.getShortToast(MainBeforeActivity.this, error);
					} else {
						JSONObject result = response.optJSONObject("result");
						// A missing result or sumRecord returns without touching the views, which
						// keep their layout defaults.
						JSONObject sumRecord = result == null ? null : result
								.optJSONObject("sumRecord");
						// 没有结果或运动汇总时不显示
						if (sumRecord == null) {
							return;
						}
						String calorie = sumRecord.optString("calorie");
						// 没有记录时 distance 可能为空，按 0 显示
						float distance = (float) sumRecord.optDouble("distance", 0);
						String onlineDays = result.optString("onlineDays");
						String userImg = result.optString("userImg");
						ImageLoader.getInstance().displayImage(userImg,
								mainbefore_my_photo);
						mainbefore_day.setText(onlineDays);
						// Distance is divided by 1000 before display. For example, a distance of
						// 2300 shows as 2.3, and a missing one shows as 0.0.
						mainbefore_km.setText(distance
								/ 1000 + "");
						mainbefore_kcal.setText(calorie + "");
					}
				}
			});
		} else {
			// With no stored token, the user goes to login and this screen finishes, so the back
			// key does not return here.
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}
	
/**
 * Posts a runnable that starts MainActivity and finishes this screen after the given delay in
 * milliseconds.
 */
private void skipActivity(long time) {
		
		runnable  = new Runnable() {
			// 重写run方法
			public void run() {
				Intent intent;
				intent = new Intent(MainBeforeActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		};
		handler.postDelayed(runnable, time);
	}
}
