/*
 * Shows a paged list of posts whose request asks for followed users' posts (isAttention true,
 * isHot and isCollection false). listDiscover fetches one page at a time from Urls.address,
 * analysisData turns the "articles" array into one HashMap per row in list, and the inner
 * ListAdapter binds those maps to recycled row views. Pull-to-refresh sets page to 1, load-more
 * raises it, and failed or empty answers lower it again. The first page is kept in ACache and
 * shown before the network answers. Rows let the user toggle collection and praise; each toggle
 * updates the row's map and icon first and then sends a request. A broadcast for
 * "com.zalvavex.spinning.UPDATE_ACTION." plus TAG reloads the first page.
 */
package com.zalvavex.spinning.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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

@SuppressLint("NewApi") 
@TargetApi(11) 
public class DiscoveryConcernFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,RefreshLayout.OnLoadListener  {
	/**
	 * Set in onCreateView before initView runs; initView, analysisData and the adapter read it.
	 */
	private Resources res;
	/**
	 * Kept after the first inflation so that later onCreateView calls return the same tree, with
	 * its rows and scroll state, instead of inflating a new one.
	 */
	private View view;
	/**
	 * Holds the JSON array of the first page under the key "listDiscoverDiscoveryConcernFragment".
	 * It stays null when there was no activity at the first onCreateView.
	 */
	private ACache acache;
	private RefreshLayout  swipeRefreshLayout;
	private ListView listview;
	/**
	 * One-based page number sent with each listDiscover request. onLoad raises it before the
	 * request. It is lowered again when there is no activity, when the request fails, when the
	 * error text contains "500", or when the result is null.
	 */
	private int page = 1;
	private TextView no_lab;
	private ImageView no_image;
	/**
	 * Set to true before each request and back to false in onSuccess and onFailure. All request
	 * methods share this one field.
	 */
	boolean outTime;
	/**
	 * Fixed to 230 in onCreateView rather than measured. putUserPhone treats it as the largest
	 * side of a post picture, in dp, before dip2px converts it.
	 */
	private int screenWidth;
	private final String TAG="DiscoveryConcernFragment";
	private ImageLoader imgLoader = ImageLoader.getInstance();
	/**
	 * Row data: one HashMap per article, in the order the server sent them. The adapter and the
	 * item and share listeners index into it by list position.
	 */
	private ArrayList<HashMap> list = new ArrayList<HashMap>();
	/**
	 * Avatar options. The default user photo is shown while loading, for an empty URI and on
	 * failure. RGB_565 uses two bytes per pixel instead of the four of ARGB_8888.
	 */
	private final DisplayImageOptions head_options=new DisplayImageOptions.Builder()
    .cacheInMemory(true)                   
    .cacheOnDisk(true)                    
    .bitmapConfig(Bitmap.Config.RGB_565)  
    .showImageOnLoading(R.drawable.user_default_photo)
    .showImageForEmptyUri(R.drawable.user_default_photo)
    .showImageOnFail(R.drawable.user_default_photo)
	.build();
	/**
	 * Options for a post's picture, with head_bg as the placeholder in all three states.
	 */
	private final DisplayImageOptions optionsimage = new DisplayImageOptions.Builder()
    .cacheInMemory(true)                        
    .cacheOnDisk(true)                           
    .bitmapConfig(Bitmap.Config.RGB_565)
    .showImageOnFail(R.drawable.head_bg) 
    .showImageOnLoading(R.drawable.head_bg) 
    .showImageForEmptyUri(R.drawable.head_bg) 
	.build();
	private ListAdapter listAdapter;
	private LinearLayout share_btn;
	/**
	 * The framework recreates fragments through a public no-argument constructor. A fragment made
	 * this way has a null share_btn.
	 */
	public DiscoveryConcernFragment() {
		
	}
	public DiscoveryConcernFragment(LinearLayout share_btn){
		this.share_btn=share_btn;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A View can have only one parent, and adding it to a second one throws. The cached tree
		// is therefore detached from its old container before it is returned again.
		if(view != null){
			ViewGroup parent = (ViewGroup) view.getParent();
	        if (parent != null) {
	            parent.removeView(view);
	        }
		}else{
			// ACache.get needs a Context, so acache is only set while the fragment is attached.
			if(getActivity() != null){
				acache = ACache.get(getActivity());
			}
			res=getResources();
			view = inflater.inflate(R.layout.fragment_discovery_concern, container, false);
			initView(view);
			screenWidth=230;
			// Rows from the cached first page are shown at once and are replaced when the network
			// answer for page 1 arrives.
			JSONArray jsonArray = acache.getAsJSONArray("listDiscoverDiscoveryConcernFragment");
			if (null != jsonArray) {
				analysisData(jsonArray);
			}
			// The receiver is registered only on the first inflation, which matches the single
			// unregisterReceiver call in onDestroy.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.zalvavex.spinning.UPDATE_ACTION."+TAG);
			getActivity().registerReceiver(updateReceiver, filter);
		}
		
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
		// onPageStart and onPageEnd are paired through the same TAG, so time on this page is
		// counted from resume to pause.
		MobclickAgent.onPageStart(TAG);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that was registered on first inflation, so no reload broadcast
		// reaches this fragment after it is destroyed.
		getActivity().unregisterReceiver(updateReceiver);
	}
	/**
	 * 初始化视图
	 * @param view
	 */
	private void initView(View view) {
		if (getActivity() != null) {
			swipeRefreshLayout = (RefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
			swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
			swipeRefreshLayout.setOnRefreshListener(this);
			swipeRefreshLayout.setOnLoadListener(this);
			no_lab = (TextView) view.findViewById(R.id.no_lab);
			no_image=(ImageView) view.findViewById(R.id.no_image);
			listview = (ListView) view.findViewById(R.id.listview);
			listAdapter=new ListAdapter();
			listview.setAdapter(listAdapter);
			//滚动时暂停加载图片
			PauseOnScrollListener mPauseOnScrollListener = new PauseOnScrollListener(imgLoader, true, true);
			// PauseOnScrollListener with both flags true pauses image loading during touch
			// scrolling and during flings, then resumes it when the list stops.
			listview.setOnScrollListener(mPauseOnScrollListener);
			AdapterView.OnItemClickListener itemListener=new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position is used directly as the index into list, which works because no
					// header views are added to this ListView.
					HashMap map = list.get(position);
					if (getActivity() == null || map == null || map.get("id")==null) {
						return;
					}
					String idS=map.get("id").toString();
					Intent intent = new Intent(getActivity(),DiscoveryDynamicInfoActivity.class);
					intent.putExtra("id",idS );
					startActivity(intent);
				}
			};
			listview.setOnItemClickListener(itemListener);
			if (null != acache) {
				JSONArray jsonArray = acache.getAsJSONArray("listDiscoverDiscoveryConcernFragment");
				if (null != jsonArray) {
					analysisData(jsonArray);
				}
			}
			// Requests the current page, which is 1 on first creation, so the spinner is shown.
			listDiscover();
		}
	}
	/**
	 * 点赞和取消点赞
	 * @param id
	 * @param view 
	 * @param praise
	 */
	private void praiseDiscover(String id, final View view, final boolean praise) {
		if(getActivity() == null || TextUtils.isEmpty(id)){
			return;
		}
		RequestParams parmas = new RequestParams();
		String requestId =HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(getActivity());
		// msgToken is copied from GVariable before every request, so a token changed elsewhere is
		// picked up by the next call.
		msgToken = GVariable.msgToken;
		parmas.put("requestId",requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("deviceId",imei );
		parmas.put("platType", "Android");
		parmas.put("platDesc", PhoneInfo.getBrand()+" "+PhoneInfo.getModel());
		parmas.put("method", "praiseDiscover");
		parmas.put("id", id);
		outTime = true;
		HttpUtil.get(Urls.address,parmas, new JsonHttpResponseHandler() {
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "praiseDiscover/setRequestURI", requestURI.getPath());
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
				outTime = false;
				if(getActivity() != null){
					ToastUtil.showToast(getActivity(), R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
				}
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				outTime = false;
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				// An error string that contains "500" counts as a server failure: it is only
				// logged and no animation runs.
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG, "praiseDiscover/setRequestURI", error);
					return;
				} else{
					// The view is made visible first because onAnimationEnd hides it again.
					// Visible only for the 500 ms of the slide, it works as a short floating
					// effect.
					view.setVisibility(View.VISIBLE);
					 int toY=200;
					 if (praise) {
						   toY=-200;
					}
					 // The TranslateAnimation deltas are absolute pixels. For example, praise =
					 // true moves the view from y 0 to y -200.
					 TranslateAnimation animation=new TranslateAnimation(0,0,0,toY);
					 animation.setDuration(500);
					 animation.setRepeatMode(Animation.INFINITE);
					 Animation.AnimationListener animListener = new Animation.AnimationListener() {
						
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// Only a view that is still visible is hidden, so a view that is
							// already gone is left as it is.
							if(view.getVisibility()==View.VISIBLE){
							view.setVisibility(View.GONE);	
							}
						}
					};
					 animation.setAnimationListener(animListener);
					 view.startAnimation(animation);
				}
			}
			
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	/**
	 * 添加收藏
	 * @param id
	 */
	private void addDiscoverCollection(String id) {
		if(getActivity() == null){
			return;
		}
		RequestParams parmas = new RequestParams();
		String requestId =HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(getActivity());
		msgToken = GVariable.msgToken;
		parmas.put("requestId",requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("deviceId",imei );
		parmas.put("platType", "Android");
		parmas.put("platDesc", PhoneInfo.getBrand()+" "+PhoneInfo.getModel());
		parmas.put("method", "addDiscoverCollection");
		parmas.put("id", id);
		outTime = true;
		HttpUtil.get(Urls.address,parmas, new JsonHttpResponseHandler() {
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "addDiscoverCollection/setRequestURI", requestURI.getPath());
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
				outTime = false;
				if(getActivity() != null){
					ToastUtil.showToast(getActivity(), R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
				}
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				outTime = false;
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				// As in praiseDiscover, an error containing "500" is only logged.
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG,"addDiscoverCollection/setRequestURI",error);
				}
			}
			
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	/**
	 *移除收藏
	 * @param id
	 */
	private void removeDiscoverCollection(String id) {
		if(getActivity() == null){
			return;
		}
		RequestParams parmas = new RequestParams();
		String requestId =HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(getActivity());
		msgToken = GVariable.msgToken;
		parmas.put("requestId",requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("deviceId",imei );
		parmas.put("platType", "Android");
		parmas.put("platDesc", PhoneInfo.getBrand()+" "+PhoneInfo.getModel());
		parmas.put("method", "removeDiscoverCollection");
		parmas.put("id", id);
		outTime = true;
		HttpUtil.get(Urls.address,parmas, new JsonHttpResponseHandler() {
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "removeDiscoverCollection/setRequestURI", requestURI.getPath());
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
				outTime = false;
				if(getActivity() != null){
					ToastUtil.showToast(getActivity(), R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
				}
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				outTime = false;
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG,"removeDiscoverCollection/setRequestURI",error);
				}
			}
			
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	/**
	 * 关注
	 */
	private void listDiscover() {
		LogUtil.i(TAG, "start");
		if(getActivity() == null){
			// With no activity no request is sent, so page is lowered again and the next load-more
			// asks for the same page.
			if (page != 1) {
				page--;
			}
			return;
		}
		LogUtil.i(TAG, "start1");

		// The spinner only appears for the first page. measure(0, 0) gives the layout a size so
		// that setRefreshing(true) can show the indicator even before the first layout pass.
		if (1 == page) {
			swipeRefreshLayout.measure(0, 0);
			swipeRefreshLayout.setRefreshing(true);
		}
		RequestParams parmas = new RequestParams();
		String requestId =HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(getActivity());
		msgToken = GVariable.msgToken;
		parmas.put("requestId",requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("deviceId",imei );
		parmas.put("platType", "Android");
		parmas.put("platDesc", PhoneInfo.getBrand()+" "+PhoneInfo.getModel());
		parmas.put("method", "listDiscover");
		// These flags, sent with the page number, select the list: isHot false, isAttention true,
		// isCollection false.
		parmas.put("page", page);
		parmas.put("isHot", false);	
		parmas.put("isAttention", true);
		parmas.put("isCollection", false);
		LogUtil.i(TAG, "start2");
		outTime = true;
		HttpUtil.get(Urls.address,parmas, new JsonHttpResponseHandler() {
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "listDiscover/setRequestURI", requestURI.getPath());

			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
				outTime = false;
				LogUtil.i(TAG, "start3");

				// Lowers page before the page-1 check below. For example, if loading page 2 fails,
				// page becomes 1 and the cached first page is parsed again and replaces the rows.
				if (page != 1) {
					page--;
				}
				if(getActivity() != null){
					ToastUtil.showToast(getActivity(), R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
					if (1 == page) {
						JSONArray jsonArray = acache.getAsJSONArray("listDiscoverDiscoveryConcernFragment");
						if (null != jsonArray) {
							analysisData(jsonArray);
						}
					}
				}
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				outTime = false;
				if(getActivity() == null){
					if (page != 1) {
						page--;
					}
					return;
				}
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				// The empty-list hint is hidden first, and the branches below show it again when
				// the first page turns out empty.
				no_lab.setVisibility(View.GONE);
				no_image.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG, "listDiscover/setRequestURI", error);
					if (page != 1) {
						page--;
					}
				} else if (null == result ) {
					if (1 == page) {
						list.clear();
						listAdapter.notifyDataSetChanged();	
					}
					if (page != 1) {
						page--;
					}
					return;
				}else {
					JSONArray jsonArray = result.optJSONArray("articles");	
					// For page 1 the old rows are dropped, so a refresh replaces the list instead
					// of appending to it.
					if (1 == page) {
						list.clear();
					}
					if (null != jsonArray) {
						analysisData(jsonArray);
					}else {
						// No "articles" array on the first page shows the prompt to go and follow
						// someone.
						if (1 == page) {
							no_lab.setVisibility(View.VISIBLE);
							no_image.setVisibility(View.VISIBLE);
							no_lab.setText(res.getString(R.string.no_attend_go_to_attend));
							list.clear();
							listAdapter.notifyDataSetChanged();	
						}
					}

					// Only the first page is cached, so the next start shows the newest top of the
					// list.
					if (page == 1) {
						acache.put("listDiscoverDiscoveryConcernFragment", jsonArray);
					}
				}
			}
			
			public void onFinish() {
				super.onFinish();
				// Both the refresh and the load-more indicators are stopped, also while another
				// screen covers this one. Exceptions from this step are dropped.
				try {	
					swipeRefreshLayout.setRefreshing(false);
					swipeRefreshLayout.setLoading(false);
				} catch (Exception e) {}
			}
		});

	}
	/**
	 * 解析数据
	 * @param jsonArray
	 */
	private void analysisData(JSONArray jsonArray) {
		if (null == jsonArray) {
			return;
		}
		int jsonArrayLen = jsonArray.length();
		// An empty first page shows the "go follow someone" hint, and any other first page
		// replaces the rows. An empty later page adds nothing.
		if (1 == page) {
			if (jsonArrayLen == 0) {
				no_lab.setVisibility(View.VISIBLE);
				no_image.setVisibility(View.VISIBLE);
				no_lab.setText(res.getString(R.string.no_attend_go_to_attend));
				list.clear();
				listAdapter.notifyDataSetChanged();	
				return;
			}
			no_image.setVisibility(View.GONE);
			no_lab.setVisibility(View.GONE);
			list.clear();
		}
		 HashMap<String, Object> map;
		for (int i = 0; i < jsonArrayLen; i++) {
			JSONObject jsonObject = (JSONObject) jsonArray.opt(i);	
			JSONObject appUserInfoResult= jsonObject.optJSONObject("appUserInfoResult");
			JSONArray contentPictures= jsonObject.optJSONArray("contentPictures");
			map = new HashMap<String, Object>();
			map.put("id", jsonObject.optString("id"));
			map.put("txt", jsonObject.optString("txt"));
			map.put("createDate", jsonObject.optString("createDate"));
			// Stored as text. The adapter parses it with Boolean.parseBoolean, so any value other
			// than "true" (ignoring case) counts as not collected.
			map.put("isCollection", jsonObject.optString("isCollection"));
			map.put("commentCounts", jsonObject.optString("commentCounts"));
			map.put("ups", jsonObject.optString("ups"));
			// Stored as a Boolean, with optBoolean giving false when the key is missing. The
			// adapter casts it back to Boolean.
			map.put("isPraise",jsonObject.optBoolean("isPraise"));
			map.put("userImg",appUserInfoResult.optString("userImg"));
			map.put("nickName",appUserInfoResult.optString("nickName"));
			// The author's id is kept as "userid" so that it stays apart from the post's own "id".
			map.put("userid",appUserInfoResult.optString("id"));
			map.put("msgToken",appUserInfoResult.optString("msgToken"));
			// Only the first picture of a post is used. Its imgPath, width and height are stored
			// as text for the adapter to check.
			if(contentPictures != null && contentPictures.length() > 0){
				JSONObject jObject = (JSONObject) contentPictures.opt(0);
				LogUtil.i(TAG, jObject.toString());
				map.put("imgPath",jObject.optString("imgPath"));
				map.put("width",jObject.optString("width"));
				map.put("height",jObject.optString("height"));
				LogUtil.i(TAG, jObject.optString("imgPath")+",width"+jObject.optString("width")+"height"+jObject.optString("height"));
			}
			list.add(map);
		}
		// The adapter is notified at once: a layout pass that sees a changed count without a
		// notification throws.
		listAdapter.notifyDataSetChanged();	
	}
	/**
	 * Overwritten from GVariable.msgToken before every request.
	 */
	String msgToken;
	@Override
	public void onLoad() {
		// The page is raised before the request, and listDiscover lowers it again if that page
		// cannot be loaded.
		page++;
		listDiscover();	
	}
	@Override
	public void onRefresh() {
		// A refresh always restarts from the first page, and that answer replaces every row.
		page = 1;
		listDiscover();	
	}
	/**
	 * Listview 的适配器
	 * @ClassName:  ListAdapter  
	 */
