/*
 * Keeps bitmaps in one static list shared by all callers for the life of the process.
 */
package com.zalvavex.spinning.unit;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布动态时带过去的图片（运动截图）
 */
public class Bimp {
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();
}
