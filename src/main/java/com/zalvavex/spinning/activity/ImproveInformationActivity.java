/*
 * Lets a user set a nickname, a gender and an optional avatar, then saves them to the account on
 * the server. The avatar comes from the camera or the gallery, chosen in a sliding drawer, and
 * passes through CutPicActivity for cropping; the cropped file is kept as the tag of
 * improve_my_photo. On the confirm button, a tagged photo is first posted to the upload endpoint
 * and its absoluteFileUrl handed to MemberInfo; without a tag MemberInfo runs with an empty URL.
 * MemberInfo sends the "editUserInfo" request and, on success, stores the returned token and
 * profile fields in preferences and opens MainActivity.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.LoadingDialog;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.AliIconUtil;
import com.zalvavex.spinning.unit.ImageTools;
import com.zalvavex.spinning.unit.LogUtil;
import com.zalvavex.spinning.unit.ToastUtil;
import com.zalvavex.spinning.view.RoundImageView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.text.SimpleDateFormat;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * xinxi
 */
public class ImproveInformationActivity extends Activity implements View.OnClickListener {
	private String TAG = "ImproveInformationActivity";
	private EditText improve_name;
	private ImageView info_left, info_right;
	/**
	 * Created when the drawer is set up; here it is only checked for null to warn that storage is
	 * unavailable.
	 */
	private File imageFile;
	private File takePhotoFile;
	/**
	 * Both views show the same cropped bitmap; only improve_my_photo carries the File tag that
	 * decides whether an upload happens.
	 */
	private RoundImageView improve_my_photo,improve_my_photot;
	private SimpleDateFormat dateFormat= new SimpleDateFormat("yyyyMMdd_hhmmss"); // 格式化时间
	private Button info_btn;
	private TextView info_cancel,info_takephoto,info_album;
	private RelativeLayout fullScreenLayout;
	private SlidingDrawer drawle;

