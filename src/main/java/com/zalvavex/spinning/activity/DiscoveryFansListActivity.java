/*
 * Shows the list of a user's fans, fetched from the server, and lets the viewer follow or unfollow
 * each one from its row. onCreate reads the token from the intent and initView wires the views,
 * then listFollower sends the list request. Its reply goes through analysisData into the shared
 * list of maps that ListAdapter draws, and page 1 is also cached so a failed load can fall back to
 * it. Pull to refresh clears that list, resets page to 1 and requests again. Tapping a row's
 * follow button flips the row and its map at once, then sends addAttentionUser or
 * removeAttentionUser, whose replies only log or toast.
 */
package com.zalvavex.spinning.activity;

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
 * Acts as click listener for the back button and as refresh listener for the swipe layout, so both
 * events come back to this instance.
 */
public class DiscoveryFansListActivity extends Activity implements View.OnClickListener ,SwipeRefreshLayout.OnRefreshListener{
    private final String TAG = "DiscoveryFansListActivity";
    /**
     * Holds the last page-1 follower array under the fixed key listFollower, which listFollower
     * reads back when a page-1 request fails. Because the key does not include the token, the
     * fallback is whichever list was last loaded on page 1.
     */
    private ACache acache;

    private ImageView no_image;
    private TextView no_lab;

    private RefreshLayout swipeRefreshLayout;

    private Resources res;
    private ListView listview;
    private ListAdapter listAdapter;
    private ImageLoader imgLoader = ImageLoader.getInstance();
    /**
     * Row data shared by the adapter, the row click listener and analysisData. Each map holds id,
     * msgToken, nickName, userImg, userSignature and isFollower as strings and isAttention as a
     * Boolean. Any change must be followed by notifyDataSetChanged, because the adapter reads this
     * list directly.
     */
    private ArrayList<HashMap> list = new ArrayList<HashMap>();
    /**
     * Page 1 decides whether listFollower shows the spinner, writes the cache and falls back to
     * the cache on failure; onRefresh resets it to 1.
     */
    private int page=1;

