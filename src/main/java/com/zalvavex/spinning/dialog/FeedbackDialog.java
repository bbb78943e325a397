/*
 * Shows a message with an image that acts as the close control: tapping the view with id tv_title
 * dismisses the dialog. Both constructors store the message and the application context. onCreate
 * inflates the layout, and then initView fills in the text and attaches the click handler.
 */
package com.zalvavex.spinning.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.spinning.R;

public class FeedbackDialog extends Dialog implements
		android.view.View.OnClickListener {

	private String content;
	private ImageView tv_title;
	private Context mContext;
	/**
	 * Stores the same state as the two-argument constructor.
	 */
	public FeedbackDialog(Activity activity, String content, int position) {
		super(activity, R.style.MyDialog2);
		this.content = content;
		mContext = activity.getApplicationContext();
	}

	public FeedbackDialog(Activity activity,
			String content) {
		super(activity, R.style.MyDialog2);
		this.content = content;
		mContext = activity.getApplicationContext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(
				R.layout.alert_feekback_dialog_layout, null);
		setContentView(view);
		initView();
	}

	private void initView() {
		TextView content_lab = (TextView) findViewById(R.id.content_lab);
		content_lab.setText(content);

		// tv_title is an ImageView here, and clicking it is the only way this class dismisses the
		// dialog.
		tv_title = (ImageView) findViewById(R.id.tv_title);
		tv_title.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_title:
				dismiss();
				break;

			default:
				break;
		}

	}

}
