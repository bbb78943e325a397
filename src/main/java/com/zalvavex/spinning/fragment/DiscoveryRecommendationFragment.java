/*
 * Shows a discovery feed: a header with an auto-advancing image carousel and its dot indicators, a
 * strip of recommended users and a two-article grid, followed by a list that shows the remaining
 * articles two per row. listDiscover asks the server for the page held in the shared page field,
 * and analysisData turns each JSON result into the shared list of article maps that both adapters
 * read; page 1 rebuilds the header and replaces the list, while later pages only append. The
 * page-1 result is kept in ACache, so it can be drawn at once on creation and again after a
 * network failure. Pull-to-refresh and the update broadcast reset page to 1, load-more increments
 * it, and every failed or discarded request on a later page decrements it again. Like taps change
 * the cell and its backing map at once and call praiseDiscover, which plays a rising animation
 * when the server accepts.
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
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.activity.DiscoveryDynamicInfoActivity;
import com.zalvavex.spinning.activity.DiscoveryPersonalActivity;
import com.zalvavex.spinning.activity.DiscoveryRecommendationUsersActivity;
import com.zalvavex.spinning.activity.WebViewActivity;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.listView.RefreshLayout;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.ACache;
import com.zalvavex.spinning.unit.BitmapUtil;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.PhoneInfo;
import com.zalvavex.spinning.unit.StringUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.zalvavex.spinning.view.NoScrollGridView;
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
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RefreshLayout calls back into this fragment through the two interfaces: onRefresh for a pull
 * down and onLoad for a scroll to the end of the list.
 */
@SuppressLint("NewApi")
public class DiscoveryRecommendationFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {
	/**
	 * Serves both as the log tag and as the page name reported to MobclickAgent in onResume and
	 * onPause.
	 */
	private final String TAG = "DiscoveryRecommendationFragment";

	/**
	 * Both the pull-to-refresh spinner and the load-more indicator belong to this layout, and the
	 * onFinish of listDiscover clears both of them.
	 */
	private RefreshLayout swipeRefreshLayout;

	private ViewPager top_viewpager;
	private RadioGroup circle_radiogroup;
	private LinearLayout recommendation_user_layout;
	/**
	 * Lives in the list header and shows only list entries 0 and 1, since GridAdapter caps its
	 * count at 2.
	 */
	private NoScrollGridView recommendation_gridview;
	/**
	 * Hosts the header view and, through GridAdapterMore, the rows for list entries 2 onward.
	 */
	private ListView recommendation_gridview_more;
	private GridAdapterMore gridAdapter_more;

	/**
	 * The same loader instance is handed to PauseOnScrollListener, so pausing it during scrolls
	 * affects every image request made here.
	 */
	private ImageLoader imgLoader = ImageLoader.getInstance();

	private LinearLayout share_btn;

	private GridAdapter gridAdapter;
	/**
	 * Article maps shared by both adapters, in server order. Keys are id, txt, ups, commentCounts,
	 * the two appUserInfoResult_ fields, isPraise as a Boolean and, only when the article has
	 * pictures, imgPath. The list is cleared only when page 1 is parsed.
	 */
	private ArrayList<HashMap> list = new ArrayList<HashMap>();

	/**
	 * One-based page number sent with listDiscover. onLoad increments it before the request, and
	 * each failure path lowers it again unless it is already 1. Example: at page 3 a load moves it
	 * to 4; if that request fails it returns to 3, so the next load asks for 4 again.
	 */
	private int page = 1;

	/**
	 * Holds the last page-1 response under the listDiscover key and the recommended users under
	 * their own key.
	 */
	private ACache acache;

	private Resources res;
	/**
	 * Screen density cut to an int and used as a pixel multiplier. A density of 2.75 becomes 2 and
	 * 1.5 becomes 1, so sizes built from it can come out smaller than the same values in dp.
	 */
	private int density;

	/**
	 * Set to true as each request is sent and back to false when that request succeeds or fails.
	 */
	boolean outTime;
	/**
	 * Copied from GVariable.msgToken just before each request, so every call sends the current
	 * token.
	 */
	String msgToken;


	/**
	 * Keeps the given layout in share_btn.
	 */
	public DiscoveryRecommendationFragment(LinearLayout share_btn) {
		this.share_btn = share_btn;
	}

	/**
	 * The framework re-creates fragments through a public no-argument constructor, and share_btn
	 * stays null on instances built this way.
	 */
	public  DiscoveryRecommendationFragment(){

	}
	/**
	 * Opens the analytics page span that onPause closes with the same TAG.
	 */
	public void onResume() {
		super.onResume();
		// 推荐
		MobclickAgent.onPageStart(TAG);
	}

	public void onPause() {
		super.onPause();
		// 推荐
		MobclickAgent.onPageEnd(TAG);
	}

