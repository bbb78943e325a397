/*
 * Backs a single-choice list of measurement values. Each row shows the value from the list and the
 * shared unit text. A check mark appears only on the row whose position equals the index given at
 * construction. Nothing here changes that index, so showing a different selection needs a new
 * adapter.
 */
package com.zalvavex.spinning.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.spinning.R;

import java.util.ArrayList;

/**
 * 身高、腰围、臀围、体重选择列表：每行是数值和单位，当前值那一行打勾
 */
public class ComListAdapter extends BaseAdapter {
	private Activity mActivity;
	private ArrayList<String> mList;
	/**
	 * Position of the checked row. A value outside 0 to size - 1 checks no row.
	 */
	private int mIndex;
	private String mUnit;

	/**
	 * Holds a row's views in the row's tag, so findViewById runs only once per inflated row.
	 */
	private class ViewHolder {
		public TextView name;
		public TextView unit;
		public ImageView flag_select;
	}

	public ComListAdapter(Activity activity, ArrayList<String> list, int index, String unit) {
		mActivity = activity;
		mList = list;
		mIndex = index;
		mUnit = unit;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public String getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mActivity.getLayoutInflater().inflate(
					R.layout.com_select_list_item, parent, false);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.unit = (TextView) convertView.findViewById(R.id.unit);
			holder.flag_select = (ImageView) convertView.findViewById(R.id.flag_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(getItem(position));
		holder.unit.setText(mUnit);
		// Set on every call because rows are reused. INVISIBLE keeps the icon's space, so checked
		// and unchecked rows lay out the same.
		holder.flag_select.setVisibility(position == mIndex ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
