/*
 * Shows the url extra in a WebView with JavaScript enabled, under a fixed title taken from the
 * title extra. The left button closes the screen.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalvavex.spinning.R;

/**
 * 网页（用户协议、官网、轮播图链接），extra: url, title
 */
public class WebViewActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		findViewById(R.id.left_btn).setOnClickListener(this);
		TextView title_label = (TextView) findViewById(R.id.title_label);
		// The title stays as passed in; page titles never replace it.
		title_label.setText(getIntent().getStringExtra("title"));

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// 链接在本页打开
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		default:
			break;
		}
	}
}
