/*
 * Shows workout totals (time, distance, calories) and links to the report, history, rank, likes,
 * fans and own-posts screens. The totals arrive by a "MYDATA" broadcast carrying a MyBean under
 * "DATA", and the receiver is registered only while the view exists. reshView lets a caller set
 * the praise and follower counts directly.
 */
package com.zalvavex.spinning.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvavex.spinning.R;
import com.zalvavex.spinning.activity.DiscoverMySelfActivity;
import com.zalvavex.spinning.activity.DiscoveryNotiFansListActivity;
import com.zalvavex.spinning.activity.DiscoveryNotiLikesListActivity;
import com.zalvavex.spinning.activity.MyHealthyActivity;
import com.zalvavex.spinning.activity.MyRankActivity;
import com.zalvavex.spinning.activity.MyReportSport;
import com.zalvavex.spinning.bean.MyBean;
import com.zalvavex.spinning.db.PreferenceUtil;

public class MyOneFragment extends Fragment implements View.OnClickListener {
	private MyDataReceiver mMyDataReceiver;
	private TextView my_one_time, my_one_distance, my_one_kcal,newPraiseCountView,newFollowerCountView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.myonefragment, null);
		my_one_time = (TextView) view.findViewById(R.id.my_one_time);
		my_one_distance = (TextView) view.findViewById(R.id.my_one_distance);
		my_one_kcal = (TextView) view.findViewById(R.id.my_one_kcal);
		newPraiseCountView= (TextView) view.findViewById(R.id.newPraiseCount);
		newFollowerCountView= (TextView) view.findViewById(R.id.newFollowerCount);
		LinearLayout fragmnet_one_report = (LinearLayout) view.findViewById(R.id.fragmnet_one_report);
		LinearLayout fragmnet_one_history = (LinearLayout) view.findViewById(R.id.fragmnet_one_history);
		LinearLayout fragmnet_one_rank = (LinearLayout) view.findViewById(R.id.fragmnet_one_rank);
		LinearLayout fragmnet_one_fans = (LinearLayout) view.findViewById(R.id.fragmnet_one_fans);
		LinearLayout fragmnet_praiseLinear = (LinearLayout) view.findViewById(R.id.praiseLinear);
		LinearLayout fragmnet_one_dy = (LinearLayout) view.findViewById(R.id.fragmnet_one_dy);

		fragmnet_one_report.setOnClickListener(this);
		fragmnet_one_history.setOnClickListener(this);
		fragmnet_one_rank.setOnClickListener(this);
		fragmnet_one_fans.setOnClickListener(this);
		fragmnet_praiseLinear.setOnClickListener(this);
		fragmnet_one_dy.setOnClickListener(this);
		// Registration happens only when an activity is attached. onDestroyView checks the
		// receiver for null, so it unregisters only what was registered here.
		if (getActivity() != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("MYDATA");
			mMyDataReceiver = new MyDataReceiver();
			getActivity().registerReceiver(mMyDataReceiver, filter);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mMyDataReceiver != null) {// 与onCreateView中的注册配对
			getActivity().unregisterReceiver(mMyDataReceiver);
			mMyDataReceiver = null;
		}
	}
	/**
	 * Writes into views found in onCreateView, so it must be called only after the view is
	 * created.
	 */
	public void reshView(int newPraiseCount, int newFollowerCount) {
		newPraiseCountView.setText(String.valueOf(newPraiseCount));
		newFollowerCountView.setText(String.valueOf(newFollowerCount));
	}
	@Override
	public void onClick(View v) {
		if (getActivity() == null) return;
		Intent intent = null;
		switch (v.getId()) {
		case R.id.fragmnet_one_report:
			intent = new Intent(getActivity(), MyReportSport.class);
			getActivity().startActivity(intent);
			break;
		case R.id.fragmnet_one_history:
			intent = new Intent(getActivity(), MyHealthyActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.fragmnet_one_rank:
			intent = new Intent(getActivity(), MyRankActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.praiseLinear:
			intent = new Intent(getActivity(), DiscoveryNotiLikesListActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.fragmnet_one_fans:
			intent = new Intent(getActivity(), DiscoveryNotiFansListActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.fragmnet_one_dy:
			// The own-posts screen opens only when a user id is stored under "id". It receives
			// that id and "fromMine" set to true. With no stored id, the tap does nothing.
			String userid = PreferenceUtil.getString(getActivity(), "id", "");
			if (!TextUtils.isEmpty(userid)) {
				intent = new Intent(getActivity(), DiscoverMySelfActivity.class);
				intent.putExtra("id", userid);
				intent.putExtra("fromMine", true);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	private class MyDataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Guards on the action even though the filter only admits "MYDATA".
			if (intent.getAction().equals("MYDATA")) {
				MyBean myBean = (MyBean) intent.getSerializableExtra("DATA");
				my_one_time.setText(myBean.getTime());
				// Distance is parsed as an integer string and divided by 1000 as a float, so
				// "2500" shows "2.5". A null distance shows an empty string.
				my_one_distance.setText(myBean.getDistance() == null ? "" : Integer.parseInt(myBean.getDistance())/1000f + "");
				my_one_kcal.setText(myBean.getCalorie());
			}
		}
	}

}
