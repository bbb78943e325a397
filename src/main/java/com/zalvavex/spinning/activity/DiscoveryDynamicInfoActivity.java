/*
 * Shows one post's detail screen. onCreate reads the post id from the launching intent, and
 * detailDiscover fetches the post. analysisData then fills the author header, the body text, the
 * first picture, up to six liker avatars and the comment list that ListAdapter draws. Every server
 * call is a GET to Urls.address with the same device and token parameters plus a "method" name,
 * and a reply counts as failed only when its "error" string contains "500". Follow, like, collect,
 * comment and delete actions send their own requests and patch the views locally, while posting a
 * comment and pull-to-refresh both run detailDiscover again. id, userID, txt, isPraise and
 * isAttention are written by analysisData and read later by the click handlers, so those handlers
 * see empty or default values until a load has succeeded.
 */
package com.zalvavex.spinning.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.AlertDialog;
import com.zalvavex.spinning.dialog.AlertDialog.AlertListener;
import com.zalvavex.spinning.dialog.LoadingDialog;
import com.zalvavex.spinning.listView.RefreshLayout;
import com.zalvavex.spinning.listView.RefreshLayout.OnLoadListener;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.ACache;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.zalvavex.spinning.unit.BitmapUtil;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.PhoneInfo;
import com.zalvavex.spinning.unit.TimeUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.zalvavex.spinning.view.NoScrollListView;
import com.zalvavex.spinning.view.RoundImageView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, pull-to-refresh, load-more and comment row clicks;
 * onClick routes by view id.
 */
public class DiscoveryDynamicInfoActivity extends Activity implements OnClickListener, OnRefreshListener, OnLoadListener, OnItemClickListener {
	private final String TAG = "DiscoveryDynamicInfoActivity";

	private TextView comments;

	private RoundImageView head_icon;
	private TextView nickname;
	private TextView time_lab;
	private LinearLayout concern_btn;
	private TextView concern_text;
	private TextView concern_icon;
	private ImageView delete_btn;

	private ImageView content_image;
	private TextView content;

	private TextView likes;
	private TextView likes_nums_lab;
	/**
	 * Written from the reply's "isPraise" and flipped after each successful like request;
	 * praiseDiscover uses it to pick between counting up and counting down.
	 */
	private boolean isPraise = false;// 是否点赞

	private LinearLayout right_layout;
	private EditText edit_comment;
	private TextView send_btn;

	private ImageView collect_image;
	private RelativeLayout likes_click_btn;
	private ImageView likes_click_btn_image;
	private LinearLayout position_layout;
	private TextView position_connect;

	private RoundImageView head_icon1;
	private RoundImageView head_icon2;
	private RoundImageView head_icon3;
	private RoundImageView head_icon4;
	private RoundImageView head_icon5;
	private RoundImageView head_icon6;

	private NoScrollListView listview;
	private LinearLayout more_likes_btn;
	private LinearLayout share_click_btn;

	private TextView no_lab;

	private Resources res;
	/**
	 * Bound, in dp, for the longer side of the post image in putUserPhone; it is set to a fixed
	 * 230 in onCreate rather than measured.
	 */
	private int screenWidth;

	private boolean fromMine;
	/**
	 * Starts as the intent's "id" extra and is overwritten with the article id in analysisData;
	 * sent as the "id" parameter of every post-level request.
	 */
	private String id;
	/**
	 * Copied onto collect_image as its tag in analysisData; checkListener toggles that tag, not
	 * this field.
	 */
	private boolean isCollection;
	private RoundImageView comment_head_icon;

	private ListAdapter listAdapter;
	private RefreshLayout swipeRefreshLayout;

	private String userID;
	/**
	 * Reloaded from preferences under "key_token" just before each request is built, and compared
	 * with the likers' tokens in analysisData.
	 */
	String msgToken;
	/**
	 * Author's msgToken, taken from the detail reply.
	 */
	private String tomsgToken;

	private ACache acache;
	/**
	 * Set to true before each request and to false in onSuccess or onFailure; deleteDiscoverItem
	 * does not touch it.
	 */
	boolean outTime;
	private ImageLoader imgLoader = ImageLoader.getInstance();
	/**
	 * Comment rows as string maps, shared with ListAdapter; analysisData rebuilds it, onRefresh
	 * empties it, and deleteDiscoverItem removes single rows by position.
	 */
	private ArrayList<HashMap> list = new ArrayList<HashMap>();;
	/**
	 * Only read by detailDiscover, which shows the refresh spinner when it is 1; onRefresh resets
	 * it and onLoad increments it.
	 */
	private int page = 1;
	/**
	 * From "isAttention" in the author block; setConnection(true) reads it to choose the icon
	 * text.
	 */
	private boolean isAttention = false;
	/**
	 * Any message focuses the comment box and toggles the soft keyboard; detailDiscover posts
	 * message 0 with a 500 ms delay when the intent carries "comment" = true.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			edit_comment.setFocusable(true);
			edit_comment.requestFocus();
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	};

	/**
	 * Post text from analysisData, later passed to the share sheet; comment() uses a local of the
	 * same name for the typed text.
	 */
	private String txt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// acache and res are set before initView, because initView reads res for colours and may
		// start detailDiscover at once.
		acache = ACache.get(this);
		res = getResources();
		// requestWindowFeature has to come before setContentView, or Android throws when the
		// feature is requested after content exists.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_discovery_dynamic_info);

		fromMine = getIntent().getBooleanExtra("fromMine", false);
		// Image bound used by putUserPhone; it is a dp value converted there with dip2px.
		screenWidth = 230;

