/*
 * Robolectric tests that drive the app's home screen against a simulated bike (StubBike) and a
 * local test server started by TestSupport. Each test signs in through open(), which starts the
 * bike and opens MainActivity, and then connect() advances the clock until a Bluetooth LE scan
 * callback is registered and the link forms. Time passes only through seconds(), which idles the
 * main looper for that many seconds and then settles, so the ride figures follow from elapsed
 * looper time. Views are read from the home tab fragment through home(), text() and icon(), and
 * server-side totals are read back with TestSupport.api. The nested Runner extends SettingsTest's
 * runner and also instruments MainActivity.
 */
package com.zalvavex.spinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.spinning.activity.DiscoverMySelfActivity;
import com.zalvavex.spinning.activity.DiscoveryPublishActivity;
import com.zalvavex.spinning.activity.MainActivity;
import com.zalvavex.spinning.activity.MyRankActivity;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.fragment.MainBottonHomeFragmentNew;
import com.zalvavex.spinning.unit.Bimp;
import com.zalvavex.spinning.view.CircleView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import stub.bike.StubBike;

/**
 * The bike, from the app's main screen, signed in, with the stand-in bike (stubs/bike). The bike
 * rides at 25.3 km/h, 0.2 kcal/s, heart rate 88, from 123.4 km in total, one second per second of the app's clock.
 */
@RunWith(BikeTest.Runner.class)
public class BikeTest {
	/**
	 * Taken from Robolectric in setUp; its shadow records every broadcast the app sends.
	 */
	private Application app;
	/**
	 * Set by open() or directly by a test; drop() cuts the link to simulate a lost connection.
	 */
	private StubBike bike;
	/**
	 * The screen the helpers search; home() looks for the home tab fragment inside it.
	 */
	private Activity main;

	@Before
	public void setUp() {
		// Runs before every test so the API calls below always have a server.
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void findsAndConnectsTheBike() {
		open("骑手一");
		// Before any scan, the status reads not connected and the connecting view shows.
		assertEquals("未连接", text(R.id.home_ble_state));
		assertEquals(View.VISIBLE, home(R.id.connecting).getVisibility());
		connect();
		assertEquals("已连接", text(R.id.home_ble_state));
		assertEquals(View.VISIBLE, home(R.id.home_link).getVisibility());
		assertEquals(View.GONE, home(R.id.connecting).getVisibility());
		assertEquals(R.drawable.home_clear, icon(R.id.home_clear));
		// One more second lets at least one data frame reach the app after the link forms.
		seconds(1);
		boolean toBleUtil = false; // the service hands each frame to BleUtil too, which broadcasts it
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			toBleUtil |= "com.zalvavex.spinning.to.home".equals(sent.getAction());
		}
		assertTrue(toBleUtil);
	}

	@Test
	public void scanningEndsWithTheMainScreen() {
		TestSupport.signIn("骑手八");
		bike = StubBike.start();
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		main = screen.get();
		connect();
		// Destroying the activity must stop scanning, so the loop below watches for any scan
		// callback afterwards.
		screen.pause().stop().destroy();
		boolean scanning = false;
		for (int i = 0; i < 7; i++) { // longer than a scan and its pause
			seconds(1);
			scanning |= !scans().isEmpty();
		}
		// No scan callback was registered during any of the seven seconds after destroy.
		assertFalse(scanning);
	}

