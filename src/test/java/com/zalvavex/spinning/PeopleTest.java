/*
 * Drives the people screens under Robolectric against a test server. Each test sets up users,
 * posts, follows, likes and comments through api calls, opens a screen with an explicit intent,
 * taps its views, and checks both the shown text and what the server answers afterwards. Each test
 * starts the server and signs in Me, whose token goes into GVariable.msgToken because the screens
 * read the session from there. Small helpers turn a session token into a user id, read a profile
 * as a given viewer, and find a list row by adapter position, so the checks stay in terms of users
 * and positions. Follow checks always ask the server, so a tap counts only after settle() has let
 * its request finish.
 */
package com.zalvavex.spinning;

import static com.zalvavex.spinning.TestSupport.api;
import static com.zalvavex.spinning.TestSupport.post;
import static com.zalvavex.spinning.TestSupport.next;
import static com.zalvavex.spinning.TestSupport.open;
import static com.zalvavex.spinning.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvavex.spinning.activity.DiscoverMySelfActivity;
import com.zalvavex.spinning.activity.DiscoveryAttentionListActivity;
import com.zalvavex.spinning.activity.DiscoveryDynamicInfoActivity;
import com.zalvavex.spinning.activity.DiscoveryFansListActivity;
import com.zalvavex.spinning.activity.DiscoveryNotiCommentListActivity;
import com.zalvavex.spinning.activity.DiscoveryNotiFansListActivity;
import com.zalvavex.spinning.activity.DiscoveryNotiLikesListActivity;
import com.zalvavex.spinning.activity.DiscoveryPersonalActivity;
import com.zalvavex.spinning.activity.ImagePagerActivity;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.network.Urls;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;