		initView();
		PushAgent.getInstance(this).onAppStart();
	}

	public void onResume() {
		super.onResume();
		// MobclickAgent.onResume and onPause are paired across the two lifecycle callbacks for
		// session statistics.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ImageLoader.getInstance() is a shared singleton, so these calls empty the memory and
		// disk image caches for the whole app, not only for this screen.
		imgLoader.clearMemoryCache();
		imgLoader.clearDiskCache();
	}

	private void initView() {
		// 初始化视图组件
		no_lab = (TextView) findViewById(R.id.no_lab);
		likes_click_btn_image = (ImageView) findViewById(R.id.likes_click_btn_image);
		delete_btn = (ImageView) findViewById(R.id.delete_btn);
		right_layout = (LinearLayout) findViewById(R.id.right_layout);
		edit_comment = (EditText) findViewById(R.id.edit_comment);
		collect_image = (ImageView) findViewById(R.id.collect_image);
		position_layout = (LinearLayout) findViewById(R.id.position_layout);
		position_connect = (TextView) findViewById(R.id.position_connect);

		// The same layout drives both pull-to-refresh (onRefresh) and load-more (onLoad).
		swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.themeColor));
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setOnLoadListener(this);

		comments = (TextView) findViewById(R.id.comments); // 全部评论

		TextView left_btn = (TextView) findViewById(R.id.left_btn);
		AliIconUtil.initIcon(this, left_btn);
		left_btn.setOnClickListener(this);

		View right_btn = findViewById(R.id.right_btn);
		right_btn.setOnClickListener(this);

		head_icon = (RoundImageView) findViewById(R.id.head_icon);
		head_icon.setOnClickListener(this);
		nickname = (TextView) findViewById(R.id.nickname);
		time_lab = (TextView) findViewById(R.id.time_lab);
		concern_btn = (LinearLayout) findViewById(R.id.concern_btn);
		concern_btn.setOnClickListener(this);
		concern_icon = (TextView) findViewById(R.id.concern_icon);
		AliIconUtil.initIcon(this, concern_icon);
		concern_text = (TextView) findViewById(R.id.concern_text);

		content_image = (ImageView) findViewById(R.id.content_image);
		content = (TextView) findViewById(R.id.content);
		likes = (TextView) findViewById(R.id.likes);
		head_icon1 = (RoundImageView) findViewById(R.id.head_icon1);
		head_icon2 = (RoundImageView) findViewById(R.id.head_icon2);
		head_icon3 = (RoundImageView) findViewById(R.id.head_icon3);
		head_icon4 = (RoundImageView) findViewById(R.id.head_icon4);
		head_icon5 = (RoundImageView) findViewById(R.id.head_icon5);
		head_icon6 = (RoundImageView) findViewById(R.id.head_icon6);
		more_likes_btn = (LinearLayout) findViewById(R.id.more_likes_btn);
		more_likes_btn.setOnClickListener(this);

		listview = (NoScrollListView) findViewById(R.id.listview);
		listAdapter = new ListAdapter();
		listview.setAdapter(listAdapter);
		listview.setOnItemClickListener(this);
		// Pauses image loading while the list is scrolled or flung, and resumes it when scrolling
		// stops.
		PauseOnScrollListener mPauseOnScrollListener = new PauseOnScrollListener(imgLoader, true, true);
		listview.setOnScrollListener(mPauseOnScrollListener);

		comment_head_icon = (RoundImageView) findViewById(R.id.comment_head_icon);

		likes_click_btn = (RelativeLayout) findViewById(R.id.likes_click_btn);
		likes_click_btn.setOnClickListener(this);
		share_click_btn = (LinearLayout) findViewById(R.id.share_click_btn);
		share_click_btn.setOnClickListener(this);

		likes_nums_lab = (TextView) findViewById(R.id.likes_nums_lab);

		send_btn = (TextView) findViewById(R.id.send_btn);
		send_btn.setOnClickListener(this);
		// Focus swaps two controls: while the comment box is focused the send button shows and
		// right_layout hides, and on focus loss the reverse happens.
		OnFocusChangeListener focusChange = new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (send_btn.getVisibility() == View.GONE) {
						send_btn.setVisibility(View.VISIBLE);
					}
					if (right_layout.getVisibility() == View.VISIBLE) {
						right_layout.setVisibility(View.GONE);
					}
				} else {
					if (right_layout.getVisibility() == View.GONE) {
						right_layout.setVisibility(View.VISIBLE);
					}
					if (send_btn.getVisibility() == View.VISIBLE) {
						send_btn.setVisibility(View.GONE);
					}
				}
			}
		};

		edit_comment.setOnFocusChangeListener(focusChange);

		// With an empty or missing id no request is made and the screen keeps its layout defaults.
		id = getIntent().getStringExtra("id");

		// 获取数据
		if (!TextUtils.isEmpty(id)) {
			detailDiscover();
		}
		// Clearing focus runs the listener above, so the send button starts hidden and
		// right_layout visible.
		edit_comment.clearFocus();

		// Posts opened from the user's own list show a delete button instead of the follow button,
		// and only then does delete_btn get a click listener.
		if (getIntent().getBooleanExtra("fromMine", false)) {
			delete_btn.setVisibility(View.VISIBLE);
			concern_btn.setVisibility(View.GONE);
			delete_btn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// 控制视图组件
		switch (v.getId()) {
		case R.id.left_btn: // 返回
			finish();
			break;
		case R.id.head_icon: // 用户资料
			toPersonal();
			break;
		case R.id.delete_btn: // 删除
			deleteThis();
			break;
		case R.id.concern_btn: // 关注
			concern();
			break;
		case R.id.more_likes_btn: // 更多赞
		{
			Intent intent = new Intent(this, DiscoveryLikesListActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.likes_click_btn: // 点赞
			praiseDiscover();
			break;
		case R.id.share_click_btn: // 分享
		{
			// Shares the whole window's decor view together with the app name, the url string
			// resource and the post text; txt stays null until a detail load succeeds.
			OnekeyShare oks = new OnekeyShare();

			final View windowView = getWindow().getDecorView();
			oks.disableSSOWhenAuthorize();
			oks.setViewToShare(windowView);

			oks.setTitle(res.getString(R.string.app_name));
			oks.setTitleUrl(res.getString(R.string.url));
			oks.setText(txt);
			// 启动分享GUI
			oks.show(this);
		}
			break;
		case R.id.send_btn: // 评论
			comment();
			break;
		}
	}

	/**
	 * 删除
	 */
	private void deleteThis() {
		// The int argument is not checked, so any callback from the dialog leads to
		// deleteDiscover.
		AlertListener alertListener = new AlertListener() {
			public void alert(int i) {
				deleteDiscover();
			}
		};
		AlertDialog alert = new AlertDialog(DiscoveryDynamicInfoActivity.this, alertListener, res.getString(R.string.are_you_sure_to_delete) + "?",
				res.getString(R.string.delete), 0);
		alert.show();
	}

	/**
	 * 删除
	 */
	private void deleteDiscover() {
		// userID is filled only by analysisData, so before a successful load this method sends
		// nothing.
		if (!TextUtils.isEmpty(userID)) {
			RequestParams parmas = new RequestParams();

			// Common request block: application app id, device IMEI, the stored token, platform
			// name, and brand plus model as the description.
			String requestId = HKApplication.application.getAppId();
			String imei = HKApplication.getIMEI(this);
			msgToken = PreferenceUtil.getString(this, "key_token", "");
			parmas.put("requestId", requestId);
			parmas.put("msgToken", msgToken);
			parmas.put("deviceId", imei);
			parmas.put("platType", "Android");
			parmas.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
			parmas.put("method", "deleteDiscover");
			parmas.put("id", id);
			final LoadingDialog loadingDialog = new LoadingDialog(this, res.getString(R.string.deleteding));

			outTime = true;
			HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
				@Override
				public void setRequestURI(URI requestURI) {
					super.setRequestURI(requestURI);
					LogUtil.i(TAG, "deleteDiscover/setRequestURI", requestURI.toString());
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					outTime = false;
					ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					outTime = false;
					response.optJSONObject("result");

					String error = response.optString("error");// 错误信息
					// Only an error containing "500" counts as failure; any other reply, including
					// other error text, takes the success path.
					if (!TextUtils.isEmpty(error) && error.contains("500")) {
						LogUtil.i(TAG, "deleteDiscover/setRequestURI", error);
					} else {
						// On success it broadcasts an action so the personal page can refresh, and
						// returns DELETED with the caller's "position" extra (-1 when absent)
						// before finishing.
						Intent intent = new Intent();
						intent.setAction("com.zalvavex.spinning.activity.DiscoveryPersonalActivity");
						sendBroadcast(intent);

						Intent resultIntent = new Intent();
						resultIntent.putExtra("DELETED", true);
						resultIntent.putExtra("position", getIntent().getIntExtra("position", -1));
						setResult(RESULT_OK, resultIntent);

						finish();
						// Runs after finish() so the fade animation replaces the default exit
						// transition.
						overridePendingTransition(R.anim.splash_screen_fade, R.anim.splash_screen_hold);
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * 用户资料
	 */
	private void toPersonal() {
		Intent intent = new Intent(this, DiscoveryPersonalActivity.class);
		intent.putExtra("id", userID);
		startActivity(intent);
	}

	/**
	 * 关注
	 */
	private void concern() {
		// The button label is the state: setConnection(false) writes the concern string, so
		// matching it means the user does not follow yet.
		if (concern_text.getText().toString().equals(res.getString(R.string.concern))) {
			addAttentionUser();// 关注
		} else {
			removeAttentionUser();// 取消关注
		}
	}

	/**
	 * 获取动态内容
	 */
	private void detailDiscover() {
		// Fetches the post, its likers and all comments; the reply is handled by analysisData, and
		// onFinish stops both the refresh and load spinners.
		RequestParams parmas = new RequestParams();

		String requestId = HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(this);
		msgToken = PreferenceUtil.getString(this, "key_token", "");
		parmas.put("requestId", requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("deviceId", imei);
		parmas.put("platType", "Android");
		parmas.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
		parmas.put("method", "detailDiscover");
		parmas.put("id", id);

		// Only the first page shows the pull spinner, so first load and pull-to-refresh show it
		// but load-more does not.
		if (1 == page) {
			swipeRefreshLayout.measure(0, 0);
			swipeRefreshLayout.setRefreshing(true);
		}
		outTime = true;
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "detailDiscover/setRequestURI", requestURI.toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				outTime = false;
				ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				outTime = false;
				JSONObject result = response.optJSONObject("result");

				String error = response.optString("error");// 错误信息
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG, "detailDiscover/setRequestURI", error);
					// A server error replaces the empty-comments hint with the error text itself.
					no_lab.setVisibility(View.VISIBLE);
					no_lab.setText(error);
				} else if (result != null) {
					// The no-comments hint is set first; analysisData hides it again when the
					// reply holds comments.
					no_lab.setVisibility(View.VISIBLE);
					no_lab.setText(res.getString(R.string.no_comments_yet));
					analysisData(result);
					// The likers array is cached in ACache under the key "parise".
					acache.put("parise", result.optJSONArray("praiseUser"));
					// The collect listener is attached only here, because checkListener casts the
					// Boolean tag that analysisData has just set on collect_image.
					collect_image.setOnClickListener(checkListener);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();

				// 获取焦点，弹出小键盘
				boolean comment = getIntent().getBooleanExtra("comment", false);
				if (comment) {
					mHandler.sendEmptyMessageDelayed(0, 500);
				} else {
					edit_comment.clearFocus();
				}

				// Both refresh and load-more states are cleared, and any exception from the layout
				// is swallowed.
				if (swipeRefreshLayout.isShown()) {
					try {
						swipeRefreshLayout.setRefreshing(false);
						swipeRefreshLayout.setLoading(false);
					} catch (Exception e) {
					}
				}
			}
		});
	}

	/**
	 * 去评论
	 */
	private void comment() {
		// Empty input returns without a request or a dialog.
		if (edit_comment.getText() == null || TextUtils.isEmpty(edit_comment.getText().toString()))
			return;
		final String txt = edit_comment.getText().toString();
		RequestParams parmas = new RequestParams();

		String requestId = HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(this);
		msgToken = PreferenceUtil.getString(this, "key_token", "");
		parmas.put("requestId", requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("deviceId", imei);
		parmas.put("platType", "Android");
		parmas.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
		parmas.put("method", "comment");
		parmas.put("id", id);

		if (!TextUtils.isEmpty(txt)) {
			// The text is trimmed only here, so "  " passes the emptiness check and is sent as an
			// empty string.
			parmas.put("txt", txt.trim());
			final LoadingDialog dialog = new LoadingDialog(this, res.getString(R.string.xlistview_header_hint_loading));
			dialog.show();

			outTime = true;
			HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
				@Override
				public void setRequestURI(URI requestURI) {
					super.setRequestURI(requestURI);
					LogUtil.i(TAG, "comment/setRequestURI", requestURI.toString());
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					outTime = false;
					ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					outTime = false;
					response.optJSONObject("result");

					String error = response.optString("error");// 错误信息
					if (!TextUtils.isEmpty(error) && error.contains("500")) {
						LogUtil.i(TAG, "comment/setRequestURI", error);
					} else {
						// On success the box is emptied and unfocused, which brings right_layout
						// back, and the whole detail is fetched again so the new comment appears;
						// page is not reset.
						edit_comment.setText("");
						edit_comment.clearFocus();
						detailDiscover();
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				}
			});
		}
	}

	/**
	 * 动态增加收藏
	 */
	private void addDiscoverCollection() {
		// Sends the collect request; checkListener has already switched the star, and a failed
		// reply only shows a toast, leaving icon and tag as switched.
		RequestParams parmas = new RequestParams();

		String requestId = HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(this);
		msgToken = PreferenceUtil.getString(this, "key_token", "");
		parmas.put("requestId", requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("deviceId", imei);
		parmas.put("platType", "Android");
		parmas.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
		parmas.put("method", "addDiscoverCollection");
		parmas.put("id", id);

		outTime = true;
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "addDiscoverCollection/setRequestURI", requestURI.toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				outTime = false;
				ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				outTime = false;
				response.optJSONObject("result");

				String error = response.optString("error");// 错误信息
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG, "addDiscoverCollection/setRequestURI", error);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * 动态删除收藏
	 */
	private void removeDiscoverCollection() {
		// Counterpart of addDiscoverCollection, with the same optimistic icon change and
		// toast-only failure handling.
		RequestParams parmas = new RequestParams();

		String requestId = HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(this);
		msgToken = PreferenceUtil.getString(this, "key_token", "");
		parmas.put("requestId", requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("deviceId", imei);
		parmas.put("platType", "Android");
		parmas.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
		parmas.put("method", "removeDiscoverCollection");
		parmas.put("id", id);

		outTime = true;
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "removeDiscoverCollection/setRequestURI", requestURI.toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				outTime = false;
				ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				outTime = false;
				response.optJSONObject("result");

				String error = response.optString("error");// 错误信息
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG, "removeDiscoverCollection/setRequestURI", error);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * 添加关注
	 */
	private void addAttentionUser() {
		// Uses the author's userID as "id"; the label changes through setConnection(true) only
		// after a successful reply.
		if (!TextUtils.isEmpty(userID)) {
			RequestParams parmas = new RequestParams();

			String requestId = HKApplication.application.getAppId();
			String imei = HKApplication.getIMEI(this);
			msgToken = PreferenceUtil.getString(this, "key_token", "");
			parmas.put("requestId", requestId);
			parmas.put("msgToken", msgToken);
			parmas.put("deviceId", imei);
			parmas.put("platType", "Android");
			parmas.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
			parmas.put("method", "addAttentionUser");
			parmas.put("id", userID);

			outTime = true;
			HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
				@Override
				public void setRequestURI(URI requestURI) {
					super.setRequestURI(requestURI);
					LogUtil.i(TAG, "addAttentionUser/setRequestURI", requestURI.toString());
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					outTime = false;
					ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					outTime = false;
					response.optJSONObject("result");

					String error = response.optString("error");// 错误信息
					if (!TextUtils.isEmpty(error) && error.contains("500")) {
						LogUtil.i(TAG, "addAttentionUser/setRequestURI", error);
					} else {
						setConnection(true);
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}
	}

	/**
	 * 移除关注
	 */
	private void removeAttentionUser() {
		if (!TextUtils.isEmpty(userID)) {
			RequestParams parmas = new RequestParams();

			String requestId = HKApplication.application.getAppId();
			String imei = HKApplication.getIMEI(this);
			msgToken = PreferenceUtil.getString(this, "key_token", "");
			parmas.put("requestId", requestId);
			parmas.put("msgToken", msgToken);
			parmas.put("deviceId", imei);
			parmas.put("platType", "Android");
			parmas.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
			parmas.put("method", "removeAttentionUser");
			parmas.put("id", userID);

			outTime = true;
			HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
				@Override
				public void setRequestURI(URI requestURI) {
					super.setRequestURI(requestURI);
					LogUtil.i(TAG, "removeAttentionUser/setRequestURI", requestURI.toString());
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					outTime = false;
					ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					outTime = false;
					response.optJSONObject("result");

					String error = response.optString("error");// 错误信息
					if (!TextUtils.isEmpty(error) && error.contains("500")) {
						LogUtil.i(TAG, "removeAttentionUser/setRequestURI", error);
					} else {
						// The label flips at once, and the concern list broadcast follows 1500 ms
						// later on a new Handler made on the callback thread.
						setConnection(false);

						new Handler().postDelayed(new Runnable() {
							public void run() {
								Intent intent = new Intent();
								intent.setAction("com.zalvavex.spinning.UPDATE_ACTION.DiscoveryConcernFragment");
								sendBroadcast(intent);
							}
						}, 1500);
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}
	}

	/**
	 * 点赞
	 */
	private void praiseDiscover() {
		// The same "praiseDiscover" request is sent for both like and unlike; the client decides
		// which happened from isPraise.
		if (!TextUtils.isEmpty(id)) {
			RequestParams parmas = new RequestParams();

			String requestId = HKApplication.application.getAppId();
			String imei = HKApplication.getIMEI(this);
			msgToken = PreferenceUtil.getString(this, "key_token", "");
			parmas.put("requestId", requestId);
			parmas.put("msgToken", msgToken);
			parmas.put("deviceId", imei);
			parmas.put("platType", "Android");
			parmas.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
			parmas.put("method", "praiseDiscover");
			parmas.put("id", id);

			outTime = true;
			HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
				@Override
				public void setRequestURI(URI requestURI) {
					super.setRequestURI(requestURI);
					LogUtil.i(TAG, "praiseDiscover/setRequestURI", requestURI.toString());
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					outTime = false;
					ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					outTime = false;
					response.optJSONObject("result");

					String error = response.optString("error");// 错误信息
					if (!TextUtils.isEmpty(error) && error.contains("500")) {
						LogUtil.i(TAG, "praiseDiscover/setRequestURI", error);
					} else {
						// The floating image moves 200 px up (-200) on a like and 200 px down on
						// an unlike.
						int toY = -200;

						if (likes_nums_lab.getText() != null) {
							// The label must hold a plain integer or parseInt throws
							// NumberFormatException. Example: label "5" with isPraise false
							// becomes 6 and isPraise turns true; pressing again gives 5 and a
							// downward move.
							int likesnum = Integer.parseInt(likes_nums_lab.getText().toString());
							if (isPraise) {
								likesnum--;
								toY = 200;
							} else {
								likesnum++;
							}

							isPraise = !isPraise;
							likes_nums_lab.setText(String.valueOf(likesnum));
						}
						// The image is made visible for a 1000 ms move and hidden again in
						// onAnimationEnd; the repeat count keeps its default of 0, so the move
						// runs once.
						likes_click_btn_image.setVisibility(View.VISIBLE);
						TranslateAnimation animation = new TranslateAnimation(0, 0, 0, toY);
						animation.setDuration(1000);// 设置动画持续时间
						animation.setRepeatMode(Animation.INFINITE);
						AnimationListener animListener = new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								if (likes_click_btn_image.getVisibility() == View.VISIBLE) {
									likes_click_btn_image.setVisibility(View.GONE);
								}
							}
						};
						animation.setAnimationListener(animListener);

						likes_click_btn_image.startAnimation(animation);
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}
	}

	/**
	 * 设置关注状态
	 */
	private void setConnection(boolean followed) {
		// Followed state: "concerned" label in white on the concerned background, with the icon
		// hidden.
		if (followed) {
			concern_text.setText(res.getString(R.string.concerned));
			concern_icon.setText(res.getString(R.string.al_dui));
			concern_text.setTextColor(res.getColor(R.color.white));
			concern_icon.setTextColor(res.getColor(R.color.white));
			AliIconUtil.initIcon(this, concern_icon);
			concern_btn.setBackgroundResource(R.drawable.concerned_shape_bg);
			concern_icon.setVisibility(View.GONE);

			// When isAttention is set, the icon text becomes al_lianjie instead of al_dui.
			if (isAttention) {
				concern_icon.setText(res.getString(R.string.al_lianjie));
			}
		} else {
			// Unfollowed state restores the concern label, the add icon, the theme font colour and
			// the normal background, and shows the icon.
			concern_text.setText(res.getString(R.string.concern));
			concern_icon.setText(res.getString(R.string.al_add));
			concern_text.setTextColor(res.getColor(R.color.checked_radio_font_color));
			concern_icon.setTextColor(res.getColor(R.color.checked_radio_font_color));
			AliIconUtil.initIcon(this, concern_icon);
			concern_btn.setBackgroundResource(R.drawable.concern_shape_bg);
			concern_icon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set to true in analysisData when any liker's msgToken is a suffix of the user's token; it is
	 * never set back to false.
	 */
	private boolean pressedLikes = false;
	/**
	 * Shared by the author, liker and comment avatars: cached in memory and on disk, decoded as
	 * RGB_565 (2 bytes per pixel), with the default photo while loading, on failure and for empty
	 * urls.
	 */
	private final DisplayImageOptions headoptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
			.showImageOnFail(R.drawable.user_default_photo).showImageOnLoading(R.drawable.user_default_photo).showImageForEmptyUri(R.drawable.user_default_photo)
			.build();

	/**
	 * Fills the screen from the "result" object. "article" and its "appUserInfoResult" must be
	 * present, or the calls on them throw NullPointerException. Reruns leave earlier liker avatars
	 * visible, and a false follow flag does not reset the button.
	 */
	@SuppressLint("NewApi")
	private void analysisData(final JSONObject result) {
		Log.i(TAG, "result=" + result.toString());
		if (result != null) {
			JSONObject article = result.optJSONObject("article");
			JSONArray praiseUser = result.optJSONArray("praiseUser");
			JSONArray commentsList = result.optJSONArray("comments");

			JSONObject appUserInfoResult = article.optJSONObject("appUserInfoResult");

			JSONArray contentPictures = article.optJSONArray("contentPictures");

			// optString returns "" rather than null for a missing key, and parseBoolean("") is
			// false, so a missing flag reads as not following and leaves the button untouched.
			if (appUserInfoResult.optString("isFollower") != null) {
				boolean isFollower = Boolean.parseBoolean(appUserInfoResult.optString("isFollower"));
				isAttention = appUserInfoResult.optBoolean("isAttention");
				if (isFollower) {
					setConnection(true);
				}
			}

			if (article.optString("isPraise") != null)
				isPraise = Boolean.parseBoolean(article.optString("isPraise"));

			// Replaces the intent's id with the article id, which every later post request sends.
			id = article.optString("id");

			String createDate = article.optString("createDate");
			txt = article.optString("txt");
			// A post without text hides the text view rather than showing an empty line.
			if (!TextUtils.isEmpty(txt) && txt.length() > 0) {
				content.setVisibility(View.VISIBLE);
				content.setText(txt.trim());
			} else {
				content.setVisibility(View.GONE);
			}

			String commentCounts = article.optString("commentCounts");
			String ups = article.optString("ups");

			String nickName = appUserInfoResult.optString("nickName");
			String userImg = appUserInfoResult.optString("userImg");
			tomsgToken = appUserInfoResult.optString("msgToken");
			userID = appUserInfoResult.optString("id");

			isCollection = Boolean.parseBoolean(article.optString("isCollection"));

			nickname.setText(nickName);
			// The position row is hidden only when the city equals the unknownposition string.
			if (article.optString("city") != null && !res.getString(R.string.unknownposition).equals(article.optString("city"))) {
				position_layout.setVisibility(View.VISIBLE);
				String positionContent = article.optString("city");
				position_connect.setText(positionContent);
			} else {
				position_layout.setVisibility(View.GONE);
			}

			imgLoader.displayImage(userImg, head_icon, headoptions);

			Log.i(TAG, "createDate=" + createDate);
			Date startTimeDate = TimeUtil.stringToDate(createDate);
			Date now = new Date();

			SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm");
			Log.i(TAG, "createDate1=" + createDate + ",now=" + df.format(now));
			// A first element of 1 or more shows the formatted date; otherwise the second gives an
			// hours-ago label, a third of 3 or more gives minutes-ago, and anything less shows
			// just_now. Example: {0, 0, 2} shows just_now, and {0, 0, 5} shows 5 followed by
			// minutes_before.
			long[] timeDiff = TimeUtil.compareTimes(now, startTimeDate);
			Log.i(TAG, "timeDiff1=" + Arrays.toString(timeDiff));

			if (timeDiff[0] >= 1) {
				time_lab.setText(TimeUtil.stringToDateMontMinute(createDate));
			} else if (timeDiff[1] >= 1) {
				time_lab.setText(timeDiff[1] + res.getString(R.string.hours_before));
			} else if (timeDiff[2] >= 3) {
				time_lab.setText(timeDiff[2] + res.getString(R.string.minutes_before));
			} else {
				time_lab.setText(res.getString(R.string.just_now));
			}

			if (isCollection) {
				collect_image.setImageBitmap(BitmapUtil.readBitMap(this, R.drawable.white_star_icon));
			} else {
				collect_image.setImageBitmap(BitmapUtil.readBitMap(this, R.drawable.uncollect_star_icon));
			}
			// checkListener reads this tag as the current collect state.
			collect_image.setTag(isCollection);

			if (contentPictures != null && contentPictures.length() > 0) {
				// Only the first picture of the post is shown.
				JSONObject jsonObject = (JSONObject) contentPictures.opt(0);
				final String imgPath = jsonObject.optString("imgPath");
				final String highImgPath = jsonObject.optString("highImgPath");
				// parseInt throws NumberFormatException when "width" or "height" is missing or not
				// a number; when either is 0, the layout keeps its XML size.
				final int width = Integer.parseInt(jsonObject.optString("width"));
				final int height = Integer.parseInt(jsonObject.optString("height"));

				if (width != 0 && height != 0) {
					putUserPhone(content_image, width, height);
				}

				imgLoader.displayImage(imgPath, content_image, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (view != null) {
							ImageView iv = (ImageView) view;
							iv.setImageBitmap(loadedImage);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

				// A tap opens ShowImageActivity with the high-resolution url and the thumbnail's
				// screen position and size, with no transition animation.
				OnClickListener imageClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(DiscoveryDynamicInfoActivity.this, ShowImageActivity.class);
						intent.putExtra("url", highImgPath);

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

				content_image.setOnClickListener(imageClickListener);
			}

			// A missing like count shows as "0" in both the likes label and the number that
			// praiseDiscover parses.
			if (TextUtils.isEmpty(ups)) {
				ups = "0";
			}
			if ("1".equals(ups) && isPraise) {
				ups = "1";
			}
			likes.setText(res.getString(R.string.likes) + " " + ups);
			likes_nums_lab.setText(ups);

			// The first six likers fill head_icon1 to head_icon6; a seventh entry shows
			// more_likes_btn and stops. Example: 8 likers show six avatars, i = 6 reveals the more
			// button, and the loop breaks.
			if (praiseUser != null) {
				int praiseUserLen = praiseUser.length();

				for (int i = 0; i < praiseUserLen; i++) {
					final JSONObject obj = (JSONObject) praiseUser.opt(i);
					String praiseUserImg = obj.optString("userImg");
					String usermsgToken = obj.optString("msgToken");
					final String id = obj.optString("id");
					if (msgToken.endsWith(usermsgToken)) {
						pressedLikes = true;
					}

					// The clicked view's tag gives the user id, so the same listener body serves
					// every avatar slot.
					final OnClickListener headOnClickListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							String id = v.getTag().toString();
							Intent intent = new Intent(DiscoveryDynamicInfoActivity.this, DiscoveryPersonalActivity.class);
							intent.putExtra("id", id);
							startActivity(intent);
						}
					};
					if (i == 0) {
						head_icon1.setVisibility(View.VISIBLE);
						head_icon1.setTag(id);
						head_icon1.setOnClickListener(headOnClickListener);

						imgLoader.displayImage(praiseUserImg, head_icon1, headoptions);
					} else if (1 == i) {
						head_icon2.setVisibility(View.VISIBLE);
						head_icon2.setTag(id);
						head_icon2.setOnClickListener(headOnClickListener);

						imgLoader.displayImage(praiseUserImg, head_icon2, headoptions);
					} else if (2 == i) {
						head_icon3.setVisibility(View.VISIBLE);
						head_icon3.setTag(id);
						head_icon3.setOnClickListener(headOnClickListener);

						imgLoader.displayImage(praiseUserImg, head_icon3, headoptions);
					} else if (3 == i) {
						head_icon4.setVisibility(View.VISIBLE);
						head_icon4.setTag(id);
						head_icon4.setOnClickListener(headOnClickListener);

						imgLoader.displayImage(praiseUserImg, head_icon4, headoptions);
					} else if (4 == i) {
						head_icon5.setVisibility(View.VISIBLE);
						head_icon5.setTag(id);
						head_icon5.setOnClickListener(headOnClickListener);

						imgLoader.displayImage(praiseUserImg, head_icon5, headoptions);
					} else if (5 == i) {
						head_icon6.setVisibility(View.VISIBLE);
						head_icon6.setTag(id);
						head_icon6.setOnClickListener(headOnClickListener);

						imgLoader.displayImage(praiseUserImg, head_icon6, headoptions);
					} else {
						more_likes_btn.setVisibility(View.VISIBLE);
						break;
					}
				}
			}

			if (commentsList != null) {
				int commentsListLen = commentsList.length();
				// The shown count is the number of comments in this reply, not the article's
				// "commentCounts" field.
				commentCounts = String.valueOf(commentsListLen);

				if (commentsListLen == 0) {
					no_lab.setVisibility(View.VISIBLE);
					no_lab.setText(res.getString(R.string.no_comments_yet));
					// With no comments it returns before the count label, which keeps its earlier
					// text, and list is left as it was.
					return;
				} else {
					no_lab.setVisibility(View.GONE);
					// Every reply holds all the post's comments, whatever the page, so it replaces
					// the list.
					list.clear();
					for (int i = 0; i < commentsListLen; i++) {
						JSONObject obj = (JSONObject) commentsList.opt(i);

						HashMap map = new HashMap<String, String>();
						map.put("txt", obj.optString("txt"));
						map.put("id", obj.optString("id"));
						map.put("userId", obj.optString("userId"));
						LogUtil.i(TAG, obj.optString("id") + "," + obj.optString("userId"));
						map.put("userImg", obj.optString("userImg"));
						map.put("nickName", obj.optString("nickName"));
						map.put("createDate", obj.optString("createDate"));
						map.put("userId", obj.optString("userId"));
						map.put("replayNickName", obj.optString("replayNickName"));
						map.put("replayUserImg", obj.optString("replayUserImg"));
						map.put("replayUserId", obj.optString("replayUserId"));

						list.add(map);
					}
					// The list is reversed, so entries show in the opposite order to the
					// response.
					Collections.reverse(list);
					listAdapter.notifyDataSetChanged();
				}
			}

			if (TextUtils.isEmpty(commentCounts)) {
				commentCounts = "0";
			}
			// Only reached when there is at least one comment or the reply has no "comments"
			// array.
			comments.setText(res.getString(R.string.all_comments) + " " + commentCounts);
		}
	}

	/**
	 * Converts dp to pixels and adds 0.5 to round to the nearest pixel: 150 dp at density 2.0
	 * gives 300.5, cast to 300, and 101 dp at density 1.5 gives 152.
	 */
	private int dip2px(float dipValue) {
		final float scale = res.getDisplayMetrics().density;
		Log.i(TAG, "scale=" + scale);
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Fits the image into a square bound of screenWidth (230) on its longer side, keeping the
	 * aspect ratio, then scales both sides by display density. Example at density 2: a 460x300
	 * image gives specific 2, width dip2px(230) = 460 and height dip2px(150) = 300. A 200x460
	 * image gives width dip2px(100) = 200 and height 460. Images within the bound keep their own
	 * size times density. The view's layout params must be LinearLayout.LayoutParams, or the cast
	 * throws.
	 */
	private void putUserPhone(View view, int width, int height) {
		LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) view.getLayoutParams();
		Log.i(TAG, "width=" + width + ",height=" + height + "screenWidth=" + screenWidth);
		float specific = 1.0f;

		if (width >= height) {
			if (width > screenWidth) {
				specific = width * 1f / screenWidth;
				para.width = dip2px(screenWidth);
				para.height = dip2px(height / specific);
			} else {
				para.width = dip2px(width);
				para.height = dip2px(height);
			}

			Log.i(TAG, "width=" + para.width + ",height=" + para.height);
			view.setLayoutParams(para);
		} else {
			int heightCurrent = screenWidth;
			if (height > heightCurrent) {
				specific = height * 1f / heightCurrent;
				Log.i(TAG, "specific3=" + specific);
				para.width = dip2px(width / specific);
				para.height = dip2px(heightCurrent);
			} else {
				para.width = dip2px(width);
				para.height = dip2px(height);
			}

			Log.i(TAG, "width=" + para.width + ",height=" + para.height);
			view.setLayoutParams(para);
		}
	}

	/**
	 * On each finger-down it hides the keyboard when the focused view is an EditText and the touch
	 * falls outside it; the event is still passed on, and focus is not cleared.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 判断是否隐藏软键盘
	 */
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		// Compares the touch's window coordinates with the view's window bounds; the edges count
		// as outside, and a focused view that is not an EditText never hides the keyboard.
		boolean result = false;
		if (v != null && (v instanceof EditText)) {
			int[] location = new int[2];
			v.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (!(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 隐藏软键盘
	 */
	private void hideKeyboard(IBinder token) {
		// A view that is not attached to a window has no token, and then nothing is hidden.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Only comments whose userId equals the stored preference "id" open a delete prompt showing
	 * the comment text; taps on other rows do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
		String idCurrent = PreferenceUtil.getString(this, "id", "");
		if (list.get(index).get("userId").equals(idCurrent)) {
			AlertListener alertListener = new AlertListener() {
				public void alert(int i) {
					deleteDiscoverItem(list.get(index).get("id").toString(), index);
				}
			};
			AlertDialog alert = new AlertDialog(this, alertListener, list.get(index).get("txt").toString(), res.getString(R.string.delete), 0);
			alert.show();
		}
	}

	private void deleteDiscoverItem(final String commentId, final int position) {
		// Deletes one comment by its own id. On success the row is removed locally at the tapped
		// position instead of reloading, and the comment count label is left unchanged.
		RequestParams parmas = new RequestParams();

		String requestId = HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(this);
		msgToken = PreferenceUtil.getString(this, "key_token", "");
		parmas.put("requestId", requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("deviceId", imei);
		parmas.put("platType", "Android");
		parmas.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
		parmas.put("method", "deleteComment");
		parmas.put("id", commentId);

		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "deleteDiscover/setRequestURI", requestURI.toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				ToastUtil.showToast(DiscoveryDynamicInfoActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				response.optJSONObject("result");

				String error = response.optString("error");// 错误信息
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG, "deleteDiscover/setRequestURI", error);
				} else {
					list.remove(position);
					listAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * 监听收藏点击
	 */
	private OnClickListener checkListener = new OnClickListener() {
		// Flips the Boolean tag, switches the star image at once and then sends the add or remove
		// request. The tag must already be a Boolean, which is why the listener is attached only
		// after a load.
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
				addDiscoverCollection();
				img.setImageBitmap(BitmapUtil.readBitMap(DiscoveryDynamicInfoActivity.this, R.drawable.white_star_icon));
			} else {
				removeDiscoverCollection();
				img.setImageBitmap(BitmapUtil.readBitMap(DiscoveryDynamicInfoActivity.this, R.drawable.uncollect_star_icon));
			}
		}
	};

	/**
	 * 评论适配器
	 */
	private class ListAdapter extends BaseAdapter {
		/**
		 * Rows come from the shared list, so every change to it has to be followed by
		 * notifyDataSetChanged; the item id is just the position.
		 */
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public HashMap getItem(int position) {
			HashMap map = null;
			if (list != null)
				map = list.get(position);
			return map;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
			// a row is inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(DiscoveryDynamicInfoActivity.this).inflate(R.layout.item_discovery_dynamicinfo_comment, parent, false);

				holder.head_icon = (RoundImageView) convertView.findViewById(R.id.head_icon);
				holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.comment_content = (TextView) convertView.findViewById(R.id.comment_content);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap map = getItem(position);
			if (map != null) {
				if (map.get("userImg") != null) {
					String userImg = map.get("userImg").toString();
					imgLoader.displayImage(userImg, holder.head_icon, headoptions);
				}
				if (map.get("nickName") != null) {
					String nickName = map.get("nickName").toString();
					holder.nickname.setText(nickName);
				}
				if (map.get("createDate") != null) {
					String createDate = map.get("createDate").toString();

					Date startTimeDate = TimeUtil.stringToDate(createDate);
					Date now = new Date();

					SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm");
					long[] timeDiff = TimeUtil.compareTimes(now, startTimeDate);

					// Same relative-time rules as the post header in analysisData.
					if (timeDiff[0] >= 1) {
						holder.time.setText(TimeUtil.stringToDateMontMinute(createDate));
					} else if (timeDiff[1] >= 1) {
						holder.time.setText(timeDiff[1] + res.getString(R.string.hours_before));
					} else if (timeDiff[2] >= 3) {
						holder.time.setText(timeDiff[2] + res.getString(R.string.minutes_before));
					} else {
						holder.time.setText(res.getString(R.string.just_now));
					}
				}
				if (map.get("txt") != null) {
					String txt = map.get("txt").toString();
					// Empty text is set as it is; other text is trimmed first.
					if (TextUtils.isEmpty(txt)) {
						holder.comment_content.setText(txt);
					} else {
						holder.comment_content.setText(txt.trim());
					}
				}
			}

			return convertView;
		}

		public class ViewHolder {
			public RoundImageView head_icon;
			public TextView nickname;
			public TextView time;
			public TextView comment_content;
		}
	}

	@Override
	public void onRefresh() {
		// The list is emptied and redrawn before the request, so old comments disappear while the
		// reload runs.
		page = 1;
		if (list.size() > 0)
			list.clear();
		listAdapter.notifyDataSetChanged();
		detailDiscover();
	}

	@Override
	public void onLoad() {
		// Loading more advances the page. The reply still holds every comment, and analysisData
		// replaces the list with it.
		page++;
		detailDiscover();
	}
}
