/*
 * Shows the user's collected discovery posts in a pull-to-refresh list that loads further pages
 * when scrolled to the end. listDiscover asks the server for one page with isCollection set.
 * analysisData turns the returned articles into the shared list of maps, and ListAdapter draws
 * that list. The page counter is the main shared state: onLoad raises it, onRefresh and the update
 * broadcast reset it to 1, and the request paths lower it again when a later page yields nothing.
 * Page-1 results are cached and shown at startup and after a failed first-page request. Row
 * buttons flip the like and collect state on screen first, then call praiseDiscover or the
 * add/remove collection requests, and a successful collection change reloads from page 1.
 */
package com.zalvavex.spinning.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.activity.DiscoveryDynamicInfoActivity;
import com.zalvavex.spinning.activity.DiscoveryPersonalActivity;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.listView.RefreshLayout;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.ACache;
import com.zalvavex.spinning.unit.BitmapUtil;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.PhoneInfo;
import com.zalvavex.spinning.unit.StringUtil;
import com.zalvavex.spinning.unit.TimeUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.zalvavex.spinning.view.RoundImageView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的发现 收藏列表
 * 
 */
@SuppressLint("NewApi")
public class DiscoveryCollectionFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {

	/**
	 * Root view kept for the fragment's lifetime, so inflation, initView, cache loading and
	 * receiver registration run only on the first onCreateView; later calls detach it from its old
	 * parent and return it again.
	 */
	private View view;
	private ListAdapter listAdapter;
	private ListView listview;
	private RefreshLayout swipeRefreshLayout;
	/**
	 * One-based page number sent to the server. On page 1 the list and the cache are replaced;
	 * higher pages append to the list. It is decremented (never below 1) whenever a later page
	 * brings no data, so the next onLoad asks for the same page again.
	 */
	private int page = 1;
	private final String TAG = "DiscoveryCollectionFragment";
	/**
	 * Copied from GVariable.msgToken at the start of every request, so each request carries the
	 * token current at that moment.
	 */
	String msgToken;
	private ACache acache;
	private Resources res;
	boolean outTime;
	private ImageLoader imgLoader = ImageLoader.getInstance();
	/**
	 * Rows shared by the adapter, the item click listener and the share listener. analysisData
	 * fills each map with strings, except "isPraise", which is a Boolean; the click listeners
	 * write back into these maps.
	 */
	private ArrayList<HashMap> list = new ArrayList<HashMap>();
	/**
	 * Longest side, in dip, that a content image may take; putUserPhone converts it with dip2px.
	 */
	private int screenWidth;
	private LinearLayout share_btn;
	private TextView no_lab;
	private ImageView no_image;

	/**
	 * Avatar options: the default user photo shows while loading, for an empty URI and on failure,
	 * and both memory and disk caching are on. RGB_565 uses two bytes per pixel instead of the
	 * four of ARGB_8888.
	 */
	private final DisplayImageOptions head_options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.showImageOnLoading(R.drawable.user_default_photo)
			.showImageForEmptyUri(R.drawable.user_default_photo)
			.showImageOnFail(R.drawable.user_default_photo).build();

	/**
	 * Same caching as the avatars, with head_bg as the placeholder for post pictures.
	 */
	private final DisplayImageOptions optionsimage = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.showImageOnFail(R.drawable.head_bg)
			.showImageOnLoading(R.drawable.head_bg)
			.showImageForEmptyUri(R.drawable.head_bg).build();

	/**
	 * Public no-argument constructor, which the framework uses when it re-creates the fragment.
	 */
	public DiscoveryCollectionFragment() {

	}

