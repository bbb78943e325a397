/*
 * Titled list-picker dialog with two styles, chosen by the constructor. The one taking
 * selectPosition keeps selectStyle true and uses SelectListAdapter, which marks the row at
 * selectPosition with a check image. The other sets selectStyle false and uses the plain
 * ListAdapter. Both adapters read the same list field. A row tap calls AlertListener.alert with
 * the row position, refreshes whichever adapter initView created, and dismisses. Cancel only
 * dismisses without calling the listener.
 */
package com.zalvavex.spinning.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.spinning.R;

import java.util.ArrayList;

public class ListViewAlertDialog extends Dialog implements
		android.view.View.OnClickListener {

	private Activity context;
	private ListView listview;
	private ArrayList<String> list;
	private TextView btn_cancel;
	private String title;
	/**
	 * Row index that shows the check image; defaults to 0 when the first constructor isn't used,
	 * but is only read in select style.
	 */
	private int selectPosition;
	private AlertListener listener;
	private SelectListAdapter adapterS;
	private ListAdapter adapter;
	/**
	 * Decides which adapter initView creates and which one the click handler refreshes; the other
	 * adapter field stays null.
	 */
	private boolean selectStyle = true;

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (listener != null) {
				listener.alert(position);
			}
			// Must match the branch in initView, since refreshing the adapter that was never
			// created would throw a NullPointerException.
			if (selectStyle) {
				adapterS.notifyDataSetChanged();
			} else {
				adapter.notifyDataSetChanged();
			}

			dismiss();
		}

	};

	public ListViewAlertDialog(Activity activity, AlertListener listener,
			String title, ArrayList<String> list, int selectPosition) {
		super(activity, R.style.MyDialog2);
		this.context = activity;
		this.listener = listener;
		this.title = title;
		this.list = list;
		this.selectPosition = selectPosition;
	}

	public ListViewAlertDialog(Activity activity, AlertListener listener,
			String title, ArrayList<String> list) {
		super(activity, R.style.MyDialog2);
		this.context = activity;
		this.listener = listener;
		this.title = title;
		this.list = list;
		// Switches to the plain adapter without check marks; selectPosition is left at 0 and
		// unused.
		selectStyle = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(
				R.layout.listview_alert_dialog_layout, null);
		setContentView(view);
		initView();
	}

	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(title);

		btn_cancel = (TextView) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);

		listview = (ListView) findViewById(R.id.listview);
		if (selectStyle) {
			adapterS = new SelectListAdapter();
			listview.setAdapter(adapterS);
		} else {
			adapter = new ListAdapter();
			listview.setAdapter(adapter);
		}
		listview.setOnItemClickListener(itemListener);
	}

	public interface AlertListener {
		public void alert(int position);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_cancel:
			dismiss();
			break;

		default:
			break;
		}

	}

	/**
	 * Adapter for select style: each row has a label and a check image that is visible only at
	 * selectPosition.
	 */
	private class SelectListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Requires a non-null list, since size() is called without a check.
			return list.size();
		}

		@Override
		public String getItem(int position) {
			String item = null;
			if (list != null) {
				item = list.get(position);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_listview_alert, parent, false);
				holder.check_img = (ImageView) convertView
						.findViewById(R.id.check_img);
				holder.lab = (TextView) convertView.findViewById(R.id.lab);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String item = getItem(position);
			// With selectPosition 2, only the third row shows the check. GONE is set explicitly
			// because recycled rows may still carry VISIBLE.
			if (selectPosition == position) {
				holder.check_img.setVisibility(View.VISIBLE);
			} else {
				holder.check_img.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(item)) {
				holder.lab.setText(item);

			}
			return convertView;
		}

		public class ViewHolder {
			public TextView lab;
			public ImageView check_img;
		}

	}

	/**
	 * Adapter for the plain style: rows use item_listview_alert2 and only the label is filled.
	 */
	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public String getItem(int position) {
			String item = null;
			if (list != null) {
				item = list.get(position);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_listview_alert2, parent, false);
				holder.lab = (TextView) convertView.findViewById(R.id.lab);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String item = getItem(position);
			if (!TextUtils.isEmpty(item)) {
				holder.lab.setText(item);
			}
			return convertView;
		}

		public class ViewHolder {
			public TextView lab;
			public ImageView check_img;
		}

	}
}
