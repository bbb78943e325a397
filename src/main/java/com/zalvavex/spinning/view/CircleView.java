/*
 * Draws a circular gauge: a background bitmap scaled into the largest centred square, a progress
 * bitmap clipped to a pie sector whose sweep follows setProgress, and a stack of centred text
 * lines (title, time, distance labels, a total with "km", and the raw progress number). Callers
 * push values through the setters, and onDraw reads the fields on each pass. Centre, radius and
 * rect are cached on the first draw after each layout. recycle frees both bitmaps, after which the
 * view must not draw again.
 */
package com.zalvavex.spinning.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.zalvavex.spinning.R;
import com.zalvavex.spinning.unit.ImageTools;

@SuppressLint("NewApi")
public class CircleView extends View {

	private final String TAG = "CircleView";
	private String time;

	/**
	 * The gap at the bottom of the ring in degrees; 52 plus mRangAngle's 308 makes 360.
	 */
	private float mBlankAngle = 52;
	private boolean mCanTapInCircle = false;
	private RectF mCircleRect = null;
	private float mCurrentAngle = 0;
	/**
	 * Sweep used once progress reaches 180, held a hair under mRangAngle.
	 */
	private float mHundredPercent = 307.9999f;

	/**
	 * False until onDraw has computed centre, radius and rect from the measured size; onLayout
	 * clears it again.
	 */
	private boolean mInit = false;

	private Drawable mLightCircleBackground = null;
	private Drawable mLightCircleProgress = null;
	private Paint mIMGPaint = null;
	private Paint mPaintText_P = null;
	private Path mPath = null;
	private float mProgress = 0;
	private int mProgressTextSize = 55;
	private int mProgressTypeSize = 30;
	private int mRadius = 0;

	private float mRangAngle = 308;
	private int mTouchOuter = 80;
	private int mXCenterPosition = 0;
	private int mYCenterPosition = 0;
	/**
	 * Half the display density, so text sizes in onDraw are as written on a density-2.0 screen,
	 * e.g. 35 becomes 52.5 at density 3.0.
	 */
	private float density;

	private String timeAll = "0.0";
	private Typeface mTypeface;
	private Context mContext;

	/**
	 * Chains to the two-argument constructor for all setup, then sets density again.
	 */
	public CircleView(Context context) {
		this(context, null);
		DisplayMetrics disPlay = new DisplayMetrics();
		
		disPlay = context.getResources().getDisplayMetrics();
		Log.i(TAG, "disPlay2="+disPlay.density);
		density = disPlay.density / 2;
	}

	/**
	 * This constructor, which the other two call, loads the drawables, typeface, paints, rect and
	 * path, and onDraw uses all of them.
	 */
	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Software layer so the non-rectangular clipPath used for the progress sector is drawn by
		// the software renderer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		mTypeface = Typeface.createFromAsset(context.getAssets(),"fonts/chuqianjianti.ttf");
		mLightCircleBackground = getResources().getDrawable(
				R.drawable.home_0);
		mLightCircleProgress = getResources().getDrawable(
				R.drawable.home_60);
		
		mProgressTextSize = getResources().getDimensionPixelSize(
				R.dimen.circie_progress_size);
		mProgressTypeSize = getResources().getDimensionPixelSize(
				R.dimen.circie_type_size);

		mIMGPaint = new Paint();
		mIMGPaint.setAntiAlias(true);
		mIMGPaint.setColor(Color.RED);
		mIMGPaint.setStyle(Paint.Style.FILL);
		mIMGPaint.setDither(true);
		mIMGPaint.setStrokeCap(Paint.Cap.ROUND);

		mCircleRect = new RectF();
		mPath = new Path();

