/*
 * Asks for confirmation before logging out. onCreate inflates logout_dialog and wires both
 * buttons. OK calls the LogoutListener's logout() and then dismisses, while cancel only dismisses.
 */
package com.zalvavex.spinning.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.spinning.R;

public class LogoutDialog extends Dialog implements View.OnClickListener{

	private TextView btn_ok;
	private TextView btn_cancle;

	private LogoutListener mLogoutListener;

	public LogoutDialog(Activity activity ,LogoutListener logoutListener) {
		super(activity, R.style.MyDialog2);
		mLogoutListener=logoutListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.logout_dialog, null);
		setContentView(view);
		initView();
	}

	private void initView() {
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_ok:
			// Called without a null check, so the constructor must receive a non-null listener;
			// the dialog closes only after logout() returns.
			mLogoutListener.logout();
			dismiss();
			break;
		case R.id.btn_cancle:
			dismiss();
			break;

		default:
			break;
		}
	}


	public interface LogoutListener {
		public void logout();
	}

}
