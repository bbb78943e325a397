/*
 * Saves bitmaps to a fixed folder on external storage, loads and downsamples image files, resolves
 * a file-system path from a Uri, and maps a count to one of a fixed set of home drawables. The
 * save methods name files from the current time and need the folder that createImgFile makes,
 * because FileOutputStream does not create missing parent folders. Every method is static and
 * handles failure by printing the stack trace and returning null or leaving the file unwritten.
 */
package com.zalvavex.spinning.unit;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.ImageColumns;

import com.zalvavex.spinning.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ImageTools {

	/**
	 * hh is the 12-hour field, so saves at 1:00 AM and 1:00 PM on the same day get the same name,
	 * and the later write replaces the earlier file.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_hhmmss");

	public static void savePhotoToSDCard(Bitmap photoBitmap) {
		String photoName = dateFormat.format(new Date()) + ".jpg";
		String root = Environment.getExternalStorageDirectory() + "/spinning/myImage";
		if (checkSDCardAvailable()) {
			File photoFile = new File(root, photoName);
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(photoFile);
				if (photoBitmap != null) {
					// The bitmap is encoded as PNG, for which the quality argument 100 has no
					// effect, and the file keeps its .jpg name.
					if (photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
						fileOutputStream.flush();
					}
				}
			} catch (Exception e) {
				// A failed write removes the partial file. If the stream never opened, close() in
				// finally throws a NullPointerException, which its own catch prints.
				photoFile.delete();
				e.printStackTrace();
			} finally {
				try {
					fileOutputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	public static File savePhotoBitmap(Bitmap photoBitmap) {
		String photoName = dateFormat.format(new Date()) + ".jpg";
		String root = Environment.getExternalStorageDirectory() + "/spinning/myImage";

		File photoFile = new File(root, photoName);
		if (checkSDCardAvailable()) {
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(photoFile);
				if (photoBitmap != null) {
					if (photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
						fileOutputStream.flush();
					}
				}
			} catch (Exception e) {
				photoFile.delete();
				e.printStackTrace();
			} finally {
				try {
					fileOutputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		// The File is returned even when the card is not mounted or the write failed, so callers
		// must check that it exists.
		return photoFile;
	}

	public static Bitmap getLoacalBitmap(String path) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 4 decodes a quarter of each side, so 4000x3000 becomes 1000x750. A
			// missing file returns null.
			options.inSampleSize = 4;
			bitmap = BitmapFactory.decodeStream(fis, null, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static String getRealFilePath(final Context context, final Uri uri) {
		if (null == uri) {
			return null;
		}
		final String scheme = uri.getScheme();
		String data = null;
		// Paths come straight from file Uris and scheme-less Uris. Content Uris are looked up
		// through the DATA column. Any other scheme, a null cursor, or an empty result gives null.
		if (scheme == null) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { ImageColumns.DATA }, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(ImageColumns.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return data;
	}

	public static File createImgFile() {
		File imgDir = null;
		// Returns null when storage is not mounted; otherwise it returns the folder, created along
		// with any missing parents.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String storageDir = Environment.getExternalStorageDirectory() + "/spinning/myImage";
			imgDir = new File(storageDir);
			if (!imgDir.exists()) {
				imgDir.mkdirs();
			}
		}
		return imgDir;
	}

	public static boolean checkSDCardAvailable() {
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	public static final Bitmap convertToBitmap(String path, int w, int h) {
		Bitmap newBmp = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// 设置为true,decodeFile先不创建内存，仅仅读取图片的长款度数
			opts.inJustDecodeBounds = true;

			// 设置了此属性一定要记得将值设置为fasle
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// Only the bounds are read here, so this call returns no bitmap and just fills
			// outWidth and outHeight.
			BitmapFactory.decodeFile(path, opts);
			int width = opts.outWidth;
			int height = opts.outHeight;

			// 缩放
			float scaleWidth = 0.f, scaleHeight = 0.f;
			if (width > w || height > h) {
				scaleWidth = ((float) width) / w;
				scaleHeight = ((float) height) / h;
			}
			opts.inJustDecodeBounds = false;
			// The larger ratio wins and is truncated. For example, 2000x1000 into 500x500 gives
			// ratios 4 and 2, so inSampleSize is 4 and the result is 500x250. An image already
			// within bounds leaves 0, which the decoder treats as 1.
			float scale = Math.max(scaleWidth, scaleHeight);
			opts.inSampleSize = (int) scale;
			WeakReference<Bitmap> weak = new WeakReference<Bitmap>(BitmapFactory.decodeFile(path, opts));
			
			// The decoded bitmap is copied into a new one. If decoding failed, weak.get() is null
			// and the resulting exception is caught below, so the method returns null.
			newBmp = Bitmap.createBitmap(weak.get(), 0, 0, weak.get().getWidth(),
					weak.get().getHeight(), null, true);
			if (newBmp == null) return null;

		} catch (Exception e) {
			e.printStackTrace();
			newBmp = null;
		}
		return newBmp;
	}
	
	/**
	 * Counts 0 through 60 map to the drawable with the same number; any other count, including
	 * negatives, returns -1.
	 */
	public static int getResourcesId(Context context,int count) {
		int resID = -1;
		switch (count) {
		case 0:
			resID = R.drawable.home_0;
			break;
		case 1:
			resID = R.drawable.home_1;
			break;
		case 2:
			resID = R.drawable.home_2;
			break;
		case 3:
			resID = R.drawable.home_3;
			break;
		case 4:
			resID = R.drawable.home_4;
			break;
		case 5:
			resID = R.drawable.home_5;
			break;
		case 6:
			resID = R.drawable.home_6;
			break;
		case 7:
			resID = R.drawable.home_7;
			break;
		case 8:
			resID = R.drawable.home_8;
			break;
		case 9:
			resID = R.drawable.home_9;
			break;
		case 10:
			resID = R.drawable.home_10;
			break;
		case 11:
			resID = R.drawable.home_11;
			break;
		case 12:
			resID = R.drawable.home_12;
			break;
		case 13:
			resID = R.drawable.home_13;
			break;
		case 14:
			resID = R.drawable.home_14;
			break;
		case 15:
			resID = R.drawable.home_15;
			break;
		case 16:
			resID = R.drawable.home_16;
			break;
		case 17:
			resID = R.drawable.home_17;
			break;
		case 18:
			resID = R.drawable.home_18;
			break;
		case 19:
			resID = R.drawable.home_19;
			break;
		case 20:
			resID = R.drawable.home_20;
			break;
		case 21:
			resID = R.drawable.home_21;
			break;
		case 22:
			resID = R.drawable.home_22;
			break;
		case 23:
			resID = R.drawable.home_23;
			break;
		case 24:
			resID = R.drawable.home_24;
			break;
		case 25:
			resID = R.drawable.home_25;
			break;
		case 26:
			resID = R.drawable.home_26;
			break;
		case 27:
			resID = R.drawable.home_27;
			break;
		case 28:
			resID = R.drawable.home_28;
			break;
		case 29:
			resID = R.drawable.home_29;
			break;
		case 30:
			resID = R.drawable.home_30;
			break;
		case 31:
			resID = R.drawable.home_31;
			break;
		case 32:
			resID = R.drawable.home_32;
			break;
		case 33:
			resID = R.drawable.home_33;
			break;
		case 34:
			resID = R.drawable.home_34;
			break;
		case 35:
			resID = R.drawable.home_35;
			break;
		case 36:
			resID = R.drawable.home_36;
			break;
		case 37:
			resID = R.drawable.home_37;
			break;
		case 38:
			resID = R.drawable.home_38;
			break;
		case 39:
			resID = R.drawable.home_39;
			break;
		case 40:
			resID = R.drawable.home_40;
			break;
		case 41:
			resID = R.drawable.home_41;
			break;
		case 42:
			resID = R.drawable.home_42;
			break;
		case 43:
			resID = R.drawable.home_43;
			break;
		case 44:
			resID = R.drawable.home_44;
			break;
		case 45:
			resID = R.drawable.home_45;
			break;
		case 46:
			resID = R.drawable.home_46;
			break;
		case 47:
			resID = R.drawable.home_47;
			break;
		case 48:
			resID = R.drawable.home_48;
			break;
		case 49:
			resID = R.drawable.home_49;
			break;
		case 50:
			resID = R.drawable.home_50;
			break;
		case 51:
			resID = R.drawable.home_51;
			break;
		case 52:
			resID = R.drawable.home_52;
			break;
		case 53:
			resID = R.drawable.home_53;
			break;
		case 54:
			resID = R.drawable.home_54;
			break;
		case 55:
			resID = R.drawable.home_55;
			break;
		case 56:
			resID = R.drawable.home_56;
			break;
		case 57:
			resID = R.drawable.home_57;
			break;
		case 58:
			resID = R.drawable.home_58;
			break;
		case 59:
			resID = R.drawable.home_59;
			break;
		case 60:
			resID = R.drawable.home_60;
			break;
			
		}
		return resID;
	}
}
