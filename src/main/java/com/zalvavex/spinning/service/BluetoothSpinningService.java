/*
 * Exposes a BLE link to the bike to clients in the same process. A client binds, calls
 * initialize() to get the adapter, then connect(address). Once connected, the GATT callback starts
 * service discovery. When discovery finishes, it turns on notifications for the notify
 * characteristic and keeps the write characteristic. Each incoming frame is broadcast with its
 * bytes and passed to BleUtil.checkCommand. WriteValue sends commands through the stored
 * characteristic. connect and the disconnect branch of the callback share mBluetoothGatt and
 * mWriteCharacteristic, and they lock on the service instance when they change them.
 */
package com.zalvavex.spinning.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalvavex.spinning.unit.BleUtil;
import com.zalvavex.spinning.unit.LogUtil;

import java.util.Arrays;
import java.util.UUID;

/**
 * 动感单车的蓝牙(BLE)连接服务：连接、收数据帧（广播出去）、发指令
 */
public class BluetoothSpinningService extends Service {
	private static final String TAG = "BluetoothSpinningService";

	// 单车的服务和特征值（通知：单车发数据；写：app发指令）
	public static final UUID SPINNING_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID SPINNING_NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID SPINNING_WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	// 打开通知用的描述符
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * These are private, so any receiver has to register exactly these action strings.
	 */
	private static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	private static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	private static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	private static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	/**
	 * Every onBind returns this, which hands bound clients this service instance directly.
	 */
	private final IBinder mBinder = new LocalBinder();

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Address from the last connect call; together with a non-null mBluetoothGatt it turns a
	 * repeat connect into a no-op.
	 */
	private String mBluetoothDeviceAddress;
	/**
	 * Current GATT client: set by connect, and cleared under the service lock when this same
	 * connection reports a disconnect.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Null until service discovery succeeds, so WriteValue silently drops commands sent before
	 * that point.
	 */
	private BluetoothGattCharacteristic mWriteCharacteristic;

	public class LocalBinder extends Binder {
		public BluetoothSpinningService getService() {
			return BluetoothSpinningService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * @return false：手机不能用BLE
	 */
	public boolean initialize() {
		// This must succeed before connect, because connect returns false while mBluetoothAdapter
		// is null.
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			LogUtil.e(TAG, "initialize", "no BluetoothManager");
			return false;
		}
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			LogUtil.e(TAG, "initialize", "no BluetoothAdapter");
			return false;
		}
		return true;
	}

	/**
	 * 连接单车。已在连接(或正在连接)同一地址时直接返回true
	 */
	public synchronized boolean connect(String address) {
		// A null adapter means initialize was not called or failed; a null or empty address is
		// rejected too.
		if (mBluetoothAdapter == null || TextUtils.isEmpty(address)) {
			return false;
		}
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			return true;
		}
		// A different address closes the old client first, so only one GATT connection is held at
		// a time.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			mWriteCharacteristic = null;
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// autoConnect false makes a direct connection attempt; its outcome arrives in
		// mGattCallback, not here.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		// The address is recorded even if connectGatt returned null, but a later call with this
		// address still retries, because the early return needs a non-null gatt.
		mBluetoothDeviceAddress = address;
		LogUtil.i(TAG, "connect", address);
		return mBluetoothGatt != null;
	}

	/**
	 * 给单车发指令，未连接时什么也不做
	 */
	public void WriteValue(byte[] value) {
		// The fields are copied to locals so that a disconnect clearing them between the check and
		// the write cannot cause a null dereference.
		BluetoothGatt gatt = mBluetoothGatt;
		BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
		if (gatt == null || characteristic == null) {
			return;
		}
		characteristic.setValue(value);
		// Returns at once; this callback does not override onCharacteristicWrite, so the write's
		// outcome is not observed.
		gatt.writeCharacteristic(characteristic);
	}

	private void broadcastUpdate(String action) {
		sendBroadcast(new Intent(action));
	}

	private void broadcastData(byte[] data) {
		// Each frame is logged as a decimal byte list, broadcast under EXTRA_DATA, then handed to
		// BleUtil.checkCommand in the same call.
		LogUtil.i(TAG, "data", Arrays.toString(data));
		Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		intent.putExtra(EXTRA_DATA, data);
		sendBroadcast(intent);
		BleUtil.checkCommand(this, data);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Notifications and the write characteristic are set up only once onServicesDiscovered
			// runs.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				LogUtil.i(TAG, "onConnectionStateChange", "connected");
				broadcastUpdate(ACTION_GATT_CONNECTED);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				LogUtil.i(TAG, "onConnectionStateChange", "disconnected " + status);
				// 关掉旧连接，下次connect重新建立
				synchronized (BluetoothSpinningService.this) {
					if (gatt == mBluetoothGatt) {
						mBluetoothGatt = null;
						mWriteCharacteristic = null;
					}
				}
				// Closed on every disconnect; because mBluetoothGatt is now null, the next connect
				// with the same address opens a fresh client.
				gatt.close();
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// On failure nothing is enabled and mWriteCharacteristic stays null, so writes remain
			// no-ops until the next connection.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				LogUtil.w(TAG, "onServicesDiscovered", "status " + status);
				return;
			}
			BluetoothGattService service = gatt.getService(SPINNING_SERVICE_UUID);
			if (service == null) {
				LogUtil.w(TAG, "onServicesDiscovered", "no spinning service");
				return;
			}
			BluetoothGattCharacteristic notify = service.getCharacteristic(SPINNING_NOTIFY_UUID);
			if (notify != null) {
				// The local flag alone does not start the stream; writing
				// ENABLE_NOTIFICATION_VALUE to the 0x2902 descriptor is what asks the bike to
				// send.
				gatt.setCharacteristicNotification(notify, true);
				BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
				if (descriptor != null) {
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);
				}
			}
			// This may be null if the service lacks the characteristic, in which case WriteValue
			// does nothing.
			mWriteCharacteristic = service.getCharacteristic(SPINNING_WRITE_UUID);
			// Sent even when the notify characteristic or descriptor was missing, so this
			// broadcast does not prove that data will arrive.
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
		}

		// 各版本都会调用（Android 13 起另有三参数的版本，同一帧两个都会回调）
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastData(characteristic.getValue());
		}
	};
}
