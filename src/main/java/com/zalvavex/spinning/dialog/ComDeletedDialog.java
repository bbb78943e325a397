/*
 * Confirm dialog for a delete action, showing a caller-given title and message. onCreate inflates
 * com_delect_member_dialog and then wires the OK and cancel buttons. OK calls the DelectListener's
 * deleted() before dismissing, while cancel just dismisses.
 */
package com.zalvavex.spinning.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.spinning.R;

public class ComDeletedDialog extends Dialog implements View.OnClickListener{

	private TextView btn_ok;
	private TextView btn_cancle;
	private DelectListener mDelectListener;
	private String mTitle,mContent;


	/**
	 * The listener is called without a null check, so callers must pass a non-null one.
	 */
	public ComDeletedDialog(Context context,String title,String content,DelectListener listener) {
		super(context, R.style.MyDialog2);
		mDelectListener=listener;
		mTitle=title;
		mContent=content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(
				R.layout.com_delect_member_dialog, null);
		setContentView(view);
		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			mDelectListener.deleted();
			dismiss();
			break;
		case R.id.btn_cancle:
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Called from onCreate after setContentView, so the ids resolve in the inflated layout.
	 */
	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		TextView text_content = (TextView) findViewById(R.id.text_content);
		tv_title.setText(mTitle);
		text_content.setText(mContent);
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(this);
	}

	public interface DelectListener {
		public void deleted();
	}

}
