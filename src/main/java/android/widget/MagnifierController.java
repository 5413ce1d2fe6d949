/*
 * Shows a popup window holding a MagnifierView next to the selection start or end of a parent
 * TextView. show() records which end to follow, builds the view in setupView, works out its
 * position with updateLocation and updateBounds, and then shows the popup. update() moves a popup
 * that is already showing, or falls back to show(). The position is kept in mBounds,
 * mContainerWidth and mContainerHeight, which updateLocation fills, so it must run before the
 * popup is shown or updated. hideDelayed posts mHider on the parent, and dismiss removes any
 * pending post.
 */
package android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.FeatureData;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.internal.widget.MagnifierView;

class MagnifierController {
	private static final String LOG_TAG = "MagnifierController";
	private static final boolean DBG = true;
	/**
	 * Time in milliseconds that hideDelayed waits before dismissing.
	 */
	private final int DELAY = 300;
	/**
	 * Cursor types for show and update. Only END follows the selection end; START and CENTER both
	 * follow the selection start, and START also raises the anchor by 40dp in updateBounds.
	 */
	public static final int START = 0;
	public static final int CENTER = 1;
	public static final int END = 2;
	protected View mContainer;
	protected TextView mParent;

	/**
	 * Popup position in window coordinates, rewritten by each updateLocation call.
	 */
	protected Rect mBounds = new Rect();
	protected int mContainerWidth;
	protected int mContainerHeight;
	private DisplayMetrics mDisplayMetrics = new DisplayMetrics();

	protected int mCursorType;
	protected PopupWindow mPopupWindow;

