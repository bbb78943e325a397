/*
 * Collects a feedback message and an optional contact value and sends them to the server under the
 * stored login token. initLayout wires the back button, the submit button and the intro link to
 * onClick, and keeps a remaining-character counter in step with the message field. submitQuestion
 * builds a GET request with device and app identifiers and the "guestbook" method, and shows a
 * loading dialog until the request finishes. A touch outside the focused edit field hides the soft
 * keyboard before the touch is dispatched as usual.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.LoadingDialog;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;

import org.apache.http.Header;
import org.json.JSONObject;

public class FeedBackHeadActivity extends Activity implements View.OnClickListener{
	private String TAG = "FeedBackHeadActivity"; 
	/**
	 * Both fields are read by submitQuestion and emptied after a successful submission.
	 */
	private EditText feed_back_content;
	private EditText feedbackconnection;
	/**
	 * Cached in onCreate so the response callbacks can look up strings without another call.
	 */
	private Resources resources;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android rejects window features requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feed_back_head_activity);
		resources = getResources();
		initLayout();
	}
	private void initLayout() {
		View left = findViewById(R.id.left);
		TextView feedbackright = (TextView) findViewById(R.id.feedbackright);
		TextView chat_back = (TextView) findViewById(R.id.chat_back);
		feed_back_content = (EditText) findViewById(R.id.feed_back_content);
		// Final so the anonymous watcher below can update it.
		final TextView feedbackeditlenght = (TextView) findViewById(R.id.feedbackeditlenght);
		feedbackconnection = (EditText) findViewById(R.id.feedbackconnection);
		LinearLayout feedback_intro = (LinearLayout) findViewById(R.id.feedback_intro);
		AliIconUtil.initIcon(this, chat_back);
		left.setOnClickListener(this);
		feedbackright.setOnClickListener(this);
		feedback_intro.setOnClickListener(this);
		feed_back_content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Shows how many of 150 characters are left, e.g. 20 typed characters display 130.
				feedbackeditlenght.setText(String.valueOf(150 - s.length()));
			}
		});
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.feedbackright:
			submitQuestion();
			break;
		case R.id.feedback_intro:
			Intent intent = new Intent(this, FeedBackActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is checked, so the keyboard test runs once per gesture; the event is
		// always passed on.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	/**
	 * True only when the focused view is an EditText and the touch falls outside its bounds.
	 * Example: a field at (40,200) sized 300x60 spans x 40–340 and y 200–260, so a touch at
	 * (100,300) hides the keyboard.
	 */
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		boolean shouldHide = false;
		if ((v != null) && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				shouldHide = false;
			} else {
				shouldHide = true;
			}
		}
		return shouldHide;
	}
	private void hideKeyboard(IBinder token) {
		// A null token means there is no window to hide the keyboard from, so nothing is done.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token,InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	private void submitQuestion() {
		// With no stored token the empty default fails the check below and the tap does nothing.
		String msgToken = PreferenceUtil.getString(this, "key_token", "");
		if (!TextUtils.isEmpty(msgToken)) {
			String feed = feed_back_content.getText().toString();
			// An empty message stops here with a prompt and no request.
			if (TextUtils.isEmpty(feed)) {
				ToastUtil.getShortToast(this, resources.getString(R.string.enter_suggestion));
			} else {
				String qq = feedbackconnection.getText().toString();
				RequestParams params = new RequestParams();
				TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = phoneMgr.getDeviceId();
				params.put("deviceId", deviceId);
				params.put("platType", "A");
				params.put("platDesc", Build.MODEL);
				String requestId = HKApplication.application.getAppId();
				params.put("requestId", requestId);
				params.put("method", "guestbook");
				params.put("msgToken", msgToken);
				params.put("content", feed);
				// The contact value is sent only when something was typed.
				if (!TextUtils.isEmpty(qq)) {
					params.put("qq", qq);
				}
				// Shown before the request and dismissed in onFinish, which runs after either
				// success or failure.
				final LoadingDialog ladingDialog = new LoadingDialog(this);
				ladingDialog.show();
				HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
					@Override
					public void setRequestURI(URI requestURI) {
						// the query string carries the token, so only the path is logged
						Log.i(TAG, "submitQuestion/setRequestURI" + requestURI.getPath());
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						Log.i(TAG, "submitQuestion/onSuccess" + response.toString());
						JSONObject result = response.optJSONObject("result");
						String error = response.optString("error");
						// Success is decided by the presence of a "result" object; otherwise the
						// server's "error" text is shown.
						if (result == null) {
							ToastUtil.getShortToast(FeedBackHeadActivity.this, error);
						} else {
							// Clearing the message also resets the counter to 150 through the text
							// watcher.
							feed_back_content.setText("");
							feedbackconnection.setText("");
							ToastUtil.getShortToast(FeedBackHeadActivity.this,resources.getString(R.string.upload_success));
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
						if (FeedBackHeadActivity.this != null) {
							ToastUtil.getShortToast(FeedBackHeadActivity.this,resources.getString(R.string.fail_to_upload));
						}
					}
					@Override
					public void onFinish() {
						super.onFinish();
						if (ladingDialog.isShowing()) {
							ladingDialog.dismiss();
						}
					}
				});
			}
		}
	}
}
