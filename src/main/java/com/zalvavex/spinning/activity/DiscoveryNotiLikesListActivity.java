/*
 * Shows the list of users who liked the current user's posts, with each liker's avatar, nickname,
 * the like time and the post's first picture, and opens a liker's profile on tap. onCreate builds
 * the views in initView, which starts listPraiseDiscoverUser; its HTTP handler passes the praises
 * array to analysisData, which fills the shared list that ListAdapter draws. A successful
 * first-page result is stored in ACache and is shown again when a later first-page request fails.
 * Pull-to-refresh clears the list, resets page to 1 and repeats the request.
 */
package com.zalvavex.spinning.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.listView.RefreshLayout;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.ACache;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.PhoneInfo;
import com.zalvavex.spinning.unit.TimeUtil;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 *           消息中心的页面[谁赞过我]页面
 * 
 */
@SuppressLint("SimpleDateFormat")
public class DiscoveryNotiLikesListActivity extends Activity implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener{
	private Resources res;
	/**
	 * Disk cache holding the last first-page praises array under the key listPraiseDiscoverUser,
	 * read back by the failure handler.
	 */
	private ACache acache;
	private final String TAG = "DiscoveryNotiLikesListActivity";
	private RefreshLayout swipeRefreshLayout;
	private ListView listview;
	
	/**
	 * Singleton loader shared across the app; this screen pauses it on scroll and clears its
	 * caches in onDestroy.
	 */
	private ImageLoader imgLoader = ImageLoader.getInstance();
	
	/**
	 * Set true when a request is sent and false once it succeeds or fails.
	 */
	boolean outTime;
	
	/**
	 * Read from preferences under key_token on each request and sent as msgToken, or an empty
	 * string when nothing is stored.
	 */
	String msgToken;
	
	/**
	 * Every branch that clears the list, caches the response, shows the empty label or turns the
	 * spinner on checks for page 1, and onRefresh sets it back to 1.
	 */
	private int page = 1;
	
    private TextView no_lab;

    /**
     * Row data shared by analysisData, the adapter and the item click listener; each map holds id,
     * createDate, nickName, userImg, userid and msgToken, plus imgPath only when the post has
     * pictures.
     */
    private  ArrayList<HashMap> list = new  ArrayList<HashMap>();
	private ListAdapter listAdapter;
	
