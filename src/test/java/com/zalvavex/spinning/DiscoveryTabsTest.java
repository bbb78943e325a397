package com.zalvavex.spinning;

import static com.zalvavex.spinning.TestSupport.api;
import static com.zalvavex.spinning.TestSupport.post;
import static com.zalvavex.spinning.TestSupport.tab;
import static com.zalvavex.spinning.TestSupport.next;
import static com.zalvavex.spinning.TestSupport.open;
import static com.zalvavex.spinning.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.spinning.activity.DiscoveryNotiCommentListActivity;
import com.zalvavex.spinning.activity.DiscoveryNotiFansListActivity;
import com.zalvavex.spinning.activity.DiscoveryNotiLikesListActivity;
import com.zalvavex.spinning.activity.DiscoveryNotificationActivity;
import com.zalvavex.spinning.activity.DiscoveryPersonalActivity;
import com.zalvavex.spinning.activity.DiscoveryRecommendationUsersActivity;
import com.zalvavex.spinning.activity.MainActivity;
import com.zalvavex.spinning.activity.WebViewActivity;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.fragment.DiscoveryCollectionFragment;
import com.zalvavex.spinning.fragment.DiscoveryConcernFragment;
import com.zalvavex.spinning.fragment.DiscoveryRecommendationFragment;
import com.zalvavex.spinning.fragment.MenuDiscoveryFragment;
import com.zalvavex.spinning.network.Urls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;


import stub.server.StubServer;

