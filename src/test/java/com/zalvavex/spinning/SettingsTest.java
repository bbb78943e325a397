package com.zalvavex.spinning;

import static com.zalvavex.spinning.TestSupport.next;
import static com.zalvavex.spinning.TestSupport.open;
import static com.zalvavex.spinning.TestSupport.settle;
import static com.zalvavex.spinning.TestSupport.signIn;
import static org.junit.Assert.assertArrayEquals;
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
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.spinning.activity.ContactUsActivity;
import com.zalvavex.spinning.activity.LoginActivity;
import com.zalvavex.spinning.activity.MainActivity;
import com.zalvavex.spinning.activity.MySettingActivity;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.FeedbackDialog;
import com.zalvavex.spinning.dialog.UpdateDialog;
import com.zalvavex.spinning.service.DownloadService;
import com.zalvavex.spinning.unit.ACache;
import com.zalvavex.spinning.view.SwitchButton;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.Function;

import java.io.ByteArrayInputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Settings, update, about, feedback, crash report, contact, and log out from Settings. */
@RunWith(SettingsTest.Runner.class)
public class SettingsTest {
	/** Where the runner notes a System.exit of the crash report screen. */
	static final String EXIT = "spinning.exit";

	/**
	 * The Robolectric application of the current test; intents and preference reads below are made
	 * against it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Starts the shared server only once per JVM, but on every test it resets the app's global
		// fields, grants permissions and hooks request counting.
		TestSupport.startServer();
	}

	@Test
	public void switchesAreKeptAndClearEmptiesTheCaches() throws Exception {
		// a phone user logs in: the login screen keeps the account
		String mobile = "136" + System.nanoTime() % 100000000;
		TestSupport.phoneUser(mobile, "secret");
		Activity login = open(new Intent(app, LoginActivity.class));
		((EditText) login.findViewById(R.id.login_telephone)).setText(mobile);
		((EditText) login.findViewById(R.id.login_password)).setText("secret");
		click(login, R.id.login_btn);

		// 600000 characters of 'x' is roughly 600000 bytes, about 0.57 of 1024×1024, which is why
		// the screen below is expected to read 0.57MB.
		ACache.get(app).put("myguestbook", new JSONArray().put(new String(new char[600000]).replace('\0', 'x')));
		String picture = "http://127.0.0.1/picture.png";
		ImageLoader.getInstance().getMemoryCache().put(picture, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		ImageLoader.getInstance().getDiskCache().save(picture, new ByteArrayInputStream(new byte[] {1, 2}), null);
		Activity settings = open(new Intent(app, MySettingActivity.class));
		assertEquals("0.57MB", text(settings, R.id.setting_size));
		SwitchButton notify = (SwitchButton) settings.findViewById(R.id.setting_notifaction);
		SwitchButton remember = (SwitchButton) settings.findViewById(R.id.setting_password);
		// Both switches are expected to start off for a new install.
		assertFalse(notify.isChecked() || remember.isChecked());
		notify.performClick();
		remember.performClick();

		// Clearing is expected to empty the size label, the ACache entry, and both image caches,
		// which the next lines check one by one.
		click(settings, R.id.my_setting_clear);
		assertEquals("", text(settings, R.id.setting_size));
		assertEquals(app.getString(R.string.clearsuccess), ShadowToast.getTextOfLatestToast());
		assertNull(ACache.get(app).getAsJSONArray("myguestbook"));
		assertNull(ImageLoader.getInstance().getMemoryCache().get(picture));
		assertFalse(ImageLoader.getInstance().getDiskCache().get(picture).exists());

		// Reopening shows whether the two clicked switches were saved. The size now reads 0.00MB,
		// whereas right after the clear the label was empty.
		Activity again = open(new Intent(app, MySettingActivity.class));
		assertTrue(((SwitchButton) again.findViewById(R.id.setting_notifaction)).isChecked());
		assertTrue(((SwitchButton) again.findViewById(R.id.setting_password)).isChecked());
		assertEquals("0.00MB", text(again, R.id.setting_size));
		// with "remember password" on, the next login keeps the password for the one after
		login = open(new Intent(app, LoginActivity.class));
		((EditText) login.findViewById(R.id.login_password)).setText("secret");
		// No phone number is typed here, because the earlier login left it in the field.
		click(login, R.id.login_btn);
		// A new login screen is expected to prefill the password, because the remember switch is
		// on.
		assertEquals("secret", text(open(new Intent(app, LoginActivity.class)), R.id.login_password));
	}

	@Test
	public void settingsFindsTheUpdateAndTheServiceHandsTheFileToTheInstaller() throws Exception {
		signIn("Updater");
		Activity settings = open(new Intent(app, MySettingActivity.class));
		// Opening Settings runs the update check. The new-version marker and the toast are
		// expected as soon as the screen settles.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.clickgetnew).getVisibility());
		assertEquals(app.getString(R.string.updatelastuser), ShadowToast.getTextOfLatestToast());

		click(settings, R.id.my_setting_update);
		assertEquals(app.getString(R.string.updatelastdown), ShadowToast.getTextOfLatestToast());
		Intent service = shadowOf(settings).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		assertEquals(System.getProperty("spinning.server") + "/files/spinning.apk", service.getStringExtra("url"));

		// Runs the service's onHandleIntent on this thread, so the download has finished before
		// the next line.
		Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer is expected to be given a file with exactly the bytes the server holds.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/spinning.apk")),
				Files.readAllBytes(Paths.get(install.getData().getPath())));
		assertFalse(GVariable.isDowning);
	}

	@Test
	public void mainScreenOffersTheUpdateOnStartOnceIn12Hours() {
		signIn("Starter");
		Activity main = open(new Intent(app, MainActivity.class));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The update dialog is expected on the first start of the main screen.
		assertTrue(dialog instanceof UpdateDialog && dialog.isShowing());
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(System.getProperty("spinning.server") + "/files/spinning.apk",
				shadowOf(main).getNextStartedService().getStringExtra("url"));

		open(new Intent(app, MainActivity.class));
		// A second start within the same test is expected to show no new update dialog, so all
		// shown dialogs contain only the first one.
		assertEquals(1, updateDialogsShown());
	}

	@Test
	public void aboutShowsTheVersionSharesAndOpensPagesAndMail() {
		signIn("Reader");
		Activity settings = open(new Intent(app, MySettingActivity.class));
		click(settings, R.id.my_setting_aboutus);
		Activity about = next(settings);
		assertEquals(app.getString(R.string.app_name) + " V1.0", text(about, R.id.app_version));

		click(about, R.id.layout_priase);
		// Item 0 of the share list is chosen. The activity that then starts wraps the real share
		// intent in EXTRA_INTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent shared = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.com_sharetext) + " http://www.vendor.example/dgdc/171217.jhtml",
				shared.getStringExtra(Intent.EXTRA_TEXT));

		click(about, R.id.layout_guanwang);
		assertEquals("http://www.vendor.example", shadowOf(about).getNextStartedActivity().getStringExtra("url"));
		click(about, R.id.layout_useragreeent);
		Activity page = next(about);
		assertEquals(app.getString(R.string.contact_us_useragreement), text(page, R.id.title_label));
		assertEquals("http://www.vendor.example/wm/44753.jhtml",
				shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		click(about, R.id.layout_email);
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@vendor.example", mail.getDataString());
		// The mail body is expected to end with the signed-in user's name.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getString(R.string.myname) + "Reader"));
	}

	@Test
	public void feedbackIsSentAndListedNewestFirst() {
		signIn("Writer");
		Activity settings = open(new Intent(app, MySettingActivity.class));
		click(settings, R.id.my_setting_feedback);
		Activity head = next(settings);
		// Sending while the content is empty is expected to give only the enter_suggestion toast.
		click(head, R.id.feedbackright);
		assertEquals(app.getString(R.string.enter_suggestion), ShadowToast.getTextOfLatestToast());

		EditText content = (EditText) head.findViewById(R.id.feed_back_content);
		EditText qq = (EditText) head.findViewById(R.id.feedbackconnection);
		content.setText("Saddle too hard");
		// Typing 15 characters leaves the counter at 135, so it shows what is left of 150.
		assertEquals("135", text(head, R.id.feedbackeditlenght));
		qq.setText("12345");
		click(head, R.id.feedbackright);
		assertEquals(app.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
		// Both fields are expected to be cleared after a successful send.
		assertEquals("", content.getText().toString() + qq.getText());
		content.setText("More resistance levels");
		// The second post has no contact, so the list below holds two entries.
		click(head, R.id.feedbackright);

		click(head, R.id.feedback_intro);
		Activity list = next(head);
		ListView rows = (ListView) list.findViewById(R.id.question_listview);
		// Rows are expected numbered from 1, with the newest first.
		assertEquals(2, rows.getCount());
		assertEquals("1.More resistance levels", row(rows, 0));
		assertEquals("2.Saddle too hard", row(rows, 1));
		shadowOf(rows).performItemClick(1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof FeedbackDialog);
		assertEquals("Saddle too hard", ((TextView) dialog.findViewById(R.id.content_lab)).getText().toString());
		settle();
		// This checks the dialog window against its layout width of 280dp. The tolerance of 1
		// allows for rounding after the density factor.
		assertEquals(280 * app.getResources().getDisplayMetrics().density, dialog.getWindow().getDecorView().getWidth(), 1); // its layout's width
	}

	@Test
	public void crashReportIsSentBeforeTheProcessEnds() throws Exception {
		// Cleared so that an exit recorded by an earlier test in this JVM cannot pass the later
		// checks.
		System.clearProperty(EXIT);
		Thread crashing = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("pedal sensor lost");
			}
		});
		crashing.start();
		// Joining makes sure the uncaught exception handler has run before the report activity is
		// looked for.
		crashing.join();
		Activity report = open(shadowOf(app).getNextStartedActivity());
		assertTrue(text(report, R.id.text_bug).startsWith(
				app.getString(R.string.bug_explain) + "\njava.lang.IllegalStateException: pedal sensor lost"));

		assertTrue(report.findViewById(R.id.btn_submit).performClick());
		// Exit is expected only after the upload answers, not on the click itself.
		assertNull(System.getProperty(EXIT));
		settle();
		assertEquals(app.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
		// Runner.exit recorded status 0, which shows that System.exit was reached after the
		// success toast.
		assertEquals("0", System.getProperty(EXIT));
		assertTrue(report.isFinishing());
	}

	@Test
	public void contactUsOpensTheSiteInTheBrowser() {
		// This runs without a sign-in, because the screen needs no account.
		Activity contact = open(new Intent(app, ContactUsActivity.class));
		click(contact, R.id.layout_guanwang);
		Intent browser = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.company.example", browser.getDataString());
	}

	@Test
	public void logoutClearsTheTokenAndOpensLoginWithoutBack() {
		signIn("Leaver");
		Activity settings = open(new Intent(app, MySettingActivity.class));
		click(settings, R.id.my_setting_quitere);
		// The confirm dialog's OK button performs the log out.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		for (String key : Arrays.asList("key_token", "id", "username")) {
			// The default "?" shows that the keys are overwritten with empty strings, not removed.
			assertEquals("", PreferenceUtil.getString(app, key, "?"));
		}
		assertEquals("", GVariable.msgToken);
		assertTrue(settings.isFinishing());
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		// Login is expected to be opened with NOBACK, so it offers no return to the signed-in
		// screens.
		assertTrue(intent.getBooleanExtra("NOBACK", false));

		Activity login = open(intent);
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back is sent as a full down and up pair. The login screen is expected to ignore it.
		assertFalse(login.isFinishing());
		// signed out, Settings offers no log out
		assertEquals(View.GONE, open(new Intent(app, MySettingActivity.class)).findViewById(R.id.my_setting_quitere).getVisibility());
	}

	/**
	 * performClick returns true only when a click listener ran. settle then lets the looper and
	 * any requests started by the click finish.
	 */
	private static void click(Activity screen, int id) {
		assertTrue(screen.findViewById(id).performClick());
		settle();
	}

