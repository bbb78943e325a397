/*
 * Animates a full-screen image between a thumbnail's screen rectangle and where the image is
 * shown. The first onDraw with a sized drawable and a laid-out view runs the zoom-in once, from
 * the rectangle given by setOriginalInfo to the fit-centre rectangle; transformOut zooms back from
 * wherever the image is now. startTransform drives mFraction from 0 to 1 over 300 ms, and while
 * mState is not normal onDraw interpolates mDrawRect and paints the frame itself; otherwise
 * ImageView draws it. The listener hears when each animation ends.
 */
package com.zalvavex.spinning.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 全屏看图：第一次显示时从缩略图的位置放大到全屏，transformOut() 缩回缩略图的位置。
 * 动画期间自己画图（黑色背景渐变，图片居中裁剪到当前矩形），其余时间按 ImageView
 * 的图片矩阵显示，所以可以配合 PhotoViewAttacher 使用。
 */
public class SmoothImageView extends ImageView {

	/**
	 * A non-normal state means an animation owns drawing and onDraw paints the frame itself.
	 */
	private static final int STATE_NORMAL = 0;
	/** 放大完成时回调的 mode */
	private static final int STATE_TRANSFORM_IN = 1;
	/** 缩回完成时回调的 mode */
	private static final int STATE_TRANSFORM_OUT = 2;
	private static final long DURATION = 300;

	public interface TransformListener {
		void onTransformComplete(int mode);
	}

	// 缩略图在屏幕上的位置和大小
	private int mOriginalWidth;
	/**
	 * Screen coordinates: setOriginalRect subtracts this view's screen position from them.
	 */
	private int mOriginalHeight;
	private int mOriginalLocationX;
	private int mOriginalLocationY;

	private int mState = STATE_NORMAL;
	/** 放大动画只在第一次显示时自动做一次 */
	private boolean mTransformInDone = false;
	/**
	 * Progress from 0 to 1, written by the animator callbacks and read by onDraw.
	 */
	private float mFraction;
	/**
	 * In view coordinates; onDraw interpolates between these into mDrawRect, which transformOut
	 * reuses as its start if an animation is still running.
	 */
	private final RectF mStartRect = new RectF();
	private final RectF mEndRect = new RectF();
	private final RectF mDrawRect = new RectF();
	private ValueAnimator mAnimator;
	private TransformListener mTransformListener;

	public SmoothImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOriginalInfo(int width, int height, int locationX, int locationY) {
		mOriginalWidth = width;
		mOriginalHeight = height;
		mOriginalLocationX = locationX;
		mOriginalLocationY = locationY;
	}

	public void setOnTransformListener(TransformListener listener) {
		mTransformListener = listener;
	}

