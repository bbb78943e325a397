/*
 * Stand-in for the spinning bike, on Robolectric's Bluetooth shadows (no radio). Once a second (main looper clock) it
 * announces a device named HK_Spinning_01 to the app's LE scan callbacks while it has no link; it takes the app's GATT
 * connection with the service BluetoothSpinningService looks for (fff0: notify fff1, write fff2); while linked it
 * rides on by one second if not stopped (25.3 km/h, 0.2 kcal/s, heart rate 88) and sends its state as the 20-byte
 * frame the home tab parses; it obeys the app's start/stop/clear commands. Layouts: shared notes/main-home-bike.md §9.
 * Start it before the app scans: StubBike.start(); drop() ends the link as a bike going out of range.
 */
package stub.bike;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalvavex.spinning.service.BluetoothSpinningService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.UUID;

public class StubBike {
	public static final String NAME = "HK_Spinning_01";
	public static final String ADDRESS = "12:34:56:78:9A:BC";
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final BluetoothGattService service = new BluetoothGattService(
			BluetoothSpinningService.SPINNING_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
			BluetoothSpinningService.SPINNING_NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
	private final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
			BluetoothSpinningService.SPINNING_WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE,
			BluetoothGattCharacteristic.PERMISSION_WRITE);
	private BluetoothGatt gatt; // the app's link, null while there is none
	private BluetoothGattCallback app;

	// ride state: session distance (m), time (s) and calories (0.1 kcal); total distance (m); stopped or running
	private double metres, totalMetres = 123400;
	private int seconds, calories;
	private boolean running = true;

	private StubBike() {
		adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
				.getAdapter();
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		service.addCharacteristic(write);
		shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			public void onNewGattConnection(final BluetoothGatt newGatt) {
				handler.post(new Runnable() {
					public void run() {
						link(newGatt);
					}
				});
			}
		});
	}

	/** Switches the bike on: from now on it announces itself and rides once a second. */
	public static StubBike start() {
		StubBike bike = new StubBike();
		bike.handler.postDelayed(bike.tick, 1000);
		return bike;
	}

	/** Ends the link from the bike's side. */
	public void drop() {
		BluetoothGatt old = gatt;
		gatt = null;
		shadowOf(old).notifyDisconnection(ADDRESS);
	}

	private final Runnable tick = new Runnable() {
		public void run() {
			if (gatt == null) {
				announce();
			} else {
				if (running) {
					seconds++;
					metres += 25.3 / 3.6;
					totalMetres += 25.3 / 3.6;
					calories += 2;
				}
				byte[] frame = frame();
				notify.setValue(frame); // as the framework does before it calls back
				app.onCharacteristicChanged(gatt, notify, frame);
			}
			handler.postDelayed(this, 1000);
		}
	};

	private void announce() {
		byte[] name = NAME.getBytes();
		byte[] record = new byte[name.length + 2]; // one advertising field: the complete local name
		record[0] = (byte) (name.length + 1);
		record[1] = 0x09;
		System.arraycopy(name, 0, record, 2, name.length);
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, -60, record);
		}
	}

	private void link(BluetoothGatt newGatt) {
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() { // passes everything on to the app and takes its commands
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(g, descriptor, status);
			}

			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
				if (characteristic.getUuid().equals(write.getUuid())) {
					obey(characteristic.getValue());
				}
				app.onCharacteristicWrite(g, characteristic, status);
			}
		});
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		gatt = newGatt;
		shadow.notifyConnection(ADDRESS);
	}

	/** Command: 5A 80, run (0 start, 1 stop), clear (1 = zero the session), 0 x 15, byte sum. */
	private void obey(byte[] c) {
		if (c.length != 20 || c[0] != 0x5A || c[1] != (byte) 0x80 || c[19] != sum(c)) {
			return;
		}
		running = c[2] == 0;
		if (c[3] == 1) {
			metres = 0;
			seconds = 0;
			calories = 0;
		}
	}

	/** Frame: 5A 80, unit, km + km/100, total km/10 + km/10 %, battery, min, s, total min, s, kcal/10 + kcal*10 %, run
	 * state (0 running), heart rate, km/h /10 + km/h*10 %, 0, byte sum. */
	private byte[] frame() {
		int m = (int) metres, total = (int) (totalMetres / 100), speed = running ? 253 : 0;
		byte[] f = {0x5A, (byte) 0x80, 0, (byte) (m / 1000), (byte) (m % 1000 / 10), (byte) (total / 100),
				(byte) (total % 100), 80, (byte) (seconds / 60), (byte) (seconds % 60), 0, 0, (byte) (calories / 100),
				(byte) (calories % 100), (byte) (running ? 0 : 1), (byte) (running ? 88 : 0), (byte) (speed / 100),
				(byte) (speed % 100), 0, 0};
		f[19] = sum(f);
		return f;
	}

	private static byte sum(byte[] b) {
		byte s = 0;
		for (int i = 0; i < 19; i++) {
			s += b[i];
		}
		return s;
	}
}
