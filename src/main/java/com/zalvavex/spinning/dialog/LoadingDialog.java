/*
 * Loading dialog that keeps its own showing flag. show() calls the base show only while the flag
 * is false, so repeated calls don't show it twice. dismiss() clears the flag only if the base
 * dismiss succeeds, and swallows any exception from it. isShowing() reports this flag rather than
 * the base class state. Touches outside the dialog don't close it, and an optional message
 * replaces the layout's title text.
 */
package com.zalvavex.spinning.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.spinning.R;

public class LoadingDialog extends Dialog {
	/**
	 * Returned by isShowing(), and set only by show() and dismiss().
	 */
	private boolean isShowing = false;
	private String content;
	
	public LoadingDialog(Context context) {
		super(context, R.style.MyDialog2);
	}

	public LoadingDialog(Context context, String content) {
		super(context, R.style.MyDialog2);
		this.content=content;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(false);
		View view = getLayoutInflater().inflate(R.layout.loading_dialog, null);
		TextView title=(TextView) view.findViewById(R.id.title);
		// Null or empty content keeps the text set in the loading_dialog layout.
		if (!TextUtils.isEmpty(content)) {
			title.setText(content);
		}
		setContentView(view);
	}

	@Override
	public boolean isShowing() {
		return isShowing;
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
			// Not reached if super.dismiss() throws, so the flag then stays true.
			isShowing = false;
		} catch (Exception e) {

		}
	}

	@Override
	public void show() {
		if (!isShowing) {
			super.show();
			isShowing = true;
		}
	}
}
