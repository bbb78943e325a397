/*
 * Shows the user's body data (age, height, waistline, hipline, weight) and highlights the male or
 * female icon. It fills these from the same "MYDATA" broadcast and MyBean extra that MyOneFragment
 * reads, registering its receiver only while its view exists.
 */
package com.zalvavex.spinning.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.spinning.R;
import com.zalvavex.spinning.bean.MyBean;

public class MyTwoFragment extends Fragment {

	private MyDataReceiver mMyDataReceiver;
	private TextView my_two_age, my_two_height, my_two_yw, my_two_tw,
			my_two_weight;
	private ImageView my_info_woman,my_info_man;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mytwofragment, null);
		my_two_age = (TextView) view.findViewById(R.id.my_two_age);
		my_two_height = (TextView) view.findViewById(R.id.my_two_height);
		my_two_yw = (TextView) view.findViewById(R.id.my_two_yw);
		my_two_tw = (TextView) view.findViewById(R.id.my_two_tw);
		my_two_weight = (TextView) view.findViewById(R.id.my_two_weight);
		my_info_woman= (ImageView) view.findViewById(R.id.my_info_woman);
		my_info_man= (ImageView) view.findViewById(R.id.my_info_man);

		// Registered only when an activity is attached, so onDestroyView unregisters only a
		// receiver created here.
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

	private class MyDataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("MYDATA")) {
				MyBean myBean = (MyBean) intent.getSerializableExtra("DATA");
				my_two_age.setText(myBean.getAge());
				my_two_height.setText(myBean.getHeight());
				my_two_yw.setText(myBean.getWaistline());
				my_two_tw.setText(myBean.getHipline());
				my_two_weight.setText(myBean.getWeight());
				String sex= myBean.getSex();
				// The male icon is selected only when the sex text contains the localized
				// R.string.man value. A null sex, or any other value, selects the female icon.
				if(sex!=null && sex.contains(getResources().getString(R.string.man))){
					my_info_woman.setImageResource(R.drawable.my_info_gander_unselect);
					my_info_man.setImageResource(R.drawable.my_info_gander_select);	
				}else{
					my_info_woman.setImageResource(R.drawable.my_info_gander_select);
					my_info_man.setImageResource(R.drawable.my_info_gander_unselect);
				}
			}
		}
	}

}