	/**
	 * Applied only to the avatar; RGB_565 keeps 2 bytes per pixel instead of 4 and has no alpha
	 * channel.
	 */
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
	.cacheInMemory(true)      // the results are cached in memory
	.cacheOnDisk(true)       // the results cached on SD card
	.bitmapConfig(Bitmap.Config.RGB_565)
	.showImageOnFail(R.drawable.user_default_photo)
	.showImageOnLoading(R.drawable.user_default_photo)
	.showImageForEmptyUri(R.drawable.user_default_photo).build();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		acache = ACache.get(this);
		// Android requires window features to be requested before setContentView, so this order
		// cannot be swapped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_discovery_fans_list);
		PushAgent.getInstance(this).onAppStart();
		initView();
	}
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	protected void onDestroy() {
		super.onDestroy();

		// Both caches belong to the singleton loader, so images cached by other screens are
		// dropped as well.
		imgLoader.clearMemoryCache();
		imgLoader.clearDiskCache();
	}

	/**
	 * 加载views
	 */
	private void initView() {
		
	
		no_lab = (TextView) findViewById(R.id.no_lab);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(res.getString(R.string.who_likes));
		 

		
		TextView left_btn = (TextView) findViewById(R.id.left_btn);
		AliIconUtil.initIcon(this, left_btn);
		left_btn.setOnClickListener(this);
		
		swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.themeColor));
		swipeRefreshLayout.setOnRefreshListener(this);
		
		listview = (ListView) findViewById(R.id.listview);
		listAdapter = new ListAdapter();
		listview.setAdapter(listAdapter);
		// Pauses image loading while the list scrolls or flings and resumes it when scrolling
		// stops.
		PauseOnScrollListener mPauseOnScrollListener = new PauseOnScrollListener(imgLoader, true, true);
		listview.setOnScrollListener(mPauseOnScrollListener);
		
		
		
		AdapterView.OnItemClickListener item_listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same list the adapter shows, so a tap on the third row
				// reads list.get(2).
				HashMap map = list.get(position);
				
				// Rows whose liker has no id stay on this screen; otherwise the id is passed to
				// the profile screen under the key id.
				if(map.get("userid")!=null){
					String userid = map.get("userid").toString();
					Intent intent = new Intent(DiscoveryNotiLikesListActivity.this,DiscoveryPersonalActivity.class);
					intent.putExtra("id", userid);
					startActivity(intent);				
				}
		
			}
		};
		listview.setOnItemClickListener(item_listener);
		
		
		// 获取谁赞过我列表
		listPraiseDiscoverUser();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		
		}
	}
	
	@Override
	public void onRefresh() {
		if (list.size() > 0) {
			list.clear();
		}
		// Notifying right after the clear empties the visible rows before the new response
		// arrives, and page 1 makes the result replace the list and be cached again.
		listAdapter.notifyDataSetChanged();
		page = 1;
		listPraiseDiscoverUser();
	}
	/**
	 * 下载谁赞过我列表数据
	 */
	private void listPraiseDiscoverUser() {
		// Builds the request for the method listPraiseDiscoverUser with device and token fields,
		// asks for up to 999 entries in one page and hands the praises to analysisData.
		RequestParams parmas =new RequestParams();
		String requestId = HKApplication.application.getAppId();
		parmas.put("deviceId", ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId()); 
		parmas.put("platType", "A");		
		parmas.put("platDesc", android.os.Build.MODEL); 		
		String imei = HKApplication.getIMEI(this);
		
		msgToken = PreferenceUtil.getString(this, "key_token", "");	
		getIntent().getStringExtra("msgToken");	
		parmas.put("requestId", requestId);		
		parmas.put("msgToken", msgToken); 
		parmas.put("deviceId",imei);
    	parmas.put("platType","Android");
    	parmas.put("platDesc", PhoneInfo.getBrand()+" "+PhoneInfo.getModel());
    	
    	parmas.put("method", "listPraiseDiscoverUser");
    	parmas.put("pagesize", "999");
    	outTime = true;
    	
		if (1 == page) {
			// Measured before the spinner is switched on, because the first call comes from
			// onCreate before any layout pass.
			swipeRefreshLayout.measure(0, 0);
			swipeRefreshLayout.setRefreshing(true);
		}	
		
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "listPraiseDiscoverUser/setRequestURI", requestURI.toString());
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				outTime = false;
				Log.i(TAG, "onFailure");
				ToastUtil.showToast(DiscoveryNotiLikesListActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
				// A first-page failure shows the praises cached by the last first-page load.
				if (1 == page) {
					JSONArray jsonArr = acache.getAsJSONArray("listPraiseDiscoverUser");
					if (jsonArr != null && jsonArr.length() > 0) {
						analysisData(jsonArr);
					}
				}
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG, "onSuccess");
				outTime = false;
				JSONObject result = response.optJSONObject("result");
				
		    	String error = response.optString("error");
		    	// Only an error text containing 500 is shown in the label and stops processing;
		    	// any other error text falls through to the result parsing below.
		    	if(!TextUtils.isEmpty(error)){
		    		if(error.contains("500")){
			    		LogUtil.i(TAG, "listPraiseDiscoverUser/setRequestURI", error);
			    		no_lab.setVisibility(View.VISIBLE);
			    		no_lab.setText(error);
			    		return;
		    		}
		    	}
		    	
			
				if (result != null) {
					JSONArray jsonArr = result.optJSONArray("praises");
					if (jsonArr != null) {
						analysisData(jsonArr);
						if (1 == page) {
							no_lab.setVisibility(View.GONE);
							// Caching only page 1 makes the failure path restore exactly what the
							// last successful first page showed.
							acache.put("listPraiseDiscoverUser", jsonArr);
						}
					}
					
					// An empty array still goes through analysisData, which on page 1 clears the
					// list, so the old rows vanish and this label appears instead.
					if (1 == page && (jsonArr == null || jsonArr.length() == 0)) {
						no_lab.setVisibility(View.VISIBLE);
						no_lab.setText(res.getString(R.string.no_one_praise));
					}
				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
				// The response can arrive after the screen is gone; any exception from turning the
				// spinner off is ignored.
				if (swipeRefreshLayout.isShown()) {
					try {
						swipeRefreshLayout.setRefreshing(false);
					} catch (Exception e) {
					}
				}
			}
		});	
	}
	
	/**
	 * Maps each praise entry to a row: its article supplies id, date and first picture, and
	 * appUserInfoResult supplies the liker's name, avatar, id and token. Page 1 replaces the list
	 * and other pages append; the adapter is notified once after the loop, so one response causes
	 * one redraw.
	 */
	private void analysisData(JSONArray jsonArr) {
      int jsonArrLen  = jsonArr.length();
		if (page==1) {
			list.clear();
		}
		JSONObject jsonObject;
		
		for (int i = 0; i < jsonArrLen; i++) {
			HashMap<String,Object> map  = new HashMap<String,Object>();
			jsonObject = (JSONObject) jsonArr.opt(i);
			
			JSONObject  article = jsonObject.optJSONObject("article");
			JSONObject appUserInfoResult = jsonObject.optJSONObject("appUserInfoResult");
			JSONArray contentPictures = article.optJSONArray("contentPictures");
			if (contentPictures!=null&&contentPictures.length()>0) {
				// Only the first picture of the post is kept as the row's thumbnail.
				map.put("imgPath", ((JSONObject) contentPictures.opt(0)).optString("imgPath"));
			}
			map.put("id", article.optString("id"));
			
			map.put("createDate", article.optString("createDate"));
			
			map.put("nickName", appUserInfoResult.opt("nickName"));
			map.put("userImg", appUserInfoResult.opt("userImg"));
			map.put("userid", appUserInfoResult.opt("id"));
			
			map.put("msgToken", appUserInfoResult.opt("msgToken"));
			
			 Log.i(TAG, "jsonArrLen"+ appUserInfoResult.opt("nickName"));
			
			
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
			ViewHolder holder;
			// A row is inflated once and its child views kept in a ViewHolder tag, so recycled
			// rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView =  LayoutInflater.from(DiscoveryNotiLikesListActivity.this).inflate(R.layout.item_discovery_noti_likeslist, parent, false);
				holder.head_icon = (RoundImageView) convertView.findViewById(R.id.head_icon);
				holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.picture_image = (ImageView) convertView.findViewById(R.id.picture_image);
				convertView.setTag(holder);				
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
	
			HashMap map = getItem(position);
			if (map !=null) {
				if (map.get("imgPath")!=null) {
					String imgPath = map.get("imgPath").toString();
					imgLoader.displayImage(imgPath, holder.picture_image);
				} else {
					// A recycled row may still show, or be loading, another post's picture.
					imgLoader.cancelDisplayTask(holder.picture_image);
					holder.picture_image.setImageDrawable(null);
				}
				if (map.get("userImg")!=null) {
					String userImg = map.get("userImg").toString();
					// These options show the default user photo while loading, on failure and for
					// an empty URI; the post picture uses the loader's default options.
					imgLoader.displayImage(userImg, holder.head_icon,options);
				}
				if (map.get("nickName")!=null) {
					String nickName = map.get("nickName").toString();
					holder.nickname.setText(nickName);
				}
				if (map.get("createDate")!=null) {
					// createDate is parsed by TimeUtil and shown as two-digit month/day followed
					// by 24-hour hour:minute.
					Date date = TimeUtil.stringToDate(map.get("createDate").toString());
					SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm");  
					holder.time.setText(dateFormat.format(date));
				}
			}
			return convertView; 
		}
	
		/**
		 * Caches the four child views of one row, stored as the row view's tag.
		 */
		public class ViewHolder{
			public TextView time;
			public ImageView picture_image;
			public TextView nickname;
			public RoundImageView head_icon;
			
		}
	}
	
	
}
