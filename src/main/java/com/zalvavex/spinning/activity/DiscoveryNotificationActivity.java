/*
 * Shows the message-center menu with entries for likes, comments, followers and system notices,
 * and tapping the likes, comments or followers entry opens its list screen. The likes, comments
 * and followers entries get a count badge taken from the cached JSON object stored under my. That
 * cache is read once, from initView during onCreate, so the badges do not change while this screen
 * stays open.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.spinning.R;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.unit.ACache;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.zalvavex.spinning.unit.StringUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import org.json.JSONObject;

/**
 * [消息中心]页面
 * 
 */

public class DiscoveryNotificationActivity extends Activity implements View.OnClickListener {
	
	private final String TAG = "DiscoveryNotificationActivity";
	private ACache acache;

	private TextView comments_num_lab;
	private TextView likes_num_lab;
	private TextView fans_num_lab;
	private TextView sys_num_lab;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Gives initData access to the my object cached on disk.
		acache = ACache.get(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_discovery_notification_center);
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
	
	/**
	 * 加载views
	 */
	private void initView() {
		
		TextView left_btn = (TextView) findViewById(R.id.left_btn);
		AliIconUtil.initIcon(this, left_btn);
		left_btn.setOnClickListener(this);
		
		// Each entry row is clickable, and its arrow icon is set up by AliIconUtil; the count
		// label next to it acts as a badge.
		RelativeLayout likes_left_arrow_layout = (RelativeLayout) findViewById(R.id.likes_left_arrow_layout);
		likes_left_arrow_layout.setOnClickListener(this);
		TextView likes_left_arrow = (TextView) findViewById(R.id.likes_left_arrow);
		AliIconUtil.initIcon(this, likes_left_arrow);
		likes_num_lab  = (TextView) findViewById(R.id.likes_num_lab);
		
		RelativeLayout comments_left_arrow_layout = (RelativeLayout) findViewById(R.id.comments_left_arrow_layout);
		comments_left_arrow_layout.setOnClickListener(this);
		TextView comments_left_arrow = (TextView) findViewById(R.id.comments_left_arrow);
		AliIconUtil.initIcon(this, comments_left_arrow);
		comments_num_lab = (TextView) findViewById(R.id.comments_num_lab);
		
		
		RelativeLayout fans_left_arrow_layout = (RelativeLayout) findViewById(R.id.fans_left_arrow_layout);
		fans_left_arrow_layout.setOnClickListener(this);
		TextView fans_left_arrow = (TextView) findViewById(R.id.fans_left_arrow);
		AliIconUtil.initIcon(this, fans_left_arrow);
		fans_num_lab = (TextView) findViewById(R.id.fans_num_lab);
		
		
		RelativeLayout sys_noti_left_arrow_layout = (RelativeLayout) findViewById(R.id.sys_noti_left_arrow_layout);
		sys_noti_left_arrow_layout.setOnClickListener(this);
		TextView sys_left_arrow = (TextView) findViewById(R.id.sys_left_arrow);
		AliIconUtil.initIcon(this, sys_left_arrow);
		sys_num_lab = (TextView) findViewById(R.id.sys_num_lab);
		
		// Runs after all labels are found, since initData writes to them.
		initData();
	}

	private void initData() {
		// When nothing is cached under my, every badge stays as the layout defined it.
		JSONObject jsonObject = acache.getAsJSONObject("my");
		if (jsonObject!=null) {
			
			// isNumeric guards parseInt: a newCommentCount of "4" shows a badge of 4, while "0",
			// an empty string or a missing key leaves the badge untouched.
			if(StringUtil.isNumeric(jsonObject.optString("newCommentCount"))){
				int newCommentCount = Integer.parseInt(jsonObject.optString("newCommentCount"));
				if(newCommentCount>0){
					comments_num_lab.setVisibility(View.VISIBLE);
					comments_num_lab.setText(String.valueOf(newCommentCount));
				}
			}
			
			if(StringUtil.isNumeric(jsonObject.optString("newFollowerCount"))){
				int newFollowerCount = Integer.parseInt(jsonObject.optString("newFollowerCount"));
				if(newFollowerCount>0){
					fans_num_lab.setVisibility(View.VISIBLE);
					fans_num_lab.setText(String.valueOf(newFollowerCount));
				}
			}
			
			if(StringUtil.isNumeric(jsonObject.optString("newPraiseCount"))){
				int newPraiseCount = Integer.parseInt(jsonObject.optString("newPraiseCount"));
				if(newPraiseCount>0){
					likes_num_lab.setVisibility(View.VISIBLE);
					likes_num_lab.setText(String.valueOf(newPraiseCount));
				}
			}
			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
			
		case R.id.likes_left_arrow_layout:
			Intent intent  = new Intent (DiscoveryNotificationActivity.this, DiscoveryNotiLikesListActivity.class);
			// The likes and followers screens get GVariable.msgToken as an extra; the comments
			// screen gets none.
			intent.putExtra("msgToken", GVariable.msgToken);
			startActivity(intent );
			
			// The badge is hidden as soon as the list opens and the cache is not read again, so
			// coming back to this screen does not bring the old count back.
			if(likes_num_lab.getVisibility()==View.VISIBLE){
				likes_num_lab.setVisibility(View.GONE);
			}
			break;
		case R.id.comments_left_arrow_layout:
			Intent intent_c  = new Intent (DiscoveryNotificationActivity.this, DiscoveryNotiCommentListActivity.class);
			startActivity(intent_c);
			
			if(comments_num_lab.getVisibility()==View.VISIBLE){
				comments_num_lab.setVisibility(View.GONE);
			}
			break;
		case R.id.fans_left_arrow_layout:
			Intent intent_f  = new Intent (DiscoveryNotificationActivity.this, DiscoveryNotiFansListActivity.class);
			intent_f.putExtra("msgToken", GVariable.msgToken);
			startActivity(intent_f );
			
			if(fans_num_lab.getVisibility()==View.VISIBLE){
				fans_num_lab.setVisibility(View.GONE);
			}
			break;
		}
	}
	
}
