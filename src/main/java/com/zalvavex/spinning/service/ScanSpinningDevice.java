/*
 * Runs a repeating Bluetooth LE scan for devices whose name contains a fixed marker, and reports
 * each match's address to a listener and to a shared global. The constructor decides when the
 * first scan starts. After that, scanHandler cycles the scan on, off after five seconds, and on
 * again one second later. The cycle continues until stop() sets the flag that blocks further
 * starts. The handler binds to the Looper of the thread that builds this object, so construction
 * must happen on a thread that has a Looper.
 */
package com.zalvavex.spinning.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zalvavex.spinning.R;
import com.zalvavex.spinning.activity.MainActivity;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.unit.LogUtil;

public class ScanSpinningDevice {
	protected static final String TAG = "ScanSpinningDevice";
	private BluetoothAdapter mBluetoothAdapter;
	private static final long SCAN_PERIOD = 5000;
	private BluetoothDevice mBluetoothDevice = null;
	private Context context;
	private SearchListener mSearchListener;
	private boolean stopped = false;

	public ScanSpinningDevice(MainActivity mContext, SearchListener mSearchListener) {
		this.context = mContext;
		this.mSearchListener = mSearchListener;
		final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// With no adapter the user sees a toast and no scan is ever scheduled. When the radio is
		// off, enable() is asynchronous, so the first scan waits 1500 ms for it to come up.
		if (mBluetoothAdapter == null) {
			Toast.makeText(context, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
		} else if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
			mBluetoothAdapter.enable();
			scanHandler.sendEmptyMessageDelayed(1, 1500);
		} else {
			scanHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Message 0 stops the LE scan and message 1 starts one. Each runs on a new thread. After stop()
	 * message 1 starts no more scans.
	 */
	public Handler scanHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if (mBluetoothAdapter != null) {
								mBluetoothAdapter.stopLeScan(mLeScanCallback);
							}
						} catch (Exception e) {
						}
					}
				}).start();
				break;
			case 1:
				if (stopped) {
					break;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (mBluetoothAdapter != null) {
							try {
								mBluetoothAdapter.startLeScan(mLeScanCallback);
								// 5秒后停止搜索。
								scanHandler.sendEmptyMessageDelayed(0, SCAN_PERIOD);
								// Each cycle queues its own stop at 5000 ms and its next start at
								// 6000 ms. For example, a scan started at t=0 stops at 5000 and
								// restarts at 6000, leaving a one-second idle gap.
								scanHandler.sendEmptyMessageDelayed(1, SCAN_PERIOD + 1000);
							} catch (Exception e) {
							}
						}
					}
				}).start();
				break;
			}
		}
	};
	private int start_interval = 6000;

	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			final String name = device.getName();
			if (name != null) {
				LogUtil.v(TAG, "onLeScan", "name=" + name);
				// Nothing here filters repeats, so the listener and GVariable can receive the same
				// address more than once.
				if (name.contains("HK_Spinning")) {
					mBluetoothDevice = device;
					GVariable.treadmillDevice = device.getAddress();
					if (mSearchListener != null)
						mSearchListener.setAddress(device.getAddress());
				}
			}
		}
	};

	/**
	 * 停止搜索：结束当前的扫描，不再定时重新扫描
	 */
	public void stop() {
		// Delayed start messages stay queued, but each one finds this flag set and does nothing.
		stopped = true;
		scanHandler.sendEmptyMessage(0);
	}

	public interface SearchListener {
		public void setAddress(String address);
	}
}
