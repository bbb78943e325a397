/*
 * Opens the url extra in a WebView with JavaScript enabled, and keeps the header title in step
 * with each page's own title. The back button closes the screen.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalvavex.spinning.R;

/**
 * 运动报告文章，extra: url；标题取网页标题
 */
public class WebActivity extends Activity implements View.OnClickListener {
	private TextView web_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webactivity);

		findViewById(R.id.web_back).setOnClickListener(this);
		web_title = (TextView) findViewById(R.id.web_title);

		WebView mWebView = (WebView) findViewById(R.id.mWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Called for each page that reports a title, so the header follows navigation.
				web_title.setText(title);
			}
		});
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.web_back:
			finish();
			break;
		default:
			break;
		}
	}
}
