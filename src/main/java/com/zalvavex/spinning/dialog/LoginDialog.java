/*
 * Shows the loading_dialog layout and tracks a showing flag that isShowing() returns. Unlike the
 * guarded version, show() always calls the base show, and dismiss() lets exceptions propagate. The
 * flag is updated only after the base call returns.
 */
package com.zalvavex.spinning.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zalvavex.spinning.R;

public class LoginDialog extends Dialog {
	private boolean isShowing = false;

	public LoginDialog(Context context) {
		super(context, R.style.MyDialog2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.loading_dialog, null);
		setContentView(view);
	}

	@Override
	public boolean isShowing() {
		return isShowing;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		isShowing = false;
	}

	@Override
	public void show() {
		super.show();
		isShowing = true;
	}
}
