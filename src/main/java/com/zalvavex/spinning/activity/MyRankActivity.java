/*
 * Shows a paged ranking list from the server together with the current user's own rank summary.
 * onCreate binds the views, adds a footer row that asks for the next page when tapped, and then
 * requests page 1 through getData. Each successful listRank response appends its rows to
 * valueAray, which the inner adapter renders. The same response builds a MyRankTopBean that
 * ReshView shows in the header and in a pinned row. The shared page counter is raised before a
 * "load more" request and lowered again on failure or a server error, so the next tap asks for the
 * same page.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.bean.MyRankListBean;
import com.zalvavex.spinning.bean.MyRankTopBean;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.LoadingDialog;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyRankActivity extends Activity implements View.OnClickListener {
	/**
	 * Log tag shared by the activity, its request callbacks and the adapter.
	 */
	private String TAG = "MyRankActivity";

	private TextView rank_distance;// 英里
	private TextView rank_caloric;// 卡路里
	private TextView rank_rank;// 排名
	private ImageView rank_image;// 排名图标
	private LinearLayout rank_item_bg;
	private ImageView rank_item_photo;// 头像
	private TextView rank_item_name;// 昵称
	private TextView rank_item_distance;// 英里
	private TextView rank_item_col;// 卡路里
	private TextView rank_item_num;// 排名序号
	private ImageView rank_item_state; // 排名状态

	/**
	 * Summary of the current user from the latest successful response; it is replaced on every
	 * page load.
	 */
	private MyRankTopBean myRankTopBean;

	/**
	 * Rows gathered across all loaded pages. Each successful page appends here and nothing clears
	 * the list, so later pages follow page 1 in load order.
	 */
	private ArrayList<MyRankListBean> valueAray = new ArrayList<MyRankListBean>();
	/**
	 * Page number sent with the next request. It starts at 1, addMember raises it before fetching,
	 * and a failed or rejected request lowers it again.
	 */
	private int page = 1;
	/**
	 * Footer row that triggers "load more". It stays invisible until the first page has arrived.
	 */
	private View fotter;
	private MyAdapter myAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_rank);
		rank_distance = (TextView) findViewById(R.id.rank_distance);
		rank_caloric = (TextView) findViewById(R.id.rank_caloric);
		rank_rank = (TextView) findViewById(R.id.rank_rank);
		rank_image = (ImageView) findViewById(R.id.rank_image);

		TextView rank_name = (TextView) findViewById(R.id.rank_name);
		ImageView rank_photo = (ImageView) findViewById(R.id.rank_photo);

		// 头像布局
		rank_item_bg = (LinearLayout) findViewById(R.id.rank_item_bg);
		// 头像
		rank_item_photo = (ImageView) findViewById(R.id.rank_item_photo);
		// 昵称
		rank_item_name = (TextView) findViewById(R.id.rank_item_name);
		//英里
		rank_item_distance = (TextView) findViewById(R.id.rank_item_distance);
		//千卡
		rank_item_col = (TextView) findViewById(R.id.rank_item_col);
		//排名序号
		rank_item_num = (TextView) findViewById(R.id.rank_item_num);
		//排名状态
		rank_item_state = (ImageView) findViewById(R.id.rank_item_state);

		
		// Inflated with no parent; the ListView supplies its layout params when it is added as a
		// footer.
		fotter = LayoutInflater.from(this).inflate(
				R.layout.my_rank_item_image, null);
		RelativeLayout my_rank_item_image_re = (RelativeLayout) fotter
				.findViewById(R.id.my_rank_item_image_re);
		fotter.setVisibility(View.INVISIBLE);
		my_rank_item_image_re.setOnClickListener(this);

		ListView rank_list = (ListView) findViewById(R.id.rank_list);
		myAdapter = new MyAdapter(this);
		// 4.4 以前 addFooterView 须在 setAdapter 之前
		rank_list.addFooterView(fotter);
		rank_list.setAdapter(myAdapter);

		// Name and avatar URL from preferences fill the header before any network data arrives.
		// Empty values leave the layout defaults in place.
		String userName = PreferenceUtil.getString(this, "username", "");
		String userImage = PreferenceUtil.getString(this, "useriamge", "");

		if (!TextUtils.isEmpty(userName)) {
			rank_name.setText(userName);
		}
		if (!TextUtils.isEmpty(userImage)) {
			ImageLoader.getInstance().displayImage(userImage, rank_photo,
					HKApplication.options(R.drawable.user_default_photo));
		}
		
		initFont();

		// First request; page is still 1 here.
		getData();

		// 开启云推送服务
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // 保证 onPause 的执行
	}

	/**
	 * 设置字体
	 */
	public void initFont() {
		// The back arrow is an icon-font glyph set up by AliIconUtil, and tapping its "left"
		// container closes the activity.
		TextView rank_back = (TextView) findViewById(R.id.rank_back);
		AliIconUtil.initIcon(this, rank_back);
		
		View left = findViewById(R.id.left);
		left.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Handles two click sources: the back area and the footer container that loads the next
		// page.
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.my_rank_item_image_re:
			addMember();
			break;

		default:
			break;
		}
	}

	/**
	 * Moves to the next page and then fetches it. New rows are appended to valueAray rather than
	 * replacing it, so the list grows.
	 */
	public void addMember() {
		this.page = this.page + 1;
		getData();
	}

	/**
	 * 获取排名列表（当前页）
	 */
	private void getData() {
		// With no stored token, no request is sent and no dialog appears.
		final String msgToken = PreferenceUtil.getString(this, "key_token", "");
		if (!TextUtils.isEmpty(msgToken)) {
			// The dialog covers the whole request; onFinish dismisses it after either success or
			// failure.
			final LoadingDialog ld = new LoadingDialog(this);
			ld.show();
			RequestParams params = new RequestParams();
			params.put("platType", "A");
			params.put("platDesc", android.os.Build.MODEL);
			String requestId = HKApplication.application.getAppId();
			params.put("requestId", requestId);
			params.put("method", "listRank");
			params.put("msgToken", msgToken);
			// Server-side page index; a request from addMember sends the already incremented
			// value.
			params.put("page", page);

			HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					ToastUtil.getShortToast(MyRankActivity.this, R.string.getno);
					// Rolls back the increment so a retry asks for the same page. For example,
					// tapping on page 1 sets 2, and a failure returns it to 1.
					page--;
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					Log.i(TAG, "PersionInfoActivty/onSuccess"
							+ response.toString());
					// Android's optString reads a JSON null as the text "null", so both an empty
					// string and "null" count as no error.
					String error = response.optString("error");
					if (TextUtils.isEmpty(error) || error.equals("null")) {
						JSONObject result = response.optJSONObject("result");
						JSONArray appUserInfoResults = result
								.optJSONArray("appUserInfoResults");
						// The list and the header change only when the array is present. If it is
						// absent, nothing is updated and page is not rolled back.
						if (appUserInfoResults != null) {
							for (int i = 0; i < appUserInfoResults.length(); i++) {
								JSONObject item = (JSONObject) appUserInfoResults
										.opt(i);
								MyRankListBean myRankBean = new MyRankListBean();
								myRankBean.setUserImg(item.optString("userImg"));
								myRankBean.setNickName(item
										.optString("nickName"));
								myRankBean.setCalorie(item.optString("calorie"));
								myRankBean
										.setDistance(item.optString("distance"));
								myRankBean
										.setUserRank(item.optString("userRank"));
								myRankBean.setLastUserRank(item.optString("lastUserRank"));
								// Rows are kept in response order; the adapter numbers them by
								// their position in the list, not by userRank.
								valueAray.add(myRankBean);
							}
							
							JSONObject mainUserinfoResult = result
									.optJSONObject("mainUserinfoResult");
							
							// A new summary is built for every page, so the header always reflects
							// the most recent response.
							myRankTopBean = new MyRankTopBean();
							myRankTopBean.setUserImg(mainUserinfoResult
									.optString("userImg"));
							myRankTopBean.setNickName(mainUserinfoResult
									.optString("nickName"));
							myRankTopBean.setCalorie(mainUserinfoResult
									.optString("calorie"));
							myRankTopBean.setDistance(mainUserinfoResult
									.optString("distance"));
							myRankTopBean.setUserRank(mainUserinfoResult
									.optString("userRank"));
							myRankTopBean.setLastUserRank(mainUserinfoResult.optString("lastUserRank"));
							ReshView(myRankTopBean);
							
							// The footer is shown and the list refreshed only after the new rows
							// have been appended.
							fotter.setVisibility(View.VISIBLE);
							myAdapter.notifyDataSetChanged();
						}

					} else {
						ToastUtil.getShortToast(MyRankActivity.this, error);
						page--;
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// Dismisses only if the dialog is still showing.
					if (ld.isShowing()) {
						ld.dismiss();
					}
				}

				// Overrides the handler's URI hook only to log where the request went.
				@Override
				public void setRequestURI(URI requestURI) {
					// 不记录查询参数（含 msgToken）
					Log.i(TAG, "PersionInfoActivty/setRequestURI"
							+ requestURI.getHost() + requestURI.getPath());
				}

			});
		}
	}

	/**
	 * Fills the header and the pinned own-rank row from the summary. The distance is divided by
	 * 1000 for the header, so "2500" shows as "2.5". An empty distance leaves the previous text. A
	 * value that is not numeric makes Float.parseFloat throw NumberFormatException.
	 */
	private void ReshView(MyRankTopBean myRankTopBean) {
		String distance = myRankTopBean.getDistance();
		if (!TextUtils.isEmpty(distance)) {
			float parseFloat = Float.parseFloat(distance);
			parseFloat = parseFloat / 1000;
			rank_distance.setText(String.valueOf(parseFloat));
		}
		rank_caloric.setText(myRankTopBean.getCalorie());
		rank_rank.setText(myRankTopBean.getUserRank());
		// -1 marks a rank that is missing or sent as "null".
		int oldRank = -1;// 上次
		int newRank = -1; // 本次
		Log.i(TAG, "ReshView:" +myRankTopBean.getLastUserRank());
		if (!TextUtils.isEmpty(myRankTopBean.getLastUserRank()) && !myRankTopBean.getLastUserRank().equals("null")) {
			oldRank = Integer.parseInt(myRankTopBean.getLastUserRank());
		}
		if (!TextUtils.isEmpty(myRankTopBean.getUserRank()) && !myRankTopBean.getUserRank().equals("null")) {
			newRank = Integer.parseInt(myRankTopBean.getUserRank());
		}
		// A larger rank number is a worse position. For example, last 3 and now 5 shows the down
		// arrow. Equal or both-missing ranks show the up arrow in the header.
		if(oldRank < newRank){
			rank_image.setImageResource(R.drawable.rank_down);
		}else{
			rank_image.setImageResource(R.drawable.rank_up);
		}
		//显示头部
		if(valueAray.size() >= newRank){
			rank_item_bg.setVisibility(View.GONE);
		}else{
			rank_item_bg.setVisibility(View.VISIBLE);
		}
		ImageLoader.getInstance().displayImage(myRankTopBean.getUserImg(), rank_item_photo, HKApplication.options(R.drawable.user_default_photo));
		rank_item_name.setText(myRankTopBean.getNickName());
		// The pinned row shows the raw distance string, unlike the header, which divides it by
		// 1000.
		rank_item_distance.setText(myRankTopBean.getDistance());
		rank_item_col.setText(myRankTopBean.getCalorie());
		if (!TextUtils.isEmpty(myRankTopBean.getLastUserRank()) && !myRankTopBean.getLastUserRank().equals("null")) {
			oldRank = Integer.parseInt(myRankTopBean.getLastUserRank());
		}
		if (!TextUtils.isEmpty(myRankTopBean.getUserRank()) && !myRankTopBean.getUserRank().equals("null")) {
			newRank = Integer.parseInt(myRankTopBean.getUserRank());
		}
		// Unlike the header arrow, an unchanged rank clears the icon here.
		if(oldRank < newRank){
			rank_item_state.setImageResource(R.drawable.rank_down);
		}else if(oldRank > newRank){
			rank_item_state.setImageResource(R.drawable.rank_up);
		}else{
			rank_item_state.setImageDrawable(null);
		}
		rank_item_num.setText(myRankTopBean.getUserRank());
	}

	/**
	 * Renders valueAray as list rows. The footer is added by the ListView itself and is not
	 * counted here.
	 */
	class MyAdapter extends BaseAdapter {

		private Context context;
		private Resources resources;

		public MyAdapter(Context context) {
			this.context = context;
			resources = context.getResources();
		}

		@Override
		public int getCount() {
			return valueAray.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the MyRankListBean at that position.
			return valueAray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, since rows carry no numeric id of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Reuses a recycled row only when it carries a ViewHolder tag. Otherwise it inflates
			// my_rank_item and caches its child views in a new holder.
			if (convertView != null && convertView.getTag() instanceof ViewHolder) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(this.context).inflate(
						R.layout.my_rank_item, null);

				viewHolder.rank_item_bg = (LinearLayout) convertView
						.findViewById(R.id.rank_item_bg);
				viewHolder.rank_item_photo = (ImageView) convertView
						.findViewById(R.id.rank_item_photo);
				viewHolder.rank_item_photo_state = (ImageView) convertView
						.findViewById(R.id.rank_item_photo_state);
				viewHolder.rank_item_name = (TextView) convertView
						.findViewById(R.id.rank_item_name);
				viewHolder.rank_item_distance = (TextView) convertView
						.findViewById(R.id.rank_item_distance);
				viewHolder.rank_item_col = (TextView) convertView
						.findViewById(R.id.rank_item_col);
				viewHolder.rank_item_num = (TextView) convertView
						.findViewById(R.id.rank_item_num);
				viewHolder.rank_item_state = (ImageView) convertView
						.findViewById(R.id.rank_item_state);
				convertView.setTag(viewHolder);
			}

			// Alternates backgrounds: even positions (1st, 3rd, …) use rank_item_text_select and
			// odd ones use rank_item.
			if (position % 2 == 0) {
				viewHolder.rank_item_bg.setBackgroundColor(resources
						.getColor(R.color.rank_item_text_select));
			} else {
				viewHolder.rank_item_bg.setBackgroundColor(resources
						.getColor(R.color.rank_item));
			}

			// Shows a medal on the first three positions. Other positions must clear it, because a
			// recycled row may still show a medal.
			switch (position) {
			case 0:
				viewHolder.rank_item_photo_state
						.setImageResource(R.drawable.rank_onr);
				break;
			case 1:
				viewHolder.rank_item_photo_state
						.setImageResource(R.drawable.rank_two);
				break;
			case 2:
				viewHolder.rank_item_photo_state
						.setImageResource(R.drawable.rank_three);
				break;
			default:
				viewHolder.rank_item_photo_state.setImageDrawable(null);
				break;
			}
			
			int oldRank = -1;// 上次
			int newRank = -1; // 本次
			
			// The displayed number is position + 1, not the userRank sent by the server.
			viewHolder.rank_item_num.setText(String.valueOf(position + 1));
			ImageLoader.getInstance().displayImage(valueAray.get(position).getUserImg(), viewHolder.rank_item_photo, HKApplication.options(R.drawable.user_default_photo));
			viewHolder.rank_item_name.setText(valueAray.get(position).getNickName());
			viewHolder.rank_item_distance.setText(valueAray.get(position).getDistance());
			viewHolder.rank_item_col.setText(valueAray.get(position).getCalorie());
			if (!TextUtils.isEmpty(valueAray.get(position).getLastUserRank()) && !valueAray.get(position).getLastUserRank().equals("null")) {
				oldRank = Integer.parseInt(valueAray.get(position).getLastUserRank());
			}
			if (!TextUtils.isEmpty(valueAray.get(position).getUserRank()) && !valueAray.get(position).getUserRank().equals("null")) {
				newRank = Integer.parseInt(valueAray.get(position).getUserRank());
			}
			Log.i(TAG, "i="+position+",oldRank="+oldRank+",newRank="+newRank);
			// Same comparison as the pinned row: down for a worse rank, up for a better one, and
			// no icon when unchanged.
			if(oldRank < newRank){
				viewHolder.rank_item_state.setImageResource(R.drawable.rank_down);
			}else if(oldRank > newRank){
				viewHolder.rank_item_state.setImageResource(R.drawable.rank_up);
			}else{
				viewHolder.rank_item_state.setImageDrawable(null);
			}
			
			return convertView;
		}

		/**
		 * Holds a row's child views so a recycled row skips repeated findViewById lookups.
		 */
		class ViewHolder {
			LinearLayout rank_item_bg;
			ImageView rank_item_photo;
			ImageView rank_item_photo_state;
			TextView rank_item_name;
			TextView rank_item_distance;
			TextView rank_item_col;
			TextView rank_item_num;
			ImageView rank_item_state;
		}

		class ImageHolder {
			ImageView rank_item_more;
			RelativeLayout my_rank_item_image_re;
		}
	}
}
