package android.webkit;

import android.util.Log;
import android.view.Gravity;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;

import com.android.internal.widget.PopupLayout;

class MagnifierSelectionPopupWindowView_Rect extends PopupWindowView {
	private MagnifierView_Rect mMagnifierView;

	public MagnifierSelectionPopupWindowView_Rect(WebView parent,
			WebViewClassic webView) {
		super(parent, webView);
	}

	@Override
	protected void addSubView() {
		mMagnifierView = new MagnifierView_Rect(mWebView.getContext(), mTarget);
		mContainer.addView(mMagnifierView);
	}

	/**
	 * Show the bubble
	 * 
	 * @param hitStartHandle
	 *            true if the PopupWindow is for the start handle
	 * @param x
	 *            the x coordinate of the anchor on the target view in view
	 *            coordinate system
	 * @param y
	 *            the y coordinate of the anchor on the target view in view
	 *            coordinate system
	 * @param start_bottom
	 *            the y coordinate of the bottom of the start handle in content
	 *            coordinate.
	 * @param start_top
	 *            the y coordinate of the top of the start handle in content
	 *            coordinate.
	 */
	public void show(boolean hitStartHandle, int x, int y, int start_bottom,
			int start_top) {
		int handles[] = new int[4];

		mWebView.getSelectionHandles(handles);

		int start_x = mWebView.contentToViewX(handles[0]);
		int start_y = mWebView.contentToViewY(handles[1]);
		int end_x = mWebView.contentToViewX(handles[2]);
		int end_y = mWebView.contentToViewY(handles[3]);

		int tx = mWebView.viewToContentX(x + mWebView.getScrollX());
		int ty = mWebView.viewToContentY(y + mWebView.getScrollY());

		int top = hitStartHandle ? start_y : end_y;
		int left = hitStartHandle ? start_x : end_x;

		int[] handlesInScreenCordinate = new int[5];

		handlesInScreenCordinate[0] = start_x - mWebView.getScrollX();
		handlesInScreenCordinate[1] = start_y - mWebView.getScrollY();
		handlesInScreenCordinate[2] = end_x - mWebView.getScrollX();
		handlesInScreenCordinate[3] = end_y - mWebView.getScrollY();
		handlesInScreenCordinate[4] = mWebView.contentToViewY(start_bottom) - mWebView.contentToViewY(start_top);

		// Passes the handle positions relative to the visible area and which handle is being
		// dragged.
		mMagnifierView.updateMagnifierPosition(x, handlesInScreenCordinate, hitStartHandle);
		recordScreenSize();
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(
				LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(
				LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);

		mContainer.measure(widthMeasureSpec, heightMeasureSpec);
		mContainerWidth = mContainer.getMeasuredWidth();
		mContainerHeight = mContainer.getMeasuredHeight();
		Log.e("", "updateMagnifierPosition2 mContainerWidth=" + mContainerWidth
				+ ", mContainerHeight=" + mContainerHeight);

		// Window offset of the target, used below to turn view coordinates into window
		// coordinates.
		mTarget.getLocationInWindow(mLocation);
		float density = mWebView.getContext().getResources().getDisplayMetrics().density;
		// gap between the handle and the popup, in dp
		float defaultPadding = 26.666666f;

		// Centres the popup over the handle in window coordinates: handle x minus scroll, plus
		// window offset, minus half the container width.
		mBounds.left = left - mWebView.getScrollX() + mLocation[0] - mContainerWidth / 2;
		// The gap is scaled from dp. At density 1.5, 26.666666 dp becomes 40 px above the handle.
		mBounds.top = (top - mWebView.getScrollY() + mLocation[1]) - mContainerHeight
				- (int) (defaultPadding * density);

		int shift = 0;
		// If the container is wider than the screen, max is floored at 0 so the clamp range stays
		// valid.
		int max = mDisplayMetrics.widthPixels - mContainerWidth;
		int tmp = clamp(mBounds.left, 0, max > 0 ? max : 0);
		if (mBounds.left != tmp) {
			// shift records how far the popup was pushed to stay on screen. For example, a left of
			// -30 becomes 0 with shift 30.
			shift = tmp - mBounds.left;
			mBounds.left = tmp;
		}

		int width = ((PopupLayout) mContainer).getDrawableWidth();
		// The arrow moves back by that shift so it stays over the handle. With width 200 and shift
		// 30 it sits at 70. It is kept at least one arrow drawable width from either edge.
		shift = mContainerWidth / 2 - shift;
		tmp = clamp(shift, width, mContainerWidth - width);
		if (shift != tmp) {
			shift = tmp;
		}
		((PopupLayout) mContainer).setXY(shift, mContainerHeight);
		mPopupWindow.update(mBounds.left, mBounds.top, mContainerWidth,
				mContainerHeight);

		mPopupWindow.showAtLocation(mTarget, Gravity.NO_GRAVITY, mBounds.left, mBounds.top);
	}
}
