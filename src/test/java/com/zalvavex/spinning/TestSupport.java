package com.zalvavex.spinning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.network.HttpUtil;
import com.loopj.android.http.AsyncHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import stub.server.StubServer;

/** What the tests and the start share: the stand-in server, the looper, and following the app's screens. */
public class TestSupport {
	private static int mobiles = 0;
	/** Requests handed to the app's HTTP client and not yet answered. */
	private static final AtomicInteger requests = new AtomicInteger();

	/** Starts the stand-in server once per JVM and points the app's server setting at it. */
	public static void startServer() {
		if (System.getProperty("spinning.server") == null) {
			StubServer server = StubServer.start(0);
			System.setProperty("spinning.server", "http://127.0.0.1:" + server.port());
		}
		// An install of a targetSdk 22 app holds every permission its manifest asks for, on a BLE phone whose system
		// binds the app's own services.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		System.setProperty("robolectric.bindRealServices", "true");
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			shadowOf(app).grantPermissions(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		countRequests();
		// The app's globals start as in a new process
		GVariable.bluetoothLeService = null;
		GVariable.isConnection = false;
		GVariable.rate = 0;
		GVariable.rateCount = 0;
		GVariable.msgToken = null;
		GVariable.isDowning = false;
	}

	/** Lays the view out again at its size, as the next frame does. */
	public static void nextFrame(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}

	/** Starts a server on loopback that answers every request with {} and the status given. */
	public static HttpServer answering(final int status) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(status, 2);
			ex.getResponseBody().write("{}".getBytes());
			ex.close();
		});
		server.start();
		return server;
	}

	/** Runs the main looper until it and the app's HTTP client are quiet. */
	public static void settle() {
		int quiet = 0;
		for (int i = 0; i < 1000 && quiet < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean idle = requests.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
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

	/** The view of the screen's fragment of the given type. */
	public static View tab(Activity screen, Class<? extends Fragment> type) {
		for (Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return fragment.getView();
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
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

	/** A phone number no user has yet. */
	public static String mobile() {
		return String.format(Locale.US, "137%08d", (System.nanoTime() / 1000 + mobiles++) % 100000000L);
	}

	/** Registers a phone account on the server, with the code of the SMS it sent, and returns its token. */
	public static String phoneUser(String mobile, String password) {
		api("sendSms", "mobile", mobile);
		return api("register", "mobile", mobile, "password", password, "verifycode", sms(mobile))
				.optJSONObject("result").optString("msgToken");
	}

	/** The code of the last SMS to a mobile, as the stand-in server leaves it for the tests. */
	public static String sms(String mobile) {
		return System.getProperty("stub.sms." + mobile);
	}

	/** Registers a new phone user with a name and returns its session token. */
	public static String register(String password, String nickName) {
		String token = phoneUser(mobile(), password);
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
		PreferenceUtil.setString(app, "useriamge", self.optString("userImg"));
		return token;
	}

	/** A post by the token's user, made as the app makes it: a picture uploaded, then addDiscover; returns its id. */
	public static String post(String token, String txt) {
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("spinning.server") + "/upload").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
			OutputStream out = c.getOutputStream();
			out.write("--xx\r\nContent-Disposition: form-data; name=\"uploadFile\"; filename=\"p.jpg\"\r\n\r\n".getBytes("UTF-8"));
			out.write(png.toByteArray());
			out.write("\r\n--xx--\r\n".getBytes("UTF-8"));
			out.close();
			JSONObject up = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
			JSONArray pictures = new JSONArray().put(new JSONObject().put("imgPath", up.getString("absoluteFileUrl"))
					.put("width", up.getInt("width")).put("height", up.getInt("height")));
			return api("addDiscover", "msgToken", token, "txt", txt, "city", "", "contentPictures", pictures.toString())
					.optJSONObject("result").optJSONObject("article").optString("id");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Gives the app's HTTP client a pool that counts its requests from the moment they are handed over. */
	private static void countRequests() {
		try {
			Field field = HttpUtil.class.getDeclaredField("client");
			field.setAccessible(true);
			AsyncHttpClient client = (AsyncHttpClient) field.get(null);
			if (client.getThreadPool() instanceof CountingPool) {
				return;
			}
			client.setThreadPool(new CountingPool());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static class CountingPool extends ThreadPoolExecutor {
		CountingPool() {
			super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		}

		@Override
		public void execute(Runnable task) {
			requests.incrementAndGet();
			super.execute(task);
		}

		@Override
		protected void afterExecute(Runnable task, Throwable thrown) {
			requests.decrementAndGet();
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
