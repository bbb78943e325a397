/*
 * Shows a confirm dialog with a message, a caller-chosen OK label and a cancel button. The first
 * constructor takes a listener that gets back the stored position, and the second a listener with
 * no arguments. onCreate inflates the layout before initView looks up the views. OK calls
 * whichever listener was set and then dismisses, while cancel only dismisses.
 */
package com.zalvavex.spinning.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.spinning.R;

public class AlertDialog extends Dialog implements
		android.view.View.OnClickListener {

	private String content;

	private String okStr;

	/**
	 * Set only by the first constructor; with the second it stays 0 and is never read, since
	 * listener is null there.
	 */
	private int position;

	private AlertListener listener;

	private AlertListener2 listener2;

	private TextView btn_ok;

	private TextView btn_cancel;

	public AlertDialog(Context activity, AlertListener listener, String content,
			String okStr, int position) {
		super(activity, R.style.MyDialog2);
		this.listener = listener;
		this.content = content;
		this.position = position;
		this.okStr = okStr;
	}

	public AlertDialog(Activity activity, AlertListener2 listener2,
			String content, String okStr) {
		super(activity, R.style.MyDialog2);
		this.listener2 = listener2;
		this.content = content;
		this.okStr = okStr;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(
				R.layout.alert_dialog_layout, null);
		setContentView(view);
		// Must run after setContentView, or findViewById would find no views.
		initView();
	}

	private void initView() {
		TextView content_lab = (TextView) findViewById(R.id.content_lab);
		content_lab.setText(content);

		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setText(okStr);
		btn_ok.setOnClickListener(this);

		btn_cancel = (TextView) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
	}

	public interface AlertListener {
		public void alert(int position);
	}

	public interface AlertListener2 {
		public void alert();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_cancel:
			dismiss();
			break;

		case R.id.btn_ok:
			// Only one listener is non-null for a given instance, since each constructor sets just
			// one of them.
			if (listener != null) {
				listener.alert(position);
			}
			if (listener2 != null) {
				listener2.alert();
			}
			dismiss();
			break;

		default:
			break;
		}

	}

}
