/*
 * Shows the contact screen, with icon-font glyphs on the back label and the arrow, a back area
 * that closes the screen, and a row that opens the company website in a browser.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.spinning.R;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class ContactUsActivity extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contactus_activity);
		// The icons and the back click are set up before the website row's listener, and both
		// routes end in onClick.
		initAliIcon();
		RelativeLayout layout_guanwang = (RelativeLayout) findViewById(R.id.layout_guanwang);
		layout_guanwang.setOnClickListener(this);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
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
	 * AliIconUtil applies the icon font to the back label and the arrow; the clickable back target
	 * is the separate view left, not the label.
	 */
	private void initAliIcon() {
		TextView button_back = (TextView) findViewById(R.id.chat_back);
		View left = (View)findViewById(R.id.left);
		left.setOnClickListener(this);
		TextView guanwang_right_arrow = (TextView) findViewById(R.id.guanwang_right_arrow);
		AliIconUtil.initIcon(this,button_back);
		AliIconUtil.initIcon(this,guanwang_right_arrow);
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		// ACTION_VIEW on a web URI lets the system choose a browser; startActivity throws if no
		// app can handle it.
		case R.id.layout_guanwang:
			Uri uri = Uri.parse("http://www.company.example");  
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
			startActivity(intent);  
			break;
		default:
			break;
		}
		
	}
	
}