    String msgToken;
    /**
     * Set to true just before each request goes out and back to false in its success or failure
     * callback.
     */
    boolean outTime;
    /**
     * RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, so a 200x200 avatar takes
     * 80,000 bytes rather than 160,000. The default photo shows while loading, on failure and when
     * userImg is empty.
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
        // The no-title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_discovery_fans_list);

        // The caller's token is sent with the list request. It is null if the extra was not set.
        msgToken = getIntent().getStringExtra("msgToken");
        PushAgent.getInstance(this).onAppStart();

        // initView also sends the first listFollower request, so msgToken must already be read by
        // this point.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // imgLoader is the ImageLoader singleton, so this empties the memory and disk image caches
        // for the whole app, not only this screen's avatars.
        imgLoader.clearMemoryCache();
        imgLoader.clearDiskCache();
    }

    private void initView(){
        no_image = (ImageView) findViewById(R.id.no_image);
        no_lab = (TextView) findViewById(R.id.no_lab);

        TextView left_btn = (TextView) findViewById(R.id.left_btn);
        AliIconUtil.initIcon(this, left_btn);
        left_btn.setOnClickListener(this);

        swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.themeColor));
        swipeRefreshLayout.setOnRefreshListener(this);

        listview = (ListView) findViewById(R.id.listview);
        listAdapter = new ListAdapter();
        listview.setAdapter(listAdapter);

        // Pauses image loading while the list is scrolled or flung and resumes it when scrolling
        // stops.
        PauseOnScrollListener mPauseOnScrollListener = new PauseOnScrollListener(imgLoader, true, true);

        listview.setOnScrollListener(mPauseOnScrollListener);

        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap map = list.get(position);
                // Opens the personal page only when the tapped row's map holds a msgToken value,
                // and the page receives just the row's id.
                if(map.get("msgToken") != null) {
                    Intent intent = new Intent(DiscoveryFansListActivity.this, DiscoveryPersonalActivity.class);
                    intent.putExtra("id", map.get("id").toString());
                    startActivity(intent);
                }
            }
        };
        listview.setOnItemClickListener(itemListener);

        // Loads page 1 as the screen opens; listFollower shows the spinner itself.
        listFollower();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_btn:
                finish();
                break;
        }
    }

    /**
     * 添加关注用户
     */
    private void addAttentionUser(String userID){
        // A null or empty id sends nothing. Unlike listFollower, this request sends
        // GVariable.msgToken rather than the token from the intent.
        if(!TextUtils.isEmpty(userID)) {
            RequestParams parmas = new RequestParams();
            String requestId = HKApplication.application.getAppId();

            TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            parmas.put("deviceId", telManager.getDeviceId());
            parmas.put("platType", "A");
            parmas.put("platDesc", Build.MODEL);
            parmas.put("requestId", requestId);
            parmas.put("msgToken", GVariable.msgToken);
            parmas.put("platType", "Android");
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
                    // A failure only shows a toast, so the row and its map keep the followed state
                    // the click already set.
                    outTime = false;
                    ToastUtil.getShortToast(DiscoveryFansListActivity.this, R.string.getno);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The reply does not touch the row, because getView's click handler flipped
                    // the button and the map before sending. An error containing 500 is only
                    // logged, and any other error text is ignored.
                    outTime = false;
                    JSONObject result = response.optJSONObject("result");
                    String error = response.optString("error");
                    if (!TextUtils.isEmpty(error)) {
                        if (error.contains("500")) {
                            LogUtil.i(TAG, "addAttentionUser/setRequestURI", error);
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
     * 取消关注用户
     */
    private void removeAttentionUser(String userID){
        // Mirrors addAttentionUser with method removeAttentionUser: same GVariable token, no
        // request for an empty id, and the same reply handling that leaves the row unchanged.
        if(!TextUtils.isEmpty(userID)) {
            RequestParams parmas = new RequestParams();
            String requestId = HKApplication.application.getAppId();

            TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            parmas.put("deviceId", telManager.getDeviceId());
            parmas.put("platType", "A");
            parmas.put("platDesc", Build.MODEL);
            parmas.put("requestId", requestId);
            parmas.put("msgToken", GVariable.msgToken);
            parmas.put("platType", "Android");
            parmas.put("method", "removeAttentionUser");
            parmas.put("id", userID);

            outTime = true;
            HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler(){
                @Override
                public void setRequestURI(URI requestURI) {
                    super.setRequestURI(requestURI);
                    LogUtil.i(TAG, "removeAttentionUser/setRequestURI", requestURI.toString());
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    outTime = false;
                    ToastUtil.getShortToast(DiscoveryFansListActivity.this, R.string.getno);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    outTime = false;
                    JSONObject result = response.optJSONObject("result");
                    String error = response.optString("error");
                    if (!TextUtils.isEmpty(error)) {
                        if(error.contains("500")) {
                            LogUtil.i(TAG, "removeAttentionUser/setRequestURI", error);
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

    @Override
    public void onRefresh() {
        // Rows are cleared and the adapter told before the request, so stale fans vanish at once.
        // Without the clear, analysisData, which only appends, would add the new reply after the
        // old rows.
        if (list.size() > 0) {
            list.clear();
            listAdapter.notifyDataSetChanged();
        }
        page=1;
        listFollower();
    }

    /**
     * 发现-粉丝列表
     */
    private void listFollower(){
        RequestParams parmas = new RequestParams();
        String requestId = HKApplication.application.getAppId();

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        parmas.put("deviceId", telManager.getDeviceId());
        parmas.put("platType", "A");
        parmas.put("platDesc", Build.MODEL);
        parmas.put("requestId", requestId);
        parmas.put("msgToken", msgToken);
        parmas.put("platType", "Android");
        parmas.put("method", "listFollower");
        // A page size of 999 asks for the whole list in one reply.
        parmas.put("pagesize", "999");

        // Only page 1 shows the refresh spinner, and onFinish hides it again.
        if(1==page) {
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
                ToastUtil.getShortToast(DiscoveryFansListActivity.this, R.string.getno);

                // When page 1 fails, the cached array from the last successful page-1 load is
                // drawn instead if it holds at least one entry. The empty-state views are left as
                // they were.
                if(1 == page) {
                    JSONArray jsonArr = acache.getAsJSONArray("listFollower");
                    if(jsonArr != null && jsonArr.length() > 0) {
                        analysisData(jsonArr);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                outTime = false;

                JSONObject result = response.optJSONObject("result");
                String error = response.optString("error");

                // An error string containing 500 takes precedence over any result: the empty-state
                // image and label are shown with the raw error text, and no rows are added.
                if (!TextUtils.isEmpty(error) && error.contains("500")) {
                    LogUtil.i(TAG, "listFollower/setRequestURI", error);
                    no_lab.setVisibility(View.VISIBLE);
                    no_image.setVisibility(View.VISIBLE);
                    no_lab.setText(error);
                }else if (result != null) {
                    JSONArray jsonArr = result.optJSONArray("appUserInfoResults");
                    // analysisData runs before the empty check, so a null or empty array still
                    // refreshes the adapter.
                    analysisData(jsonArr);

                    if(page==1) {
                        // Only page 1 is cached, and it is the copy the failure branch reads back.
                        acache.put("listFollower", jsonArr);
                    }

                    if (jsonArr == null || jsonArr.length() == 0) {
                        no_lab.setVisibility(View.VISIBLE);
                        no_image.setVisibility(View.VISIBLE);
                        no_lab.setText(res.getString(R.string.no_fans));
                    } else {
                        no_lab.setVisibility(View.GONE);
                        no_image.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after either callback. The spinner is stopped only while the
                // layout is shown, and any exception from setRefreshing is ignored.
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
     * Converts each JSON element into a row map appended to list. Missing keys become empty
     * strings through optString, and isAttention becomes false when absent or not a boolean. For
     * example, {id:7, isFollower:true} gives id "7", isFollower "true" and isAttention false.
     */
    private void analysisData(JSONArray jsonArr){
        // a missing array still refreshes the adapter after the list was cleared
        int jsonArrLength = jsonArr == null ? 0 : jsonArr.length();

        for(int i = 0; i < jsonArrLength; i++) {
            // Elements are expected to be objects; anything else fails the cast.
            JSONObject jsonObject = (JSONObject)jsonArr.opt(i);

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("id", jsonObject.optString("id"));
            map.put("msgToken", jsonObject.optString("msgToken"));
            map.put("nickName", jsonObject.optString("nickName"));
            map.put("userImg", jsonObject.optString("userImg"));
            map.put("isFollower", jsonObject.optString("isFollower"));
            map.put("isAttention", jsonObject.optBoolean("isAttention"));
            map.put("userSignature", jsonObject.optString("userSignature"));// 个性签名
            list.add(map);
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Draws one row per entry of list, reusing row views through ViewHolder tags and binding a
     * fresh follow-button listener on each bind.
     */
    private class ListAdapter extends BaseAdapter {

        /**
         * Caches a row's child views so findViewById runs only once per inflated row.
         */
        public class ViewHolder{
            public RoundImageView head_icon;
            public TextView nickname;
            public TextView personalized_signature;

            public LinearLayout concern_btn;
            public TextView concern_icon;
            public TextView concern_text;
        }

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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when ListView offers no recycled view; otherwise the
            // holder stored in its tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                // Passing parent with attachToRoot false keeps the item layout's params without
                // adding the view, because ListView adds it itself.
                convertView = LayoutInflater.from(DiscoveryFansListActivity.this).inflate(R.layout.item_discovery_fans_list, parent,false);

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

            final HashMap map = this.getItem(position);

            if(map != null) {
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

                AliIconUtil.initIcon(DiscoveryFansListActivity.this, holder.concern_icon);
                if (map.get("isFollower") != null) {
                    // parseBoolean is true only for "true", ignoring case, so a value of "1" or an
                    // empty string shows the row as not followed.
                    boolean  isFollower = Boolean.parseBoolean(map.get("isFollower").toString());
                    if(isFollower) {
                        setConnection(holder,true);
                        // analysisData stores isAttention as a Boolean, so the cast holds. When it
                        // is true, the followed button's icon text becomes al_lianjie instead of
                        // al_dui.
                        boolean isAttention = (Boolean)map.get("isAttention");
                        if (isAttention) {
                            holder.concern_icon.setText(res.getString(R.string.al_lianjie));
                        }
                    }else {
                        setConnection(holder,false);
                    }
                }

                if (map.get("id") != null) {
                    final String id = map.get("id").toString();
                    // The listener is rebuilt on every bind and captures this row's map and id, so
                    // a recycled view never acts for the row it showed before.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewHolder holder = (ViewHolder) v.getTag();
                            // The current button label decides the action: the concern label means
                            // not yet followed, so the tap follows, and any other label unfollows.
                            if(holder.concern_text.getText().toString().equals(res.getString(R.string.concern))){
                                addAttentionUser(id);
                                // The button and the map change right away, before the server
                                // replies. The state survives scrolling because getView reads
                                // isFollower back from the map.
                                setConnection(holder, true);
                                map.put("isFollower", "true");
                                boolean isAttention = (Boolean)map.get("isAttention");
                                if (isAttention) {
                                    holder.concern_icon.setText(res.getString(R.string.al_lianjie));
                                }
                            }else {
                                removeAttentionUser(id);
                                setConnection(holder, false);
                                map.put("isFollower", "false");
                            }
                        }
                    };
                    // The holder is stored on the button so the listener can fetch the views of
                    // the row that was actually tapped.
                    holder.concern_btn.setTag(holder);
                    holder.concern_btn.setOnClickListener(listener);
                }
            }

            return convertView;
        }

        // 连接
        private void setConnection(ViewHolder holder, boolean followed){
            // Switches a row's button between two states. Followed gives the concerned label,
            // white text, a hidden icon and the concerned background. Not followed gives the
            // concern label, the add icon shown, checked_radio_font_color text and the concern
            // background. The concern label set here is what the click listener compares against.
            if(followed) {
                holder.concern_text.setText(res.getString(R.string.concerned));
                holder.concern_icon.setText(res.getString(R.string.al_dui));
                holder.concern_text.setTextColor(res.getColor(R.color.white));
                holder.concern_icon.setTextColor(res.getColor(R.color.white));
                AliIconUtil.initIcon(DiscoveryFansListActivity.this, holder.concern_icon);
                holder.concern_icon.setVisibility(View.GONE);
                holder.concern_btn.setBackgroundResource(R.drawable.concerned_shape_bg);
            }else {
                holder.concern_text.setText(res.getString(R.string.concern));
                holder.concern_icon.setText(res.getString(R.string.al_add));
                holder.concern_text.setTextColor(res.getColor(R.color.checked_radio_font_color));
                holder.concern_icon.setTextColor(res.getColor(R.color.checked_radio_font_color));
                AliIconUtil.initIcon(DiscoveryFansListActivity.this, holder.concern_icon);
                holder.concern_icon.setVisibility(View.VISIBLE);
                holder.concern_btn.setBackgroundResource(R.drawable.concern_shape_bg);
            }
        }
    }
}
