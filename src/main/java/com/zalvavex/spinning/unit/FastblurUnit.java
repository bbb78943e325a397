/*
 * Blurs a copy of a bitmap by averaging each channel over a window of neighbours, first along rows
 * and then along columns; a larger radius blurs more and costs proportionally more.
 */
package com.zalvavex.spinning.unit;

import android.graphics.Bitmap;

/**
 * 高斯模糊（盒式模糊近似），返回新图片，不改动原图
 */
public class FastblurUnit {
	public static Bitmap fastblur(Bitmap src, int radius) {
		Bitmap bitmap = src.copy(src.getConfig(), true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		// Rows go into tmp, then columns go back into pix; the second call swaps n with lines and
		// step with lineStep.
		blur(pix, tmp, w, h, radius, 1, w);
		blur(tmp, pix, h, w, radius, w, 1);
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	// 一个方向上的滑动平均：n 个点为一行，行间距 lineStep，点间距 step
	private static void blur(int[] in, int[] out, int n, int lines, int radius, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < n; i++) {
				int a = 0, r = 0, g = 0, b = 0, count = 0;
				// The window is clipped at the edges, so count shrinks there: radius 2 at i=0
				// averages 3 points.
				for (int k = Math.max(0, i - radius); k <= Math.min(n - 1, i + radius); k++) {
					int p = in[base + k * step];
					// The >>> keeps alpha in 0-255 despite the sign bit.
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					count++;
				}
				out[base + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
			}
		}
	}
}
