/*
 * Handles each intent on the IntentService worker thread, one request at a time. It reads the
 * "url" extra, sets GVariable.isDowning for the duration, and shows an ongoing custom notification
 * while download streams the body to update.apk and reports progress. The finally block cancels
 * the notification and clears the flag. On success the system installer is started with a file
 * Uri; on failure a toast is shown.
 */
package com.zalvavex.spinning.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.zalvavex.spinning.R;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本APK（通知栏显示进度），下完交给系统安装
 */
public class DownloadService extends IntentService {
	private static final String TAG = "DownloadService";
	/**
	 * A fixed id, so progress updates replace one notification and cancel removes it.
	 */
	private static final int NOTIFY_ID = 1;

	private NotificationManager manager;
	private Notification.Builder builder;
	private RemoteViews views;

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("url");
		GVariable.isDowning = true;
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		views = new RemoteViews(getPackageName(), R.layout.update_download_notification_layout);
		// Built once per request; showProgress rebuilds the notification after each change to the
		// shared RemoteViews.
		builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(getString(R.string.update_app))
				.setOngoing(true)
				.setContent(views);
		File apk = null;
		try {
			showProgress(0);
			apk = download(url);
		} catch (IOException e) {
			LogUtil.e(TAG, "onHandleIntent", url + " " + e);
		} finally {
			manager.cancel(NOTIFY_ID);
			GVariable.isDowning = false;
		}
		if (apk == null) {
			ToastUtil.getShortToast(this, R.string.updateerror);
			return;
		}
		// 安装
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK is needed because the activity is started from a service context.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(install);
	}

	private File download(String url) throws IOException {
		// The external cache is preferred, and the internal cache is used when that is
		// unavailable; each download overwrites the same update.apk.
		File dir = getExternalCacheDir();
		if (dir == null) {
			dir = getCacheDir();
		}
		File apk = new File(dir, "update.apk");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		InputStream in = null;
		OutputStream out = null;
		try {
			// Any status other than 200 throws before a file is opened.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// This is -1 when no length is sent; progress then stays at 0% until the download
			// finishes.
			int total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			long done = 0;
			int percent = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				done += len;
				// Notifies only when the whole percent rises. For example, with total 2,000,000,
				// percent reaches 1 after 20,000 bytes. done is a long, so done * 100 cannot
				// overflow for large files.
				if (total > 0 && done * 100 / total > percent) {
					percent = (int) (done * 100 / total);
					showProgress(percent);
				}
			}
		} finally {
			// Closed in finally so that failed reads or writes still release the streams and
			// connection; a partially written file stays on disk.
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			conn.disconnect();
		}
		return apk;
	}

	private void showProgress(int percent) {
		// A determinate bar with maximum 100; the text shows the same percent.
		views.setProgressBar(R.id.progressbar, 100, percent, false);
		views.setTextViewText(R.id.tv_progress, percent + "%");
		manager.notify(NOTIFY_ID, builder.build());
	}
}
