package com.zalvavex.spinning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.network.HttpUtil;
import com.loopj.android.http.AsyncHttpClient;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/** What the tests and the start share: the stand-in server, the looper, and following the app's screens. */
public class TestSupport {
	private static int mobiles = 0;

	/** Starts the stand-in server once per JVM and points the app's server setting at it. */
	public static void startServer() {
		if (System.getProperty("spinning.server") == null) {
			StubServer server = StubServer.start(0);
			System.setProperty("spinning.server", "http://127.0.0.1:" + server.port());
		}
		// An install of a targetSdk 22 app holds every permission its manifest asks for.
		Application app = RuntimeEnvironment.getApplication();
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			shadowOf(app).grantPermissions(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until it and the app's HTTP client are quiet. */
	public static void settle() {
		ThreadPoolExecutor pool = httpPool();
		int quiet = 0;
		for (int i = 0; i < 1000 && quiet < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
			quiet = idle ? quiet + 1 : 0;
			pause();
		}
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			pause();
		}
		throw new AssertionError("timed out");
	}

	/** Opens the activity that the given one started, as the system would. */
	public static Activity next(Activity from) {
		return open(shadowOf(from).getNextStartedActivity());
	}

	/** Opens the activity that an intent names. */
	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		if (intent == null) {
			throw new AssertionError("no activity was started");
		}
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			settle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls the server directly, as the app does, to set up state: method and key/value pairs. */
	public static JSONObject api(String method, String... keyValues) {
		try {
			StringBuilder url = new StringBuilder(System.getProperty("spinning.server")).append("/api?method=").append(method);
			for (int i = 0; i < keyValues.length; i += 2) {
				url.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			InputStream in = connection.getInputStream();
			String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			return new JSONObject(body);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Registers a new phone user on the server and returns its session token. */
	public static String register(String password, String nickName) {
		String mobile = "139" + System.nanoTime() % 100000000 + (mobiles++);
		String code = api("sendSms", "mobile", mobile).optJSONObject("result").optString("info");
		JSONObject result = api("register", "mobile", mobile, "password", password, "verifycode", code).optJSONObject("result");
		String token = result.optString("msgToken");
		api("editUserInfo", "msgToken", token, "nickName", nickName, "gender", "男");
		return token;
	}

	/** A user signed in on this phone, as a login leaves the preferences. */
	public static String signIn(String nickName) {
		String token = register("secret", nickName);
		JSONObject self = api("index", "msgToken", token).optJSONObject("result").optJSONArray("appUserInfoResult").optJSONObject(0);
		Application app = RuntimeEnvironment.getApplication();
		PreferenceUtil.setString(app, "key_token", token);
		PreferenceUtil.setString(app, "id", self.optString("id"));
		PreferenceUtil.setString(app, "username", nickName);
		return token;
	}

	private static ThreadPoolExecutor httpPool() {
		try {
			Field field = HttpUtil.class.getDeclaredField("client");
			field.setAccessible(true);
			return (ThreadPoolExecutor) ((AsyncHttpClient) field.get(null)).getThreadPool();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void pause() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