	private Resources resources;
	/**
	 * Size of the last cropped bitmap, sent with the upload as zoomWidth and zoomHeight.
	 */
	private int photoHeight, photoWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.improveinformation_activity);
		
		improve_name = (EditText) findViewById(R.id.improve_name);
		info_left = (ImageView) findViewById(R.id.info_left);
		info_right = (ImageView) findViewById(R.id.info_right);
		info_btn = (Button) findViewById(R.id.info_btn);
		improve_my_photo = (RoundImageView) findViewById(R.id.improve_my_photo);
		improve_my_photot = (RoundImageView) findViewById(R.id.improve_my_photot);
		improve_name.clearFocus(); 
		
		initDrawle();
		initFont();

		improve_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The gender buttons become clickable once the name has any text; deleting the
				// text later does not disable them again.
				if (s.length() > 0) {
					info_left.setClickable(true);
					info_right.setClickable(true);
				}
			}
		});
		//动作监听
		info_left.setOnClickListener(this);
		info_right.setOnClickListener(this);
		info_btn.setOnClickListener(this);
		improve_my_photo.setOnClickListener(this);


		// All three start disabled, so the order is name, then gender, then confirm.
		info_left.setClickable(false);
		info_right.setClickable(false);
		info_btn.setClickable(false);
		
		PushAgent.getInstance(this).onAppStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics session calls are paired, onResume here with onPause below.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 头角标
	 */
	private void initFont(){
		TextView button_back = (TextView) findViewById(R.id.button_back);
		AliIconUtil.initIcon(this, button_back);
		View left = findViewById(R.id.left);
		left.setOnClickListener(this);
	}
	/**
	 * 滑动抽屉
	 */
	@SuppressWarnings("deprecation")
	private void initDrawle() {
		imageFile = ImageTools.createImgFile();
		// A null file means no image file could be created, so the user is warned about storage.
		if (imageFile == null) {
			ToastUtil.getShortToast(this, R.string.nosd);
		}
		fullScreenLayout = (RelativeLayout) findViewById(R.id.topPhotoLayout);
		drawle = (SlidingDrawer) findViewById(R.id.upSlidingDrawer);

		info_takephoto = (TextView) findViewById(R.id.info_takephoto);
		info_album= (TextView) findViewById(R.id.info_album);
		info_cancel= (TextView) findViewById(R.id.info_cancel);

		info_takephoto.setOnClickListener(this);
		info_album.setOnClickListener(this);
		info_cancel.setOnClickListener(this);
		fullScreenLayout.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.improve_my_photo:
			popSelectWindow(true);
			break;
		case R.id.info_left:
			// Each gender button toggles: the first tap on info_left picks man, the next picks
			// woman, and info_right does the reverse.
			if(left){
				selectMan();
			}else{
				selectWoman();
			}
			// After any selection one of the two flags is false, so this always enables the
			// confirm button.
			if(!(left&&right)){
				info_btn.setBackgroundResource(R.drawable.login_btn_login);
				info_btn.setClickable(true);
			}
			break;
		case R.id.info_right:
			if(right){
				selectWoman();				
			}else{
				selectMan();
			}
			if(!(left&&right)){
				info_btn.setBackgroundResource(R.drawable.login_btn_login);
				info_btn.setClickable(true);
			}	
			break;
		case R.id.info_btn:
			// The tag is set only after a crop result, so a profile without a new photo skips the
			// upload.
			Object image = improve_my_photo.getTag();
			if (image != null) {
				updatePhoto();
			} else {
				MemberInfo("");
			}
			break;
		// Tapping the dimmed backdrop or cancel closes the picker.
		case R.id.topPhotoLayout:
		case R.id.info_cancel:
			popSelectWindow(false);
			break;
		case R.id.info_takephoto:// 手动拍照
			photographByPhone();
			break;
		case R.id.info_album:// 相册选择
			selectPhotoAlbum();
			break;
		default:
			break;
		}
	}

	/**
	 * Both flags are true until a gender is chosen; selectMan clears left, selectWoman clears
	 * right, and MemberInfo reads only left.
	 */
	private boolean left=true;
	private boolean right=true;

	private void selectWoman() {// 选择女
		info_left.setImageResource(R.drawable.info_man_gary);
		left=true;
		info_right.setImageResource(R.drawable.info_woman_red);
		right=false;
	}

	private void selectMan() {// 选择男
		info_left.setImageResource(R.drawable.info_man_blue);
		left=false;
		info_right.setImageResource(R.drawable.info_woman_gary);
		right=true;
	}
	/**
	 * 选择头像方式窗口
	 * 
	 * @param isOpen
	 */
	@SuppressWarnings("deprecation")
	private void popSelectWindow(boolean isOpen) {
		// Opening makes the drawer visible before animating it; closing hides it first and then
		// closes it if it is still open.
		if (isOpen) {
			drawle.setVisibility(View.VISIBLE);
			fullScreenLayout.setVisibility(View.VISIBLE);
			drawle.animateOpen();
		} else {
			drawle.setVisibility(View.GONE);
			fullScreenLayout.setVisibility(View.GONE);
			if (drawle != null && drawle.isOpened()) {
				drawle.animateClose();
			}
		}
	}

	/**
	 * 拍照
	 **/
	private void photographByPhone() {
		fullScreenLayout.setVisibility(View.GONE);
		// Closed without animation because the chosen app opens right away.
		drawle.close();// 关闭
		// 判断是否挂载了SD卡
		String storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			// Request code 0 routes the result to the camera branch of onActivityResult.
			startActivityForResult(intent, 0);// 采用ForResult打开
		} else {
			Toast.makeText(this, "no sdcard", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 相册选择
	 */
	private void selectPhotoAlbum() {
		fullScreenLayout.setVisibility(View.GONE);
		drawle.close();// 关闭
		Intent intent = new Intent("android.intent.action.PICK", null);
		// 如果限制上传到服务器的图片类型时可以直接写如："image/jpeg 、 image/png等的类型"
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		// Request code 1 routes the result to the gallery branch.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// cancelled camera or picker returns no data
		if (data == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode) {
		case 0:
			// The camera result is read from the returned URI's file path first, and falls back to
			// the bitmap in the "data" extra.
			if (data.getData() != null || data.getExtras() != null) {// 防止没有返回结果
				Uri uri = data.getData();
				Bitmap photo = null;
				if (uri != null) {
					photo = BitmapFactory.decodeFile(uri.getPath()); // 拿到图片
				}
				if (photo == null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						photo = (Bitmap) bundle.get("data"); // 从Intent获取头像图片
					}
					if (photo == null) {
						Toast.makeText(getApplicationContext(), "找不到图片",
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
				// 照相之后 图片剪切
				Intent intent = new Intent(this, CutPicActivity.class);
				// CutPicActivity takes a file path, so the bitmap is saved to a file first; its
				// result comes back with code 2.
				intent.putExtra("bitmappath",
						ImageTools.savePhotoBitmap(photo).getPath());
				startActivityForResult(intent, 2);
			}
			break;
		case 1:
			Uri uriTwo = data.getData();// 拿到了
			// The gallery URI is turned into a file path for the cropper.
			String photoPath = ImageTools.getRealFilePath(this, uriTwo);
			LogUtil.i(TAG, "photoPath=" + photoPath);
			// 相册之后 图片剪切

			Intent intent = new Intent(this, CutPicActivity.class);
			intent.putExtra("bitmappath", photoPath);
			startActivityForResult(intent, 2);

			break;
		case 2:// 裁剪后返回数据
			// The cropper returns the cropped image path in the "path" extra; an empty path leaves
			// the current avatar unchanged.
			String temppath = data.getStringExtra("path");
			LogUtil.i(TAG, "temppath=" + temppath);
			if (!TextUtils.isEmpty(temppath)) {
				Bitmap bitmap = ImageTools.getLoacalBitmap(temppath);
				photoHeight = bitmap.getHeight();
				photoWidth = bitmap.getWidth();
				improve_my_photo.setImageBitmap(bitmap);
				improve_my_photot.setImageBitmap(bitmap);
				// The cropped bitmap is saved again and that file, not the cropper's, is what gets
				// uploaded.
				File filephoto= ImageTools.savePhotoBitmap(bitmap);
				improve_my_photo.setTag(filephoto);//头像
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 上传图片
	 */
	private void updatePhoto() {
		// Posts the tagged photo file as a multipart upload, then chains into MemberInfo with the
		// returned URL.
		File photoFile  = null;
		if(improve_my_photo.getTag()!=null){
			 photoFile = (File) improve_my_photo.getTag();			
		}
		if(photoFile == null){
			ToastUtil.getShortToast(this, R.string.selectphoto);
		}else if(!photoFile.exists()){//照片文件不存在
			ToastUtil.getShortToast(this, R.string.nophoto);
		}else{
			final LoadingDialog lDialog = new LoadingDialog(this);
			lDialog.show();
			RequestParams requestParams = new RequestParams();

			requestParams.put("platType", "A");
			requestParams.put("platDesc", Build.MODEL);
			try {
				requestParams.put("uploadFile", photoFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			// Dimensions come from the last crop result in onActivityResult.
			requestParams.put("zoomWidth", photoWidth);
			requestParams.put("zoomHeight", photoHeight);
			requestParams.put("mark", true);
			requestParams.put("uploadNum", 1);
			requestParams.put("isJson", true);

			HttpUtil.post(Urls.upload, requestParams,
					new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					lDialog.dismiss();
					ToastUtil.getShortToast(ImproveInformationActivity.this,
							R.string.updatedefauilt);
				}

				// A reply that is not a JSON object (an error page, an array) fails the same way.
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					onFailure(statusCode, headers, throwable, (JSONObject) null);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONArray errorResponse) {
					onFailure(statusCode, headers, throwable, (JSONObject) null);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONArray response) {
					// A JSON array reply is handled as a failure, so the dialog is dismissed and
					// the error message shown.
					onFailure(statusCode, headers, null, (JSONObject) null);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					LogUtil.i(TAG, "onSuccess=", response.toString());
					String error = response.optString("error");
					// An error containing "500" shows a message, but the flow still continues to
					// MemberInfo with whatever absoluteFileUrl holds, possibly empty.
					if (!TextUtils.isEmpty(error)) {
						if (error.contains("500")) {
							ToastUtil.getShortToast(
									ImproveInformationActivity.this,
									R.string.updatedeerror);
						}
					}
					String url = response
							.optString("fileUrl");
					String urlPath = response.optString("absoluteFileUrl");
					lDialog.dismiss();
					LogUtil.i(TAG, "url=" + url + "urlPath=" + urlPath);
					MemberInfo(urlPath);
				}
				@Override
				public void setRequestURI(URI requestURI) {
					LogUtil.i(TAG, "setRequestURI", requestURI.toString());
				}
			});
		}

	}
	/**
	 * 信息
	 */
	private void MemberInfo(String urlPath) {
		// Sends nickname, gender and optional image URL; returns silently when no token is stored,
		// and prompts when the name is empty.
		String name = improve_name.getText().toString();//昵称
		String msgToken = PreferenceUtil.getString(this, "key_token", "");
		if (!TextUtils.isEmpty(msgToken)) {

			if (TextUtils.isEmpty(name)) {
				ToastUtil.getShortToast(this, R.string.inputname);
			} else {
				final LoadingDialog lDialog = new LoadingDialog(this);
				lDialog.show();

				RequestParams params = new RequestParams();
				params.put("platType", "A");
				params.put("platDesc", Build.MODEL);
				String requestId = HKApplication.application.getAppId();
				params.put("requestId", requestId);
				params.put("method", "editUserInfo");
				params.put("msgToken", msgToken);
				params.put("nickName", name);
				// userImg is sent only when the upload produced a URL.
				if (TextUtils.isEmpty(urlPath)) {
				}else{
					params.put("userImg", urlPath);
				}
				// left is false only after selectMan, which sends "男"; every other state sends
				// "女".
				if (!left) {
					params.put("gender", "男");
				} else {
					params.put("gender", "女");
				}
				HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						ToastUtil.getShortToast(ImproveInformationActivity.this, R.string.getno);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// the response carries the new token, so it is not logged
						LogUtil.i(TAG, "onSuccess");
						String error = response.optString("error");
						// optString returns the text "null" for a JSON null, so that is treated
						// the same as no error.
						if (TextUtils.isEmpty(error) || error.equals("null")) {
							JSONObject jsonObject = response.optJSONObject("result");
							JSONArray jsonArray = jsonObject.optJSONArray("appUserInfoResults");
							// Profile fields are taken from the first entry of appUserInfoResults.
							JSONObject admin = (JSONObject)jsonArray.opt(0);

							//信息保存
							PreferenceUtil.setString(ImproveInformationActivity.this,"key_token",admin.optString("msgToken"));
							PreferenceUtil.setString(ImproveInformationActivity.this,"useriamge",admin.optString("userImg"));
							PreferenceUtil.setString(ImproveInformationActivity.this,"username",admin.optString("nickName"));
							PreferenceUtil.setString(ImproveInformationActivity.this,"userrank",admin.optString("userRank"));
							PreferenceUtil.setString(ImproveInformationActivity.this,"id",admin.optString("id"));

							// MainActivity is started without finishing this activity.
							Intent intent = new Intent(ImproveInformationActivity.this, MainActivity.class);
							startActivity(intent);
						} else {
							ToastUtil.getShortToast(ImproveInformationActivity.this,error);
						}
					}
					@Override
					public void onFinish() {
						super.onFinish();
						if(lDialog.isShowing()){
							lDialog.dismiss();
						}
					}
					@Override
					public void setRequestURI(URI requestURI) {
						// the query string carries the token, so only the path is logged
						LogUtil.i(TAG, "setRequestURI" + requestURI.getPath());
					}
				});
			}
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Same keyboard handling as the feedback screen: a down touch outside the focused EditText
		// hides the keyboard.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Returns true only for a touch outside the focused EditText's rectangle in window
	 * coordinates; non-EditText focus never hides.
	 */
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		boolean shouldHide = false;
		if ((v != null) && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				shouldHide = false;
			} else {
				shouldHide = true;
			}
		}
		return shouldHide;
	}

	private void hideKeyboard(IBinder token) {
		// With a null token there is no window to hide the keyboard from, so nothing is done.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
