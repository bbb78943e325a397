/*
 * Shows the comments other users left for the current user as a paged list that the user can pull
 * to refresh, extend at the bottom, open and delete. listComment sends a request for the current
 * page to the server. Its response handler passes the comments array to analysisData, which turns
 * each comment into a HashMap in the shared list, and ListAdapter draws that list. onRefresh and
 * onLoad only change page before calling listComment again. deleteComment posts a delete and then
 * calls onRefresh, so the list reloads from the first page.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.dialog.ListViewAlertDialog;
import com.zalvavex.spinning.dialog.LoadingDialog;
import com.zalvavex.spinning.listView.RefreshLayout;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.ACache;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.zalvavex.spinning.view.RoundImageView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryNotiCommentListActivity extends Activity implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener,RefreshLayout.OnLoadListener {

	private final String TAG = "DiscoveryNotiCommentListActivity";
	private Resources res;
	private RefreshLayout swipeRefreshLayout;
	private ListView listview;
	private ListAdapter listAdapter;
	private ImageLoader imgLoader = ImageLoader.getInstance();
	private TextView no_lab;
	/**
	 * Rows built by analysisData, one HashMap per comment, and read by the adapter and both item
	 * listeners. A position in the ListView is therefore an index into this list.
	 */
	private ArrayList<HashMap> list = new  ArrayList<HashMap>();
	private int density;
	String msgToken;
	/**
	 * One-based page number sent with every listComment request. onLoad raises it, a failed
	 * request lowers it again, and onRefresh sets it back to 1.
	 */
	private int page = 1 ;
	private ACache acache;
	boolean outTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		density = (int)res.getDisplayMetrics().density;
		acache = ACache.get(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_discovery_noti_comments_list);
		PushAgent.getInstance(this).onAppStart();
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ImageLoader.getInstance returns the app-wide loader, so this clears images cached for
		// every screen, not only this one.
		imgLoader.clearMemoryCache();
		imgLoader.clearDiskCache();
	}

	private void initView() {
		no_lab = (TextView) findViewById(R.id.no_lab);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(res.getString(R.string.comment));
		TextView left_btn = (TextView) findViewById(R.id.left_btn);
		AliIconUtil.initIcon(this, left_btn);
		left_btn.setOnClickListener(this);

		swipeRefreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeColors(res.getColor(R.color.themeColor));
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setOnLoadListener(this);

		listview=(ListView) findViewById(R.id.listview);

		listAdapter = new ListAdapter();
		listview.setAdapter(listAdapter);
		// The two true flags pause image loading while the list is dragged and while it flings,
		// and resume it when scrolling stops.
		PauseOnScrollListener mPauseOnScrollListener = new PauseOnScrollListener(imgLoader, true, true);
		listview.setOnScrollListener(mPauseOnScrollListener);
		AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap map = list.get(position);
				// contentId is stored with optString, which gives "" rather than null for a
				// missing key, so this test passes for every parsed row.
				if (map.get("contentId")!=null){
					String contentId = map.get("contentId").toString();
					Intent intent = new Intent(DiscoveryNotiCommentListActivity.this,DiscoveryDynamicInfoActivity.class);
					intent.putExtra("id",contentId);
					startActivity(intent);
				}
			}
		};
		listview.setOnItemClickListener(itemListener);

		AdapterView.OnItemLongClickListener itemLongListener = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view,
										   int position, long id) {
				try {
					// id is stored with opt and can be null. toString then throws, the catch below
					// swallows it, and no dialog opens for that row.
					final String idDel = list.get(position).get("id").toString();
					ArrayList<String> optionsList = new ArrayList<String>();
					optionsList.add(res.getString(R.string.delete));
					ListViewAlertDialog.AlertListener deleteAlertListener = new ListViewAlertDialog.AlertListener() {
						@Override
						public void alert(int i) {
							// The index is ignored because the dialog offers a single option,
							// delete.
							deleteComment(idDel);
						}
					};
					ListViewAlertDialog alertDialog = new ListViewAlertDialog(DiscoveryNotiCommentListActivity.this,
							deleteAlertListener, res.getString(R.string.options), optionsList);
					alertDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning true consumes the long press, so the item click listener does not also
				// open the comment.
				return true;
			}
		};
		listview.setOnItemLongClickListener(itemLongListener);

		listComment();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_btn:
				finish();
				break;
			default:
				break;
		}
	}


	private void listComment(){
		RequestParams parmas = new RequestParams();
		String requestId = HKApplication.application.getAppId();
		String model = Build.MODEL;
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		parmas.put("deviceId", imei);
		parmas.put("platType", "A");
		parmas.put("platDesc", model);

		msgToken = GVariable.msgToken;

		parmas.put("requestId", requestId);
		parmas.put("msgToken", msgToken);
		// RequestParams keys are unique, so this second platType replaces "A" and the request
		// carries "Android".
		parmas.put("platType", "Android");
		parmas.put("method","listComment");
		parmas.put("page", page);
		// Only the first page shows the top spinner. listComment first runs from initView inside
		// onCreate, before any layout pass, and measure gives the layout a size so the indicator
		// can appear.
		if(1 == page){
			swipeRefreshLayout.measure(0, 0);
			swipeRefreshLayout.setRefreshing(true);
		}
		outTime = true;
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG,"listComment/setRequestURI",requestURI.toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
								  JSONObject errorResponse) {
				outTime = false;
				// Steps back from a page that failed to load. For example, if loading page 3
				// fails, page returns to 2 and the next onLoad asks for 3 again. Page 1 is never
				// lowered.
				if (page > 1) page--;
				ToastUtil.getShortToast(DiscoveryNotiCommentListActivity.this, R.string.getno);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				outTime = false;
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				// Only an error text that contains "500" is shown in the label. Any other error
				// text falls through to the result parsing below.
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG,"listComment/setRequestURI",error);
					no_lab.setVisibility(View.VISIBLE);
					no_lab.setText(error);
				} else {
					if (result!=null){
						JSONArray jsonArr = result.optJSONArray("comments");
						if (jsonArr != null) {
							analysisData(jsonArr);
							// The label is hidden only when the first page has comments. A later
							// page never changes it.
							if( 1 == page ){
								no_lab.setVisibility(View.GONE);
							}
						}

						// An empty first page shows the no-comments message. An empty later page
						// leaves the rows already loaded.
						if( 1 == page && (jsonArr == null || jsonArr.length()==0)){
							no_lab.setVisibility(View.VISIBLE);
							no_lab.setText(res.getString(R.string.no_comments_yet));
						}
					}
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Both indicators are reset after success and after failure. Any exception from
				// them is swallowed.
				if (swipeRefreshLayout.isShown()) {
					try{
						swipeRefreshLayout.setRefreshing(false);
						swipeRefreshLayout.setLoading(false);
					}catch (Exception e){}
				}
			}
		});
	}

	/**
	 * Deletes the comment with the given server id, holding a loading dialog while the request
	 * runs. On success the whole list reloads rather than removing only one row.
	 */
	private void deleteComment(String id){
		final LoadingDialog dialog = new LoadingDialog(this,res.getString(R.string.xlistview_header_hint_loading));
		dialog.show();

		RequestParams parmas = new RequestParams();
		String requestId = HKApplication.application.getAppId();
		String model = Build.MODEL;
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		parmas.put("deviceId", imei);
		parmas.put("platType", "A");
		parmas.put("platDesc", model);

		msgToken = GVariable.msgToken;

		parmas.put("requestId", requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("platType", "Android");
		parmas.put("method","deleteComment");
		parmas.put("id", id);
		outTime = true;
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG,"deleteComment/setRequestURI",requestURI.toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
								  JSONObject errorResponse) {
				outTime = false;
				ToastUtil.getShortToast(DiscoveryNotiCommentListActivity.this, R.string.getno);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				outTime = false;
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG,"deleteComment/setRequestURI",error);
					no_lab.setVisibility(View.VISIBLE);
					no_lab.setText(error);
				} else {
					// Reloads from page 1, so the deleted row disappears and paging restarts.
					onRefresh();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after both success and failure, so the dialog closes either way.
				if (dialog.isShowing()) {
					dialog.cancel();
				}
			}
		});
	}

	/**
	 * Appends one map per comment to list, after clearing list when page is 1, then redraws the
	 * adapter. Rows for later pages go after the existing ones, so requests must come back in page
	 * order.
	 */
	private void analysisData(JSONArray jsonArray){
		int jsonArrayLen = jsonArray.length() ;
		if( page == 1 ){
			list.clear();
		}

		for(int i = 0 ; i < jsonArrayLen ; i++){
			HashMap<String, Object> map= new HashMap<String, Object>();
			JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
			JSONArray contentPictures = jsonObject.optJSONArray("contentPictures");
			// Only the first picture of the commented content is kept, and the key is absent when
			// there is none. getView relies on that absence to clear the picture.
			if (contentPictures!=null && contentPictures.length()>0){
				map.put("imgPath", ((JSONObject)contentPictures.opt(0)).optString("imgPath"));
			}
			// optString stores "" for a missing key, so these entries are never null. The null
			// tests in getView always pass for them.
			map.put("contentId", jsonObject.optString("contentId"));
			map.put("msgToken", jsonObject.optString("msgToken"));
			map.put("createDate", jsonObject.optString("createDate"));
			map.put("nickName", jsonObject.optString("nickName"));
			map.put("userId", jsonObject.optString("userId"));
			map.put("userImg", jsonObject.optString("userImg"));
			map.put("txt", jsonObject.optString("txt"));
			// opt keeps the raw JSON value, which may be a number or null. The long-click handler
			// turns it into a string.
			map.put("id", jsonObject.opt("id"));

			list.add(map);
		}
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		// Clearing and notifying before the request empties the screen at once instead of showing
		// old rows until the reply arrives.
		if(list.size()>0){
			list.clear();
		}
		listAdapter.notifyDataSetChanged();
		page = 1 ;
		listComment();
	}
	
	@Override
	public void onLoad() {
		// Asks for the next page. analysisData appends the new rows because page is no longer 1.
		page ++ ;
		listComment();
	}

	private class ListAdapter extends BaseAdapter {

		public ListAdapter() {
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public HashMap getItem(int position) {
			HashMap map = null;
			if (list != null) {
				map = list.get(position);
			}
			return map;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are recycled. A new row inflates its layout and caches its child views in a
			// ViewHolder tag, and a reused row reads them back from that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(DiscoveryNotiCommentListActivity.this)
						.inflate(R.layout.item_discovery_noti_commentslist, parent,false);
				holder.head_icon = (RoundImageView)convertView.findViewById(R.id.head_icon);
				holder.nickname = (TextView)convertView.findViewById(R.id.nickname);
				holder.time = (TextView)convertView.findViewById(R.id.time);
				holder.comment_lab= (TextView)convertView.findViewById(R.id.comment_lab);
				holder.picture_image= (ImageView)convertView.findViewById(R.id.picture_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final HashMap map = getItem(position);
			if (map!=null){
				// userImg is always a string here. An empty value makes the loader show the
				// default photo set in options.
				if (map.get("userImg")!=null){
					String userImg = map.get("userImg").toString();
					imgLoader.displayImage(userImg,holder.head_icon,options);
					if (map.get("msgToken")!=null){
						String msgToken = map.get("msgToken").toString();
						View.OnClickListener listener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(DiscoveryNotiCommentListActivity.this, DiscoveryPersonalActivity.class);
								intent.putExtra("id",map.get("userId").toString());
								startActivity(intent);
							}
						};
						holder.head_icon.setOnClickListener(listener);
					}
				}

				if (map.get("imgPath")!=null){
					String imgPath = map.get("imgPath").toString();
					imgLoader.displayImage(imgPath,holder.picture_image);
				} else {
					// A recycled row may still show, or be loading, another comment's picture.
					imgLoader.cancelDisplayTask(holder.picture_image);
					holder.picture_image.setImageDrawable(null);
				}

				if (map.get("nickName")!=null){
					String nickName = map.get("nickName").toString();
					holder.nickname.setText(nickName);
				}

				if (map.get("createDate")!=null){
					String createDate = map.get("createDate").toString();
					// The server string must match this pattern. A date with a time, such as day,
					// month and year followed by hours, minutes and seconds, is shown as month/day
					// and time without the year. If parsing fails, the row keeps whatever time
					// text it had before.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date d = null;
					try {
						d = sdf.parse(createDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					SimpleDateFormat sdf1=new SimpleDateFormat("MM/dd HH:mm:ss");
					if (d != null) {
						holder.time.setText(sdf1.format(d));
					}
				}

				if (map.get("txt")!=null){
					String txt = map.get("txt").toString();
					// The row text is the localized comment_on_you prefix joined directly to the
					// comment text.
					holder.comment_lab.setText(res.getString(R.string.comment_on_you) + txt);
				}
			}
			return convertView;
		}

		/**
		 * These options, with in-memory and disk caching and the default photo for loading,
		 * failure and empty URIs, apply only to the avatar. The content picture uses the loader's
		 * defaults.
		 */
		private final DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnFail(R.drawable.user_default_photo)
				.showImageOnLoading(R.drawable.user_default_photo)
				.showImageForEmptyUri(R.drawable.user_default_photo)
				.build();

		public class ViewHolder {
			public RoundImageView head_icon;
			public TextView nickname;
			public TextView time;
			public TextView comment_lab;
			public ImageView picture_image;
		}
	}
}
