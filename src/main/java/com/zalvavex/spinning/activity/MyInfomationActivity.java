/*
 * Edits the signed-in user's profile: nickname, signature, gender, age, height, waistline,
 * hipline, weight and avatar. onCreate fills the screen from the avatar URL cached in preferences
 * and from a MyBean extra. Each row opens a dialog or picker that writes its choice straight back
 * into that row's TextView. A new avatar goes through the camera or gallery, then CutPicActivity,
 * and the cropped file is kept as the tag of my_photo. The complete button uploads that file first
 * when a tag is present, then sends every field to the editUserInfo method, caches the returned
 * user data in preferences, broadcasts an update and finishes with RESULT_OK.
 */
package com.zalvavex.spinning.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.zalvavex.spinning.bean.MyBean;
import com.zalvavex.spinning.db.PreferenceUtil;
import com.zalvavex.spinning.dialog.ComSelectDialog;
import com.zalvavex.spinning.dialog.InputDialog;
import com.zalvavex.spinning.dialog.LoadingDialog;
import com.zalvavex.spinning.network.HttpUtil;
import com.zalvavex.spinning.network.Urls;
import com.zalvavex.spinning.unit.FastblurUnit;
import com.zalvavex.spinning.unit.ImageTools;
import com.zalvavex.spinning.unit.ToastUtil;
import com.zalvavex.spinning.view.DatePicker.SlideDateTimeListener;
import com.zalvavex.spinning.view.DatePicker.SlideDateTimePicker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: MyInfomationActivity
 * @Description:修改个人信息
 */
