/*
 * Shows the list of users the current user follows. Pages are fetched as JSON from one HTTP
 * endpoint and shown through the inner adapter, and each row has a follow/unfollow toggle.
 * onCreate builds the views through initView, which starts the first listFollower request;
 * pull-to-refresh and a broadcast to this screen's action load it again. listFollower and
 * analysisData fill the activity's shared list of HashMap rows, and the adapter reads it by
 * position. A successful first page is also kept in ACache under "listFollower" and shown again
 * when a later first-page request fails.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
 * 关注列表
 */
public class DiscoveryAttentionListActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Besides tagging logs, this is the suffix of the broadcast action this screen listens for, so
     * renaming it changes the action that senders must use.
     */
    private final String TAG="DiscoveryAttentionListActivity";
    private Resources res;
    /**
     * Holds the most recent successful first-page JSON array under the key "listFollower", read
     * back only when a first-page request fails.
     */
    private ACache acache;
    private RefreshLayout swipeRefreshLayout;
    private ListView listview;
    private TextView no_lab;
    private ImageView no_image;

    private ListAdapter listAdapter;
    private ImageLoader imgLoader = ImageLoader.getInstance();
    /**
     * Uses RGB_565, which takes 2 bytes per pixel against 4 for ARGB_8888, so each cached avatar
     * bitmap uses half the memory.
     */
    private final DisplayImageOptions options=new DisplayImageOptions.Builder()
                                                     .cacheInMemory(true)//内存缓存打开
                                                     .cacheOnDisk(true)//sdcard缓存打开
                                                     .bitmapConfig(Bitmap.Config.RGB_565)//16位色
                                                     .showImageOnFail(R.drawable.user_default_photo)//加载失败显示的默认图片
                                                     .showImageOnLoading(R.drawable.user_default_photo)//加载中显示的默认图片
                                                     .showImageForEmptyUri(R.drawable.user_default_photo)//uri为空时显示的默认图片
                                                     .build();

    /**
     * Read from the launching intent's "msgToken" extra and sent only with the list request; the
     * follow and unfollow requests send GVariable.msgToken instead.
     */
    String msgToken;

    /**
     * One HashMap per row, built by analysisData and read directly by ListAdapter; every change is
     * followed by notifyDataSetChanged so the ListView stays in step with its size.
     */
    private ArrayList<HashMap> list=new ArrayList<>();
    /**
     * A value of 1 marks a first-page load: listFollower then shows the spinner, and the response
     * handler clears the list, rewrites the cache or falls back to it.
     */
    private int page=1;

    /**
     * Set to true just before each request is sent and back to false in its success or failure
     * callback.
     */
    boolean outTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, or Android throws. initView needs
        // the content view and already starts the first network request.
        super.onCreate(savedInstanceState);
        res=getResources();
        acache=ACache.get(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_discovery_attition_list);
        initView();
        // 注册广播
        IntentFilter filter = new IntentFilter();
        // Registered here and unregistered in onDestroy; any broadcast with this exact action
        // reloads the list through listFollower at the current page.
        filter.addAction("com.zalvavex.spinning.UPDATE_ACTION." + TAG);
        this.registerReceiver(broadcastReceiver, filter);
        PushAgent.getInstance(this).onAppStart();//启动推送统计
    }

    // 广播更新界面用
    private final BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            // Putting the constant first means a null action compares false instead of throwing.
            if(("com.zalvavex.spinning.UPDATE_ACTION."+TAG).equals(action))
            {
                listFollower();
            }
        }
    };

    @Override
    public void onResume(){
        super.onResume();
        // Umeng session tracking; each onResume call is paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Unregisters the receiver registered in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(broadcastReceiver);
        // imgLoader is the ImageLoader singleton, so both clears drop cached images for every
        // screen that uses it, not only this one.
        imgLoader.clearMemoryCache();
        imgLoader.clearDiskCache();
    }

    private void initView()
    {
        no_lab=(TextView)findViewById(R.id.no_lab);
        no_image=(ImageView)findViewById(R.id.no_image);
        TextView left_btn=(TextView)findViewById(R.id.left_btn);
        AliIconUtil.initIcon(this, left_btn);
        left_btn.setOnClickListener(this);
        swipeRefreshLayout=(RefreshLayout)findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.themeColor));// 设置刷新图标的颜色
        swipeRefreshLayout.setOnRefreshListener(this);
        listview=(ListView)findViewById(R.id.listview);
        listAdapter=new ListAdapter();
        listview.setAdapter(listAdapter);
        // With both flags true, image loads pause during touch scrolling and flinging and resume
        // when the list comes to rest.
        PauseOnScrollListener mPauseOnScrollListener=new PauseOnScrollListener(imgLoader,true,true);
        listview.setOnScrollListener(mPauseOnScrollListener);//监听listview的滑动，滑动时暂停加载图片
        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // No header views are added to this ListView, so the click position is also the
                // index into list.
                HashMap map=list.get(position);
                // Rows built by analysisData always hold a String here (empty when the JSON lacks
                // it), so this test passes for every such row and the profile opens.
                if (map.get("msgToken") != null)
                {
                    Intent intent=new Intent(DiscoveryAttentionListActivity.this, DiscoveryPersonalActivity.class);
                    intent.putExtra("id",map.get("id").toString());
                    startActivity(intent);
                }
            }
        };
        listview.setOnItemClickListener(itemListener);// 添加列表单击事件
        // Must be read before listFollower, whose request sends this token.
        msgToken=getIntent().getStringExtra("msgToken");
        listFollower();
    }

    @Override
    public void onClick(View v)
    {
        // Only the back button is routed here; it closes the screen.
        switch (v.getId())
        {
            case R.id.left_btn:
                finish();
                break;
        }

    }


    /**
     * 加关注
     */
    private void addAttentionUser(String userID)
    {
        // A null or empty id sends nothing, so the caller's optimistic UI change stays without any
        // server request.
        if(!TextUtils.isEmpty(userID))
        {
            RequestParams parmas=new RequestParams();
            String requestId= HKApplication.application.getAppId();
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // getDeviceId needs the READ_PHONE_STATE permission and throws SecurityException when
            // it is not granted.
            parmas.put("deviceId", telephonyManager.getDeviceId());
            parmas.put("platType", "A");
            parmas.put("platDesc", Build.MODEL);
            parmas.put("requestId", requestId);
            parmas.put("msgToken", GVariable.msgToken);
            parmas.put("platType", "Android");
            parmas.put("method", "addAttentionUser");
            parmas.put("id",userID);
            outTime=true;
            // The request is asynchronous. The caller has already switched the row's look and map
            // state, and a failure only shows a toast without changing them back.
            HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
                @Override
                public void setRequestURI(URI requestURI) {
                    super.setRequestURI(requestURI);
                    LogUtil.i(TAG, "addAttentionUser/setRequestURI", requestURI.toString());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    outTime=false;
                    ToastUtil.getShortToast(DiscoveryAttentionListActivity.this, R.string.getno);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    outTime=false;
                    JSONObject result=response.optJSONObject("result");
                    String error=response.optString("error");
                    // A non-empty error containing "500" is treated as a server error and only
                    // logged; nothing on screen changes.
                    if(!TextUtils.isEmpty(error)&&error.contains("500"))//接口请求出错，记录错误信息
                    {
                        LogUtil.i(TAG, "addAttentionUser/setRequestURI", error);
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
     * 取消关注
     */
    private void removeAttentionUser(String userID)
    {
        // Same request shape as addAttentionUser apart from the method name; an empty id again
        // sends nothing.
        if(!TextUtils.isEmpty(userID))
        {
            RequestParams parmas=new RequestParams();
            String requestId= HKApplication.application.getAppId();
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            parmas.put("deviceId", telephonyManager.getDeviceId());
            parmas.put("platType", "A");
            parmas.put("platDesc", Build.MODEL);
            parmas.put("requestId", requestId);
            parmas.put("msgToken", GVariable.msgToken);
            parmas.put("platType", "Android");
            parmas.put("method", "removeAttentionUser");
            parmas.put("id",userID);
            outTime=true;
            // Like the follow request, a failure shows a toast and leaves the row's
            // already-changed state as it is.
            HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
                @Override
                public void setRequestURI(URI requestURI) {
                    super.setRequestURI(requestURI);
                    LogUtil.i(TAG, "removeAttentionUser/setRequestURI", requestURI.toString());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    outTime=false;
                    ToastUtil.getShortToast(DiscoveryAttentionListActivity.this, R.string.getno);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    outTime=false;
                    JSONObject result=response.optJSONObject("result");
                    String error=response.optString("error");
                    if(!TextUtils.isEmpty(error)&&error.contains("500"))//接口请求出错，记录错误信息
                    {
                        LogUtil.i(TAG, "removeAttentionUser/setRequestURI", error);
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
    public void onRefresh()
    {
        // Empties the visible list at once so stale rows vanish while the reload runs.
        if (list.size() > 0)
        {
            list.clear();
            listAdapter.notifyDataSetChanged();
        }
        // Resetting to 1 makes listFollower treat this as a first-page load: the spinner shows,
        // and on success the list is cleared and the cache rewritten.
        page=1;
        listFollower();
    }

    /**
     * 获取关注人列表
     */
    private void listFollower()
    {
        // Built like the follow requests but with the token from the intent and the current page
        // number.
        RequestParams parmas=new RequestParams();
        String requestId= HKApplication.application.getAppId();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        parmas.put("deviceId", telephonyManager.getDeviceId());
        parmas.put("platType", "A");
        parmas.put("platDesc", Build.MODEL);
        parmas.put("requestId", requestId);
        parmas.put("msgToken", msgToken);
        parmas.put("platType", "Android");
        parmas.put("method", "listAttentionUser");
        parmas.put("page",page);
        outTime=true;
        if(1==page)
        {
            // On the first load this runs from onCreate, before any layout pass, so the layout is
            // measured before the spinner is turned on.
            swipeRefreshLayout.measure(0,0);
            swipeRefreshLayout.setRefreshing(true);
        }
        HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
            @Override
            public void setRequestURI(URI requestURI) {
                super.setRequestURI(requestURI);
                LogUtil.i(TAG, "listFollower/setRequestURI", requestURI.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                outTime=false;
                ToastUtil.getShortToast(DiscoveryAttentionListActivity.this, R.string.getno);
                // Only a first-page failure falls back to the cache. For example, a cached array
                // of 3 users appends 3 rows, and a missing or empty cache leaves the list
                // unchanged.
                if(1==page)//请求失败时使用缓存的数据
                {
                    JSONArray jsonArr = acache.getAsJSONArray("listFollower");
                    if (jsonArr != null&&jsonArr.length()>0)
                    {
                        analysisData(jsonArr);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                outTime=false;
                JSONObject result =response.optJSONObject("result");
                String error=response.optString("error");
                // The error text itself is shown in the placeholder label; the list's own
                // visibility is left as it was.
                if(!TextUtils.isEmpty(error)&&error.contains("500"))//接口请求出错，直接显示错误信息
                {
                    LogUtil.i(TAG, "listFollower/setRequestURI", error);
                    no_lab.setVisibility(View.VISIBLE);
                    no_image.setVisibility(View.VISIBLE);
                    no_lab.setText(error);
                }else if (result!=null){
                    JSONArray jsonArr = result.optJSONArray("appUserInfoResults");
                    // Each successful first page replaces the cached array, so the failure
                    // fallback always shows the latest one received.
                    if(page==1)
                    {
                        list.clear();
                        acache.put("listFollower",jsonArr);//来自网络的数据，缓存起来
                    }
                    analysisData(jsonArr);
                    // An empty or missing array swaps the list for the "no attention" placeholder;
                    // any rows swap them back.
                    if(null==jsonArr||jsonArr.length()==0)//如果没有数据，则显示无数据图标
                    {
                        no_lab.setVisibility(View.VISIBLE);
                        no_image.setVisibility(View.VISIBLE);
                        no_lab.setText(res.getString(R.string.no_attention));
                        listview.setVisibility(View.GONE);
                    }else{
                        no_lab.setVisibility(View.GONE);
                        no_image.setVisibility(View.GONE);
                        listview.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // isShown is false once the layout or an ancestor is hidden or detached, and then
                // the reset is skipped. Exceptions from resetting both refresh states are
                // swallowed.
                if(swipeRefreshLayout.isShown()) {
                    try {
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setLoading(false);
                    }catch (Exception e){}

                }
            }
        });
    }

    /**
     * 解析数据
     */
    private void analysisData(JSONArray jsonArr) {
        // Appends to list rather than replacing it, so callers clear it first when needed. A null
        // jsonArr adds no rows; every element must be a JSON object. String fields become "" when
        // absent, and isAttention is stored as a Boolean, false when absent.
        int jsonArrLength = jsonArr == null ? 0 : jsonArr.length();
        for (int i = 0; i < jsonArrLength; i++) {
            JSONObject jsonObject = (JSONObject) jsonArr.opt(i);
            HashMap<String, Object> map = new HashMap();
            map.put("id", jsonObject.optString("id")); // id
            map.put("msgToken", jsonObject.optString("msgToken")); // msgToken
            map.put("nickName", jsonObject.optString("nickName")); // 用户名
            map.put("userImg", jsonObject.optString("userImg"));//用户头像
            map.put("isFollower", jsonObject.optString("isFollower"));
            map.put("isAttention", jsonObject.optBoolean("isAttention"));// true:已关注
            map.put("userSignature", jsonObject.optString("userSignature"));// 个性签名
            list.add(map);
        }
        listAdapter.notifyDataSetChanged();//刷新列表数据
    }

    /**
     * Reads the activity's list directly with no copy, so every change to list must be followed by
     * notifyDataSetChanged.
     */
    private class ListAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public HashMap getItem(int position)
        {
            // Returns the row at position; position must lie between 0 and getCount() - 1.
            HashMap map=null;
            if(null!=list)
            {
                map=list.get(position);
            }
            return map;
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it is not stable when rows are cleared and reloaded.
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Recycled row views keep their ViewHolder in the tag. Rows from analysisData carry
            // every key, so each branch below runs and overwrites what a recycled view last
            // showed.
            if(null==convertView)
            {
                holder=new ViewHolder();
                convertView = LayoutInflater.from(DiscoveryAttentionListActivity.this).inflate(R.layout.item_discovery_fans_list, parent,false);
                holder.head_icon=(RoundImageView)convertView.findViewById(R.id.head_icon);
                holder.nickname=(TextView)convertView.findViewById(R.id.nickname);
                holder.personalized_signature=(TextView)convertView.findViewById(R.id.personalized_signature);
                holder.concern_btn=(LinearLayout)convertView.findViewById(R.id.concern_btn);
                holder.concern_icon=(TextView)convertView.findViewById(R.id.concern_icon);
                holder.concern_text=(TextView)convertView.findViewById(R.id.concern_text);
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder)convertView.getTag();
            }
            final HashMap map=getItem(position);
            if(null!=map)
            {
                if(map.get("userImg")!=null)
                {
                    String userImg=map.get("userImg").toString();
                    imgLoader.displayImage(userImg, holder.head_icon, options);
                }
                if(map.get("nickName")!=null)
                {
                    String nickName=map.get("nickName").toString();
                    holder.nickname.setText(nickName);
                }
                if(map.get("userSignature")!=null) {
                    String userSignature = map.get("userSignature").toString();
                    holder.personalized_signature.setText(userSignature);
                }
                // Runs on every bind, before setConnection sets the icon text for this row.
                AliIconUtil.initIcon(DiscoveryAttentionListActivity.this,holder.concern_icon);
                if (map.get("isAttention") != null)
                {
                    // analysisData and the click listener both store Booleans, so converting to a
                    // string and parsing it back gives the same value.
                    boolean isAttention= Boolean.parseBoolean(map.get("isAttention").toString());
                    LogUtil.i(TAG,"isFollower="+ isAttention);
                    if(isAttention)//已关注
                    {
                        setConnection(holder,true);
                    }else{//未关注
                        setConnection(holder,false);
                    }

                }
                if(map.get("id")!=null)
                {
                    // A new listener is built on every bind, capturing this row's id and map. It
                    // replaces the one a recycled view had, so a click always acts on the row now
                    // shown.
                    final String  id=map.get("id").toString();
                    View.OnClickListener  listener=new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The holder comes from the button's tag, which is set below before
                            // the listener is attached.
                            ViewHolder holder=(ViewHolder)v.getTag();
                            // The toggle direction is read from the shown label, not from the map.
                            // The map's isAttention takes the new state, so a redrawn or recycled
                            // row shows it too.
                            if(holder.concern_text.getText().toString().equals(res.getString(R.string.concerned)))//如果是已关注
                            {
                                removeAttentionUser(id);
                                setConnection(holder,false);
                                map.put("isAttention", false);
                            }else//如果不是关注
                            {
                                addAttentionUser(id);
                                setConnection(holder,true);
                                // Reads the map's value from before this click, since the put
                                // below overwrites it. The cast needs a Boolean, which every
                                // writer stores.
                                boolean isAttention=(Boolean)map.get("isAttention");
                                if(isAttention)
                                {
                                    // This icon text is set after setConnection(holder, true) has
                                    // already hidden concern_icon.
                                    holder.concern_icon.setText(res.getString(R.string.al_lianjie));//已关注，双方是好友，显示为好友标识
                                }
                                map.put("isAttention", true);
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
         * Sets both looks of the toggle. The label text set here is what the click listener
         * compares with R.string.concerned, so it decides which request the next click sends.
         */
        private void setConnection(ViewHolder holder,boolean followed)
        {
            // Followed: white text, concerned background, icon hidden. Not followed:
            // theme-coloured text, add icon shown, plain concern background.
            if(followed)
            {
                holder.concern_text.setText(res.getString(R.string.concerned));
                holder.concern_icon.setText(res.getString(R.string.al_dui));
                holder.concern_text.setTextColor(res.getColor(R.color.white));
                holder.concern_icon.setTextColor(res.getColor(R.color.white));
                AliIconUtil.initIcon(DiscoveryAttentionListActivity.this,holder.concern_icon);
                holder.concern_icon.setVisibility(View.GONE);
                holder.concern_btn.setBackgroundResource(R.drawable.concerned_shape_bg);
            }else{
                holder.concern_text.setText(res.getString(R.string.concern));
                holder.concern_icon.setText(res.getString(R.string.al_add));
                holder.concern_text.setTextColor(res.getColor(R.color.checked_radio_font_color));
                holder.concern_icon.setTextColor(res.getColor(R.color.checked_radio_font_color));
                AliIconUtil.initIcon(DiscoveryAttentionListActivity.this, holder.concern_icon);
                holder.concern_icon.setVisibility(View.VISIBLE);
                holder.concern_btn.setBackgroundResource(R.drawable.concern_shape_bg);
            }
        }
        /**
         * Holds one row's child views; the same holder is stored as the tag of both the row view
         * and its concern button.
         */
        public class ViewHolder
        {
            public RoundImageView head_icon;
            public TextView nickname;
            public TextView personalized_signature;
            public LinearLayout concern_btn;
            public TextView concern_icon;
            public TextView concern_text;
        }
    }
}