	/**
	 * res and density are set before initView because initView can already call analysisData with
	 * a cached result, and analysisData reads both of them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (getActivity() != null) {
			acache = ACache.get(getActivity());
		}
		res = getResources();
		density = (int) res.getDisplayMetrics().density;
		View view = inflater.inflate(R.layout.fragment_discovrey_recommendation,
				container, false);
		initView(view);
		JSONObject result = acache
				.getAsJSONObject("listDiscoverDiscoveryRecommendationFragment");
		if (result != null) {
			analysisData(result);
		}
		// Any broadcast with this action makes the receiver reload page 1. The receiver is
		// registered on the hosting activity and removed again in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.zalvavex.spinning.UPDATE_ACTION.DiscoveryRecommendationFragment");
		getActivity().registerReceiver(updateReceiver, intentFilter);
		return view;
	}

	/**
	 * Removes the receiver that onCreateView registered.
	 */
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(updateReceiver);
	}

	/**
	 * The header is inflated on its own and added as a ListView header, so the carousel, the user
	 * strip and the two-item grid scroll together with the article rows.
	 */
	private void initView(View view) {
		swipeRefreshLayout = (RefreshLayout) view
				.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeColors(res
				.getColor(R.color.btn_analysis_color));
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setOnLoadListener(this);

		if (getActivity() != null) {

			View head = LayoutInflater.from(getActivity()).inflate(
					R.layout.recommendation_top, null);
			top_viewpager = (ViewPager) head.findViewById(R.id.top_viewpager);
			circle_radiogroup = (RadioGroup) head
					.findViewById(R.id.circle_radiogroup);
			recommendation_user_layout = (LinearLayout) head
					.findViewById(R.id.recommendation_user_layout);

			recommendation_gridview = (NoScrollGridView) head
					.findViewById(R.id.recommendation_gridview);
			gridAdapter = new GridAdapter();
			recommendation_gridview.setAdapter(gridAdapter);

			recommendation_gridview_more = (ListView) view
					.findViewById(R.id.recommendation_gridview_more);
			gridAdapter_more = new GridAdapterMore();
			// The header is added before setAdapter, because older ListView versions reject
			// addHeaderView once an adapter is set.
			recommendation_gridview_more.addHeaderView(head);
			recommendation_gridview_more.setAdapter(gridAdapter_more);

			// The two true arguments pause image loading both while the list is dragged and while
			// it flings, and loading resumes when scrolling stops.
			PauseOnScrollListener mPauseOnScrollListener = new PauseOnScrollListener(
					imgLoader, true, true);
			recommendation_gridview_more
					.setOnScrollListener(mPauseOnScrollListener);
			// Grid positions match list indexes directly, since the grid shows entries 0 and 1.
			// Rows in the list below handle their own clicks through listeners set in getView.
			OnItemClickListener itemListener = new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					HashMap map = list.get(position);
					if ((getActivity() == null) || (map == null) || (map.get("id")==null)) {
						return;
					}
					String idS = map.get("id").toString();
					Intent intent = new Intent(getActivity(),
							DiscoveryDynamicInfoActivity.class);
					intent.putExtra("id", idS);
					startActivity(intent);
				}
			};
			recommendation_gridview.setOnItemClickListener(itemListener);

			// A cached page-1 response is drawn before the request is sent, so the screen has
			// content while it waits.
			JSONObject result = acache
					.getAsJSONObject("listDiscoverDiscoveryRecommendationFragment");
			if (result != null) {
				analysisData(result);
			}

			// Requests the current page, which is 1 on a fresh fragment, so the spinner shows and
			// the result replaces the cached content.
			listDiscover();
		}
	}

	/**
	 * 点赞
	 * 
	 * @param id
	 *            id
	 * @param view
	 *            点赞实体
	 */
	private void praiseDiscover(String id, final View view) {
		// A missing activity or an empty id sends nothing, and the like state toggled by the tap
		// stays as it is.
		if ((getActivity() == null) || (TextUtils.isEmpty(id))) {
			return;
		}
		// The same device and session parameters as listDiscover. The method value tells the
		// server which operation to run.
		RequestParams parmas = new RequestParams();
		String requestId = HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(getActivity());
		msgToken = GVariable.msgToken;
		parmas.put("requestId", requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("deviceId", imei);
		parmas.put("platType", "Android");
		parmas.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
		parmas.put("method", "praiseDiscover");
		parmas.put("id", id);
		outTime = true;
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				// the query carries the session token, so only the path is logged
				LogUtil.i(TAG, "praiseDiscover/setRequestURI",
						requestURI.getPath());
			};

			// The icon and count the tap already toggled stay as they are, and the user only sees
			// a toast.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				outTime = false;
				if (getActivity() != null) {
					ToastUtil.showToast(getActivity(),
							R.string.getinfo_failed_check_network,
							Toast.LENGTH_SHORT);
				}
			}

			// An error text containing 500 counts as a failure and is only logged. Any other
			// reply, including one without an error field, plays the animation.
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				outTime = false;
				response.optJSONObject("result");
				String error = response.optString("error");
				if ((!TextUtils.isEmpty(error)) && (error.contains("500"))) {
					LogUtil.i(TAG, "praiseDiscover/setRequestURI", error);
				} else {
					// view is the like_icon_image taken from the click_like tag. It becomes
					// visible, moves 200 px up over 1000 ms, and is hidden again when the
					// animation ends.
					view.setVisibility(View.VISIBLE);
					TranslateAnimation animation = new TranslateAnimation(0,0,0,-200);
					animation.setDuration(1000);
					animation.setRepeatMode(Animation.INFINITE);
					AnimationListener listener = new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The view is hidden only if it is still visible, so a view that was
							// already hidden keeps its state.
							if (view.getVisibility() == View.VISIBLE) {
								view.setVisibility(View.GONE);
							}
						}
					};
					animation.setAnimationListener(listener);
					view.startAnimation(animation);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * Requests the page held in page. Callers set page before calling: onRefresh and the broadcast
	 * set it to 1, and onLoad increments it.
	 */
	private void listDiscover() {
		// With no activity there is no context for the request, so the increment made by onLoad is
		// undone.
		if (getActivity() == null) {
			if (page != 1) {
				page--;
			}
			return;
		}
		// Only a first-page request shows the spinner. The layout is measured first so that
		// setRefreshing takes effect even before the first layout pass.
		if (1 == page) {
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
		parmas.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
		parmas.put("method", "listDiscover");
		// page is read at send time. The three false flags go out with every feed request from
		// this screen.
		parmas.put("page", page);
		parmas.put("isHot", Boolean.valueOf(false));
		parmas.put("isAttention", Boolean.valueOf(false));
		parmas.put("isCollection", Boolean.valueOf(false));
		outTime = true;
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				// the query carries the session token, so only the path is logged
				LogUtil.i(TAG, "listDiscover/setRequestURI",
						requestURI.getPath());
			};

			// The page increment is undone, the user gets a toast, and on page 1 the cached
			// response, if any, is drawn again so the screen keeps content.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				outTime = false;
				if (page != 1) {
					page--;
				}
				if (getActivity() != null) {
					ToastUtil.showToast(getActivity(),
							R.string.getinfo_failed_check_network,
							Toast.LENGTH_SHORT);
					if (1 == page) {
						JSONObject result = acache
								.getAsJSONObject("listDiscoverDiscoveryRecommendationFragment");
						if (result != null) {
							Log.i(TAG, "12");
							analysisData(result);
						}
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				outTime = false;
				// If the fragment left its activity while the request ran, the result is dropped
				// and the page increment undone, so the next load asks for the same page.
				if (getActivity() == null) {
					if (page != 1) {
						page--;
					}
					return;
				}
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				// The same 500 rule as in praiseDiscover. The page is stepped back so the next
				// load retries it.
				if ((!TextUtils.isEmpty(error)) && (error.contains("500"))) {
					LogUtil.i(TAG, "listDiscover/setRequestURI", error);
					if (page != 1) {
						page--;
					}
					return;
				}
					// A reply without a result object is treated like a failure for paging
					// purposes.
					if (result == null) {
					Log.i(TAG, "13");
					if (page != 1) {
						page--;
					}
					return;
				}
				// Both views are made visible before the data is parsed, so the first rows show as
				// soon as the adapters are notified.
				recommendation_gridview.setVisibility(View.VISIBLE);
				recommendation_gridview_more.setVisibility(View.VISIBLE);
				analysisData(result);
				// Only page 1 is cached, and each one overwrites the last. This is what
				// onCreateView and onFailure redraw.
				if (page == 1) {
					acache.put(
							"listDiscoverDiscoveryRecommendationFragment",
							result);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Clears both indicators, pull-to-refresh and load-more, because either of them
				// could have started this request, also while another screen covers this one.
				try {
					swipeRefreshLayout.setRefreshing(false);
					swipeRefreshLayout.setLoading(false);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Turns one response into view state. For page 1 it clears the list and rebuilds the carousel
	 * and the user strip. For every page it appends the articles. The adapters are notified at
	 * once, since a layout pass that sees a changed count without a notification throws.
	 */
	@SuppressLint("NewApi")
	private void analysisData(JSONObject result) {
		// analysisData is also reached from cache reads and failure handlers, so it repeats the
		// page step-back for a missing activity and a null result.
		if (getActivity() == null) {
			if (page != 1) {
				page--;
			}
			return;
		}
		if (result == null) {
			if (page != 1) {
				page--;
			}
			return;
		}
		// Page 1 rebuilds the whole header: the list is cleared, then the carousel, the dots and
		// the user strip are built again.
		if (1 == page) {
			list.clear();
			JSONArray carousels = result.optJSONArray("carousels");
			int carouselsLen = carousels.length();
			// One inflated page per carousel entry, in server order. The array goes to
			// ViewPagerAdapter, which reuses these same views.
			View views[] = new View[carouselsLen];
			// A single LayoutParams object serves every dot. With density 2 each dot gets 6 px on
			// its left and right.
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(density * 3, 0, density * 3, 0);// 由于radioButton默认带图片，有边距，所以为来控制间距，在这里设置间距
			// Old dots are removed so that dot i always matches carousel page i, which
			// onPageSelected depends on.
			circle_radiogroup.removeAllViews();
			if (getActivity() == null) {
				if (page != 1) {
					page--;
				}
				return;
			}
			for (int i = 0; i < carouselsLen; i++) {
				// The image shows head_bg at once, and the loader replaces it when the remote
				// titleImg arrives.
				JSONObject jsonObject = (JSONObject) carousels.opt(i);
				// 服务器返回
				final String titleImg = jsonObject.optString("titleImg");
				jsonObject.optString("title");
				// Each page's own url is captured for its click listener, which opens
				// WebViewActivity with an empty title.
				final String url = jsonObject.optString("url");
				View item_stack_view = LayoutInflater.from(getActivity())
						.inflate(R.layout.item_stack_view, null);
				ImageView slider_item_image = (ImageView) item_stack_view
						.findViewById(R.id.slider_item_image);
				slider_item_image.setImageResource(R.drawable.head_bg);
				imgLoader.displayImage(titleImg, slider_item_image);
				views[i] = item_stack_view;

				// One dot per page, added in the same order as the pages.
				RadioButton circle_icon = new RadioButton(getActivity());
				circle_icon.setButtonDrawable(R.drawable.check_circle_icon);// 设置RadioButton的背景图片
				// 设置RadioButton的宽高
				circle_radiogroup.addView(circle_icon, params);
				OnClickListener listener = new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), WebViewActivity.class);
						intent.putExtra("url", url);
						intent.putExtra("title", "");
						startActivity(intent);
					}
				};
				item_stack_view.setOnClickListener(listener);

			}
			// 设置默认选中的按钮
			if (carouselsLen > 0) {
				((RadioButton) circle_radiogroup.getChildAt(0)).setChecked(true);
			}
			// A new adapter is built on every page-1 parse, and the page listener keeps the dots
			// in step with the pager.
			ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(views);
			top_viewpager.setAdapter(pagerAdapter);
			top_viewpager.setOnPageChangeListener(pageChangeListener);
			// Pending ticks are removed first so that repeated page-1 loads do not stack several
			// loops. The first advance comes after 2500 ms, and the handler then schedules each
			// later one 3500 ms apart.
			loopHandler.removeMessages(0);
			loopHandler.sendEmptyMessageDelayed(0, 2500);

			// The strip is emptied even when no users come back, so stale users do not remain on
			// screen.
			recommendation_user_layout.removeAllViews();
			JSONArray recommendUsers = result.optJSONArray("recommendUsers");
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			if ((recommendUsers != null) && (recommendUsers.length() > 0)) {
				if (page == 1) {
					// The users array is also stored under its own cache key, apart from the full
					// response.
					acache.put("recommendUsers", recommendUsers);
				}
				int recommendUsersLen = recommendUsers.length();
				recommendation_user_layout.setGravity(Gravity.CENTER_VERTICAL);
				// Each user cell is density×60 px wide and as tall as the strip, with density px
				// on each side; density 3 gives 180 px cells with 3 px margins. params2 sizes the
				// more icon as a density×40 square, and params3 sizes its label.
				LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(
						density * 60, LayoutParams.MATCH_PARENT);
				paramsLayout.setMargins(density, 0, density, 0);
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
						density * 40, density * 40);
				params2.setMargins(0, density, 0, density);
				LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				res.getColor(R.color.nickname_color);
				// Avatars show the default user photo while loading, when loading fails and for an
				// empty address.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(true).cacheOnDisk(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.showImageOnFail(R.drawable.user_default_photo)
						.showImageOnLoading(R.drawable.user_default_photo)
						.showImageForEmptyUri(R.drawable.user_default_photo)
						.build();
				for (int i = 0; i < recommendUsersLen; i++) {
					JSONObject jsonObject = (JSONObject) recommendUsers.opt(i);
					jsonObject.optString("msgToken");
					final String nickName = jsonObject.optString("nickName");
					String userImg = jsonObject.optString("userImg");
					String id = jsonObject.optString("id");
					View view = inflater.inflate(
							R.layout.discover_first_member, null);
					RoundImageView head_icon = (RoundImageView) view
							.findViewById(R.id.head_icon);
					TextView head_name = (TextView) view
							.findViewById(R.id.head_name);

					imgLoader.displayImage(userImg, head_icon, options);
					head_name.setText(nickName);
					// The id travels in the view's tag, and the listener reads it back from the
					// clicked view.
					view.setTag(id);
					OnClickListener listener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							String id = (String) v.getTag();
							Intent intent = new Intent();
							intent.setClass(getActivity(),
									DiscoveryPersonalActivity.class);
							intent.putExtra("id", id);
							startActivity(intent);
						}
					};
					view.setOnClickListener(listener);
					recommendation_user_layout.addView(view, paramsLayout);
					
					// After the fifth user (i equal to 4) a More cell is appended and the loop
					// stops. So at most five users are shown: seven users give five cells plus
					// More, and three users give three cells with no More.
					if (4 == i) {
						LinearLayout layout_more = new LinearLayout(getActivity());
						layout_more.setGravity(Gravity.CENTER);
						layout_more.setOrientation(LinearLayout.VERTICAL);
						ImageView more_icon = new ImageView(getActivity());
						more_icon.setScaleType(ScaleType.FIT_CENTER);
						if(getActivity() != null){
							more_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.drawable.more_icon));
						}
						layout_more.addView(more_icon, params2);

						TextView lab = new TextView(getActivity());
						lab.setTextColor(res.getColor(R.color.gray_little_d));
						// setTextSize takes sp, so density 3 gives a 12 sp label.
						lab.setTextSize(density * 4);
						lab.setGravity(Gravity.CENTER);
						lab.setText(res.getString(R.string.more));
						layout_more.addView(lab, params3);
						// Opens the full list of recommended users, with no extras.
						OnClickListener listener_more = new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(getActivity(),
										DiscoveryRecommendationUsersActivity.class);
								startActivity(intent);
							}
						};
						layout_more.setOnClickListener(listener_more);
						recommendation_user_layout.addView(layout_more, paramsLayout);
						break;
					}
				}
			}
		}
		// Articles are appended on every page, after the page-1 clear, so later pages grow the
		// shared list.
		JSONArray articles = result.optJSONArray("articles");
		int articlesLength = articles.length();
		
		for(int i=0; i < articlesLength; i++){
			JSONObject jsonObject = (JSONObject) articles.opt(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", jsonObject.optString("id"));
			map.put("txt", jsonObject.optString("txt"));
			map.put("ups", jsonObject.optString("ups"));
			// isPraise is stored as a Boolean, which the adapters cast it back to.
			map.put("isPraise", jsonObject.optBoolean("isPraise"));
			map.put("commentCounts", jsonObject.optString("commentCounts"));
			JSONObject appUserInfoResult = jsonObject.optJSONObject("appUserInfoResult");
			map.put("appUserInfoResult_nickName", appUserInfoResult.optString("nickName"));
			map.put("appUserInfoResult_userImg", appUserInfoResult.optString("userImg"));
			// Only the first picture's path is kept. Articles without pictures get no imgPath key,
			// and getView then shows the placeholder.
			JSONArray contentPictures = jsonObject.optJSONArray("contentPictures");
			if((contentPictures != null) && (contentPictures.length() > 0)){
				JSONObject jObject = (JSONObject) contentPictures.opt(0);
				map.put("imgPath", jObject.optString("imgPath"));
			}
			list.add(map);
		}
		// The list adapter is notified on every page. The grid only needs it on page 1, because
		// its two entries change only when the list is rebuilt.
		gridAdapter_more.notifyDataSetChanged();
		if (1 == page) {
			gridAdapter.notifyDataSetChanged();
			top_viewpager.setFocusable(true);
			top_viewpager.setFocusableInTouchMode(true);
			top_viewpager.requestFocus();
		}
	}

	// ViewPager 滚动时的监听器
	private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		// The dot at the same index is checked, and the RadioGroup unchecks the previously
		// selected one.
		@Override
		public void onPageSelected(int position) {
			if (circle_radiogroup != null) {
				((RadioButton) circle_radiogroup.getChildAt(position))
						.setChecked(true);
			}
		}
	};

	// 循环轮询
	private Handler loopHandler = new Handler() {
		// If the pager has more children than the current index plus one, it scrolls smoothly to
		// the next page; otherwise it jumps straight to page 0 without animation. Each tick
		// schedules the next one, so the loop runs until message 0 is removed.
		public void handleMessage(Message msg) {

			// 获取ViewPager的实际大小
			int vcount = top_viewpager.getChildCount();
			int currentitem = top_viewpager.getCurrentItem();
			if (vcount > currentitem + 1) {
				top_viewpager.setCurrentItem(currentitem + 1);
			} else {
				top_viewpager.setCurrentItem(0, false);
			}

			// 重新定位
			loopHandler.sendEmptyMessageDelayed(0, 3500);
		};
	};

	public void onDestroyView() {
		super.onDestroyView();
		// The carousel's ticks stop with its view; the next view's data starts them again.
		loopHandler.removeMessages(0);
	}

	/**
	 * Resetting page to 1 makes the reload replace the list and refresh the cached page-1
	 * response.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalvavex.spinning.UPDATE_ACTION.DiscoveryRecommendationFragment"
					.equals(action)) {
				page = 1;
				listDiscover();
			}
		}
	};
	
	/**
	 * 网格Adapter
	 */
	private class GridAdapter extends BaseAdapter {
		/**
		 * At most two entries: a list of 1 gives 1, and a list of 7 gives 2. The remaining entries
		 * belong to GridAdapterMore.
		 */
		public int getCount() {
			if (list != null) {
				return (list.size() >= 2) ? 2 : list.size();
			}
			return 0;
		}

		/**
		 * Returns null for an empty list, which makes getView leave the cell's previous contents.
		 */
		public HashMap getItem(int position) {
			if ((list == null) || (list.size() <= 0)) {
				return null;
			}
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * New cells are inflated once, with their child views kept in a ViewHolder tag; recycled
		 * cells reuse that holder.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				if(getActivity() == null){
					return convertView;
				}
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_discovery_grid, parent, false);
				holder.content_image = (ImageView) convertView
						.findViewById(R.id.content_image);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.click_like = (LinearLayout) convertView
						.findViewById(R.id.click_like);
				holder.click_reply = (LinearLayout) convertView
						.findViewById(R.id.click_reply);
				holder.likes_num = (TextView) convertView
						.findViewById(R.id.likes_num);
				holder.replys_num = (TextView) convertView
						.findViewById(R.id.replys_num);
				holder.like_icon_image = (ImageView) convertView
						.findViewById(R.id.like_icon_image);
				holder.like_icon = (ImageView) convertView
						.findViewById(R.id.like_icon);
				holder.item_discover_image = (RoundImageView) convertView
						.findViewById(R.id.item_discover_image);
				holder.item_discover_name = (TextView) convertView
						.findViewById(R.id.item_discover_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap map = getItem(position);
			if (map != null) {
				if (map.get("appUserInfoResult_nickName") != null) {
					String nickName = map.get("appUserInfoResult_nickName").toString();
					holder.item_discover_name.setText(nickName);
				}
				if (map.get("appUserInfoResult_userImg") != null) {
					String userImg = map.get("appUserInfoResult_userImg").toString();
					imgLoader.displayImage(userImg, holder.item_discover_image);
				}

				if (map.get("imgPath") != null) {
					String imgPath = map.get("imgPath").toString();
					imgLoader.displayImage(imgPath, holder.content_image);
				} else {
					// No picture: the placeholder, not the picture of a recycled cell.
					imgLoader.displayImage(null, holder.content_image, optionsimage);
				}

				// The string "null" is tested as well as Java null, because org.json's optString
				// returns "null" for a JSON null value.
				if ((map.get("txt") != null)
						&& (!"null".equals(map.get("txt")))) {
					String txt = map.get("txt").toString();
					holder.content.setText(txt);
				} else {
					holder.content.setText("");
				}

				if ((map.get("ups") != null) && (!"null".equals(map.get("ups")))) {
					String ups = map.get("ups").toString();
					holder.likes_num.setText(ups);
				}

				if ((map.get("isPraise") != null)
						&& (!"null".equals(map.get("isPraise")))) {
					// The like_icon tag mirrors isPraise so that the click listener can read the
					// current state from the view itself.
					boolean praise = (Boolean) map.get("isPraise");
					if (praise) {
						holder.like_icon.setTag(true);
						holder.like_icon
								.setImageResource(R.drawable.like_pressed_icon);
					} else {
						holder.like_icon.setTag(false);
						holder.like_icon
								.setImageResource(R.drawable.like_icon);
					}
				}
				OnClickListener listener = null;
				if ((map.get("commentCounts") != null)
						&& (!"null".equals(map.get("commentCounts")))) {
					String commentCounts = map.get("commentCounts").toString();
					holder.replys_num.setText(commentCounts);
				}
				// The listener expects the count TextView to be child 1 of the click_like layout,
				// and the animated view to be the click_like tag set below. Changing
				// item_discovery_grid must keep both.
				if (map.get("id") != null) {
					final String id_ = map.get("id").toString();
					final ImageView like_icon = holder.like_icon;
					listener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							LinearLayout layout = (LinearLayout) v;
							TextView likes_num = (TextView) layout
									.getChildAt(1);
							// The count falls back to 0 when the text is not numeric. For example,
							// "12" with the item already liked becomes 11 and the icon is unset.
							int nums = 0;
							if (StringUtil.isNumeric(likes_num.getText()
									.toString())) {
								nums = Integer.parseInt(likes_num.getText()
										.toString());
							}
							ImageView like_icon_image = (ImageView) v
									.getTag();
							praiseDiscover(id_, like_icon_image);
							boolean liked = (Boolean) like_icon.getTag();
							if (liked) {
								if(getActivity() != null){
								like_icon
										.setImageBitmap(BitmapUtil
												.readBitMap(
														getActivity(),
																R.drawable.like_icon));
								}
								like_icon.setTag(false);
								nums -= 1;
							} else {
								if(getActivity() != null){
								like_icon
										.setImageBitmap(BitmapUtil
												.readBitMap(
														getActivity(),
																R.drawable.like_pressed_icon));
								}
								like_icon.setTag(true);
								nums += 1;
							}
							likes_num.setText(String.valueOf(nums));
							// The new state is written back to the map, so a cell redrawn after
							// recycling shows the tapped state instead of the server's.
							map.put("isPraise", like_icon.getTag());
							map.put("ups", String.valueOf(nums));
						}
					};
					holder.click_like.setTag(holder.like_icon_image);
					holder.click_like.setOnClickListener(listener);

					// Opens the same detail screen with comment set to true.
					listener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							if(getActivity() != null){
							Intent intent = new Intent(getActivity(),
									DiscoveryDynamicInfoActivity.class);
							intent.putExtra("id", id_);
							intent.putExtra("comment", true);
							startActivity(intent);
							}
						}
					};
					holder.click_reply.setOnClickListener(listener);
				}
			}

			return convertView;
		}

		public class ViewHolder {
			public ImageView content_image;
			public TextView content;
			public LinearLayout click_like;
			public LinearLayout click_reply;
			public TextView likes_num;
			public TextView replys_num;
			public ImageView like_icon_image;
			public ImageView like_icon;
			public RoundImageView item_discover_image;
			public TextView item_discover_name;
		}
	}

	/**
	 * 网格Adapter
	 */
	private class GridAdapterMore extends BaseAdapter {
		/**
		 * Counts the rows after the header grid, with two articles per row starting at list index
		 * 2, rounded up. With 10 entries that gives 4 rows, covering entries 2–9; with 5 entries
		 * 2 rows, the last holding entry 4 alone.
		 */
		public int getCount() {
			return (list != null) && (list.size() > 2) ? (list.size() - 1) / 2
					: 0;
		}

		/**
		 * Indexes past the end return null, which is how a row with no right-hand item is
		 * detected.
		 */
		public HashMap getItem(int position) {
			if ((list == null) || (list.size() <= 0)
					|| (list.size() <= position)) {
				return null;
			}
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row position p shows list entries 2p+2 on the left and 2p+3 on the right, after the two
		 * entries already shown in the header grid.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				if(getActivity() == null){
					return convertView;
				}
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_discovery_listview, parent, false);
				holder.content_image = (ImageView) convertView
						.findViewById(R.id.content_image);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.click_like = (LinearLayout) convertView
						.findViewById(R.id.click_like);
				holder.click_reply = (LinearLayout) convertView
						.findViewById(R.id.click_reply);
				holder.likes_num = (TextView) convertView
						.findViewById(R.id.likes_num);
				holder.replys_num = (TextView) convertView
						.findViewById(R.id.replys_num);
				holder.like_icon = (ImageView) convertView
						.findViewById(R.id.like_icon);
				holder.like_icon_image = (ImageView) convertView
						.findViewById(R.id.like_icon_image);
				holder.item_discover_image = (RoundImageView) convertView
						.findViewById(R.id.item_discover_image);
				holder.item_discover_name = (TextView) convertView
						.findViewById(R.id.item_discover_name);

				holder.content_imagetwo = (ImageView) convertView
						.findViewById(R.id.content_imagetwo);
				holder.contenttwo = (TextView) convertView
						.findViewById(R.id.contenttwo);
				holder.click_liketwo = (LinearLayout) convertView
						.findViewById(R.id.click_liketwo);
				holder.click_replytwo = (LinearLayout) convertView
						.findViewById(R.id.click_replytwo);
				holder.likes_numtwo = (TextView) convertView
						.findViewById(R.id.likes_numtwo);
				holder.replys_numtwo = (TextView) convertView
						.findViewById(R.id.replys_numtwo);
				holder.like_icontwo = (ImageView) convertView
						.findViewById(R.id.like_icontwo);
				holder.like_icon_imagetwo = (ImageView) convertView
						.findViewById(R.id.like_icon_imagetwo);
				holder.item_discover_imagetwo = (RoundImageView) convertView
						.findViewById(R.id.item_discover_imagetwo);
				holder.item_discover_nametwo = (TextView) convertView
						.findViewById(R.id.item_discover_nametwo);

				holder.listview_right = (LinearLayout) convertView
						.findViewById(R.id.listview_right);
				holder.listview_left = (LinearLayout) convertView
						.findViewById(R.id.listview_left);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Left item: row 0 reads entry 2, and row 1 reads entry 4.
			HashMap map = getItem((position + 1) * 2);
			if (map != null) {
				if (map.get("appUserInfoResult_nickName") != null) {
					String nickName = map.get("appUserInfoResult_nickName").toString();
					holder.item_discover_name.setText(nickName);
				}
				if (map.get("appUserInfoResult_userImg") != null) {
					String userImg = map.get("appUserInfoResult_userImg").toString();
					imgLoader.displayImage(userImg, holder.item_discover_image,options);
				}
				OnClickListener listener=null;

				if (map.get("imgPath") != null) {
					final String imgPath = map.get("imgPath").toString();
					// The tag records which path this ImageView is waiting for, so a late load for
					// a recycled cell is not drawn over the newer item.
					holder.content_image.setTag(imgPath);
					imgLoader.displayImage(imgPath, holder.content_image,optionsimage,new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// head_bg is shown while the image loads, and also after a failure or
							// a cancel.
							if(view != null){
								((ImageView)view).setImageResource(R.drawable.head_bg);
							}
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							if(view != null){
								((ImageView)view).setImageResource(R.drawable.head_bg);
							}
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							if(view.getTag().equals(imgPath)){
								if(view != null){
									((ImageView)view).setImageBitmap(loadedImage);
								}
							}
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							if(view != null){
								((ImageView)view).setImageResource(R.drawable.head_bg);
							}
						}
					});
				} else {
					imgLoader.displayImage(null, holder.content_image, optionsimage);
				}

				if ((map.get("txt") != null)
						&& (!"null".equals(map.get("txt")))) {
					String txt = map.get("txt").toString();
					holder.content.setText(txt);
				} else {
					holder.content.setText("");
				}

				if ((map.get("ups") != null) && (!"null".equals(map.get("ups")))) {
					String ups = map.get("ups").toString();
					holder.likes_num.setText(ups);
				}

				if ((map.get("isPraise") != null)
						&& (!"null".equals(map.get("isPraise")))) {
					boolean praise = (Boolean) map.get("isPraise");
					if (praise) {
						holder.like_icon.setTag(true);
						holder.like_icon
								.setImageResource(R.drawable.like_pressed_icon);
					} else {
						holder.like_icon.setTag(false);
						holder.like_icon
								.setImageResource(R.drawable.like_icon);
					}
				}
				if ((map.get("commentCounts") != null)
						&& (!"null".equals(map.get("commentCounts")))) {
					String commentCounts = map.get("commentCounts").toString();
					holder.replys_num.setText(commentCounts);
				}

				// The whole left half opens the article detail.
				if (map.get("id") != null) {
					final String id_ = map.get("id").toString();
					holder.listview_left.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if(getActivity() != null){
							Intent intent = new Intent(getActivity(),
									DiscoveryDynamicInfoActivity.class);
							intent.putExtra("id", id_);
							startActivity(intent);
							}
						}
					});
				}

				// The same child-1 count rule as in the grid. Here the map is updated before the
				// request is sent.
				if (map.get("id") != null) {
					final String id_ = map.get("id").toString();
					final ImageView like_icon = holder.like_icon;
					listener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							LinearLayout layout = (LinearLayout) v;
							TextView likes_num = (TextView) layout
									.getChildAt(1);
							int nums = 0;
							if (StringUtil.isNumeric(likes_num.getText()
									.toString())) {
								nums = Integer.parseInt(likes_num.getText()
										.toString());
							}
							ImageView like_icon_image = (ImageView) v
									.getTag();
							boolean liked = (Boolean) like_icon.getTag();
							if (liked) {
								if(getActivity() != null){
								like_icon
										.setImageBitmap(BitmapUtil
												.readBitMap(
														getActivity(),
																R.drawable.like_icon));
								}
								like_icon.setTag(false);
								nums -= 1;
								LogUtil.i(TAG, "1:减");
							} else {
								if(getActivity() != null){
								like_icon
										.setImageBitmap(BitmapUtil
												.readBitMap(
														getActivity(),
																R.drawable.like_pressed_icon));
								}
								like_icon.setTag(true);
								nums += 1;
								LogUtil.i(TAG, "1:加");
							}
							likes_num.setText(String.valueOf(nums));
							map.put("isPraise", like_icon.getTag());
							map.put("ups", String.valueOf(nums));
							praiseDiscover(id_, like_icon_image);
						}
					};
					holder.click_like.setTag(holder.like_icon_image);
					holder.click_like.setOnClickListener(listener);

					listener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							if(getActivity() != null){
							Intent intent = new Intent(getActivity(),
									DiscoveryDynamicInfoActivity.class);
							intent.putExtra("id", id_);
							intent.putExtra("comment", true);
							startActivity(intent);
							}
						}
					};
					holder.click_reply.setOnClickListener(listener);
				}
			}

			// Right item: row 1 reads entry 5. When the list ends on an even index, for example 5
			// entries with row 1, nothing is found and the right half is hidden.
			HashMap maptwo = getItem((position + 1) * 2 + 1);
			if (maptwo != null) {
				// Made visible again because a recycled cell may have been hidden for a shorter
				// row.
				holder.listview_right.setVisibility(View.VISIBLE);
				if (maptwo.get("appUserInfoResult_nickName") != null) {
					String nickName = maptwo.get("appUserInfoResult_nickName").toString();
					holder.item_discover_nametwo.setText(nickName);
				}
				if (maptwo.get("appUserInfoResult_userImg") != null) {
					String userImg = maptwo.get("appUserInfoResult_userImg").toString();
					imgLoader.displayImage(userImg, holder.item_discover_imagetwo,options);
				}
				OnClickListener listener=null;

				if (maptwo.get("imgPath") != null) {
					final String imgPath = maptwo.get("imgPath").toString();
					// The same tag check as on the left, applied to the second image.
					holder.content_imagetwo.setTag(imgPath);
					imgLoader.displayImage(imgPath, holder.content_imagetwo,optionsimage,new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							if(view != null){
								((ImageView)view).setImageResource(R.drawable.head_bg);
							}
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							if(view != null){
								((ImageView)view).setImageResource(R.drawable.head_bg);
							}
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							if(view.getTag().equals(imgPath)){
								if(view != null){
									((ImageView)view).setImageBitmap(loadedImage);
								}
							}
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							if(view != null){
								((ImageView)view).setImageResource(R.drawable.head_bg);
							}
						}
					});
				} else {
					imgLoader.displayImage(null, holder.content_imagetwo, optionsimage);
				}

				if ((maptwo.get("txt") != null)
						&& (!"null".equals(maptwo.get("txt")))) {
					String txt = maptwo.get("txt").toString();
					holder.contenttwo.setText(txt);
				} else {
					holder.contenttwo.setText("");
				}

				if ((maptwo.get("ups") != null) && (!"null".equals(maptwo.get("ups")))) {
					String ups = maptwo.get("ups").toString();
					holder.likes_numtwo.setText(ups);
				}

				if ((maptwo.get("isPraise") != null)
						&& (!"null".equals(maptwo.get("isPraise")))) {
					boolean praise = (Boolean) maptwo.get("isPraise");
					if (praise) {
						holder.like_icontwo.setTag(true);
						holder.like_icontwo
								.setImageResource(R.drawable.like_pressed_icon);
					} else {
						holder.like_icontwo.setTag(false);
						holder.like_icontwo
								.setImageResource(R.drawable.like_icon);
					}
				}
				if ((maptwo.get("commentCounts") != null)
						&& (!"null".equals(maptwo.get("commentCounts")))) {
					String commentCounts = maptwo.get("commentCounts").toString();
					holder.replys_numtwo.setText(commentCounts);
				}

				if (maptwo.get("id") != null) {
					final String id_ = maptwo.get("id").toString();
					holder.listview_right.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if(getActivity() != null){
							Intent intent = new Intent(getActivity(),
									DiscoveryDynamicInfoActivity.class);
							intent.putExtra("id", id_);
							startActivity(intent);
							}
						}
					});
				}

				// The same like handling as the left half, wired to the two-suffixed views and to
				// maptwo.
				if (maptwo.get("id") != null) {
					final String id_ = maptwo.get("id").toString();
					final ImageView like_icon = holder.like_icontwo;
					listener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							LinearLayout layout = (LinearLayout) v;
							TextView likes_num = (TextView) layout
									.getChildAt(1);
							int nums = 0;
							if (StringUtil.isNumeric(likes_num.getText()
									.toString())) {
								nums = Integer.parseInt(likes_num.getText()
										.toString());
							}
							ImageView like_icon_image = (ImageView) v
									.getTag();
							boolean liked = (Boolean) like_icon.getTag();
							if (liked) {
								if(getActivity() != null){
								like_icon
										.setImageBitmap(BitmapUtil
												.readBitMap(
														getActivity(),
																R.drawable.like_icon));
								}
								like_icon.setTag(false);
								nums -= 1;
								LogUtil.i(TAG, "2:减");
							} else {
								if(getActivity() != null){
								like_icon
										.setImageBitmap(BitmapUtil
												.readBitMap(
														getActivity(),
																R.drawable.like_pressed_icon));
								}
								like_icon.setTag(true);
								LogUtil.i(TAG, "2:加");
								nums += 1;
							}
							likes_num.setText(String.valueOf(nums));
							maptwo.put("isPraise", like_icon.getTag());
							maptwo.put("ups", String.valueOf(nums));
							praiseDiscover(id_, like_icon_image);
						}
					};
					holder.click_liketwo.setTag(holder.like_icon_imagetwo);
					holder.click_liketwo.setOnClickListener(listener);

					listener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							if(getActivity() != null){
							Intent intent = new Intent(getActivity(),
									DiscoveryDynamicInfoActivity.class);
							intent.putExtra("id", id_);
							intent.putExtra("comment", true);
							startActivity(intent);
							}
						}
					};
					holder.click_replytwo.setOnClickListener(listener);
				}
			} else {
				// INVISIBLE rather than GONE keeps the empty half's space, so the left item stays
				// the same width in the last row.
				holder.listview_right.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		public class ViewHolder {
			public ImageView content_image;
			public ImageView content_imagetwo;
			public TextView content;
			public TextView contenttwo;
			public LinearLayout click_like;
			public LinearLayout click_liketwo;
			public LinearLayout click_reply;
			public LinearLayout click_replytwo;
			public TextView likes_num;
			public TextView likes_numtwo;
			public TextView replys_num;
			public TextView replys_numtwo;
			public ImageView like_icon_image;
			public ImageView like_icon_imagetwo;
			public ImageView like_icon;
			public ImageView like_icontwo;
			public RoundImageView item_discover_image;
			public RoundImageView item_discover_imagetwo;
			public TextView item_discover_name;
			public TextView item_discover_nametwo;
			public LinearLayout listview_left;
			public LinearLayout listview_right;
		}
	}

	/**
	 * ViewPaper的Adapter
	 */
	private class ViewPagerAdapter extends PagerAdapter {
		/**
		 * The carousel pages built in analysisData. They are created once and reused for every
		 * position.
		 */
		private View[] views;

		public ViewPagerAdapter(View[] views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object arg1) {
			// Pages are stored as their own keys, so a view matches only itself.
			return view == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(container);
		}

		/**
		 * A view can have only one parent, so the page is removed from the pager before it is
		 * added again at index 0.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if (((ViewPager) container).getChildCount() > 0) {
				((ViewPager) container).removeView(views[position]);
			}
			((ViewPager) container).addView(views[position], 0);
			return views[position];
		}
	};

	/**
	 * 下拉刷新
	 */
	public void onRefresh() {
		// Resetting to 1 makes the result clear the list and rebuild the header.
		page = 1;
		listDiscover();
	}

	/**
	 * The increment is undone by listDiscover or its callbacks if the request cannot be made or
	 * fails.
	 */
	public void onLoad() {
		page++;
		listDiscover();
	}
	
	/**
	 * For avatars: the default user photo stands in while loading, on failure and for an empty
	 * address. Images are cached in memory and on disk as RGB_565.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.showImageOnFail(R.drawable.user_default_photo)
	.showImageOnLoading(R.drawable.user_default_photo)
	.showImageForEmptyUri(R.drawable.user_default_photo)
	.build();
	
	/**
	 * For article pictures: head_bg stands in. Passing a null address with these options shows
	 * head_bg, which the adapters use to clear a recycled picture.
	 */
	private DisplayImageOptions optionsimage = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.showImageOnFail(R.drawable.head_bg)
	.showImageOnLoading(R.drawable.head_bg)
	.showImageForEmptyUri(R.drawable.head_bg)
	.build();
}
