package com.android.internal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.widget.LinearLayout;

/**
 * Container of a popup shown by a selection: a LinearLayout that draws a small arrow on the edge
 * facing the selection, at the place setXY gives.
 */
public class PopupLayout extends LinearLayout {
	private final ShapeDrawable mArrow;
	private boolean mShowArrow = true;
	private int mArrowX;
	private int mArrowY;

	public PopupLayout(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		Path path = new Path();
		path.moveTo(0, 0);
		path.lineTo(2, 0);
		path.lineTo(1, 1);
		path.close();
		mArrow = new ShapeDrawable(new PathShape(path, 2, 1));
		mArrow.setIntrinsicWidth((int) (16 * density));
		mArrow.setIntrinsicHeight((int) (8 * density));
		mArrow.getPaint().setColor(Color.WHITE);
	}

	public void setShowArrow(boolean show) {
		mShowArrow = show;
		invalidate();
	}

	public int getDrawableWidth() {
		return mArrow.getIntrinsicWidth();
	}

	/**
	 * x is the arrow's centre in the container. y is the container's height when the popup sits
	 * above the selection (the arrow points down at the bottom edge), and 0 when it sits below
	 * (the arrow points up at the top edge).
	 */
	public void setXY(int x, int y) {
		mArrowX = x;
		mArrowY = y;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!mShowArrow) {
			return;
		}
		int w = mArrow.getIntrinsicWidth();
		int h = mArrow.getIntrinsicHeight();
		int top = mArrowY == 0 ? 0 : mArrowY - h;
		canvas.save();
		if (mArrowY == 0) {
			canvas.scale(1, -1, mArrowX, h / 2f);
		}
		mArrow.setBounds(mArrowX - w / 2, top, mArrowX + w / 2, top + h);
		mArrow.draw(canvas);
		canvas.restore();
	}
}
