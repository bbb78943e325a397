/*
 * Signs a user in, either with a phone number and password posted to the server, or through QQ,
 * WeChat or Sina Weibo authorization followed by a register request that carries the platform
 * profile. onCreate routes every control to onClick. The social buttons authorize through
 * ShareSDK, whose listener packs the profile into a ThreadLogin and posts it to a handler that
 * calls ThreadLoginMode. Both server paths handle a reply the same way: admin entries in the
 * returned user list fill GVariable.msgToken and preferences, two update broadcasts go out, and
 * MainActivity opens unless the NOBACK extra is set.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.LoginDialog;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.zalvavex.spinning.unit.ThreadLogin;
import com.zalvavex.spinning.unit.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URI;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener{
	private EditText login_telephone, login_password;
	private Button login_btn;
	private TextView forgetpass_text,register_text;
	protected static final String TAG = "LoginActivity";
	private Resources res;
	private Context mContext;
	private ImageView qq_login_button,weixin_login_button,sina_login_button,login_visive;
	/**
	 * Tracks which state the eye toggle in onClick last applied; true means the password field is
	 * masked.
	 */
	private boolean passwordHidden = true;
	/**
	 * Dialog shown while a social authorization and its register request run; the platform
	 * listener's onError and onCancel, or ThreadLoginMode's onFinish, dismiss it.
	 */
	private LoginDialog loginDialog;
	/**
	 * Copied from the NOBACK intent extra on every resume; when true, a successful login only
	 * finishes this screen and does not open MainActivity.
	 */
	private boolean noBack = false;
	/**
	 * Minimum gap in milliseconds between two accepted clicks on the same social icon; each icon
	 * keeps its own last and current click times below.
	 */
	public static final int MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTimeqq = 0;
    private long lastClickTimeweixin = 0;
    private long lastClickTimesina = 0;
    private long currentTimeqq = 0;
    private long currentTimeweixin = 0;
    private long currentTimesina = 0;
    /**
     * Reset in onCreate and cleared just before MainActivity is started, so one instance of this
     * screen starts MainActivity at most once even if two login replies succeed.
     */
    private boolean isInto = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity);
		loginDialog = new LoginDialog(LoginActivity.this);
		loginDialog.setCanceledOnTouchOutside(false);
		isInto = true;
		res = getResources();
		mContext = getApplicationContext();
		// 用户名密码输入框
		login_telephone = (EditText) findViewById(R.id.login_telephone);
		login_password = (EditText) findViewById(R.id.login_password);
		// 登陆按钮
		login_btn = (Button) findViewById(R.id.login_btn);
		// 忘记密码、注册用户
		forgetpass_text = (TextView) findViewById(R.id.forgetpass_text);
		register_text = (TextView) findViewById(R.id.register_text);
		
		//icon
		qq_login_button = (ImageView)findViewById(R.id.qq_login_button);
		weixin_login_button = (ImageView)findViewById(R.id.weixin_login_button);
		sina_login_button =  (ImageView)findViewById(R.id.sina_login_button);
		login_visive = (ImageView) findViewById(R.id.login_visive);
		login_btn.setOnClickListener(LoginActivity.this);
		// 添加监听
		forgetpass_text.setOnClickListener(LoginActivity.this);
		register_text.setOnClickListener(LoginActivity.this);
		qq_login_button.setOnClickListener(this);
		weixin_login_button.setOnClickListener(this);
		sina_login_button.setOnClickListener(this);
		login_visive.setOnClickListener(this);
		// Paired with stopSDK in onDestroy; the platform lookups in onClick depend on this call
		// having run.
		ShareSDK.initSDK(mContext);
		initFont();
		initView();
		PushAgent.getInstance(this).onAppStart();
	}

		@Override
		public void onResume() {
			super.onResume();
			MobclickAgent.onResume(this);
			// Read again on every resume, so an intent replaced before resuming decides whether a
			// later success opens MainActivity.
			noBack = getIntent().getBooleanExtra("NOBACK", false);
		}
		@Override
		public void onPause() {
			super.onPause();
		    MobclickAgent.onPause(this); 
		}
		@Override
		protected void onDestroy() {
			super.onDestroy();
			ShareSDK.stopSDK(mContext);
		}
		
	private void initFont() {
		TextView button_back = (TextView) findViewById(R.id.button_back);
		AliIconUtil.initIcon(mContext, button_back);
		View left = findViewById(R.id.left);
		left.setOnClickListener(this);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the back key, so while the NOBACK extra is true the back
			// button does not close this screen.
			if (getIntent().getBooleanExtra("NOBACK", false) == true) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	private void initView() {
		// The saved account is always prefilled, but the saved password only when the remember
		// flag is set; Login writes an empty password when that flag is off, so both sides keep
		// the same rule.
		String account = PreferenceUtil.getString(this,
				"user_account", "");
		String password = PreferenceUtil.getString(this,
				"user_password", "");
		login_telephone.setText(account);
		boolean remPassword = PreferenceUtil.getBoolean(this,
				"is_remember_password", false);
		if (remPassword) {
			login_password.setText(password);
		}
	}
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.login_visive:
			// Each click flips between plain and masked text and swaps the eye icon to match, then
			// flips the flag for the next click.
			if(passwordHidden){
				login_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());  
				login_visive.setImageResource(R.drawable.login_openeye);  
				passwordHidden = false;
			}else{
				login_visive.setImageResource(R.drawable.login_closeeye);  
				login_password.setTransformationMethod(PasswordTransformationMethod.getInstance());  
				passwordHidden = true;
			}
			break;
		case R.id.forgetpass_text:
			intent = new Intent(LoginActivity.this,RetrievePassordActivity.class);
			startActivity(intent);
			break;
		case R.id.register_text:
			intent = new Intent(LoginActivity.this,RegisterAcivity.class);
			startActivity(intent);
			break;
		case R.id.login_btn:
			Login();
			break;
		case R.id.weixin_login_button:
			// 微信
			currentTimeweixin = Calendar.getInstance().getTimeInMillis();  
	        // Example: clicks at 5000 and 5600 ms differ by 600, which is not over 1000, so the
	        // second is ignored; a third at 6100 differs from 5000 by 1100 and starts
	        // authorization. Because the last time starts at 0, the first click passes.
	        if (currentTimeweixin - lastClickTimeweixin > MIN_CLICK_DELAY_TIME) {  
	            lastClickTimeweixin = currentTimeweixin;  
				loginDialog.show();
				Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
				weixin.showUser(null);
				// The listener is set before authorize so the result callbacks reach
				// platformListener.
				weixin.setPlatformActionListener(platformListener); // 设置处理结果通知的监听器
				weixin.authorize();
	        }
			break;
		case R.id.qq_login_button:
			//qq
			currentTimeqq = Calendar.getInstance().getTimeInMillis();  
	        if (currentTimeqq - lastClickTimeqq > MIN_CLICK_DELAY_TIME) {  
	            lastClickTimeqq = currentTimeqq;  

			loginDialog.show();
			Platform qq = ShareSDK.getPlatform(QQ.NAME);
			qq.showUser(null);
			// 设置处理结果通知的监听器
			qq.setPlatformActionListener(platformListener);
			
			qq.authorize();
	        }
			break;
		case R.id.sina_login_button:
			//微博
			currentTimesina = Calendar.getInstance().getTimeInMillis();  
	        if (currentTimesina - lastClickTimesina > MIN_CLICK_DELAY_TIME) {  
	            lastClickTimesina = currentTimesina;  

			loginDialog.show();
			Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
			weibo.showUser(null);
			weibo.setPlatformActionListener(platformListener); // 设置处理结果通知的监听器
			weibo.authorize();
	        }
			break;

		default:
			break;
		}

	}
	private void Login() {
		String phone = login_telephone.getText().toString();
		String password = login_password.getText().toString();
		// The phone is checked first, so an empty phone and empty password give only the phone
		// hint.
		if (phone.isEmpty()) {
			ToastUtil.getShortToast(LoginActivity.this, R.string.login_prompt_mobile_hint);
		} else if (password.isEmpty()) {
			ToastUtil.getShortToast(LoginActivity.this, R.string.login_password_hint);
		} else {
			// A separate dialog for this request; this request's onFinish dismisses it, not the
			// field used by the social path.
			final LoginDialog loginDialog = new LoginDialog(LoginActivity.this);
			loginDialog.show();
			// The account is stored before the request, so it is prefilled next time even if the
			// login fails.
			PreferenceUtil.setString(LoginActivity.this,
					"user_account", phone);
			// 只在"记住密码"打开时保存密码
			PreferenceUtil.setString(LoginActivity.this, "user_password",
					PreferenceUtil.getBoolean(LoginActivity.this, "is_remember_password", false) ? password : "");
			RequestParams params = new RequestParams();
			params.put("platType", "A");// 操作系统类型A代表Android,
			params.put("platDesc", android.os.Build.MODEL);// 设备型号
			String requestId = HKApplication.application.getAppId();
			params.put("requestId", requestId);// 应用id
			params.put("method", "login");// 方法名称，向服务器端请求的方法
			params.put("password", password);
			params.put("username", phone);
			// 含密码，用POST放进请求体，不进URL
			HttpUtil.post(Urls.address, params, new JsonHttpResponseHandler() {
				@Override
				public void setRequestURI(URI requestURI) {
					Log.i(TAG, "login/setRequestURI" + requestURI.toString());
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					Log.i(TAG, "onSuccess:");
					// Nothing happens unless the reply has a result object; a non-empty error that
					// does not contain the text null is shown as a toast instead of logging in.
					JSONObject loginObj = response.optJSONObject("result");
					if (loginObj != null) {
						String error = response.optString("error");
						if (!TextUtils.isEmpty(error) && !error.contains("null")) {
							ToastUtil.getShortToast(LoginActivity.this, error);
						} else {
							JSONArray array = loginObj.optJSONArray("appUserInfoResults");
							if (null != array) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject userInfo = array.optJSONObject(i);
									// Only entries flagged isAdmin store the token and profile; if
									// several are flagged, the last one overwrites the earlier
									// values.
									if (userInfo.optBoolean("isAdmin") == true) {
										GVariable.msgToken = userInfo.optString("msgToken");
										PreferenceUtil.setString(LoginActivity.this,
												"key_token",
												GVariable.msgToken);
										PreferenceUtil.setString(LoginActivity.this,
												"useriamge", userInfo.optString("userImg"));
										PreferenceUtil.setString(LoginActivity.this,
												"username", userInfo.optString("nickName"));
										PreferenceUtil.setString(LoginActivity.this,
												"userrank", userInfo.optString("userRank"));
										PreferenceUtil.setString(LoginActivity.this, "id",
												userInfo.optString("id"));
									}
								}
								// Navigation needs a token; the broadcasts let the two fragments
								// refresh, and isFirstRegister from the reply is passed on to
								// MainActivity.
								if (!TextUtils.isEmpty(GVariable.msgToken)) {
									Intent intent = new Intent();
									intent.setAction("com.zalvavex.spinning.UPDATE_ACTION.MineFragment");
									sendBroadcast(intent);
									Intent intent2 = new Intent();
									intent2.setAction("com.zalvavex.spinning.UPDATE_ACTION.MainFragment");
									sendBroadcast(intent2);
									Intent intent3 = new Intent(LoginActivity.this, MainActivity.class);
									intent3.putExtra("isFirstRegister", response.optBoolean("isFirstRegister"));
									if(noBack==false && isInto == true ){//防止重复登录
										isInto = false;
										startActivity(intent3);
									}
									// The screen finishes whenever a token is present, even when
									// NOBACK or isInto blocks starting MainActivity.
									finish();
								}
							}
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
							if (LoginActivity.this != null) {
								ToastUtil.getShortToast(LoginActivity.this, R.string.networkerror);
							}
				}
				@Override
				public void onFinish() {
					super.onFinish();
					// onFinish runs after either outcome, so the dialog closes on success and on
					// network failure.
					if (loginDialog.isShowing()) {
						loginDialog.dismiss();
					}
				}
			});

		}
	}

