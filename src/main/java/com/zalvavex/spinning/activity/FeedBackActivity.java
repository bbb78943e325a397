/*
 * Loads the signed-in user's own feedback entries with method myguestbook and shows them in a
 * list, opening a FeedbackDialog with an entry's content when it is tapped. onCreate sets up the
 * back button, list and adapter before calling queryFeedBack, since the parsing step refreshes
 * that adapter. queryFeedBack stops with a toast when no token is stored; otherwise it shows a
 * loading dialog and sends a GET. Success parses listGuestBook and caches it under myguestbook,
 * failure falls back to that cache, and both go through analysisData, which rebuilds the shared
 * list in reverse order.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.adapter.FeedBackListAdapter;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.FeedbackDialog;
import com.zalvavex.spinning.dialog.LoadingDialog;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.ACache;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * 意见反馈
 */
public class FeedBackActivity extends  Activity implements View.OnClickListener {
     
    
    protected static final String TAG = "FeedBackActivity";

	private Resources res;
	
	private ACache acache; 
    
    /**
     * The adapter is built over this same list, so analysisData clears and refills it in place and
     * then notifies the adapter.
     */
    private ArrayList<HashMap> questionDataList = new ArrayList<HashMap>();
    
    private ListView question_listview;
    
    /**
     * Set to true when the request starts and to false when it succeeds or fails.
     */
    private Boolean outTime;
    
    private FeedBackListAdapter mFeedBackListAdapter;
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Must come before setContentView, which is when Android stops accepting window features.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.feed_back_activity);
    	PushAgent.getInstance(this).onAppStart();
    	
    	res = getResources();

    	initAliIcon();


		acache = ACache.get(this);
		question_listview = (ListView) findViewById(R.id.question_listview);
		//问答listview
		question_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// analysisData stores content with optString, so for every row it builds this
				// value is a string and never null.
				FeedbackDialog dialog = new FeedbackDialog(FeedBackActivity.this,
						questionDataList.get(position).get("content").toString());
		      
				dialog.show();

			}
		});
		
		// The adapter must exist before the request starts, because analysisData calls
		// notifyDataSetChanged on it.
		initQuestionListView();
		//问答请求数据
		queryFeedBack();
		
    }
    
   
    	
    @Override
    public void onResume()
    {
    	
        super.onResume();
        MobclickAgent.onResume(this);// 统计时长
    }
    
    public void onPause()
    {

        super.onPause();
        MobclickAgent.onPause(this);

    }
    
    

  	@Override
  	protected void onDestroy() {
  		super.onDestroy();
  	}


      
  	/**
  	 * 阿里图标
  	 */
  	private void initAliIcon() {
		TextView button_back = (TextView) findViewById(R.id.chat_back);
		View left =  findViewById(R.id.left);
		left.setOnClickListener(this);
		AliIconUtil.initIcon(this,button_back);
		
	}
	 /**
     * 问答界面
     */
    private void initQuestionListView(){
    	mFeedBackListAdapter = new FeedBackListAdapter(this,questionDataList);
    	question_listview.setAdapter(mFeedBackListAdapter);
    }
    
  	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.left:    //点击返回 
			

		    	
			
			finish();
			break;
		}
	}
	
	
	
	/**
	 * 问答数据加载
	 */
	private void queryFeedBack(){
		// A missing token yields the "" default, which counts as not logged in: a toast is shown
		// and no request or loading dialog follows.
		String msgToken = PreferenceUtil.getString(this,"key_token", "");
		if(TextUtils.isEmpty(msgToken)){//还没有登陆
			ToastUtil.getShortToast(this, res.getString(R.string.please_login_in_mine));
			return;
		}
		RequestParams params = new RequestParams();
        // 获取手机的IMEI
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        params.put("deviceId", tm.getDeviceId());
        params.put("platType", "A");
        params.put("platDesc", Build.MODEL);// 获取手机型号
        String requestId = HKApplication.application.getAppId();
        params.put("requestId", requestId);
        params.put("method", "myguestbook");
        params.put("msgToken", msgToken);
        
        // Shown before the request is sent and dismissed in onFinish.
        final LoadingDialog ladingDialog = new LoadingDialog(this);
		ladingDialog.show();
		outTime = true;
        HttpUtil.get(Urls.address, params,  new JsonHttpResponseHandler(){
            @Override
            public void setRequestURI(URI uri) {
                // 只记录路径，查询参数里带有msgToken
                Log.i(TAG, "queryFeedBack/setRequestURI"+uri.getPath());
            }
            
            // 成功获取到数据后，解析JSON数据存入HashMap
            @Override
            public void onSuccess(int statusCode, Header[] headers,  JSONObject response) {
                outTime = false;
                Log.i(TAG, "queryFeedBack/onSuccess"+response.toString());
                JSONObject result = response.optJSONObject("result");
                String error = response.optString("error");
                if(result == null){
                	ToastUtil.getShortToast(FeedBackActivity.this, error);
                }else{
	                // optJSONArray gives null when listGuestBook is missing; analysisData then
	                // leaves the list as it was.
	                JSONArray jsonArr = result.optJSONArray("listGuestBook");
	                analysisData(jsonArr);
	                acache.put("myguestbook", jsonArr);  
                }
            }

            // 失败，调用
            @Override
            public void onFailure(int statusCode, Header[] headers,Throwable throwable,org.json.JSONObject errorResponse) {
                outTime = false;
                if(FeedBackActivity.this != null){
                	 ToastUtil.getShortToast(FeedBackActivity.this, res.getString(R.string.fail_getfeedback));
                }
                // Falls back to the last array cached by a successful load; a missing or empty
                // cache leaves the list unchanged.
                final JSONArray jsonArr = acache.getAsJSONArray("myguestbook");
				if (jsonArr!=null && jsonArr.length() > 0) {
					analysisData(jsonArr);
	            }
            }
            @Override
            public void onFinish() {
                super.onFinish();
                // 加载结束,
                if(ladingDialog.isShowing()) {
                    ladingDialog.dismiss();
                }
            }
        });
    
	}
	
	/**
	 * analysisData:解析数据
	 * @param jsonArr
	 */
    private void analysisData( JSONArray jsonArr){
    	if(jsonArr!=null){
			 // Cleared before refilling so a second load replaces the rows instead of adding to
			 // them.
			 questionDataList.clear();
            int jsonArrLength = jsonArr.length();
            for(int i=0;i<jsonArrLength;i++){
            	 JSONObject jsonObject = (JSONObject) jsonArr.opt(i);
            	 HashMap<String, Object> map = new HashMap<String, Object>();
            	 
            	 map.put("replay",  jsonObject.optString("replay"));
            	 map.put("content",  jsonObject.optString("content"));
            	 map.put("date",  jsonObject.optString("date"));
            	 map.put("userImg", jsonObject.optString("userImg"));
	            
	             questionDataList.add(map);
	          
            }
            
            // The server order is reversed, so a response of a, b, c is shown as c, b, a, and
            // setSelection(0) then scrolls to c, the last item received.
            Collections.reverse(questionDataList);//反转集合顺序
            mFeedBackListAdapter.notifyDataSetChanged();
            question_listview.setSelection(0);
	  }
		
	}
    
}