/** The Discovery tab's three feeds, like, collect, share, the unread badge and message centre, recommended users. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTabsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private String shared;

	/** The feeds show every user and post on the server, so each test gets a stand-in server of its own. */
	@Before
	public void setUp() {
		TestSupport.startServer();
		ShadowView.setUseRealViewAnimations(true); // the pull's spinner animation, see drawAnimations
		shared = System.getProperty("spinning.server");
		server = StubServer.start(0);
		useServer("http://127.0.0.1:" + server.port());
	}

	@After
	public void tearDown() {
		useServer(shared);
		server.stop();
		ShadowView.setUseRealViewAnimations(false);
	}

	/** Recommendation feed: carousel, recommended users, posts newest first, pull to refresh and pull up for the next page. */
	@Test
	public void recommendationFeed() {
		TestSupport.signIn("Me");
		String ann = TestSupport.register("secret", "Ann");
		for (String name : new String[] {"Bob", "Cat", "Dan", "Eve", "Fay"}) {
			TestSupport.register("secret", name);
		}
		for (int i = 1; i <= 12; i++) {
			post(ann, "ride " + i);
		}
		Activity main = discovery();
		View tab = tab(main, DiscoveryRecommendationFragment.class);

		ViewGroup carousel = tab.findViewById(R.id.top_viewpager);
		assertEquals(1, ((ViewGroup) tab.findViewById(R.id.circle_radiogroup)).getChildCount());
		carousel.getChildAt(0).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(server() + "/files/welcome.html", web.getStringExtra("url"));

		ViewGroup users = tab.findViewById(R.id.recommendation_user_layout);
		assertEquals(6, users.getChildCount()); // five users and "more"
		assertEquals("Ann", text(users.getChildAt(0), R.id.head_name));
		users.getChildAt(0).performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(DiscoveryPersonalActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(userId(ann), profile.getStringExtra("id"));
		users.getChildAt(5).performClick();
		assertEquals(DiscoveryRecommendationUsersActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// page 1: the header grid holds the two newest, then two a row
		AbsListView grid = tab.findViewById(R.id.recommendation_gridview);
		assertEquals("ride 12", text(grid.getChildAt(0), R.id.content));
		assertEquals("ride 11", text(grid.getChildAt(1), R.id.content));
		ListView list = tab.findViewById(R.id.recommendation_gridview_more);
		assertEquals(4, rows(list));
		assertEquals("ride 10", text(row(list, 1), R.id.content));
		assertEquals("ride 9", text(row(list, 1), R.id.contenttwo));

		pullUp(tab, list);
		assertEquals(5, rows(list));
		View last = row(list, 5);
		assertEquals("ride 2", text(last, R.id.content));
		assertEquals("ride 1", text(last, R.id.contenttwo));

		post(ann, "ride 13");
		list.setSelection(0);
		idle(100);
		pullDown(tab);
		assertEquals("ride 13", text(grid.getChildAt(0), R.id.content));
		assertEquals(4, rows(list));
	}

	/** With an odd count of posts the last row stays, so the oldest post shows. */
	@Test
	public void oddPostCountShowsTheLastInARow() {
		TestSupport.signIn("Me");
		String ann = TestSupport.register("secret", "Ann");
		for (int i = 1; i <= 5; i++) {
			post(ann, "ride " + i);
		}
		View tab = tab(discovery(), DiscoveryRecommendationFragment.class);
		ListView list = tab.findViewById(R.id.recommendation_gridview_more);
		assertEquals(2, rows(list));
		assertEquals("ride 1", text(row(list, 2), R.id.content));
		assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.listview_right).getVisibility());
	}

	/** An operator without carousels: the feed shows with an empty carousel. */
	@Test
	public void recommendationFeedWithoutCarousels() throws Exception {
		File seed = File.createTempFile("seed", ".json");
		seed.deleteOnExit();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8"));
		Files.write(seed.toPath(), json.put("carousels", new JSONArray()).toString().getBytes("UTF-8"));
		server.stop();
		System.setProperty("stub.seed", seed.getPath());
		server = StubServer.start(0);
		System.clearProperty("stub.seed");
		useServer("http://127.0.0.1:" + server.port());
		TestSupport.signIn("Me");
		post(TestSupport.register("secret", "Ann"), "ride 1");
		View tab = tab(discovery(), DiscoveryRecommendationFragment.class);
		assertEquals(0, ((ViewGroup) tab.findViewById(R.id.circle_radiogroup)).getChildCount());
		assertEquals("ride 1", text(((AbsListView) tab.findViewById(R.id.recommendation_gridview)).getChildAt(0), R.id.content));
	}

	/** Feeds that reload while another screen covers them stop their spinners all the same. */
	@Test
	public void reloadUnderAnotherScreenStopsTheSpinner() {
		TestSupport.signIn("Me");
		Activity main = discovery();
		View decor = main.getWindow().getDecorView();
		decor.setVisibility(View.INVISIBLE); // as the system hides a screen that another one covers
		app.sendBroadcast(new Intent(GVariable.DiscoveryRecommendationFragment_UPDATE_ACTION));
		app.sendBroadcast(new Intent(GVariable.DiscoveryConcernFragment_UPDATE_ACTION));
		settle();
		decor.setVisibility(View.VISIBLE);
		assertFalse(((SwipeRefreshLayout) tab(main, DiscoveryRecommendationFragment.class).findViewById(R.id.swipeRefreshLayout)).isRefreshing());
		assertFalse(((SwipeRefreshLayout) tab(main, DiscoveryConcernFragment.class).findViewById(R.id.swipeRefreshLayout)).isRefreshing());
	}

	/** The rebuild broadcast puts new pages in place of the old ones, and they show the feed anew. */
	@Test
	public void rebuildBroadcastShowsNewPages() {
		TestSupport.signIn("Me");
		String ann = TestSupport.register("secret", "Ann");
		post(ann, "ride 1");
		Activity main = discovery();
		post(ann, "ride 2");
		app.sendBroadcast(new Intent(MenuDiscoveryFragment.UPDATE_ACTION));
		idle(200);
		AbsListView grid = tab(main, DiscoveryRecommendationFragment.class).findViewById(R.id.recommendation_gridview);
		assertEquals("ride 2", text(grid.getChildAt(0), R.id.content));
	}

	/** The followed feed shows the posts of the users followed, and a hint when there are none. */
	@Test
	public void followedFeed() {
		String me = TestSupport.signIn("Me");
		String ann = TestSupport.register("secret", "Ann");
		String bob = TestSupport.register("secret", "Bob");
		post(ann, "Ann rides");
		post(bob, "Bob rides");
		Activity main = discovery();
		main.findViewById(R.id.discovery_concern_btn).performClick();
		View tab = tab(main, DiscoveryConcernFragment.class);
		assertTrue(tab.findViewById(R.id.no_lab).isShown());
		assertEquals(app.getString(R.string.no_attend_go_to_attend), text(tab, R.id.no_lab));

		api("addAttentionUser", "msgToken", me, "id", userId(ann));
		pullDown(tab);
		ListView list = tab.findViewById(R.id.listview);
		assertFalse(tab.findViewById(R.id.no_lab).isShown());
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("Ann", text(list.getChildAt(0), R.id.nickname));
		assertEquals("Ann rides", text(list.getChildAt(0), R.id.content));
		list.getChildAt(0).findViewById(R.id.head_icon).performClick();
		assertEquals(userId(ann), shadowOf(main).getNextStartedActivity().getStringExtra("id"));
	}

	/** Opened again without a network, the followed feed shows its cached first page once, also after a pull. */
	@Test
	public void followedFeedOfflineShowsItsCacheOnce() {
		String me = TestSupport.signIn("Me");
		String ann = TestSupport.register("secret", "Ann");
		post(ann, "Ann rides");
		api("addAttentionUser", "msgToken", me, "id", userId(ann));
		discovery();
		useServer("http://127.0.0.1:1"); // nothing answers there
		Activity main = discovery();
		main.findViewById(R.id.discovery_concern_btn).performClick();
		View tab = tab(main, DiscoveryConcernFragment.class);
		ListView list = tab.findViewById(R.id.listview);
		idle(100);
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
		pullDown(tab);
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
	}

	/** Collecting moves a post into the collection feed, uncollecting moves it out. */
	@Test
	public void collectAndUncollect() {
		String me = TestSupport.signIn("Me");
		String ann = TestSupport.register("secret", "Ann");
		post(ann, "Ann rides");
		api("addAttentionUser", "msgToken", me, "id", userId(ann));
		Activity main = discovery();
		main.findViewById(R.id.discovery_concern_btn).performClick();
		ListView followed = tab(main, DiscoveryConcernFragment.class).findViewById(R.id.listview);
		ImageView box = followed.getChildAt(0).findViewById(R.id.collect_box);
		assertEquals(R.drawable.uncollect_icon, icon(box));
		box.performClick();
		settle();
		assertEquals(R.drawable.collected_icon, icon(box));
		// the row bound again, as after a scroll, shows the new state
		assertEquals(R.drawable.collected_icon, icon(followed.getAdapter().getView(0, null, followed).findViewById(R.id.collect_box)));
		assertEquals(1, feed(me, "isCollection").length());

		main.findViewById(R.id.discovery_collection_btn).performClick();
		View tab = tab(main, DiscoveryCollectionFragment.class);
		assertEquals(app.getString(R.string.no_collect_go_to_collect), text(tab, R.id.no_lab));
		pullDown(tab);
		ListView list = tab.findViewById(R.id.listview);
		assertEquals("Ann rides", text(list.getChildAt(0), R.id.content));
		assertFalse(tab.findViewById(R.id.no_lab).isShown());

		list.getChildAt(0).findViewById(R.id.collect_box).performClick();
		settle();
		idle(100);
		assertEquals(0, feed(me, "isCollection").length());
		assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertTrue(tab.findViewById(R.id.no_lab).isShown());
	}

	/** A tap on the collection list just as new rows arrive lays the list out with them, without a crash. */
	@Test
	public void collectionRowsArriveDuringALayout() {
		String me = TestSupport.signIn("Me");
		String ann = TestSupport.register("secret", "Ann");
		api("addDiscoverCollection", "msgToken", me, "id", post(ann, "ride 1"));
		Activity main = discovery();
		main.findViewById(R.id.discovery_collection_btn).performClick();
		View tab = tab(main, DiscoveryCollectionFragment.class);
		api("addDiscoverCollection", "msgToken", me, "id", post(ann, "ride 2"));
		ViewGroup refresh = tab.findViewById(R.id.swipeRefreshLayout);
		drag(refresh, 10, 400);
		drawAnimations(refresh);
		settle();
		ListView list = tab.findViewById(R.id.listview);
		View content = list.getChildAt(0).findViewById(R.id.content);
		int[] at = new int[2], from = new int[2];
		content.getLocationInWindow(at);
		list.getLocationInWindow(from);
		drag(list, at[1] - from[1] + 5, at[1] - from[1] + 5); // a tap on the first row
		assertEquals("ride 2", text(row(list, 0), R.id.content));
	}

	/** Like and unlike flip the icon and count at once; the server keeps them, so they stay after a reload. */
	@Test
	public void likeAndUnlike() {
		String me = TestSupport.signIn("Me");
		String ann = TestSupport.register("secret", "Ann");
		String post = post(ann, "Ann rides");
		View tab = tab(discovery(), DiscoveryRecommendationFragment.class);
		AbsListView grid = tab.findViewById(R.id.recommendation_gridview);

		grid.getChildAt(0).findViewById(R.id.click_like).performClick();
		settle();
		assertLiked(grid.getChildAt(0), true, "1");
		assertLiked(grid.getAdapter().getView(0, null, grid), true, "1"); // bound again, as the header is when laid out
		assertEquals(1, article(me, post).optInt("ups"));
		pullDown(tab);
		assertLiked(grid.getChildAt(0), true, "1");

		grid.getChildAt(0).findViewById(R.id.click_like).performClick();
		settle();
		assertLiked(grid.getChildAt(0), false, "0");
		assertFalse(article(me, post).optBoolean("isPraise"));
		pullDown(tab);
		assertLiked(grid.getChildAt(0), false, "0");
	}

	/** Share hands the post's text and the app's link to the share panel. */
	@Test
	public void sharePost() {
		String me = TestSupport.signIn("Me");
		String ann = TestSupport.register("secret", "Ann");
		post(ann, "Sunny ride");
		api("addAttentionUser", "msgToken", me, "id", userId(ann));
		Activity main = discovery();
		main.findViewById(R.id.discovery_concern_btn).performClick();
		ListView list = tab(main, DiscoveryConcernFragment.class).findViewById(R.id.listview);
		list.getChildAt(0).findViewById(R.id.share_click).performClick();
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.app_name), shadowOf(panel).getTitle().toString());
		shadowOf(panel).clickOnItem(0);
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Sunny ride " + app.getString(R.string.url), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The badge sums new comments, followers and praises; the centre opens their lists, which read them. */
	@Test
	public void unreadBadgeAndMessageCentre() {
		String me = TestSupport.signIn("Me");
		String ann = TestSupport.register("secret", "Ann");
		String post = post(me, "My ride");
		api("comment", "msgToken", ann, "id", post, "txt", "Nice");
		api("praiseDiscover", "msgToken", ann, "id", post);
		api("addAttentionUser", "msgToken", ann, "id", userId(me));
		Activity main = discovery();
		View top = tab(main, MenuDiscoveryFragment.class);
		assertTrue(top.findViewById(R.id.msg_num).isShown());
		assertEquals("3", text(top, R.id.msg_num));

		top.findViewById(R.id.left_btn).performClick();
		Intent toCentre = shadowOf(main).peekNextStartedActivity();
		Activity centre = next(main);
		View screen = centre.getWindow().getDecorView();
		assertEquals(DiscoveryNotificationActivity.class, centre.getClass());
		assertEquals("1", text(screen, R.id.likes_num_lab));
		assertEquals("1", text(screen, R.id.comments_num_lab));
		assertEquals("1", text(screen, R.id.fans_num_lab));
		centre.findViewById(R.id.likes_left_arrow_layout).performClick();
		assertEquals(DiscoveryNotiLikesListActivity.class, next(centre).getClass());
		centre.findViewById(R.id.comments_left_arrow_layout).performClick();
		assertEquals(DiscoveryNotiCommentListActivity.class, next(centre).getClass());
		centre.findViewById(R.id.fans_left_arrow_layout).performClick();
		assertEquals(DiscoveryNotiFansListActivity.class, next(centre).getClass());
		assertFalse(centre.findViewById(R.id.likes_num_lab).isShown());

		centre.findViewById(R.id.left_btn).performClick();
		assertTrue(centre.isFinishing());
		shadowOf(main).receiveResult(toCentre, Activity.RESULT_CANCELED, null);
		settle();
		assertFalse(top.findViewById(R.id.msg_num).isShown());
		JSONObject counts = api("my", "msgToken", me).optJSONObject("result");
		assertEquals(0, counts.optInt("newCommentCount") + counts.optInt("newFollowerCount") + counts.optInt("newPraiseCount"));
	}

	/** All recommended users; a row opens the profile and its button follows and unfollows. */
	@Test
	public void allRecommendedUsers() {
		String me = TestSupport.signIn("Me");
		String ann = TestSupport.register("secret", "Ann");
		for (String name : new String[] {"Bob", "Cat", "Dan", "Eve", "Fay"}) {
			TestSupport.register("secret", name);
		}
		Activity main = discovery();
		ViewGroup users = tab(main, DiscoveryRecommendationFragment.class).findViewById(R.id.recommendation_user_layout);
		users.getChildAt(5).performClick();
		Activity all = next(main);
		ListView list = all.findViewById(R.id.listview);
		assertEquals(6, list.getCount());
		assertEquals("Ann", text(list.getChildAt(0), R.id.nickname));

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent profile = shadowOf(all).getNextStartedActivity();
		assertEquals(DiscoveryPersonalActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(userId(ann), profile.getStringExtra("id"));

		View bob = list.getChildAt(1);
		bob.findViewById(R.id.concern_btn).performClick();
		settle();
		assertEquals(app.getString(R.string.concerned), text(bob, R.id.concern_text));
		JSONArray followed = api("listAttentionUser", "msgToken", me).optJSONObject("result").optJSONArray("appUserInfoResults");
		assertEquals(1, followed.length());
		assertEquals("Bob", followed.optJSONObject(0).optString("nickName"));
		bob.findViewById(R.id.concern_btn).performClick();
		settle();
		assertEquals(app.getString(R.string.concern), text(bob, R.id.concern_text));
		assertEquals(0, api("listAttentionUser", "msgToken", me).optJSONObject("result").optJSONArray("appUserInfoResults").length());
	}

	/** Recommended users: a followed row bound again, as after a scroll, shows it followed, and its button then unfollows. */
	@Test
	public void recommendedUserRowKeepsItsFollow() {
		String me = TestSupport.signIn("Me");
		TestSupport.register("secret", "Ann");
		discovery();
		Activity all = open(new Intent(app, DiscoveryRecommendationUsersActivity.class));
		ListView list = all.findViewById(R.id.listview);
		list.getChildAt(0).findViewById(R.id.concern_btn).performClick();
		settle();
		View again = list.getAdapter().getView(0, null, list);
		assertEquals(app.getString(R.string.concerned), text(again, R.id.concern_text));
		again.findViewById(R.id.concern_btn).performClick();
		settle();
		assertEquals(0, api("listAttentionUser", "msgToken", me).optJSONObject("result").optJSONArray("appUserInfoResults").length());
	}

	private static void useServer(String address) {
		System.setProperty("spinning.server", address);
		Urls.address = address + "/api";
		Urls.upload = address + "/upload";
	}

	private static String server() {
		return System.getProperty("spinning.server");
	}

	/** The app from its start, signed in: MainActivity, then its Discovery tab. */
	private static Activity discovery() {
		Activity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		main.findViewById(R.id.mbm_notifation_btn).performClick();
		idle(200);
		return main;
	}

	/** The view of one of the Discovery tab's three pages. */
	/** Runs the looper on, with its clock, for the app's delayed redraws. */
	private static void idle(long millis) {
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** Pulls the page's list down from the top: pull to refresh. */
	private static void pullDown(View tab) {
		ViewGroup refresh = tab.findViewById(R.id.swipeRefreshLayout);
		drag(refresh, 10, 400);
		drawAnimations(refresh);
		idle(200);
	}

	/**
	 * Draws the frames of the child views' animations until they end, as the screen would: Robolectric draws no frames,
	 * and the refresh layout reports a pull only when its spinner's animation ends while drawn.
	 */
	private static void drawAnimations(ViewGroup parent) {
		try {
			Method drawChild = ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class);
			drawChild.setAccessible(true);
			Canvas canvas = new Canvas(Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888));
			for (int i = 0; i < parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				long time = SystemClock.uptimeMillis();
				for (int frame = 0; frame < 200 && child.getAnimation() != null; frame++) {
					drawChild.invoke(parent, canvas, child, time + 16 * frame);
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Scrolls the list to its end and pulls up: the next page. */
	private static void pullUp(View tab, ListView list) {
		list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
		idle(100);
		drag(tab.findViewById(R.id.swipeRefreshLayout), 300, 100);
		idle(200);
	}

	private static void drag(View view, float fromY, float toY) {
		long down = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, toY, 0));
	}

	/** The list's row at the position, scrolled into view. */
	private static View row(ListView list, int position) {
		list.setSelection(position);
		idle(100);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Rows of the recommendation list after its header. */
	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static void assertLiked(View cell, boolean liked, String count) {
		assertEquals(liked ? R.drawable.like_pressed_icon : R.drawable.like_icon, icon((ImageView) cell.findViewById(R.id.like_icon)));
		assertEquals(count, text(cell, R.id.likes_num));
	}

	/** The drawable resource an ImageView shows, set as a resource or as a bitmap decoded from one. */
	private static int icon(ImageView view) {
		return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String userId(String token) {
		return api("index", "msgToken", token).optJSONObject("result").optJSONArray("appUserInfoResult").optJSONObject(0).optString("id");
	}

	private static JSONArray feed(String token, String flag) {
		return api("listDiscover", "msgToken", token, flag, "true").optJSONObject("result").optJSONArray("articles");
	}

	private static JSONObject article(String token, String post) {
		return api("detailDiscover", "msgToken", token, "id", post).optJSONObject("result").optJSONObject("article");
	}

}