/** Profiles, a user's posts, follow and fans lists, notices. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
	/**
	 * Session token of the user signed in as Me; setUp assigns it before each test, so every test
	 * begins with a fresh sign-in.
	 */
	private String me;

	@Before
	public void setUp() {
		TestSupport.startServer();
		me = TestSupport.signIn("Me");
		GVariable.msgToken = me; // as MainActivity copies it at launch
	}

	/**
	 * Ann's profile as Me sees it: two posts give two grid pictures, and tapping the second hands
	 * image_index 1 to the pager. The three links each start their own screen. The follow icon
	 * toggles Me's follow of Ann on the server, and its drawable shows the followed state.
	 */
	@Test
	public void profileShowsUserPicturesFollowAndLinks() {
		String ann = TestSupport.register("secret", "Ann");
		post(ann, "first ride");
		post(ann, "second ride");
		// Profile screens take the user id, not the session token, as the "id" extra; id() looks
		// it up from Ann's token.
		Activity profile = open(intent(DiscoveryPersonalActivity.class).putExtra("id", id(ann)));
		assertEquals("Ann", text(profile, R.id.fragment_my_name));
		assertEquals("男", text(profile, R.id.my_gender));
		AdapterView<?> grid = (AdapterView<?>) profile.findViewById(R.id.photo_gridview);
		assertEquals(2, grid.getCount());
		// Position 1 of two pictures, so the pager must get index 1 rather than the -1 default
		// used in the check.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent pager = started(profile, ImagePagerActivity.class);
		assertEquals(1, pager.getIntExtra("image_index", -1));

		profile.findViewById(R.id.persion_dynamic).performClick();
		// started() takes the queued start off the queue, so each link's check reads only the
		// intent its own click produced.
		assertEquals(id(ann), started(profile, DiscoverMySelfActivity.class).getStringExtra("id"));
		// The follow and fans links pass on the msgToken field of Ann's profile answer, read here
		// as Me sees it, rather than Ann's own session token.
		String annPublic = profileFor(me, id(ann)).optString("msgToken");
		profile.findViewById(R.id.persion_connection).performClick();
		assertEquals(annPublic, started(profile, DiscoveryAttentionListActivity.class).getStringExtra("msgToken"));
		profile.findViewById(R.id.persion_fans).performClick();
		assertEquals(annPublic, started(profile, DiscoveryFansListActivity.class).getStringExtra("msgToken"));

		// The follow icon sends the request; settle() lets it finish before follows() asks the
		// server.
		profile.findViewById(R.id.fragment_my_info).performClick();
		settle();
		assertTrue(follows(me, ann));
		// After the follow has changed the screen's state, the link still passes the same token.
		profile.findViewById(R.id.persion_connection).performClick();
		assertEquals(annPublic, started(profile, DiscoveryAttentionListActivity.class).getStringExtra("msgToken"));
		ImageView followIcon = (ImageView) profile.findViewById(R.id.fragment_my_info);
		// getCreatedFromResId names the resource the shown drawable came from, so this proves the
		// icon switched to the followed look.
		assertEquals(R.drawable.persion_content, shadowOf(followIcon.getDrawable()).getCreatedFromResId());
		// A second tap undoes the follow, so the icon works as a toggle.
		followIcon.performClick();
		settle();
		assertFalse(follows(me, ann));
	}

	/**
	 * Me's own posts, opened with fromMine true. A like shows at once and reaches the server, and
	 * the photo tab swaps the views. The row's box deletes the post after a confirm dialog, while
	 * on another user's posts the same box collects without a dialog.
	 */
	@Test
	public void userPostsLikePhotosDeleteAndCollect() {
		post(me, "old ride");
		post(me, "new ride");
		Activity mine = open(intent(DiscoverMySelfActivity.class).putExtra("id", id(me)).putExtra("fromMine", true));
		ListView list = (ListView) mine.findViewById(R.id.listview);
		// "new ride" was posted second but is shown first, because the list puts the newest post
		// at row 0.
		assertEquals("new ride", rowText(list, 0, R.id.content));
		row(list, 0).findViewById(R.id.like_click).performClick();
		settle();
		assertEquals("1", rowText(list, 0, R.id.likes_num));
		// isPraise is per viewer, so reading the profile as Me shows Me's own like recorded.
		assertTrue(profileFor(me, id(me)).optJSONArray("listArticle").optJSONObject(0).optBoolean("isPraise"));

		((RadioButton) mine.findViewById(R.id.myseleft_photo)).setChecked(true);
		AdapterView<?> photos = (AdapterView<?>) mine.findViewById(R.id.photo_gridview);
		// Checking the photo tab shows the grid and hides the list as INVISIBLE, not GONE. With
		// one picture per post, the grid counts 2.
		assertEquals(View.VISIBLE, photos.getVisibility());
		assertEquals(View.INVISIBLE, list.getVisibility());
		assertEquals(2, photos.getCount());
		((RadioButton) mine.findViewById(R.id.myseleft_dynamic)).setChecked(true);

		// Back on the posts tab; with fromMine true the box deletes, and nothing is sent until the
		// dialog's OK is pressed.
		row(list, 0).findViewById(R.id.collect_box).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		settle();
		// With "new ride" deleted, "old ride" moves up to row 0 and the server holds one post.
		assertEquals("old ride", rowText(list, 0, R.id.content));
		assertEquals(1, profileFor(me, id(me)).optJSONArray("listArticle").length());

		// another user's posts: the box collects
		String ann = TestSupport.register("secret", "Ann");
		String annPost = post(ann, "ann ride");
		// With fromMine false the same box collects, with no confirm dialog.
		Activity hers = open(intent(DiscoverMySelfActivity.class).putExtra("id", id(ann)).putExtra("fromMine", false));
		row((ListView) hers.findViewById(R.id.listview), 0).findViewById(R.id.collect_box).performClick();
		settle();
		// The isCollection feed as Me lists the collected post first, so its id must equal the one
		// post() returned for Ann.
		assertEquals(annPost, api("listDiscover", "msgToken", me, "isCollection", "true").optJSONObject("result")
				.optJSONArray("articles").optJSONObject(0).optString("id"));
	}

	/** A post deleted from its detail takes its own pictures out of the grid; a like stays when its row is bound again. */
	@Test
	public void userPostDeletedFromItsDetailTakesItsPictures() {
		// post() attaches one picture. Its JSON is read back and sent twice through addDiscover,
		// so the second post has two pictures and the grid counts 1 + 2 = 3.
		post(me, "one picture");
		JSONObject picture = profileFor(me, id(me)).optJSONArray("listArticle").optJSONObject(0)
				.optJSONArray("contentPictures").optJSONObject(0);
		api("addDiscover", "msgToken", me, "txt", "two pictures", "city", "", "contentPictures",
				new JSONArray().put(picture).put(picture).toString());
		Activity mine = open(intent(DiscoverMySelfActivity.class).putExtra("id", id(me)).putExtra("fromMine", true));
		ListView list = (ListView) mine.findViewById(R.id.listview);
		row(list, 0).findViewById(R.id.like_click).performClick();
		settle();
		View again = list.getAdapter().getView(0, null, list); // bound again, as after a scroll
		// getView with no recycled view builds the row from the adapter's data alone, so "1" shows
		// the like was kept in the data and not only on the tapped view.
		assertEquals("1", ((TextView) again.findViewById(R.id.likes_num)).getText().toString());
		AdapterView<?> photos = (AdapterView<?>) mine.findViewById(R.id.photo_gridview);
		assertEquals(3, photos.getCount());

		// The item click queues the detail start; peekNextStartedActivity reads it without taking
		// it off the queue, so next(mine) can still open that detail.
		list.performItemClick(row(list, 0), 0, 0);
		Intent toDetail = shadowOf(mine).peekNextStartedActivity();
		Activity detail = next(mine);
		detail.findViewById(R.id.delete_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		settle();
		// receiveResult hands the detail's result code and intent back to mine, as returning from
		// the detail would; this is how the list learns of the delete.
		shadowOf(mine).receiveResult(toDetail, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		settle();
		// Deleting the newest, two-picture post leaves "one picture" at row 0 and the grid at 3 -
		// 2 = 1.
		assertEquals("one picture", rowText(list, 0, R.id.content));
		assertEquals(1, photos.getCount());
	}

	/**
	 * Ann follows Bob, then Carl, and Dan follows Ann. Her follow and fans lists open from her
	 * profile, and each row opens that user. The row buttons follow or unfollow for Me and leave
	 * Ann's own follows unchanged.
	 */
	@Test
	public void followAndFansListsOfAUser() {
		String ann = TestSupport.register("secret", "Ann");
		String bob = TestSupport.register("secret", "Bob");
		String carl = TestSupport.register("secret", "Carl");
		String dan = TestSupport.register("secret", "Dan");
		follow(ann, bob);
		follow(ann, carl);
		follow(dan, ann);
		Activity profile = open(intent(DiscoveryPersonalActivity.class).putExtra("id", id(ann)));

		profile.findViewById(R.id.persion_connection).performClick();
		Activity attention = next(profile);
		ListView list = (ListView) attention.findViewById(R.id.listview);
		// Carl was followed after Bob yet comes first, so the list shows the most recent follow at
		// the top.
		assertEquals("Carl", rowText(list, 0, R.id.nickname));
		assertEquals("Bob", rowText(list, 1, R.id.nickname));
		// The row shows the concerned label because Ann follows Carl, even though Me does not yet.
		assertEquals(attention.getString(R.string.concerned), rowText(list, 0, R.id.concern_text));
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals(id(carl), started(attention, DiscoveryPersonalActivity.class).getStringExtra("id"));
		// unfollow, then follow: the server acts for the signed-in user, Ann keeps her follow
		row(list, 0).findViewById(R.id.concern_btn).performClick();
		settle();
		row(list, 0).findViewById(R.id.concern_btn).performClick();
		settle();
		assertTrue(follows(me, carl));
		assertTrue(follows(ann, carl));

		profile.findViewById(R.id.persion_fans).performClick();
		Activity fans = next(profile);
		ListView fanList = (ListView) fans.findViewById(R.id.listview);
		assertEquals("Dan", rowText(fanList, 0, R.id.nickname));
		// Dan is Ann's fan, not someone she follows, so the follow this tap makes must be Me's.
		row(fanList, 0).findViewById(R.id.concern_btn).performClick();
		settle();
		assertTrue(follows(me, dan));
		assertFalse(follows(ann, dan));
		fanList.performItemClick(row(fanList, 0), 0, 0);
		assertEquals(id(dan), started(fans, DiscoveryPersonalActivity.class).getStringExtra("id"));
	}

	/** A row of the follow and fans lists bound again keeps a tap's state; a pull to refresh shows no stale row. */
	@Test
	public void followAndFansRowsKeepTheTapAndRefresh() {
		String ann = TestSupport.register("secret", "Ann");
		String bob = TestSupport.register("secret", "Bob");
		// Bob follows Ann, which puts Ann in Bob's follow list and Bob in Ann's fans list.
		follow(bob, ann);
		// Ann's row in Bob's follow list starts as followed, so the tap should turn it to concern.
		// Bob's row in Ann's fans list starts unfollowed and turns to concerned, which follows(me,
		// bob) then confirms on the server.
		tapAndRefresh(open(intent(DiscoveryAttentionListActivity.class).putExtra("msgToken", bob)), R.string.concern, "Ann");
		tapAndRefresh(open(intent(DiscoveryFansListActivity.class).putExtra("msgToken", ann)), R.string.concerned, "Bob");
		assertTrue(follows(me, bob));
	}

	/**
	 * Ann comments on Me's post, praises it and follows Me, and then each of the three notice
	 * screens shows her. The comments screen also opens her profile from the avatar and the post
	 * from the row, and deletes the comment through the long-press menu.
	 */
	@Test
	public void noticesOfCommentsPraisesAndFans() {
		String ann = TestSupport.register("secret", "Ann");
		String mine = post(me, "my ride");
		api("comment", "msgToken", ann, "id", mine, "txt", "nice");
		api("praiseDiscover", "msgToken", ann, "id", mine);
		follow(ann, me);

		// No msgToken extra here; the notices shown are Me's, the session put in
		// GVariable.msgToken.
		Activity comments = open(intent(DiscoveryNotiCommentListActivity.class));
		ListView list = (ListView) comments.findViewById(R.id.listview);
		// The label is the comment_on_you text with the comment appended directly, so "nice" must
		// follow it with nothing between.
		assertEquals(comments.getString(R.string.comment_on_you) + "nice", rowText(list, 0, R.id.comment_lab));
		row(list, 0).findViewById(R.id.head_icon).performClick();
		assertEquals(id(ann), started(comments, DiscoveryPersonalActivity.class).getStringExtra("id"));
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals(mine, started(comments, DiscoveryDynamicInfoActivity.class).getStringExtra("id"));
		// The long-press listener is called directly with row 0. The first entry of the menu
		// dialog it opens deletes the comment.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		options.performItemClick(options.getChildAt(0), 0, 0);
		settle();
		// With its only comment gone the list is empty, and no_lab shows no_comments_yet; the
		// server's detail confirms zero comments.
		assertEquals(comments.getString(R.string.no_comments_yet), text(comments, R.id.no_lab));
		assertEquals(0, api("detailDiscover", "msgToken", me, "id", mine).optJSONObject("result")
				.optJSONArray("comments").length());

		Activity praises = open(intent(DiscoveryNotiLikesListActivity.class).putExtra("msgToken", me));
		ListView praiseList = (ListView) praises.findViewById(R.id.listview);
		assertEquals("Ann", rowText(praiseList, 0, R.id.nickname));
		praiseList.performItemClick(row(praiseList, 0), 0, 0);
		assertEquals(id(ann), started(praises, DiscoveryPersonalActivity.class).getStringExtra("id"));

		Activity fans = open(intent(DiscoveryNotiFansListActivity.class).putExtra("msgToken", me));
		ListView fanList = (ListView) fans.findViewById(R.id.listview);
		assertEquals("Ann", rowText(fanList, 0, R.id.nickname));
		// Following back from the fans notice sends the follow as Me.
		row(fanList, 0).findViewById(R.id.concern_btn).performClick();
		settle();
		assertTrue(follows(me, ann));
	}

	/** Notices: a refresh drops the shown rows at once, a failed one shows the cached praises; a follow stays when its row is bound again. */
	@Test
	public void noticeListsRefreshAndKeepAFollow() throws Exception {
		// Same setup as the test above, so each of the three notice screens has one row from Ann.
		String ann = TestSupport.register("secret", "Ann");
		String mine = post(me, "my ride");
		api("comment", "msgToken", ann, "id", mine, "txt", "nice");
		api("praiseDiscover", "msgToken", ann, "id", mine);
		follow(ann, me);
		// Assigned in every pass of the loop; after the loop it holds the likes screen, the last
		// one opened.
		Activity notices = null;
		for (Class<?> screen : new Class<?>[] {DiscoveryNotiCommentListActivity.class, DiscoveryNotiFansListActivity.class,
				DiscoveryNotiLikesListActivity.class}) {
			notices = open(intent(screen));
			ListView list = (ListView) notices.findViewById(R.id.listview);
			((SwipeRefreshLayout.OnRefreshListener) notices).onRefresh();
			TestSupport.nextFrame(notices.getWindow().getDecorView()); // before the answer
			// findViewById over the whole list finds no nickname view, so the refresh dropped the
			// shown rows before any answer came.
			assertNull(list.findViewById(R.id.nickname));
			settle();
			assertEquals("Ann", rowText(list, 0, R.id.nickname));
		}

		// the server fails: the praises, the last list opened, come from the cache
		HttpServer down = TestSupport.answering(500);
		// The real address is saved so the finally block can restore it; Urls.address is static,
		// so every later request depends on that restore.
		String address = Urls.address;
		// Points the API at the local server made to answer with status 500, on the port it bound.
		Urls.address = "http://127.0.0.1:" + down.getAddress().getPort() + "/api";
		try {
			((SwipeRefreshLayout.OnRefreshListener) notices).onRefresh();
			settle();
		} finally {
			Urls.address = address;
			// stop(0) closes the failing server with no delay once the address is back.
			down.stop(0);
		}
		// The refresh failed, yet Ann's praise row still shows, taken from the cache.
		assertEquals("Ann", rowText((ListView) notices.findViewById(R.id.listview), 0, R.id.nickname));

		// Opened again, the fans screen loads afresh, and the tap follows Ann as Me.
		Activity fans = open(intent(DiscoveryNotiFansListActivity.class));
		ListView fanList = (ListView) fans.findViewById(R.id.listview);
		row(fanList, 0).findViewById(R.id.concern_btn).performClick();
		settle();
		View again = fanList.getAdapter().getView(0, null, fanList); // bound again, as after a scroll
		assertEquals(fans.getString(R.string.concerned), ((TextView) again.findViewById(R.id.concern_text)).getText().toString());
	}

	/** Taps the first row's follow button and checks the row bound again; then a pull to refresh and the next frame. */
	private static void tapAndRefresh(Activity screen, int state, String name) {
		// The first row is the only one the test set up, so its button is the one tapped.
		ListView list = (ListView) screen.findViewById(R.id.listview);
		row(list, 0).findViewById(R.id.concern_btn).performClick();
		settle();
		// getView with a null convertView builds a new row, so the label must come from the data
		// the tap updated.
		View again = list.getAdapter().getView(0, null, list);
		assertEquals(screen.getString(state), ((TextView) again.findViewById(R.id.concern_text)).getText().toString());
		((SwipeRefreshLayout.OnRefreshListener) screen).onRefresh();
		// One frame is drawn before settle(), so the check sees the list as the refresh left it,
		// with no answer yet.
		TestSupport.nextFrame(list);
		assertNull(list.getChildAt(0).findViewById(R.id.nickname)); // no stale row before the answer
		settle();
		assertEquals(name, rowText(list, 0, R.id.nickname));
	}

	/**
	 * Builds an explicit intent for a screen class on the test application context.
	 */
	private static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	/**
	 * Takes the next started intent off the queue and fails unless it targets the given screen
	 * class. If nothing was started, the intent is null and the test fails here.
	 */
	private static Intent started(Activity from, Class<?> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Reads the id of the first entry of appUserInfoResult in the index answer for that token;
	 * profile screens take this id as "id".
	 */
	private static String id(String token) {
		return api("index", "msgToken", token).optJSONObject("result").optJSONArray("appUserInfoResult")
				.optJSONObject(0).optString("id");
	}

	/**
	 * The profile as the viewer sees it, so per-viewer fields such as isFollower and isPraise are
	 * relative to that viewer.
	 */
	private static JSONObject profileFor(String viewer, String userId) {
		return api("listOtherUserInfo", "msgToken", viewer, "id", userId).optJSONObject("result");
	}

	/**
	 * Asks, as from, whether to is followed; to is a token, so it is turned into an id first.
	 */
	private static boolean follows(String from, String to) {
		return profileFor(from, id(to)).optBoolean("isFollower");
	}

	/**
	 * Makes from follow to by sending addAttentionUser with from's session.
	 */
	private static void follow(String from, String to) {
		api("addAttentionUser", "msgToken", from, "id", id(to));
	}


	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * getChildAt counts only the views on screen, so the adapter position is shifted by the first
	 * visible position; a row off screen gives null.
	 */
	private static View row(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * Text of the view with the given id inside the row at that adapter position.
	 */
	private static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}
}
