/*
 * Lets the user write a post of text plus at least one picture and send it. Pictures come from the
 * camera or the gallery. When the activity is started with fromDiary, they also come from copies
 * of the bitmaps in Bimp.bmp. They are kept in pictures, and GridAdapter shows them with a
 * trailing add cell. Publishing is a chain: uploadPicture compresses one bitmap to a cache JPEG
 * and posts it. Each success appends the returned path and size to contentPictures and starts the
 * next index. After the last picture, addDiscover sends the text and the picture list, broadcasts
 * list refreshes and closes the screen. One loading dialog spans the whole chain.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.config.GVariable;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.LoadingDialog;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.Bimp;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.PhoneInfo;
import com.zalvavex.spinning.unit.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * 发布动态：文字 + 图片（相册/拍照，或运动截图 fromDiary）
 */
public class DiscoveryPublishActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "DiscoveryPublishActivity";
	// 选图后解码的最长边
	private static final int MAX_SIZE = 1280;

	private EditText publish_context;
	private GridAdapter gridAdapter;
	// 要发的图片
	private List<Bitmap> pictures = new ArrayList<Bitmap>();
	// 已上传的图片：imgPath, width, height
	private JSONArray contentPictures = new JSONArray();
	/**
	 * Created on each publish. It is dismissed on an upload failure or in addDiscover's onFinish.
	 */
	private LoadingDialog lDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_discovery_publish);
		PushAgent.getInstance(this).onAppStart();

		findViewById(R.id.cancle).setOnClickListener(this);
		findViewById(R.id.publish_image).setOnClickListener(this);
		publish_context = (EditText) findViewById(R.id.publish_context);

		// 从运动分享过来：带上截图（复制一份，截图是View的绘图缓存）
		if (getIntent().getBooleanExtra("fromDiary", false)) {
			for (Bitmap bmp : Bimp.bmp) {
				// 截图的View没有大小时绘图缓存为null
				if (bmp != null) {
					pictures.add(bmp.copy(Bitmap.Config.ARGB_8888, false));
				}
			}
		}

		GridView noScrollgridview = (GridView) findViewById(R.id.noScrollgridview);
		gridAdapter = new GridAdapter();
		noScrollgridview.setAdapter(gridAdapter);
		noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 最后一格是“添加图片”
				if (position == pictures.size()) {
					choosePicture();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancle:
			finish();
			break;
		case R.id.publish_image:
			publish();
			break;
		default:
			break;
		}
	}

	/**
	 * 拍照 / 相册
	 */
	private void choosePicture() {
		String[] items = { getString(R.string.take_photo), getString(R.string.album) };
		new android.app.AlertDialog.Builder(this).setTitle(R.string.choose_picture)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the take-photo item, following the order of the items array.
						// Request codes 0 and 1 are the ones onActivityResult branches on.
						if (which == 0) {
							startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);
						} else {
							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							startActivityForResult(intent, 1);
						}
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker returns no data, so nothing is added.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		Bitmap bitmap = null;
		if (requestCode == 0) {// 拍照：缩略图在 "data" 里
			Bundle extras = data.getExtras();
			if (extras != null) {
				bitmap = (Bitmap) extras.get("data");
			}
		} else if (requestCode == 1) {// 相册
			// Decoded at reduced size. The result is null if the stream cannot be read.
			bitmap = decodeUri(data.getData());
		}
		if (bitmap != null) {
			pictures.add(bitmap);
			gridAdapter.notifyDataSetChanged();
		}
	}

	private Bitmap decodeUri(Uri uri) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the dimensions and allocates no pixel memory.
			opts.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int sample = 1;
			// For a 4000x3000 image: 4000/2 = 2000 is still too large, 4000/4 = 1000 and 3000/4 =
			// 750 both fit, so sample is 4 and the decode is about 1000x750.
			while (opts.outWidth / sample > MAX_SIZE || opts.outHeight / sample > MAX_SIZE) {
				sample *= 2;
			}
			// New options turn inJustDecodeBounds off for the real decode. The stream is reopened
			// because the first pass consumed it.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			return bitmap;
		} catch (IOException e) {
			LogUtil.e(TAG, "decodeUri", uri + " " + e);
			return null;
		}
	}

	/**
	 * 先逐张上传图片，再发布
	 */
	private void publish() {
		// A picture is required; text alone is never sent.
		if (pictures.isEmpty()) {
			ToastUtil.getShortToast(this, R.string.must_send_a_picture);
			return;
		}
		lDialog = new LoadingDialog(this, getString(R.string.uploading));
		lDialog.show();
		// Reset so that a retry after a failed upload starts from an empty list.
		contentPictures = new JSONArray();
		// Starts the upload chain, where each success calls the next index.
		uploadPicture(0);
	}

	/**
	 * Uploads pictures[index] and continues with index + 1 on success. When index equals the size,
	 * the chain ends and addDiscover is called. Requests run one at a time, so contentPictures
	 * keeps the picture order.
	 */
	private void uploadPicture(final int index) {
		if (index == pictures.size()) {
			addDiscover();
			return;
		}
		Bitmap bitmap = pictures.get(index);
		// The index in the file name means the next publish overwrites these files, leaving one
		// cache file per slot.
		File file = new File(getCacheDir(), "publish_" + index + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			LogUtil.e(TAG, "uploadPicture", e.toString());
		}

		RequestParams requestParams = new RequestParams();
		requestParams.put("platType", "A");
		requestParams.put("platDesc", Build.MODEL);
		try {
			requestParams.put("uploadFile", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		requestParams.put("zoomWidth", bitmap.getWidth());
		requestParams.put("zoomHeight", bitmap.getHeight());
		requestParams.put("mark", true);
		requestParams.put("uploadNum", 1);
		requestParams.put("isJson", true);

		HttpUtil.post(Urls.upload, requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Any failure stops the chain. Pictures already uploaded are not reused, because
				// the next publish resets contentPictures.
				lDialog.dismiss();
				ToastUtil.getShortToast(DiscoveryPublishActivity.this, R.string.fail_to_upload);
			}

			// A reply that is not a JSON object (an error page, an array) fails the same way.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				// A JSON array reply is treated as a failure, since the code reads the result from
				// an object.
				onFailure(statusCode, headers, null, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				LogUtil.i(TAG, "uploadPicture/onSuccess", response.toString());
				String error = response.optString("error");
				// Only a non-empty error that contains 500 stops the chain. Any other error value
				// falls through, and the picture is still recorded.
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					lDialog.dismiss();
					ToastUtil.getShortToast(DiscoveryPublishActivity.this, R.string.fail_to_upload);
					return;
				}
				try {
					// optString and optInt give defaults for missing keys instead of throwing, so
					// an entry is still added.
					contentPictures.put(new JSONObject().put("imgPath", response.optString("absoluteFileUrl"))
							.put("width", response.optInt("width")).put("height", response.optInt("height")));
				} catch (JSONException e) {
					LogUtil.e(TAG, "uploadPicture", e.toString());
				}
				// The next upload starts only after this picture's result is stored.
				uploadPicture(index + 1);
			}

			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "uploadPicture/setRequestURI", requestURI.toString());
			}
		});
	}

	/**
	 * Runs after every picture has been uploaded and sends the post with contentPictures as a JSON
	 * string. The loading dialog from publish is closed in onFinish whatever the outcome.
	 */
	private void addDiscover() {
		RequestParams params = new RequestParams();
		params.put("requestId", HKApplication.application.getAppId());
		// Falls back to an empty token when none is stored.
		params.put("msgToken", PreferenceUtil.getString(this, "key_token", ""));
		params.put("platType", "Android");
		params.put("platDesc", PhoneInfo.getBrand() + " " + PhoneInfo.getModel());
		params.put("method", "addDiscover");
		// Trimmed text, which may be empty because only pictures are required.
		params.put("txt", publish_context.getText().toString().trim());
		// The city is always the unknown-position string.
		params.put("city", getString(R.string.unknownposition));
		params.put("contentPictures", contentPictures.toString());
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "addDiscover/setRequestURI", requestURI.getPath());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				ToastUtil.showToast(DiscoveryPublishActivity.this, R.string.getinfo_failed_check_network,
						Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				String error = response.optString("error");
				// Same 500 check as the upload. The server's error text is shown as the toast.
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					ToastUtil.getShortToast(DiscoveryPublishActivity.this, error);
					return;
				}
				// 推荐、关注列表刷新
				sendBroadcast(new Intent(GVariable.DiscoveryRecommendationFragment_UPDATE_ACTION));
				sendBroadcast(new Intent(GVariable.DiscoveryConcernFragment_UPDATE_ACTION));
				// Closes only on success, so after a failure the user can retry with the same
				// pictures.
				finish();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after both success and failure, so the dialog closes either way.
				lDialog.dismiss();
			}
		});
	}

	/**
	 * 图片格子，最后一格是添加按钮
	 */
	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra cell for the add button, so an empty list still shows a single cell.
			return pictures.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The add cell has no item.
			return position < pictures.size() ? pictures.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are reused. The image is set on every call so that a recycled cell does not
			// keep its old picture.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_published_grida, parent, false);
			}
			ImageView item_grida_image = (ImageView) convertView.findViewById(R.id.item_grida_image);
			if (position < pictures.size()) {
				item_grida_image.setImageBitmap(pictures.get(position));
			} else {
				item_grida_image.setImageResource(R.drawable.icon_addpic_unfocused);
			}
			return convertView;
		}
	}
}