//	third login
	public void ThreadLoginMode(final ThreadLogin login) {
		// Built from the ThreadLogin filled in platformListener; the platform user id is sent as
		// username under the register method, and the request is sent with get.
		RequestParams params = new RequestParams();
		params.put("platType", "A");// 操作系统类型A代表Android,
		params.put("platDesc", android.os.Build.MODEL);// 设备型号
		String requestId = HKApplication.application.getAppId();
		params.put("requestId", requestId);// 应用id
		params.put("method", "register");// 方法名称，向服务器端请求的方法
		params.put("username", login.getId());  //id
		params.put("nickName", login.getName());//昵称
		params.put("userImg", login.getAvter());//icon
		params.put("gender", login.getSex());//性别
		params.put("platForm", login.getPlatformName());//来源
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Log.i(TAG, "thirdLogin/onFailure");
				if(LoginActivity.this != null){
					ToastUtil.getShortToast(LoginActivity.this, R.string.networkerrorlogin);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG, "thirdLogin/onSuccess");
				if (LoginActivity.this != null) {
					JSONObject loginObj = response.optJSONObject("result");
					String error = response.optString("error");
					// Here the error is checked before the result, and only the exact text null
					// counts as no error.
					if (!TextUtils.isEmpty(error) && !error.equals("null")) {
						ToastUtil.getShortToast(LoginActivity.this, error);
					} else if (loginObj != null) {
						JSONArray array = loginObj
								.optJSONArray("appUserInfoResults");
						if (null != array) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject userInfo = array.optJSONObject(i);
								if (userInfo.optBoolean("isAdmin") == true) {
									GVariable.msgToken = userInfo
											.optString("msgToken");
									PreferenceUtil.setString(
											LoginActivity.this,
											"key_token",
											GVariable.msgToken);
									PreferenceUtil.setString(
											LoginActivity.this,
											"useriamge",
											userInfo.optString("userImg"));
									PreferenceUtil.setString(
											LoginActivity.this,
											"username",
											userInfo.optString("nickName"));
									PreferenceUtil.setString(
											LoginActivity.this,
											"userrank",
											userInfo.optString("userRank"));
									PreferenceUtil.setString(
											LoginActivity.this, "id",
											userInfo.optString("id"));
								}
							}
							if (!TextUtils.isEmpty(GVariable.msgToken)) {
								Intent intent = new Intent();
								intent.setAction("com.zalvavex.spinning.UPDATE_ACTION.MineFragment");
								LoginActivity.this.sendBroadcast(intent);
								Intent intent2 = new Intent();
								intent2.setAction("com.zalvavex.spinning.UPDATE_ACTION.MainFragment");
								LoginActivity.this.sendBroadcast(intent2);
								Intent intent3 = new Intent(LoginActivity.this,MainActivity.class);
								intent3.putExtra("isFirstRegister",response.optBoolean("isFirstRegister"));
								if(noBack==false && isInto ==true){
									isInto = false;
									startActivity(intent3);
								}
								finish();
							}
						}
					}
				}
			}

			@Override
			public void setRequestURI(URI requestURI) {
				Log.i(TAG, "threadlogin/setRequestURI" + requestURI.toString());
			}
			@Override
			public void onFinish() {
				super.onFinish();
				if (loginDialog.isShowing()) {
					loginDialog.dismiss();
				}
			}
		});
	}

	//三方授权验证
	 private PlatformActionListener platformListener = new PlatformActionListener()
	    {
	        @Override
	        public void onError(Platform platform, int i, Throwable throwable)
	        {
	        	 if (loginDialog.isShowing()) {
					loginDialog.dismiss();
				}
	        }

			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				ThreadLogin login = new ThreadLogin();
				String platformName = null;
				// The platform name is mapped to the server's source code; any platform matching
				// none of the three checks leaves it null, and a toast replaces the request.
				if(platform.getName().contains("SinaWeibo")){
					platformName = "SINA";
				}
				if(platform.getName().contains("QQ")){
					platformName = "QQ";
					// Example: a stored gender of m gives 男, while f or an empty value gives 女.
					if(!TextUtils.isEmpty(platform.getDb().getUserGender()) && platform.getDb().getUserGender().contains("m")){
					login.setSex("男");	
					}else{
					login.setSex("女");	
					}
				}
				if(platform.getName().contains("Wechat")){
					platformName = "WEIXIN";
					if(TextUtils.isEmpty(platform.getDb().getUserGender())){
						login.setSex("女");
					}else if(platform.getDb().getUserGender().contains("m")){
					login.setSex("男");	
					}else{
					login.setSex("女");	
					}
				}
				if(TextUtils.isEmpty(platformName)){
					ToastUtil.getShortToast(LoginActivity.this, R.string.threaderror);
				}else{
					login.setPlatformName(platformName);
		            login.setId(platform.getDb().getUserId());
		            login.setName(platform.getDb().getUserName());
		            login.setAvter(platform.getDb().getUserIcon());
		            // The profile goes through the handler so ThreadLoginMode runs on the thread
		            // that created it, not necessarily the one this callback runs on.
		            Message msg = handler.obtainMessage();
		            msg.obj = login;
		            handler.sendMessage(msg);
				}
			
			}
			@Override
			public void onCancel(Platform platform, int i) {
				 if (loginDialog.isShowing()) {
					 loginDialog.dismiss();
				}
			}

	    };
	    /**
	     * Created as a field initializer, so it binds to the looper of the thread building the
	     * activity; each message must carry a ThreadLogin in obj.
	     */
	    private Handler handler = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            ThreadLogin threadLogin = (ThreadLogin)msg.obj;
	            ThreadLoginMode(threadLogin);
	        }

	    };

			// 点击输入框以外的区域时隐藏软键盘
				public boolean dispatchTouchEvent(MotionEvent ev) {

					// Checked only on ACTION_DOWN, and the event is always passed on to super, so
					// the touch still reaches its target after the keyboard is hidden.
					if (ev.getAction() == MotionEvent.ACTION_DOWN) {

						View v = getCurrentFocus();

						if (isShouldHideKeyboard(v, ev)) {

							hideKeyboard(v.getWindowToken());

						}

					}

					return super.dispatchTouchEvent(ev);

				}

				private boolean isShouldHideKeyboard(View v, MotionEvent event) {

					if ((v != null) && (v instanceof EditText)) {

						// Example: an EditText at window position (40, 200) with width 300 and
						// height 60 spans 40 to 340 across and 200 to 260 down; a touch at (100,
						// 230) keeps the keyboard, one at (100, 300) hides it. The comparisons are
						// strict, so a touch exactly on an edge counts as outside.
						int[] l = { 0, 0 };

						v.getLocationInWindow(l);

						int left = l[0],

						top = l[1],

						bottom = top + v.getHeight(),

						right = left + v.getWidth();

						if (event.getX() > left && event.getX() < right

						&& event.getY() > top && event.getY() < bottom) {

							// 点击的是输入框区域，保留点击EditText的事件

							return false;

						} else {

							return true;

						}

					}

					// When no view has focus, or the focus is not an EditText, the keyboard is
					// left as it is.
					return false;

				}

				/**
				 * 
				 * 获取InputMethodManager，隐藏软键盘
				 */

				private void hideKeyboard(IBinder token) {

					// A null token comes from a view not attached to a window, and then nothing is
					// hidden.
					if (token != null) {

						InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

						im.hideSoftInputFromWindow(token,

						InputMethodManager.HIDE_NOT_ALWAYS);

					}

				}
}
