/*
 * Single-choice list dialog. The constructor stores the title, the item strings, the preselected
 * index and a unit string. onCreate builds a ComListAdapter from these and scrolls the list to the
 * preselected index. Tapping a row reads that row's string back from the list's adapter, passes it
 * with its position to the SelectListener, and closes the dialog. The cancel button only
 * dismisses.
 */
package com.zalvavex.spinning.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.spinning.R;
import com.zalvavex.spinning.adapter.ComListAdapter;

import java.util.ArrayList;

public class ComSelectDialog extends Dialog implements View.OnClickListener,AdapterView.OnItemClickListener{

	private ListView unit_listview;
	private TextView btn_cancle;

	private ComListAdapter mUnitListAdapter;
	private SelectListener mSelectListener;
	/**
	 * The empty list is only a default; the constructor replaces it with the caller's list
	 * reference.
	 */
	private ArrayList<String> mItemList=new ArrayList<String>();
	private int mIndex=0;
	private String mTitle="";
	private String mUnit="";
	/**
	 * Kept so the adapter can be built with the activity as its context.
	 */
	private Activity mActivity;


	public ComSelectDialog(Activity activity ,String title,ArrayList<String> itemList,int index,String unit,SelectListener listener) {
		super(activity, R.style.MyDialog2);
		mActivity=activity;
		mSelectListener=listener;
		mItemList=itemList;
		mIndex=index;
		mTitle=title;
		mUnit=unit;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.com_select_dialog,null);
		view.setVisibility(View.VISIBLE);
		setContentView(view);
		TextView text_title=(TextView) findViewById(R.id.text_title);
		text_title.setText(mTitle);
		btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(this);
		unit_listview=(ListView) findViewById(R.id.unit_listview);
		initListView();
	}

	private void initListView() {
		mUnitListAdapter=new ComListAdapter(mActivity,mItemList,mIndex,mUnit);
		unit_listview.setAdapter(mUnitListAdapter);
		unit_listview.setOnItemClickListener(this);
		// Scrolls the list so row mIndex is visible, e.g. index 5 in a long list opens with row 5
		// on screen.
		unit_listview.setSelection(mIndex);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_cancle:
			dismiss();
			break;

		default:
			break;
		}
	}

	/**
	 * listview 点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Adapter adapter=parent.getAdapter();
		// The cast requires the adapter's items to be Strings.
		String name=(String) adapter.getItem(position);
		// A null listener is allowed here; the dialog still closes.
		if (mSelectListener!=null) {
			mSelectListener.unitName(name,position);
		}
		dismiss();
	}


	public interface SelectListener {
		public void unitName(String name,int position);
	}


}
