/*
 * ViewPager calls transformPage for each visible page while scrolling. The page's distance from
 * the centre, capped at one page, shrinks it toward 0.7 and fades it toward 0.5 when those effects
 * are enabled, and switches its text colour at half a page.
 */
package com.zalvavex.spinning.unit;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.spinning.R;

/**
 * 数字栏的翻页效果：两边的页缩小、变淡，中间页的文字用 centerColor，两边用 sideColor
 */
public class ScaleAlphaPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.7f;
	private static final float MIN_ALPHA = 0.5f;

	private int centerColor;
	private int sideColor;
	/**
	 * Both flags are false until setType, so by default only the text colour changes.
	 */
	private boolean isScale;
	private boolean isAlpha;

	public ScaleAlphaPageTransformer(int centerColor, int sideColor) {
		this.centerColor = centerColor;
		this.sideColor = sideColor;
	}

	/**
	 * @param isScale 两边的页是否缩小
	 * @param isAlpha 两边的页是否变淡
	 */
	public void setType(boolean isScale, boolean isAlpha) {
		this.isScale = isScale;
		this.isAlpha = isAlpha;
	}

	@Override
	public void transformPage(View page, float position) {
		// position 0 为正中，±1 为左右相邻页
		float offset = Math.min(Math.abs(position), 1f);
		if (isScale) {
			// Linear in offset: position -0.5 gives scale 0.85 and alpha 0.75, and beyond one page
			// both stay at their minimum.
			float scale = 1f - (1f - MIN_SCALE) * offset;
			page.setScaleX(scale);
			page.setScaleY(scale);
		}
		if (isAlpha) {
			page.setAlpha(1f - (1f - MIN_ALPHA) * offset);
		}
		// Each page must contain a TextView with id text, or the cast or setTextColor fails.
		TextView text = (TextView) page.findViewById(R.id.text);
		text.setTextColor(offset < 0.5f ? centerColor : sideColor);
	}
}