private class ListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public HashMap getItem(int position) {
			HashMap map = null;
			// Returns null for a position past the end instead of throwing, and getView then
			// leaves the row unbound.
			if (null != list && list.size() > position) {
				map = list.get(position);
			}
			return map;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				// Without an activity nothing can be inflated, and the null convertView is
				// returned as it is.
				if (getActivity() == null) {
					return convertView;
				}
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_discovery_concern, parent, false);
				holder.head_icon=(RoundImageView)convertView.findViewById(R.id.head_icon);
				holder.nickname=(TextView)convertView.findViewById(R.id.nickname);
				holder.time=(TextView)convertView.findViewById(R.id.time);
				holder.content_image=(ImageView)convertView.findViewById(R.id.content_image);
				holder.collect_box=(ImageView)convertView.findViewById(R.id.collect_box);
				holder.content=(TextView)convertView.findViewById(R.id.content);
				holder.like_click=(LinearLayout)convertView.findViewById(R.id.like_click);
				holder.likes_num=(TextView)convertView.findViewById(R.id.likes_num);
				holder.share_click=(LinearLayout)convertView.findViewById(R.id.share_click);
				holder.reply_click=(LinearLayout)convertView.findViewById(R.id.reply_click);
				holder.reply_num=(TextView)convertView.findViewById(R.id.reply_num);
				holder.like_icon_image=(ImageView)convertView.findViewById(R.id.like_icon_image);
				holder.like_icon=(ImageView)convertView.findViewById(R.id.like_icon);
				holder.comments_icon=(ImageView)convertView.findViewById(R.id.comments_icon);
				holder.discovery_share_icon=(ImageView)convertView.findViewById(R.id.discovery_share_icon);
				holder.position_layout = (LinearLayout) convertView.findViewById(R.id.position_layout);
				holder.position_connect = (TextView) convertView.findViewById(R.id.position_connect);
				// Keeps the looked-up child views on the row, so a recycled row skips the
				// findViewById calls.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap map = getItem(position);
			if (map != null) {
				LogUtil.i(TAG,map.get("width")+","+map.get("height"));
				// optString turns a JSON null into the text "null" and a missing key into "", so
				// only numbers are taken as a size. Entries without a picture have no imgPath,
				// width or height key and hide the picture a recycled row may still show.
				if (map.get("imgPath")!=null & map.get("width") != null & map.get("height") != null
						&& StringUtil.isNumeric(map.get("width").toString())
						&& StringUtil.isNumeric(map.get("height").toString())) {
					holder.content_image.setVisibility(View.VISIBLE);
					final String imgPath =map.get("imgPath").toString();
					int width=Integer.parseInt(map.get("width").toString());
					int height=Integer.parseInt(map.get("height").toString());
					// A zero width or height skips resizing, and the layout params from the row's
					// earlier use stay in place.
					if(width!=0&&height!=0){
						putUserPhone(holder.content_image,width,height);
					}
					// The view's tag records which picture this row wants. onLoadingComplete
					// compares it, so a late bitmap for a post that the recycled row no longer
					// shows is not set.
					holder.content_image.setTag(imgPath);
					imgLoader.displayImage(imgPath, holder.content_image, optionsimage, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							if(view != null) {
								((ImageView) view).setImageResource(R.drawable.head_bg);
							}
						}       
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							if(view != null) {
								((ImageView) view).setImageResource(R.drawable.head_bg);
							}
						}    
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	                          if(view.getTag().equals(imgPath)){
	                        	  if(view != null){
	                        		  ((ImageView) view).setImageBitmap(loadedImage);
	  							}
	                          }
						}
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							if(view != null) {
								((ImageView) view).setImageResource(R.drawable.head_bg);
							}
						}
					});
				} else {
					// A row without a usable picture hides the image view it may have kept from an
					// earlier row.
					holder.content_image.setVisibility(View.GONE);
				}
				// The location line is shown only when the map's "city" value contains the
				// localized R.string.city text; otherwise it is hidden.
				if (map.get("city") != null && map.get("city").toString().contains(getResources().getString(R.string.city))) {
					holder.position_layout.setVisibility(View.VISIBLE);
					String positionContent = map.get("city").toString();
					holder.position_connect.setText(positionContent);
				}else {
					holder.position_layout.setVisibility(View.GONE);
				}
				// The avatar click opens DiscoveryPersonalActivity with the author's id. The
				// listener is set again on each bind so that it points at this row's author.
				if (map.get("userImg") != null) {
					String userImg = map.get("userImg").toString();
					imgLoader.displayImage(userImg, holder.head_icon, head_options);
					if (map.get("userid") != null) {
						final String userid = map.get("userid").toString();
						View.OnClickListener listener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (getActivity() != null) {
									Intent intent = new Intent(getActivity(),DiscoveryPersonalActivity.class);
									intent.putExtra("id",userid);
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
				// diffTimes entries are checked in order. At least 1 in [0] shows the date from
				// stringToDateMontMinute; otherwise at least 1 in [1] shows hours ago; otherwise
				// at least 3 in [2] shows minutes ago; anything else shows "just now". For
				// example, {0, 0, 2} gives "just now".
				if (map.get("createDate") != null) {
					String createDate = map.get("createDate").toString();
					Date startTimeDate= TimeUtil.stringToDate(createDate);
					Date now=new Date();
					startTimeDate=TimeUtil.dateAddDay(startTimeDate,1);
					SimpleDateFormat sdf=new SimpleDateFormat("MM-dd HH:mm");
					long diffTimes[]=TimeUtil.compareTimes(now, startTimeDate);
					
					if(diffTimes[0]>=1){
						holder.time.setText(TimeUtil.stringToDateMontMinute(createDate));	
					}else{
						if (diffTimes[1]>=1) {
							holder.time.setText(diffTimes[1]+res.getString(R.string.hours_before));
						}else {
							if (diffTimes[2]>=3) {
								holder.time.setText(diffTimes[2]+res.getString(R.string.minutes_before));
							}else {
								holder.time.setText(res.getString(R.string.just_now));
							}
						}
					}
				}
				// The text "null" comes from optString on a JSON null. In that case, as when the
				// key is missing, the text view is cleared so that no text stays from a recycled
				// row.
				if(map.get("txt") != null && !"null".equals(map.get("txt"))){
					String txt=map.get("txt").toString();
					holder.content.setText(txt.trim());	
				}else {
					holder.content.setText("");	
				}
				if(map.get("ups") != null && !"null".equals(map.get("ups"))){
					String ups=map.get("ups").toString();
					holder.likes_num.setText(ups);	
				}
				// The Boolean tag on like_icon is the praise state that the like click listener
				// reads and flips.
				if(map.get("isPraise") != null && !"null".equals(map.get("isPraise"))){
					boolean isPraise =(Boolean) map.get("isPraise");
					Log.i(TAG,"获取得到的："+isPraise);
					if(isPraise){
						holder.like_icon.setTag(true);
						holder.like_icon.setImageResource(R.drawable.like_pressed_icon);
					}else{
						holder.like_icon.setTag(false);
						holder.like_icon.setImageResource(R.drawable.like_icon);
					}
				}
				
				if(map.get("commentCounts") != null && !"null".equals(map.get("commentCounts"))){
					String commentCounts=map.get("commentCounts").toString();
					holder.reply_num.setText(commentCounts);	
				}
				//收藏状态
				if (map.get("isCollection")!=null) {
					boolean isCollection=Boolean.parseBoolean(map.get("isCollection").toString());
					if(isCollection){
						holder.collect_box.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.drawable.collected_icon));
					}else{
						holder.collect_box.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.drawable.uncollect_icon));
					}
					holder.collect_box.setTag(isCollection);	
				}
				//收藏
				if (map.get("id")!=null) {
					final String id=map.get("id").toString();
					// Flips the tag, stores the new state in the row's map so that rebinding shows
					// it, swaps the icon and then sends the add or remove request. The server
					// answer does not change the shown state.
					View.OnClickListener checkListener=new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							boolean isCollection=(Boolean) v.getTag();
							if(isCollection){
								isCollection=false;
							}else{
							    isCollection=true;
							}
							v.setTag(isCollection);
							map.put("isCollection", String.valueOf(isCollection));
							ImageView img=(ImageView)v;
							if(isCollection){
								addDiscoverCollection(id);
								img.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.drawable.collected_icon));
							}else{
								removeDiscoverCollection(id);
								img.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.drawable.uncollect_icon));
							}
						}
					};
					holder.collect_box.setOnClickListener(checkListener);
				}
				//赞
				final ImageView like_icon=holder.like_icon;
				if (map.get("id")!=null) {
				final String id_=map.get("id").toString();
				View.OnClickListener likeListener=new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The listener expects like_click's child at index 1 to be the count
							// TextView, and the tag of like_click to be the icon that gets
							// animated. A count that is not numeric starts from 0. For example,
							// "12" while liked becomes 11 and sends praise = false.
							LinearLayout layout=(LinearLayout) v;
							TextView likes_num=(TextView)layout.getChildAt(1);
							int nums=0;
							if(StringUtil.isNumeric(likes_num.getText().toString())){
								nums=Integer.parseInt(likes_num.getText().toString());
							}
							ImageView like_icon_image=(ImageView)v.getTag();
							boolean liked=(Boolean)like_icon.getTag();
							if(liked){
								if (getActivity() != null) {
									like_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.drawable.like_icon));
								}
								like_icon.setTag(false);
								nums=nums-1;
								praiseDiscover(id_,like_icon_image ,false);
							}else{
								if (getActivity() != null) {
									like_icon.setImageBitmap(BitmapUtil.readBitMap(getActivity(), R.drawable.like_pressed_icon));
								}
								like_icon.setTag(true);
								nums=nums+1;
								praiseDiscover(id_,like_icon_image,true);
							}
							likes_num.setText(String.valueOf(nums));
							// The new state and count are written into the map, so the row shows
							// them again after scrolling away and back.
							map.put("isPraise", like_icon.getTag());
							map.put("ups", String.valueOf(nums));
						}
					};
					// The tag carries like_icon_image to the listener, which hands it to
					// praiseDiscover for the slide animation.
					holder.like_click.setTag(holder.like_icon_image);
					holder.like_click.setOnClickListener(likeListener);
					
					//评论
					View.OnClickListener commentListener = new View.OnClickListener() {
						public void onClick(View v) {
							if (getActivity() != null) {
								Intent intent = new Intent(getActivity(),DiscoveryDynamicInfoActivity.class);
								intent.putExtra("id",id_);
								intent.putExtra("comment",true);
								startActivity(intent);
							}
						}
					};
					holder.reply_click.setOnClickListener(commentListener);
					//分享功能
					holder.share_click.setTag(position);
					View.OnClickListener shareListener=new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							int i = 0;
							try {
								i = (Integer) v.getTag();
							} catch (Exception e) {
								e.printStackTrace();
							}
							HashMap map=list.get(i);
							
							if (getActivity() != null) {
								// The share sheet gets the decor view, the app name as title,
								// R.string.url as the title link, the post text and, if there is
								// one, the first picture's URL.
								OnekeyShare oks = new OnekeyShare();
								View windowView = getActivity().getWindow().getDecorView();
								//关闭sso授权
								oks.disableSSOWhenAuthorize(); 
								oks.setViewToShare(windowView);
								oks.setTitle(res.getString(R.string.app_name));
								oks.setTitleUrl(res.getString(R.string.url));
								// 分享文本
								oks.setText(map.get("txt").toString());
								// 纯文字动态没有图片
								if (map.get("imgPath") != null) {
									oks.setImageUrl(map.get("imgPath").toString());
								}
								oks.show(getActivity());
								
							}
						}
					};
					holder.share_click.setOnClickListener(shareListener);
				}
				
			}
			return convertView;
		}
		

		
		/**
		 * Child views of one row, looked up once and reused whenever the row is recycled.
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
		
		/**
		 * Converts dp to pixels with the display density and rounds to the nearest pixel. For
		 * example, at density 2.0, 115 gives 115 × 2 + 0.5 = 230.5, which truncates to 230.
		 */
		private int dip2px(float f) {
			  float scale = getActivity().getResources().getDisplayMetrics().density;  
		        Log.i(TAG,"scale="+scale);
		        return (int)(f * scale + 0.5f);
		}
		/**
		 * Fits the image's longer side within screenWidth (230) and keeps the aspect ratio, then
		 * converts through dip2px. Example: 300x600 is portrait and 600 > 230, so specific =
		 * 600/230 ≈ 2.609, width = dip2px(115) and height = dip2px(230). Images no larger than 230
		 * keep their own size. The cast requires the view's parent to be a LinearLayout.
		 */
		private void putUserPhone(View arg1,int width,int height){
			LinearLayout.LayoutParams para= (LinearLayout.LayoutParams) arg1.getLayoutParams();
			Log.i(TAG,"width="+width+",height="+height+"screenWidth="+screenWidth);
			if(width>=height){
				if (width>screenWidth) {
					float specific=width*1.0f/screenWidth;
					para.width=dip2px(screenWidth);
					// The height is scaled by the same factor as the width. For example, 600x300
					// gives specific = 600/230 ≈ 2.609, so the height becomes dip2px(115).
					para.height=dip2px(height/specific);
				}else{
					para.width= dip2px(width);
					para.height=dip2px(height);	
				}
				Log.i(TAG,"width="+para.width+",height="+para.height);
				arg1.setLayoutParams(para);	
			}else{
				int heightCurrent=screenWidth;
				if(height>heightCurrent){
					float specific=height*1.0f/heightCurrent;
					Log.i(TAG,"specific3="+specific);
					para.width=dip2px(width/specific);
					para.height=dip2px(heightCurrent);
				}else{
					para.width= dip2px(width);
					para.height=dip2px(height);	
				}
				Log.i(TAG,"width="+para.width+",height="+para.height);
				arg1.setLayoutParams(para);	
			}
			
				
		}
	}
/**
 * Any sender of this action makes the fragment reload from page 1, and the refresh spinner shows
 * while the request runs.
 */
private BroadcastReceiver updateReceiver = new BroadcastReceiver() {  
		  
		@Override  
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the action built from TAG triggers a reload, and other actions are ignored.
			if(("com.zalvavex.spinning.UPDATE_ACTION."+TAG).equals(action)){
				page=1;
				listDiscover();
			}
		}  
};

}
