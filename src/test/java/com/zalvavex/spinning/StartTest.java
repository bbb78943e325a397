/*
 * Starts the app from its launcher intent for a signed-in user, with one ride record and one post
 * on the server. It checks the splash totals, then the move to the main screen and what its tabs
 * load.
 */
package com.zalvavex.spinning;

import static com.zalvavex.spinning.TestSupport.api;
import static com.zalvavex.spinning.TestSupport.settle;
import static com.zalvavex.spinning.TestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.spinning.activity.MainActivity;
import com.zalvavex.spinning.fragment.DiscoveryCollectionFragment;
import com.zalvavex.spinning.fragment.DiscoveryConcernFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The app starts from its launcher to the login screen or, signed in, to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	@Test
	public void signedInTheSplashShowsTheTotalsThenTheMainScreenLoadsItsTabs() {
		String token = TestSupport.signIn("起步");
		// One ride of 2500 distance units, 30 calories and 5 time units, so the splash should show
		// 1 day, 2.5 and 30.
		api("record", "msgToken", token, "calorie", "30", "time", "5", "distance", "2500", "heartbeat", "90");
		// A post by this user gives the main screen's feed at least one entry.
		TestSupport.post(token, "第一次骑行");
		Activity splash = TestSupport.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertEquals("1", text(splash, R.id.mainbefore_day));
		assertEquals("2.5", text(splash, R.id.mainbefore_km));
		assertEquals("30", text(splash, R.id.mainbefore_kcal));

		// Four seconds of looper time is enough for the splash to start the main screen and finish
		// itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Activity main = TestSupport.next(splash);
		assertTrue(main instanceof MainActivity);
		assertTrue(splash.isFinishing());
		settle();
		assertEquals("起步", text(main, R.id.fragment_home_name));
		assertEquals("起步", text(main, R.id.my_info_name));
		ListView feed = (ListView) main.findViewById(R.id.recommendation_gridview_more);
		assertTrue(feed.getAdapter().getCount() > 0);
		// A new user follows no one and has collected nothing, so both discovery tabs are expected
		// to show their empty-state labels.
		assertEquals(app.getString(R.string.no_attend_go_to_attend), text(tab(main, DiscoveryConcernFragment.class), R.id.no_lab));
		assertEquals(app.getString(R.string.no_collect_go_to_collect), text(tab(main, DiscoveryCollectionFragment.class), R.id.no_lab));
	}

	/**
	 * Takes an Activity or a View, because tab returns a fragment's view rather than an Activity.
	 */
	private static String text(Object screen, int id) {
		View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
