/*
 * Shows a two-button new-version prompt. Confirming calls the listener's alert and then closes the
 * dialog; cancelling just closes it.
 */
package com.zalvavex.spinning.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zalvavex.spinning.R;

/**
 * 新版本提示：更新 / 以后再说
 */
public class UpdateDialog extends Dialog implements View.OnClickListener {

	/**
	 * Must not be null, because the OK button calls it without a check.
	 */
	private AlertListener listener;

	public UpdateDialog(Context context, AlertListener listener) {
		super(context, R.style.MyDialog2);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.update_dialog, null);
		setContentView(view);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_ok:
			listener.alert();
			dismiss();
			break;
		case R.id.btn_cancel:
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Callback for the OK button; it runs before dismiss.
	 */
	public interface AlertListener {
		public void alert();
	}
}