public class MyInfomationActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Fetched once in onCreate and used for dialog titles, so it must be set before any click
	 * reaches onClick.
	 */
	private Resources resources;
	private String TAG = "MyInfomationActivity";

	private ImageView my_photo;
	private TextView info_takephoto, info_album;
	private LinearLayout fullScreenLayout;
	private SlidingDrawer drawle;
	private File imageFile, takePhotoFile;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_hhmmss");
	/**
	 * Pixel size of the last cropped bitmap, filled in onActivityResult and sent as zoomWidth and
	 * zoomHeight in the upload; both stay 0 until a crop completes.
	 */
	private int photoHeight = 0;// 照片高
	private int photoWidth = 0;// 照片宽
	private ImageView my_photo_bg;// 背景
	/**
	 * Selected gender. setDataView and the two gender rows set it, and MemberInfo turns it into
	 * the localized man or woman string.
	 */
	private Boolean isman = true;// 性别
	private ImageView my_photo_two;// 图片
	private TextView my_info_introduction, my_info_name;// 个人介绍 昵称
	private TextView my_info_weight, my_info_hipline, my_info_waistline,
			my_info_height, my_info_age;// 体重 臀围 腰围 身高 年龄
	private ImageView my_info_man, my_info_woman;// 男 ,女
	/**
	 * Session token read from preferences in onCreate; MemberInfo sends nothing while it is empty.
	 */
	private String msgToken;// token值
	/**
	 * Birth date as yyyy-MM-dd. Only the date picker listener assigns it, so MemberInfo sends it
	 * as null unless a date was picked on this screen.
	 */
	private String birthday;
	/**
	 * Start date for the birthday picker. It begins at the current time, and setDataView moves it
	 * to the bean's birthday.
	 */
	private Calendar calendar;
	private SimpleDateFormat birthdayFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Path of the cropped image returned by CutPicActivity. It is set in onActivityResult and
	 * handed back to the caller when the save succeeds.
	 */
	private String temppath;
	private TextView complement;// 完成

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_infocation);
		resources = getResources();
		msgToken = PreferenceUtil.getString(this, "key_token", "");
		// initViews must run before the image loader and setDataView, because both write into the
		// views it looks up.
		initViews();
		calendar = Calendar.getInstance();
		// Shows the avatar URL cached by earlier saves, so the screen has a picture even without
		// the MyBean extra.
		final String userImage = PreferenceUtil.getString(MyInfomationActivity.this, "useriamge", "");
		Log.i(TAG, "userImage=" + userImage);
		if (!TextUtils.isEmpty(userImage)) {
			ImageLoader.getInstance().displayImage(userImage, my_photo, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// On failure the same URL is requested once more without a listener, so a
					// second failure leaves the blurred background and my_photo_two unchanged.
					ImageLoader.getInstance().displayImage(userImage, my_photo);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					Log.i(TAG, "下载完成" + userImage);
					// Blur is applied only when the bitmap reports a config; the sharp copy still
					// goes to my_photo_two either way.
					if (loadedImage.getConfig() != null) {
						my_photo_bg.setImageBitmap(FastblurUnit.fastblur(
								loadedImage, 15)); // 设置模糊度
					}
					my_photo_two.setImageBitmap(loadedImage);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
		}

		// Must follow initViews: the overlay, drawer and their listeners set up here are used by
		// the photo clicks.
		initDrawle();
		Intent intent = getIntent();
		// A MyBean extra fills every field with the caller's data; without it the views keep what
		// the layout holds.
		MyBean myBean = (MyBean) intent.getSerializableExtra("myBean");
		if (myBean != null) {
			setDataView(myBean);
		}
		/** 消息推送启动 */
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
	}

	/** 统计页开始讯息 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/** 统计页结束讯息 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/** 加载数据 */
	private void setDataView(MyBean myBean) {
		my_info_introduction.setText(myBean.getUserSignature()); // 个人介绍
		my_info_name.setText(myBean.getNickName()); // 昵称
		// Any sex value that is null, or that does not contain the localized man string (an empty
		// one included), selects woman.
		if (myBean.getSex() == null|| !myBean.getSex().contains(getResources().getString(R.string.man))) {
			my_info_woman.setImageResource(R.drawable.my_info_gander_select);// 女
			my_info_man.setImageResource(R.drawable.my_info_gander_unselect);
			isman = false;
		} else {// 男
			my_info_woman.setImageResource(R.drawable.my_info_gander_unselect);// 女
			my_info_man.setImageResource(R.drawable.my_info_gander_select);
			isman = true;
		}
		my_info_age.setText(myBean.getAge());// 年龄
		my_info_height.setText(myBean.getHeight());// 身高
		my_info_waistline.setText(myBean.getWaistline());// 腰围
		my_info_hipline.setText(myBean.getHipline());// 臀围
		my_info_weight.setText(myBean.getWeight());// 体重
		// Parses a yyyy-MM-dd birthday into the calendar that the picker opens on. A non-numeric
		// part throws and is swallowed, leaving the calendar with only the fields set before the
		// failure.
		try {
			if (myBean.getBirthday() != null) {
				String[] birthday = myBean.getBirthday().split("-");
				if (birthday.length == 3) {
					calendar.set(Calendar.YEAR, Integer.parseInt(birthday[0]));
					// Calendar months are zero-based, so a month part of 07 is stored as 6.
					calendar.set(Calendar.MONTH, Integer.parseInt(birthday[1])- 1);
					calendar.set(Calendar.DATE, Integer.parseInt(birthday[2]));
				} else {
					// A birthday without exactly three parts only sets the year to 1990 and keeps
					// the current month and day.
					calendar.set(Calendar.YEAR, 1990);
				}
			}
		} catch (Exception e) {

		}
		// Clears the avatar first so the previous image is not shown while the bean's image loads.
		my_photo.setImageDrawable(null);
		ImageLoader.getInstance().displayImage(myBean.getUserImg(), my_photo,new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				// A failed avatar download only shows a toast; the rest of the fields stay filled.
				ToastUtil.getLongToast(MyInfomationActivity.this, R.string.login_bg_e);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
				if (loadedImage.getConfig() != null) {
					my_photo_bg.setImageBitmap(FastblurUnit.fastblur(loadedImage, 15));
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
	}

	/** 点击事件 */
	public void onClick(View v) {
		// Every row wired in initViews and initDrawle lands here. Value pickers only change the
		// on-screen text, and nothing is sent to the server until complement is clicked.
		switch (v.getId()) {
		case R.id.left:// 返回
			finish();
			break;
		case R.id.my_photo:// 照片
			// Opens the camera/gallery drawer; tapping the dimmed background or cancel closes it
			// again.
			popSelectWindow(true);
			break;
		case R.id.topPhotoLayout:// 背景点击
		case R.id.info_cancel:// 取消
			popSelectWindow(false);
			break;
		case R.id.info_takephoto:// 拍照
			photographByPhone();
			break;
		case R.id.info_album:// 相册
			selectPhotoAlbum();
			break;
		case R.id.my_info_back:// 返回
			finish();
			break;
		case R.id.my_info_fragment_my_infoAll:// 输入简介
			// An empty reply keeps the current text, so neither the signature nor the nickname can
			// be cleared through this dialog.
			new InputDialog(this, resources.getString(R.string.my_introductiontext), resources.getString(R.string.my_introductiontext), new InputDialog.MyInputDialog() {
				@Override
				public void setText(String str) {
					if (!TextUtils.isEmpty(str))
						my_info_introduction.setText(str);
				}
			}, 32).show();
			break;
		case R.id.my_info_fragment_my_nameAll:// 昵称
			new InputDialog(this, resources.getString(R.string.my_infocation_name), resources.getString(R.string.my_infocation_name), new InputDialog.MyInputDialog() {
				@Override
				public void setText(String str) {
					if (!TextUtils.isEmpty(str))
						my_info_name.setText(str);
				}
			}, 8).show();
			break;
		case R.id.my_info_lin_woman:// 女
			my_info_woman.setImageResource(R.drawable.my_info_gander_select);
			my_info_man.setImageResource(R.drawable.my_info_gander_unselect);
			isman = false;
			break;
		case R.id.my_info_lin_man:// 男
			my_info_woman.setImageResource(R.drawable.my_info_gander_unselect);
			my_info_man.setImageResource(R.drawable.my_info_gander_select);
			isman = true;
			break;
		case R.id.my_info_fragment_my_ageAll:
			// The picker opens on the date held in calendar and cannot go past the current moment;
			// the chosen date arrives in listener.
			Date initDate = new Date(calendar.getTimeInMillis());
			new SlideDateTimePicker.Builder(getSupportFragmentManager()).setListener(listener).setInitialDate(initDate).setIs24HourTime(true).setMaxDate(new Date(Calendar.getInstance().getTimeInMillis())).build().show();
			break;
		case R.id.my_info_fragment_my_heightAll:
			// Heights run from 40 to 199 cm. index is the entry equal to the current text, so 175
			// gives index 135; text that matches nothing falls back to index 0, which is 40.
			int index = 0;
			ArrayList<String> listHeight = new ArrayList<String>();
			for (int i = 0; i < 160; i++) {
				listHeight.add((i + 40) + "");
				if (((i + 40) + "").equals(my_info_height.getText().toString())) {
					index = i;
				}
			}
			// 第一次加载默认数
			new ComSelectDialog(MyInfomationActivity.this, resources.getString(R.string.inputheight), listHeight, index, "cm", new ComSelectDialog.SelectListener() {
				@Override
				public void unitName(String name, int position) {
					my_info_height.setText(name);
				}
			}).show();
			break;
		case R.id.my_info_fragment_my_waisitlineAll:
			// Waistline choices run from 30 to 199 cm. A current value of 80 gives index 50, and
			// unmatched text falls back to 30.
			int indexWaistline = 0;
			ArrayList<String> listWaistline = new ArrayList<String>();
			for (int i = 0; i < 170; i++) {
				listWaistline.add((i + 30) + "");
				if (((i + 30) + "").equals(my_info_waistline.getText().toString())) {
					indexWaistline = i;
				}
			}
			// 第一次加载默认数
			new ComSelectDialog(MyInfomationActivity.this,resources.getString(R.string.inputyw), listWaistline, indexWaistline, "cm", new ComSelectDialog.SelectListener() {
				@Override
				public void unitName(String name, int position) {
					my_info_waistline.setText(name);
				}
			}).show();
			break;
		case R.id.my_info_fragment_my_hiplineAll:
			// Same 30 to 199 cm range as the waistline, and the same title string is used.
			int indexHipline = 0;
			ArrayList<String> listHipline = new ArrayList<String>();
			for (int i = 0; i < 170; i++) {
				listHipline.add((i + 30) + "");
				if (((i + 30) + "").equals(my_info_hipline.getText().toString())) {
					indexHipline = i;
				}
			}
			// 第一次加载默认数
			new ComSelectDialog(MyInfomationActivity.this,resources.getString(R.string.inputyw), listHipline, indexHipline, "cm", new ComSelectDialog.SelectListener() {
				@Override
				public void unitName(String name, int position) {
					my_info_hipline.setText(name);
				}
			}).show();
			break;
		case R.id.my_info_fragment_my_weightAll:
			// Weights run from 20 to 179 kg. Whole-number text such as 65 matches index 45
			// directly.
			int indexWeight = 0;
			ArrayList<String> listWeight = new ArrayList<>();
			for (int i = 0; i < 160; i++) {
				listWeight.add((i + 20) + "");
				if (((i + 20) + "").equals(my_info_weight.getText().toString())) {
					indexWeight = i;
				}
			}
			// When nothing matched but there is text, such as 65.5, the loop keeps the last i
			// whose previous value (0 for i = 0, otherwise i + 19) is below the weight. Here 65.5
			// > 65 at i = 46, so 66 is preselected. Text equal to 20 also enters this loop and
			// stays at index 0.
			if (indexWeight == 0 && !TextUtils.isEmpty(my_info_weight.getText().toString())) {// 第一次加载默认数
				Float numFloat = 0.0f;
				Float numFloatOld = 0.0f;
				for (int i = 0; i < 160; i++) {
					numFloat = (float) (i + 20);
					if (Float.parseFloat(my_info_weight.getText().toString()) > numFloatOld && (i + 20) <= numFloat) {
						indexWeight = i;
					}
					numFloatOld = numFloat;
				}
			}
			new ComSelectDialog(MyInfomationActivity.this, resources.getString(R.string.inputweight), listWeight, indexWeight, "kg", new ComSelectDialog.SelectListener() {
				@Override
				public void unitName(String name, int position) {
					my_info_weight.setText(name);
				}
			}).show();
			break;
		case R.id.complement:// 完成
			// A File tag exists only after a crop finished. In that case the photo is uploaded
			// first and the upload callback passes its URLs on; otherwise the profile is sent
			// without userImg.
			if (my_photo.getTag() != null) {
				updatePhoto();
			} else {
				MemberInfo("", "");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Looks up every row and value view and routes their clicks to onClick; the drawer's own views
	 * are wired separately in initDrawle.
	 */
	private void initViews() {
		// 个人介绍
		LinearLayout fragment_my_infoAll = (LinearLayout) findViewById(R.id.my_info_fragment_my_infoAll);
		LinearLayout my_info_fragment_my_nameAll = (LinearLayout) findViewById(R.id.my_info_fragment_my_nameAll);
		LinearLayout my_info_fragment_my_ageAll = (LinearLayout) findViewById(R.id.my_info_fragment_my_ageAll);
		LinearLayout my_info_fragment_my_heightAll = (LinearLayout) findViewById(R.id.my_info_fragment_my_heightAll);
		LinearLayout my_info_fragment_my_waisitlineAll = (LinearLayout) findViewById(R.id.my_info_fragment_my_waisitlineAll);
		LinearLayout my_info_fragment_my_hiplineAll = (LinearLayout) findViewById(R.id.my_info_fragment_my_hiplineAll);
		LinearLayout my_info_fragment_my_weightAll = (LinearLayout) findViewById(R.id.my_info_fragment_my_weightAll);
		LinearLayout my_info_lin_man = (LinearLayout) findViewById(R.id.my_info_lin_man);
		LinearLayout my_info_lin_woman = (LinearLayout) findViewById(R.id.my_info_lin_woman);
		complement = (TextView) findViewById(R.id.complement);
		ImageView my_info_back = (ImageView) findViewById(R.id.my_info_back);
		complement.setOnClickListener(this);
		my_info_back.setOnClickListener(this);
		fragment_my_infoAll.setOnClickListener(this);// 介绍
		my_info_fragment_my_nameAll.setOnClickListener(this);// 昵称
		my_info_lin_man.setOnClickListener(this);// 男
		my_info_lin_woman.setOnClickListener(this);// 女
		my_info_fragment_my_ageAll.setOnClickListener(this);// 年龄
		my_info_fragment_my_heightAll.setOnClickListener(this);// 身高
		my_info_fragment_my_waisitlineAll.setOnClickListener(this);// 腰围
		my_info_fragment_my_hiplineAll.setOnClickListener(this);// 臀围
		my_info_fragment_my_weightAll.setOnClickListener(this);// 体重

		my_photo_two = (ImageView) findViewById(R.id.my_photo_two);
		my_photo_bg = (ImageView) findViewById(R.id.my_photo_bg);
		my_photo = (ImageView) findViewById(R.id.my_photo);// 照片
		my_info_introduction = (TextView) findViewById(R.id.my_info_introduction);
		my_info_name = (TextView) findViewById(R.id.my_info_name);
		my_info_woman = (ImageView) findViewById(R.id.my_info_woman);
		my_info_man = (ImageView) findViewById(R.id.my_info_man);
		my_info_age = (TextView) findViewById(R.id.my_info_age);
		my_info_height = (TextView) findViewById(R.id.my_info_height);
		my_info_waistline = (TextView) findViewById(R.id.my_info_waistline);
		my_info_hipline = (TextView) findViewById(R.id.my_info_hipline);
		my_info_weight = (TextView) findViewById(R.id.my_info_weight);
		my_photo.setOnClickListener(this);// 照片点击事件
	}

	/** 弹出Drawle窗口 */
	private void popSelectWindow(boolean isOpen) {
		// Opening fades in the full-screen overlay and slides the drawer up. The overlay itself is
		// clickable and closes the drawer again.
		if (isOpen) {
			Animation animation = AnimationUtils.loadAnimation(this,R.drawable.alpha_animation1);
			fullScreenLayout.setAnimation(animation);
			drawle.setVisibility(View.VISIBLE);
			fullScreenLayout.setVisibility(View.VISIBLE);
			drawle.animateOpen();
		} else {
			Animation animation = AnimationUtils.loadAnimation(this,R.drawable.alpha_animation2);
			fullScreenLayout.setAnimation(animation);
			fullScreenLayout.setVisibility(View.GONE);
			// Closing animates only a drawer that is open, so a repeated close request does
			// nothing.
			if (null != drawle) {
				if (drawle.isOpened()) {
					drawle.animateClose();
				}
			}
		}
	}

	/** 初始化Drawle窗口 */
	private void initDrawle() {
		// A null file is taken as missing external storage. The toast warns, but the drawer is
		// still wired.
		imageFile = ImageTools.createImgFile();
		if (imageFile == null) {
			ToastUtil.getShortToast(this, R.string.nosd);
		}
		fullScreenLayout = (LinearLayout) findViewById(R.id.topPhotoLayout);
		drawle = (SlidingDrawer) findViewById(R.id.upSlidingDrawer);
		info_takephoto = (TextView) findViewById(R.id.info_takephoto);
		info_album = (TextView) findViewById(R.id.info_album);
		TextView info_cancel = (TextView) findViewById(R.id.info_cancel);
		info_takephoto.setOnClickListener(this);
		info_album.setOnClickListener(this);
		info_cancel.setOnClickListener(this);
		fullScreenLayout.setOnClickListener(this);
	}

	/** 通过手机拍摄照片 */
	private void photographByPhone() {
		// Hides the overlay and closes the drawer without animation before the camera starts.
		fullScreenLayout.setVisibility(View.GONE);
		drawle.close();
		// No output file is passed to the camera, so the result may carry only a small bitmap in
		// the data extra, which onActivityResult falls back to.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent, 0);
		} else {
			Toast.makeText(this, "no sdcard", Toast.LENGTH_SHORT).show();
		}
	}

	/** 从相册中选择照片 */
	private void selectPhotoAlbum() {
		drawle.close();
		fullScreenLayout.setVisibility(View.GONE);
		// Request code 1 marks a gallery pick in onActivityResult.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null intent ends handling here for all three request codes, since every case reads
		// from it.
		if (null == data) {
			return;
		}
		Intent intent;
		switch (requestCode) {
		case 0: // 相机
			// Tries the returned URI as a file path first and then the data extra. The bitmap is
			// saved to a file so CutPicActivity can open it by path, and request code 2 brings the
			// crop back here.
			if (data.getData() != null || data.getExtras() != null) {
				Uri uri = data.getData();
				Bitmap photo = null;
				if (uri != null) {
					photo = BitmapFactory.decodeFile(uri.getPath());
				}
				if (photo == null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						photo = (Bitmap) bundle.get("data");
					} else {
						Toast.makeText(getApplicationContext(), "找不到图片",Toast.LENGTH_SHORT).show();
					}
				}
				intent = new Intent(MyInfomationActivity.this,CutPicActivity.class);
				intent.putExtra("bitmappath",ImageTools.savePhotoBitmap(photo).getPath());
				startActivityForResult(intent, 2);
			}
			break;
		case 1: // 相册
			// The gallery returns a content URI. It is resolved to a file path because
			// CutPicActivity takes a path in bitmappath.
			String photoPath = ImageTools.getRealFilePath(this, data.getData());
			intent = new Intent(MyInfomationActivity.this,CutPicActivity.class);
			intent.putExtra("bitmappath", photoPath);
			startActivityForResult(intent, 2);
			break;
		case 2: // 裁剪完成
			// The cropper reports its output file in the path extra. An empty or missing path
			// leaves the current avatar and tag untouched.
			temppath = data.getStringExtra("path");
			Log.i(TAG, "temppath=" + temppath);
			if (!TextUtils.isEmpty(temppath)) {
				Bitmap bitmap = ImageTools.getLoacalBitmap(temppath);
				// Width and height are kept for the upload's zoom parameters.
				photoHeight = bitmap.getHeight();
				photoWidth = bitmap.getWidth();
				my_photo.setImageBitmap(bitmap);
				my_photo_two.setImageBitmap(bitmap);
				if (bitmap.getConfig() != null) {
					my_photo_bg.setImageBitmap(FastblurUnit.fastblur(bitmap, 15)); // 设置模糊度
				}
				// The saved File becomes my_photo's tag, which is the marker the complete button
				// checks to decide whether an upload is needed.
				my_photo.setTag(ImageTools.savePhotoBitmap(bitmap));

			}
			break;
		default:
			break;

		}
	}

	/** 上传图片 */
	private void updatePhoto() {
		PreferenceUtil.getString( this,"key_token", "");
		File photoFile = null;
		if (my_photo.getTag() != null) {
			photoFile = (File) my_photo.getTag();
		}
		if (photoFile == null) {
			ToastUtil.getShortToast(this, R.string.selectphoto);
			return;
		} 
		if (!photoFile.exists()) {
			ToastUtil.getShortToast(this, R.string.nophoto);
			return;
		} 
		// Both the failure handler and the object success handler dismiss this dialog, and every
		// other reply is routed to one of them, so each reply closes it.
		final LoadingDialog lDialog = new LoadingDialog(MyInfomationActivity.this);
		lDialog.show();
		RequestParams requestParams = new RequestParams();
		// Sent as a multipart POST to Urls.upload with the file, the cropped size and flags asking
		// for a JSON reply.
		requestParams.put("platType", "A");
		requestParams.put("platDesc", Build.MODEL);
		try {
			// If the file disappeared after the exists check, the exception is only printed and
			// the request goes out without uploadFile.
			requestParams.put("uploadFile", photoFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		requestParams.put("zoomWidth", photoWidth);
		requestParams.put("zoomHeight", photoHeight);
		requestParams.put("mark", true);
		requestParams.put("uploadNum", 1);
		requestParams.put("isJson", true);
		HttpUtil.post(Urls.upload, requestParams,new JsonHttpResponseHandler() {
			// Declared without @Override but matching the handler's JSONObject failure signature;
			// the other failure overloads and the array success funnel into it.
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				lDialog.dismiss();
				ToastUtil.getShortToast(MyInfomationActivity.this,R.string.updatedefauilt);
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
				// An array reply carries no file URL, so it is handled as a failed upload.
				onFailure(statusCode, headers, null, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				// An error containing 500 only shows a toast. The profile save still runs with
				// whatever URLs the reply holds, which may be empty.
				String error = response.optString("error");
				if (!TextUtils.isEmpty(error) && error.contains("500")) {
					ToastUtil.getShortToast(MyInfomationActivity.this, R.string.updatedeerror);
				}
				// fileUrl only decides whether userImg is sent; absoluteFileUrl is the value
				// actually sent.
				String url = response.optString("fileUrl");
				String urlPath = response.optString("absoluteFileUrl");
				lDialog.dismiss();
				Log.i(TAG, "url=" + url + ",urlPath=" + urlPath);
				MemberInfo(url, urlPath);
			}

			@Override
			public void setRequestURI(URI requestURI) {
				Log.i(TAG, "uploadPhoto/setRequestURI"+ requestURI.toString());
			}
		});
	}

	/** 个人信息接口 */
	private void MemberInfo(String url, String urlPath) {
		// Without a token the save is dropped silently: no toast and no request.
		if (TextUtils.isEmpty(msgToken)) {
			return;
		}
		String name = my_info_name.getText().toString();
		// The nickname is the only required field; the other values are sent as shown, empty
		// strings included.
		if (TextUtils.isEmpty(name)) {
			ToastUtil.getShortToast(this, R.string.inputname);
			return;
		}
		final LoadingDialog lDialog = new LoadingDialog(MyInfomationActivity.this);
		lDialog.show();
		String introduce = my_info_introduction.getText().toString();
		String age = my_info_age.getText().toString();
		String height = my_info_height.getText().toString();
		String waistline = my_info_waistline.getText().toString();
		String hipline = my_info_hipline.getText().toString();
		String weight = my_info_weight.getText().toString();
		RequestParams params = new RequestParams();
		params.put("platType", "A");
		params.put("platDesc", Build.MODEL);
		if (!TextUtils.isEmpty(url)) {
			Log.i(TAG, "photoUrl:" + urlPath);
			params.put("userImg", urlPath);
		}
		String requestId = HKApplication.application.getAppId();
		params.put("requestId", requestId);
		// The update goes as a GET to the shared Urls.address endpoint, and the method parameter
		// names the operation.
		params.put("method", "editUserInfo");
		params.put("msgToken", msgToken);

		params.put("nickName", name);// 昵称
		// The localized man or woman string is sent, which is the same text setDataView looks for
		// when it reads gender back.
		if (isman) {

			params.put("gender", getResources().getString(R.string.man)); // 男性
		} else {
			params.put("gender", getResources().getString(R.string.woman)); // 女性
		}
		params.put("height", height);// 身高
		params.put("weight", weight);// 体重
		params.put("waistline", waistline);// 腰围
		params.put("hipline", hipline);// 臀围
		params.put("userSignature", introduce);// 个人介绍
		params.put("age", age);// 年龄
		params.put("birthday", birthday);// 生日
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				ToastUtil.getShortToast(MyInfomationActivity.this,R.string.getno);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				Log.i(TAG, "PersionInfoActivty/onSuccess" + response.toString());
				String error = response.optString("error");
				// Success means error is empty or is the literal string null.
				if (TextUtils.isEmpty(error) || error.equals("null")) {
					// Only the user entry flagged isAdmin refreshes the cached token, avatar URL,
					// name, rank and id, including the avatar URL that onCreate shows next time.
					JSONArray resultArray = response.optJSONObject("result").optJSONArray("appUserInfoResults");
					for (int i = 0; i < resultArray.length(); i++) {
						JSONObject item = (JSONObject) resultArray.opt(i);
						if (item.optBoolean("isAdmin")) {
							PreferenceUtil.setString(MyInfomationActivity.this,"key_token",item.optString("msgToken"));
							PreferenceUtil.setString(MyInfomationActivity.this,"useriamge", item.optString("userImg"));
							PreferenceUtil.setString(MyInfomationActivity.this,"username",item.optString("nickName"));
							PreferenceUtil.setString(MyInfomationActivity.this,"userrank",item.optString("userRank"));
							PreferenceUtil.setString(MyInfomationActivity.this,"id",item.optString("id"));
						}
					}
					Intent intent = new Intent();
					intent.putExtra("URL", temppath);
					// URL is the cropped file path, or null when no new photo was chosen.
					MyInfomationActivity.this.setResult(RESULT_OK, intent);
					// Announces the update with this action string so listeners can reload, then
					// the activity closes.
					Intent intentMain = new Intent("com.zalvavex.spinning.UPDATE_ACTION.MainFragment");
					sendBroadcast(intentMain);
					MyInfomationActivity.this.finish();
				} else {
					// The server's error text is shown as it is, and the screen stays open for
					// another try.
					ToastUtil.getShortToast(MyInfomationActivity.this,error);
				}
			}

			// Runs after both success and failure, so the loading dialog closes even when the save
			// fails.
			public void onFinish() {
				super.onFinish();
				if (lDialog.isShowing()) {
					lDialog.dismiss();
				}
			};

			public void setRequestURI(URI requestURI) {
				Log.i(TAG, "PersionInfoActivty/setRequestURI"+ requestURI.toString());
			};
		});
	}

	/** 结果返回 */
	private void RequestResult() {
		// Reloads the profile with the index method and redraws the screen through setDataView for
		// the isAdmin entry.
		RequestParams params = new RequestParams();
		params.put("platType", "A");
		params.put("platDesc", Build.MODEL);
		String requestId = HKApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("method", "index");
		params.put("msgToken", msgToken);
		final LoadingDialog loadingDialog = new LoadingDialog(
				MyInfomationActivity.this);
		loadingDialog.show();
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				ToastUtil.getShortToast(MyInfomationActivity.this,
						R.string.networkerror);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(TAG, response.toString());
				JSONObject result = response.optJSONObject("result");
				// A reply without a result object is ignored, with no toast.
				if (result != null) {
					String error = response.optString("error");
					if (TextUtils.isEmpty(error) || error.contains("null")) {
						Log.i(TAG, "result=" + response.optString("result"));
						JSONArray resultArray = result
								.optJSONArray("appUserInfoResult");
						if (resultArray.length() != 0) {
							for (int i = 0; i < resultArray.length(); i++) {
								JSONObject item = (JSONObject) resultArray
										.opt(i);
								// Only the isAdmin entry becomes a MyBean. Its sumRecord totals
								// are copied too, though setDataView shows none of them.
								if (item.optBoolean("isAdmin")) {
									MyBean myBean = new MyBean();
									myBean.setUserImg(item.optString("userImg"));
									myBean.setNickName(item
											.optString("nickName"));
									myBean.setUserSignature(item
											.optString("userSignature"));

									JSONObject sumRecord = item
											.optJSONObject("sumRecord");
									myBean.setTime(sumRecord.optString("time"));
									myBean.setDistance(sumRecord
											.optString("distance"));
									myBean.setCalorie(sumRecord
											.optString("calorie"));

									myBean.setSex(item.optString("gender"));
									myBean.setAge(item.optString("age"));
									myBean.setHeight(item.optString("height"));
									myBean.setWaistline(item
											.optString("waistline"));
									myBean.setHipline(item.optString("hipline"));
									myBean.setWeight(item.optString("weight"));
									PreferenceUtil.setString(MyInfomationActivity.this, "key_token", item.optString("msgToken"));
									PreferenceUtil.setString(MyInfomationActivity.this, "useriamge", myBean.getUserImg());
									PreferenceUtil.setString(MyInfomationActivity.this,"username", myBean.getNickName());
									PreferenceUtil.setString(MyInfomationActivity.this, "userrank", myBean.getUserRank());
									PreferenceUtil.setString(MyInfomationActivity.this, "id", myBean.getId());
									setDataView(myBean);
								}
							}
						}
					} else {
						ToastUtil.getShortToast(MyInfomationActivity.this,
								error);
					}
				}
			}

			public void onFinish() {
				super.onFinish();
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}

			public void setRequestURI(java.net.URI requestURI) {
				Log.i(TAG, "MainBottonMyFragment/setRequestURI"
						+ requestURI.toString());
			}
		});
	}

	/**
	 * Turns the picked date into both the birthday string sent on save and the age shown in the
	 * row.
	 */
	private SlideDateTimeListener listener = new SlideDateTimeListener() {
		@Override
		public void onDateTimeSet(Date date) {
			Date curDate = new Date();
			// Age is the year difference, less one when this year's birthday has not come yet. A
			// year difference of 30 with a later birth month, or the same month and a later day,
			// gives 29.
			int age = curDate.getYear() - date.getYear();
			if (curDate.getMonth() - date.getMonth() < 0) {
				age--;
			} else if (curDate.getMonth() == date.getMonth()) {
				if (curDate.getDate() - date.getDate() < 0) {
					age--;
				}
			}
			// Stored as yyyy-MM-dd. calendar is not updated here, so reopening the picker still
			// starts from the earlier date.
			birthday = birthdayFormat.format(date);
			my_info_age.setText(age + "");
		}

		@Override
		public void onDateTimeCancel() {

		}
	};
}
