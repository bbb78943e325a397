/*
 * Shows a list of image URLs full screen in a ViewPager, starting at the page given by
 * image_index. An "n / total" indicator follows the current page. Each page is inflated when
 * needed and loads its URL through the shared ImageLoader, with a spinner shown while loading.
 * Tapping the image finishes the activity. The image_urls extra is required.
 */
package com.zalvavex.spinning.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvavex.spinning.HKApplication;
import com.zalvavex.spinning.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 全屏看图，可缩放、左右翻页；extra: image_urls, image_index
 */
public class ImagePagerActivity extends Activity {
	private ArrayList<String> urls;
	private TextView indicator;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_detail_pager);

		// getCount and showIndicator both read urls.size(), so this extra must be present.
		urls = (ArrayList<String>) getIntent().getSerializableExtra("image_urls");
		// Defaults to the first page.
		int index = getIntent().getIntExtra("image_index", 0);

		indicator = (TextView) findViewById(R.id.indicator);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndicator(position);
			}
		});
		// When the index is 0 the page does not change, so onPageSelected does not fire. The next
		// line sets the first text. getCurrentItem also reflects clamping, so image_index 5 with 3
		// urls shows the last page.
		pager.setCurrentItem(index);
		showIndicator(pager.getCurrentItem());
	}

	private void showIndicator(int position) {
		// Position is zero-based and the text is one-based: page 0 of 3 is shown with 1 and 3.
		indicator.setText(getString(R.string.viewpager_indicator, position + 1, urls.size()));
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A new page is inflated each time and destroyItem removes it, so pages are never
			// reused.
			View page = getLayoutInflater().inflate(R.layout.fragment_image_detail, container, false);
			PhotoView image = (PhotoView) page.findViewById(R.id.image);
			final View loading = page.findViewById(R.id.loading);
			// 单击关闭
			image.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					finish();
				}
			});
			// head_bg is the placeholder shown while loading and on failure.
			ImageLoader.getInstance().displayImage(urls.get(position), image,
					HKApplication.options(R.drawable.head_bg), new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							loading.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// The spinner is also hidden on failure, leaving the placeholder
							// visible.
							loading.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							loading.setVisibility(View.GONE);
						}
					});
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key.
			return view == object;
		}
	}
}
