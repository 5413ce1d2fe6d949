package android.webkit;

import android.view.Gravity;
import android.view.ViewGroup;

import com.android.internal.widget.PopupLayout;

/**
 * The container's background, dividers, padding and arrow are all removed, so the popup shows only
 * the magnifier drawable.
 */
class MagnifierSelectionPopupWindowView extends PopupWindowView {
	private MagnifierView mMagnifierView;
	int mPadding = 0;
	float mDensity = 1.0f;

	public MagnifierSelectionPopupWindowView(WebView parent,
			WebViewClassic webView) {
		super(parent, webView);

		mContainer.setBackgroundDrawable(null);
		((PopupLayout) mContainer).setDividerDrawable(null);
		((PopupLayout) mContainer).setDividerPadding(0);
		((PopupLayout) mContainer).setPadding(0, 0, 0, 0);
		((PopupLayout) mContainer).setShowArrow(false);

		mDensity = mWebView.getContext().getResources().getDisplayMetrics().density;
	}

	@Override
	protected void addSubView() {
		mMagnifierView = new MagnifierView(mWebView.getContext(), mTarget);
		ViewGroup.LayoutParams wrapContent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mMagnifierView.setLayoutParams(wrapContent);
		mContainer.addView(mMagnifierView);
	}

	/**
	 * Show the bubble
	 * @param hitStartHandle true if the PopupWindow is for the start handle
	 * @param x the x coordinate of the anchor on the target view in view
	 *            coordinate system
	 * @param y the y coordinate of the anchor on the target view in view
	 *            coordinate system
	 * @param start_bottom the y coordinate of the bottom of the start handle in
	 *            content coordinate.
	 * @param start_top the y coordinate of the top of the start handle in
	 *            content coordinate.
	 */
	public void show(boolean hitStartHandle, int x, int y, int start_bottom,
			int start_top) {
		mTarget.getLocationInWindow(mLocation);
		// The popup is shown and sized to the whole WebView only once. Later calls only move the
		// magnifier inside it.
		if (!mPopupWindow.isShowing()) {
			mPopupWindow.showAtLocation(mTarget, Gravity.NO_GRAVITY,
					mLocation[0], mLocation[1]);
			mPopupWindow.update(mWebView.getWidth(), mWebView.getHeight());
		}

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

		// Centres the magnifier on x and places it above y. For example, x=200, width 120 and
		// y=300, height 100 give left 140 and top 200. mPadding is 0, so the gap term adds
		// nothing.
		mBounds.left = x - mMagnifierView.getMyWidth() / 2;
		mBounds.top = y - mMagnifierView.getMyHeight() - (int) (mPadding * mDensity);
		mMagnifierView.setTranslationX(mBounds.left);
		mMagnifierView.setTranslationY(mBounds.top);

		// The sampled area is centred on the same (x, y) that the magnifier is placed above.
		mMagnifierView.updateMagnifierPosition(x, y);
	}

	public void updateView() {
		mMagnifierView.invalidate();
	}
}
