/*
 * Lists the people who follow the current user, fetched from a server, and lets the user follow or
 * unfollow each one from their row. The flow is onCreate, then initView, then listFollower, which
 * sends an HTTP GET and passes the returned array to analysisData. analysisData turns the array
 * into HashMap rows in the shared list that ListAdapter draws. Page 1 results are cached in ACache
 * and read back when the request fails. Pull-to-refresh empties the list and reloads it. Tapping a
 * row opens DiscoveryPersonalActivity, and the row button calls addAttentionUser or
 * removeAttentionUser, changing the row's look at once without waiting for the reply.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.listView.RefreshLayout;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.ACache;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.zalvavex.spinning.view.RoundImageView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryNotiFansListActivity extends Activity implements OnClickListener, OnRefreshListener {

	private final String TAG = "DiscoveryNotiFansListActivity";

	private ListView listview;
	private RefreshLayout swipeRefreshLayout;
	private ListAdapter listAdapter;
	private TextView no_lab;

	private Resources res;
	private ImageLoader imgLoader = ImageLoader.getInstance();
	/**
	 * Rows shared by analysisData, the item click listener and ListAdapter; each map holds id,
	 * msgToken, nickName, userImg, isFollower, isAttention and userSignature.
	 */
	private ArrayList<HashMap> list = new ArrayList<HashMap>();
	private ACache acache;
	/**
	 * Set true just before each request is sent and false when a success or failure callback runs.
	 */
	boolean outTime;
	/**
	 * Holds the token last read from GVariable by any of the three request methods.
	 */
	String msgToken;
	/**
	 * Page 1 means a fresh load: it shows the refresh spinner, lets analysisData replace the list
	 * instead of appending, and is the only page written to and read from the cache.
	 */
	private int page = 1;

	/**
	 * The default photo is shown while loading, on failure and for empty URIs; RGB_565 uses less
	 * memory per avatar bitmap.
	 */
	private final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565).showImageOnFail(R.drawable.user_default_photo)
			.showImageOnLoading(R.drawable.user_default_photo).showImageForEmptyUri(R.drawable.user_default_photo)
			.build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		acache = ACache.get(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_discovery_fans_list);
		// Tells the Umeng push agent the app has started, so push messages are set up for this
		// screen too.
		PushAgent.getInstance(DiscoveryNotiFansListActivity.this).onAppStart();
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics needs onResume and onPause called in pairs to time this page's session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both the memory and disk caches of the shared ImageLoader singleton are cleared, so
		// avatars are downloaded again the next time any screen shows them.
		imgLoader.clearMemoryCache();
		imgLoader.clearDiskCache();
	}

	private void initView() {
		no_lab = (TextView) findViewById(R.id.no_lab);
		TextView left_btn = (TextView) findViewById(R.id.left_btn);
		AliIconUtil.initIcon(this, left_btn);
		left_btn.setOnClickListener(this);
		listview = (ListView) findViewById(R.id.listview);
		swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.themeColor));
		swipeRefreshLayout.setOnRefreshListener(this);

		listAdapter = new ListAdapter();
		listview.setAdapter(listAdapter);
		// Pauses image loading while the list scrolls and while it flings, so rows draw without
		// waiting on avatar decoding.
		PauseOnScrollListener mPauseOnScrollListener = new PauseOnScrollListener(imgLoader, true, true);
		listview.setOnScrollListener(mPauseOnScrollListener);

		OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter maps positions one to one onto list, so the clicked position indexes
				// list directly.
				HashMap map = list.get(position);
				// Rows with no id do nothing when tapped; the id is passed to the profile screen
				// as the "id" extra.
				if (map.get("id") != null) {
					Log.i(TAG, "idid=" + map.get("id").toString());
					String userid = map.get("id").toString();
					Intent intent = new Intent(DiscoveryNotiFansListActivity.this, DiscoveryPersonalActivity.class);
					intent.putExtra("id", userid);
					startActivity(intent);
				}
			}
		};
		listview.setOnItemClickListener(itemListener);

		// Starts the first load as soon as the views are wired, with page still 1.
		listFollower();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_btn :
				finish();
				break;

			default :
				break;
		}
	}

	/**
	 * 关注
	 */
	private void addAttentionUser(String userID) {
		// An empty or null id sends no request.
		if (TextUtils.isEmpty(userID)) return;
		RequestParams parmas = new RequestParams();
		parmas.put("deviceId", ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
		parmas.put("platType", "A");
		parmas.put("platDesc", android.os.Build.MODEL);

		String requestId = HKApplication.application.getAppId();
		msgToken = GVariable.msgToken;
		parmas.put("requestId", requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("platType", "Android");

		parmas.put("method", "addAttentionUser");

		parmas.put("id", userID);

		outTime = true;
		// The reply does not change the row, because the caller has already switched it. A failure
		// only shows a toast, and an error text containing "500" is only logged.
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "addAttentionUser/setRequestURI", requestURI.toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				outTime = false;
				ToastUtil.getShortToast(DiscoveryNotiFansListActivity.this, R.string.getno);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				outTime = false;
				response.optJSONObject("result");
				String error = response.optString("error");
				if (!TextUtils.isEmpty(error)) {
					if (error.contains("500")) {
						LogUtil.i(TAG, "addAttentionUser/setRequestURI", error);
						return;
					}
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();

			}
		});
	}

	/**
	 * 取消关注
	 */
	private void removeAttentionUser(String userID) {
		// Same request as addAttentionUser with method removeAttentionUser; an empty id sends
		// nothing.
		if (TextUtils.isEmpty(userID)) return;
		RequestParams parmas = new RequestParams();
		parmas.put("deviceId", ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
		parmas.put("platType", "A");
		parmas.put("platDesc", android.os.Build.MODEL);

		String requestId = HKApplication.application.getAppId();
		msgToken = GVariable.msgToken;
		parmas.put("requestId", requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("platType", "Android");

		parmas.put("method", "removeAttentionUser");

		parmas.put("id", userID);

		outTime = true;
		// The row was already set back to unfollowed by the caller, so failure shows only a toast
		// and a "500" error is only logged.
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "removeAttentionUser/setRequestURI", requestURI.toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				outTime = false;
				ToastUtil.getShortToast(DiscoveryNotiFansListActivity.this, R.string.getno);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				outTime = false;
				response.optJSONObject("result");
				String error = response.optString("error");
				if (!TextUtils.isEmpty(error)) {
					if (error.contains("500")) {
						LogUtil.i(TAG, "removeAttentionUser/setRequestURI", error);
						return;
					}
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();

			}
		});
	}

	@Override
	public void onRefresh() {
		// Clearing and notifying before the reload removes the old rows from the screen while the
		// new request is running.
		if (list.size() > 0) list.clear();
		listAdapter.notifyDataSetChanged();
		page = 1;
		listFollower();
	}

	/**
	 * 获取粉丝列表
	 */
	private void listFollower() {
		RequestParams parmas = new RequestParams();
		parmas.put("deviceId", ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
		parmas.put("platType", "A");
		parmas.put("platDesc", android.os.Build.MODEL);

		String requestId = HKApplication.application.getAppId();
		// A msgToken extra passed in the launching intent chooses whose fans are listed; without
		// it the global token from GVariable is sent. The msgToken field gets the global token
		// either way.
		String toToken = getIntent().getStringExtra("msgToken");
		if (null != toToken && !TextUtils.isEmpty(toToken)) {
			msgToken = GVariable.msgToken;
			parmas.put("msgToken", toToken);
		} else {
			msgToken = GVariable.msgToken;
			parmas.put("msgToken", msgToken);
		}

		parmas.put("requestId", requestId);
		parmas.put("platType", "Android");
		parmas.put("method", "listFollower");
		// Requests up to 999 followers in one page.
		parmas.put("pagesize", "999");

		if (1 == page) {
			// Measuring first gives the refresh layout a size, so setRefreshing(true) can show its
			// spinner even when called from onCreate before layout.
			swipeRefreshLayout.measure(0, 0);
			swipeRefreshLayout.setRefreshing(true);
		}

		outTime = true;
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "listFollower/setRequestURI", requestURI.toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				outTime = false;
				ToastUtil.getShortToast(DiscoveryNotiFansListActivity.this, R.string.getno);
				// On a failed first page, the array saved by the last successful first-page load
				// is shown instead, if it has any entries.
				if (1 == page) {
					JSONArray jsonArr = acache.getAsJSONArray("listFollower");
					if (jsonArr != null && jsonArr.length() > 0) {
						analysisData(jsonArr);
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				outTime = false;
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				// An error containing "500" shows the error text in no_lab and stops, so result is
				// not parsed. Other error texts fall through to the result handling.
				if (!TextUtils.isEmpty(error)) {
					if (error.contains("500")) {
						LogUtil.i(TAG, "listFollower/setRequestURI", error);
						no_lab.setVisibility(View.VISIBLE);
						no_lab.setText(error);
						return;
					}
				}
				if (result != null) {
					JSONArray jsonArr = result.optJSONArray("appUserInfoResults");
					Log.i(TAG, "jsonArr=" + result.toString());
					analysisData(jsonArr);
					// Only a first-page array is cached, so the failure fallback always shows the
					// first page.
					if (page == 1) acache.put("listFollower", jsonArr);
					// A missing or empty array shows the no-fans message; otherwise the empty
					// label is hidden.
					if (jsonArr == null || jsonArr.length() == 0) {
						no_lab.setVisibility(View.VISIBLE);
						no_lab.setText(res.getString(R.string.no_fans));
					} else {
						no_lab.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// The spinner is stopped only while the layout is shown, and any exception from
				// stopping it is ignored, because the reply can arrive after the screen has gone.
				if (swipeRefreshLayout.isShown()) {
					try {
						swipeRefreshLayout.setRefreshing(false);
					} catch (Exception e) {
					}

				}
			}
		});
	}

	private void analysisData(JSONArray jsonArr) {
		// A null array counts as length 0, so on page 1 the list is just cleared and the adapter
		// refreshed.
		int jsonArrLength = jsonArr == null ? 0 : jsonArr.length();
		if (page == 1) list.clear();
		for (int i = 0; i < jsonArrLength; i++) {
			JSONObject jsonObject = (JSONObject) jsonArr.opt(i);

			HashMap<String, Object> map = new HashMap<String, Object>();

			// optString gives "" and optBoolean gives false for missing keys, so every map has all
			// seven keys with non-null values. isFollower and isAttention are stored as Boolean
			// objects.
			map.put("id", jsonObject.optString("id"));
			map.put("msgToken", jsonObject.optString("msgToken"));
			map.put("nickName", jsonObject.optString("nickName"));
			map.put("userImg", jsonObject.optString("userImg"));
			map.put("isFollower", jsonObject.optBoolean("isFollower"));
			map.put("isAttention", jsonObject.optBoolean("isAttention"));
			map.put("userSignature", jsonObject.optString("userSignature"));
			Log.i(TAG, "id=" + jsonObject.optString("id"));
			list.add(map);
		}
		listAdapter.notifyDataSetChanged();
	}

	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public HashMap getItem(int position) {
			HashMap map = null;
			if (list != null) map = list.get(position);
			return map;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row view is inflated once and its child views stored in a
			// ViewHolder tag, and a reused convertView gets its holder back from that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(DiscoveryNotiFansListActivity.this)
						.inflate(R.layout.item_discovery_fans_list, parent, false);

				holder.head_icon = (RoundImageView) convertView.findViewById(R.id.head_icon);
				holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
				holder.personalized_signature = (TextView) convertView.findViewById(R.id.personalized_signature);

				holder.concern_btn = (LinearLayout) convertView.findViewById(R.id.concern_btn);
				holder.concern_icon = (TextView) convertView.findViewById(R.id.concern_icon);
				holder.concern_text = (TextView) convertView.findViewById(R.id.concern_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap map = getItem(position);
			if (map != null) {
				if (map.get("userImg") != null) {
					String userImg = map.get("userImg").toString();
					imgLoader.displayImage(userImg, holder.head_icon, options);
				}
				if (map.get("nickName") != null) {
					String nickName = map.get("nickName").toString();
					holder.nickname.setText(nickName);
				}
				if (map.get("userSignature") != null) {
					String userSignature = map.get("userSignature").toString();
					holder.personalized_signature.setText(userSignature);
				}
				AliIconUtil.initIcon(DiscoveryNotiFansListActivity.this, holder.concern_icon);
				if (map.get("isFollower") != null) {
					// isFollower is read through toString, so both a Boolean and the string "true"
					// count as true. isAttention is cast directly, which works because
					// analysisData stores a Boolean.
					boolean isFollower = Boolean.parseBoolean(map.get("isFollower").toString());
					if (isFollower) {// 你关注我
						setConnection(holder, true);
						boolean isAttention = (Boolean) map.get("isAttention");
						if (isAttention) {
							// When both flags are true the icon text becomes al_lianjie, replacing
							// the al_dui text that setConnection just set.
							holder.concern_icon.setText(res.getString(R.string.al_lianjie));
						}
					} else {
						setConnection(holder, false);
					}
				}
				if (map.get("id") != null) {
					// The id is copied into a final local so the click listener built for this
					// binding uses this row's id. The listener is rebuilt each time the row is
					// rebound, because views are recycled.
					final String id = map.get("id").toString();
					OnClickListener listener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							ViewHolder holder = (ViewHolder) v.getTag();
							// The toggle is decided by the label on screen; the new state is
							// put into the row's map too, so rebinding the row shows it.
							if (holder.concern_text.getText().toString().equals(res.getString(R.string.concern))) {
								addAttentionUser(id);
								setConnection(holder, true);
								// Writing the new state into the map keeps the row correct when it
								// scrolls off and is rebound. isAttention is checked again so a
								// mutual follow keeps its icon.
								map.put("isFollower", true);
								boolean isAttention = (Boolean) map.get("isAttention");
								if (isAttention) {
									holder.concern_icon.setText(res.getString(R.string.al_lianjie));
								}
							} else {
								removeAttentionUser(id);
								setConnection(holder, false);
								map.put("isFollower", false);
							}
						}
					};
					// The holder is stored on the button so the listener can find the row's views
					// from the clicked view.
					holder.concern_btn.setTag(holder);
					holder.concern_btn.setOnClickListener(listener);
				}
			}

			return convertView;
		}

		/**
		 * Draws the button in one of two states: followed shows the concerned label in white,
		 * hides the icon and uses concerned_shape_bg. Not followed shows the concern label and add
		 * icon in the radio font color, with the icon visible, on concern_shape_bg. The click
		 * listener reads the label text to decide whether to follow or unfollow.
		 */
		private void setConnection(ViewHolder holder, boolean followed) {
			if (followed) {
				holder.concern_text.setText(res.getString(R.string.concerned));
				holder.concern_icon.setText(res.getString(R.string.al_dui));
				holder.concern_text.setTextColor(res.getColor(R.color.white));
				holder.concern_icon.setTextColor(res.getColor(R.color.white));
				holder.concern_icon.setVisibility(View.GONE);
				// initIcon runs again after the icon text changes in each branch.
				AliIconUtil.initIcon(DiscoveryNotiFansListActivity.this, holder.concern_icon);
				holder.concern_btn.setBackgroundResource(R.drawable.concerned_shape_bg);
			} else {
				holder.concern_text.setText(res.getString(R.string.concern));
				holder.concern_icon.setText(res.getString(R.string.al_add));
				holder.concern_text.setTextColor(res.getColor(R.color.checked_radio_font_color));
				holder.concern_icon.setTextColor(res.getColor(R.color.checked_radio_font_color));
				AliIconUtil.initIcon(DiscoveryNotiFansListActivity.this, holder.concern_icon);
				holder.concern_icon.setVisibility(View.VISIBLE);
				holder.concern_btn.setBackgroundResource(R.drawable.concern_shape_bg);
			}
		}

		/**
		 * Caches one row's child views so getView does not call findViewById again for a recycled
		 * row.
		 */
		public class ViewHolder {
			public RoundImageView head_icon;
			public TextView nickname;
			public TextView personalized_signature;
			public LinearLayout concern_btn;
			public TextView concern_icon, concern_text;
		}
	}
}
