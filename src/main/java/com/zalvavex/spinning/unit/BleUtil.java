/*
 * Parses status packets from the device into a broadcast Intent and builds randomised six-byte
 * replies. checkCommand reads fixed byte positions of a packet at least 16 bytes long, logs each
 * field and the checksum result, and broadcasts the fields under ACTION_TO_HOME. getByte picks one
 * of six byte layouts based on the incoming packet.
 */
package com.zalvavex.spinning.unit;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.Random;

public class BleUtil {
	private static final String TAG = "BleUtil";

	public static void countCalorie(Context context) {

	}

	public static void countDistance() {

	}

	/**
	 * 当app接收到信息时，判断其合法性
	 * 
	 * @param bs
	 */
	public static void checkCommand(Context context, byte[] bs) {
		// Null or shorter packets are dropped without a log. The checksum byte is always the last
		// one, so in a 16-byte packet bs[15] is both the rate and the checksum.
		if (bs != null && bs.length >= 16) {
			// -128 is the signed Java byte for 0x80.
			if (bs[0] == 0x5A && bs[1] == -128) {
				Intent intent = new Intent(ACTION_TO_HOME);
				if (bs[2] == 0) {
					Log.i(TAG, "速度单位是Km/h,里程单位km");
				} else if (bs[2] == 1) {
					Log.i(TAG, "速度单位是miles/h,里程单位miles");
				}
				Log.i(TAG, "发送：" + bs[2]);
				intent.putExtra("speedUnit", bs[2] + "");
				Log.i(TAG, "单次距离：" + bs[3] + "." + bs[4]);
				// The two bytes are joined as text, not scaled: bytes 12 and 5 give "12.5", and
				// bytes 1 and 25 give "1.25".
				intent.putExtra("distanceSingle", bs[3] + "." + bs[4]);
				Log.i(TAG, "总距离：" + bs[5] + "." + bs[6]);
				intent.putExtra("distanceAll", bs[5] + "." + bs[6]);
				Log.i(TAG, "剩余电量：" + bs[7]);
				intent.putExtra("electric", bs[7]);
				Log.i(TAG, "单次运动：" + bs[8] + "分" + bs[9] + "秒");
				intent.putExtra("runningSingle", bs[8] + "," + bs[9] + "秒");
				Log.i(TAG, "累计运动：" + bs[10] + "分" + bs[11] + "秒");
				intent.putExtra("runningAll", bs[10] + "分" + bs[11] + "秒");
				// Calories are bs[12] tens and bs[13] units and tenths: bytes 5 and 67 give "56.7".
				Log.i(TAG, "消耗卡路里：" + (bs[12] * 10 + bs[13] / 10) + "." + bs[13] % 10 + "CAL");
				intent.putExtra("heat", (bs[12] * 10 + bs[13] / 10) + "." + bs[13] % 10 + "CAL");
				Log.i(TAG, "心率：" + bs[15]);
				intent.putExtra("rate", bs[15]);

				// The checksum is the sum of every byte but the last, wrapped to a signed byte; a
				// sum of 300 stores 44.
				byte result = 0;
				for (int i = 0; i < bs.length - 1; i++) {
					//jiaoyan
					result += bs[i];
				}
				Log.i(TAG, result + "," + bs[bs.length - 1]);
				if (result == bs[bs.length - 1]) {
					Log.i(TAG, "数据可以使用");
				} else {
					Log.i(TAG, "数据有误，无法使用");
				}
				// The checksum result is only logged; the broadcast is sent whether or not it
				// matched.
				context.sendBroadcast(intent);
			} else {
				Log.i(BleUtil.TAG, "收到值：" + bs[0] + "," + bs[1] + "app校验值：" + bs[0] + "," + bs[1]);
			}

		}
	}

	// Intent actions
	public final static String ACTION_TREADMILL_CONNECTED = "com.zalvavex.treadmill.connected";
	public final static String ACTION_TREADMILL_DISCONNECTED = "com.zalvavex.treadmill.disconnected";
	public final static String ACTION_START_SWITCH = "com.zalvavex.treadmill.start.switch";
	public final static String ACTION_RECEIVE_SPEED = "com.zalvavex.receive.speed";
	public final static String ACTION_RECEIVE_SLOPE = "com.zalvavex.receive.slope";
	public final static String ACTION_TO_HOME = "com.zalvavex.spinning.to.home";
	public final static String ACTION_BACK_TO_HOME = "com.zalvavex.back.to.home";

	public static byte[] getByte(byte[] bs) {
		byte[] result = null;
		if (bs == null || bs.length < 6) {
			return result;
		}
		Random mRandom = new Random();
		// Both values are 0 to 4, so the sum (at most 8) and the product (at most 16) fit in a
		// byte.
		int val1 = mRandom.nextInt(5);
		int val2 = mRandom.nextInt(5);
		// A non-negative bs[5] selects a layout by its remainder mod 6. For example, 7 gives case
		// 1, and with val1 2 and val2 3 the reply is {8, 4, 2, 3, 6, 5}. A negative bs[5] leaves a
		// negative remainder that matches no case, so null is returned.
		int jiaoyan = bs[5];
		switch (jiaoyan % 6) {
		case 0:
			result = new byte[] { 0x08, 0x04, (byte) val1, (byte) val2, (byte) (val1 + val2), (byte) (val1 * val2) };
			break;

		case 1:
			result = new byte[] { 0x08, 0x04, (byte) val1, (byte) val2, (byte) (val1 * val2), (byte) (val1 + val2) };
			break;
		case 2:
			result = new byte[] { 0x08, 0x04, (byte) (val1 + val2), (byte) val1, (byte) val2, (byte) (val1 * val2) };
			break;
		case 3:
			result = new byte[] { 0x08, 0x04, (byte) (val1 * val2), (byte) val1, (byte) val2, (byte) (val1 + val2) };
			break;
		case 4:
			result = new byte[] { 0x08, 0x04, (byte) (val1 + val2), (byte) (val1 * val2), (byte) val1, (byte) val2 };
			break;
		case 5:
			result = new byte[] { 0x08, 0x04, (byte) (val1 * val2), (byte) (val1 + val2), (byte) val1, (byte) val2 };
			break;
		}
		Log.i(TAG, "getByteresult=" + Arrays.toString(result));
		return result;
	}

}
