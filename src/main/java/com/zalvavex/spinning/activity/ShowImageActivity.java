/*
 * Shows one image full screen, zooming out from the position and size of the thumbnail that was
 * tapped. Those values and the image path come in as intent extras. SmoothImageView draws the
 * animation and PhotoViewAttacher adds zooming. A path containing "http" is loaded through
 * ImageLoader with a progress overlay; any other path is loaded as a file and also set directly
 * when it exists. Tapping the photo animates it back to the thumbnail and then closes the
 * activity.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.spinning.R;
import com.zalvavex.spinning.unit.ToastUtil;
import com.zalvavex.spinning.view.SmoothImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

/*******************************************
 * 展示图片全屏
 */
public class ShowImageActivity extends Activity
{

	// 原大小
	private int mHeight;
	/**
	 * Together with mHeight, these hold the thumbnail's size and window position from the intent,
	 * each defaulting to 0 when the extra is absent.
	 */
	private int mWidth;
	private int mLocationX;
	private int mLocationY;

	private SmoothImageView show_imageview;
	private LinearLayout show_layout;
	private ProgressBar show_progess;
	private TextView show_num;

	private Resources res;

	private final String TAG = "ShowImageActivity";

	/**
	 * Shared ImageLoader instance; the options below cache in memory and on disk and show head_bg
	 * while loading, on failure and for an empty URI.
	 */
	private ImageLoader imgLoader = ImageLoader.getInstance();
	// 定义图片参数
	private final DisplayImageOptions optionsimage = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnFail(R.drawable.head_bg)
				.showImageOnLoading(R.drawable.head_bg)
				.showImageForEmptyUri(R.drawable.head_bg)
				.build();

	/**
	 * Adds zooming to show_imageview and must be refreshed after each new drawable.
	 */
	private PhotoViewAttacher mAttacher;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		res = getResources();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_show_image);
		// 加入友盟推送
		PushAgent.getInstance(this).onAppStart();

		show_imageview = (SmoothImageView) this.findViewById(R.id.show_imageview);
		show_layout = (LinearLayout) this.findViewById(R.id.show_layout);
		show_progess = (ProgressBar) this.findViewById(R.id.show_progess);
		show_num = (TextView) this.findViewById(R.id.show_num);
		
		//这里通过Intent去获取大小和位置
		Intent intent = getIntent();
		mLocationX = intent.getIntExtra("locationX", 0);
		mLocationY = intent.getIntExtra("locationY", 0);
		mWidth = intent.getIntExtra("width", 0);
		mHeight = intent.getIntExtra("height", 0);

		// The thumbnail geometry is given to the view before the attacher wraps it, so the
		// zoom-out animation has its start frame.
		show_imageview.setOriginalInfo(mWidth, mHeight, mLocationX, mLocationY);
		mAttacher = new PhotoViewAttacher(show_imageview);
		
		show_imageview.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
		
		// 获取获取到传过来的图片。
		String url = getIntent().getStringExtra("url");
		// The test is a substring match, so any path containing "http" anywhere goes down the
		// network branch.
		if (url.contains("http"))
		{
			imgLoader.displayImage(url, show_imageview, optionsimage, new SimpleImageLoadingListener()
			{
				// 加载开始显示进度条
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
					show_layout.setVisibility(View.VISIBLE);
					show_num.setText("0%");
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
							FailReason failReason)
				{
					// 加载失败弹出提示
					String message = null;
					show_layout.setVisibility(View.GONE);
					// Maps the loader's failure type to a localized message for the toast.
					switch (failReason.getType())
					{
						case IO_ERROR:
							message = res.getString(R.string.download_error);
							break;
						case DECODING_ERROR:
							message = res.getString(R.string.decoding_error);
							break;
						case NETWORK_DENIED:
							message = res.getString(R.string.network_denied);
							break;
						case OUT_OF_MEMORY:
							message = res.getString(R.string.out_of_memory);
							break;
						case UNKNOWN:
							message = res.getString(R.string.unknown);
							break;
						default:
							break;
					}
					Toast.makeText(ShowImageActivity.this, message, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage)
				{
					// 加载有结果回调，把显示进度的隐藏
					show_layout.setVisibility(View.GONE);

					// The drawable has changed, so the attacher recomputes its zoom bounds.
					mAttacher.update();
				}
			}, new ImageLoadingProgressListener()
			{
				// 更新进度显示
				@Override
				public void onProgressUpdate(String imageUri, View view,
							int current, int total)
				{
					show_progess.setMax(total);
					show_progess.setProgress(current);
					// Example: 512 of 2048 bytes gives 0.25 × 100, which is cast to 25 and shown
					// as "25%".
					show_num.setText((int) (((float) current) / ((float) total) * 100) + "%");
				}
			});

		} else
		{
			imgLoader.displayImage("file://" + url, show_imageview, optionsimage, new SimpleImageLoadingListener()
			{
				// 加载开始显示进度条
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
					show_layout.setVisibility(View.VISIBLE);
					show_num.setText("0%");
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
							FailReason failReason)
				{
					// 加载失败弹出提示
					String message = null;
					show_layout.setVisibility(View.GONE);
					switch (failReason.getType())
					{
						case IO_ERROR:
							message = res.getString(R.string.download_error);
							break;
						case DECODING_ERROR:
							message = res.getString(R.string.decoding_error);
							break;
						case NETWORK_DENIED:
							message = res.getString(R.string.network_denied);
							break;
						case OUT_OF_MEMORY:
							message = res.getString(R.string.out_of_memory);
							break;
						case UNKNOWN:
							message = res.getString(R.string.unknown);
							break;
						default:
							break;
					}
					Toast.makeText(ShowImageActivity.this, message, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage)
				{
					// 加载有结果回调，把显示进度的隐藏
					show_layout.setVisibility(View.GONE);

					mAttacher.update();
				}
			}, new ImageLoadingProgressListener()
			{
				// 更新进度显示
				@Override
				public void onProgressUpdate(String imageUri, View view,
							int current, int total)
				{
					show_progess.setMax(total);
					show_progess.setProgress(current);
					show_num.setText((int) (((float) current) / ((float) total) * 100) + "%");
				}
			});
			// 本地文件直接显示
			File file = new File(url);
			// When the file is missing, a toast is shown instead of setting the image.
			if (file.exists())
			{
				show_imageview.setImageURI(Uri.fromFile(file));
			} else
			{
				ToastUtil.showToast(this, getResources().getString(R.string.image_file_not_exists), Toast.LENGTH_SHORT);
			}
			// Recomputes the zoom bounds for whatever drawable was set above.
			mAttacher.update();
		}
		// 点击图片缩回原位后关闭
		mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener()
		{
			public void onPhotoTap(View view, float x, float y)
			{
				// The listener is set on each tap, just before transformOut starts the reverse
				// animation.
				show_imageview.setOnTransformListener(new SmoothImageView.TransformListener()
				{
					@Override
					public void onTransformComplete(int mode)
					{
						// The activity closes only when the transform reports mode 2.
						if (mode == 2)
						{
							finish();
						}
					}
				});
				show_imageview.transformOut();
			}
		});

	}

	// 统计
	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// When closing, the exit animation is suppressed so it does not overlap the image's own
		// zoom-out.
		if (isFinishing())
		{
			overridePendingTransition(0, 0);
		}
		MobclickAgent.onPause(this);
	}
}
