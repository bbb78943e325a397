/*
 * Shows a list of recommended users read from the local cache under "recommendUsers" and lets the
 * user follow or unfollow each one. initView wires the back button, the adapter, the scroll
 * listener and the row click, then calls initData, which copies each cached JSON object into a map
 * in list and refreshes the adapter. ListAdapter binds each map to a reused row and picks the
 * follow button's look from isFollower and isAttention. Tapping that button sends an
 * addAttentionUser or removeAttentionUser GET request and changes the row at once. Tapping a row
 * opens DiscoveryPersonalActivity with that user's id.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.config.GVariable;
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

/**
 * 类描述：发现--->更多--->推荐用户列表Activity
 */
public class DiscoveryRecommendationUsersActivity extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate before initView runs, so the adapter and setConnection can read strings and
     * colors from it on every bind.
     */
    private Resources         res;
    private final String      TAG        = "DiscoveryRecommendationUsersActivity";
    /**
     * The shared loader singleton; the avatar binds and the PauseOnScrollListener both use this
     * same instance, so scrolling pauses the very loads the rows start.
     */
    private ImageLoader       imgLoader  = ImageLoader.getInstance();
    /**
     * Each row is a map with keys msgToken, id, isAttention, isFollower, nickName, userImg and
     * userSignature. The adapter and the item click both index this list by list position.
     */
    private ArrayList<HashMap> list = new ArrayList<HashMap>();
    private ListAdapter       listAdapter;
    private ListView          listview;
    private TextView          no_lab;
    private ACache            acache;
    /**
     * Set to true when a follow or unfollow request starts, and back to false when that request
     * succeeds or fails.
     */
    boolean                   outTime;
    /**
     * Copied from GVariable.msgToken just before each request, so every request carries the token
     * current at click time.
     */
    String                    msgToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both res and acache must be set before initView, because initView ends in initData,
        // which reads acache at once.
        res = getResources();
        acache = ACache.get(this);
        // Android requires window features to be requested before setContentView adds the content,
        // or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_discovery_more_recommendation_users);
        PushAgent.getInstance(this).onAppStart();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);// 统计时长
    }

    public void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume so Umeng can close the time span it opened when the
        // screen came to the front.
        MobclickAgent.onPause(this);

    }

    private void initView() {
        no_lab = (TextView) findViewById(R.id.no_lab);
        TextView left_btn = (TextView) findViewById(R.id.left_btn);
        AliIconUtil.initIcon(this, left_btn);
        left_btn.setOnClickListener(this);

        listview = (ListView) findViewById(R.id.listview);
        // The adapter is attached while list is still empty; initData fills the list in place and
        // its notifyDataSetChanged call then draws the rows.
        listAdapter = new ListAdapter();
        listview.setAdapter(listAdapter);

        // With both flags true, image loading pauses while the list is dragged and while it
        // flings, and resumes when scrolling stops.
        PauseOnScrollListener mPauseOnScrollListener = new PauseOnScrollListener(imgLoader, true, true);// 网络数据优化显示
        listview.setOnScrollListener(mPauseOnScrollListener);
        
        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View v, 
					int position, long id) {
				HashMap map = list.get(position);
				// initData stores optString results, which are "" rather than null for a missing
				// key, so this check passes for every row built from the cache.
				if(map.get("msgToken") != null && map.get("id") != null){
					Intent intent = new Intent(DiscoveryRecommendationUsersActivity.this, DiscoveryPersonalActivity.class);
					intent.putExtra("id", map.get("id").toString());
					startActivity(intent);
				}
			}
        	
        };
        listview.setOnItemClickListener(itemListener);
        

        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Only the cache is read here; when the key is absent or the array is empty, list stays
        // empty and no refresh is made.
        JSONArray jsonArr = acache.getAsJSONArray("recommendUsers");
        if (jsonArr != null && jsonArr.length() > 0) {
            int len = jsonArr.length();
            for (int i = 0; i < len; i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                JSONObject jsonObject = (JSONObject) jsonArr.opt(i);
                // optString yields "" and optBoolean yields false for a missing key, so every map
                // gets all seven keys with non-null values; for example {"id":"7"} becomes a row
                // with empty nickName and isFollower and isAttention both false.
                map.put("msgToken", jsonObject.optString("msgToken"));
                map.put("id", jsonObject.optString("id"));
                map.put("isAttention", jsonObject.optBoolean("isAttention"));
                map.put("isFollower", jsonObject.optBoolean("isFollower"));
                map.put("nickName", jsonObject.optString("nickName"));
                map.put("userImg", jsonObject.optString("userImg"));
                map.put("userSignature", jsonObject.optString("userSignature"));
                list.add(map);
            }
            // A single refresh after the whole loop, not one per added row.
            listAdapter.notifyDataSetChanged();
        }
    }

    private class ListAdapter extends BaseAdapter {

        public int getCount() {
            return list.size();
        }

        /**
         * Returns the row map at the given list position; getView reads all its display values
         * through this.
         */
        public HashMap getItem(int position) {
            HashMap map = null;
            if (list != null) {
                map = list.get(position);
            }
            return map;
        }

        
        public long getItemId(int position) {
            // The list position doubles as the row id.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated once and its child views are kept in a ViewHolder in the
            // tag, so recycled rows skip the findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                // Passing parent with false gives the row ListView layout params without attaching
                // it, which ListView does itself.
                convertView = LayoutInflater.from(DiscoveryRecommendationUsersActivity.this).inflate(R.layout.item_discovery_fans_list, parent, false);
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
            // Declared final so the click listener built below can write the new follow state back
            // into this same map.
            final HashMap map = getItem(position);
            if (map != null) {
            	/**
            	 * 显示头像
            	 */
                if (map.get("userImg") != null) {
                	String userImg = map.get("userImg").toString();
                	// A row from the cache with an empty userImg shows user_default_photo, through
                	// showImageForEmptyUri in options.
                	imgLoader.displayImage(userImg, holder.head_icon, options);
                }
                /**
                 * 显示昵称
                 */
                if (map.get("nickName") != null) {
                	String nickName = map.get("nickName").toString();
                    holder.nickname.setText(nickName);
                }
                /**
                 * 显示个性签名
                 */
                if (map.get("userSignature") != null) {
                	String userSignature = map.get("userSignature").toString();
                    holder.personalized_signature.setText(userSignature);
                }
                // Applies the icon font before any icon text is set; setConnection applies it
                // again after it changes that text.
                AliIconUtil.initIcon(DiscoveryRecommendationUsersActivity.this, holder.concern_icon);
                /**
                 * 判断有没有关注我
                 */
                if (map.get("isFollower") != null) {
                    // Going through toString and parseBoolean reads the Boolean stored by initData
                    // and by the click listener alike. For example isFollower true with
                    // isAttention true shows the followed style with the al_lianjie icon,
                    // isFollower true with isAttention false keeps the al_dui icon, and isFollower
                    // false shows al_add with the concern label.
                    boolean isFollower = Boolean.parseBoolean(map.get("isFollower").toString());
                    if (isFollower) {
                        setConnection(holder, true);
                        // initData always stores isAttention as a Boolean, so this cast reads it
                        // for every row built from the cache.
                        boolean isAttention = (Boolean) map.get("isAttention");
                        
                        if(isAttention){
                        	holder.concern_icon.setText(res.getString(R.string.al_lianjie));
                        }
                    } else {
                        setConnection(holder, false);
                    }
                }
                /**
                 * 点击事件
                 */
                if(map.get("id") != null){
                	// Each bind makes a new listener holding this row's id and map, replacing the
                	// one left on a recycled row, so a click always acts on the user now shown.
                	final String id = map.get("id").toString();
	                View.OnClickListener listener = new View.OnClickListener() {
	
	                    @Override
	                    public void onClick(View v) {
	                        // The holder comes from the tag put on concern_btn during bind, which
	                        // is the same holder as the row's.
	                        ViewHolder holder = (ViewHolder) v.getTag();
	                        // The action is chosen from the button's current label, which
	                        // setConnection last wrote: the concern label means follow, any other
	                        // text means unfollow.
	                        if (holder.concern_text.getText().toString().equals(res.getString(R.string.concern))) {
	                            addAttentionUser(id);//添加关注方法
	                            // The views switch at once, without waiting for the request's
	                            // result, and the row's map takes the new state for later binds.
	                            setConnection(holder, true);// 设置成已关注
	                            map.put("isFollower", true);
	                            boolean isAttention = (Boolean) map.get("isAttention");
	                            if(isAttention){
	                            	holder.concern_icon.setText(res.getString(R.string.al_lianjie));
	                            }
	                        } else {
	                            removeAttentionUser(id);
	                            setConnection(holder, false);
	                            // Storing the new state in the map makes a later rebind of this
	                            // position, after scrolling, show the same state as the click did.
	                            map.put("isFollower", false);
	                        }
	
	                    }
	                };
	                // The tag must be set before any click, since onClick reads the holder back
	                // from it.
	                holder.concern_btn.setTag(holder);
	                holder.concern_btn.setOnClickListener(listener);
                }
            }

            return convertView;
        }

        // 设置关注
        private void setConnection(ViewHolder holder, boolean followed) {
            if (followed) {
                holder.concern_text.setText(res.getString(R.string.concerned));
                holder.concern_icon.setText(res.getString(R.string.al_dui));
                holder.concern_text.setTextColor(res.getColor(R.color.white));
                holder.concern_icon.setTextColor(res.getColor(R.color.white));
                // Run after the icon text changes so the new text is drawn with the icon font.
                AliIconUtil.initIcon(DiscoveryRecommendationUsersActivity.this, holder.concern_icon);
                holder.concern_btn.setBackgroundResource(R.drawable.concerned_shape_bg);
            } else {
                holder.concern_text.setText(res.getString(R.string.concern));
                holder.concern_icon.setText(res.getString(R.string.al_add));
                holder.concern_text.setTextColor(res.getColor(R.color.checked_radio_font_color));
                holder.concern_icon.setTextColor(res.getColor(R.color.checked_radio_font_color));
                AliIconUtil.initIcon(DiscoveryRecommendationUsersActivity.this, holder.concern_icon);
                holder.concern_btn.setBackgroundResource(R.drawable.concern_shape_bg);
            }
        }

        public class ViewHolder {
            public RoundImageView head_icon;
            public TextView nickname;
            public TextView personalized_signature;
            public LinearLayout concern_btn;
            public TextView concern_icon;
            public TextView concern_text;
        }
    }
    
    @Override
    public void onClick(View v){
    	 // Only the back button is routed here; any other id is ignored.
    	 switch (v.getId()) {
             case R.id.left_btn:// 返回
                 finish();
                 break;
         }
    }
    
    /**
     * 网络请求添加关注的人
     */
    private void addAttentionUser(String userID) {

        // A null or empty id sends nothing, and the caller's row change still takes place.
        if (!TextUtils.isEmpty(userID)) {
            RequestParams parmas = new RequestParams();
            // 获取手机的IMEI
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // The device id is read from TelephonyManager at each request rather than kept.
            parmas.put("deviceId", tm.getDeviceId());
            // RequestParams keeps one value per key, so the later platType put replaces this one
            // and the request sends Android.
            parmas.put("platType", "A");
            parmas.put("platDesc", Build.MODEL);// 获取手机型号
            String requestId = HKApplication.application.getAppId();
            String method = "addAttentionUser";
            msgToken = GVariable.msgToken;
            parmas.put("requestId", requestId);
            parmas.put("msgToken", msgToken);
            parmas.put("platType", "Android");
            parmas.put("method", method);
            parmas.put("id", userID);
            outTime = true;
            // An async GET to Urls.address; the method parameter names the action and id names the
            // target user.
            HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {

                @Override
                public void setRequestURI(URI uri) {
                    // The super call keeps the handler's own record of the URI; only the path is
                    // logged after it.
                    super.setRequestURI(uri);
                    // 只记录路径，查询参数里带有msgToken
                    LogUtil.i(TAG,"addAttentionUser/setRequestURI", uri.getPath());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    outTime = false;
                    // Any failure shows the getno toast.
                    ToastUtil.getShortToast(DiscoveryRecommendationUsersActivity.this, R.string.getno);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    outTime = false;
                    JSONObject result = response.optJSONObject("result");
                    String error = response.optString("error");
                    // result is read but not used; only an error string containing "500" is
                    // logged, and any other error passes silently.
                    if (!TextUtils.isEmpty(error) && error.contains("500")) {
                        LogUtil.i(TAG,"addAttentionUser/setRequestURI", error);
                    }

                }

                @Override
                public void onFinish() {
                    // Only the default finish handling runs; no dialog or view is tied to this
                    // request.
                    super.onFinish();
                }
            });
        }
    }
    
    /**
     * 网络请求删除关注的人
     */
    private void removeAttentionUser(String userID) {

        // Same guard, parameters and handlers as addAttentionUser, with method set to
        // removeAttentionUser.
        if (!TextUtils.isEmpty(userID)) {
            RequestParams parmas = new RequestParams();
            // 获取手机的IMEI
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            parmas.put("deviceId", tm.getDeviceId());
            // This value is replaced by the later platType put, as in addAttentionUser.
            parmas.put("platType", "A");
            parmas.put("platDesc", Build.MODEL);// 获取手机型号
            String requestId = HKApplication.application.getAppId();
            String method = "removeAttentionUser";
            msgToken = GVariable.msgToken;
            parmas.put("requestId", requestId);
            parmas.put("msgToken", msgToken);
            parmas.put("platType", "Android");
            parmas.put("method", method);
            parmas.put("id", userID);
            outTime = true;
            HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {

                @Override
                public void setRequestURI(URI uri) {
                    super.setRequestURI(uri);
                    // 只记录路径，查询参数里带有msgToken
                    LogUtil.i(TAG,"removeAttentionUser/setRequestURI", uri.getPath());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    outTime = false;
                    ToastUtil.getShortToast(DiscoveryRecommendationUsersActivity.this, R.string.getno);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    outTime = false;
                    JSONObject result = response.optJSONObject("result");
                    String error = response.optString("error");
                    // As in addAttentionUser, only an error containing "500" is logged.
                    if (!TextUtils.isEmpty(error) && error.contains("500")) {
                        LogUtil.i(TAG,"removeAttentionUser/setRequestURI", error);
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
     * Built once with the activity, before any row binds; avatars are cached in memory and on
     * disk, decoded as RGB_565 at two bytes per pixel, and user_default_photo is shown while
     * loading, on failure and for an empty URI.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
            .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).showImageOnFail(R.drawable.user_default_photo).showImageOnLoading(R.drawable.user_default_photo)
            .showImageForEmptyUri(R.drawable.user_default_photo).build();

}