	/**
	 * Reads the text of a TextView on the screen by id, as a String.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Counts every UpdateDialog shown so far in this test, including ones already dismissed.
	 */
	private static long updateDialogsShown() {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UpdateDialog).count();
	}

	/**
	 * Builds the row view fresh from the adapter, so this works even when the ListView has not
	 * laid out its children.
	 */
	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.content)).getText().toString();
	}

	/**
	 * Robolectric's runner, with the crash report screen's System.exit calls noted in the property EXIT instead of
	 * ending the JVM: the screen is instrumented and its calls of System.exit are routed to {@link #exit(int)}.
	 */
	public static class Runner extends RobolectricTestRunner {
		/**
		 * Instrumented together with its first anonymous class, REPORT + "$1", so that exit calls
		 * made inside either one are intercepted.
		 */
		private static final String REPORT = "com.zalvavex.spinning.activity.BugReportActivity";

		public Runner(Class<?> testClass) throws InitializationError {
			// Adds nothing to RobolectricTestRunner's construction. The changes are in the two
			// overrides below.
			super(testClass);
		}

		public static void exit(int status) {
			// The status is stored as text, so the test reads back "0".
			System.setProperty(EXIT, String.valueOf(status));
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// By default Robolectric leaves app classes uninstrumented. Without this, the report
			// screen's System.exit would end the test JVM.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.addInstrumentedClass(REPORT).addInstrumentedClass(REPORT + "$1").build();
		}

		@Override
		protected Collection<Interceptor> findInterceptors() {
			List<Interceptor> interceptors = new ArrayList<Interceptor>(super.findInterceptors());
			// Added after Robolectric's own interceptors, which are kept.
			interceptors.add(new ExitInterceptor());
			return interceptors;
		}
	}

	/** Routes System.exit to {@link Runner#exit(int)} (made by Robolectric in the sandbox too, so public). */
	public static class ExitInterceptor extends Interceptor {
		public ExitInterceptor() {
			// Matches calls to System.exit in instrumented classes.
			super(new MethodRef(System.class, "exit"));
		}

		@Override
		public Function<Object, Object> handle(MethodSignature signature) {
			return new Function<Object, Object>() {
				public Object call(Class<?> type, Object self, Object[] params) {
					// The first and only argument of exit is its int status, boxed here.
					Runner.exit((Integer) params[0]);
					// Returning null suits a void call, and the process keeps running.
					return null;
				}
			};
		}

		@Override
		public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
			// The handle is looked up on Runner.exit with the call's own MethodType, so it takes
			// the same int argument as System.exit.
			return MethodHandles.lookup().findStatic(Runner.class, "exit", type);
		}
	}
}