	public MagnifierController(TextView parent) {
		mParent = parent;

		mPopupWindow = new PopupWindow(mParent.getContext(), null, android.R.attr.textSelectHandleWindowStyle);
		mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// The popup is a sub-panel of the parent's window, and with clipping disabled it may be
		// placed partly past the screen edge.
		mPopupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
		mPopupWindow.setSplitTouchEnabled(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setClippingEnabled(false);

	}

	/**
	 * Creates the MagnifierView on first use and reuses it afterwards. Each call re-centres it on
	 * the current cursor offset. In the code shown it always returns true.
	 */
	protected boolean setupView() {
		if (mContainer == null) {
			mContainer = new MagnifierView(mParent.getContext(), mParent);
		}
		((MagnifierView) mContainer).updateMagnifierPosition(getOffsetCenter());
		return true;
	}

	public boolean isShowing() {
		return mPopupWindow != null && mPopupWindow.isShowing();
	}

	private final Runnable mHider = new Runnable() {
		public void run() {
			dismiss();
		}
	};

	public void hideDelayed() {
		// Removing the pending hide before posting keeps only one in the queue, so repeated calls
		// restart the 300 ms countdown.
		mParent.removeCallbacks(mHider);
		mParent.postDelayed(mHider, DELAY);
	}

	public void dismiss() {
		if (isShowing()) {
			mPopupWindow.dismiss();
		}
		mParent.removeCallbacks(mHider);
	}

	public void update(int type) {
		if (isShowing()) {
			((MagnifierView) mContainer).updateMagnifierPosition(getOffsetCenter());
			updateLocation(true);
			mPopupWindow.update(mBounds.left, mBounds.top, mContainerWidth, mContainerHeight);
		} else {
			show(type);
		}
	}

	public void show(int type) {
		FeatureData.onEvent(mParent.getContext(), FeatureData.MAGNIFIER_TEXT);
		mCursorType = type;
		// A popup that is already showing is dismissed so it can be shown again with fresh content
		// and position.
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		if (!setupView()) {
			return;
		}
		final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mContainer.setLayoutParams(lp);
		mPopupWindow.setContentView(mContainer);

		updateLocation(true);

		mPopupWindow.showAtLocation(mParent, Gravity.NO_GRAVITY, mBounds.left, mBounds.top);

	}

	private void recordScreenSize() {
		WindowManager wm = (WindowManager) mParent.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
	}

	/**
	 * Returns a character offset, not a pixel value; updateBounds converts it to x with
	 * getPrimaryHorizontal.
	 */
	protected int getOffsetCenter() {
		if (mCursorType == END) {
			return mParent.getSelectionEnd();
		} else {
			return mParent.getSelectionStart();
		}
	}

	protected int getStartLine() {
		if (mCursorType == END) {
			return mParent.getLayout().getLineForOffset(mParent.getSelectionEnd());
		} else {
			return mParent.getLayout().getLineForOffset(mParent.getSelectionStart());
		}
	}

	protected int getEndLine() {

		return getStartLine();
	}

	/**
	 * Measures the container at its natural size and places it on the requested side of the cursor
	 * line. If clamping the top to the visible frame and screen height would move it, the box is
	 * placed on the other side and clamped there. For example, with frame top 50 and a top of 30
	 * above the line, the clamp gives 51, so the box goes below the line instead. Without a layout
	 * the method returns and the old bounds stay.
	 */
	protected void updateLocation(boolean above) {
		if (mParent.getLayout() == null)
			return;
		recordScreenSize();
		int widthSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
		mContainer.measure(widthSpec, heightSpec);
		mContainerWidth = mContainer.getMeasuredWidth();
		mContainerHeight = mContainer.getMeasuredHeight();
		int startLine = getStartLine();
		int endLine = getEndLine();
		int centerX = getOffsetCenter();
		updateBounds(above, centerX, startLine, endLine);
		Rect rect = new Rect();
		mParent.getWindowVisibleDisplayFrame(rect);
		int temp = clamp(mBounds.top, rect.top, mDisplayMetrics.heightPixels - mContainerHeight);
		if (temp != mBounds.top) {
			// Does not fit vertically: place it on the other side of the line
			updateBounds(!above, centerX, startLine, endLine);
			mBounds.top = clamp(mBounds.top, rect.top, mDisplayMetrics.heightPixels - mContainerHeight);
		}
		// Keeps the box inside the screen width.
		temp = clamp(mBounds.left, 0, mDisplayMetrics.widthPixels - mContainerWidth);
		if (mBounds.left != temp) {
			mBounds.left = temp;
		}
		if (DBG)
			printBounds();
	}

	/**
	 * Centres the box on the offset's x. It goes above the line top (40dp higher for START) or
	 * below the line bottom; with non-default line spacing, the bottom is the baseline plus 4dp.
	 * The box is then shifted by the viewport offsets and by the parent's window location.
	 */
	private void updateBounds(boolean above, int centerX, int startLine, int endLine) {

		mParent.getContext().getResources().getDrawable(mParent.mTextSelectHandleRes);
		DisplayMetrics dm = mParent.getContext().getResources().getDisplayMetrics();
		int lineAbove = mCursorType == START ? (mParent.getLayout().getLineTop(startLine) - 40
				* (int) dm.density) : mParent.getLayout().getLineTop(endLine);
		int lineBottom = mParent.getLayout().getLineBottom(mCursorType != END ? startLine : endLine);
		if (Float.compare(mParent.getLineSpacingMultiplier(), 1.0f) != 0 ||
				Float.compare(mParent.getLineSpacingExtra(), 0.0f) != 0) {
			lineBottom = (int) (dm.density * 4) +
					mParent.getLayout().getLineBaseline(mCursorType != END ? startLine : endLine);
		} else {
			lineBottom = mParent.getLayout().getLineBottom(mCursorType != END ? startLine : endLine);
		}
		int[] coords = new int[2];
		mParent.getLocationInWindow(coords);

		mBounds.left = (int) (mParent.getLayout().getPrimaryHorizontal(centerX) - mContainerWidth / 2);
		mBounds.top = above ? lineAbove - mContainerHeight : lineBottom;
		mBounds.right = mBounds.left + mContainerWidth;
		mBounds.bottom = mBounds.top + mContainerHeight;

		convertFromViewportToContentCoordinates(mBounds);

		mBounds.left += coords[0];
		mBounds.top += coords[1];
		// Keeps the box centre within the parent's horizontal span. With the parent at x=100,
		// width 600 and container 200, left is held between 0 and 600.
		if (mBounds.left + mContainerWidth / 2 < coords[0]) {
			if (DBG)
				Log.d(LOG_TAG, "test1 mBounds.left = " + mBounds.left);
			mBounds.left = coords[0] - mContainerWidth / 2;
			mBounds.right = mBounds.left + mContainerWidth;
		}
		if (mBounds.left + mContainerWidth / 2 > coords[0] + (mParent.getRight() - mParent.getLeft())) {
			if (DBG)
				Log.d(LOG_TAG, "test2 mBounds.left = " + mBounds.left);
			mBounds.left = coords[0] + (mParent.getRight() - mParent.getLeft()) - mContainerWidth / 2;
			mBounds.right = mBounds.left + mContainerWidth;
		}
	}

	/**
	 * Adds the TextView's viewport-to-content offsets so the box follows scrolled text.
	 */
	private void convertFromViewportToContentCoordinates(Rect r) {
		final int horizontalOffset = mParent.viewportToContentHorizontalOffset();
		r.left += horizontalOffset;
		r.right += horizontalOffset;

		final int verticalOffset = mParent.viewportToContentVerticalOffset();
		r.top += verticalOffset;
		r.bottom += verticalOffset;
	}

	private void printBounds() {
		Log.d(LOG_TAG, "===============================");
		Log.d(LOG_TAG, "mBounds.left = " + mBounds.left);
		Log.d(LOG_TAG, "mBounds.right = " + mBounds.right);
		Log.d(LOG_TAG, "mBounds.top = " + mBounds.top);
		Log.d(LOG_TAG, "mBounds.bottom = " + mBounds.bottom);
		Log.d(LOG_TAG, "===============================");

	}

	/**
	 * Returns a value strictly between min and max: val<=min gives min+1, and val>=max gives
	 * max-1. For example, clamp(30, 50, 1720) returns 51.
	 */
	private int clamp(int val, int min, int max) {
		if (val <= min) {
			return min + 1;
		}

		if (val >= max) {
			return max - 1;
		}

		return val;
	}
}
