/*
 * Hosts the three-tab main screen and keeps a Bluetooth LE link to the spinning device alive in
 * the background. A ViewPager holding three fragments and a bottom RadioGroup drive each other
 * through two listeners, so the selected tab and the shown page stay in step. At startup an update
 * check runs at once. One second later Bluetooth is switched on if needed, a device scan starts,
 * and a receiver begins listening for adapter and GATT disconnect broadcasts. The scanner, the
 * receiver and the service connection share the device address and the bound service through
 * GVariable, and they retry the connect or rescan when a connect fails.
 */
package com.zalvavex.spinning.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.UpdateDialog;
import com.zalvavex.spinning.fragment.MainBottonHomeFragmentNew;
import com.zalvavex.spinning.fragment.MainBottonMyFragmentNew;
import com.zalvavex.spinning.fragment.MenuDiscoveryFragment;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.service.BluetoothSpinningService;
import com.zalvavex.spinning.service.DownloadService;
import com.zalvavex.spinning.service.ScanSpinningDevice;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.TimeUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

	private String TAG = "MainActivity";
	private ViewPager main_container;
	private ArrayList<Fragment> fragmentList;
	private MainBottonHomeFragmentNew homeFragment;
	private MenuDiscoveryFragment notifictionFragment;
	private MainBottonMyFragmentNew myFragment;
	/**
	 * Per-page flags read by instantiateItem. A true entry makes the adapter swap that page's
	 * fragment for the one in fragmentList, and the flag is then reset to false.
	 */
	private boolean[] fragmentsUpdateFlag = new boolean[3];
	/**
	 * Number of back presses pending in onKeyDown's three-second exit window. At 0 the next back
	 * press only warns; at 1 it saves the data and exits.
	 */
	private int backPressCount;
	private RadioButton mbm_home_btn, mbm_notifation_btn, mbm_my_btn;
	/**
	 * Time in milliseconds of the last back key release that showed the exit warning in onKeyUp.
	 * Because it starts at 0, the first release always falls outside the three-second window.
	 */
	private long firstTime = 0;
	/**
	 * 底部分界面RadioGroup的监听
	 */
	private RadioGroup.OnCheckedChangeListener onCheckListener = new RadioGroup.OnCheckedChangeListener() {

		// Maps the checked tab button to pager index 0, 1 or 2 without a scroll animation. This
		// order must match the order in which initFragment adds the fragments.
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.mbm_home_btn:
				main_container.setCurrentItem(0, false);
				break;
			case R.id.mbm_notifation_btn:
				main_container.setCurrentItem(1, false);
				break;
			case R.id.mbm_my_btn:
				main_container.setCurrentItem(2, false);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		RadioGroup main_tab_group = (RadioGroup) findViewById(R.id.main_tab_group);
		mbm_home_btn = (RadioButton) findViewById(R.id.mbm_home_btn);
		mbm_notifation_btn = (RadioButton) findViewById(R.id.mbm_notifation_btn);
		mbm_my_btn = (RadioButton) findViewById(R.id.mbm_my_btn);
		main_container = (ViewPager) findViewById(R.id.main_container);
		initFragment();
		MyFragmentPagerAdapter fragmentPagerAdapter = new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragmentList);
		// With only three pages, a limit of 3 keeps every page's fragment alive instead of
		// recreating it when the user switches tabs.
		main_container.setOffscreenPageLimit(3);
		main_container.setAdapter(fragmentPagerAdapter);
		main_container.setCurrentItem(0, false);
		MyOnPageChangeListener myOnPageChangeListener = new MyOnPageChangeListener();
		main_container.setOnPageChangeListener(myOnPageChangeListener);
		main_tab_group.setOnCheckedChangeListener(onCheckListener);

		// Passing true marks this as the automatic startup check, so a failed request shows no
		// toast.
		checkUpdate(true);

		final Handler handler = new Handler();
		// Bluetooth setup and receiver registration run one second after onCreate instead of
		// inline.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				initTreadmillBlueTooth();
				registerBTReceiver();
			}
		}, 1000);

		// When the launching intent carries isFirstRegister=true, a long hint toast is posted one
		// second later.
		if (getIntent().getBooleanExtra("isFirstRegister", false)) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					ToastUtil
							.getLongToast(MainActivity.this, R.string.loginthreadinfo);
				}
			}, 1000);

		}
		// Copies the stored login token into the shared GVariable field. An empty string means no
		// token is stored.
		GVariable.msgToken = PreferenceUtil.getString(this, "key_token", "");
		
		loadLastData();
		
		PushAgent.getInstance(this).onAppStart();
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
	
	/**
	 * Restores the shared rate values that saveData stored in the "step" preference as
	 * "rate,count". For example, "1.5,20" sets rate to 1.5 and rateCount to 20. A missing
	 * preference splits into a single empty element, so the length check leaves both fields
	 * untouched.
	 */
	private void loadLastData(){
		String getStep = PreferenceUtil.getString(this, "step", "");
		
		String[] step=getStep.split(",");
		if(step!=null && step.length==2){
			GVariable.rate=Float.parseFloat(step[0]);
			GVariable.rateCount=Integer.parseInt(step[1]);
		}
	}
	
	/**
	 * Writes the shared rate and count back as "rate,count" only when both are positive, so zero
	 * values never overwrite a previously saved pair.
	 */
	private void saveData(){
		if(GVariable.rate>0 && GVariable.rateCount>0){
			String step=GVariable.rate+","+GVariable.rateCount;
			Log.i(TAG, "step="+step);
			PreferenceUtil.setString(this, "step", step);
		}
	}

	/**
	 * Two-press exit. The first back press warns and sets backPressCount to 1; a second one within
	 * three seconds saves the rate data and ends the process. Any other key goes to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && backPressCount == 0) {
			Toast.makeText(this, R.string.exitapp, Toast.LENGTH_SHORT).show();
			backPressCount++;
			// Resets the counter after three seconds, so a later back press starts a new warning
			// cycle.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					backPressCount--;
				}

			}, 3000);
		} else if (keyCode == KeyEvent.KEYCODE_BACK && 1 == backPressCount) {
			// saveData must run first, since System.exit ends the process right away.
			saveData();
			finish();
			System.exit(0);

		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * 
	 * 初始化fragment
	 */
	private void initFragment() {
		// Fragments are added in tab order: home, discovery, my. Both listeners and the adapter
		// rely on these indices 0 to 2.
		homeFragment = new MainBottonHomeFragmentNew();
		notifictionFragment = new MenuDiscoveryFragment();
		myFragment = new MainBottonMyFragmentNew();
		fragmentList = new ArrayList<Fragment>();
		fragmentList.add(homeFragment);
		fragmentList.add(notifictionFragment);
		fragmentList.add(myFragment);
	}

	/**
	 * Pager adapter over the fixed fragment list. It keeps its own FragmentManager reference so
	 * instantiateItem can run replacement transactions.
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		private FragmentManager fm;
		ArrayList<Fragment> list;

		public MyFragmentPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> list) {
			super(fm);
			this.fm = fm;
			this.list = list;
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base adapter first finds or creates the fragment for this position. If the
			// position's update flag is set, that fragment is removed and the list's fragment is
			// added under the same tag, so the base class finds the replacement next time. Indices
			// are taken modulo the list and flag sizes, so position 4 in a three-page list maps to
			// index 1.
			Fragment fragment = (Fragment) super.instantiateItem(container,
					position);
			String fragmentTag = fragment.getTag();
			if (fragmentsUpdateFlag[position % fragmentsUpdateFlag.length]) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fragment);
				fragment = list.get(position % list.size());
				ft.add(container.getId(), fragment, fragmentTag);
				ft.attach(fragment);
				ft.commit();
				fragmentsUpdateFlag[position % fragmentsUpdateFlag.length] = false;
			}
			return fragment;
		}

		/**
		 * Left empty, so fragments are never detached or removed when a page leaves the pager, and
		 * they keep their views and state.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Checks the tab button for the newly shown page. The RadioGroup listener then requests
		 * the same page, so swiping and tapping stay in step.
		 */
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				mbm_home_btn.setChecked(true);
				break;
			case 1:
				mbm_notifation_btn.setChecked(true);
				break;
			case 2:
				mbm_my_btn.setChecked(true);
				break;
			}

		}
	}

	/**
	 * Back key releases are handled with time stamps. If more than 3000 ms have passed since
	 * firstTime, a short toast warns and the time is stored; a second release inside that window
	 * saves the rate data and ends the process. For example, releases at 10000 and 11500 ms exit,
	 * while releases at 10000 and 14000 ms only warn twice.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			long secondTime = System.currentTimeMillis();
			if (secondTime - firstTime > 1000 * 3) {
				ToastUtil.getShortToast(MainActivity.this, R.string.exitapp);
				firstTime = secondTime;// 更新firstTime
				return true;
			} else { // 两次按键小于3秒时，保存数据后退出应用
				saveData();
				System.exit(0);
			}
			break;
		default:
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the Bluetooth broadcast receiver and stops any running scan.
		unregisterBTReceiver();
		if (scanBle != null)
			scanBle.stop();
	}

	private class BTBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
					LogUtil.e(TAG, "BTBroadcastReceiver", "蓝牙打开");

					// With no saved device address, a fresh scan is the only option. Otherwise the
					// saved address is tried first.
					if (TextUtils.isEmpty(GVariable.treadmillDevice))
						scanBleDevice();
					else {
						// If the service is not bound yet, the else branch binds it, and
						// onServiceConnected then connects to the saved address.
						if (GVariable.bluetoothLeService != null) {
							final boolean connected = GVariable.bluetoothLeService
									.connect(GVariable.treadmillDevice);
							
							// The result of connect is captured now and checked three seconds
							// later. A false result restarts the scan.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!connected) {
										scanBleDevice();
									}
								}
								
							},3000);
						} else
							initBleService();
					}
				}else if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF){
					LogUtil.e(TAG, "BTBroadcastReceiver", "蓝牙关闭");
					
				}

			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				LogUtil.i(TAG, "断开后又重新搜索蓝牙");
				final byte[] data = intent
						.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				// Any extra payload bytes are only logged; the scan restarts either way.
				if (data != null) {
					Log.i(TAG, Arrays.toString(data));
				}
				
				scanBleDevice();
			}
		}

	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// Publishes the bound service through GVariable so the receiver and the scan listener
			// can reach it. onServiceDisconnected sets it back to null, which those callers check
			// before using it.
			GVariable.bluetoothLeService = ((BluetoothSpinningService.LocalBinder) service)
					.getService();
			// If the service cannot initialize Bluetooth, the activity is finished.
			if (!GVariable.bluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			
			Log.i(TAG, "连接蓝牙3");
			// Connects to the address stored in GVariable.treadmillDevice, which the scan listener
			// sets before binding.
			GVariable.bluetoothLeService.connect(GVariable.treadmillDevice);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			GVariable.bluetoothLeService = null;
		}

	};

	private BluetoothAdapter mBluetoothAdapter;
	private BTBroadcastReceiver mBTReceiver;

	/**
	 * The receiver is registered on the application context, so unregisterBTReceiver uses the
	 * application as well. A null mBTReceiver means registration never ran.
	 */
	private void registerBTReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		mBTReceiver = new BTBroadcastReceiver();
		getApplicationContext().registerReceiver(mBTReceiver, intentFilter);
	}

	private void unregisterBTReceiver() {
		if (mBTReceiver != null)
			getApplication().unregisterReceiver(mBTReceiver);
	}

	@SuppressLint("NewApi")
	private void initTreadmillBlueTooth() {
		// Use this check to determine whether BLE is supported on the device.
		// Then you can
		// selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Missing BLE support only shows a toast; the setup below still runs.
			Toast.makeText(this, R.string.bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
		}

		final BluetoothManager bManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = bManager.getAdapter();
		// Any exception here, such as a null adapter on a device without Bluetooth, is swallowed,
		// so startup continues without a scan.
		try {
			int mblueToothState = mBluetoothAdapter.getState();
			if (mblueToothState == BluetoothAdapter.STATE_ON) {
				scanBleDevice();
			} else {
				// When the adapter is off, enable is requested and the scan starts right after,
				// without waiting for STATE_ON. The receiver handles the later STATE_ON broadcast.
				final Handler handler = new Handler();
				handler.post(new Runnable() {
					public void run() {
						mBluetoothAdapter.enable();
						scanBleDevice();
					}
				});
			}
		} catch (Exception e) {
		}
	}

	private ScanSpinningDevice scanBle = null;

	/**
	 * Replaces any running scanner with a new one, so at most one ScanSpinningDevice is active.
	 * The listener's setAddress receives the address of a found device.
	 */
	private void scanBleDevice() {

		if (scanBle != null)
			scanBle.stop();
		scanBle = null;
		ScanSpinningDevice.SearchListener searchLister = new ScanSpinningDevice.SearchListener() {
			@Override
			public void setAddress(String address) {
				LogUtil.w(TAG,"scanBleDevice", "连接蓝牙："+address);
				// The address is saved first so that a later bind or adapter-on event reconnects
				// to the same device.
				GVariable.treadmillDevice = address;
				if (GVariable.bluetoothLeService != null) {
					Log.i(TAG, "连接蓝牙1");
					final boolean connected = GVariable.bluetoothLeService
							.connect(GVariable.treadmillDevice);
					// Retry chain: if the first connect returned false, a second connect is tried
					// after 3 s. If that also returns false, a full rescan starts 3 s later, so a
					// failing device is rescanned after about 6 s.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!connected) {
								Log.i(TAG, "连接蓝牙2");
								final boolean reconnected = GVariable.bluetoothLeService
										.connect(GVariable.treadmillDevice);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										if (!reconnected) {
											scanBleDevice();
										}
									}
									
								},3000);
							}
						}
						
					},3000);
				} else
					initBleService();
			}
		};
		scanBle = new ScanSpinningDevice(this, searchLister);

	}

	private void initBleService() {
		Intent gattServiceIntent = new Intent(this,
				BluetoothSpinningService.class);
		// Binds through the application context with BIND_AUTO_CREATE, so the service is created
		// if needed. The logged boolean only says whether the bind request was accepted; the
		// connect itself happens later in onServiceConnected.
		boolean isBind = getApplicationContext().bindService(gattServiceIntent,
				mServiceConnection, BIND_AUTO_CREATE);
		Log.w(TAG, "Try to bindService=" + isBind);
	}
	
	/**
	 * Asks the server whether an update exists, sending the app id, device data and version code.
	 * When isCheckFlag is true, a failed request shows no toast.
	 */
	private void checkUpdate(final boolean isCheckFlag) {
		RequestParams params = new RequestParams();
		String requestId = HKApplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		params.put("requestId",requestId);
		params.put("platType","A");
		params.put("platDesc",Build.MODEL);
		params.put("deviceId",tm.getDeviceId());
		params.put("method","start");
		params.put("appVersion",getVersion()+"");
		params.put("deviceModel",Build.MODEL);
		params.put("platType", "A");
		params.put("platDesc", android.os.Build.VERSION.RELEASE);
		try {
			
			params.put("appVersion", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		HttpUtil.get(Urls.address, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (!isCheckFlag)
							Toast.makeText(MainActivity.this,
									R.string.update_failed, Toast.LENGTH_SHORT).show();

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(TAG,
								"checkUpdate/onSuccess" + response.toString());
						// The expected response shape is result.versionCheck, holding needUpdate,
						// allowSkip and downloadUrl. If the object is missing at either level,
						// handling ends silently.
						JSONObject result = response.optJSONObject("result");
						if(result!=null ){
						JSONObject versionCheck = result.optJSONObject("versionCheck");
						if(versionCheck!=null ){
						String needUpdate = versionCheck.optString("needUpdate");
						String allowSkip = versionCheck.optString("allowSkip");
						versionCheck.optString("verDesc");
						final String httpurl = versionCheck.optString("downloadUrl");
						// needUpdate "Y" with allowSkip "N" starts the download at once, with no
						// dialog. Any other allowSkip value offers the update through UpdateDialog
						// instead.
						if (null != needUpdate && needUpdate.equals("Y")) {
							if (null != allowSkip && allowSkip.equals("N")) {
								try {
									download(httpurl);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							else {
								
								UpdateDialog alerDialog = new UpdateDialog(MainActivity.this, new UpdateDialog.AlertListener() {
									@Override
									public void alert() {
										try {
											download(httpurl);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
								// The dialog is shown only when the second element returned by
								// TimeUtil.compareTimes, comparing now with the stored "time"
								// preference, exceeds 12. A missing preference defaults to 0.
								Long OldTime = PreferenceUtil.getLong(MainActivity.this, "time", 0L);
								long[] times = TimeUtil.compareTimes(new Date(
										System.currentTimeMillis()), new Date(
										OldTime));
								LogUtil.i(TAG, "time"+times[0]+","+times[1]+","+times[2]);
									if (times!=null&&times.length>2
											&& times[1] > 12) {
										alerDialog.show();		
										// Storing the current time after showing the dialog
										// restarts the interval, so the dialog stays hidden until
										// the gap exceeds 12 again.
										PreferenceUtil.setLong(MainActivity.this, "time", System.currentTimeMillis());
									}
								
							}
						}
						}
						}
						
						
					}

					@Override
					public void setRequestURI(URI requestURI) {
						Log.i(TAG, "checkUpdate/setRequestURI" + requestURI.toString());
					}
				});
	}
	
	/**
	 * Returns the package versionCode, or 0 if the package lookup fails.
	 */
	private int getVersion() {
		int versionCode = 0;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	private void download(String dl) throws Exception {
		// From Gingerbread on, the URL is passed to DownloadService as the url extra. Older
		// systems open it in the browser through ACTION_VIEW.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Intent service = new Intent(MainActivity.this,
					DownloadService.class);
			service.putExtra("url", dl);
			startService(service);
		} else {
			// 低于gingerBread的版本，使用手机的浏览器下载
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(dl));
			startActivity(intent);
		}
	}
}
