/*
 * Shows another user's profile: the target id arrives in the intent, one server request fetches
 * the profile, and its result fills the header texts, the avatar, a blurred background and a grid
 * of at most five article pictures. The flow is onCreate → initView → listOtherUserInfo →
 * analysisData → a posted notifyDataSetChanged. analysisData writes the shared state (list,
 * imageList, isFollower, msgToken, praiseCount) that the adapters and click handlers read later.
 * The follow icon switches between the two attention requests according to isFollower, and each
 * success flips that flag and broadcasts a refresh. A broadcast whose action is this class's full
 * name closes the screen.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.LoadingDialog;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.ACache;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.zalvavex.spinning.unit.BitmapUtil;
import com.zalvavex.spinning.unit.FastblurUnit;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.PhoneInfo;
import com.zalvavex.spinning.unit.StringUtil;
import com.zalvavex.spinning.unit.TimeUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.zalvavex.spinning.view.NoScrollGridView;
import com.zalvavex.spinning.view.RoundImageView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One onClick serves every view registered with this activity as its listener. initView registers
 * the back button and the three profile rows; other ids in the switch only react if some view with
 * that id is given this listener.
 */
public class DiscoveryPersonalActivity extends Activity implements OnClickListener {

	private final String TAG = "DiscoveryPersonalActivity";

	private ImageView fragment_my_photo;
	private ImageView fragment_my_info;
	private TextView my_age;
	private TextView my_city;
	private TextView my_gender;
	private TextView my_height;
	private TextView my_weight;
	private TextView my_single;
	private TextView title;
	private ScrollView scrollview;
	private GridAdapter gridAdapter;
	private NoScrollGridView photo_gridview;
	private TextView fragment_my_name;
	private RelativeLayout title_layout;
	private Resources res;
	private ImageView my_top_bg;
	private ACache acache;
	private ImageLoader imgLoader = ImageLoader.getInstance();
	/**
	 * One map per entry of the response's listArticle, built by analysisData and read by
	 * ListAdapter. Keys are strings, and the values are strings except isPraise, which is a
	 * Boolean.
	 */
	private ArrayList<HashMap> list = new ArrayList<HashMap>();
	/**
	 * Picture paths of every article, in response order, appended by analysisData. GridAdapter
	 * shows only the first five, but a grid tap hands the whole list to ImagePagerActivity.
	 */
	private ArrayList<String> imageList = new ArrayList<String>();
	/**
	 * Sent as the page parameter of listOtherUserInfo; 1 requests the first page.
	 */
	private int page = 1;
	/**
	 * Id of the profile being shown, read from the intent extra "id"; sent with listOtherUserInfo
	 * and passed on to DiscoverMySelfActivity.
	 */
	private String userid;
	/**
	 * analysisData compares the response id with this value to pick the title, and the no-argument
	 * attention helpers send nothing while it is empty.
	 */
	private String userID;
	/**
	 * Token taken from the listOtherUserInfo result and passed to the attention and fans lists. It
	 * is null until that request succeeds.
	 */
	private String msgToken;
	/**
	 * Boxed and null until analysisData runs; the follow icon listener unboxes it, so that
	 * listener is attached only after the value is assigned.
	 */
	private Boolean isFollower;
	/**
	 * Screen width in dp minus 20, set in onCreate; GridAdapter derives each cell's weight and
	 * height from it.
	 */
	private int screenWidth;

	/**
	 * Avatar options used by ListAdapter: memory and disk caching, RGB_565 decoding (2 bytes per
	 * pixel instead of 4), and the default user photo while loading, on failure and for an empty
	 * URI.
	 */
	private final DisplayImageOptions headoptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.showImageOnFail(R.drawable.user_default_photo)
			.showImageOnLoading(R.drawable.user_default_photo)
			.showImageForEmptyUri(R.drawable.user_default_photo).build();

	/**
	 * Finishes the activity for any broadcast matching the filter registered in onCreate. It is
	 * unregistered in onDestroy, so both calls must stay paired.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};


	/**
	 * Setup order matters: window feature, then layout, then receiver, then the target id and
	 * width, and last initView, which starts the network request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		acache = ACache.get(this);
		// Must come before setContentView; Android throws if a window feature is requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_discovery_personal);
		// Reports the app start to the Umeng push agent.
		PushAgent.getInstance(this).onAppStart();

		// 植入监听
		IntentFilter filter = new IntentFilter(
				"com.zalvavex.spinning.activity.DiscoveryPersonalActivity");
		// The action is this class's full name, so another screen can close this one by
		// broadcasting that string.
		registerReceiver(updateReceiver, filter);

		userid = getIntent().getStringExtra("id");

		// 得到屏幕宽
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		// Converts pixels to dp, rounding to nearest by adding 0.5 before truncation, then
		// subtracts 20. Example: 1080 px at density 3.0 gives 360.5, truncated to 360, minus 20 =
		// 340.
		screenWidth = (int) (dm.widthPixels / density + 0.5f) - 20;

		// initView ends by calling listOtherUserInfo, so every view field is found before a
		// response can touch it.
		initView();
	}

	/**
	 * 友盟开始统计
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 友盟结束统计
	 */
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * ImageLoader.getInstance returns the shared singleton, so these calls empty the memory and
	 * disk image caches for the whole app, not only for this screen.
	 */
	protected void onDestroy() {
		super.onDestroy();
		imgLoader.clearMemoryCache();
		imgLoader.clearDiskCache();
		// Pairs with registerReceiver in onCreate; leaving the receiver registered would leak this
		// activity.
		unregisterReceiver(updateReceiver);
	}


