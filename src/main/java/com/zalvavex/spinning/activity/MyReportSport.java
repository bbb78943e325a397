/*
 * Shows one day's sport report. A horizontal pager of day numbers for the current month selects
 * the day, and a calendar screen can pick another date. Both paths set the shared year, month, day
 * and date fields. getData then sends date to the server and fills the summary views and the
 * article list from the reply. The date string also decides whether a page change needs a new
 * request. Days returned by the server are collected in ymdList and handed to the calendar screen.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.adapter.ViewPagerAdapter;
import com.zalvavex.spinning.bean.ReportSport;
import com.zalvavex.spinning.bean.YearMounthDay;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.LoadingDialog;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.zalvavex.spinning.unit.CalenderUtil;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.ScaleAlphaPageTransformer;
import com.zalvavex.spinning.unit.ToastUtil;
import com.zalvavex.spinning.view.MyTextView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyReportSport extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	private TextView sport_m,report_distance,report_calorie;
	private MyTextView sport_bpm_max,sport_bpm_min,sport_avg_speed;
	/**
	 * Selected date. month is 1-based because initScrollView adds one to Calendar.MONTH, and day
	 * is 1-based, so the pager index is always day minus one.
	 */
	private int year,month,day;
	private MyAdapter myAdapter;
	private ArrayList<String> list=new ArrayList<String>();
	private String TAG = "MyReportSport";
	private String date;//时间，年-月-日
	private ArrayList<ReportSport> reportArray = new ArrayList<ReportSport>();
	
	private ViewPager viewPager;
	private RelativeLayout vpLayout;
	private ViewPagerAdapter viewPagerAdapte;
	/**
	 * One inflated page per day of the shown month. The adapter is built on this same list, so
	 * RefreshCanendar clears and refills it in place rather than replacing it.
	 */
	private ArrayList viewList = new ArrayList();
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Filled from the "days" array of each successful reply and passed to CalendarActivity as an
	 * extra.
	 */
	private ArrayList<YearMounthDay> ymdList = new ArrayList<YearMounthDay>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which initWidget calls next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initWidget();
	}

	private void initWidget() {
		setContentView(R.layout.sportreport);
		
		TextView button_back = (TextView) this.findViewById(R.id.button_back);
        ListView sport_list = (ListView) this.findViewById(R.id.sport_list);
		report_distance = (TextView) this.findViewById(R.id.report_distance);
        report_calorie = (TextView) this.findViewById(R.id.report_calorie);
        sport_bpm_max = (MyTextView) this.findViewById(R.id.sport_bpm_max);
        sport_bpm_min = (MyTextView) this.findViewById(R.id.sport_bpm_min);
        sport_avg_speed = (MyTextView) this.findViewById(R.id.sport_avg_speed);
      	
        sport_m= (TextView) this.findViewById(R.id.sport_m);
        View right = this.findViewById(R.id.right);
        
        // Must come before the sport_m and date lines below: it sets year, month and day from the
        // calendar, and they are 0 until then.
        initScrollView();
        // Created before getData runs, because getData calls notifyDataSetChanged on it.
        myAdapter = new MyAdapter();
        sport_list.setAdapter(myAdapter);
        
        right.setOnClickListener(this);
        button_back.setOnClickListener(this);
        sport_list.setOnItemClickListener(this);
        
		AliIconUtil.initIcon(this, button_back);
		sport_m.setText(month+"");
		date=year+""+"-"+month+""+"-"+day+"";
		getData();
		PushAgent.getInstance(this).onAppStart(); 
	}
	
	public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right:
			Intent intent = new Intent(MyReportSport.this,
					CalendarActivity.class);// 日历的页面
			intent.putExtra("year", year); // 当前选中的日期
			intent.putExtra("month",month);
			intent.putExtra("day",day);
			intent.putExtra("ymdList",ymdList);
			// Request code 0 is the case onActivityResult handles.
			startActivityForResult(intent, 0);
			break;
		case R.id.button_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handled whenever data is present, whatever the resultCode is.
		if(data!=null){
			switch (requestCode) {
			case 0:// 从日历获得的时间
				String diaryDate = data.getStringExtra("diaryDate");
				LogUtil.i(TAG,"diaryDate="+diaryDate);
				if (!TextUtils.isEmpty(diaryDate)) {
					// Only a string with exactly three dash-separated parts is used; other strings
					// are ignored. A part that is not an integer makes parseInt throw
					// NumberFormatException.
					String[] times = diaryDate.split("-");
					if (times.length == 3) {
						LogUtil.i(TAG,"times[0]="+times[0]+","+times[1]+","+times[2]);
						year = Integer.parseInt(times[0]);
						month = Integer.parseInt(times[1]);
						day = Integer.parseInt(times[2]);
						sport_m.setText(String.valueOf(month));
						//重画滚动条
						if ((year!=0)&&(month!=0)&&(day!=0)) {
							// Rebuilds the day pages for the picked month before the pager is
							// moved, so the page count matches that month.
							RefreshCanendar();
						}
						// Turns the 1-based day into the zero-based page index; picking day 12
						// moves the pager to page 11.
						day=Integer.parseInt(times[2]) - 1; //跳到点击的日期的那一页去
						viewPager.setCurrentItem(day);
						date=diaryDate;
						getData();
					}

				}
				break;
			default:
				break;
			}
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(MyReportSport.this, WebActivity.class);
		// List positions map one to one onto reportArray, because the adapter reads straight from
		// it.
		intent.putExtra("url",reportArray.get(position).getUrl() );
		startActivity(intent);
	}
	
	private void initScrollView() {
		vpLayout = (RelativeLayout) this.findViewById(R.id.vp_layout);
		viewPager=  (ViewPager) this.findViewById(R.id.viewpager);
		//获取当前年月日
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DATE);
		
		viewPagerAdapte=new ViewPagerAdapter(viewList);

		RefreshCanendar();
		viewPager.setAdapter(viewPagerAdapte);

		// Keeps up to 25 pages on each side of the current one attached instead of destroying
		// them.
		viewPager.setOffscreenPageLimit(25);
		// 设置ViewPager左右View的间隔宽度
		viewPager.setPageMargin(6);

		ScaleAlphaPageTransformer mScaleAlphaPageTransformer=new ScaleAlphaPageTransformer(MyReportSport.this.getResources().getColor(R.color.sport_scroll_middle),MyReportSport.this.getResources().getColor(R.color.blue_light));
		mScaleAlphaPageTransformer.setType(true, true );
		viewPager.setPageTransformer(true, mScaleAlphaPageTransformer);

		// Opens on today's page, since page 0 is day 1.
		viewPager.setCurrentItem(day-1);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Maps the page back to a day. A request is sent only when the rebuilt date string
				// differs from date, so settling on the same day again does not refetch.
				day = position+1;
				String pageDate=year+""+"-"+month+""+"-"+day+"";
				if (!pageDate.equals(date)) {
					date=pageDate;
					getData();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {
				if(vpLayout!=null){
					// Redraws the surrounding layout at each scroll step.
					vpLayout.invalidate();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});
		vpLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				// Touches anywhere on the surrounding layout are passed to the pager, so the whole
				// layout area scrolls it, not only the pager's own bounds.
				return viewPager.dispatchTouchEvent(event);
			}
		});
	}
	
	private void RefreshCanendar(){
		LogUtil.i(TAG,year+","+month+","+day);
		// Months here are 1-based (e.g. 5 for May), as initScrollView sets them, and are passed to
		// Calendar.set unchanged.
		calendar.set(year,month, day);
		// One page per day: a month with 30 days gives pages labelled 1 to 30 at indexes 0 to 29.
		int maxD=CalenderUtil.getMonthDays(year,month);
		LogUtil.i(TAG, "这个月有："+maxD);
		viewList.clear();
		for (int i = 0; i < maxD; i++) {
			View view = LayoutInflater.from(this).inflate(R.layout.sport_scrolltext,null);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(i + 1+"");
			viewList.add(i,view);
		}
		// The adapter is told of the new page count only after the list has been refilled.
		viewPagerAdapte.notifyDataSetChanged();
	}
	//获取数据
	private void getData(){
		String msgToken = PreferenceUtil.getString(this, "key_token", "");
		// With no stored token nothing is requested, and the summary and list keep what they
		// showed before.
		if (!TextUtils.isEmpty(msgToken)) {
			// The dialog is closed in onFinish, which runs after either onSuccess or onFailure.
			final LoadingDialog lDialog = new LoadingDialog(this);
			lDialog.show();
			RequestParams params = new RequestParams();		
			params.put("platType", "A");
			params.put("platDesc", Build.MODEL);
			String requestId = HKApplication.application.getAppId();
			params.put("requestId", requestId);
			params.put("method", "detailRecord");
			params.put("msgToken", msgToken);
			params.put("date", date);
			params.put("page", 1);
			
			// Old articles are cleared before the request so they are not shown for the new day
			// while it loads.
			reportArray.clear();
			myAdapter.notifyDataSetChanged();
			HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler(){
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					LogUtil.i(TAG, "PersionInfoActivty/onSuccess"+response.toString());
					String error = response.optString("error");
					// An empty error or the literal text "null" counts as success. Any other error
					// text is shown as a toast and the views are left unchanged.
					if(TextUtils.isEmpty(error)||error.equals("null")){
						JSONObject result = response.optJSONObject("result");
						JSONObject allSumRecord = result.optJSONObject("allSumRecord");
						ReportSport reportSport = new ReportSport();
						reportSport.setCalorie(allSumRecord.optString("calorie"));
						reportSport.setDistance(allSumRecord.optString("distance"));
						reportSport.setTime(allSumRecord.optString("time"));
						reportSport.setMaxHeartbeat(allSumRecord.optString("maxHeartbeat"));
						reportSport.setMinHeartbeat(allSumRecord.optString("minHeartbeat"));
						JSONArray articles = result.optJSONArray("articles");
						// Cleared again before filling, so the list holds only this reply's
						// articles.
						reportArray.clear();
						for(int i=0;i<articles.length();i++){
							JSONObject item = (JSONObject) articles.opt(i);
							ReportSport reportSportItem = new ReportSport();
							reportSportItem.setTitle(item.optString("title"));
							reportSportItem.setTitleImg(item.optString("titleImg"));
							reportSportItem.setUrl(item.optString("url"));
							reportArray.add(reportSportItem);
						}
						JSONArray dayListJsonArr = result.optJSONArray("days");
						for (int i = 0; i < dayListJsonArr.length();i++) {
							// Each day string is split on "-" into year, month and day, and each
							// becomes one YearMounthDay. Entries are appended, never removed.
							String[] dateParts = ((String) dayListJsonArr.opt(i)).split("-");
							YearMounthDay yMD = new YearMounthDay();
							yMD.setYear(Integer.parseInt(dateParts[0]));
							yMD.setMounth(Integer.parseInt(dateParts[1]));
							yMD.setDay(Integer.parseInt(dateParts[2]));
							ymdList.add(yMD);
						}
						// The summary views are filled first, then the article list is redrawn
						// from the refilled reportArray.
						RefreshDisplay(reportSport);
						myAdapter.notifyDataSetChanged();
					}else{
						ToastUtil.getShortToast(MyReportSport.this, error);
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					// Failures show a fixed string resource, not the server's message.
					ToastUtil.getShortToast(MyReportSport.this, R.string.getno);
				}
				@Override
				public void onFinish() {
					super.onFinish();
					if (lDialog.isShowing()) {
						lDialog.dismiss();
					}
				}
				@Override
				public void setRequestURI(URI requestURI) {
					LogUtil.i(TAG, "PersionInfoActivty/setRequestURI"+requestURI.toString());
				}
			});
		}
	}
	
	private void RefreshDisplay(ReportSport reportSport) {
		// Divides the distance by 1000, then keeps three decimals by truncation, not rounding. A
		// distance of "12345.6" gives 12.3456, then (int)12345.6 = 12345, shown as 12.345.
		float distance = ((int)((Float.parseFloat(reportSport.getDistance())/1000)*1000))/1000f;
		report_distance.setText(String.valueOf(distance));
		report_calorie.setText(reportSport.getCalorie());
		sport_bpm_max.setText(reportSport.getMaxHeartbeat());
		sport_bpm_min.setText(reportSport.getMinHeartbeat());
		// Distance divided by 1000, over time divided by 60, truncated to two decimals. For
		// distance "12345" and time "30": 12.345 / 0.5 = 24.69, then (int)2469.0 = 2469, shown as
		// 24.69. A time of "0" divides by zero in float and gives Infinity or NaN, not an
		// exception.
		float speed = ((int)(Float.parseFloat(reportSport.getDistance()) / 1000 / (Float.parseFloat(reportSport.getTime())/60)*100))/100f;
		sport_avg_speed.setText(String.valueOf(speed));
	}
	
	/**
	 * Backs the article list directly with reportArray, so every change to that array must be
	 * followed by notifyDataSetChanged.
	 */
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return reportArray.size();
		}

		@Override
		public Object getItem(int position) {
			return reportArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		class ViewHolder {
			ImageView report_iamge;
			TextView report_content;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Inflates a row and caches its two views in a tag only the first time; recycled rows
			// reuse the cached holder.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(MyReportSport.this).inflate(R.layout.report_sport_item, null);
				viewHolder.report_iamge = (ImageView) convertView.findViewById(R.id.report_iamge);
				viewHolder.report_content = (TextView) convertView.findViewById(R.id.report_content);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Loads the article image asynchronously, with the default photo drawable passed to
			// the display options.
			ImageLoader.getInstance().displayImage(reportArray.get(position).getTitleImg(), viewHolder.report_iamge,HKApplication.options(R.drawable.user_default_photo));
			String title=reportArray.get(position).getTitle();
			// Titles over 50 characters are cut to their first 50, then "..." is added; shorter
			// titles are shown whole.
			viewHolder.report_content.setText(title.length()>50?title.substring(0, 50)+"...":title);
			return convertView;
		}
		
	}

}
