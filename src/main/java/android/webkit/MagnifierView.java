/*
 * Draws a magnifier: a fixed frame bitmap plus a 1.5x enlargement of the target view's pixels
 * around a point. updateMagnifierPosition sets a frame-sized sampling rectangle centred on that
 * point and invalidates. onDraw then copies the region from the target's drawing cache, or redraws
 * the target, enlarges it, and paints it through an alpha mask over the frame. The view always
 * measures to the frame drawable's intrinsic size.
 */
package android.webkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.view.View;

public class MagnifierView extends View {
	private static final boolean DBG = true;
	private final View mTarget;
	private float mScale = 1.5f;
	int mPadding = 7;
	float mDensity = 1.0f;
	/**
	 * Alpha-only copy of the mask image. Drawn with mPaint, it shows the paint's shader only where
	 * the mask is opaque.
	 */
	private final Bitmap mMask;
	private final int mWidth;
	private final int mHeight;
	private final Drawable mDrawable;
	private final Bitmap mMagnifierBitmap;
	private Rect mRect;
	Paint mPaint = new Paint();

	public MagnifierView(Context context, View target) {
		super(context);
		mTarget = target;

		if (mTarget == null) {
			throw new IllegalArgumentException(
					"the mTarget must not be empty" + target);
		}
		mRect = new Rect();
		mDrawable = getResources().getDrawable(com.android.internal.R.drawable.longpress_select_magnifier);
		mMask = convertToAlphaMask(BitmapFactory.decodeResource(getResources(),
				com.android.internal.R.drawable.longpress_select_magnifier_mask));

		mMagnifierBitmap = convertToBitmap(mDrawable);
		mWidth = mDrawable.getIntrinsicWidth();
		mHeight = mDrawable.getIntrinsicHeight();

		// make sure that the view isn't turned into a DisplayList
		setLayerType(LAYER_TYPE_SOFTWARE, null);

		mDensity = context.getResources().getDisplayMetrics().density;
	}

	private Bitmap convertToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap m = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas c = new Canvas(m);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(c);
		return m;
	}

	/**
	 * Example: a 120x120 frame at x=50, y=200 gives left -10, top 140, right 110, bottom 260. Odd
	 * sizes lose a pixel through integer division.
	 */
	public void updateMagnifierPosition(int x, int y) {

		int left = x - mWidth / 2;
		int right = x + mWidth / 2;
		int top = y - mHeight / 2;
		int bottom = y + mHeight / 2;
		mRect = new Rect(left, top, right, bottom);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mWidth, mHeight);
	}

	/**
	 * Draws the magnifier again based on the recent selection 
	 * @param canvas
	 *        the Canvas to draw into
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap;
		super.onDraw(canvas);
		mPaint.setFilterBitmap(true);
		// With no sample rectangle, only the frame and mask are drawn, using whatever shader
		// mPaint still holds from an earlier draw.
		if (mRect == null || mRect.isEmpty()) {
			drawMagnifier(canvas);
			return;
		}

		int left = mRect.left;
		int top = mRect.top;

		// Negative edges are clamped for the copy from the cache; the lost offset is restored
		// below by shifting the copied pixels.
		if (left < 0) {
			left = 0;
		}
		if (top < 0) {
			top = 0;
		}

		mTarget.setDrawingCacheEnabled(true);

		Bitmap source = mTarget.getDrawingCache();
		if (source != null) {
			int width = mRect.width();
			int height = mRect.height();

			if (left + width > source.getWidth()) {
				width = source.getWidth() - left;
			}
			if (top + height > source.getHeight()) {
				height = source.getHeight() - top;
			}

			bitmap = Bitmap.createBitmap(source, left, top, width, height);
			// Example: a mRect.left of -10 draws the cropped pixels 10 px to the right, so the
			// strip outside the target stays unfilled.
			if (mRect.left < 0) {
				Bitmap bm = Bitmap.createBitmap(width, height, Config.RGB_565);
				Canvas c = new Canvas(bm);
				c.translate(-mRect.left, 0);
				c.drawBitmap(bitmap, 0, 0, null);
				bitmap = bm;
			}
			if (mRect.top < 0) {
				Bitmap bm = Bitmap.createBitmap(width, height, Config.RGB_565);
				Canvas c = new Canvas(bm);
				c.drawBitmap(bitmap, 0, -mRect.top, null);
				bitmap = bm;
			}
			if (mRect.bottom > height) {
				Bitmap bm = Bitmap.createBitmap(width, mHeight, Config.RGB_565);
				Canvas c = new Canvas(bm);
				c.drawColor(Color.WHITE);

				c.drawBitmap(bitmap, 0, 0, null);
				bitmap = bm;
			}
		} else {
			// Without a drawing cache, the target is drawn straight into a frame-sized bitmap,
			// offset by the clamped corner.
			bitmap = Bitmap.createBitmap(mRect.width(), mRect.height(),
					Config.RGB_565);
			Canvas c = new Canvas(bitmap);
			c.translate(-left, -top);
			mTarget.draw(c);
		}

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Scales by mScale, then crops the centre back to the original size. Example: a 100x80
		// sample becomes 150x120 and is cropped at (25, 20), so the middle two-thirds of the
		// sample is shown 1.5 times larger.
		int sWidth = (int) (w * mScale);
		int sHeight = (int) (h * mScale);
		Bitmap tempBM = Bitmap.createScaledBitmap(bitmap, sWidth, sHeight, true);
		bitmap.recycle();
		bitmap = Bitmap.createBitmap(tempBM, (sWidth - w) / 2,
				(sHeight - h) / 2, w, h);
		tempBM.recycle();

		// CLAMP repeats the edge pixels wherever the mask extends past the sample bitmap.
		Shader targetShader = new BitmapShader(bitmap, TileMode.CLAMP, TileMode.CLAMP);
		mPaint.setShader(targetShader);

		drawMagnifier(canvas);

	}

	private static Bitmap convertToAlphaMask(Bitmap b) {
		Bitmap a = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
				Config.ALPHA_8);
		Canvas c = new Canvas(a);
		c.drawBitmap(b, 0.0f, 0.0f, null);
		return a;
	}

	private void drawMagnifier(Canvas canvas) {
		canvas.drawBitmap(mMagnifierBitmap, 0, 0, null);
		canvas.drawBitmap(mMask, 0, 0, mPaint);
	}

	public int getMyWidth() {
		return mWidth;
	}

	public int getMyHeight() {
		return mHeight;
	}

}
