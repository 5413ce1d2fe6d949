/*
 * Shows an enlarged crop of a WebView around a text selection handle, inside a frame drawable.
 * updateMagnifierPosition turns the handle coordinates into a capture rectangle and a scale
 * factor, then invalidates. onDraw copies that rectangle from the target's drawing cache, or
 * paints the target into a new bitmap when there is no cache. It then draws the crop scaled and
 * centred under a rounded clip. The frame is drawn last so it covers the content, and its
 * intrinsic size sets the view's measured size.
 */
package android.webkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

class MagnifierView_Rect extends View {
    /*日志开关*/
    private static final boolean DBG = true;
    /*放大之后字体的大小*/
    static final float FONT_SIZE_AFTER_MAGNIFIER = 18f * 1.5f;
    /*手柄的放大倍数*/
    private static final float MAGNIFIER_FACTOR = 1.5f;
    /*放大节点的高度单位为dp*/
    public static final float CUT_HEIGHT = 26.666666f;
    /*选区高度超过截取高度的这个倍数时改为缩小显示*/
    public static float MAX_HEIGHT_RATIO = 1.2f;

    /*目标view，语义上应该是WebView*/
    private final WebView mTarget;
    /*放大镜的实际情况下的宽度和高度*/
    private int mWidth, mHeight;
    /*放大镜的截取区域*/
    private Rect mRect;
    /*放大的倍数*/
    private float mScale = MAGNIFIER_FACTOR;
    /*放大的Rect的高度*/
    private int mCutHeight;
    /*游标在内容中的相对坐标*/
    private int[] mCoordinate = new int[2];
    /*屏幕的密度*/
    private float mDensity;
    /*放大镜的外框样式*/
    private Drawable mDrawable;
    /*绘制用的画笔*/
    private Paint mPaint = new Paint();

    public MagnifierView_Rect(Context context, WebView target) {
        super(context);
        mTarget = target;
        // A null target is rejected before any resource is loaded, so the error surfaces at
        // construction instead of on the first draw.
        if (mTarget == null) {
            throw new IllegalArgumentException(
                    "the mTarget must not be empty" + target);
        }
        mDensity = context.getResources().getDisplayMetrics().density;
        mRect = new Rect();
        mDrawable = getResources().getDrawable(
                com.android.internal.R.drawable.rice_text_select_magnifier);
        // The frame's intrinsic width is also the capture width, so the horizontal crop always
        // matches the frame width before scaling.
        mWidth = mDrawable.getIntrinsicWidth();
        mHeight = mDrawable.getIntrinsicHeight();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /*每次移动Handle的时候应该重新画一下*/
    public void updateMagnifierPosition(int centerX, int[] handles, boolean hitStartHandle) {
        // handles needs at least five entries. Only start_y, end_y and start_h affect the result,
        // and start_h is treated as the selection height.
        int start_x = handles[0];
        int start_y = handles[1];
        int end_x = handles[2];
        int end_y = handles[3];
        int start_h = handles[4];
        //
        if (mRect == null) {
            mRect = new Rect();
        }
        int selectionHeight = start_h;
        // With density 2 the base capture height is about 53 px and the threshold is 64 px. A 100
        // px selection gives a cut height of 100 and a scale of about 0.53. A 40 px selection
        // gives a cut height of 53 and a scale of 1.5.
        if (selectionHeight > CUT_HEIGHT * mDensity * MAX_HEIGHT_RATIO) {
            mCutHeight = selectionHeight; //高度去尺寸
            mScale = CUT_HEIGHT * mDensity / selectionHeight;
        } else {
            mCutHeight = (int) (CUT_HEIGHT * mDensity); //高度去尺寸
            mScale = MAGNIFIER_FACTOR;
        }
        //
        //确定Left 和 top
        mRect.left = centerX - mWidth / 2;
        // The rectangle ends one pixel below the chosen handle's y. For example, end_y 300 with a
        // cut height of 53 gives top 248 and bottom 301.
        mRect.top = (hitStartHandle ? start_y : end_y) - mCutHeight + 1;
        mRect.right = mRect.left + mWidth;
        mRect.bottom = mRect.top + mCutHeight;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setFilterBitmap(true);
        // 截取区域为空时只绘制放大镜外框
        if (mRect == null || mRect.isEmpty()) {
            if (DBG) {
                Log.d("SYGTC", "onDraw(): only Magnifier");
            }
            drawMagnifier(canvas);
            return;
        }
        int left = mRect.left;
        int top = mRect.top;
        // Negative edges are clamped to the bitmap origin. The offset passed to drawBitmap below
        // puts the crop back at its place inside the rectangle.
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        // The cache is turned on for this frame only and turned off again after drawing, so the
        // target does not keep it between frames.
        mTarget.setDrawingCacheEnabled(true);
        Bitmap source = mTarget.getDrawingCache();
        Bitmap bitmap;
        // adjust the last bitmap if exceed the bounds
        if (source != null) {
            int width = mRect.width();
            int height = mRect.height();
            // The crop is shortened so it never reads past the right or bottom edge of the cached
            // bitmap.
            if (left + width > source.getWidth()) {
                width = source.getWidth() - left;
            }
            if (top + height > source.getHeight()) {
                height = source.getHeight() - top;
            }
            //从原来的bitmap上抠一小块然后放大绘制
            bitmap = Bitmap.createBitmap(source, left, top, width, height);
        } else {
            // Without a cache, the target paints into an RGB_565 bitmap the size of the rectangle,
            // shifted so the clamped corner lands at the origin.
            bitmap = Bitmap.createBitmap(mRect.width(), mRect.height(),
                    Bitmap.Config.RGB_565);
            Canvas c = new Canvas(bitmap);
            c.translate(-left, -top);
            mTarget.onDraw(c);
        }
        // save and restore limit the clip, translate and scale to the crop, so the frame is drawn
        // unclipped at its natural size.
        canvas.save(); //先把整个画布保存一下
        //绘制圆角
        Path p = new Path();
        RectF rc = new RectF(0, 0, mWidth, mHeight);
        p.addRoundRect(rc, 3, 3, Path.Direction.CW);
        canvas.clipPath(p);
        //移动一下位置
        canvas.translate(mWidth / 2 - mRect.width() * mScale / 2f, mHeight / 2 - mRect.height() * mScale / 2f);
        //在scale一下就放大了
        canvas.scale(mScale, mScale);
        //
        canvas.drawColor(Color.WHITE);
        // The earlier translate centres the scaled crop in the frame. With mWidth 200 and scale
        // 1.5, x shifts by 100 − 150 = −50. If mRect.left was −10, the crop is drawn at x 10 in
        // scaled space.
        canvas.drawBitmap(bitmap, left - mRect.left, top - mRect.top, mPaint);
        canvas.restore();//这里恢复画布
        //
        mTarget.setDrawingCacheEnabled(false);//关闭缓存
        drawMagnifier(canvas); //在当前的画布上在盖一层magnifier
    }

    private void drawMagnifier(Canvas canvas) {
        // A bitmap is allocated on each draw. ARGB_8888 keeps the drawable's transparency, and
        // RGB_565 is used only when it reports itself opaque.
        Bitmap m = Bitmap.createBitmap(
                mWidth,
                mHeight,
                mDrawable.getOpacity() != PixelFormat.OPAQUE ?
                        Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas c = new Canvas(m);
        mDrawable.setBounds(0, 0, mWidth, mHeight);
        mDrawable.draw(c);
        canvas.drawBitmap(m, 0, 0, null);
    }
}
