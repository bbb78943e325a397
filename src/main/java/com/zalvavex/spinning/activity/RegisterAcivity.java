/*
 * Registers a new account from a phone number, SMS code and password. Typing exactly 11 characters
 * in the phone field makes the code field focusable, and focusing it requests an SMS and starts a
 * 60-second countdown: a scheduled executor posts a message to the handler each second, and a
 * non-zero timeSpan blocks a new request until it reaches zero. The register button posts phone,
 * password and code; on success the admin entry's token and id are saved and the user moves on to
 * completing their profile. dispatchTouchEvent hides the keyboard when a tap lands outside the
 * focused text field.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.LoadingDialog;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterAcivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener {

	private final String TAG = "RegisterActivity";
	/**
	 * Starts true to match the masked password field; onClick flips it together with the eye icon.
	 */
	private boolean passwordHidden = true;
	private EditText register_phone;
	private EditText register_password;
	private EditText register_verifycode;
	private ImageView login_visive;
	private Button register_btn;
	/**
	 * A new executor is created for each code request and shut down by the handler when the
	 * countdown reaches zero.
	 */
	private ScheduledExecutorService scheduledExecutorService;
	private TextView get_verifycode_btn;
	/**
	 * Zero means no countdown is running; queryVerifycode sets it to 60 and the handler counts it
	 * down one per second.
	 */
	private int timeSpan = 0;
	private Resources resource;
	/**
	 * Holds the "info" field of the sendSms reply; register sends the code the user typed, not
	 * this value.
	 */
	private String mVerifycode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_activity);
		initAliIcon();
		resource = this.getResources();
		register_phone = (EditText) findViewById(R.id.register_phone);
		register_password = (EditText) findViewById(R.id.register_password);
		register_verifycode = (EditText) findViewById(R.id.register_verifycode);
		get_verifycode_btn = (TextView) findViewById(R.id.get_verifycode_btn);
		register_btn = (Button) findViewById(R.id.register_btn);
		login_visive = (ImageView) findViewById(R.id.login_visive);
		register_btn.setOnClickListener(this);
		login_visive.setOnClickListener(this);
		register_verifycode.setOnClickListener(this);

		register_phone.setOnFocusChangeListener(this);
		register_verifycode.setOnFocusChangeListener(this);
		register_password.setOnFocusChangeListener(this);

		register_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Exactly 11 characters unlock the code field, and 10 or 12 lock it again; while
				// it is unfocusable onFocusChange cannot fire for it, so no SMS is requested
				// before the number has that length.
				if (s.length() == 11) {
					register_verifycode.setFocusable(true);
					register_verifycode.setFocusableInTouchMode(true);
					register_verifycode.setBackgroundResource(R.drawable.login_btn_login);
				} else {
					register_verifycode.setFocusable(false);
					register_verifycode.setFocusableInTouchMode(false);
					register_verifycode.setBackgroundResource(R.drawable.register_deep);
				}
			}
		});
		register_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// At least 3 characters light the button, the same threshold onClick checks before
				// calling register.
				if (s.length() > 2) {
					register_btn.setBackgroundResource(R.drawable.login_btn_login);
				} else {
					register_btn.setBackgroundResource(R.drawable.register_deep);
				}
			}
		});
		PushAgent.getInstance(this).onAppStart(); // 统计应用启动数据----友盟的语句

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

	// 注册页面设置焦点背景
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.register_phone:
			if (hasFocus) {
				register_phone.setBackgroundResource(R.drawable.login_edite_selected);
			} else {
				register_phone.setBackgroundResource(R.drawable.login_edite_unselected);
			}
			break;
		case R.id.register_verifycode:
			if (hasFocus) {
				register_verifycode.setBackgroundResource(R.drawable.login_edite_selected);
				register_verifycode.setHint(resource.getString(R.string.registeractivity_v));
				// Refocusing the field while a countdown is running does not send another SMS
				// request.
				if (timeSpan == 0) {
					queryVerifycode();
				}
			} else {
				// On blur an empty code field returns to the dim background, while a filled one
				// gets the normal unselected background.
				if (TextUtils.isEmpty(register_verifycode.getText().toString())) {
					register_verifycode.setBackgroundResource(R.drawable.register_deep);
				} else {
					register_verifycode.setBackgroundResource(R.drawable.login_edite_unselected);
				}
			}
			break;
		case R.id.register_password:
			if (hasFocus) {
				register_password.setBackgroundResource(R.drawable.login_edite_selected);
			} else {
				register_password.setBackgroundResource(R.drawable.login_edite_unselected);
			}
			break;
		}
	}

	// 为注册页面设置字体
	private void initAliIcon() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		AliIconUtil.initIcon(this, button_back);
		View left = findViewById(R.id.left);
		left.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.login_visive:// 设置密码是否可见
			if (passwordHidden) {
				register_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				login_visive.setImageResource(R.drawable.login_openeye);
				passwordHidden = false;
			} else {
				login_visive.setImageResource(R.drawable.login_closeeye);
				register_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
				passwordHidden = true;
			}
			break;
		case R.id.register_btn: // 注册
			// Passwords shorter than 3 characters make the tap do nothing, without a toast.
			if (register_password.getText().length() > 2) {
				register();
			}
			break;
		}

	}

	// 查询验证码
	private void queryVerifycode() {
		String phone = register_phone.getText().toString();
		// An empty phone shows the hint toast and returns before any countdown starts.
		if (phone == null || phone.isEmpty()) {
			ToastUtil.getShortToast(this, R.string.login_prompt_mobile_hint);
			return;
		}

		// 设置发送验证码延时
		timeSpan = 60;
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// The executor thread must not touch views, so each tick only posts an empty message to
		// the handler, whose handleMessage runs on the main thread; the first tick comes after one
		// second.
		scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
			public void run() {
				handler.obtainMessage().sendToTarget();
			}
		}, 1, 1, TimeUnit.SECONDS);

		// 发送请求
		RequestParams params = new RequestParams();
		params.put("platType", "A");
		params.put("platDesc", android.os.Build.MODEL);
		String requestId = HKApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("method", "sendSms");
		params.put("mobile", phone);
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				Log.i(TAG, "RegisterActivity/setRequestURI" + requestURI.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				Log.i(TAG, "RegisterActivity/onSuccess" + statusCode);
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				// A JSON null error comes back from optString as the text "null", so that text is
				// treated as no error.
				if (!TextUtils.isEmpty(error) && !error.equals("null")) {
					ToastUtil.getShortToast(RegisterAcivity.this, error);
				} else {
					mVerifycode = result.optString("info");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				ToastUtil.getShortToast(RegisterAcivity.this, R.string.getVerror);
			}
		});
	}

	private void register() {
		String phone = register_phone.getText().toString();
		String password = register_password.getText().toString();
		String verifycode = register_verifycode.getText().toString();
		// Fields are checked in the order phone, password, code; the first empty one shows its
		// toast and nothing is sent.
		if (phone.isEmpty()) {
			ToastUtil.getShortToast(this, R.string.login_prompt_mobile_hint);
			return;
		}
		if (password.isEmpty()) {
			ToastUtil.getShortToast(this, R.string.login_password_hint);
			return;
		}
		if (verifycode.isEmpty()) {
			ToastUtil.getShortToast(this, R.string.getVagain);
			return;
		}
		// 验证码由服务器核对
		final LoadingDialog loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		RequestParams params = new RequestParams();
		params.put("platType", "A");
		params.put("platDesc", android.os.Build.MODEL);
		String requestId = HKApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("method", "register");
		params.put("password", password);
		params.put("mobile", phone);
		params.put("verifycode", verifycode);
		// 含密码，用POST放进请求体，不进URL
		HttpUtil.post(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				// Only the path is logged, so the request parameters stay out of the log.
				Log.i(TAG, "register/setRequestURI" + requestURI.getPath());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG, "register/onSuccess" + statusCode);
				JSONObject result = response.optJSONObject("result");
				// A reply without a result object returns quietly; onFinish still closes the
				// loading dialog.
				if (result == null) {
					return;
				}
				String error = response.optString("error");
				// Unlike the SMS check, any error text containing "null" anywhere is treated as
				// success here.
				if (!TextUtils.isEmpty(error) && !error.contains("null")) {
					ToastUtil.getShortToast(RegisterAcivity.this, error);
				} else {
					JSONArray resultArray = result.optJSONArray("appUserInfoResults");
					// The top-level token is stored globally first and then overwritten by each
					// admin entry in the array.
					GVariable.msgToken = result.optString("msgToken");
					for (int i = 0; i < resultArray.length(); i++) {
						JSONObject item = resultArray.optJSONObject(i);
						boolean isAdmin = item.optBoolean("isAdmin");
						// Only entries with isAdmin true save the token and id and move on to
						// ImproveInformationActivity; with no admin entry the screen stays open.
						if (isAdmin) {
							GVariable.msgToken = item.optString("msgToken");
							// 保存token
							PreferenceUtil.setString(RegisterAcivity.this, "key_token", GVariable.msgToken);
							PreferenceUtil.setString(RegisterAcivity.this, "id", item.optString("id"));
							// 去完善个人信息
							Intent intent = new Intent(RegisterAcivity.this, ImproveInformationActivity.class);
							startActivity(intent);
							finish();
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				if (RegisterAcivity.this != null) {
					ToastUtil.getShortToast(RegisterAcivity.this, R.string.registerror);
				}
			}

			// Runs after either success or failure, so the loading dialog is closed on both paths.
			public void onFinish() {
				super.onFinish();
				if (loadingDialog.isShowing()) {
					loadingDialog.cancel();
				}
			};
		});
	}

	// 每秒更新验证码倒计时
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// Starting from 60, the sixtieth tick reaches 0: the executor is shut down, the hint
			// is restored and the label goes back to "60s".
			--timeSpan;
			if (timeSpan == 0) {
				if (scheduledExecutorService != null) {
					scheduledExecutorService.shutdown();
				}
				register_verifycode.setHint(resource.getString(R.string.registeractivity_getv));
				// Clearing focus means the next tap focuses the field again, and with timeSpan at
				// 0 that triggers a new code request.
				register_verifycode.clearFocus();
				register_verifycode.setBackgroundResource(R.drawable.login_btn_login);
				
				get_verifycode_btn.setText( "60s");
			} else {
				register_verifycode.setHint(resource.getString(R.string.registeractivity_v));				
				get_verifycode_btn.setText(timeSpan + "s");
			}
		};
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Only the initial press is checked, so drags and releases never hide the keyboard.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {

			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Compares the tap with the focused field's window bounds; for a 600 by 100 field at left 40,
	 * top 200, a tap at (50, 250) is inside and returns false, while (50, 400) returns true. The
	 * strict comparisons count a tap exactly on an edge as outside.
	 */
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		if ((v != null) && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();

			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {

				return false;
			} else {
				return true;
			}
		}

		// No focused view, or focus on something other than a text field, never hides the
		// keyboard.
		return false;
	}

	private void hideKeyboard(IBinder token) {
		// A null token means there is no window to hide the keyboard from, so the call is skipped.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