		mPaintText_P = new Paint();
		mPaintText_P.setAntiAlias(true);
		mPaintText_P.setStrokeWidth(0);
		mPaintText_P.setTypeface(mTypeface);
		DisplayMetrics disPlay = new DisplayMetrics();
		disPlay = context.getResources().getDisplayMetrics();
		Log.i(TAG, "disPlay3="+disPlay.density);
		density = disPlay.density / 2;
	}

	public CircleView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
		
		DisplayMetrics disPlay = new DisplayMetrics();
		disPlay = context.getResources().getDisplayMetrics();
		Log.i(TAG, "disPlay1="+disPlay.density);
		density = disPlay.density / 2;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		String unit = "km";
		if ((getResources().getDisplayMetrics().densityDpi * mTouchOuter) >= mTouchOuter) {
			mTouchOuter = getResources().getDisplayMetrics().densityDpi
					* mTouchOuter;
		}
		// Geometry is computed here rather than in the constructor because measured width and
		// height are zero until layout.
		if (!mInit) {
			mInit = true;
			mXCenterPosition = getMeasuredWidth() / 2;
			mYCenterPosition = getMeasuredHeight() / 2;
			// Radius is half the smaller side, e.g. 600x800 gives centre (300, 400), radius 300
			// and rect (0, 100, 600, 700).
			mRadius = Math.min(mXCenterPosition, mYCenterPosition);
			mCircleRect.left = mXCenterPosition - mRadius;
			mCircleRect.top = mYCenterPosition - mRadius;
			mCircleRect.right = mXCenterPosition + mRadius;
			mCircleRect.bottom = mYCenterPosition + mRadius;
		}
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		String curTitle = "TIME";
		// Both drawables must be BitmapDrawable or these casts throw; changeView's replacement
		// background is held to the same rule.
		Bitmap circleBg = ((BitmapDrawable) mLightCircleBackground).getBitmap();
		Bitmap circleProgress = ((BitmapDrawable) mLightCircleProgress).getBitmap();


		canvas.drawBitmap(circleBg, null, mCircleRect, mIMGPaint);

		// Sector from the centre covering the current progress angle
		mPath.reset();

		mPath.moveTo(mXCenterPosition, mYCenterPosition);
		// Point on the rim at 90 + 26 = 116 degrees, measured clockwise from the positive x axis
		// because canvas y grows downward.
		double disX = mRadius
				* Math.cos(Math.PI * (90 + (mBlankAngle / 2)) / 180);
		double disY = mRadius
				* Math.sin(Math.PI * (90 + (mBlankAngle / 2)) / 180);
		mPath.lineTo((float) (mXCenterPosition + disX),
				(float) (mYCenterPosition + disY));
		// Arc starts at 180 + 26 = 206 degrees and sweeps clockwise by mCurrentAngle; close()
		// joins the end back to the centre to form the clip shape.
		mPath.arcTo(mCircleRect, 180 + (mBlankAngle / 2), mCurrentAngle);

		mPath.close();
		// save/restore keeps the clip from cutting off the text drawn after it.
		canvas.save();
		canvas.clipPath(mPath);
		canvas.drawBitmap(circleProgress, null, mCircleRect, mIMGPaint);
		canvas.restore();

		int titleLength = curTitle.length();

		mPaintText_P.setTypeface(mTypeface);
		mPaintText_P.setTextSize(35 * density);
		float titleWidth = mPaintText_P
				.measureText(curTitle, 0, titleLength);
		float titleLeft = mXCenterPosition - (titleWidth / 2);
		// Baselines are offsets from the centre in fractions of the radius; with radius 300 the
		// title sits 42 px below the centre and the time 100 px below.
		float titleBootom = mYCenterPosition + (mRadius / 7);
		mPaintText_P.setColor(Color.parseColor("#6bd0da"));
		canvas.drawText(curTitle, titleLeft, titleBootom, mPaintText_P);
		
		// time starts null and length() is called on it here, so setTime must be given a value
		// before the view first draws.
		String time = getTime();
		mPaintText_P.setTypeface(mTypeface);
		mPaintText_P.setTextSize(70 * density);
		float timeWidth = mPaintText_P.measureText(time, 0, time.length());
		float timeLeft = mXCenterPosition - (timeWidth / 2);
		float timeBootom = mYCenterPosition + (mRadius / 3);
		canvas.drawText(time, timeLeft, timeBootom, mPaintText_P);

		String mCurDistanceText = getResources().getString(
				R.string.my_sportreport_distance);
		mPaintText_P.setTypeface(mTypeface);
		mPaintText_P.setTextSize(30 * density);
		float mDistanceWidth = mPaintText_P.measureText(mCurDistanceText, 0,
				mCurDistanceText.length());
		float mDistanceLeft = mXCenterPosition - (mDistanceWidth / 2);
		float mDistanceTop = mYCenterPosition + (mRadius * 7.5f / 14);
		mPaintText_P.setColor(Color.parseColor("#2a567e"));
		canvas.drawText(mCurDistanceText, mDistanceLeft, mDistanceTop,
				mPaintText_P);

		mPaintText_P.setTextSize(60 * density);
		mPaintText_P.setTypeface(mTypeface);
		float mDistanceAllWidth = mPaintText_P.measureText(timeAll, 0,
				timeAll.length());
		float mDistanceAllLeft = mXCenterPosition - (mDistanceAllWidth / 2);
		float mDistanceAllTop = mYCenterPosition + (mRadius * 5 / 7.0f);
		mPaintText_P.setColor(Color.parseColor("#2a567e"));
		canvas.drawText(timeAll, mDistanceAllLeft, mDistanceAllTop,
				mPaintText_P);

		// Integer division happens before scaling, e.g. 55 / 5 = 11, then times density.
		mPaintText_P.setTextSize(mProgressTextSize / 5 * density);
		// The unit is drawn starting at the right edge of the centred total, so it trails the
		// number without shifting it.
		canvas.drawText(unit, mDistanceAllLeft + mDistanceAllWidth,
				mDistanceAllTop, mPaintText_P);

		String mCurText = getResources().getString(R.string.home_distance);
		mPaintText_P.setTextSize(30 * density);
		mPaintText_P.setTypeface(mTypeface);
		float mCurrtitleWidth = mPaintText_P.measureText(mCurText, 0,
				mCurText.length());
		float mCurtitleLeft = mXCenterPosition - (mCurrtitleWidth / 2);
		float mCurtitleTop = mYCenterPosition - (mRadius * 2 / 5.0f);
		mPaintText_P.setColor(Color.parseColor("#2a567e"));
		canvas.drawText(mCurText, mCurtitleLeft, mCurtitleTop, mPaintText_P);

		String progressStr = String.valueOf(mProgress);
		Rect progressStrRect = new Rect();
		mPaintText_P.setTypeface(mTypeface);
		// This size is in raw pixels and is not scaled by density, unlike the lines above.
		mPaintText_P.setTextSize((mProgressTextSize - 30));
		mPaintText_P.getTextBounds(progressStr, 0, progressStr.length(),
				progressStrRect);
		float progressText_wigth = mPaintText_P.measureText(progressStr, 0,
				progressStr.length());
		// Integer maths on the centre, e.g. 400 * 14 / 15 = 373, places this line slightly above
		// the centre.
		canvas.drawText(progressStr, (mXCenterPosition - (progressText_wigth / 2)),
				(mYCenterPosition) * 14 / 15, mPaintText_P);
		
		mPaintText_P.setTextSize((mProgressTextSize) / 5);
		canvas.drawText(unit, (mXCenterPosition + (progressText_wigth / 2)),
				(mYCenterPosition) * 14 / 15, mPaintText_P);

		super.onDraw(canvas);
	}

	/**
	 * Clears the callback and recycles the bitmap; a recycled bitmap cannot be drawn, so onDraw
	 * would fail afterwards.
	 */
	private void resycleBtmap(Drawable drawable) {
		if (drawable != null) {
			drawable.setCallback(null);
			Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
			bmp.recycle();
		}
	}

	public float getProgress() {
		return mProgress;
	}

	public boolean isCanTap() {
		return mCanTapInCircle;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Forces onDraw to rebuild centre, radius and rect from the new size.
		mInit = false;
		mTouchOuter = 80;
		invalidate();
	}

	public void recycle() {
		resycleBtmap(mLightCircleBackground);
		resycleBtmap(mLightCircleProgress);
	}

	public void setProgress(float progress) {

		mProgress = progress;
		// Maps 0..180 onto 0..308 degrees, e.g. 90 gives 154; values of 180 or more use
		// mHundredPercent instead.
		mCurrentAngle = progress / 180 * mRangAngle;
		if (progress >= 180) {
			mCurrentAngle = mHundredPercent;
		}
		invalidate();
	}

	public void changeView(int num) {
		int resId = ImageTools.getResourcesId(mContext, num);
		// A result of -1 leaves the current background in place and skips the redraw.
		if (resId != -1) {
			mLightCircleBackground = getResources().getDrawable(resId);
			invalidate();
		}
	}

	public String getTime() {
		return time;
	}

	/**
	 * Does not invalidate; the new text shows on the next draw.
	 */
	public void setTime(String time) {
		this.time = time;
	}

	public void setTappable(boolean b) {
		this.mCanTapInCircle = b;
	}

	public String getTimeAll() {
		return timeAll;
	}

	/**
	 * Like setTime, takes effect only on the next draw.
	 */
	public void setTimeAll(String timeAll) {
		this.timeAll = timeAll;
	}

}
