/*
 * Shows one user's posts as a list of rows and all of their pictures as a flat grid, switched by
 * two radio tabs. onCreate reads the "id" and "fromMine" intent extras and draws any cached first
 * page at once. initLayout then wires the views and calls listOtherUserInfo, whose response goes
 * through analysisData into the shared list and imageList that both adapters read. Row actions
 * (collect, like, delete, share, comment) send their own requests; collect and delete reload the
 * list afterwards. A post deleted from the detail screen comes back through onActivityResult,
 * which removes it from both lists.
 */
package com.zalvavex.spinning.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.AlertDialog;
import com.zalvavex.spinning.dialog.AlertDialog.AlertListener;
import com.zalvavex.spinning.dialog.LoadingDialog;
import com.zalvavex.spinning.listView.RefreshLayout;
import com.zalvavex.spinning.listView.RefreshLayout.OnLoadListener;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.ACache;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.zalvavex.spinning.unit.BitmapUtil;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.PhoneInfo;
import com.zalvavex.spinning.unit.StringUtil;
import com.zalvavex.spinning.unit.TimeUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.zalvavex.spinning.view.NoScrollGridView;
import com.zalvavex.spinning.view.RoundImageView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a user's own posts and photos.
 **/
public class DiscoverMySelfActivity extends Activity implements
		OnClickListener, OnCheckedChangeListener,
		SwipeRefreshLayout.OnRefreshListener, OnLoadListener {
	/**
	 * Used as the log tag and also as part of the cache key, so renaming it orphans the cached
	 * first page.
	 */
	private final String TAG = "DiscoverMySelfActivity";

	private RelativeLayout title_layout;
	private ImageView myseleft_left;
	private ImageView myseleft_right;
	private ListView listview;
	private NoScrollGridView photo_gridview;
	private RadioButton myseleft_dynamic;
	private RadioButton myseleft_photo;
	private Resources res;
	/**
	 * Caps row image edges before density scaling. Only putUserPhone reads it; it is unrelated to
	 * the real screen size.
	 */
	private int screenWidth;
	/**
	 * Each map holds one post. All values are strings except isPraise, which is a Boolean, and
	 * pictureCount, an Integer.
	 */
	private ArrayList< HashMap> list = new ArrayList<HashMap>();
	/**
	 * Every picture URL of every post in list order, so the grid index is a picture index.
	 * onActivityResult relies on this order to find a post's range by summing pictureCount.
	 */
	private ArrayList<String> imageList = new ArrayList<String>();
	private ListAdapter listAdapter;
	private GridAdapter gridAdapter;
	/**
	 * Page requested by listOtherUserInfo. onRefresh sets it to 1, onLoad adds 1 and a failed
	 * request subtracts 1. The collect calls reset it to 1; deleteDiscover reloads whatever page
	 * it holds.
	 */
	private int page = 1;
	private ImageLoader imgLoader = ImageLoader.getInstance();
	private boolean isFist = true;
	private RefreshLayout refreshLayout;
	private ACache acache;
	/**
	 * Holds the token from the last list response, or GVariable.msgToken after a collect call.
	 * deleteDiscover sends this value; the list and like requests read key_token from preferences
	 * instead.
	 */
	private String msgToken;
	/**
	 * Id of the user whose posts are listed, from the "id" extra. It is sent as the id of every
	 * list request, and deleteDiscover does nothing while it is empty.
	 */
	private String userId;
	/**
	 * When true, each row's corner icon deletes the post instead of toggling its collected state.
	 * The value is forwarded to the detail screen.
	 */
	private boolean fromMine;

	/**
	 * Avatar options: memory and disk caching, RGB_565 bitmaps, and the default user photo while
	 * loading, on failure or for an empty URI.
	 */
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.showImageOnFail(R.drawable.user_default_photo)
	.showImageOnLoading(R.drawable.user_default_photo)
	.showImageForEmptyUri(R.drawable.user_default_photo)
	.build();

	/**
	 * Same caching and bitmap config for the row's content picture, with head_bg as every
	 * placeholder.
	 */
	private final DisplayImageOptions optionsimage = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.showImageOnFail(R.drawable.head_bg)
	.showImageOnLoading(R.drawable.head_bg)
	.showImageForEmptyUri(R.drawable.head_bg)
	.build();

	/**
	 * The cached result is parsed before initLayout creates the adapters. This works because
	 * analysisData defers its notify calls through a Handler post, which runs after onCreate
	 * returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_discovery_myself);
		res = getResources();
		userId = getIntent().getStringExtra("id");
		fromMine = getIntent().getBooleanExtra("fromMine", false);
		acache = ACache.get(DiscoverMySelfActivity.this);
		// Cache key is TAG + "DiscoverMySelfActivity", the same key listOtherUserInfo writes for
		// page 1. The cached page is therefore shown until the network response replaces it.
		JSONObject cachedResult = acache
		.getAsJSONObject(TAG + "DiscoverMySelfActivity");
		if (cachedResult != null) {
			analysisData(cachedResult);
		}
		// putUserPhone caps thumbnails at this size, 230, before dip2px scales it by display
		// density. For example, at density 2.0 the longer edge is limited to 460 pixels.
		screenWidth = 115 * 2;
		// initLayout ends by starting the first list request, so the refresh layout and adapters
		// must exist before that call.
		initLayout();
		// Reports an app start to the Umeng push service.
		PushAgent.getInstance(this).onAppStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session statistics need onResume and onPause called in pairs on every activity.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Finds the views, attaches the refresh, tab, click and scroll listeners, creates both
	 * adapters and finally requests page 1. All of this runs once from onCreate.
	 */
	private void initLayout() {
		View myseleft_back = (View) findViewById(R.id.myseleft_back);
		RadioGroup myseleft_group = (RadioGroup) findViewById(R.id.myseleft_group);
		myseleft_dynamic = (RadioButton) findViewById(R.id.myseleft_dynamic);
		myseleft_photo = (RadioButton) findViewById(R.id.myseleft_photo);
		myseleft_left = (ImageView) findViewById(R.id.myseleft_left);
		myseleft_right = (ImageView) findViewById(R.id.myseleft_right);
		listview = (ListView) findViewById(R.id.listview);
		photo_gridview = (NoScrollGridView) findViewById(R.id.photo_gridview);
		title_layout = (RelativeLayout) findViewById(R.id.title_layout);
		TextView myseleft_back_text = (TextView) findViewById(R.id.myseleft_back_text);
		refreshLayout = (RefreshLayout) findViewById(R.id.swipeRefreshLayout);

		// A single colour is used for the pull-to-refresh spinner.
		refreshLayout.setColorSchemeColors(res.getColor(R.color.btn_analysis_color));
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setOnLoadListener(this);

		AliIconUtil.initIcon(this, myseleft_back_text);
		myseleft_group.setOnCheckedChangeListener(this);
		myseleft_back.setOnClickListener(this);

		listAdapter = new ListAdapter();
		listview.setAdapter(listAdapter);

		// The two true arguments pause image loading while the list is scrolled or flung, then
		// resume it when scrolling stops.
		PauseOnScrollListener mPauseOnScrollListener = new PauseOnScrollListener(
				imgLoader, true, true);
		listview.setOnScrollListener(mPauseOnScrollListener);

		gridAdapter = new GridAdapter();
		photo_gridview.setAdapter(gridAdapter);
		OnItemClickListener girdItemListener = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// For each grid cell by index, records its screen position and size. The pager
				// receives these with the full imageList and the tapped index, so grid position i
				// is picture i.
				int cellCount = parent.getCount();

				ArrayList<HashMap<String , Object>> imgLocList = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < cellCount; i++) {
					HashMap<String , Object> locMap = new HashMap<String , Object>();
					int[] location = new int[2];
					View childView  =  parent.getChildAt(i);
					childView.getLocationOnScreen(location);
					locMap.put("locationX", location[0]);
					locMap.put("locationY", location[1]);
					locMap.put("width", childView.getWidth());
					locMap.put("height", childView.getHeight());
					imgLocList.add(locMap);
				}


				Intent intent = new Intent(DiscoverMySelfActivity.this,
						ImagePagerActivity.class);
				intent.putExtra("image_urls", imageList );
				intent.putExtra("image_index", position );
				if(imgLocList != null){
					intent.putExtra("imgLocList", imgLocList);
				}
				startActivity(intent);
				// Passing 0, 0 suppresses the default activity transition when the pager opens.
				overridePendingTransition(0, 0);
			}
		};
		photo_gridview.setOnItemClickListener(girdItemListener);

		OnItemClickListener itemListener = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Request code 0 is the one onActivityResult handles, so a deletion on the detail
				// screen is reported back here with the same position.
				HashMap map = list.get(position);
				if(map != null && map.get("id") != null){
					String idS = map.get("id").toString();
					Intent intent = new Intent(DiscoverMySelfActivity.this,
							DiscoveryDynamicInfoActivity.class);
					intent.putExtra("position", position);
					intent.putExtra("id", idS);
					intent.putExtra("fromMine", fromMine);
					startActivityForResult(intent, 0);
				}
			}
		};
		listview.setOnItemClickListener(itemListener);

		listOtherUserInfo();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0, from a list row click, is handled. The extras DELETED and position
		// must both be set, and position must differ from -1.
		switch (requestCode) {
		case 0:
			if (data != null) {
				boolean deleted = data.getBooleanExtra("DELETED", false);
				int position = data.getIntExtra("position", -1);
				LogUtil.i(TAG,"deleted=" + deleted + "positionCun=" + position);
				if (position != -1 && deleted) {
					// imageList holds every picture of every post, so the post's pictures start
					// after those of the posts above it.
					int from = 0;
					for (int i = 0; i < position; i++) {
						// Example: pictureCounts 3, 0, 2 and position 2 give from = 3 + 0 = 3.
						// Entries 3 and 4 are then removed from imageList.
						from += (Integer) list.get(i).get("pictureCount");
					}
					HashMap removed = list.remove(position);
					// subList(from, to).clear() removes the range from imageList itself, shifting
					// later pictures down so the grid indices stay contiguous.
					imageList.subList(from, from + (Integer) removed.get("pictureCount")).clear();
					listAdapter.notifyDataSetChanged();
					gridAdapter.notifyDataSetChanged();
				}
			}

			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myseleft_back:
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Views are hidden with INVISIBLE rather than GONE, so the hidden tab keeps its space in
		// the layout. Each left or right indicator follows its tab.
		switch (checkedId) {
		case R.id.myseleft_dynamic:
			listview.setVisibility(View.VISIBLE);
			myseleft_left.setVisibility(View.VISIBLE);
			photo_gridview.setVisibility(View.INVISIBLE);
			myseleft_right.setVisibility(View.INVISIBLE);
			break;
		case R.id.myseleft_photo:
			listview.setVisibility(View.INVISIBLE);
			myseleft_left.setVisibility(View.INVISIBLE);
			photo_gridview.setVisibility(View.VISIBLE);
			myseleft_right.setVisibility(View.VISIBLE);
			// Returns the grid to its first cell each time the photo tab is chosen.
			photo_gridview.requestFocus();
			photo_gridview.setSelection(0);
			break;
		}
	}

	/**
	 * Requests one page of the user's posts. Common device parameters are sent, with msgToken read
	 * from the key_token preference. The spinner is shown only for page 1; later pages rely on the
	 * load indicator set by RefreshLayout.
	 */
	private void listOtherUserInfo() {
		RequestParams parmas = new RequestParams();
		String requestId = HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(this);
		parmas.put("requestId", requestId);
		parmas.put("msgToken", PreferenceUtil.getString(this, "key_token", ""));
		parmas.put("deviceId", imei);
		parmas.put("platType", "Android");
		parmas.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
		parmas.put("method", "listOtherUserInfo");
		parmas.put("id", userId);
		parmas.put("page", page);
		if(1 == page){
			// This can run during onCreate, before the first layout pass. Measuring first gives
			// the layout a size before setRefreshing(true).
			refreshLayout.measure(0, 0);
			refreshLayout.setRefreshing(true);
		}

		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "listOtherUserInfo/setRequestURI", requestURI.toString());
			}

			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// Undoes the increment made by onLoad, so the next load asks for the same page
				// again. A failed first page leaves page at 0, and the next onLoad then requests
				// 1.
				page--;
				ToastUtil.showToast(DiscoverMySelfActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
			}

			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");

				// Any error text containing "500" is only logged. The list and cache stay as they
				// were.
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG, "listOtherUserInfo/setRequestURI", error);
				} else if (result != null) {
					Log.i(TAG, "result=" + result);
					// Stored before analysisData, which copies msgToken into every row map.
					msgToken = result.optString("msgToken");
					if(page == 1){
						list.clear();
					}
					analysisData(result);
					if (page == 1) {
						// Only page 1 is cached, under the key onCreate reads, so a restart shows
						// the first page immediately.
						acache.put(TAG + "DiscoverMySelfActivity", result);
					}
				}
			};

			@Override
			public void onFinish() {
				super.onFinish();
				// Clears both the refresh spinner and the load-more indicator after success or
				// failure, but only when the layout is shown. Any exception from either call is
				// ignored.
				if(refreshLayout.isShown()){
					try {
						refreshLayout.setRefreshing(false);
						refreshLayout.setLoading(false);
					} catch (Exception e) {
					}
				}
			}
		});
	}

	/**
	 * With a listArticle array present, rebuilds list and imageList from scratch from this
	 * response alone. Without it, both lists are left untouched but the adapters are still
	 * notified. A null argument does nothing.
	 */
	private void analysisData(JSONObject jsonObject) {
		if(jsonObject != null){
			JSONArray listArticle = jsonObject.optJSONArray("listArticle");
			if(listArticle != null ){
				int listArticleLen = listArticle.length();
				String userImg= jsonObject.optString("userImg");
				String nickName= jsonObject.optString("nickName");
				list.clear();
				imageList.clear();
				for(int i = 0; i < listArticleLen;i++){
					// Each element of listArticle must be a JSON object, or this cast throws.
					JSONObject jObject = (JSONObject) listArticle.opt(i);
					JSONArray contentPicturesJ = jObject.optJSONArray("contentPictures");
					HashMap<String,Object> map = new HashMap<String, Object>();
					// optString yields "" for a missing key, so these entries are never null.
					// getView also treats the literal text "null" as absent.
					map.put("id", jObject.optString("id"));
					map.put("txt", jObject.optString("txt"));
					map.put("city", jObject.optString("city"));
					map.put("createDate", jObject.optString("createDate"));
					map.put("isCollection", jObject.optString("isCollection"));
					map.put("commentCounts", jObject.optString("commentCounts"));
					map.put("ups", jObject.optString("ups"));
					// optBoolean gives false when the key is missing, so isPraise is always a
					// Boolean and the like icon always gets a tag.
					map.put("isPraise", jObject.optBoolean("isPraise"));
					// The page-level avatar and nickname are copied into every row, because each
					// post in one response shares them.
					map.put("userImg", userImg);
					map.put("nickName", nickName);
					map.put("msgToken", msgToken);
					// Stored even when 0, since onActivityResult sums it for every row above a
					// deleted one.
					map.put("pictureCount", contentPicturesJ == null ? 0 : contentPicturesJ.length());
					// Only the first picture's path and size go into the row map. Every picture of
					// the post is appended to imageList, so imageList is indexed by picture, not
					// by post; pictureCount tells how many of them are this post's.
					if (contentPicturesJ != null && contentPicturesJ.length() > 0 ) {
						JSONObject firstPicture = (JSONObject) contentPicturesJ.opt(0);
						map.put("imgPath", firstPicture.optString("imgPath"));
						// Kept as strings. getView parses them with Integer.parseInt, so they must
						// be integer text whenever imgPath is present.
						map.put("width", firstPicture.optString("width"));
						map.put("height", firstPicture.optString("height"));

						int contentPicturesJLen = contentPicturesJ.length();
						for(int j = 0; j < contentPicturesJLen;j++){
							JSONObject picture = (JSONObject) contentPicturesJ.opt(j);
							imageList.add(picture.optString("imgPath"));
						}
					}
					list.add(map);
				}
				LogUtil.i(TAG, "list"+list.size());
			}
			new Handler().post(new Runnable(){
				public void run() {
					if(listAdapter != null){
						listAdapter.notifyDataSetChanged();
					}
					if(gridAdapter != null){
						gridAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	/**
	 * Binds one row per map in list. The returned view is recycled, so every per-row setting below
	 * must be written in both branches of its condition.
	 */
	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public HashMap getItem(int position) {
			HashMap map = null;
			if(list != null){
				map = list.get(position);
			}
			return map;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			
			
			// New rows cache their child views in a ViewHolder stored as the view's tag; recycled
			// rows fetch it back.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(DiscoverMySelfActivity.this).inflate(R.layout.item_discovery_concern, parent, false);
				holder.head_icon = (RoundImageView)convertView.findViewById(R.id.head_icon);
				holder.nickname = (TextView)convertView.findViewById(R.id.nickname);
				holder.time = (TextView)convertView.findViewById(R.id.time);
				holder.content_image = (ImageView)convertView.findViewById(R.id.content_image);
				holder.collect_box = (ImageView)convertView.findViewById(R.id.collect_box);
				holder.content = (TextView)convertView.findViewById(R.id.content);
				holder.like_click = (LinearLayout)convertView.findViewById(R.id.like_click);
				holder.likes_num = (TextView)convertView.findViewById(R.id.likes_num);
				holder.share_click  = (LinearLayout)convertView.findViewById(R.id.share_click);
				holder.reply_click =  (LinearLayout)convertView.findViewById(R.id.reply_click);
				holder.reply_num = (TextView)convertView.findViewById(R.id.reply_num);
				holder.like_icon_image = (ImageView)convertView.findViewById(R.id.like_icon_image);
				holder.like_icon = (ImageView) convertView.findViewById(R.id.like_icon);
				holder.comments_icon = (ImageView)convertView.findViewById(R.id.comments_icon);
				holder.discovery_share_icon = (ImageView) convertView.findViewById(R.id.discovery_share_icon);
				holder.position_layout = (LinearLayout) convertView.findViewById(R.id.position_layout);
				holder.position_connect = (TextView) convertView.findViewById(R.id.position_connect);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final HashMap map = getItem(position);
			if(map != null){
				if(map.get("imgPath") != null){
					final String imgPath = map.get("imgPath").toString();
					int width = Integer.parseInt(map.get("width").toString());
					int height = Integer.parseInt(map.get("height").toString());
					// When either edge is 0, putUserPhone is not called and the view keeps its
					// current LayoutParams.
					if (width != 0 && height != 0) {
						putUserPhone(holder.content_image , width, height);
					}
					// The tag records which URL this view should show. A load finishing after the
					// view was recycled for another row is then ignored.
					holder.content_image.setTag(imgPath);
					imgLoader.displayImage(imgPath, holder.content_image, optionsimage,
							new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							if(view != null){
								((ImageView) view).setImageResource(R.drawable.head_bg);
							}
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							if(view != null){
								((ImageView) view).setImageResource(R.drawable.head_bg);
							}
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							// The bitmap is applied only when the view's tag still equals this
							// row's path.
							if(view.getTag().equals(imgPath) &&  view != null){
								((ImageView) view).setImageBitmap(loadedImage);
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							if(view != null){
								((ImageView) view).setImageResource(R.drawable.head_bg);
							}
						}
					});
					
					// Opens the single-image viewer with the URL plus this view's screen position
					// and size; the 0, 0 transition suppresses the default animation.
					OnClickListener imageClickListener = new OnClickListener() {
						@Override
						public void onClick(View v) {

							Intent intent = new Intent(DiscoverMySelfActivity.this,
									ShowImageActivity.class);
							intent.putExtra("url", imgPath);
							
							int[] location = new int[2];
							v.getLocationOnScreen(location);
							intent.putExtra("locationX", location[0]);
							intent.putExtra("locationY", location[1]);
							intent.putExtra("width", v.getWidth());
							intent.putExtra("height", v.getHeight());
							
							startActivity(intent);
							overridePendingTransition(0, 0);
						}
					};
					holder.content_image.setOnClickListener(imageClickListener);
				}
				
				if(map.get("userImg") != null){
					String userImg = map.get("userImg").toString();
					imgLoader.displayImage(userImg, holder.head_icon, options);
				}
				
				// The location bar is shown only when city contains the R.string.city text;
				// otherwise it is removed with GONE.
				if(map.get("city") != null && map.get("city").toString().contains(res.getString(R.string.city))){
					holder.position_layout.setVisibility(View.VISIBLE);
					String positionContent = map.get("city").toString();
					holder.position_connect.setText( positionContent );
				}else{
					holder.position_layout.setVisibility(View.GONE);
				}
				
				if(map.get("nickName") != null){
					String nickName = map.get("nickName").toString();
					LogUtil.i(TAG, "nickName=" + nickName);
					holder.nickname.setText(nickName);
				}
				
				// Checks the elements of compareTimes(now, created) in order. First ≥ 1 shows a
				// formatted date; second ≥ 1 shows it with hours_before; third ≥ 3 shows it with
				// minutes_before; anything else shows just_now. Example: {0, 0, 2} shows just_now.
				if(map.get("createDate") != null){
					String createDate = map.get("createDate").toString();
					Date startTimeDate = TimeUtil.stringToDate( createDate );
					Date now = new Date();  
					SimpleDateFormat dfs = new SimpleDateFormat("MM-dd HH:mm");  
					long[] timeDiff	= TimeUtil.compareTimes(now, startTimeDate);
					if(timeDiff[0]>=1){
						holder.time.setText(TimeUtil.stringToDateMontMinute(createDate));
					}else if(timeDiff[1]>=1){
						holder.time.setText(timeDiff[1] + res.getString(R.string.hours_before));
					}else if(timeDiff[2]>=3 ){
						holder.time.setText(timeDiff[2] + res.getString(R.string.minutes_before));
					}else{
						holder.time.setText(res.getString(R.string.just_now));
					}
				}
				
				// Empty text still shows an empty TextView, while the text "null" hides it.
				if(map.get("txt") != null && !"null".equals(map.get("txt"))){
					String txt = map.get("txt").toString();
					holder.content.setText(txt.trim());
					holder.content.setVisibility(View.VISIBLE);
				}else{
					holder.content.setText("");
					holder.content.setVisibility(View.GONE);
				}
				
				if(map.get("ups") != null && !"null".equals(map.get("ups"))){
					String ups = map.get("ups").toString();
					holder.likes_num.setText(ups);
				}
				
				if(map.get("isPraise") != null && !"null".equals(map.get("isPraise"))){
					boolean isPraise = (Boolean) map.get("isPraise");
					Log.i(TAG, "\u83b7\u53d6\u5f97\u5230\u7684\uff1a"+isPraise);
					if(isPraise){
						// The Boolean tag on like_icon is the like state the like listener reads
						// and flips.
						holder.like_icon.setTag(true);
						holder.like_icon.setImageResource(R.drawable.like_pressed_icon);
					}else{
						holder.like_icon.setTag(false);
						holder.like_icon.setImageResource(R.drawable.like_icon);
					}
				}
				
				if(map.get("commentCounts") != null && !"null".equals(map.get("commentCounts"))){
					String commentCounts = map.get("commentCounts").toString();
					holder.reply_num.setText(commentCounts);
				}
				
				// In fromMine mode the corner icon is the delete button. Confirming the dialog
				// calls deleteDiscover whatever type the listener receives.
				if(fromMine){
					holder.collect_box.setImageBitmap(BitmapUtil.readBitMap(DiscoverMySelfActivity.this, R.drawable.my_dynic_deleted));
					holder.collect_box.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertListener alertListener = new AlertListener() {
								@Override
								public void alert(int type) {
									deleteDiscover(map.get("id").toString(), position);
								}
							};
							AlertDialog alert = new AlertDialog(DiscoverMySelfActivity.this,
									alertListener,res.getString(R.string.are_you_sure_to_delete)
									,res.getString(R.string.delete),0);
							alert.show();
						}
					});
				}else{
					// The collected state lives in collect_box's tag. The click listener below
					// reads it, so it must be set before any click.
					if(map.get("isCollection") != null ){
						final boolean isCollection = Boolean.parseBoolean(map.get("isCollection").toString());
						if(isCollection){
							holder.collect_box.setImageBitmap(BitmapUtil.readBitMap(DiscoverMySelfActivity.this, R.drawable.collected_icon));
						}else{
							holder.collect_box.setImageBitmap(BitmapUtil.readBitMap(DiscoverMySelfActivity.this, R.drawable.uncollect_icon) );
						}
						holder.collect_box.setTag(isCollection);
					}
					
					if(map.get("id") != null){
						final String id = map.get("id").toString();
						OnClickListener checkListener = new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Flips the tagged state, updates the icon at once, then sends add
								// or remove. Either call reloads page 1 on success, which rebuilds
								// the rows from the server.
								boolean isCollection = (Boolean) v.getTag();
								if(isCollection){
									isCollection = false;
								}else{
									isCollection = true;
								}
								v.setTag(isCollection);
								ImageView img = (ImageView) v;
								if(isCollection){
									addDiscoverCollection(id);
									img.setImageBitmap(BitmapUtil.readBitMap(DiscoverMySelfActivity.this, R.drawable.collected_icon));
								}else{
									removeDiscoverCollection(id);
									img.setImageBitmap(BitmapUtil.readBitMap(DiscoverMySelfActivity.this, R.drawable.uncollect_icon));
								}
							}
						};
						holder.collect_box.setOnClickListener(checkListener);
					}
				}
				// The like state and count change on screen before the server replies. Both are
				// then written back into the row map, so a recycled row redraws them the same way.
				final ImageView like_icon = holder.like_icon;
				if(map.get("id") != null){
					final String id_ = map.get("id").toString();
					OnClickListener likeListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							// like_click's tag is the like_icon_image view, which praiseDiscover
							// animates. Child 1 of like_click must be the likes count TextView.
							ImageView like_icon_image = (ImageView) v.getTag();
							LinearLayout like_click =  (LinearLayout)v;
							TextView likes_num = (TextView) like_click.getChildAt(1);

							int nums = 0;
							// Non-numeric text counts as 0. Example: "5" with liked true becomes
							// 4, and with liked false becomes 6.
							if(StringUtil.isNumeric(likes_num.getText().toString())){
								nums = Integer.parseInt(likes_num.getText().toString());
							}
							boolean liked = (Boolean) like_icon.getTag();
							Log.i(TAG, "\u5224\u65ad" + liked);
							if(liked){
								like_icon.setImageResource(R.drawable.like_icon);
								like_icon.setTag(false);
								nums = nums -1;
							}else{
								like_icon.setImageResource(R.drawable.like_pressed_icon);
								like_icon.setTag(true);
								nums = nums +1;
							}
							// The same praiseDiscover request is sent whether the post is being
							// liked or unliked.
							praiseDiscover(id_ ,like_icon_image);
							likes_num.setText(String.valueOf(nums));
							map.put("isPraise", like_icon.getTag());
							map.put("ups", String.valueOf(nums));
						}
					};
					
					holder.like_click.setTag(holder.like_icon_image);
					holder.like_click.setOnClickListener(likeListener);
					
					OnClickListener commentListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(DiscoverMySelfActivity.this,
									DiscoveryDynamicInfoActivity.class);
							intent.putExtra("id", id_);
							intent.putExtra("comment", true);
							intent.putExtra("fromMine", fromMine);
							startActivity(intent);
						}
					};
					holder.reply_click.setOnClickListener(commentListener);
					
					
					// The row position travels in the tag; the click handler reads it back and
					// uses 0 when it is not an Integer.
					holder.share_click.setTag(position);
					OnClickListener shareListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							
							
							int index = 0;
							try {
							index	= (Integer)v.getTag();
							} catch (Exception e) {
							e.printStackTrace();
							}
							
							HashMap map = list.get(index);
							OnekeyShare oks = new OnekeyShare();
							View windowView = getWindow().getDecorView();
							oks.disableSSOWhenAuthorize();

							oks.setViewToShare(windowView);
							oks.setTitle(res.getString(R.string.app_name));
							oks.setTitleUrl(res.getString(R.string.url));
							// txt always holds a string, because analysisData stores optString
							// output.
							oks.setText(map.get("txt").toString());

							// A post without pictures has no imgPath.
							if (map.get("imgPath") != null) {
								oks.setImageUrl(map.get("imgPath").toString());
							}
							oks.show(DiscoverMySelfActivity.this);

						}
					};
					holder.share_click.setOnClickListener(shareListener);
				}
			}

			return convertView;
		}
		
		/**
		 * Converts dp to pixels, rounding to nearest. Example: 115 at density 1.5 is 172.5 + 0.5 =
		 * 173.0, giving 173.
		 */
		private int dip2px(float  dipValue) {  
            final float scale = res.getDisplayMetrics().density;  
            Log.i(TAG, "scale=" + scale);
            return (int) (dipValue * scale + 0.5f);
        }  
		
		/**
		 * Child views of one row, found once in getView and reused while the row is recycled.
		 */
		public class ViewHolder {
			public RoundImageView head_icon;
			public TextView nickname;
			public TextView time;
			public ImageView content_image;
			public ImageView collect_box;
			public TextView content;
			public LinearLayout like_click;
			public ImageView like_icon;
			public TextView likes_num;
			public LinearLayout share_click;
			public LinearLayout reply_click;
			public TextView reply_num;
			public ImageView like_icon_image;
			public ImageView comments_icon;
			public ImageView discovery_share_icon;
			public LinearLayout position_layout;
			public TextView position_connect;
		}
		/**
		 * Sets the view's LayoutParams so the longer edge is at most screenWidth, keeping the
		 * aspect ratio. Both edges then go through dip2px. Example: a 920x460 image gives specific
		 * 4.0, so 230x115, which becomes 460x230 at density 2.0. A portrait 300x600 gives specific
		 * ~2.61, so ~115x230. The view's params must be LinearLayout.LayoutParams or the cast
		 * fails.
		 */
		private void putUserPhone(View arg1 , int width , int height) {
			LinearLayout.LayoutParams para;
			para = (LinearLayout.LayoutParams) arg1.getLayoutParams();

			Log.i(TAG, "width="+width+",height="+height + "screenWidth=" + screenWidth);
			// Landscape or square images are limited by width, portrait images by height. Either
			// edge at or under screenWidth is only density-scaled.
			if (width >= height) {
				if (width  > screenWidth) {
					// scale down so the width fits screenWidth, keeping the aspect ratio
					float specific = width * 1.0f / screenWidth;
					para.width = dip2px(screenWidth);
					para.height = dip2px(height / specific);
				} else {
					para.width = dip2px(width);
					para.height = dip2px(height);
				}
				Log.i(TAG, "width=" + para.width + ",height=" + para.height);
				arg1.setLayoutParams(para);
			} else {
				float specific;
				int heightCurrent = screenWidth;
				if (height  > heightCurrent) {
					// scale down so the height fits screenWidth, keeping the aspect ratio
					specific = height  * 1.0f / heightCurrent;
					Log.i(TAG, "specific3=" + specific);
					para.width =dip2px(width / specific) ;
					para.height = dip2px(heightCurrent);
				} else {
					para.width = dip2px(width);
					para.height = dip2px(height);
				}
				Log.i(TAG, "width=" + para.width + ",height=" + para.height);
				arg1.setLayoutParams(para);
			}
		}
	}

	/**
	 * One cell per URL in imageList, loaded with the image loader's default display options.
	 */
	private class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public String getItem(int position) {
			String imageUrl = null;
			if(imageList != null){
				imageUrl = imageList.get(position);
			}
			return imageUrl;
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
				convertView = LayoutInflater.from(DiscoverMySelfActivity.this).inflate(R.layout.item_discovery_person_image_grid, parent, false);
				holder.image = (ImageView)convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final String imageUrl = getItem(position);
			if(imageUrl != null){
				imgLoader.displayImage(imageUrl, holder.image);
			}
			
			return convertView;
		}

		private class ViewHolder {
			public ImageView image;
		}
	}
	
	/**
	 * Adds the post to the user's collection, then reloads the first page.
	 */
	private void addDiscoverCollection(String id){
		// Sends GVariable.msgToken and also overwrites the msgToken field, which later
		// deleteDiscover calls send.
		RequestParams parmas = new RequestParams();
		String requestId = HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(this);
		msgToken = GVariable.msgToken;
		parmas.put("requestId", requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("deviceId", imei);
		parmas.put("platType", "Android");
		parmas.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
		parmas.put("method", "addDiscoverCollection");
		parmas.put("id", id);
		
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "addDiscoverCollection/setRequestURI", requestURI.toString());
			}

			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				ToastUtil.showToast(DiscoverMySelfActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
			}

			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");

				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG, "addDiscoverCollection/setRequestURI", error);
				} else {
					// A successful add resets to page 1 before reloading. The collect icons then
					// come from the server again rather than from the local toggle.
					page=1;
					listOtherUserInfo();
				}
			};

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	/**
	 * Removes the post from the user's collection, then reloads the first page.
	 */
	private void removeDiscoverCollection(String id){
		// Same request shape as addDiscoverCollection, with method removeDiscoverCollection.
		RequestParams parmas = new RequestParams();
		String requestId = HKApplication.application.getAppId();
		String imei = HKApplication.getIMEI(this);
		msgToken = GVariable.msgToken;
		parmas.put("requestId", requestId);
		parmas.put("msgToken", msgToken);
		parmas.put("deviceId", imei);
		parmas.put("platType", "Android");
		parmas.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
		parmas.put("method", "removeDiscoverCollection");
		parmas.put("id", id);
		final LoadingDialog loadingDialog = new LoadingDialog(DiscoverMySelfActivity.this, res.getString(R.string.deleteding));
		HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				super.setRequestURI(requestURI);
				LogUtil.i(TAG, "removeDiscoverCollection/setRequestURI", requestURI.toString());
			}

			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				ToastUtil.showToast(DiscoverMySelfActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
			}

			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");

				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					LogUtil.i(TAG, "removeDiscoverCollection/setRequestURI", error);
				} else {
					page=1;
					listOtherUserInfo();
				}
			};

			@Override
			public void onFinish() {
				super.onFinish();
				// The loading dialog is dismissed only if it is showing when the request finishes.
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Deletes one of the user's posts, then reloads the list.
	 */
	private void deleteDiscover(String id, final int position){
		// The check is on userId, not on the post id. An empty userId sends nothing and shows no
		// dialog.
		if(!TextUtils.isEmpty(userId)){
			RequestParams parmas = new RequestParams();
			String requestId = HKApplication.application.getAppId();
			String imei = HKApplication.getIMEI(this);
			parmas.put("requestId", requestId);
			parmas.put("msgToken", msgToken);
			parmas.put("deviceId", imei);
			parmas.put("platType", "Android");
			parmas.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
			parmas.put("method", "deleteDiscover");
			parmas.put("id", id);
			final LoadingDialog loadingDialog = new LoadingDialog(DiscoverMySelfActivity.this, res.getString(R.string.deleteding));
			// The dialog stays up until onFinish, which runs after both success and failure.
			loadingDialog.show();
			HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
				@Override
				public void setRequestURI(URI requestURI) {
					super.setRequestURI(requestURI);
					LogUtil.i(TAG, "deleteDiscover/setRequestURI", requestURI.toString());
				}

				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					ToastUtil.showToast(DiscoverMySelfActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
				}

				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					JSONObject result = response.optJSONObject("result");
					String error = response.optString("error");

					if (!TextUtils.isEmpty(error) && error.contains("500")) {
						LogUtil.i(TAG, "deleteDiscover/setRequestURI", error);
					}else {
						// Reloads using the current page value, without resetting it to 1.
						listOtherUserInfo();
					}
				};

				@Override
				public void onFinish() {
					super.onFinish();
					if(loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
				}
			});
		}
	}
	
	/**
	 * Sends a like for the post and plays a rising animation on the given view.
	 */
	private void praiseDiscover(String id , final View view){
		// An empty id sends nothing. The token comes from the key_token preference, as in
		// listOtherUserInfo.
		if(!TextUtils.isEmpty(id)){
			RequestParams parmas = new RequestParams();
			String requestId = HKApplication.application.getAppId();
			String imei = HKApplication.getIMEI(this);
			String mymsgToken = PreferenceUtil.getString(this, "key_token", "");
			parmas.put("requestId", requestId);
			parmas.put("msgToken", mymsgToken);
			parmas.put("deviceId", imei);
			parmas.put("platType", "Android");
			parmas.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
			parmas.put("method", "praiseDiscover");
			parmas.put("id", id);
			HttpUtil.get(Urls.address, parmas, new JsonHttpResponseHandler() {
				@Override
				public void setRequestURI(URI requestURI) {
					super.setRequestURI(requestURI);
					LogUtil.i(TAG, "praiseDiscover/setRequestURI", requestURI.toString());
				}

				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					ToastUtil.showToast(DiscoverMySelfActivity.this, R.string.getinfo_failed_check_network, Toast.LENGTH_SHORT);
				}

				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					JSONObject result = response.optJSONObject("result");
					String error = response.optString("error");

					if (!TextUtils.isEmpty(error) && error.contains("500")) {
						LogUtil.i(TAG, "praiseDiscover/setRequestURI", error);
					}else {
						// On success the heart view is shown and moved up 200 pixels over one
						// second. The repeat count keeps its default, so it plays once, and
						// onAnimationEnd hides the view.
						view.setVisibility(View.VISIBLE);
						TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -200);
						animation.setDuration(1000);
						animation.setRepeatMode(Animation.INFINITE);
						AnimationListener animListener = new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								if(view.getVisibility() == View.VISIBLE){
									view.setVisibility(View.GONE);
								}
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}
						};
						animation.setAnimationListener(animListener);
						view.startAnimation(animation);
					}
				};

				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}
	}
	
	/**
	 * Pull-down refresh always goes back to page 1, which also replaces the cached page.
	 */
	@Override
	public void onRefresh() {
		page = 1;
		listOtherUserInfo();
	}

	/**
	 * Load-more asks for the next page. listOtherUserInfo's failure handler takes the increment
	 * back if the request fails.
	 */
	@Override
	public void onLoad() {
		page = page + 1;
		listOtherUserInfo();
	}
	
}