	@Test
	public void showsTheRideLiveAndIgnoresABadFrame() {
		open("骑手二");
		connect();
		// At 25.3 km/h for 60 s the distance is 25.3 × 60 / 3600 ≈ 0.42 km, the total is 123.4 +
		// 0.4 = 123.8, and the energy is 0.2 × 60 = 12.0 kcal.
		seconds(60);
		CircleView dial = (CircleView) home(R.id.weight_Progress_Bar);
		assertEquals(0.42f, dial.getProgress(), 0.001f);
		assertEquals("01 : 00", dial.getTime());
		assertEquals("123.8", dial.getTimeAll());
		assertEquals("88bpm", text(R.id.home_hate_value));
		assertEquals(View.VISIBLE, home(R.id.home_hate_animation).getVisibility());
		assertEquals("12.0", text(R.id.home_buttom_kcalnumtext));
		seconds(30);
		// After 90 s the distance is 25.3 × 90 / 3600 ≈ 0.63 km and the energy is 0.2 × 90 = 18.0
		// kcal.
		assertEquals(0.63f, dial.getProgress(), 0.001f);
		assertEquals("01 : 30", dial.getTime());
		assertEquals("18.0", text(R.id.home_buttom_kcalnumtext));
		assertEquals(18, ((RelativeLayout.LayoutParams) home(R.id.home_bottom).getLayoutParams()).topMargin);
		// 9.99 km, 99:00, 99.0 kcal, but the last byte is not the byte sum
		byte[] bad = {0x5A, (byte) 0x80, 0, 9, 99, 12, 38, 80, 99, 0, 0, 0, 9, 90, 0, 88, 2, 53, 0, 0};
		// The frame is sent straight as the data broadcast, bypassing the bike, so only the app's
		// checksum check can reject it.
		app.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
				.putExtra("com.example.bluetooth.le.EXTRA_DATA", bad));
		TestSupport.settle();
		// The time and kcal still match the 90-second values, which shows the frame was dropped.
		assertEquals("01 : 30", dial.getTime());
		assertEquals("18.0", text(R.id.home_buttom_kcalnumtext));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theDialDrawsTheDistanceOverTheSpeed() {
		open("骑手八");
		connect();
		seconds(5);
		CircleView dial = (CircleView) home(R.id.weight_Progress_Bar);
		// A one-element array, so the anonymous Canvas subclass can count its drawBitmap calls.
		final int[] images = {0};
		// The bitmap canvas uses the dial's laid-out size; the override counts each bitmap drawn
		// into a destination rectangle.
		dial.draw(new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
				super.drawBitmap(bitmap, src, dst, paint);
				images[0]++;
			}
		});
		assertEquals(2, images[0]); // the speed's dial, then the progress dial clipped to the distance
	}

	@Test
	@Config(qualifiers = "de")
	public void showsTheRideWhereACommaMarksDecimals() {
		open("骑手六");
		connect();
		seconds(60);
		// Under a German locale the same 60 s ride must still give a progress of 0.42, so decimal
		// commas must not break the reading.
		assertEquals(0.42f, ((CircleView) home(R.id.weight_Progress_Bar)).getProgress(), 0.001f);
	}

	@Test
	public void startsAndStopsTheBike() {
		open("骑手三");
		home(R.id.home_switch).performClick();
		TestSupport.settle();
		// Pressing the switch before a bike is linked only shows a toast.
		assertEquals("请先连接单车", ShadowToast.getTextOfLatestToast());
		connect();
		seconds(2);
		assertEquals(R.drawable.home_switch_on, icon(R.id.home_switch));
		home(R.id.home_switch).performClick(); // stop
		seconds(5);
		CircleView dial = (CircleView) home(R.id.weight_Progress_Bar);
		// While stopped for five seconds the timer stays at two seconds and the heart-rate label
		// shows "P".
		assertEquals("00 : 02", dial.getTime());
		assertEquals(R.drawable.home_switch_off, icon(R.id.home_switch));
		assertEquals("P", text(R.id.home_hate_value));
		home(R.id.home_switch).performClick(); // start
		seconds(2);
		// After restarting, the timer continues from 00 : 02 instead of resetting.
		assertEquals("00 : 04", dial.getTime());
		assertEquals(R.drawable.home_switch_on, icon(R.id.home_switch));
	}

	@Test
	public void savesTheRideAndClearsIt() {
		String token = open("骑手四");
		connect();
		seconds(30);
		home(R.id.home_clear).performClick(); // under a minute: nothing is saved
		TestSupport.settle();
		// A 30-second ride is cleared without adding anything to the server totals.
		assertEquals(0, sum(token).optInt("time"));
		seconds(30);
		home(R.id.home_clear).performClick();
		TestSupport.settle();
		assertEquals("运动记录已保存", ShadowToast.getTextOfLatestToast());
		for (JSONObject sum : new JSONObject[] {sum(token),
				TestSupport.api("listUserInfo", "msgToken", token).optJSONObject("result").optJSONObject("sumRecord")}) {
			// Both the "my" and "listUserInfo" totals show one minute, 420 for the 0.42 km on the
			// dial, and 12 kcal.
			assertEquals(1, sum.optInt("time"));
			assertEquals(420, sum.optInt("distance"));
			assertEquals(12, sum.optInt("calorie"));
		}
		// The weekly record's average heart rate equals the bike's steady 88.
		assertEquals("88", TestSupport.api("listRecord", "msgToken", token, "type", "week").optJSONObject("result")
				.optString("avgHeartbeat"));
		seconds(1); // the bike has started the session again
		assertEquals("00 : 01", ((CircleView) home(R.id.weight_Progress_Bar)).getTime());
		// a token the server no longer knows: its error shows and nothing more is stored
		GVariable.msgToken = "unknown";
		seconds(60);
		home(R.id.home_clear).performClick();
		TestSupport.settle();
		// The toast shows exactly the error text the server returns for that token.
		assertEquals(TestSupport.api("record", "msgToken", "unknown").optString("error"),
				ShadowToast.getTextOfLatestToast());
		// The stored totals are unchanged from the first save.
		assertEquals(1, sum(token).optInt("time"));
	}

	@Test
	public void backTwiceWithinThreeSecondsKeepsTheHeartRateAndExits() {
		// Cleared first, so an exit recorded by an earlier test cannot satisfy the assertions
		// below.
		System.clearProperty(SettingsTest.EXIT);
		open("骑手九");
		connect();
		seconds(10);
		back();
		seconds(5); // too late: the prompt shows again
		back();
		// Two presses five seconds apart count as separate first presses, so the app does not
		// exit.
		assertNull(System.getProperty(SettingsTest.EXIT));
		seconds(1);
		back();
		// The second press within one second makes the app exit, recorded as code "0".
		assertEquals("0", System.getProperty(SettingsTest.EXIT));
		assertTrue(GVariable.rateCount > 0);
		// On exit the heart-rate sum and count are stored under "step" as "rate,count".
		assertEquals(GVariable.rate + "," + GVariable.rateCount, PreferenceUtil.getString(app, "step", ""));
	}

	@Test
	public void theSavingDialogShowsForEachSave() {
		open("骑手九");
		connect();
		for (int save = 1; save <= 2; save++) {
			seconds(60);
			home(R.id.home_clear).performClick();
			TestSupport.settle();
			// The latest dialog appears in the shown list once per save, so the same dialog is
			// shown again rather than skipped after the first save.
			assertEquals(save, Collections.frequency(ShadowDialog.getShownDialogs(), ShadowDialog.getLatestDialog()));
		}
	}

	@Test
	public void sharesTheRideToDiscovery() {
		open("骑手五");
		connect();
		seconds(10);
		home(R.id.right).performClick();
		// After 10 s the distance is 25.3 × 10 / 3600 ≈ 0.07 km and the energy is 0.2 × 10 = 2.0
		// kcal.
		assertEquals("0.07", text(R.id.publish_distance));
		assertEquals("2.0", text(R.id.publish_calorie));
		ShadowAlertDialog panel = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("发现", panel.getItems()[0]);
		panel.clickOnItem(0);
		Intent publish = shadowOf(main).getNextStartedActivity();
		assertEquals(DiscoveryPublishActivity.class.getName(), publish.getComponent().getClassName());
		assertTrue(publish.getBooleanExtra("fromDiary", false));
		View card = home(R.id.publish_middle);
		// Sharing renders the publish card into exactly one bitmap of the card's width for the
		// publish screen.
		assertEquals(1, Bimp.bmp.size());
		assertEquals(card.getWidth(), Bimp.bmp.get(0).getWidth());
	}

	@Test
	public void homeHeaderComesFromIndex() {
		// The rename happens on the server after sign-in, so showing the new name proves the
		// header is filled from the index reply.
		String token = open("旧名字", "新名字");
		JSONObject self = TestSupport.api("index", "msgToken", token).optJSONObject("result")
				.optJSONArray("appUserInfoResult").optJSONObject(0);
		assertEquals("新名字", text(R.id.fragment_home_name));
		assertEquals(self.optString("userRank"), text(R.id.home_userRank));
		home(R.id.home_rank_lin).performClick();
		assertEquals(MyRankActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		home(R.id.fragment_my_photo).performClick();
		Intent posts = shadowOf(main).getNextStartedActivity();
		assertEquals(DiscoverMySelfActivity.class.getName(), posts.getComponent().getClassName());
		assertEquals(self.optString("id"), posts.getStringExtra("id"));
		assertTrue(posts.getBooleanExtra("fromMine", false));
	}

	@Test
	public void homeHeaderReplyAfterTheScreenIsGoneIsDropped() {
		TestSupport.signIn("骑手八");
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.settle();
		for (Fragment tab : screen.get().getSupportFragmentManager().getFragments()) {
			if (tab instanceof MainBottonHomeFragmentNew) {
				tab.setUserVisibleHint(true); // as the pager does on a swipe back
			}
		}
		screen.pause().stop().destroy();
		TestSupport.settle(); // the index reply comes to the home tab without its activity
	}

	@Test
	public void showsTheDropAndFindsTheBikeAgain() {
		open("骑手七");
		connect();
		seconds(2);
		// A copy of the callbacks registered before the drop, so a later scan can be told apart
		// from the old one.
		Set<BluetoothAdapter.LeScanCallback> before = new HashSet<BluetoothAdapter.LeScanCallback>(scans());
		bike.drop();
		TestSupport.settle();
		assertEquals("未连接", text(R.id.home_ble_state));
		assertEquals(View.VISIBLE, home(R.id.connecting).getVisibility());
		// After the drop, the switch shows its closed icon.
		assertEquals(R.drawable.home_switch_close, icon(R.id.home_switch));
		// The wait ends when a callback appears that is not in the earlier set.
		TestSupport.waitFor(() -> !before.containsAll(scans())); // a new scan
		seconds(1);
		assertEquals("已连接", text(R.id.home_ble_state));
	}

	/** Signs in (renamed on the server afterwards if a second name is given), switches the bike on, opens the app. */
	private String open(String name, String... newName) {
		// The token comes from sign-in; the optional rename goes through the server's editUserInfo
		// call.
		String token = TestSupport.signIn(name);
		if (newName.length > 0) {
			TestSupport.api("editUserInfo", "msgToken", token, "nickName", newName[0]);
		}
		// The bike starts before the screen, so the first scan can already find it.
		bike = StubBike.start();
		main = TestSupport.open(new Intent(app, MainActivity.class));
		return token;
	}

	/** The app starts scanning a second after its start; the bike's next announcement links them. */
	private void connect() {
		seconds(1);
		TestSupport.waitFor(() -> !scans().isEmpty());
		seconds(1);
	}

	/**
	 * The LE scan callbacks that the shadow Bluetooth adapter currently holds; the set is empty
	 * when no scan is running.
	 */
	private Set<BluetoothAdapter.LeScanCallback> scans() {
		BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
		return shadowOf(manager.getAdapter()).getLeScanCallbacks();
	}

	private void back() {
		// A full key press (down then up), as the activity receives from the system.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private void seconds(int n) {
		// Advances the main looper's clock, so the app's delayed tasks and the bike's per-second
		// frames run, and then lets pending work finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
		TestSupport.settle();
	}

	/** A view of the home tab (the my tab has a "right" too). */
	private View home(int id) {
		// The first home tab fragment found wins; no match fails the test, not a null return.
		for (Fragment tab : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
			if (tab instanceof MainBottonHomeFragmentNew) {
				return tab.getView().findViewById(id);
			}
		}
		throw new AssertionError("no home tab");
	}

	private String text(int id) {
		return ((TextView) home(id)).getText().toString();
	}

	private int icon(int id) {
		// The resource id the ImageView's drawable was created from, so icons can be compared with
		// R.drawable values.
		return shadowOf(((ImageView) home(id)).getDrawable()).getCreatedFromResId();
	}

	private static JSONObject sum(String token) {
		// The server's running totals for the user, from the "my" call.
		return TestSupport.api("my", "msgToken", token).optJSONObject("result").optJSONObject("sumRecord");
	}

	/** SettingsTest's runner, with the main screen instrumented too: its System.exit is noted, its clock is the looper's. */
	public static class Runner extends SettingsTest.Runner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Adds MainActivity to the instrumented classes on top of the parent runner's
			// configuration for each test method.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.addInstrumentedClass(MainActivity.class.getName()).build();
		}
	}
}