	/**
	 * When the system re-creates the fragment it goes through the no-argument constructor, so
	 * share_btn is set only when this one is called directly.
	 */
	@SuppressLint("ValidFragment")
	public DiscoveryCollectionFragment(LinearLayout share_btn) {
		this.share_btn = share_btn;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A reused view may still hang in the previous container, and adding a view that has a
		// parent throws, so it is removed first.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		} else {
			// Cache holding the last page-1 article array under the key read below and in
			// listDiscover.
			if (getActivity() != null)
				acache = ACache.get(getActivity());
			// res must be set before initView, because initView reads a color from it.
			res = getResources();
			view = inflater.inflate(R.layout.fragment_discovery_collection,
					container, false);
			// initView already starts the first network request. That request is asynchronous, so
			// the cached rows parsed just below show until its answer arrives and replaces them.
			initView(view);
			/** 动态发表图片最大宽度 **/
			screenWidth = 230;
			// Parsed with page still 1, so the cached array fills an empty list or shows the
			// empty-state hint if the array has no entries.
			JSONArray jsonArray = acache
					.getAsJSONArray("listDiscoverDiscoveryCollectionFragment");
			if (jsonArray != null) {
				analysisData(jsonArray);
			}

			// 注册接收广播
			IntentFilter filter = new IntentFilter();
			// This action must match the string checked in updateReceiver, or the broadcast never
			// reloads the list.
			filter.addAction("com.zalvavex.spinning.UPDATE_ACTION.DiscoveryCollectionFragment");// 只有持有相同的action的接受者才能接收此广播
			// Registered only once per fragment, inside the first-inflation branch, and balanced
			// by the unregister in onDestroy.
			getActivity().registerReceiver(updateReceiver, filter);

		}
		return view;
	}

	@Override
	public void onDestroy() {
		// Unregisters through getActivity(), so the fragment must still be attached to an activity
		// when it is destroyed.
		super.onDestroy();
		// 销毁时取消注册的广播接收者
		getActivity().unregisterReceiver(updateReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page-timing start, paired with the end call in onPause and keyed by TAG.
		MobclickAgent.onPageStart(TAG); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	/**
	 * 接受广播
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalvavex.spinning.UPDATE_ACTION.DiscoveryCollectionFragment".equals(action)) {
				// Resetting to page 1 makes the reload replace the list and the cache instead of
				// appending to them.
				page = 1;
				listDiscover();
			}
		}
	};

	/**
	 * 初始化控件
	 * 
	 * @param view
	 */
	private void initView(View view) {
		// Both the pull-down refresh (onRefresh) and the load-more at the bottom (onLoad) report
		// back to this fragment.
		swipeRefreshLayout = (RefreshLayout) view
				.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeColors(res
				.getColor(R.color.btn_analysis_color));
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setOnLoadListener(this);

		no_lab = (TextView) view.findViewById(R.id.no_lab);
		no_image = (ImageView) view.findViewById(R.id.no_image);

		listview = (ListView) view.findViewById(R.id.listview);
		listAdapter = new ListAdapter();

		listview.setAdapter(listAdapter);

		// Pauses image loading while the list is scrolled and while it is flung, and resumes it
		// when scrolling stops.
		PauseOnScrollListener mPauseOnScrollListener = new PauseOnScrollListener(
				imgLoader, true, true);

		listview.setOnScrollListener(mPauseOnScrollListener);

		AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions past the end of the data, such as a footer row or a list that has just
				// shrunk on refresh, are ignored.
				if (position < list.size()) {
					HashMap map = list.get(position);
					if (getActivity() != null && map != null
							&& map.get("id") != null) {
						String idS = map.get("id").toString();
						// Opens the post's detail screen, passing the post id as a string extra.
						Intent intent = new Intent(getActivity(),
								DiscoveryDynamicInfoActivity.class);
						intent.putExtra("id", idS);
						startActivity(intent);
					}
				}

			}
		};

		listview.setOnItemClickListener(itemListener);

		// First request for page 1; the spinner is turned on inside listDiscover.
		listDiscover();
	}

	/**
	 * 点赞
	 * 
	 * @param id
	 */
	private void praiseDiscover(String id, final View view,
			final boolean praise) {
		// Does nothing when the fragment is detached or the post id is empty. The same
		// "praiseDiscover" method is sent for both like and unlike; the praise flag only chooses
		// the direction of the animation.
		if (getActivity() == null || TextUtils.isEmpty(id)) {
			return;
		}

		// The same device and session fields are sent with all four requests: app id, token, IMEI,
		// platform name, and brand plus model.
		RequestParams parmas = new RequestParams();

		String requestId = HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(getActivity());
		msgToken = GVariable.msgToken;

		parmas.put("requestId", requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("deviceId", imei);
		parmas.put("platType", "Android");
		parmas.put("platDesc",
				PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
		parmas.put("method", "praiseDiscover");
		parmas.put("id", id);

		outTime = true;
		// The request runs asynchronously, so the callbacks below fire after this method has
		// already returned.
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {

			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "praiseDiscover/setRequestURI",
						requestURI.getPath());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, org.json.JSONObject errorResponse) {
				outTime = false;
				if (getActivity() != null) {
					ToastUtil.showToast(getActivity(),
							R.string.getinfo_failed_check_network,
							Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				outTime = false;
				response.optJSONObject("result");
				String error = response.optString("error");
				// Only an error string containing "500" counts as a failure. A missing "error" key
				// gives an empty string from optString, so that case takes the success branch.
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG, "praiseDiscover/setRequestURI", error);
				} else {

					// view is the row's like_icon_image. It is shown, slides 200 px up for a like
					// or 200 px down for an unlike over one second, and is hidden again when the
					// animation ends.
					view.setVisibility(View.VISIBLE);
					int toY = -200;
					if (!praise)
						toY = 200;
					TranslateAnimation animation = new TranslateAnimation(0, 0,
							0, toY);
					animation.setDuration(1000);
					animation.setRepeatMode(Animation.INFINITE);
					Animation.AnimationListener animListener = new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The check keeps the view from being hidden a second time if
							// something else already set it to GONE.
							if (view.getVisibility() == View.VISIBLE) {
								view.setVisibility(View.GONE);
							}

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					};

					animation.setAnimationListener(animListener);
					view.startAnimation(animation);

				}
			};

			@Override
			public void onFinish() {
				super.onFinish();

			}
		});

	}

	/**
	 * 添加收藏 addCollection
	 * 
	 * @param id
	 */
	private void addDiscoverCollection(String id) {
		// Called from the collect button after the icon has already flipped. On success onRefresh
		// reloads page 1, so the list matches the server again.
		if (getActivity() == null) {
			return;
		}
		RequestParams parmas = new RequestParams();

		String requestId = HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(getActivity());
		msgToken = GVariable.msgToken;

		parmas.put("requestId", requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("deviceId", imei);
		parmas.put("platType", "Android");
		parmas.put("platDesc",
				PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
		parmas.put("method", "addDiscoverCollection");
		parmas.put("id", id);

		outTime = true;
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {

			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "addDiscoverCollection/setRequestURI",
						requestURI.getPath());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, org.json.JSONObject errorResponse) {
				outTime = false;
				if (getActivity() != null) {
					ToastUtil.showToast(getActivity(),
							R.string.getinfo_failed_check_network,
							Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				outTime = false;
				response.optJSONObject("result");
				String error = response.optString("error");
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG, "addDiscoverCollection/setRequestURI", error);
				} else {
					// Reloads from page 1, which replaces the whole list and rewrites the page-1
					// cache.
					onRefresh();
				}
			};

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * 取消收藏
	 * 
	 * @param id
	 */
	private void removeDiscoverCollection(String id) {
		// The reverse of addDiscoverCollection. A successful removal reloads page 1, and the post
		// then drops out of this collections-only list.
		if (getActivity() == null) {
			return;
		}
		RequestParams parmas = new RequestParams();

		String requestId = HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(getActivity());
		msgToken = GVariable.msgToken;

		parmas.put("requestId", requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("deviceId", imei);
		parmas.put("platType", "Android");
		parmas.put("platDesc",
				PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
		parmas.put("method", "removeDiscoverCollection");
		parmas.put("id", id);

		outTime = true;
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {

			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "removeDiscoverCollection/setRequestURI",
						requestURI.getPath());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, org.json.JSONObject errorResponse) {

				outTime = false;
				if (getActivity() != null) {
					ToastUtil.showToast(getActivity(),
							R.string.getinfo_failed_check_network,
							Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				outTime = false;
				response.optJSONObject("result");
				String error = response.optString("error");
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG, "removeDiscoverCollection/setRequestURI",
							error);
				} else {
					// Same reload path as after adding, so the list and cache reflect the removal.
					onRefresh();
				}
			};

			@Override
			public void onFinish() {
				super.onFinish();

			}
		});
	}

	/**
	 * 发现页面收藏列表
	 */
	private void listDiscover() {
		// When detached, the increment made by onLoad is undone, so the next load-more asks for
		// the same page; page 1 stays 1.
		if (getActivity() == null) {
			if (page != 1)
				--page;
			return;
		}
		if (1 == page) {
			// Measured before the spinner is switched on, because this can run from initView
			// before the layout has had its first pass.
			swipeRefreshLayout.measure(0, 0);
			swipeRefreshLayout.setRefreshing(true);
		}

		RequestParams parmas = new RequestParams();

		String requestId = HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(getActivity());
		msgToken = GVariable.msgToken;

		parmas.put("requestId", requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("deviceId", imei);
		parmas.put("platType", "Android");
		parmas.put("platDesc",
				PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
		parmas.put("method", "listDiscover");
		// Asks only for collected posts, with the hot and followed filters turned off.
		parmas.put("page", page);
		parmas.put("isHot", false);
		parmas.put("isAttention", false);
		parmas.put("isCollection", true);

		outTime = true;
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {

			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "listDiscover/setRequestURI",
						requestURI.getPath());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, org.json.JSONObject errorResponse) {
				outTime = false;

				// Undo the page step. For example, a failed page 3 sets page back to 2, so the
				// next onLoad requests page 3 again.
				if (page != 1)
					--page;
				if (getActivity() != null) {
					ToastUtil.showToast(getActivity(),
							R.string.getinfo_failed_check_network,
							Toast.LENGTH_SHORT);
					// This check runs after the rollback, so a failed page-2 load also lands here:
					// page drops from 2 to 1 and the list is rebuilt from the cached first page.
					if (1 == page) {
						JSONArray jsonArray = acache
								.getAsJSONArray("listDiscoverDiscoveryCollectionFragment");
						if (jsonArray != null) {
							no_lab.setVisibility(View.GONE);
							no_image.setVisibility(View.GONE);
							analysisData(jsonArray);
						}
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				outTime = false;
				// A detached fragment cannot update its views, so only the page step is undone.
				if (getActivity() == null) {
					if (page != 1)
						--page;
					return;
				}

				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				// The empty-state hint is hidden first; only the branches below that find no
				// articles on page 1 show it again.
				no_lab.setVisibility(View.GONE);
				no_image.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG, "listDiscover/setRequestURI", error);
					if (page != 1)
						--page;
				} else {
					// No result object: page 1 ends with an empty list and no hint, while a later
					// page just steps back.
					if (result == null) {
						if (1 == page) {
							list.clear();
							listAdapter.notifyDataSetChanged();
						}
						if (page != 1)
							--page;
					} else {
						// A missing articles array on page 1 shows the "go collect" hint; on a
						// later page the list stays as it is.
						JSONArray jsonArray = result.optJSONArray("articles");
						// analysisData clears the list again on page 1. Clearing here as well also
						// covers the branch where the array is missing.
						if (1 == page) {
							list.clear();
						}
						if (jsonArray != null) {
							analysisData(jsonArray);
						} else {
							if (1 == page) {
								no_lab.setVisibility(View.VISIBLE);
								no_image.setVisibility(View.VISIBLE);
								no_lab.setText(res
										.getString(R.string.no_collect_go_to_collect));
								list.clear();
								listAdapter.notifyDataSetChanged();
							}
						}

						// Only page-1 answers are cached, because that is the only page
						// onCreateView and onFailure read back.
						if (page == 1) {
							// 将解析的数据修改缓存数据
							acache.put(
									"listDiscoverDiscoveryCollectionFragment",
									jsonArray);
						}
					}

				}
			};

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after both success and failure, so the spinner and the load footer
				// are stopped on every path, also while another screen covers this one. Exceptions
				// from the layout are swallowed.
				try {
					swipeRefreshLayout.setRefreshing(false);
					swipeRefreshLayout.setLoading(false);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * 解析数据
	 * 
	 * @param jsonArray
	 */
	private void analysisData(JSONArray jsonArray) {
		// page must already be the page this array belongs to, since it decides between replacing
		// and appending. A null array changes nothing.
		if (jsonArray != null) {
			int jsonArrayLen = jsonArray.length();
			if (1 == page) {
				// An empty first page shows the hint and an empty list and stops; an empty later
				// page appends nothing.
				if (jsonArrayLen == 0) {
					no_lab.setVisibility(View.VISIBLE);
					no_image.setVisibility(View.VISIBLE);
					no_lab.setText(res
							.getString(R.string.no_collect_go_to_collect));
					list.clear();
					listAdapter.notifyDataSetChanged();
					return;
				} else {
					no_lab.setVisibility(View.GONE);
					no_image.setVisibility(View.GONE);
				}
			}

			if (page == 1) {
				list.clear();
			}
			for (int i = 0; i < jsonArrayLen; i++) {
				// Each element must be a JSON object that carries an "appUserInfoResult" object,
				// because the user fields below are read from it without a check.
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				JSONObject appUserInfoResult = jsonObject
						.optJSONObject("appUserInfoResult");
				JSONArray contentPictures = jsonObject
						.optJSONArray("contentPictures");

				// Every post field is stored as a string through optString except "isPraise",
				// which optBoolean turns into a Boolean (false when missing); "userid" holds the
				// author's id, not the post's.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", jsonObject.optString("id"));
				map.put("txt", jsonObject.optString("txt"));
				map.put("createDate", jsonObject.optString("createDate"));
				map.put("isCollection", jsonObject.optString("isCollection"));
				map.put("commentCounts", jsonObject.optString("commentCounts"));
				map.put("ups", jsonObject.optString("ups"));
				map.put("isPraise", jsonObject.optBoolean("isPraise"));

				map.put("userImg", appUserInfoResult.optString("userImg"));
				map.put("nickName", appUserInfoResult.optString("nickName"));
				map.put("msgToken", appUserInfoResult.optString("msgToken"));
				map.put("userid", appUserInfoResult.optString("id"));

				// Only the first picture is kept. A post without pictures has no "imgPath",
				// "width" or "height", so getView hides its image.
				if (contentPictures != null && contentPictures.length() > 0) {
					JSONObject jObject = (JSONObject) contentPictures.opt(0);
					map.put("width", jObject.optString("width"));
					map.put("height", jObject.optString("height"));
					map.put("imgPath", jObject.optString("imgPath"));
				}

				list.add(map);
			}
			// Notified at once: a layout pass that sees a changed count without a notification
			// throws.
			listAdapter.notifyDataSetChanged();

		}
	}

	@Override
	public void onLoad() {
		// The page is raised before the request; listDiscover lowers it again if that page brings
		// nothing back.
		++page;
		listDiscover();
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh always starts over at page 1.
		page = 1;
		listDiscover();
	}

	/**
	 * 数据加载
	 * 
	 * 
	 */
	private class ListAdapter extends BaseAdapter {

		/**
		 * Draws the shared list; each row's buttons read their state from view tags and write any
		 * change back into the row's map.
		 */
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public HashMap getItem(int position) {
			// Returns null for a position past the end instead of throwing, and getView then
			// returns the row without binding it.
			HashMap map = null;
			if (list != null && list.size() > position) {
				map = list.get(position);
			}
			return map;
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids are not stable across refreshes.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			final ViewHolder holder;

			// Views are looked up once per inflated row and kept in the holder attached with
			// setTag; recycled rows reuse it.
			if (convertView == null) {
				holder = new ViewHolder();

				// With no activity there is no context to inflate from, so no row is built.
				if (getActivity() == null) {
					return convertView;
				}

				convertView = LayoutInflater.from(getActivity()).inflate(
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
				holder.position_layout = (LinearLayout) convertView
						.findViewById(R.id.position_layout);
				holder.position_connect = (TextView) convertView
						.findViewById(R.id.position_connect);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// convertView may be a recycled row that still shows another post, so the branches
			// below rewrite its views, tags and listeners.
			final HashMap map = getItem(position);

			if (map == null || getActivity() == null) {
				return convertView;
			}

			// optString turns a JSON null into the text "null" and a missing key into "", so only
			// numbers count as a size here. A zero width or height skips resizing but still loads
			// the image. Without a picture, the one a recycled row may still show is hidden.
			if (map.get("imgPath") != null & map.get("width") != null
					& map.get("height") != null
					&& StringUtil.isNumeric(map.get("width").toString())
					&& StringUtil.isNumeric(map.get("height").toString())) {
				// Made visible again because a recycled row may have been hidden by the else
				// branch.
				holder.content_image.setVisibility(View.VISIBLE);
				final String imgPath = map.get("imgPath").toString();
				int width = Integer.parseInt(map.get("width").toString());
				int height = Integer.parseInt(map.get("height").toString());
				if (width != 0 && height != 0)
					putUserPhone(holder.content_image, width, height);

				holder.content_image.setTag(imgPath);
				imgLoader.displayImage(imgPath, holder.content_image,
						optionsimage, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								// The placeholder replaces any bitmap left over from a row this
								// view showed before.
								if (view != null) {
									((ImageView) view)
											.setImageResource(R.drawable.head_bg);
								}
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								if (view != null) {
									((ImageView) view)
											.setImageResource(R.drawable.head_bg);
								}
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// The tag set just before the load must still equal this path;
								// otherwise a recycled view now belongs to another row, and the
								// late bitmap is dropped.
								if (view != null
										&& view.getTag().equals(imgPath)) {
									((ImageView) view)
											.setImageBitmap(loadedImage);
								}

							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								if (view != null) {
									((ImageView) view)
											.setImageResource(R.drawable.head_bg);
								}
							}
						});
			} else {
				holder.content_image.setVisibility(View.GONE);
			}
			// The location bar shows only when the "city" text contains the localized
			// R.string.city text.
			if (map.get("city") != null
					&& map.get("city")
							.toString()
							.contains(
									getResources().getString(R.string.city))) {
				holder.position_layout.setVisibility(View.VISIBLE);
				String positionContent = map.get("city").toString();
				holder.position_connect.setText(positionContent);
			} else {
				holder.position_layout.setVisibility(View.GONE);
			}

			// The avatar loads through the default-photo options, and a tap opens the author's
			// personal page with the author's id.
			if (map.get("userImg") != null) {
				String userImg = map.get("userImg").toString();
				imgLoader.displayImage(userImg, holder.head_icon,
						head_options);
				if (map.get("userid") != null) {
					final String userid = map.get("userid").toString();
					View.OnClickListener listener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (getActivity() != null) {
								Intent intent = new Intent(getActivity(),
										DiscoveryPersonalActivity.class);
								intent.putExtra("id", userid);
								startActivity(intent);
							}
						}

					};
					holder.head_icon.setOnClickListener(listener);
				}
			}

			if (map.get("nickName") != null) {
				String nickName = map.get("nickName").toString();
				holder.nickname.setText(nickName);
			}

			if (map.get("createDate") != null) {
				String createDate = map.get("createDate").toString();
				Date startTimeDate = TimeUtil.stringToDate(createDate);
				Date now = new Date(); // 获取当前系统时间
				new SimpleDateFormat("MM-dd HH:mm");
				long[] timeDiff = TimeUtil.compareTimes(now, startTimeDate);

				// Thresholds from compareTimes: element 0 at 1 or more shows the formatted date,
				// element 1 at 1 or more shows hours_before, and element 2 at 3 or more shows
				// minutes_before. For example 0, 0, 45 shows 45 followed by the minutes_before
				// text, while 0, 0, 2 shows just_now.
				if (timeDiff[0] >= 1L) {
					holder.time.setText(TimeUtil.stringToDateMontMinute(createDate));
				} else if (timeDiff[1] >= 1L) {
					holder.time.setText(timeDiff[1]
							+ res.getString(R.string.hours_before));
				} else if (timeDiff[2] >= 3L) {
					holder.time.setText(timeDiff[2]
							+ res.getString(R.string.minutes_before));
				} else {
					holder.time.setText(res.getString(R.string.just_now));
				}

			}

			// optString turns a JSON null into the word "null", so that text is shown as empty.
			if (map.get("txt") == null || "null".equals(map.get("txt"))) {
				holder.content.setText("");
			} else {
				String txt = map.get("txt").toString();
				holder.content.setText(txt.trim());
			}

			if (map.get("ups") != null && !"null".equals(map.get("ups"))) {
				String ups = map.get("ups").toString();
				holder.likes_num.setText(ups);
			}

			if (map.get("isPraise") != null && !"null".equals(map.get("isPraise"))) {
				boolean isPraise = (Boolean) map.get("isPraise");
				if (isPraise) {
					// The Boolean tag on like_icon is the row's liked state, which likeListener
					// reads and flips.
					holder.like_icon.setTag(true);
					holder.like_icon.setImageResource(R.drawable.like_pressed_icon);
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
				// parseBoolean returns true only for "true" in any case; "", "null" and any other
				// text count as not collected.
				boolean isCollection = Boolean.parseBoolean(map.get(
						"isCollection").toString());
				if (isCollection) {
					holder.collect_box.setImageBitmap(BitmapUtil.readBitMap(
							getActivity(), R.drawable.collected_icon));
				} else {
					holder.collect_box
					.setImageBitmap(BitmapUtil.readBitMap(
							getActivity(), R.drawable.uncollect_icon));
				}
				// checkListener casts this tag to Boolean, so a row only gets a working toggle
				// once this tag is set.
				holder.collect_box.setTag(isCollection);
			}

			if (map.get("id") != null) {
				final String id = map.get("id").toString();
				View.OnClickListener checkListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The state flips on screen at once and is written into the map, so a
						// rebind of this row keeps the new state; the server call follows.
						boolean isCollection = (Boolean) v.getTag();
						isCollection = isCollection ? false : true;
						v.setTag(isCollection);
						map.put("isCollection", String.valueOf(isCollection));
						ImageView img = (ImageView) v;
						if (isCollection) {
							addDiscoverCollection(id);
							img.setImageBitmap(BitmapUtil.readBitMap(
									getActivity(), R.drawable.collected_icon));
						} else {
							removeDiscoverCollection(id);
							img.setImageBitmap(BitmapUtil.readBitMap(
									getActivity(), R.drawable.uncollect_icon));
						}
					}
				};
				holder.collect_box.setOnClickListener(checkListener);
			}

			// Kept in a final local so the listener below changes the like icon of this row.
			final ImageView like_icon = holder.like_icon;
			if (map.get("id") != null) {
				final String id_ = map.get("id").toString();
				View.OnClickListener likeListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						LinearLayout layout = (LinearLayout) v;
						// Relies on the item layout: the count TextView must be the second child
						// of like_click.
						TextView likes_num = (TextView) layout.getChildAt(1);
						// A count that is not a number is taken as 0. For example, an empty count
						// becomes 1 after a like.
						int nums = 0;
						if (StringUtil.isNumeric(likes_num.getText()
								.toString())) {
							nums = Integer.parseInt(likes_num.getText()
									.toString());
						}
						// The tag set on like_click just below holds like_icon_image, the view
						// praiseDiscover animates.
						final ImageView like_icon_image = (ImageView) v
								.getTag();

						boolean liked = (Boolean) like_icon.getTag();
						if (liked) {
							if (getActivity() != null) {
								like_icon.setImageBitmap(BitmapUtil.readBitMap(
										getActivity(), R.drawable.like_icon));
							}
							like_icon.setTag(false);
							// For example, a liked post at 5 goes to 4, and the new count is
							// written back into the map with the new state.
							--nums;
							praiseDiscover(id_, like_icon_image, false);
						} else {
							if (getActivity() != null) {
								like_icon.setImageBitmap(BitmapUtil.readBitMap(
										getActivity(),
										R.drawable.like_pressed_icon));
							}
							like_icon.setTag(true);
							++nums;
							praiseDiscover(id_, like_icon_image, true);
						}

						likes_num.setText(String.valueOf(nums));
						map.put("isPraise", like_icon.getTag());
						map.put("ups", String.valueOf(nums));
					}
				};
				// like_click carries the animation view as its tag, so the shared listener can
				// find it without a holder.
				holder.like_click.setTag(holder.like_icon_image);
				holder.like_click.setOnClickListener(likeListener);

				View.OnClickListener commentListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								DiscoveryDynamicInfoActivity.class);
						intent.putExtra("id", id_);
						// The "comment" extra opens the detail screen in comment mode for the same
						// post id.
						intent.putExtra("comment", true);
						startActivity(intent);
					}
				};
				holder.reply_click.setOnClickListener(commentListener);
			}

			// The position is stored on the share button because the listener below reads the row
			// from the list only when clicked.
			holder.share_click.setTag(position);
			View.OnClickListener shareListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = 0;
					try {
						// A missing or non-integer tag leaves index at 0, so the first row is
						// shared.
						index = (Integer) v.getTag();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The list is read at click time, so the row shared is whatever now sits at
					// that index.
					HashMap map = list.get(index);
					if (getActivity() == null) {
						return;
					}
					OnekeyShare oks = new OnekeyShare();
					// The activity's whole window is attached as the view to share.
					View windowView = getActivity().getWindow().getDecorView();
					// 关闭sso授权
					oks.disableSSOWhenAuthorize();
					oks.setViewToShare(windowView);

					// title标题，印象笔记、邮箱、信息、微信、人人网、QQ和QQ空间使用
					oks.setTitle(res.getString(R.string.app_name));
					// titleUrl是标题的网络链接，仅在人人网和QQ空间使用
					oks.setTitleUrl(res.getString(R.string.url));
					// text是分享文本，所有平台都需要这个字段
					oks.setText(map.get("txt").toString());
					// imageUrl是图片的网络路径，新浪微博、人人网、QQ空间和Linked-In支持此字段
					if (map.get("imgPath") != null) {
						oks.setImageUrl(map.get("imgPath").toString());
					}

					// 启动分享GUI
					oks.show(getActivity());
				}
			};
			holder.share_click.setOnClickListener(shareListener);

			return convertView;
		}

		/**
		 * dp to px: dipValue times density, plus 0.5 so the cast rounds. For example, 230 dp at
		 * density 2.0 gives 460.5, which becomes 460 px. It needs an attached activity.
		 */
		private int dip2px(float dipValue) {

			float scale = getActivity().getResources().getDisplayMetrics().density;
			Log.i(TAG, "scale="+scale);
			return (int) (dipValue * scale + 0.5f);
		}

		/**
		 * 图片缩放比例
		 * 
		 * @param arg1
		 * @param width
		 * @param height
		 */
		private void putUserPhone(View arg1, int width, int height) {
			// Fits the content image into a box of screenWidth (230) on its longer side and keeps
			// the aspect ratio; images already smaller keep their own size. For example, 460x300
			// gives specific 2.0 and a 230x150 box, and 200x460 gives a 100x230 box, each then
			// passed through dip2px.
			LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) arg1
					.getLayoutParams();
			// The cast above requires content_image to sit inside a LinearLayout.
			Log.i(TAG, "width=" + width + ",height=" + height + "screenWidth="
					+ screenWidth);
			// Square images take the landscape branch. For example, 300x300 gives specific of
			// about 1.304 and a 230x230 box.
			if (width >= height) {
				if (width > screenWidth) {
					float specific = width * 1.0f / screenWidth;
					para.width = dip2px(screenWidth);
					para.height = dip2px(height / specific);
				} else {
					para.width = dip2px(width);
					para.height = dip2px(height);
				}
				Log.i(TAG, "width=" + para.width + ",height=" + para.height);
				arg1.setLayoutParams(para);

			} else {
				int heightCurrent = screenWidth;
				if (height > heightCurrent) {
					float specific = height * 1.0f / heightCurrent;
					Log.i(TAG, "specific3=" + specific);
					para.width = dip2px(width / specific);
					para.height = dip2px(heightCurrent);
				} else {
					para.width = dip2px(width);
					para.height = dip2px(height);
				}
				Log.i(TAG, "width=" + para.width + ",height=" + para.height);
				arg1.setLayoutParams(para);
			}
		}

		/**
		 * Holds the views of one inflated row, stored with setTag so recycled rows skip
		 * findViewById.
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
			public LinearLayout position_layout;
			public TextView position_connect;
		}
	}

}
