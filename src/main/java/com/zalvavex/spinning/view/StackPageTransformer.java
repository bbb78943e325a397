/*
 * Lays ViewPager pages out as a stack. A page at or left of the current one is shifted back by its
 * ViewPager offset so all sit in one spot, then scaled and faded by its position. A page to the
 * right keeps ViewPager's horizontal slot, or in vertical mode is moved down by the same share of
 * the height instead.
 */
package com.zalvavex.spinning.view;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 卡片栈的翻页效果：所有页叠在同一位置，当前页在最上面；
 * 当前页沿方向滑走时，下面的一张由小变大、由淡变清显示出来。
 */
public class StackPageTransformer implements ViewPager.PageTransformer {

	public enum Orientation {
		VERTICAL, HORIZONTAL
	}

	/** 下面一张卡片露出前的缩小比例 */
	private static final float SCALE_STEP = 0.1f;

	private final Orientation orientation;

	StackPageTransformer(Orientation orientation) {
		this.orientation = orientation;
	}

	@Override
	public void transformPage(View page, float position) {
		int width = page.getWidth();
		int height = page.getHeight();
		if (position > 0) {
			// 上面的卡片正在滑走（或已滑走）
			page.setScaleX(1f);
			page.setScaleY(1f);
			page.setAlpha(1f);
			if (orientation == Orientation.VERTICAL) {
				page.setTranslationX(-position * width);
				page.setTranslationY(position * height);
			} else {
				page.setTranslationX(0);
				page.setTranslationY(0);
			}
		} else {
			// 栈里的卡片：抵消 ViewPager 的水平位移，叠在原处
			page.setTranslationX(-position * width);
			page.setTranslationY(0);
			if (position > -1) {
				// At position -0.5 the card is drawn at 95% size with alpha 0.5; at -1 or below it
				// is hidden.
				float scale = 1f + position * SCALE_STEP;
				page.setScaleX(scale);
				page.setScaleY(scale);
				page.setAlpha(1f + position);
			} else {
				page.setAlpha(0f);
			}
		}
	}
}
