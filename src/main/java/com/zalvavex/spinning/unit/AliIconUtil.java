/*
 * Applies typefaces from the app's asset fonts to a TextView: an icon font in initIcon and a text
 * font in initText, creating a new Typeface on each call.
 */
package com.zalvavex.spinning.unit;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class AliIconUtil {
	public static void initIcon(Context c, TextView tv_ali) {
		Typeface typeFace =Typeface.createFromAsset(c.getAssets(),"iconfont/iconfont.ttf");  //通过这个来获得图标资源
        tv_ali.setTypeface(typeFace);
	}
	
	public static void initText(Context c,TextView tv_text){
		Typeface typeFace =Typeface.createFromAsset(c.getAssets(),"fonts/chuqianjianti.ttf");
		tv_text.setTypeface(typeFace);
		
	}
}
