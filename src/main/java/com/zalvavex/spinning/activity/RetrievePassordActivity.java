/*
 * Lets a user reset their password with a phone number, an SMS code and a new password. An
 * 11-character phone number enables the code field, and focusing that field requests an SMS and
 * starts a 60-second countdown. The countdown runs on a background executor that posts one message
 * per second to TimeHandler on the main thread. While timeSpan is above zero, focusing the field
 * sends no new request. The reset button checks that every field is filled, shows a loading dialog
 * and posts the data, and on success the activity closes.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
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
import org.json.JSONObject;

/**
 * 找回密码
 */
public class RetrievePassordActivity extends Activity implements View.OnClickListener {

	/**
	 * Log tag shared by both request callbacks.
	 */
	protected static final String TAG = "RetrievePasswordActivity";

	private EditText retrieve_phone;
	private EditText retrieve_password;
	private EditText retrieve_verifycode;

	private TextView get_verifycode_btn;
	private Button retrieve_btn;
	private ImageView login_visive;

	/*
	 * 返回信息
	 */
	private String mVerifycode = "";
	/*
	 * 密码显示切换标识
	 */
	private boolean passwordHidden = true;
	/*
	 * 字符资源
	 */
	private Resources resource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removing the title bar has to happen before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.retieve_password_activity);
		// Also wires the back area to onClick, which calls finish().
		initAliIcon();
		resource = getResources();

		retrieve_phone = (EditText) findViewById(R.id.retrieve_phone);
		retrieve_password = (EditText) findViewById(R.id.retrieve_password);
		retrieve_verifycode = (EditText) findViewById(R.id.retrieve_verifycode);

		get_verifycode_btn = (TextView) findViewById(R.id.get_verifycode_btn);
		retrieve_btn = (Button) findViewById(R.id.retrieve_btn);
		login_visive = (ImageView) findViewById(R.id.login_visive);

		login_visive.setOnClickListener(this);
		retrieve_btn.setOnClickListener(this);

		retrieve_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			// Only a length of exactly 11 enables the code field, so 10 or 12 characters disable
			// it again, and a disabled field cannot take focus.
			@Override
			public void afterTextChanged(Editable arg0) {
				// 电话号码
				if (arg0 != null && arg0.length() == 11) {
					retrieve_verifycode.setEnabled(true);
				} else {
					retrieve_verifycode.setEnabled(false);
				}
			}
		});
		// The field starts disabled, so no SMS can be requested before a full-length number is
		// typed.
		retrieve_verifycode.setEnabled(false);
		// 获得焦点且未在倒计时则请求验证码
		retrieve_verifycode.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				// Only the gain of focus counts; losing focus does nothing.
				if (arg1) {
					retrieve_verifycode.setHint(resource.getString(R.string.registeractivity_v));
					// timeSpan is above zero while a countdown runs, so focusing the field again
					// during those 60 seconds sends no second SMS.
					if (timeSpan == 0) {
						queryVerifycode();
					}
				}
			}
		});
		// 加入友盟推送
		PushAgent.getInstance(this).onAppStart();

	}

	// 友盟统计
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

	/*********************************************************
	 * 初始化标题栏
	 */
	private void initAliIcon() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		AliIconUtil.initIcon(this, button_back);

		View left = findViewById(R.id.left);
		left.setOnClickListener(this);
	}

	/**************************************
	 * 处理点击事件
	 */
	@Override
	public void onClick(View v) {
		// Routes clicks from the back area, the eye icon and the reset button, which are the only
		// views given this listener.
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.login_visive:
			// 登录密码可见性
			if (passwordHidden) {
				// Shows the password as plain text; passwordHidden starts true, so the first tap
				// reveals it and the second hides it again.
				retrieve_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				login_visive.setImageResource(R.drawable.login_openeye);
				passwordHidden = false;
			} else {
				login_visive.setImageResource(R.drawable.login_closeeye);
				retrieve_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
				passwordHidden = true;
			}
			break;
		case R.id.retrieve_btn:
			// 找回密码
			retrievePassword();
			break;
		default:
			break;
		}
	}

	// 验证码倒计时
	private int timeSpan;
	/**
	 * A new executor is created for each SMS request and shut down when the count reaches zero.
	 */
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Created on the main thread, so handleMessage runs there and may touch the views; each
	 * message is one tick of the countdown.
	 */
	private Handler TimeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Example: the count starts at 60, and after the 59th tick it reads 1 and the label
			// shows "1s".
			timeSpan--;
			// On the 60th tick the count reaches 0, which stops the executor and resets the label
			// to "60s".
			if (timeSpan == 0) {
				if (scheduledExecutorService != null) {
					scheduledExecutorService.shutdown();
				}
				retrieve_verifycode.setHint(resource.getString(R.string.registeractivity_getv));
				// Clearing focus lets the next tap on the field refocus it, which fires
				// onFocusChange and can request a new code.
				retrieve_verifycode.clearFocus();
				get_verifycode_btn.setText("60s");
			} else {
				retrieve_verifycode.setHint(resource.getString(R.string.registeractivity_v));
				get_verifycode_btn.setText(timeSpan + "s");
			}
		}
	};

	/*********************************************************
	 * 查询验证码
	 */
	private void queryVerifycode() {
		String phone = retrieve_phone.getText().toString();
		// Only emptiness is checked here; the length rule is enforced by the text watcher that
		// enables the field.
		if (phone == null || phone.isEmpty()) {
			ToastUtil.getShortToast(this, R.string.login_prompt_mobile_hint);
			return;
		}
		// The countdown starts before the request is sent, so the 60-second lock also applies when
		// the request fails.
		timeSpan = 60;
		// 定时器更换
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// The first tick comes after one second and then once per second; ticks are posted to
		// TimeHandler rather than applied to the views from this thread.
		scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
			public void run() {
				Message msg = TimeHandler.obtainMessage();
				msg.sendToTarget();
			}
		}, 1, 1, TimeUnit.SECONDS);

		// 请求参数
		RequestParams params = new RequestParams();
		// 基本
		params.put("platType", "A");
		params.put("platDesc", android.os.Build.MODEL);
		// 获取RequestId
		String requestId = HKApplication.application.getAppId();// 消息Id
		params.put("requestId", requestId);
		// 调用接口
		params.put("method", "sendSms");
		params.put("mobile", phone);
		// The SMS request is a GET to the shared endpoint, and the method parameter selects the
		// action on the server.
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			/*********************************************************
			 * 在onSuccess和onFailure之前一定执行
			 */
			@Override
			public void setRequestURI(URI requestURI) {
				Log.i(TAG, "queryVerifycode/setRequestURI" + requestURI.toString());
			}

			/*********************************************************
			 * 成功返回结果
			 */
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG, "queryVerifycode/onSuccess" + response.toString());
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				// An error that is missing (optString gives "") or is the literal text "null"
				// counts as success; any other text is shown to the user.
				if (TextUtils.isEmpty(error) || error.equals("null")) {
					mVerifycode = result.optString("info");
				} else {
					ToastUtil.getShortToast(RetrievePassordActivity.this, error);
				}
			}

			/*********************************************************
			 * 请求失败处理
			 */
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				ToastUtil.getShortToast(RetrievePassordActivity.this, R.string.getVerror);
			}

		});

	}

	/*********************************************************
	 * 找回密码
	 */
	private void retrievePassword() {

		String phone = retrieve_phone.getText().toString();
		String password = retrieve_password.getText().toString();
		String verifycode = retrieve_verifycode.getText().toString();
		// 信息存在判断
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
		// The dialog stays up until onFinish runs after either callback.
		loadingDialog.show();
		// 请求参数
		RequestParams params = new RequestParams();
		// 基本
		params.put("platType", "A");
		params.put("platDesc", android.os.Build.MODEL);
		// 获取RequestId
		String requestId = HKApplication.application.getAppId();// 消息Id
		params.put("requestId", requestId);
		// 调用接口
		params.put("method", "forgotPassword");
		// 添加密码
		params.put("password", password);
		params.put("mobile", phone);
		params.put("verifycode", verifycode);
		// 含密码，用POST放进请求体，不进URL
		HttpUtil.post(Urls.address, params, new JsonHttpResponseHandler() {
			/*********************************************************
			 * 在onSuccess和onFailure之前一定执行
			 */
			@Override
			public void setRequestURI(URI requestURI) {
				// 请求参数中含密码，只记录路径
				Log.i(TAG, "retrievePassword/setRequestURI" + requestURI.getPath());
			}

			/*********************************************************
			 * 成功返回结果
			 */
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// 取出result对象
				Log.i(TAG, "retrievePassword/onSuccess" + response.toString());
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");

				// The same success rule as the SMS request: an empty or "null" error means the
				// server accepted the code.
				if (!TextUtils.isEmpty(error) && !error.equals("null")) {
					if (RetrievePassordActivity.this != null) {
						ToastUtil.getShortToast(RetrievePassordActivity.this, error);
					}
				} else {
					// 返回信息
					String info = result.optString("info");
					if (RetrievePassordActivity.this != null) {
						ToastUtil.getShortToast(RetrievePassordActivity.this, info);
						// The activity closes only on success, after showing the server's info
						// text.
						finish();
					}
				}

			}

			/*********************************************************
			 * 请求失败处理
			 */
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// 请求失败提示
				if (RetrievePassordActivity.this != null) {
					ToastUtil.getShortToast(RetrievePassordActivity.this, R.string.finderror);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after both onSuccess and onFailure, so the dialog closes whatever
				// the outcome.
				if (loadingDialog.isShowing()) {
					loadingDialog.cancel();
				}
			}
		});
	}

	// 点哪收键盘
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only touch-down is checked, so a drag or a lift never hides the keyboard.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		// The event is always passed on, so the touched view still gets its click.
		return super.dispatchTouchEvent(ev);
	}

	// 判断当前位置
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		// The result stays false when nothing has focus or the focused view is not an EditText.
		boolean result = false;
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			// Window coordinates, matching the event's coordinates at this dispatch level.
			// Example: a field at (20, 100) sized 300x50 spans x 20–320 and y 100–150.
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			// The comparisons are strict, so a touch at (50, 120) keeps the keyboard, while one at
			// (50, 200) or exactly on the edge hides it.
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}

	// 隐藏键盘
	private void hideKeyboard(IBinder token) {
		// A view that is not attached has no window token, so nothing is hidden.
		if (token != null) {
			InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mInputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
