/*
 * Shows the people who liked the current user, read from the cached JSON array under key "parise",
 * and lets the user follow or unfollow each one. initView wires the list and loads the cache
 * through analysisData, and pull-to-refresh repeats that load from the same cache without any
 * network call. ListAdapter binds rows from list and keeps the follow button's look in step
 * through setConnection. Button clicks send addAttentionUser or removeAttentionUser requests, flip
 * isFollower in both the row map and the cached array, and write the array back to the cache.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 用户喜欢我的
 */
public class DiscoveryLikesListActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener{
	private final String TAG="DiscoveryLikesListActivity";
	/**
	 * Source and sink of the "parise" array; analysisData reads it and the row click listener
	 * writes toggled state back into it.
	 */
	private ACache acache;
	private ImageLoader imgLoader=ImageLoader.getInstance();
	private ListView listview;
	private RefreshLayout swipeRefreshLayout;
	private ListAdapter listAdapter;
	/**
	 * Row data, one map per cached JSON object in the same order, so a list position also indexes
	 * the cached array.
	 */
	private ArrayList<HashMap> list=new ArrayList<HashMap>();
	private Resources res;
	private ImageView no_image;
	String msgToken;
	boolean outTime;
	private TextView no_lab;
	/**
	 * The follow click writes the cache back only while this is 1.
	 */
	private int page=1;
	/**
	 * requestWindowFeature has to run before setContentView, since Android rejects window features
	 * once content is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		res=getResources();
		acache = ACache.get(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_discovery_fans_list);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		initView();
	}
	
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
	
	/**
	 * ImageLoader.getInstance() is a process-wide singleton, so clearing here also drops images
	 * cached for other screens.
	 */
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		imgLoader.clearMemoryCache();
		imgLoader.clearDiskCache();
	}
	/**
	 * Looks up the views, sets the list's adapter and listeners, then fills the list from the
	 * cache before the user can pull to refresh.
	 */
	private void initView() {
		no_lab=(TextView)findViewById(R.id.no_lab);
		no_image=(ImageView)findViewById(R.id.no_image);
		TextView left_btn=(TextView)this.findViewById(R.id.left_btn);
		AliIconUtil.initIcon(this,left_btn); 
		left_btn.setOnClickListener(this);
		TextView title=(TextView)this.findViewById(R.id.title);
		title.setText(res.getString(R.string.who_likes));
		
		swipeRefreshLayout = (RefreshLayout)findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.themeColor));
		swipeRefreshLayout.setOnRefreshListener(this);
		listview=(ListView)findViewById(R.id.listview);
		listAdapter=new ListAdapter();
		
	
		listview.setAdapter(listAdapter);
		// Pauses image loading while the list scrolls and while it flings.
		PauseOnScrollListener mPauseOnScrollListener = new PauseOnScrollListener(imgLoader,true, true);
		listview.setOnScrollListener(mPauseOnScrollListener);
		AdapterView.OnItemClickListener item_listener=new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// analysisData stores ids with optString, which never returns null, so cached rows
				// always pass this check.
				HashMap map=list.get(position);
				if (map.get("id")!=null) {
				Intent intent = new Intent(DiscoveryLikesListActivity.this,DiscoveryPersonalActivity.class);
				intent.putExtra("id",map.get("id").toString());
				startActivity(intent);
				
				}
			}
		};
		listview.setOnItemClickListener(item_listener);
		
		JSONArray jsonArray =acache.getAsJSONArray("parise");
		analysisData(jsonArray);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		}
	}
	
	/**
	 * Does nothing for a null or empty id; otherwise sends a GET to Urls.address with method
	 * addAttentionUser and the device and session fields. The caller has already changed the
	 * button, so this method only reports failures through a toast and logs the reply.
	 */
	private void addAttentionUser(String userID) {
		if(!TextUtils.isEmpty(userID)){
		RequestParams parmas = new RequestParams();
		String requestId =HKApplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the phone-state permission at runtime.
		parmas.put("deviceId", tm.getDeviceId());
		parmas.put("platType", "A");
		parmas.put("platDesc", Build.MODEL);
		// Reads the global token at call time, so a token refreshed elsewhere is used by the next
		// request.
		msgToken=GVariable.msgToken;
		parmas.put("requestId", requestId); 
		parmas.put("msgToken", msgToken);
		parmas.put("platType", "Android");
		parmas.put("method", "addAttentionUser");
		parmas.put("id", userID);
		outTime=true;
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "addAttentionUser/setRequestURI", requestURI.toString());
			}
			@Override
			public void onFailure(
					int statusCode,
					Header[] headers,
					Throwable throwable,
					JSONObject errorResponse) {
				outTime=false;
				ToastUtil.getShortToast(DiscoveryLikesListActivity.this, R.string.getno);

			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				outTime=false;
				response.optJSONObject("result");
				String error = response.optString("error");
				// An error text that contains "500" is logged and ends handling early; any other
				// reply is logged whole.
				if(!TextUtils.isEmpty(error)){
					if(error.contains("500")){
						LogUtil.i(TAG, "addAttentionUser/setRequestURI", error);
						return;
					}
				}
				Log.i(TAG, response.toString());
			}
			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
		}
	}
	
	/**
	 * Same request shape as addAttentionUser with method removeAttentionUser; a success reply is
	 * not logged unless its error contains "500".
	 */
	private void removeAttentionUser(String userID) {
		if(!TextUtils.isEmpty(userID)){
		RequestParams parmas = new RequestParams();
		String requestId =HKApplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		parmas.put("deviceId", tm.getDeviceId());
		parmas.put("platType", "A");
		parmas.put("platDesc", Build.MODEL);
		msgToken=GVariable.msgToken;
		parmas.put("requestId", requestId); 
		parmas.put("msgToken", msgToken);
		parmas.put("platType", "Android");
		parmas.put("method", "removeAttentionUser");
		parmas.put("id", userID);
		outTime=true;
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "removeAttentionUser/setRequestURI", requestURI.toString());
			}
			@Override
			public void onFailure(
					int statusCode,
					Header[] headers,
					Throwable throwable,
					JSONObject errorResponse) {
				outTime=false;
				ToastUtil.getShortToast(DiscoveryLikesListActivity.this, R.string.getno);

			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				outTime=false;
				response.optJSONObject("result");
				String error = response.optString("error");
				if(!TextUtils.isEmpty(error)){
					if(error.contains("500")){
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
	}
	
	/**
	 * Shows the refresh spinner, rebuilds list from the array in order, hides the spinner and
	 * redraws. A null array is not handled, so the cache must hold "parise" before this runs.
	 */
	private void analysisData(JSONArray jsonArr) {
		swipeRefreshLayout.setRefreshing(true);
		int jsonArrLen = jsonArr.length();
		list.clear();
		for (int i = 0; i < jsonArrLen; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Each element has to be a JSONObject; the cast fails on any other type.
			JSONObject jsonObject = (JSONObject) jsonArr.opt(i);
			map.put("id",jsonObject.optString("id"));
			// praiseDate is stored under the key createDate.
			map.put("createDate", jsonObject.optString("praiseDate"));
			map.put("nickName", jsonObject.opt("nickName"));
			map.put("userImg",jsonObject.opt("userImg"));
			map.put("userSignature", jsonObject.opt("userSignature"));
			map.put("msgToken", jsonObject.opt("msgToken"));
			// opt keeps the JSON type, and getView casts these values to Boolean, so the cache
			// must hold real JSON booleans for them.
			map.put("isAttention", jsonObject.opt("isAttention"));
			map.put("isFollower", jsonObject.opt("isFollower"));
			list.add(map);
		}
		// Hiding the spinner is wrapped so that an exception there does not stop the redraw below.
		try{
		swipeRefreshLayout.setRefreshing(false);
		}catch(Exception e){}
		listAdapter.notifyDataSetChanged();
	}
	/**
	 * Reloads from the cache only; it does not fetch new data from the server.
	 */
	@Override
	public void onRefresh() {
		LogUtil.i(TAG, "onRefreshonRefresh");
		JSONArray jsonArray =acache.getAsJSONArray("parise");
		analysisData(jsonArray);
	}
	/**
	 * Builds each row from list and holds the follow button's state in the map for each row, so
	 * recycled views show the right state.
	 */
	private class ListAdapter extends BaseAdapter{
		/**
		 * Caches the child views of one inflated row so that recycled rows skip repeated
		 * findViewById calls.
		 */
		public class ViewHolder{
			public RoundImageView  head_icon;//头像
			public TextView nickname;//昵称
			public TextView personalized_signature;//个性签名
			public LinearLayout concern_btn;//关注按钮
			public TextView concern_icon;
			public TextView concern_text;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		/**
		 * Returns the live map from list, so changes made through it, as the click listener does,
		 * persist across rebinds.
		 */
		@Override
		public HashMap getItem(int position) {
			HashMap map=null;
			if (list!=null) {
				map=list.get(position);
			}
			return map;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Reuses convertView when present, then fills the avatar, name, signature and follow
		 * button from the row map, and attaches a click listener for the button when the row has
		 * an id.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			 if(convertView == null) {
				  holder = new ViewHolder();
				  convertView = LayoutInflater.from(DiscoveryLikesListActivity.this).inflate(R.layout.item_discovery_fans_list, parent, false);  
				  holder.head_icon=(RoundImageView) convertView.findViewById(R.id.head_icon);
				  holder.nickname=(TextView)convertView.findViewById(R.id.nickname);
				  holder.personalized_signature=(TextView)convertView.findViewById(R.id.personalized_signature);
				  holder.concern_btn=(LinearLayout)convertView.findViewById(R.id.concern_btn);
				  holder.concern_icon=(TextView)convertView.findViewById(R.id.concern_icon);
				  holder.concern_text=(TextView)convertView.findViewById(R.id.concern_text);
				  convertView.setTag(holder);
			 }else{
				 holder = (ViewHolder)convertView.getTag();
			 }
			 final HashMap map = getItem(position);
			 if (map != null) {
					if (map.get("userImg")!=null) {
						String imageUrl = map.get("userImg").toString();
						imgLoader.displayImage(imageUrl,holder.head_icon);	
					}
					if (map.get("nickName")!=null) {
						String  nickname=map.get("nickName").toString();
						// Names longer than 8 characters keep the first 7 and get "..."; a
						// 10-character name "abcdefghij" shows as "abcdefg...", while an
						// 8-character name is shown in full.
						if (nickname!=null && nickname.length()>8){
							 holder.nickname.setText(nickname.substring(0,7)+"...");
						}else{
							holder.nickname.setText(nickname);
						}
					}
					if (map.get("userSignature")!=null) {
						String personalized_signature = map.get("userSignature").toString();
						holder.personalized_signature.setText(personalized_signature);
					}
					// With isFollower true the button shows the followed style, and if isAttention
					// is also true the icon text becomes al_lianjie; with false it shows the
					// follow style. Rows without isFollower keep whatever a recycled view last
					// showed.
					if (map.get("isFollower")!=null) {
						boolean isFollower =(Boolean) map.get("isFollower");
						if(isFollower){
							setConnection(holder,true);
							boolean isAttention =(Boolean) map.get("isAttention");
							if (isAttention) {
								holder.concern_icon.setText(res.getString(R.string.al_lianjie));
							}
						}else{
							setConnection(holder,false);
						}
					}
					// Runs after setConnection so the icon font applies to whichever text it set.
					AliIconUtil.initIcon(DiscoveryLikesListActivity.this, holder.concern_icon);
					if (map.get("id")!=null) {
					final String id = map.get("id").toString();
						// Captures this row's map, id and position, so a click always acts on the
						// row that was bound last.
						View.OnClickListener listener =new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The holder comes from the button's tag, which is set below just
								// before the listener.
								ViewHolder holder = (ViewHolder)v.getTag();
								final boolean isFollower =(Boolean) map.get("isFollower");
								// The button's current label decides the action: the concern label
								// means follow, and any other label means unfollow.
								if (holder.concern_text.getText().toString().equals(res.getString(R.string.concern))) {
									addAttentionUser(id);
									setConnection(holder,true);
									if (isFollower) {
										holder.concern_icon.setText(res.getString(R.string.al_lianjie));
									}
								}else{
									removeAttentionUser(id);
									setConnection(holder,false);
								}
								JSONArray jsonArray =acache.getAsJSONArray("parise");
								// Index by position works because list was built from this array
								// in the same order; the JSONObject is changed in place, and put
								// then saves the changed array.
								JSONObject jsonObject =(JSONObject) jsonArray.opt(position);
								// The map in list and the cache both take the new state.
								map.put("isFollower",!isFollower);
								try {
									jsonObject.put("isFollower",!isFollower);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if (page==1) {
									acache.put("parise", jsonArray);
								}
							}
						};
						  holder.concern_btn.setTag(holder);
						  holder.concern_btn.setOnClickListener(listener);
					}
				}
			 return convertView;
		}
		
		/**
		 * Switches the button between its two looks. For followed it shows the concerned label in
		 * white on concerned_shape_bg with the icon hidden. Otherwise it shows the concern label
		 * and the add icon in checked_radio_font_color on concern_shape_bg.
		 */
		private void setConnection(ViewHolder holder,boolean followed){
			if (followed) {
				holder.concern_text.setText(res.getString(R.string.concerned));
				holder.concern_icon.setText(res.getString(R.string.al_dui));
				holder.concern_text.setTextColor(res.getColor(R.color.white));
				holder.concern_icon.setTextColor(res.getColor(R.color.white));
				AliIconUtil.initIcon(DiscoveryLikesListActivity.this, holder.concern_icon);
				holder.concern_btn.setBackgroundResource(R.drawable.concerned_shape_bg);
				holder.concern_icon.setVisibility(View.GONE);
			}else{
				holder.concern_text.setText(res.getString(R.string.concern));
				holder.concern_icon.setText(res.getString(R.string.al_add));
				holder.concern_text.setTextColor(res.getColor(R.color.checked_radio_font_color));
				holder.concern_icon.setTextColor(res.getColor(R.color.checked_radio_font_color));
				AliIconUtil.initIcon(DiscoveryLikesListActivity.this, holder.concern_icon);
				holder.concern_btn.setBackgroundResource(R.drawable.concern_shape_bg);
				holder.concern_icon.setVisibility(View.VISIBLE);
			}

		}
	}
	
}
