/*
 * Adapts a list of HashMap rows into numbered text rows for a ListView. getView inflates
 * item_guestbook_listview only when no recycled view is given, and caches its two TextViews in a
 * ViewHolder stored as the view's tag. For each row it writes the 1-based position plus the row's
 * "content" value, and styles the chat_back view through AliIconUtil.
 */
package com.zalvavex.spinning.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvavex.spinning.R;
import com.zalvavex.spinning.unit.AliIconUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedBackListAdapter extends BaseAdapter {
	private Context mContext;

	/**
	 * Stores the caller's list reference, so changes made to it later show up once the list view
	 * refreshes.
	 */
	private ArrayList<HashMap> list;

	private class ViewHolder {
		public TextView content;

		public TextView chat_back;
	}

	public FeedBackListAdapter(Context context, ArrayList<HashMap> list) {
		super();
		mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public HashMap getItem(int position) {
		HashMap hashMap = null;
		if (list != null)
			hashMap = list.get(position);
		return hashMap;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// findViewById runs only for newly inflated rows; recycled rows reuse the holder saved in
		// their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_guestbook_listview, parent, false);
			holder.content = (TextView) convertView
					.findViewById(R.id.content);
			holder.chat_back = (TextView) convertView.findViewById(R.id.chat_back);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap item = getItem(position);

		if (item != null) {

			// Row text is position+1, a dot, then the "content" value: position 0 with content
			// "hi" gives "1.hi", and a missing key gives "1.null" through String.valueOf.
			holder.content.setText(new StringBuilder().append(position + 1).append(".")
					.append(String.valueOf(item.get("content"))).toString());

			AliIconUtil.initIcon(mContext,holder.chat_back);



		}

		return convertView;
	}

}
