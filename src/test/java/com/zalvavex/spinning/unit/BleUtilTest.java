/*
 * Feeds BleUtil.checkCommand one 20-byte frame with a correct checksum and two arrays that are not
 * valid frames. It then expects exactly one broadcast, whose action and extras hold the values the
 * valid frame carries.
 */
package com.zalvavex.spinning.unit;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleUtilTest {

	@Test
	public void checkCommandTurnsAFrameIntoTheBroadcastExtras() {
		Application app = RuntimeEnvironment.getApplication();
		byte[] frame = { 0x5A, (byte) 0x80, 0, 2, 35, 12, 34, 80, 12, 34, 100, 0, 5, 67, 7, 88, 2, 35, 0, 0 };
		byte sum = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			sum += frame[i];
		}
		// The last byte is the checksum: the other 19 bytes are summed with byte wraparound, so
		// the valid frame passes the check.
		frame[frame.length - 1] = sum;
		BleUtil.checkCommand(app, frame);
		// Neither this 16-byte array nor the 3-byte one below may produce a broadcast, and the
		// count of one asserted below relies on that.
		BleUtil.checkCommand(app, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		BleUtil.checkCommand(app, new byte[] { 0x5A, (byte) 0x80, 0 });

		List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		Intent intent = sent.get(0);
		assertEquals(BleUtil.ACTION_TO_HOME, intent.getAction());
		assertEquals("0", intent.getStringExtra("speedUnit"));
		assertEquals("2.35", intent.getStringExtra("distanceSingle"));
		assertEquals("12.34", intent.getStringExtra("distanceAll"));
		assertEquals(80, intent.getByteExtra("electric", (byte) 0));
		assertEquals("12,34秒", intent.getStringExtra("runningSingle"));
		assertEquals("100分0秒", intent.getStringExtra("runningAll"));
		assertEquals("56.7CAL", intent.getStringExtra("heat"));
		assertEquals(88, intent.getByteExtra("rate", (byte) 0));
	}
}