	/** 初始化界面 */
	private void initView() {
		// Looks up all views, wires the click listeners and the photo grid, then requests the
		// profile data.
		title_layout = (RelativeLayout) findViewById(R.id.title_layout);

		scrollview = (ScrollView) findViewById(R.id.scrollview);


		TextView left_btn = (TextView) findViewById(R.id.left_btn);
		AliIconUtil.initIcon(this, left_btn);
		left_btn.setOnClickListener(this);

		TextView youjiantouone = (TextView) findViewById(R.id.youjiantouone);
		TextView youjiantoutwo = (TextView) findViewById(R.id.youjiantoutwo);
		TextView youjiantouthree = (TextView) findViewById(R.id.youjiantouthree);
	
		AliIconUtil.initIcon(this, youjiantouone);
		AliIconUtil.initIcon(this, youjiantoutwo);
		AliIconUtil.initIcon(this, youjiantouthree);
		
		RelativeLayout persion_dynamic = (RelativeLayout) findViewById(R.id.persion_dynamic);
		
		RelativeLayout persion_connection = (RelativeLayout) findViewById(R.id.persion_connection);
		
		RelativeLayout persion_fans = (RelativeLayout) findViewById(R.id.persion_fans);
		
		// The three rows go to onClick, which opens the user's dynamics, the attention list or the
		// fans list.
		persion_dynamic.setOnClickListener(this);
		
		persion_connection.setOnClickListener(this);
		
		persion_fans.setOnClickListener(this);

		photo_gridview = (NoScrollGridView) findViewById(R.id.photo_gridview);

		my_age = (TextView) findViewById(R.id.my_age);
		my_city = (TextView) findViewById(R.id.my_city);
		my_gender = (TextView) findViewById(R.id.my_gender);
		my_height = (TextView) findViewById(R.id.my_height);
		my_weight = (TextView) findViewById(R.id.my_weight);
		my_single = (TextView) findViewById(R.id.my_single);

		title = (TextView) findViewById(R.id.title);

		fragment_my_photo = (ImageView) findViewById(R.id.fragment_my_photo);

		my_top_bg = (ImageView) findViewById(R.id.my_top_bg);

		fragment_my_name = (TextView) findViewById(R.id.fragment_my_name);

		fragment_my_info = (ImageView) findViewById(R.id.fragment_my_info);

		// Starts as "not followed" until analysisData sets the icon from isFollower.
		fragment_my_info.setImageResource(R.drawable.persion_uncontent);

		// The adapter starts with zero cells because imageList is empty; analysisData fills the
		// list and posts a refresh.
		gridAdapter = new GridAdapter();
		photo_gridview.setAdapter(gridAdapter);
		// On a tap, records the on-screen x, y, width and height of each grid cell in adapter
		// order. It then passes these records, the full image list and the tapped index to
		// ImagePagerActivity.
		OnItemClickListener gridItemListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int cellCount = parent.getCount();
				ArrayList<HashMap<String, Object>> imgLocList = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < cellCount; i++) {
					HashMap<String, Object> locMap = new HashMap<String, Object>();
					int[] location = new int[2];
					View childView = parent.getChildAt(i);
					// Fills location with the view's top-left corner in screen pixels: index 0 is
					// x, index 1 is y.
					childView.getLocationOnScreen(location);
					locMap.put("locationX", location[0]);
					locMap.put("locationY", location[1]);
					locMap.put("width", childView.getWidth());
					locMap.put("height", childView.getHeight());
					imgLocList.add(locMap);
				}
				Intent intent = new Intent(DiscoveryPersonalActivity.this,
						ImagePagerActivity.class);
				intent.putExtra("image_urls", imageList);
				intent.putExtra("image_index", position);
				if (imgLocList != null) {
					intent.putExtra("imgLocList", imgLocList);
				}
				startActivity(intent);
				// Zero resource ids turn off the default window transition between the two
				// activities.
				overridePendingTransition(0, 0);
			}
		};

		photo_gridview.setOnItemClickListener(gridItemListener);

		// Runs last, so the adapter and listeners exist before the asynchronous response can
		// arrive.
		listOtherUserInfo();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;

		case R.id.concern_btn:
			concern();
			break;
		case R.id.persion_dynamic:
			// Opens the user's dynamics only when an id was supplied; fromMine false marks it as
			// someone else's page.
			Intent intent=new Intent(this,DiscoverMySelfActivity.class);
			if (!TextUtils.isEmpty(userid)) {
				intent.putExtra("id", userid);
				intent.putExtra("fromMine", false);
				startActivity(intent);
			}
			break;
		case R.id.persion_connection:
			Intent intent2=new Intent(this,DiscoveryAttentionListActivity.class);
			// Passes the msgToken from the profile response; before that response arrives it is
			// null.
			intent2.putExtra("msgToken", msgToken);
			startActivity(intent2);
			break;
		case R.id.persion_fans:
			
			Intent intent3=new Intent(this,DiscoveryFansListActivity.class);
			intent3.putExtra("msgToken", msgToken);
			startActivity(intent3);
			break;
		// Only logs; no other action is bound to this id.
		case R.id.attention_lab_click:
			Log.i(TAG, "attention_lab_click");
			break;
		case R.id.fans_lab_click:
			checkFans();
			break;
		default:
			break;
		}

	}

	/**
	 * Opens the fans list with the response msgToken, the same as the persion_fans branch of
	 * onClick.
	 */
	private void checkFans() {
		Intent intent = new Intent(this, DiscoveryFansListActivity.class);
		intent.putExtra("msgToken", msgToken);
		startActivity(intent);
	}

	private void concern() {
	}

	/**
	 * Set true when a request starts and false when its success or failure callback runs; the
	 * attention helpers that take an id argument leave it alone.
	 */
	boolean outTime;

	/**
	 * Follows the user held in the userID field, and does nothing when that field is empty. The
	 * token comes from the preference key_token, with an empty string when it is absent. On
	 * success this variant only logs an error containing 500 and leaves the UI unchanged.
	 */
	private void addAttentionUser() {
		if (!TextUtils.isEmpty(userID)) {
			RequestParams parmas = new RequestParams();
			String requestId = HKApplication.application.getAppId();
			String imei = HKApplication.getIMEI(this);
			String mymsgToken = PreferenceUtil.getString(this, "key_token", "");
			parmas.put("requestId", requestId);
			parmas.put("msgToken", mymsgToken);
			parmas.put("deviceId", imei);
			parmas.put("platType", "Android");
			// Brand and model joined by one space. String.valueOf turns a null brand into the text
			// "null" instead of throwing.
			parmas.put("platDesc",
					new StringBuilder(String.valueOf(PhoneInfo.getBrand()))
							.append(" ").append(PhoneInfo.getModel())
							.toString());
			parmas.put("method", "addAttentionUser");
			parmas.put("id", userID);
			outTime = true;
			// Asynchronous request. The loopj handler delivers its callbacks on the thread that
			// created it, here the UI thread, so the callbacks may touch views.
			HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
				public void setRequestURI(URI requestURI) {
					super.setRequestURI(requestURI);
					LogUtil.i(TAG, "addAttentionUser" + "/setRequestURI",
							requestURI.toString());
				};

				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					outTime = false;
					ToastUtil.showToast(DiscoveryPersonalActivity.this,
							R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
				};

				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					outTime = false;
					response.optJSONObject("result");
					String error = response.optString("error");
					// The server's error is detected only when its text contains 500. Any other
					// error text, or none, counts as success.
					if (!TextUtils.isEmpty(error) && error.contains("500")) {
						LogUtil.i(TAG, "addAttentionUser" + "/setRequestURI",
								error);
					}
				};

			});
		}
	}

	/**
	 * Unfollows the user held in the userID field, with the same parameters and error handling as
	 * the no-argument addAttentionUser.
	 */
	private void removeAttentionUser() {

		if (!TextUtils.isEmpty(userID)) {
			RequestParams parmas = new RequestParams();
			String requestId = HKApplication.application.getAppId();
			String imei = HKApplication.getIMEI(this);
			String mymsgToken = PreferenceUtil.getString(this, "key_token", "");
			parmas.put("requestId", requestId);
			parmas.put("msgToken", mymsgToken);
			parmas.put("deviceId", imei);
			parmas.put("platType", "Android");
			parmas.put("platDesc",
					new StringBuilder(String.valueOf(PhoneInfo.getBrand()))
							.append(" ").append(PhoneInfo.getModel())
							.toString());
			parmas.put("method", "removeAttentionUser");
			parmas.put("id", userID);
			outTime = true;
			HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
				public void setRequestURI(URI requestURI) {
					super.setRequestURI(requestURI);
					LogUtil.i(TAG, "removeAttentionUser" + "/setRequestURI",
							requestURI.toString());
				};

				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					outTime = false;
					ToastUtil.showToast(DiscoveryPersonalActivity.this,
							R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
				};

				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					outTime = false;
					response.optJSONObject("result");
					String error = response.optString("error");
					if (!TextUtils.isEmpty(error) && error.contains("500")) {
						LogUtil.i(TAG, "removeAttentionUser" + "/setRequestURI",
								error);
					}
				};

				public void onFinish() {
					super.onFinish();
				};

			});
		}

	}

	/**
	 * Sends a praise for one article; an empty id sends nothing. On success it shows the given
	 * view, slides it up and hides it when the animation ends. The caller has already flipped the
	 * like icon and count before this request.
	 */
	private void praiseDiscover(String id, final View view) {
		if (!TextUtils.isEmpty(id)) {
			RequestParams parmas = new RequestParams();
			String requestId = HKApplication.application.getAppId();
			String imei = HKApplication.getIMEI(this);
			String mymsgToken = PreferenceUtil.getString(this, "key_token", "");
			parmas.put("requestId", requestId);
			parmas.put("msgToken", mymsgToken);
			parmas.put("deviceId", imei);
			parmas.put("platType", "Android");
			parmas.put("platDesc",
					new StringBuilder(String.valueOf(PhoneInfo.getBrand()))
							.append(" ").append(PhoneInfo.getModel())
							.toString());
			parmas.put("method", "praiseDiscover");
			parmas.put("id", id);
			outTime = true;
			HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
				public void setRequestURI(URI requestURI) {
					super.setRequestURI(requestURI);
					LogUtil.i(TAG, "praiseDiscover" + "/setRequestURI",
							requestURI.toString());
				};

				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					outTime = false;
					ToastUtil.showToast(DiscoveryPersonalActivity.this,
							R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
				};

				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					outTime = false;
					response.optJSONObject("result");
					String error = response.optString("error");
					if (!TextUtils.isEmpty(error) && error.contains("500")) {
						LogUtil.i(TAG, "praiseDiscover" + "/setRequestURI",
								error);
					} else {
						view.setVisibility(View.VISIBLE);
						// Absolute pixel deltas: the view moves from its place to 200 px above it,
						// with no horizontal move.
						TranslateAnimation animation = new TranslateAnimation(
								0.0f, 0.0f, 0.0f, -200f);
						animation.setDuration(1000);// 设置动画持续时间
						animation.setRepeatMode(Animation.INFINITE);// 设置重复的方式
						AnimationListener animListener = new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// Fires after the one-second run, since no repeat count is set.
								// The view is hidden only if it is still visible.
								if (view.getVisibility() == View.VISIBLE) {
									view.setVisibility(View.GONE);
								}
							}
						};
						animation.setAnimationListener(animListener);
						view.startAnimation(animation);
					}
				};

				public void onFinish() {
					super.onFinish();
				};

			});
		}
	}

	/**
	 * Marks an article as collected. Unlike praiseDiscover it has no empty-id check, so the
	 * request is sent for any id string.
	 */
	private void addDiscoverCollection(String id) {
		RequestParams parmas = new RequestParams();
		String requestId = HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(this);
		String mymsgToken = PreferenceUtil.getString(this, "key_token", "");
		parmas.put("requestId", requestId);
		parmas.put("msgToken", mymsgToken);
		parmas.put("deviceId", imei);
		parmas.put("platType", "Android");
		parmas.put("platDesc",
				new StringBuilder(String.valueOf(PhoneInfo.getBrand()))
						.append(" ").append(PhoneInfo.getModel()).toString());
		parmas.put("method", "addDiscoverCollection");
		parmas.put("id", id);
		outTime = true;
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "addDiscoverCollection" + "/setRequestURI",
						requestURI.toString());
			};

			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				outTime = false;
				ToastUtil.showToast(DiscoveryPersonalActivity.this,
						R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
			};

			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				outTime = false;
				response.optJSONObject("result");
				String error = response.optString("error");
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG, "addDiscoverCollection" + "/setRequestURI",
							error);
				}
			};

			public void onFinish() {
				super.onFinish();
			};

		});
	}

	/**
	 * Removes an article from the collection, with the same parameters and handling as
	 * addDiscoverCollection.
	 */
	private void removeDiscoverCollection(String id) {
		RequestParams parmas = new RequestParams();
		String requestId = HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(this);
		String mymsgToken = PreferenceUtil.getString(this, "key_token", "");
		parmas.put("requestId", requestId);
		parmas.put("msgToken", mymsgToken);
		parmas.put("deviceId", imei);
		parmas.put("platType", "Android");
		parmas.put("platDesc",
				new StringBuilder(String.valueOf(PhoneInfo.getBrand()))
						.append(" ").append(PhoneInfo.getModel()).toString());
		parmas.put("method", "removeDiscoverCollection");
		parmas.put("id", id);
		outTime = true;
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "removeDiscoverCollection" + "/setRequestURI",
						requestURI.toString());
			};

			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				outTime = false;
				ToastUtil.showToast(DiscoveryPersonalActivity.this,
						R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
			};

			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				outTime = false;
				response.optJSONObject("result");
				String error = response.optString("error");
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG, "removeDiscoverCollection" + "/setRequestURI",
							error);
				}
			};

			public void onFinish() {
				super.onFinish();
			};

		});
	}

	/**
	 * 获取数据
	 */
	private void listOtherUserInfo() {

		// The dialog blocks the screen until onFinish, which loopj calls after either success or
		// failure.
		final LoadingDialog dialog = new LoadingDialog(
				DiscoveryPersonalActivity.this,
				res.getString(R.string.xlistview_header_hint_loading));
		dialog.show();
		RequestParams parmas = new RequestParams();
		String requestId = HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(this);
		parmas.put("requestId", requestId);
		// Uses the global GVariable token here, not the key_token preference read by the
		// no-argument helpers.
		parmas.put("msgToken", GVariable.msgToken);
		parmas.put("deviceId", imei);
		parmas.put("platType", "Android");
		parmas.put("platDesc",
				new StringBuilder(String.valueOf(PhoneInfo.getBrand()))
						.append(" ").append(PhoneInfo.getModel()).toString());
		parmas.put("method", "listOtherUserInfo");
		parmas.put("id", userid);
		parmas.put("page", page);
		outTime = true;
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "listOtherUserInfo" + "/setRequestURI",
						requestURI.toString());
			};

			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				outTime = false;
				ToastUtil.showToast(DiscoveryPersonalActivity.this,
						R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
			};

			// msgToken is stored before analysisData runs, because analysisData copies it into
			// every article map.
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				outTime = false;
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG, "listOtherUserInfo" + "/setRequestURI",
							error);
				} else if (result != null) {
					Log.i(TAG, "result=" + result);
					msgToken = result.optString("msgToken");
					analysisData(result);
				}
			};

			// Closes the loading dialog for both outcomes. The isShowing check skips a dialog that
			// was already closed.
			public void onFinish() {
				super.onFinish();
				if (dialog.isShowing()) {
					dialog.cancel();
				}
			};

		});
	}

	/**
	 * 解析数据
	 */
	private void analysisData(JSONObject jsonObject) {
		// Fills the header and profile fields, starts the avatar load, and builds list and
		// imageList from the articles. It then sets the follow state and schedules the grid
		// refresh. A null object changes nothing.
		if (jsonObject != null) {
			String nickName = null;
			// optString returns an empty string, not null, for a missing key, so this block runs
			// for every response and a missing nickName shows as empty.
			if (jsonObject.optString("nickName") != null) {
				nickName = jsonObject.optString("nickName");
				// If the response id differs from userID, the title is the nickname followed by
				// the other-person suffix. Only an exact match uses the own-dynamic title.
				if(!jsonObject.optString("id").equals(userID)) {
					title.setText(nickName + res.getString(R.string.my_people_dynamic));
				} else {
					title.setText(res.getString(R.string.my_dynamic));
				}

				fragment_my_name.setText(nickName);
			}
			String userImg = null;
			if (jsonObject.optString("userImg") != null) {
				userImg = jsonObject.optString("userImg");
				// 取地址末尾4个字符判断是否为gif
				final String userImgSuffix = userImg.length() >= 4
						? userImg.substring(userImg.length()-4, userImg.length()) : userImg;
				// One load feeds both images: the listener sets the avatar and decides how the
				// background is drawn.
				imgLoader.displayImage(userImg, my_top_bg, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String arg0, View arg1) {
					}
					
					@Override
					public void onLoadingFailed(String arg0, View arg1,
							FailReason arg2) {
						// On failure the bundled head_bg is blurred with radius 10. A non-GIF path
						// shows it fully opaque, falling back to the unblurred resource if the
						// blur returns null. A GIF path shows the blurred bitmap at 10% opacity.
						Bitmap blurredBg=FastblurUnit.fastblur(BitmapFactory.decodeResource(getResources(), R.drawable.head_bg), 10);
						if (!userImgSuffix.contains(".gif")) {
						my_top_bg.setAlpha(1.0f);
						if (blurredBg!=null) {
							my_top_bg.setImageBitmap(blurredBg);
						}else {
							my_top_bg.setImageResource(R.drawable.head_bg);
						}
					}else {
						my_top_bg.setImageBitmap(blurredBg);
						my_top_bg.setAlpha(0.1f);// 设置透明度
					}
					}
					
					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
						// The loaded bitmap goes unblurred into the avatar. For a non-GIF path the
						// background gets a radius-10 blurred copy at full opacity; for a GIF path
						// it gets the raw bitmap at 10% opacity.
						fragment_my_photo.setImageBitmap(arg2);	
						if (!userImgSuffix.contains(".gif")) {
						my_top_bg.setAlpha(1.0f);
						if (arg2!=null) {
							my_top_bg.setImageBitmap(FastblurUnit.fastblur(arg2, 10));	
						}else {
							my_top_bg.setImageResource(R.drawable.head_bg);	
						}
					}else {
						my_top_bg.setImageBitmap(arg2);
						my_top_bg.setAlpha(0.1f);// 设置透明度
					}
					}
					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
					}
				});
			}


			// A missing key yields an empty string, which setValue still writes, so that field's
			// text becomes empty.
			setValue(my_age, jsonObject.optString("age"));
			setValue(my_city, jsonObject.optString("comeFrom"));
			setValue(my_gender, jsonObject.optString("gender"));
			setValue(my_height, jsonObject.optString("height"));
			setValue(my_weight, jsonObject.optString("weight"));
			setValue(my_single, jsonObject.optString("userSignature"));

			// Each article becomes one map. The profile's userImg, nickName and msgToken are
			// copied into every map, imgPath is the first picture only, and every picture path is
			// appended to imageList.
			JSONArray listArticle = jsonObject.optJSONArray("listArticle");
			if (listArticle != null) {
				int listArticleLen = listArticle.length();
				for (int i = 0; i < listArticleLen; i++) {
					// opt returns null for an index out of range, and a non-object entry fails the
					// cast; either case ends this callback with an exception.
					JSONObject jObject = (JSONObject) listArticle.opt(i);
					jObject.optJSONObject("appUserInfoResult");
					JSONArray contentPicturesJ = jObject
							.optJSONArray("contentPictures");
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", jObject.optString("id"));
					map.put("txt", jObject.optString("txt"));
					map.put("createDate", jObject.optString("createDate"));
					map.put("isCollection", jObject.optString("isCollection"));
					map.put("commentCounts", jObject.optString("commentCounts"));
					map.put("ups", jObject.optString("ups"));
					// Stored as a Boolean, unlike the other fields, which are strings; ListAdapter
					// casts it straight back.
					map.put("isPraise", jObject.optBoolean("isPraise"));
					map.put("userImg", userImg);
					map.put("nickName", nickName);
					map.put("msgToken", msgToken);
					// An article without pictures gets no imgPath key, and ListAdapter then skips
					// its content image.
					if (contentPicturesJ != null && contentPicturesJ.length() > 0) {
						JSONObject firstPicture = (JSONObject) contentPicturesJ.opt(0);
						map.put("imgPath", firstPicture.optString("imgPath"));
						int contentPicturesJLen = contentPicturesJ.length();
						for (int j = 0; j < contentPicturesJLen; j++) {
							JSONObject picture = (JSONObject) contentPicturesJ.opt(j);
							imageList.add(picture.optString("imgPath"));
						}

					}
					list.add(map);
				}
			}

			if (jsonObject.optString("isFollower") != null) {
				Boolean.parseBoolean(jsonObject.optString("isFollower"));
			}
			// Missing or unparsable values count as not following. The Android optBoolean also
			// accepts the strings "true" and "false" in any case.
			isFollower = jsonObject.optBoolean("isFollower", false);
			if (isFollower) {
				fragment_my_info.setImageResource(R.drawable.persion_content);
			} else {
				fragment_my_info.setImageResource(R.drawable.persion_uncontent);
			}
			// The click reads isFollower at tap time, so after a successful request the next tap
			// sends the opposite action.
			final String id = jsonObject.optString("id").toString();
			fragment_my_info.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isFollower) {
						removeAttentionUser(id);
					} else {
						addAttentionUser(id);
					}
				}
			});
			// Replaced only when the value is numeric; otherwise the previous count stays, 0
			// before any response.
			if (jsonObject.optString("praiseCount") != null && StringUtil.isNumeric(jsonObject.optString("praiseCount"))) {
				praiseCount = jsonObject.optInt("praiseCount");
			}
			// The Handler binds to the current thread's looper, the UI thread here. The grid
			// refresh therefore runs after this callback returns, once list and imageList are
			// complete.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (gridAdapter != null) {
						gridAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	/**
	 * Praise total from the profile response, raised or lowered by one on each like tap in
	 * ListAdapter.
	 */
	private int praiseCount;

	/**
	 * Skips only null; an empty string still replaces the current text.
	 */
	private void setValue(TextView textView, String str) {
		if (str != null) {
			textView.setText(str);
		}
	}

	/** 添加关注 */
	private void addAttentionUser(final String userID) {
		if (!TextUtils.isEmpty(userID)) {
			RequestParams parmas = new RequestParams();
			String requestId = HKApplication.application.getAppId();
			String imei = ((TelephonyManager) (getSystemService(Context.TELEPHONY_SERVICE)))
					.getDeviceId();
			parmas.put("deviceId", imei);
			// RequestParams keeps one value per key, so the later put of "Android" replaces this
			// "A".
			parmas.put("platType", "A");
			parmas.put("platDesc", Build.MODEL);
			parmas.put("requestId", requestId);
			parmas.put("msgToken", GVariable.msgToken);
			parmas.put("platType", "Android");
			parmas.put("method", "addAttentionUser");
			parmas.put("id", userID);
			final LoadingDialog dialog = new LoadingDialog(
					DiscoveryPersonalActivity.this,
					res.getString(R.string.xlistview_header_hint_loading));
			dialog.show();
			HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
				public void setRequestURI(URI requestURI) {
					super.setRequestURI(requestURI);
					LogUtil.i(TAG, "addAttentionUser" + "/setRequestURI",
							requestURI.toString());
				};

				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					ToastUtil.getShortToast(DiscoveryPersonalActivity.this,
							R.string.getno);
				};

				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					response.optJSONObject("result");
					String error = response.optString("error");
					if (!TextUtils.isEmpty(error) && error.contains("500")) {
						LogUtil.i(TAG, "addAttentionUser" + "/setRequestURI",
								error);
					} else {
						fragment_my_info
								.setImageResource(R.drawable.persion_content);
						isFollower = true;
						// Tells the attention list screen to refresh after the follow state
						// changed.
						Intent intent = new Intent(
								"com.zalvavex.spinning.UPDATE_ACTION.DiscoveryAttentionListActivity");
						sendBroadcast(intent);
					}
				};

				// The dialog closes whether the request succeeded or failed.
				public void onFinish() {
					super.onFinish();
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				};

			});
		}
	}

	/** 取消关注 */
	private void removeAttentionUser(final String userID) {
		if (!TextUtils.isEmpty(userID)) {
			RequestParams parmas = new RequestParams();
			String requestId = HKApplication.application.getAppId();
			String imei = ((TelephonyManager) (getSystemService(Context.TELEPHONY_SERVICE)))
					.getDeviceId();
			parmas.put("deviceId", imei);
			parmas.put("platType", "A");
			parmas.put("platDesc", Build.MODEL);
			parmas.put("requestId", requestId);
			parmas.put("msgToken", GVariable.msgToken);
			parmas.put("platType", "Android");
			parmas.put("method", "removeAttentionUser");
			parmas.put("id", userID);
			final LoadingDialog dialog = new LoadingDialog(
					DiscoveryPersonalActivity.this,
					res.getString(R.string.xlistview_header_hint_loading));
			dialog.show();
			HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
				public void setRequestURI(URI requestURI) {
					super.setRequestURI(requestURI);
					LogUtil.i(TAG, "removeAttentionUser" + "/setRequestURI",
							requestURI.toString());
				};

				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					ToastUtil.getShortToast(DiscoveryPersonalActivity.this,
							R.string.getno);
				};

				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					response.optJSONObject("result");
					String error = response.optString("error");
					if (!TextUtils.isEmpty(error) && error.contains("500")) {
						LogUtil.i(TAG, "removeAttentionUser" + "/setRequestURI",
								error);
					} else {
						fragment_my_info
								.setImageResource(R.drawable.persion_uncontent);
						isFollower = false;
						Intent intent = new Intent(
								"com.zalvavex.spinning.UPDATE_ACTION.DiscoveryAttentionListActivity");
						sendBroadcast(intent);
					}
				};

				public void onFinish() {
					super.onFinish();
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				};

			});

		}
	}

	/**
	 * Feeds the photo grid from imageList. Cell i shows imageList entry i, so the grid click's
	 * index matches the list passed to the pager.
	 */
	private class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Caps the grid at five cells: seven pictures give 5 cells, three give 3, and none
			// gives 0.
			return imageList.size() <= 5 ? imageList.size() : 5;
		}

		@Override
		public String getItem(int position) {
			String imageUrl = null;
			if (imageList != null) {
				imageUrl = imageList.get(position);
			}

			return imageUrl;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(
						DiscoveryPersonalActivity.this).inflate(
						R.layout.item_discovery_person_image_grid, parent,
						false);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String imageUrl = getItem(position);

			// The cast holds only while the image's parent in item_discovery_person_image_grid is
			// a LinearLayout.
			LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) holder.image
					.getLayoutParams();
			// Sizes come from screenWidth. Example: 340 gives weight 68 and height 170 px, both by
			// integer division.
			para.weight = screenWidth / 5;
			para.height = screenWidth / 2;
			LogUtil.i(TAG, "para.weight=" + para.weight + ",para.height="
					+ para.height);
			holder.image.setLayoutParams(para);

			// A null path leaves whatever image the recycled cell already held.
			if (imageUrl != null) {
				imgLoader.displayImage(imageUrl, holder.image,
						HKApplication.options(R.drawable.head_bg));
			}

			return convertView;
		}

		/**
		 * Caches the cell's image view in the row's tag so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			public ImageView image;
		}

	}

	/**
	 * Renders article rows from list with avatar, time, text, like, collection and comment
	 * controls. Each row's state is kept in view tags so the click listeners can toggle it without
	 * rereading the map.
	 */
	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public HashMap getItem(int position) {
			HashMap map = null;
			if (list != null) {
				map = list.get(position);
			}

			return map;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(
						DiscoveryPersonalActivity.this).inflate(
						R.layout.item_discovery_concern, parent, false);
				holder.head_icon = (RoundImageView) convertView
						.findViewById(R.id.head_icon);
				holder.nickname = (TextView) convertView
						.findViewById(R.id.nickname);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.content_image = (ImageView) convertView
						.findViewById(R.id.content_image);
				holder.collect_box = (ImageView) convertView
						.findViewById(R.id.collect_box);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.like_click = (LinearLayout) convertView
						.findViewById(R.id.like_click);
				holder.likes_num = (TextView) convertView
						.findViewById(R.id.likes_num);
				holder.share_click = (LinearLayout) convertView
						.findViewById(R.id.share_click);
				holder.reply_click = (LinearLayout) convertView
						.findViewById(R.id.reply_click);
				holder.reply_num = (TextView) convertView
						.findViewById(R.id.reply_num);
				holder.like_icon_image = (ImageView) convertView
						.findViewById(R.id.like_icon_image);
				holder.like_icon = (ImageView) convertView
						.findViewById(R.id.like_icon);
				holder.comments_icon = (ImageView) convertView
						.findViewById(R.id.comments_icon);
				holder.discovery_share_icon = (ImageView) convertView
						.findViewById(R.id.discovery_share_icon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each field below is applied only if present. A recycled row therefore keeps its
			// previous value for any field the current map lacks.
			final HashMap map = getItem(position);
			if (map != null) {
				// Tapping the picture opens ShowImageActivity with the URL and the view's screen
				// position and size.
				if (map.get("imgPath") != null) {
					final String imgPath = map.get("imgPath").toString();
					imgLoader.displayImage(imgPath, holder.content_image);
					OnClickListener imageClickListener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									DiscoveryPersonalActivity.this,
									ShowImageActivity.class);
							intent.putExtra("url", imgPath);
							int[] location = new int[2];
							v.getLocationOnScreen(location);
							intent.putExtra("locationX", location[0]);
							intent.putExtra("locationY", location[1]);
							intent.putExtra("width", v.getWidth());
							intent.putExtra("height", v.getHeight());
							startActivity(intent);
							overridePendingTransition(0, 0);
						}
					};
					holder.content_image.setOnClickListener(imageClickListener);

				}
				if (map.get("userImg") != null) {
					String userImg = map.get("userImg").toString();
					imgLoader.displayImage(userImg, holder.head_icon,
							headoptions);
				}
				if (map.get("nickName") != null) {
					String nickName = map.get("nickName").toString();
					holder.nickname.setText(nickName);
				}
				if (map.get("createDate") != null) {
					String createDate = map.get("createDate").toString();
					Date startTimeDate = TimeUtil.stringToDate(createDate);
					Date now = new Date();
					new SimpleDateFormat("MM-dd HH:mm");
					long[] timeDiff = TimeUtil
							.compareTimes(now, startTimeDate);
					// At least one day shows a month-and-minute date. Otherwise at least one hour
					// shows "N" plus the hours suffix, at least three minutes shows "N" plus the
					// minutes suffix, and anything less shows "just now". Example: 2 h 15 min
					// gives "2" plus the hours suffix.
					if (timeDiff[0] >= 1) {
						holder.time.setText(TimeUtil.stringToDateMontMinute(createDate));
					} // 依次为：天数，小时，分钟
					else if (timeDiff[1] >= 1) {
						holder.time.setText(timeDiff[1]
								+ res.getString(R.string.hours_before));
					} else if (timeDiff[2] >= 3) {
						holder.time.setText(timeDiff[2]
								+ res.getString(R.string.minutes_before));
					} else {
						holder.time.setText(res.getString(R.string.just_now));
					}
				}
				// A JSON null reaches the map through optString as the text "null", so that text
				// is treated like a missing value.
				if (map.get("txt") != null && !"null".equals(map.get("txt"))) {
					String txt = map.get("txt").toString();
					holder.content.setText(txt);
				}
				if (map.get("ups") != null && !"null".equals(map.get("ups"))) {
					String ups = map.get("ups").toString();
					holder.likes_num.setText(ups);
				}
				if (map.get("isPraise") != null
						&& !"null".equals(map.get("isPraise"))) {
					boolean isPraise = (Boolean) map.get("isPraise");
					Log.i(TAG, "获取得到的：" + isPraise);
					if (isPraise) {
						// The tag holds the liked state that the like listener reads and flips.
						holder.like_icon.setTag(true);
						holder.like_icon
								.setImageResource(R.drawable.like_pressed_icon);
					} else {
						holder.like_icon.setTag(false);
						holder.like_icon.setImageResource(R.drawable.like_icon);
					}
				}
				if (map.get("commentCounts") != null
						&& !"null".equals(map.get("commentCounts"))) {
					String commentCounts = map.get("commentCounts").toString();
					holder.reply_num.setText(commentCounts);
				}
				if (map.get("isCollection") != null) {
					// Stored as a string, so parseBoolean is true only for "true" in any case. The
					// tag below carries the state to the toggle listener.
					boolean isCollection = Boolean.parseBoolean(map.get(
							"isCollection").toString());
					if (isCollection) {
						holder.collect_box.setImageBitmap(BitmapUtil
								.readBitMap(DiscoveryPersonalActivity.this,
										R.drawable.collected_icon));
					} else {
						holder.collect_box.setImageBitmap(BitmapUtil
								.readBitMap(DiscoveryPersonalActivity.this,
										R.drawable.uncollect_icon));
					}
					holder.collect_box.setTag(isCollection);
				}

				if (map.get("id") != null) {
					final String id = map.get("id").toString();
					// Flips the state kept in the tag, sends the add or remove request and swaps
					// the icon at once, without waiting for the server.
					OnClickListener checkListener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							boolean isCollection = (Boolean) v.getTag();
							if (isCollection) {
								isCollection = false;
							} else {
								isCollection = true;
							}
							v.setTag(isCollection);
							ImageView img = (ImageView) v;
							if (isCollection) {
								addDiscoverCollection(id);
								img.setImageBitmap(BitmapUtil.readBitMap(
										DiscoveryPersonalActivity.this,
										R.drawable.collected_icon));
							} else {
								removeDiscoverCollection(id);
								img.setImageBitmap(BitmapUtil.readBitMap(
										DiscoveryPersonalActivity.this,
										R.drawable.uncollect_icon));
							}
						}
					};
					holder.collect_box.setOnClickListener(checkListener);
				}
				

				// Final copy so the like listener can reach this row's icon.
				final ImageView like_icon = holder.like_icon;

				if (map.get("id") != null) {
					final String id = map.get("id").toString();
					OnClickListener likeListener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							// like_click's tag holds the animation view, set just below. The count
							// is read from the layout's second child, so item_discovery_concern
							// must keep the count TextView at index 1. Non-numeric text counts as
							// 0. Example: "12" while liked becomes 11 and the icon switches to
							// unliked.
							ImageView like_icon_image = (ImageView) v.getTag();
							LinearLayout layout = (LinearLayout) v;
							TextView likes_num = (TextView) layout
									.getChildAt(1);
							int nums = 0;
							if (StringUtil.isNumeric(likes_num.getText()
									.toString())) {
								nums = Integer.parseInt(likes_num.getText()
										.toString());
							}
							boolean liked = (Boolean) like_icon.getTag();
							Log.i(TAG, "判断" + liked);
							if (liked) {
								like_icon.setImageResource(R.drawable.like_icon);
								like_icon.setTag(false);
								nums--;
								praiseCount = praiseCount - 1;
							} else {
								like_icon
										.setImageResource(R.drawable.like_pressed_icon);
								like_icon.setTag(true);
								nums++;
								praiseCount = praiseCount + 1;
							}

							// Sends the praise after the local update; the animation view appears
							// only once the server replies.
							praiseDiscover(id, like_icon_image);
							likes_num.setText(String.valueOf(nums));
						}
					};
					holder.like_click.setTag(holder.like_icon_image);
					holder.like_click.setOnClickListener(likeListener);

					// Opens the article's detail screen with comment set to true.
					OnClickListener commentListener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									DiscoveryPersonalActivity.this,
									DiscoveryDynamicInfoActivity.class);
							intent.putExtra("id", id);
							intent.putExtra("comment", true);

							startActivity(intent);
						}
					};

					holder.reply_click.setOnClickListener(commentListener);
				}
			}

			return convertView;
		}

		/**
		 * Caches every view of a row after the first inflate so getView can rebind recycled rows
		 * without lookups.
		 */
		public class ViewHolder {
			public RoundImageView head_icon;
			public TextView nickname;
			public TextView time;
			public ImageView content_image;
			public ImageView collect_box;
			public TextView content;
			public LinearLayout like_click;
			public TextView likes_num;
			public LinearLayout share_click;
			public LinearLayout reply_click;
			public TextView reply_num;
			public ImageView like_icon_image;
			public ImageView like_icon;
			public ImageView comments_icon;
			public ImageView discovery_share_icon;

		}
	}
}