	/**
	 * 从当前显示的位置缩回缩略图的位置，完成后回调 mode 2
	 */
	public void transformOut() {
		// Marks zoom-in as done, so a later first draw never starts it after a zoom-out.
		mTransformInDone = true;
		Drawable drawable = getDrawable();
		// Without a sized image there is nothing to animate, so the listener is told at once.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			if (mTransformListener != null) {
				mTransformListener.onTransformComplete(STATE_TRANSFORM_OUT);
			}
			return;
		}
		if (mState == STATE_NORMAL) {
			// 当前显示的矩形（PhotoViewAttacher 设置的图片矩阵）
			mStartRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			// Mapping the image's own bounds through the image matrix gives where it sits now,
			// including any zoom or pan.
			getImageMatrix().mapRect(mStartRect);
		} else {
			// Mid-animation the last drawn frame is the start, so the motion doesn't jump.
			mStartRect.set(mDrawRect);
		}
		setOriginalRect(mEndRect);
		startTransform(STATE_TRANSFORM_OUT);
	}

	private void setOriginalRect(RectF rect) {
		int[] location = new int[2];
		getLocationOnScreen(location);
		// Converts to view-local coordinates: a thumbnail at screen (100, 400) in a view at (0,
		// 75) gets top-left (100, 325).
		float left = mOriginalLocationX - location[0];
		float top = mOriginalLocationY - location[1];
		rect.set(left, top, left + mOriginalWidth, top + mOriginalHeight);
	}

	private void startTransform(final int state) {
		if (mAnimator != null) {
			// cancel also fires onAnimationEnd, so listeners go first; otherwise the old animation
			// would report completion and could reset mState.
			mAnimator.removeAllListeners();
			mAnimator.cancel();
		}
		mState = state;
		mFraction = 0;
		mAnimator = ValueAnimator.ofFloat(0f, 1f);
		mAnimator.setDuration(DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mFraction = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mFraction = 1f;
				if (state == STATE_TRANSFORM_IN) {
					// After a zoom-out mState stays set, so onDraw keeps painting the fraction-1
					// frame at the thumbnail rectangle.
					mState = STATE_NORMAL;
				}
				// 缩回后停在缩略图的位置，等调用者关闭界面
				invalidate();
				if (mTransformListener != null) {
					mTransformListener.onTransformComplete(state);
				}
			}
		});
		mAnimator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		boolean hasSize = drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0;
		// The size checks keep the fit rectangle from being computed for a view not yet laid out.
		if (!mTransformInDone && mState == STATE_NORMAL && hasSize && getWidth() > 0 && getHeight() > 0) {
			mTransformInDone = true;
			setOriginalRect(mStartRect);
			// 放大到居中完整显示（PhotoViewAttacher 的默认显示）
			float iw = drawable.getIntrinsicWidth();
			float ih = drawable.getIntrinsicHeight();
			// The smaller ratio fits both sides: an 800x600 image in a 1080x1920 view gives scale
			// 1.35, a 1080x810 rectangle with top 555.
			float scale = Math.min(getWidth() / iw, getHeight() / ih);
			float left = (getWidth() - iw * scale) / 2;
			float top = (getHeight() - ih * scale) / 2;
			mEndRect.set(left, top, left + iw * scale, top + ih * scale);
			startTransform(STATE_TRANSFORM_IN);
		}
		// Normal state, or a drawable without size, falls back to ImageView's matrix drawing.
		if (mState == STATE_NORMAL || !hasSize) {
			super.onDraw(canvas);
			return;
		}

		float f = mFraction;
		mDrawRect.set(mStartRect.left + (mEndRect.left - mStartRect.left) * f,
				mStartRect.top + (mEndRect.top - mStartRect.top) * f,
				mStartRect.right + (mEndRect.right - mStartRect.right) * f,
				mStartRect.bottom + (mEndRect.bottom - mStartRect.bottom) * f);
		// The backdrop fades in while zooming in and out while zooming out; at fraction 0.5 alpha
		// is 127.
		float bgAlpha = mState == STATE_TRANSFORM_IN ? f : 1f - f;
		canvas.drawColor(Color.argb((int) (255 * bgAlpha), 0, 0, 0));

		// 图片居中裁剪到当前矩形（矩阵模式下 bounds 就是图片原始大小）
		Rect bounds = drawable.getBounds();
		if (bounds.isEmpty()) {
			return;
		}
		// The larger ratio makes the image cover mDrawRect, and clipRect trims what overflows.
		float scale = Math.max(mDrawRect.width() / bounds.width(), mDrawRect.height() / bounds.height());
		int save = canvas.save();
		canvas.clipRect(mDrawRect);
		canvas.translate(mDrawRect.centerX() - bounds.width() * scale / 2,
				mDrawRect.centerY() - bounds.height() * scale / 2);
		canvas.scale(scale, scale);
		// Shifting by the bounds' origin places a drawable whose bounds don't start at 0,0 on the
		// rectangle too.
		canvas.translate(-bounds.left, -bounds.top);
		drawable.draw(canvas);
		// Drops the clip and transforms so later drawing is unaffected.
		canvas.restoreToCount(save);
	}
}
