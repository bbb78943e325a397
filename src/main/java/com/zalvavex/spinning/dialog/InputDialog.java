/*
 * Dialog that collects one line of text. It shows a title, a content label, an input capped at a
 * caller-given length and a label holding that cap. onCreate inflates input_dialog, then initView
 * sets the text and filter and wires the buttons. OK passes the current input text to the
 * MyInputDialog listener and dismisses, while cancel only dismisses.
 */
package com.zalvavex.spinning.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvavex.spinning.R;

public class InputDialog extends Dialog implements View.OnClickListener {
	/** 左标题 */
	private TextView tv_title;
	/** 右确定按钮 */
	private TextView btn_ok;
	private TextView btn_cancle;

	private EditText edit_text_input;

	private TextView tv_count;

	private String title;

	private String content;
	
	private MyInputDialog inputListener;

	/**
	 * Maximum number of characters the input accepts; also the number shown in tv_count.
	 */
	private int lenght;

	private Resources resources;

	public InputDialog(Context context, String title,String content,
			MyInputDialog inputListener, int lenght) {
		super(context, R.style.MyDialog2);
		this.title = title;
		this.inputListener = inputListener;
		this.lenght=lenght;
		this.content=content;
		resources = context.getResources();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.input_dialog, null);
		setContentView(view);
		initView();
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(title);

		edit_text_input=(EditText) findViewById(R.id.edit_text_input);
		// setFilters replaces any filters declared in the layout. With lenght 20, typing or
		// pasting stops at 20 characters.
		edit_text_input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(lenght) });
		
		tv_count=(TextView) findViewById(R.id.tv_count);
		// Set once here to the cap, e.g. "20"; nothing in this class changes it while the user
		// types.
		tv_count.setText(String.valueOf(lenght));

		TextView content=(TextView) findViewById(R.id.content);
		content.setText(this.content);
		
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		
		btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// The listener must be non-null. The text is passed as typed and may be empty.
			inputListener.setText(edit_text_input.getText().toString());
			dismiss();
			break;
		case R.id.btn_cancle:
			dismiss();
			break;
		default:
			break;
		}

	}

	public interface MyInputDialog {
		public void setText(String text);
	}

}
