/*
 * Draws a magnifier by copying the target view's pixels around a point, enlarging them 1.5 times
 * and cropping the centre back to the original size. The result is painted through an alpha mask
 * over a frame drawable. updateMagnifierPosition sets the capture rectangle and invalidates the
 * view; onDraw does the capture and the painting. The view draws on a software layer.
 */
package android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

class MagnifierView2 extends View {
    private static final boolean DBG = true;
    Paint mPaint = new Paint();
    private final Bitmap mMagnifierBitmap;
    private final Bitmap mMask;
    private final View mTarget;
    /**
     * These fields are static, so every instance uses the drawable size of the most recently built
     * instance.
     */
    public static int CUT_WIDTH;
    public static int CUT_HEIGHT;
    private final int mWidth;
    private final int mHeight;
    private Rect mRect;
    private Rect mTempSrc;
    private Rect mTempDist;
    private final Drawable mDrawable;
    public MagnifierView2(Context context , View target){
        super(context);
        mTarget = target;
        if (mTarget == null){
            throw new IllegalArgumentException("the mTarget must not be empty" + target);
        }
        mRect = new Rect();
        mTempDist = new Rect();
        mTempSrc = new Rect();
        // The destination rectangle always starts at (1,1), leaving a one-pixel border in the w+2
        // by h+2 bitmap. Its right and bottom edges are set on each draw.
        mTempDist.left = 1;
        mTempDist.top = 1;
        mDrawable = getResources().getDrawable(com.android.internal.R.drawable.longpress_select_magnifier);
        // The mask is converted to ALPHA_8, so drawing it with mPaint's shader paints the captured
        // image only where the mask is opaque.
        mMask = convertToAlphaMask(BitmapFactory.decodeResource(getResources(), com.android.internal.R.drawable.longpress_select_magnifier_mask));
        mMagnifierBitmap = convertToBitmap(mDrawable);
        mWidth = mDrawable.getIntrinsicWidth();
        mHeight = mDrawable.getIntrinsicHeight();
        CUT_WIDTH = mWidth;
        CUT_HEIGHT = mHeight;
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }
    private Bitmap convertToBitmap(Drawable drawable){
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap m = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(m);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(c);
        return m;
    }
    /**
     * Centres the capture rectangle on (x, y). For example, x=300 and y=200 with a 120x80 size
     * give (240,160,360,240). An odd size loses one pixel because both halves round down.
     */
    public void updateMagnifierPosition(int x, int y){
        final int left = x - CUT_WIDTH/2;
        final int right = x + CUT_WIDTH/2;
        final int top = y - CUT_HEIGHT/2;
        final int bottom = y + CUT_HEIGHT/2;

        mRect = new Rect(left, top, right, bottom);
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRect == null || mRect.isEmpty()){
            drawMagnifier(canvas);
            return ;
        }
        int left = mRect.left;
        int top = mRect.top;
        // Only the crop origin is clamped to 0. The unclamped mRect.left and mRect.top are still
        // used below to offset the image.
        if (left < 0){
            left =0;
        }
        if (top < 0){
            top = 0;
        }
        // The drawing cache is enabled only for the capture and is disabled again after it.
        mTarget.setDrawingCacheEnabled(true);
        Bitmap bitmap = null;
        Bitmap source = mTarget.getDrawingCache();
        if (source != null){
            int wr = mRect.width();
            int hr = mRect.height();
            if (left + wr > source.getWidth()){
                wr = source.getWidth() - left;
            }
            // Near the bottom edge, the height shrinks to what remains, but never below 5/6 of the
            // full height; in that case the crop moves up to end at the cache bottom. For example,
            // hr=120, cache height 1000 and top 950 give tempHr=100, so hr=100 and top=900.
            boolean bypassTop = top + hr > source.getHeight();
            if (bypassTop){
                int tempHr = hr * 5 / 6;
                hr = source.getHeight() - top;
                if (hr < tempHr){
                    hr = tempHr;
                    top = source.getHeight() - hr;
                }
            }
            bitmap = Bitmap.createBitmap(source, left, top, wr, hr);
            // When the rectangle starts left of 0, the image is shifted right by that amount into
            // a new bitmap, leaving a blank strip.
            if (mRect.left < 0){
                Bitmap bm = Bitmap.createBitmap(wr, hr, Bitmap.Config.RGB_565);
                Canvas c = new Canvas(bm);
                c.translate(-mRect.left, 0);
                c.drawBitmap(bitmap, 0, 0, null);
                bitmap.recycle();
                bitmap = bm;
            }
            // When the rectangle's top is less than hr/4, the content is shifted down by hr/4
            // minus mRect.top.
            if (mRect.top < hr / 4){
                Bitmap bm = Bitmap.createBitmap(wr, hr, Bitmap.Config.RGB_565);
                Canvas c = new Canvas(bm);
                c.drawBitmap(bitmap, 0, hr / 4 - mRect.top, null);
                bitmap.recycle();
                bitmap = bm;
            }
        } else {
                // Without a drawing cache, the target is drawn directly, translated so the crop
                // origin lands at (0,0).
                bitmap = Bitmap.createBitmap(mRect.width(), mRect.height(), Bitmap.Config.RGB_565);
                Canvas c = new Canvas(bitmap);
                c.translate(-left, -top);
                mTarget.draw(c);
        }

        mTarget.setDrawingCacheEnabled(false);
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        // Enlarges the image and takes back its centre. For example, 120x80 becomes 180x120, and
        // source (30,20,150,100) is drawn into (1,1,121,81).
        final int scaleWidth = (int) (w * 1.5);
        final int scaleHeight = (int) (h * 1.5);
        Bitmap tempBM = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
        bitmap.recycle();
        bitmap = Bitmap.createBitmap(w + 2, h + 2, Bitmap.Config.RGB_565);
        final Canvas c = new Canvas(bitmap);
        mTempDist.bottom = h + 1;
        mTempDist.right = w + 1;
        mTempSrc.left = (scaleWidth - w) / 2;
        mTempSrc.top = (scaleHeight - h) / 2;
        mTempSrc.bottom = (scaleHeight + h) / 2;
        mTempSrc.right = (scaleWidth + w) / 2;
        c.drawBitmap(tempBM, mTempSrc, mTempDist, null);
        tempBM.recycle();
        // CLAMP repeats the edge pixels for any area the mask covers beyond the bitmap.
        final Shader targetShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(targetShader);
        drawMagnifier(canvas);
    }
    private static Bitmap convertToAlphaMask(Bitmap b) {
        Bitmap a = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
                Bitmap.Config.ALPHA_8);
        Canvas c = new Canvas(a);
        c.drawBitmap(b, 0.0f, 0.0f, null);
        return a;
    }
    private void drawMagnifier(Canvas canvas){
        // The frame and the masked capture are drawn at the same spot, half the drawable's height
        // above mRect.top.
        canvas.drawBitmap(mMagnifierBitmap, mRect.left, mRect.top - mHeight / 2, null);
        canvas.drawBitmap(mMask, mRect.left, mRect.top - mHeight / 2, mPaint);
    }

}
