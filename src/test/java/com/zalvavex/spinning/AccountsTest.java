/*
 * Robolectric tests that drive the account screens end to end against the server TestSupport
 * starts before each test. Each test types into fields, clicks views, checks the next started
 * activity, the latest toast and the token kept in PreferenceUtil, then asks the server through
 * api() whether the account changed. tearDown clears the QQ sign-in property and points Urls back
 * at the spinning.server address, since some tests redirect them. After each click or focus,
 * settle() runs before the next step.
 */
package com.zalvavex.spinning;

import static com.zalvavex.spinning.TestSupport.api;
import static com.zalvavex.spinning.TestSupport.mobile;
import static com.zalvavex.spinning.TestSupport.next;
import static com.zalvavex.spinning.TestSupport.open;
import static com.zalvavex.spinning.TestSupport.phoneUser;
import static com.zalvavex.spinning.TestSupport.settle;
import static com.zalvavex.spinning.TestSupport.sms;
import static com.zalvavex.spinning.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.zalvavex.spinning.activity.CutPicActivity;
import com.zalvavex.spinning.activity.ImproveInformationActivity;
import com.zalvavex.spinning.activity.LoginActivity;
import com.zalvavex.spinning.activity.MainActivity;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.network.Urls;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Log in, third-party log in, register with an SMS code, complete the profile, reset the password. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest {
	/**
	 * Used for intents, string resources and preferences.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		System.clearProperty("sharesdk.QQ");
		Urls.address = System.getProperty("spinning.server") + "/api";
		Urls.upload = System.getProperty("spinning.server") + "/upload";
	}

	@Test
	public void logInWithPhoneAndPassword() {
		String mobile = mobile();
		// phoneUser registers the number with that password and returns the account's token,
		// checked against the stored one below.
		String token = phoneUser(mobile, "pass123");
		Activity login = fromStart();
		assertTrue(login instanceof LoginActivity);
		type(login, R.id.login_telephone, mobile);
		type(login, R.id.login_password, "pass123");
		click(login, R.id.login_btn);
		// Login must open MainActivity and finish itself.
		assertStarted(MainActivity.class, login);
		assertTrue(login.isFinishing());
		assertEquals(token, PreferenceUtil.getString(app, "key_token", ""));
		// the password goes in no URL and no log
		assertFalse(System.getProperty("stub.lastQuery").contains("pass123"));
		// Covers every log line Robolectric captured during the test.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(String.valueOf(item.msg).contains("pass123"));
		}

		// next time the account is filled in; the password is kept only with "remember password" on
		Activity again = open(new Intent(app, LoginActivity.class));
		// A fresh login screen pre-fills the number saved by the previous login.
		assertEquals(mobile, text(again, R.id.login_telephone));
		assertEquals("", PreferenceUtil.getString(app, "user_password", ""));
		// Set straight in preferences, so the second login stores the password the third screen
		// shows.
		PreferenceUtil.setBoolean(app, "is_remember_password", true);
		type(again, R.id.login_password, "pass123");
		click(again, R.id.login_btn);
		assertEquals("pass123", text(open(new Intent(app, LoginActivity.class)), R.id.login_password));
	}

	@Test
	public void logInRefusesEmptyFieldsAndAWrongPassword() {
		String mobile = mobile();
		phoneUser(mobile, "pass123");
		Activity login = open(new Intent(app, LoginActivity.class));
		click(login, R.id.login_btn);
		assertEquals(app.getString(R.string.login_prompt_mobile_hint), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_telephone, mobile);
		click(login, R.id.login_btn);
		assertEquals(app.getString(R.string.login_password_hint), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_password, "wrong");
		click(login, R.id.login_btn);
		// The expected toast is whatever error the server gives for the same credentials, so the
		// wording isn't fixed here.
		assertEquals(api("login", "username", mobile, "password", "wrong").optString("error"),
				ShadowToast.getTextOfLatestToast());
		// A failed login neither opens another screen nor finishes.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void logInWithQQ() {
		// nanoTime gives a QQ id no earlier run registered.
		String qqId = "qq" + System.nanoTime();
		// Supplies the QQ user as comma-separated fields; the asserts below expect the second
		// field back as nickName and m as gender 男.
		System.setProperty("sharesdk.QQ", qqId + ",小企鹅,m," + System.getProperty("spinning.server") + "/files/health1.png");
		final Activity login = fromStart();
		login.findViewById(R.id.qq_login_button).performClick();
		// The sign-in completes asynchronously, so the test polls until the screen finishes.
		waitFor(() -> login.isFinishing());
		Intent main = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// A QQ id seen for the first time counts as a new registration, flagged to MainActivity.
		assertTrue(main.getBooleanExtra("isFirstRegister", false));
		// the account is registered on the server under the token the app keeps
		JSONObject self = self(PreferenceUtil.getString(app, "key_token", ""));
		assertEquals("小企鹅", self.optString("nickName"));
		assertEquals("男", self.optString("gender"));
		// Registering the same QQ id again must return the account behind the kept token.
		assertEquals(self.optString("id"), api("register", "platForm", "QQ", "username", qqId)
				.optJSONObject("result").optJSONArray("appUserInfoResults").optJSONObject(0).optString("id"));
	}

	@Test
	public void logInWithQQWithoutGenderOrAResult() throws Exception {
		// The trailing comma leaves the gender field to append: m on the first attempt, empty on
		// the second.
		String qq = "qq" + System.nanoTime() + ",无名,";
		System.setProperty("sharesdk.QQ", qq + "m,");
		// a server answering with neither error nor result: the spinner goes, the screen stays
		HttpServer empty = TestSupport.answering(200);
		// Only the API address is redirected; tearDown restores it even if an assert fails.
		Urls.address = "http://127.0.0.1:" + empty.getAddress().getPort() + "/api";
		final Activity login = open(new Intent(app, LoginActivity.class));
		login.findViewById(R.id.qq_login_button).performClick();
		// Waits until the latest dialog is dismissed, which shows the empty reply was handled.
		waitFor(() -> shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
		// stop(0) shuts the extra server down without waiting for open exchanges.
		empty.stop(0);
		assertFalse(login.isFinishing());
		// with no gender the stand-in server signs the account in
		System.setProperty("sharesdk.QQ", qq + ",");
		Urls.address = System.getProperty("spinning.server") + "/api";
		final Activity again = open(new Intent(app, LoginActivity.class));
		again.findViewById(R.id.qq_login_button).performClick();
		waitFor(() -> again.isFinishing());
	}

	@Test
	public void registerWithSmsCode() {
		Activity login = fromStart();
		click(login, R.id.register_text);
		Activity register = next(login);
		String mobile = mobile();
		type(register, R.id.register_phone, mobile);
		focus(register, R.id.register_verifycode);
		// The code comes from sms() once the code field has focus; tests wanting a wrong one
		// append a digit.
		type(register, R.id.register_verifycode, sms(mobile));
		type(register, R.id.register_password, "pass123");
		click(register, R.id.register_btn);
		assertStarted(ImproveInformationActivity.class, register);
		assertTrue(register.isFinishing());
		assertFalse(System.getProperty("stub.lastQuery").contains("pass123"));
		// the new account logs in with its password, under the token the app keeps
		assertEquals(PreferenceUtil.getString(app, "key_token", ""), api("login", "username", mobile, "password", "pass123")
				.optJSONObject("result").optJSONArray("appUserInfoResults").optJSONObject(0).optString("msgToken"));
	}

	@Test
	public void registerRefusesAWrongCodeAndARegisteredPhone() {
		// One number registered beforehand, one new.
		String registered = mobile(), mobile = mobile();
		phoneUser(registered, "pass123");
		Activity register = open(new Intent(app, com.zalvavex.spinning.activity.RegisterAcivity.class));
		type(register, R.id.register_phone, mobile);
		focus(register, R.id.register_verifycode);
		type(register, R.id.register_verifycode, sms(mobile) + "1");
		type(register, R.id.register_password, "other");
		click(register, R.id.register_btn);
		// The server's error text, 500 prefix included, is toasted unchanged.
		assertEquals("500 wrong or expired verification code", ShadowToast.getTextOfLatestToast());
		type(register, R.id.register_phone, registered);
		// The code is valid for the other number, so the refusal comes from the phone being taken.
		type(register, R.id.register_verifycode, sms(mobile));
		click(register, R.id.register_btn);
		assertEquals("500 this mobile is already registered", ShadowToast.getTextOfLatestToast());
		// Neither failure opens the profile screen.
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void completeProfileWithCroppedAvatar() throws Exception {
		Activity info = profileScreen();
		type(info, R.id.improve_name, "骑手小王");
		click(info, R.id.info_left);
		click(info, R.id.improve_my_photo);
		// The photo button only shows the source choice; nothing is started yet.
		assertEquals(View.VISIBLE, info.findViewById(R.id.topPhotoLayout).getVisibility());
		click(info, R.id.info_album);
		// Pops the album request so its result can be fed back by hand.
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// the album hands back a 400x200 picture; the crop keeps a square of it
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(400, 200))));
		final Activity cut = next(info);
		assertTrue(cut instanceof CutPicActivity);
		cut.findViewById(R.id.cut_pic_right).performClick();
		waitFor(() -> cut.isFinishing());
		// Robolectric doesn't route results between activities, so the crop result is handed to
		// the profile screen here.
		shadowOf(info).receiveResult(cut.getIntent(), shadowOf(cut).getResultCode(), shadowOf(cut).getResultIntent());
		click(info, R.id.info_btn);
		assertStarted(MainActivity.class, info);

		// The server now holds the typed name and an avatar URL, which the app also keeps in
		// preferences.
		JSONObject self = self(PreferenceUtil.getString(app, "key_token", ""));
		assertEquals("骑手小王", self.optString("nickName"));
		assertEquals("男", self.optString("gender"));
		String avatar = self.optString("userImg");
		assertEquals(avatar, PreferenceUtil.getString(app, "useriamge", ""));
		assertEquals("骑手小王", PreferenceUtil.getString(app, "username", ""));
		// Downloads the uploaded avatar to check it came out square.
		InputStream in = new URL(avatar).openStream();
		Bitmap served = BitmapFactory.decodeStream(in);
		in.close();
		assertTrue(served.getWidth() > 0);
		assertEquals(served.getWidth(), served.getHeight());
	}

	@Test
	public void cameraPictureGoesToTheCrop() {
		Activity info = profileScreen();
		click(info, R.id.improve_my_photo);
		click(info, R.id.info_takephoto);
		Intent capture = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera's thumbnail comes back in the "data" extra
		Bitmap thumbnail = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		shadowOf(info).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
		Intent crop = shadowOf(info).getNextStartedActivity();
		assertEquals(CutPicActivity.class.getName(), crop.getComponent().getClassName());
		Bitmap saved = BitmapFactory.decodeFile(crop.getStringExtra("bitmappath"));
		assertEquals(120, saved.getWidth());
		assertEquals(90, saved.getHeight());
	}

	@Test
	public void noPictureFromTheCameraAndAFailedUploadAreToasted() throws Exception {
		Activity info = profileScreen();
		type(info, R.id.improve_name, "骑手");
		click(info, R.id.info_left);
		click(info, R.id.improve_my_photo);
		click(info, R.id.info_takephoto);
		Intent capture = shadowOf(info).getNextStartedActivity();
		// A result carrying only a URI to a missing file must be refused without opening the crop
		// screen.
		shadowOf(info).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///none.jpg")));
		assertEquals("找不到图片", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(info).getNextStartedActivity());
		// a cropped picture, and an upload answered by an error page
		click(info, R.id.improve_my_photo);
		click(info, R.id.info_album);
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(40, 40))));
		Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
		// Answers the crop request directly with the path it was given, without running
		// CutPicActivity.
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("path", crop.getStringExtra("bitmappath")));
		String upload = Urls.upload;
		// Points the upload at a path answered by an error page; finally restores it before the
		// asserts.
		Urls.upload = System.getProperty("spinning.server") + "/files/none";
		try {
			click(info, R.id.info_btn);
		} finally {
			Urls.upload = upload;
		}
		// The progress dialog must be gone after the failed upload.
		assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
		assertEquals(app.getString(R.string.updatedefauilt), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetPasswordWithSmsCode() {
		String mobile = mobile();
		phoneUser(mobile, "oldpass");
		Activity login = fromStart();
		click(login, R.id.forgetpass_text);
		Activity reset = next(login);
		type(reset, R.id.retrieve_phone, mobile);
		focus(reset, R.id.retrieve_verifycode);
		type(reset, R.id.retrieve_verifycode, sms(mobile));
		type(reset, R.id.retrieve_password, "newpass");
		click(reset, R.id.retrieve_btn);
		assertFalse(System.getProperty("stub.lastQuery").contains("newpass"));
		assertEquals("password changed", ShadowToast.getTextOfLatestToast());
		assertTrue(reset.isFinishing());
		// back on the login screen the new password logs in; the old one no longer does
		type(login, R.id.login_telephone, mobile);
		type(login, R.id.login_password, "newpass");
		click(login, R.id.login_btn);
		assertStarted(MainActivity.class, login);
		// The old password is refused with an error beginning 500, like the toasts above.
		assertTrue(api("login", "username", mobile, "password", "oldpass").optString("error").startsWith("500"));
	}

	@Test
	public void resetRefusesAWrongCodeAndAnUnknownPhone() {
		String mobile = mobile();
		phoneUser(mobile, "oldpass");
		Activity reset = open(new Intent(app, com.zalvavex.spinning.activity.RetrievePassordActivity.class));
		type(reset, R.id.retrieve_phone, mobile);
		focus(reset, R.id.retrieve_verifycode);
		type(reset, R.id.retrieve_verifycode, sms(mobile) + "1");
		type(reset, R.id.retrieve_password, "newpass");
		click(reset, R.id.retrieve_btn);
		assertEquals("500 wrong or expired verification code", ShadowToast.getTextOfLatestToast());
		// A fresh number with a code valid for another number checks the not-registered refusal.
		type(reset, R.id.retrieve_phone, mobile());
		type(reset, R.id.retrieve_verifycode, sms(mobile));
		click(reset, R.id.retrieve_btn);
		assertEquals("500 this mobile is not registered", ShadowToast.getTextOfLatestToast());
		assertFalse(reset.isFinishing());
	}

	/** The launcher without a token, and the screen it leads to. */
	private Activity fromStart() {
		// The launcher opens the next screen itself; next returns that started screen.
		return next(open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
	}

	/** The profile screen as registering leaves it: a new account's token kept, storage mounted. */
	private Activity profileScreen() {
		// Set before opening, so the screen sees mounted storage from onCreate on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Keeps the token of a freshly registered phone account, as registering would.
		PreferenceUtil.setString(app, "key_token", phoneUser(mobile(), "pass123"));
		return open(new Intent(app, ImproveInformationActivity.class));
	}

	private static JSONObject self(String token) {
		// Profile replies use the singular appUserInfoResult key, unlike the appUserInfoResults of
		// login and register.
		return api("index", "msgToken", token).optJSONObject("result").optJSONArray("appUserInfoResult").optJSONObject(0);
	}

	/** A PNG, as a picture the album keeps, in the app's cache. */
	private File picture(int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		// Always the same cache file, overwritten by each call.
		File file = new File(app.getCacheDir(), "picture.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	private static void focus(Activity screen, int id) {
		// Fails here if the view refuses focus, rather than later in the flow.
		assertTrue(screen.findViewById(id).requestFocus());
		settle();
	}

	private static void click(Activity screen, int id) {
		// performClick returns true only when a click listener ran, so a dead button fails the
		// test.
		assertTrue(screen.findViewById(id).performClick());
		settle();
	}

	private static void assertStarted(Class<? extends Activity> type, Activity from) {
		Intent started = shadowOf(from).getNextStartedActivity();
		// No started activity maps to null, so the failure names the expected class instead of
		// throwing.
		assertEquals(type.getName(), started == null ? null : started.getComponent().getClassName());
	}
}
