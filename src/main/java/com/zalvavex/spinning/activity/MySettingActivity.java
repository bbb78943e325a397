/*
 * Shows and edits the app's settings: two switches mirror boolean preferences, and rows open the
 * about and feedback screens, clear caches, log out, or start an update download. onCreate binds
 * views first (initFont, initRelativeLayout) so that initView and checkUpdate can use the fields
 * those set, then shows the cache size and fires an asynchronous version check. The check's
 * success callback stores the download address in httpurlDown, which the update row's click
 * handler later reads; until it arrives, or when the server reports no update, tapping that row
 * only shows the up-to-date toast. Logging out blanks the stored token and user fields and reopens
 * the login screen.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.LogoutDialog;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.service.DownloadService;
import com.zalvavex.spinning.unit.ACache;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.zalvavex.spinning.view.SwitchButton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URI;

import org.apache.http.Header;
import org.json.JSONObject;

public class MySettingActivity extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{
	private String TAG = "MySettingActivity";
	private SwitchButton setting_notifaction,setting_password;
	private TextView clickgetnew,setting_size;
	private Resources resource;
	private ImageLoader imgLoader;
	private RelativeLayout my_setting_update;
	/**
	 * Fetches the shared ImageLoader at construction so the cache-clear click can use it without
	 * further setup.
	 */
	public MySettingActivity() {
		super();
		imgLoader = ImageLoader.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_setting);
		PushAgent.getInstance(this).onAppStart();
		resource = this.getResources();
		// Order matters: initRelativeLayout assigns the switch fields that initView calls
		// setChecked on, and initFont assigns clickgetnew, which checkUpdate's callback shows or
		// hides.
		initFont();
		initRelativeLayout();
		
		LinearLayout my_setting_quitere = (LinearLayout) findViewById(R.id.my_setting_quitere);
		RelativeLayout my_setting_feedback = (RelativeLayout) findViewById(R.id.my_setting_feedback);
		my_setting_quitere.setOnClickListener(this);
		my_setting_feedback.setOnClickListener(this);
		
		initView(); 
		
		// An empty or absent stored token means no logged-in user, so the logout row is hidden.
		String token = PreferenceUtil.getString(this, "key_token", "");
		if(TextUtils.isEmpty(token)){
			my_setting_quitere.setVisibility(View.GONE);
		}
		
		setting_size = (TextView) findViewById(R.id.setting_size);
		// Whatever number getCacheSize returns is shown with an MB suffix, so a value of 3 reads
		// "3MB".
		setting_size.setText(String.valueOf(ACache.get(this).getCacheSize())+"MB");
		checkUpdate();
	}
	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent onResume and onPause are paired across the two lifecycle methods so the
		// analytics session covers exactly the visible time.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Both preferences default to false when never stored, so a fresh install shows both switches
	 * off.
	 */
	private void initView() {
		//初始化值
		boolean notifi = PreferenceUtil.getBoolean(this, "message_notify", false);
		setting_notifaction.setChecked(notifi);
		boolean passord = PreferenceUtil.getBoolean(this, "is_remember_password", false);
		setting_password.setChecked(passord);
	}
	/**
	 * 设置字体
	 */
	private void initFont(){
		TextView chat_back = (TextView) findViewById(R.id.chat_back);
		TextView youjiantouone =(TextView) findViewById(R.id.youjiantouone);
		TextView youjiantoufour =(TextView) findViewById(R.id.youjiantoufour);
		TextView youjiantoufive =(TextView) findViewById(R.id.youjiantoufive);
		TextView youjiantousix =(TextView) findViewById(R.id.youjiantousix);
		AliIconUtil.initIcon(this, chat_back);
		AliIconUtil.initIcon(this, youjiantouone);
		AliIconUtil.initIcon(this, youjiantoufour);
		AliIconUtil.initIcon(this, youjiantoufive);
		AliIconUtil.initIcon(this, youjiantousix);
		View left = findViewById(R.id.left);
		clickgetnew = (TextView) findViewById(R.id.clickgetnew);
        left.setOnClickListener(this);
	}
	/**
	 * RelativeLayout按钮的监听
	 */
	private void initRelativeLayout(){
		// One activity instance is the listener for every row and switch; onClick and
		// onCheckedChanged tell them apart by view id.
		setting_notifaction = (SwitchButton) findViewById(R.id.setting_notifaction);
		setting_password = (SwitchButton) findViewById(R.id.setting_password);
		RelativeLayout my_setting_aboutus = (RelativeLayout) findViewById(R.id.my_setting_aboutus);
		my_setting_update = (RelativeLayout) findViewById(R.id.my_setting_update);
		RelativeLayout my_setting_clear = (RelativeLayout) findViewById(R.id.my_setting_clear);
		my_setting_clear.setOnClickListener(this);
		my_setting_update.setOnClickListener(this);
		setting_notifaction.setOnCheckedChangeListener(this);
		setting_password.setOnCheckedChangeListener(this);
		my_setting_aboutus.setOnClickListener(this);
	}
	/**
	 * 此处是view的onClick
	 */
	@Override
	public void onClick(View v) {
		// Each case matches an id registered in initFont, initRelativeLayout or onCreate.
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.my_setting_update:
			try {
				// httpurlDown stays null until checkUpdate's success callback sees needUpdate "Y",
				// so a tap before the reply or with no update available just shows the up-to-date
				// toast.
				if(!TextUtils.isEmpty(httpurlDown)){
					// A download already flagged in GVariable.isDowning makes a second tap show
					// only the in-progress toast instead of starting another download.
					if(!GVariable.isDowning){
						download(httpurlDown);
						Toast.makeText(this, R.string.updatelastdown, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(this, R.string.updateing, Toast.LENGTH_SHORT).show();
					}
				}else
					Toast.makeText(this, R.string.updatelast, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
					e.printStackTrace();
			}
			break;
		case R.id.my_setting_clear:
			// Clearing covers ACache plus the image loader's disk and memory caches; the size
			// label is blanked rather than recomputed.
			ACache acache = ACache.get(this);
			acache.clear();
			imgLoader.clearDiskCache();
			imgLoader.clearMemoryCache();
			setting_size.setText("");
			Toast.makeText(this, R.string.clearsuccess, Toast.LENGTH_SHORT).show();
			break;
		case R.id.my_setting_aboutus:
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.my_setting_feedback:
			Intent intent2 = new Intent(this, FeedBackHeadActivity.class);
			startActivity(intent2);
			break;
		case R.id.my_setting_quitere:
			// The stored identity is wiped only after the user confirms in the dialog.
			LogoutDialog logoutDialog = new LogoutDialog(this, new LogoutDialog.LogoutListener() {
				@Override
				public void logout() {
					//重置token
					PreferenceUtil.setString(MySettingActivity.this, "key_token", "");
					PreferenceUtil.setString(MySettingActivity.this, "id", "");
					PreferenceUtil.setString(MySettingActivity.this, "username", "");
					PreferenceUtil.setString(MySettingActivity.this, "useriamge", "");
					PreferenceUtil.setString(MySettingActivity.this, "userrank", "");
					// The global token is cleared too, because registration and login keep a copy
					// in GVariable.msgToken besides the preference.
					GVariable.msgToken = "";
					//重新登录
					Intent intentLogin = new Intent(MySettingActivity.this, LoginActivity.class);
					//标志 不需要返回键
					intentLogin.putExtra("NOBACK", true);
					startActivity(intentLogin);
					// Finishing keeps this settings screen from staying on the back stack under
					// the login screen.
					finish();
				}
			});
			logoutDialog.show();
			break;
		}
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each switch writes its own key at once; the keys are the same ones initView reads, so
		// the state survives the next visit.
		switch (buttonView.getId()) {
		case R.id.setting_notifaction:
			PreferenceUtil.setBoolean(this, "message_notify", isChecked);
			break;
		case R.id.setting_password:
			PreferenceUtil.setBoolean(this, "is_remember_password", isChecked);
			break;
		}
	}
	
	/**
	 * Set true when a check starts and false by both the success and failure callbacks.
	 */
	private Boolean outTime=true;
	/**
	 * Download address from the last version check; read by the update row's click handler.
	 */
	private String httpurlDown;
	/**
	 * Sends device model, OS release, app id and installed versionCode with method "start" and
	 * reads the versionCheck block of the reply.
	 */
	private void checkUpdate() {
		RequestParams params = new RequestParams();
		String requestId = HKApplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		params.put("requestId", requestId);
		params.put("deviceId", tm.getDeviceId());
		params.put("deviceModel", android.os.Build.MODEL);
		params.put("platType", "A");
		params.put("platDesc", android.os.Build.VERSION.RELEASE);
		try {
			// If the package lookup fails, appVersion is left out and the request is still sent.
			params.put("appVersion", this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		params.put("method", "start");
		outTime=true;
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				Log.i(TAG, "checkUpdate/setRequestURI" + requestURI.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				outTime=false;
				Log.i(TAG, "checkUpdate/onSuccess" + response.toString());
				JSONObject result = response.optJSONObject("result");
				if (result != null) {
					// 版本检查信息
					JSONObject versionCheck = result.optJSONObject("versionCheck");
					if (versionCheck != null) {
						// 是否要更新
						String needUpdate = versionCheck.optString("needUpdate");
						// 是否允许跳过
						@SuppressWarnings("unused")
						String allowSkip = versionCheck.optString("allowSkip");
						// 更新描述
						@SuppressWarnings("unused")
						String verDesc = versionCheck.optString("verDesc");
						// 下载地址
						String httpurl = versionCheck.optString("downloadUrl");
						// Only the exact text "Y" counts; a missing field comes back from
						// optString as an empty string and falls to the else branch, hiding the
						// badge.
						if (needUpdate != null&&needUpdate.equals("Y")) {
							clickgetnew.setVisibility(View.VISIBLE);
							httpurlDown=httpurl;
							
							Toast.makeText(MySettingActivity.this, R.string.updatelastuser, Toast.LENGTH_SHORT).show();
						} else {
							clickgetnew.setVisibility(View.GONE);
						}
					}
				}
			}

			public void onFinish() {
				super.onFinish();
			};

			// 请求错误断网或超时
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				outTime=false;
				// A failed check leaves httpurlDown as it was, so the update row keeps its
				// previous behaviour.
				Toast.makeText(MySettingActivity.this, R.string.update_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * 下载
	 * @param dl 下载APK的地址
	 * @throws Exception
	 */
	private void download(String dl) throws Exception {
		// SDK 9及以上交给下载服务
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			// SDK 9 and above hand the address to DownloadService in the "url" extra; older
			// versions open it in a browser through a view intent.
			Intent service = new Intent(this, DownloadService.class);
			service.putExtra("url", dl);
			startService(service);
		} else {
			// 否则进浏览器去下载
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dl));
			startActivity(intent);
		}
		// The row is made unclickable once a download starts, so further taps do nothing while
		// this screen lives.
		my_setting_update.setClickable(false);
	}
}
