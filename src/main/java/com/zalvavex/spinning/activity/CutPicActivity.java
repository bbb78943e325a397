/*
 * Shows the picture at the path in the "bitmappath" extra inside ClipImageLayout for cropping and
 * returns the result to the caller. onCreate checks that the file exists and decodes it at the
 * screen width less 60dp on each side, stopping setup with a toast if either step fails. The left
 * button returns RESULT_OK with no path. The right button clips and saves the picture on a worker
 * thread behind a loading dialog, then returns the saved file's path in the "path" extra.
 * readPictureDegree is a standalone helper that turns a file's EXIF orientation into degrees.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalvavex.spinning.R;
import com.zalvavex.spinning.dialog.LoadingDialog;
import com.zalvavex.spinning.unit.ImageTools;
import com.zalvavex.spinning.view.CirclView;
import com.zalvavex.spinning.view.ClipImageLayout;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.IOException;

public class CutPicActivity extends Activity implements View.OnClickListener {
	private ClipImageLayout mClipImageLayout;
	private CirclView circl;
	private Resources resources;
	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_cutpic_activity);
		resources = this.getResources();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		path = getIntent().getStringExtra("bitmappath");

		// A null, empty or missing path shows a toast and stops setup before the buttons get
		// listeners.
		if (TextUtils.isEmpty(path) || !new File(path).exists()) {
			Toast toast = Toast.makeText(this, R.string.photoinfoerror,
					Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		int parentPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				60, getResources().getDisplayMetrics());
		WindowManager wm = this.getWindowManager();  
		Display disp = wm.getDefaultDisplay();    
		
		// Square decode target: on a 1080 px wide screen at density 3, the padding is 180 px and
		// decodeSize = 1080 - 360 = 720.
		final int decodeSize = disp.getWidth() - parentPadding * 2;
		Bitmap bitmap = ImageTools.convertToBitmap(path, decodeSize, decodeSize);
		if (bitmap != null) {
			mClipImageLayout = (ClipImageLayout) findViewById(R.id.circl);
			mClipImageLayout.setBitmap(bitmap);
		} else {
			Toast toast = Toast.makeText(this, R.string.photoinfoerror,
					Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		ImageView cut_pic_left = (ImageView) findViewById(R.id.cut_pic_left);
		ImageView cut_pic_right = (ImageView) findViewById(R.id.cut_pic_right);
		cut_pic_left.setOnClickListener(this);
		cut_pic_right.setOnClickListener(this);
		PushAgent.getInstance(this).onAppStart();
	}
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);    
		}
		public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		}

	/**
	 * Maps the EXIF orientation to 90, 180 or 270; normal, flipped or unknown values and an
	 * unreadable file all give 0.
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cut_pic_left:
			// Returns RESULT_OK without a path, so the caller receives no cropped picture.
			Intent intentleft = new Intent();
			setResult(RESULT_OK, intentleft);
			finish();
			break;
		case R.id.cut_pic_right:

			final LoadingDialog lDialog = new LoadingDialog(this,
					resources.getString(R.string.process));
			lDialog.show();
			// Clipping and saving run off the UI thread while the dialog is showing.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = mClipImageLayout.clip();
					
					// Overwrites the path field with the saved file's path, which goes back to the
					// caller.
					path = ImageTools.savePhotoBitmap(bitmap).getPath();
					lDialog.dismiss();
					Intent intent = new Intent();

					// Carries the path of the saved clip.
					intent.putExtra("path", path);
					setResult(RESULT_OK, intent);
					finish();

				}

			}).start();
			break;
		default:
			break;
		}

	}

}
