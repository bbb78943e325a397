/*
 * Hosts three discovery pages in a swipeable pager tied to a radio-button tab bar, opens the
 * notification and publish screens from header buttons, and shows a badge with the count of new
 * notifications. The pager and the radio group drive each other: selecting a page checks its
 * button, and checking a button jumps the pager to that page. my() asks the server for new
 * comment, follower and praise counts, caches the result under "my" and shows their sum in
 * msg_num, falling back to the cache when the request fails. A broadcast on UPDATE_ACTION either
 * refreshes only the collection page, or rebuilds all three page fragments, flags every slot and
 * notifies the adapter so that instantiateItem swaps the new fragments in.
 */
package com.zalvavex.spinning.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.activity.DiscoveryNotificationActivity;
import com.zalvavex.spinning.activity.DiscoveryPublishActivity;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.ACache;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.StringUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.zalvavex.spinning.view.TouchViewPager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class MenuDiscoveryFragment extends Fragment implements View.OnClickListener{	
	private final String TAG="MenuDiscoveryFragment";
	/**
	 * One flag per pager slot. The update receiver sets all of them, and instantiateItem clears
	 * each one after replacing that slot's fragment, so a slot is swapped at most once per
	 * rebuild.
	 */
	private boolean[] fragmentsUpdateFlag = new boolean[3];
	private MyFragmentPagerAdapter fragmentPagerAdapter;
	private ArrayList<Fragment> fragmentList;
	private TouchViewPager discovery_container;	
	private RadioGroup menu_radiogroup;
	private RadioButton discovery_hot_btn,discovery_concern_btn,discovery_collection_btn;
	String msgToken;
	private LinearLayout share_btn;
	private Resources res;
	private TextView msg_num;
	private float density ;
	boolean outTime;
	private ACache acache;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		// The receiver is registered only while an activity is attached, and onDestroyView
		// unregisters it, so broadcasts are handled only while this view exists.
		if(getActivity()!=null){
			acache=ACache.get(getActivity());	
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(UPDATE_ACTION);
			getActivity().registerReceiver(updateReceiver, intentFilter);
		}
		View view = inflater.inflate(R.layout.fragment_discovery_main, container, false);		
		res = getResources();
		// initView looks up children of the inflated layout, so it must run after inflation.
		initView(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(getActivity()!=null)getActivity().unregisterReceiver(updateReceiver);
	}
	/**
	 * 初始化界面
	 */
	private void initView(View view) {
		/** 显示left视图层 */
		RelativeLayout left_btn = (RelativeLayout)view.findViewById(R.id.left_btn);			
		msg_num=(TextView) view.findViewById(R.id.msg_num);	
		left_btn.setOnClickListener(this);
		/** 发布 */
		share_btn = (LinearLayout)view.findViewById(R.id.share_btn);
		discovery_container = (TouchViewPager)view.findViewById(R.id.discovery_container);
		menu_radiogroup = (RadioGroup)view.findViewById(R.id.menu_radiogroup);
		discovery_hot_btn = (RadioButton)view.findViewById(R.id.discovery_hot_btn);
		discovery_concern_btn = (RadioButton)view.findViewById(R.id.discovery_concern_btn);
		discovery_collection_btn = (RadioButton)view.findViewById(R.id.discovery_collection_btn);

		/**初始化Fragment*/
		initFragment();

		/** 监听事件 */
		share_btn.setOnClickListener(this);
	}
	/***
	 * 初始化Fragment
	 */	
	private void initFragment() {
		if(getActivity() != null){			
			// Each page fragment is handed the publish button view, and the list order
			// (recommendation, concern, collection) fixes pager positions 0, 1 and 2, which the
			// tab listeners and the update receiver rely on.
			Fragment fragment1 = new DiscoveryRecommendationFragment(share_btn);
			Fragment fragment2 = new DiscoveryConcernFragment(share_btn);
			Fragment fragment3 = new DiscoveryCollectionFragment(share_btn);

			fragmentList = new ArrayList<Fragment>();
			fragmentList.add(fragment1);
			fragmentList.add(fragment2);
			fragmentList.add(fragment3);

			// The adapter uses the activity's fragment manager, so the page fragments are added to
			// the activity and not nested under this fragment.
			fragmentPagerAdapter  = new MyFragmentPagerAdapter(getActivity().getSupportFragmentManager());		
			// With three pages and a limit of 3, every page stays within range of any current
			// page, so all three remain created while swiping.
			discovery_container.setOffscreenPageLimit(3);
			discovery_container.setAdapter(fragmentPagerAdapter);

			MyOnPageChangeListener myOnPageChangeListener = new MyOnPageChangeListener();
			discovery_container.setOnPageChangeListener(myOnPageChangeListener);
			
			MainTabOnChangListener mainTabOnChangListener = new MainTabOnChangListener();
			menu_radiogroup.setOnCheckedChangeListener(mainTabOnChangListener);		
			// Loads the notification badge once the pager is set up.
			my();      
		}
	}

	@Override
	public void onClick(View v) {
		if (getActivity() == null) return;
		switch (v.getId()) {
		case R.id.left_btn:	
			Intent intent_message=new Intent(getActivity(),DiscoveryNotificationActivity.class);
			// Request code 0 makes onActivityResult reload the badge when the notification screen
			// returns.
			startActivityForResult(intent_message, 0);
			break;			
		case R.id.share_btn:
			Intent intent = new Intent(getActivity(),DiscoveryPublishActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}		
	}

	//从通知界面返回后刷新消息数
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 is handled, and the result code is ignored, so the badge reloads
		// however the notification screen was closed.
		switch (requestCode) {		
		case 0:
			my();
			break;
		}
	}
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		private FragmentManager fm;
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
			this.fm = fm;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the fragment already held by the fragment manager under this
			// slot's tag, or creates one through getItem. Its tag is kept so that a replacement
			// stays findable under the same tag. For example, after a rebuild flags[1] is true, so
			// the old fragment at position 1 is removed, fragmentList.get(1) is added under the
			// old tag and flags[1] is reset to false.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			String fragmentTag = fragment.getTag();
			if (fragmentsUpdateFlag[position % fragmentsUpdateFlag.length]) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fragment);
				fragment = fragmentList.get(position % fragmentList.size());
				ft.add(container.getId(), fragment, fragmentTag);
				ft.attach(fragment);
				ft.commit();
				fragmentsUpdateFlag[position % fragmentsUpdateFlag.length] = false;
			}
			return fragment;
		}

		/**
		 * Left empty, so a page that leaves the pager's range is never detached from the fragment
		 * manager.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			
		}

		// Every page counts as changed, so notifyDataSetChanged instantiates them again and
		// instantiateItem puts in the new fragments that fragmentsUpdateFlag marks.
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

	}
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
		}
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		@Override
		public void onPageSelected(int position) {
			// Keeps the tab bar in step with swipes. Checking a button also fires
			// MainTabOnChangListener, which asks for the page that is already shown.
			switch (position) {
			case 0:
				discovery_hot_btn.setChecked(true);				
				break;			
			case 1:
				discovery_concern_btn.setChecked(true);
				break;
			case 2:
				discovery_collection_btn.setChecked(true);
				break;
			default:
				break;
			}
		}
	}
	private class MainTabOnChangListener implements RadioGroup.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkId) {
			switch (checkId) {
			case R.id.discovery_hot_btn:
				// Passing false switches pages without the scroll animation.
				discovery_container.setCurrentItem(0, false);
				break;
			case R.id.discovery_concern_btn:
				discovery_container.setCurrentItem(1, false);
				break;
			case R.id.discovery_collection_btn:
				discovery_container.setCurrentItem(2, false);
				break;
			default:
				break;
			}			
		}
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Reloads the badge each time this fragment becomes visible. my() returns early if no
		// activity is attached yet.
		if(isVisibleToUser)my();
	}
	/**
	 * Sends a GET request for page 1 of the "my" method, with the app id, the platform and the
	 * token stored under "key_token" (an empty string if none is stored). Each callback resets
	 * outTime to false.
	 */
	private void my() {
		if(getActivity() == null) return;
		RequestParams parmas = new RequestParams();
		String requestId = HKApplication.application.getAppId();
		msgToken=PreferenceUtil.getString(getActivity(), "key_token", "");
		parmas.put("requestId", requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("platType", "Android");
		parmas.put("method", "my");
		parmas.put("page", 1);
		outTime=true;
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "my/setRequestURI", requestURI.toString());
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				outTime=false;
				if (getActivity() != null) {
					ToastUtil.showToast(getActivity(), R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
				}
				int newCommentCount=0;
				int newFollowerCount=0;
				int newPraiseCount=0;
				Log.i(TAG,"onFailurevv=");
				// On failure the last result cached by onSuccess is used instead. If nothing is
				// cached, the badge is left as it was. A field that is not numeric counts as 0:
				// cached counts "2", "x" and "1" give 2 + 0 + 1 = 3, so the badge is shown with
				// "3".
				JSONObject jsonobject=acache.getAsJSONObject("my");				
				if(jsonobject!=null){
					if(StringUtil.isNumeric(jsonobject.optString("newCommentCount"))){
						newCommentCount=Integer.parseInt(jsonobject.optString("newCommentCount"));
					}
					if(StringUtil.isNumeric(jsonobject.optString("newFollowerCount"))){
						newFollowerCount=Integer.parseInt(jsonobject.optString("newFollowerCount"));
					}
					if(StringUtil.isNumeric(jsonobject.optString("newPraiseCount"))){
						newPraiseCount=Integer.parseInt(jsonobject.optString("newPraiseCount"));
					}
					int count=newCommentCount+newFollowerCount+newPraiseCount;

					if(count>0){
						msg_num.setVisibility(View.VISIBLE);
					}else{
						msg_num.setVisibility(View.GONE);
					}
					msg_num.setText(String.valueOf(count));
				}
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {	
				outTime=false;
				int newCommentCount=0;
				int newFollowerCount=0;
				int newPraiseCount=0;
				Log.i(TAG,"onSuccess=");
				JSONObject result = response.optJSONObject("result");
				String error=response.optString("error");
				// An error string containing "500" is only logged, and both the cache and the
				// badge stay unchanged. An empty or missing error goes on to read the result.
				if (!TextUtils.isEmpty(error)&&error.contains("500")) {
					LogUtil.i(TAG, "my/setRequestURI", error);
				}else{
					if(result!=null){
						// The result is cached before parsing, so a later failure can show these
						// counts.
						acache.put("my", result);
						if(StringUtil.isNumeric(result.optString("newCommentCount"))){
							newCommentCount=Integer.parseInt(result.optString("newCommentCount"));
						}
						if(StringUtil.isNumeric(result.optString("newFollowerCount"))){
							newFollowerCount=Integer.parseInt(result.optString("newFollowerCount"));
						}
						if(StringUtil.isNumeric(result.optString("newPraiseCount"))){
							newPraiseCount=Integer.parseInt(result.optString("newPraiseCount"));
						}
						Log.i(TAG,"newCommentCount="+newCommentCount+",newFollowerCount="+newFollowerCount+",newPraiseCount="+newPraiseCount);
						int count=newCommentCount+newFollowerCount+newPraiseCount;
						// When the sum is 0 the badge is hidden and its old text is kept.
						if(count>0){
							msg_num.setVisibility(View.VISIBLE);
							msg_num.setText(String.valueOf(count));
						}else{
							msg_num.setVisibility(View.GONE);
						}
					}
				}	
			}
			@Override
			public void onFinish() {
				super.onFinish();
			}
		});

	}

	/**
	 * Action of the broadcast that the update receiver listens for. It is registered in
	 * onCreateView.
	 */
	public static final String UPDATE_ACTION = "com.zalvavex.spinning.UPDATE_ACTION.MenuDiscoveryFragment";
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// With "refreshCollect" true, only the collection page reloads. With false or absent,
			// all three pages are replaced by new instances.
			boolean refreshCollect = intent.getBooleanExtra("refreshCollect", false);
			if (refreshCollect) {
				// Index 2 holds a DiscoveryCollectionFragment because both initFragment and the
				// rebuild below add it third.
				DiscoveryCollectionFragment fragment3 = (DiscoveryCollectionFragment) fragmentList.get(2);
				fragment3.onRefresh();
			} else {
				Fragment fragment1 = new DiscoveryRecommendationFragment(share_btn);
				Fragment fragment2 = new DiscoveryConcernFragment(share_btn);
				Fragment fragment3 = new DiscoveryCollectionFragment(share_btn);
				if (fragmentList != null) {
					fragmentList.clear();
				} else {
					fragmentList = new ArrayList<Fragment>();
				}
				fragmentList.add(fragment1);
				fragmentList.add(fragment2);
				fragmentList.add(fragment3);
				// Every flag is set before notifying, so that re-instantiation replaces the
				// fragment in every slot and not only in some.
				for (int i = 0; i < fragmentsUpdateFlag.length; i++) {
					fragmentsUpdateFlag[i] = true;
				}
				// Because getItemPosition reports each page as gone, this re-runs instantiateItem
				// for every slot, which installs the new fragments.
				fragmentPagerAdapter.notifyDataSetChanged();
			}
		}
	};
}
