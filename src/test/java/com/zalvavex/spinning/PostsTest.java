/*
 * Drives the posting screens under Robolectric against a test server. It covers publishing with an
 * album picture or a handed-over ride picture, the post detail with comments, likes, collect,
 * follow, share and delete, and the list of who liked a post. Each test starts the server, signs
 * in through GVariable.msgToken, sets data up through api calls, taps views, and checks both the
 * screen and the server's answers read back through small helpers. Static state the screens read
 * is reset after each test or restored in a finally block, so one test's changes do not reach the
 * next; this covers the session token, Bimp.bmp and the Urls fields.
 */
package com.zalvavex.spinning;

import static com.zalvavex.spinning.TestSupport.api;
import static com.zalvavex.spinning.TestSupport.post;
import static com.zalvavex.spinning.TestSupport.open;
import static com.zalvavex.spinning.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.spinning.activity.DiscoveryDynamicInfoActivity;
import com.zalvavex.spinning.activity.DiscoveryLikesListActivity;
import com.zalvavex.spinning.activity.DiscoveryPersonalActivity;
import com.zalvavex.spinning.activity.DiscoveryPublishActivity;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.listView.RefreshLayout;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.Bimp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Publish a post, the post detail, who liked a post. */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {
	/**
	 * Application context used to build intents, read strings and see the broadcasts sent.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	/**
	 * GVariable.msgToken and Bimp.bmp are static; clearing them keeps a sign-in or a handed-over
	 * picture from reaching the next test.
	 */
	@After
	public void tearDown() {
		GVariable.msgToken = null;
		Bimp.bmp.clear();
	}

	/** Publish: text and an album picture; the picture uploaded, one addDiscover; the feeds refresh and it leads them. */
	@Test
	public void publishWithAlbum() throws Exception {
		String me = signIn("Mia");
		String fan = TestSupport.register("secret", "Fay");
		// Fay follows Mia, so the new post must also show in Fay's isAttention feed.
		api("addAttentionUser", "msgToken", fan, "id", userId(me));
		Activity publish = open(new Intent(app, DiscoveryPublishActivity.class));
		((EditText) publish.findViewById(R.id.publish_context)).setText("Morning ride");
		// A real 64 by 48 PNG in the cache directory, so the screen reads an actual file through a
		// file Uri.
		File picture = new File(app.getCacheDir(), "album.png");
		FileOutputStream out = new FileOutputStream(picture);
		out.write(png(64, 48));
		out.close();
		// Tapping the first grid cell opens the source dialog, and item 1 starts the album pick,
		// checked as ACTION_PICK.
		tapRow((AbsListView) publish.findViewById(R.id.noScrollgridview), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent album = shadowOf(publish).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		// RESULT_OK with the file's Uri is handed back as the album's answer to the pick.
		shadowOf(publish).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		// The send button uploads the picture and then posts; settle() lets both finish before the
		// checks.
		publish.findViewById(R.id.publish_image).performClick();
		settle();
		assertTrue(publish.isFinishing());
		List<String> sent = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			sent.add(i.getAction());
		}
		// Both feed screens are told by broadcast to update; the check needs only that both
		// actions were sent, in any order.
		assertTrue(sent.contains(GVariable.DiscoveryRecommendationFragment_UPDATE_ACTION));
		assertTrue(sent.contains(GVariable.DiscoveryConcernFragment_UPDATE_ACTION));
		// Page 1 of the feed has the new post first, with Mia as author and the uploaded picture's
		// width of 64.
		JSONObject first = feed(me, "page", "1").optJSONObject(0);
		assertEquals("Morning ride", first.optString("txt"));
		assertEquals("Mia", first.optJSONObject("appUserInfoResult").optString("nickName"));
		assertEquals(64, first.optJSONArray("contentPictures").optJSONObject(0).optInt("width"));
		// The same id leads Fay's isAttention feed, so the follower sees the post too.
		assertEquals(first.optString("id"), feed(fan, "isAttention", "true").optJSONObject(0).optString("id"));
	}

	/** The publish rules: nothing to send shows the hint; the ride picture handed over in Bimp.bmp is sent as the post's. */
	@Test
	public void publishNeedsAPictureAndTakesTheRidePicture() {
		String me = signIn("Max");
		Activity publish = open(new Intent(app, DiscoveryPublishActivity.class));
		// With nothing typed and no picture, the send shows must_send_a_picture and the screen
		// stays open.
		publish.findViewById(R.id.publish_image).performClick();
		settle();
		assertEquals(app.getString(R.string.must_send_a_picture), ShadowToast.getTextOfLatestToast());
		assertFalse(publish.isFinishing());

		// An 80 by 60 bitmap in the static Bimp.bmp, opened with fromDiary true, is what the
		// screen sends as the post's picture; tearDown clears it.
		Bimp.bmp.add(Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888));
		publish = open(new Intent(app, DiscoveryPublishActivity.class).putExtra("fromDiary", true));
		// an upload answered by an error page closes the spinner with the toast; the next tap sends it
		String upload = Urls.upload;
		// An upload path under the test server's address that answers with an error page.
		Urls.upload = System.getProperty("spinning.server") + "/files/none";
		try {
			publish.findViewById(R.id.publish_image).performClick();
			settle();
		} finally {
			Urls.upload = upload;
		}
		// After the failed upload, the spinner dialog is dismissed and fail_to_upload shows.
		assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
		assertEquals(app.getString(R.string.fail_to_upload), ShadowToast.getTextOfLatestToast());
		// With the URL restored, the same tap uploads and posts; the 80-pixel width proves the
		// handed-over bitmap was sent.
		publish.findViewById(R.id.publish_image).performClick();
		settle();
		assertTrue(publish.isFinishing());
		JSONObject first = feed(me, "page", "1").optJSONObject(0);
		assertEquals("Max", first.optJSONObject("appUserInfoResult").optString("nickName"));
		assertEquals(80, first.optJSONArray("contentPictures").optJSONObject(0).optInt("width"));
	}

	/** Detail: the post as a feed opens it; comment, delete the own comment, like, collect, follow, share, the picture. */
	@Test
	public void postDetail() throws Exception {
		String me = signIn("Mia");
		String ola = TestSupport.register("secret", "Ola"), pat = TestSupport.register("secret", "Pat");
		// Ola's post gets one like and one comment from Pat, so both counts start at 1 and neither
		// belongs to Mia.
		String post = post(ola, "Sunny ride");
		api("praiseDiscover", "msgToken", pat, "id", post);
		api("comment", "msgToken", pat, "id", post, "txt", "Nice");
		Activity detail = open(new Intent(app, DiscoveryDynamicInfoActivity.class).putExtra("id", post));
		assertEquals("Sunny ride", text(detail, R.id.content));
		assertEquals("Ola", text(detail, R.id.nickname));
		// Just posted, so the time label reads just_now.
		assertEquals(app.getString(R.string.just_now), text(detail, R.id.time_lab));
		// The label carries the count of Pat's one like after its text, and head_icon1 shows that
		// one liker's avatar.
		assertEquals("赞 1", text(detail, R.id.likes));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.head_icon1).getVisibility());
		assertEquals("全部评论 1", text(detail, R.id.comments));
		final ImageView picture = detail.findViewById(R.id.content_image);
		// waitFor repeats the check until the post's picture has been set on the view.
		TestSupport.waitFor(() -> picture.getDrawable() != null);
		AbsListView comments = detail.findViewById(R.id.listview);
		assertEquals("Nice", rowText(comments, 0, R.id.comment_content));
		tapRow(comments, 0); // another user's comment: nothing to delete
		assertNull(ShadowDialog.getLatestDialog());

		EditText box = detail.findViewById(R.id.edit_comment);
		box.requestFocus();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.send_btn).getVisibility());
		// Leading and trailing spaces are trimmed, so the row shows "Great ride".
		box.setText(" Great ride ");
		detail.findViewById(R.id.send_btn).performClick();
		settle();
		// After sending, the box is cleared, the count becomes 2 and the new comment sits at row
		// 0, above Pat's.
		assertEquals("", box.getText().toString());
		assertEquals("全部评论 2", text(detail, R.id.comments));
		assertEquals("Great ride", rowText(comments, 0, R.id.comment_content));
		// This time the tap is on Mia's own comment, so it opens a confirm dialog quoting it; OK
		// deletes it on the server and leaves Pat's comment.
		tapRow(comments, 0);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Great ride", ((TextView) ask.findViewById(R.id.content_lab)).getText().toString());
		ask.findViewById(R.id.btn_ok).performClick();
		settle();
		assertEquals("Nice", rowText(comments, 0, R.id.comment_content));
		assertEquals(1, detail(me, post).optJSONArray("comments").length());

		// Three taps and one settle(): all three requests finish before the checks. The like count
		// is 2, Pat's plus Mia's.
		detail.findViewById(R.id.likes_click_btn).performClick();
		detail.findViewById(R.id.collect_image).performClick();
		detail.findViewById(R.id.concern_btn).performClick();
		settle();
		assertEquals("2", text(detail, R.id.likes_nums_lab));
		assertEquals(app.getString(R.string.concerned), text(detail, R.id.concern_text));
		JSONObject article = detail(me, post).optJSONObject("article");
		assertEquals(2, article.optInt("ups"));
		assertTrue(article.optBoolean("isPraise"));
		assertTrue(article.optBoolean("isCollection"));
		assertTrue(article.optJSONObject("appUserInfoResult").optBoolean("isFollower"));

		// The share dialog's first item starts an intent that wraps the share intent in
		// EXTRA_INTENT, whose text holds the post text.
		detail.findViewById(R.id.share_click_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Sunny ride"));

		// Tapping the picture opens the full-size viewer; waitFor retries until its bitmap has
		// been decoded, checked by a width of 40.
		detail.findViewById(R.id.content_image).performClick();
		final ImageView full = TestSupport.next(detail).findViewById(R.id.show_imageview);
		TestSupport.waitFor(() -> ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth() == 40);
	}

	/** The detail's pull-down and pull-up: the shown comments go at once; the detail answers all of them, so each shows once. */
	@Test
	public void pullDownAndUpShowEachCommentOnce() {
		signIn("Mia");
		String ola = TestSupport.register("secret", "Ola");
		String post = post(ola, "Sunny ride");
		// Ola comments twice, First and then Second, so the newest is Second.
		api("comment", "msgToken", ola, "id", post, "txt", "First");
		api("comment", "msgToken", ola, "id", post, "txt", "Second");
		Activity detail = open(new Intent(app, DiscoveryDynamicInfoActivity.class).putExtra("id", post));
		ListView comments = detail.findViewById(R.id.listview);
		((SwipeRefreshLayout.OnRefreshListener) detail).onRefresh();
		TestSupport.nextFrame(detail.getWindow().getDecorView()); // before the answer
		// No comment_content view is left, so the refresh dropped the shown comments before the
		// answer.
		assertNull(comments.findViewById(R.id.comment_content));
		settle();
		((RefreshLayout.OnLoadListener) detail).onLoad(); // as the pull-up at the list's end
		settle();
		// Footer views count as adapter items, so they are subtracted. 2 means the pull-up added
		// no copy of either comment; 4 would mean both were appended again.
		assertEquals(2, comments.getAdapter().getCount() - comments.getFooterViewsCount());
		// Newest first, because Second was posted after First.
		assertEquals("Second", rowText(comments, 0, R.id.comment_content));
	}

	/** The detail's own-post branch: delete shows instead of follow; the post goes, the caller learns it, and a reload shows the server's error. */
	@Test
	public void ownPostDetailDeletesThePost() throws Exception {
		// Mia's own post, opened as from her own list at position 2.
		String post = post(signIn("Mia"), "My ride");
		Intent intent = new Intent(app, DiscoveryDynamicInfoActivity.class).putExtra("id", post).putExtra("position", 2)
				.putExtra("fromMine", true);
		Activity detail = open(intent);
		// On her own post the follow button is gone and delete takes its place.
		assertEquals(View.GONE, detail.findViewById(R.id.concern_btn).getVisibility());
		detail.findViewById(R.id.delete_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		settle();
		assertTrue(detail.isFinishing());
		// The result tells the caller which row went: DELETED true and the same position 2 that
		// came in.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("DELETED", false));
		assertEquals(2, shadowOf(detail).getResultIntent().getIntExtra("position", -1));
		// The first broadcast's action is the personal screen's class name.
		assertEquals("com.zalvavex.spinning.activity.DiscoveryPersonalActivity", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// Reopened with the same intent, the post is gone and the screen shows the server's error
		// text, which contains 500.
		detail = open(intent);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.no_lab).getVisibility());
		assertTrue(text(detail, R.id.no_lab).contains("500"));
	}

	/** Who liked: more than six likes open the whole list; a row opens that user, its button follows and unfollows. */
	@Test
	public void whoLikedAPost() throws Exception {
		String me = signIn("Mia");
		String post = post(TestSupport.register("secret", "Ola"), "Sunny ride");
		String last = null;
		// Seven likers, one more than the six shown, so more_likes_btn is there; last keeps Fan7's
		// token.
		for (int i = 1; i <= 7; i++) {
			last = TestSupport.register("secret", "Fan" + i);
			api("praiseDiscover", "msgToken", last, "id", post);
		}
		Activity detail = open(new Intent(app, DiscoveryDynamicInfoActivity.class).putExtra("id", post));
		detail.findViewById(R.id.more_likes_btn).performClick();
		Activity likes = TestSupport.next(detail);
		assertEquals(app.getString(R.string.who_likes), text(likes, R.id.title));
		// The list has loaded, so the refresh spinner has stopped.
		assertFalse(((RefreshLayout) likes.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
		AbsListView list = likes.findViewById(R.id.listview);
		// Fan7 liked last and is at row 0.
		assertEquals("Fan7", rowText(list, 0, R.id.nickname));

		tapRow(list, 0);
		// A row tap opens that user's profile with the user's id.
		Intent profile = shadowOf(likes).getNextStartedActivity();
		assertEquals(DiscoveryPersonalActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(userId(last), profile.getStringExtra("id"));

		// The button view is kept and tapped twice, follow then unfollow; listAttentionUser for
		// Mia holds Fan7 and then nothing.
		View follow = list.getChildAt(0).findViewById(R.id.concern_btn);
		follow.performClick();
		settle();
		assertEquals(app.getString(R.string.concerned), rowText(list, 0, R.id.concern_text));
		JSONArray follows = api("listAttentionUser", "msgToken", me).optJSONObject("result").optJSONArray("appUserInfoResults");
		assertEquals(userId(last), follows.optJSONObject(0).optString("id"));
		follow.performClick();
		settle();
		assertEquals(app.getString(R.string.concern), rowText(list, 0, R.id.concern_text));
		assertEquals(0, api("listAttentionUser", "msgToken", me).optJSONObject("result").optJSONArray("appUserInfoResults").length());
	}

	/** Who liked: follow then unfollow a liker; bound again and after a pull to refresh the row shows the last state. */
	@Test
	public void whoLikedKeepsTheLastFollowState() {
		signIn("Mia");
		String post = post(TestSupport.register("secret", "Ola"), "Sunny ride");
		api("praiseDiscover", "msgToken", TestSupport.register("secret", "Fan"), "id", post);
		// The likes screen gets no extras; the detail is opened first so there is a post whose
		// liker it shows.
		open(new Intent(app, DiscoveryDynamicInfoActivity.class).putExtra("id", post));
		Activity likes = open(new Intent(app, DiscoveryLikesListActivity.class));
		AbsListView list = likes.findViewById(R.id.listview);
		list.getChildAt(0).findViewById(R.id.concern_btn).performClick();
		settle();
		// getView with no recycled view builds the row from the adapter's data, so the label shows
		// what the data holds after the tap.
		View again = list.getAdapter().getView(0, null, list);
		assertEquals(app.getString(R.string.concerned), ((TextView) again.findViewById(R.id.concern_text)).getText().toString());
		// Tapping the rebuilt row's button unfollows.
		again.findViewById(R.id.concern_btn).performClick();
		settle();
		((SwipeRefreshLayout.OnRefreshListener) likes).onRefresh();
		// Read right after the refresh starts, with no settle(): the row must already show
		// concern, the last state.
		assertEquals(app.getString(R.string.concern), ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.concern_text)).getText().toString());
	}

	/** Signed in, with the session token MainActivity puts into GVariable when the app starts. */
	private static String signIn(String nickName) {
		GVariable.msgToken = TestSupport.signIn(nickName);
		return GVariable.msgToken;
	}

	/**
	 * Id of the first entry of appUserInfoResult in the index answer for the token.
	 */
	private static String userId(String token) {
		return api("index", "msgToken", token).optJSONObject("result").optJSONArray("appUserInfoResult").optJSONObject(0).optString("id");
	}

	/**
	 * Articles of listDiscover as that user, with one extra key and value such as page or
	 * isAttention.
	 */
	private static JSONArray feed(String token, String key, String value) {
		return api("listDiscover", "msgToken", token, key, value).optJSONObject("result").optJSONArray("articles");
	}

	/**
	 * The detail answer as that user, so isPraise, isCollection and isFollower are Mia's.
	 */
	private static JSONObject detail(String token, String post) {
		return api("detailDiscover", "msgToken", token, "id", post).optJSONObject("result");
	}


	/**
	 * Encodes a blank RGB image of the given size as PNG bytes with ImageIO, so the width can be
	 * checked after upload.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", bytes);
		return bytes.toByteArray();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * getChildAt counts only shown rows, so the adapter position is shifted by the first visible
	 * one.
	 */
	private static String rowText(AbsListView list, int position, int id) {
		return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id)).getText().toString();
	}

	private static void tapRow(AbsListView list, int position) {
		// Passes the row view, its position and the adapter's item id, as a real tap would.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
	}
}
