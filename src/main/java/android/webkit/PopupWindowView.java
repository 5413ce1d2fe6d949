/*
 * Shows a floating bar over a WebView text selection and sends the selected text to SearchHelper.
 * show reads the selection handles from WebViewClassic and turns them into view coordinates.
 * updateLocation then measures the bar, skips showing it when the selection is out of view, and
 * places it above the start handle or below the end handle. It clamps the bar to the screen width
 * and gives PopupLayout an offset before showing the window. Hiding is immediate or runs 300 ms
 * later through a Runnable posted on the target view. Each hide path cancels any delayed hide
 * still pending.
 */
package android.webkit;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.internal.R;
import com.android.internal.util.SearchHelper;
import com.android.internal.widget.PopupLayout;

/**
 * Floating bar of three actions above the selection. Each click launches SearchHelper with a web
 * search, Baike or translator type and then ends the selection.
 */
class PopupWindowView implements View.OnClickListener {


    /**
     * The same layout is inflated once for each of the three buttons.
     */
    private static final int POPUP_TEXT_LAYOUT =
            com.android.internal.R.layout.yi_text_edit_action_popup_text;

    protected PopupWindow mPopupWindow;

    /**
     * The container's measured size, refreshed each time updateLocation runs and used for centring
     * and clamping.
     */
    protected int mContainerWidth;

    protected int mContainerHeight;

    private TextView mSearchTextView;

    private TextView mBaikeTextView;

    private TextView mTranslatorTextView;

    protected ViewGroup mContainer;

    protected WebViewClassic mWebView;

    /**
     * Filled by recordScreenSize; widthPixels limits the bar's left edge.
     */
    protected DisplayMetrics mDisplayMetrics = new DisplayMetrics();

    protected WebView mTarget;

    /**
     * Only left and top are set: the bar's top-left corner in window coordinates.
     */
    protected Rect mBounds = new Rect();

    protected int[] mLocation = new int[2];

    /**
     * Delay in milliseconds used by hideDelayed.
     */
    private final int DELAY = 300;

    public PopupWindowView(WebView parent, WebViewClassic webView) {
        mTarget = parent;
        mWebView = webView;
        // The bar sits in a sub-panel window layer and accepts touches outside itself. With
        // clipping off, the window may be placed partly beyond the screen edge.
        mPopupWindow = new PopupWindow(mWebView.getContext(), null,  android.R.attr.textSelectHandleWindowStyle);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
        mPopupWindow.setSplitTouchEnabled(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setClippingEnabled(false);
        // setupView must come first because it creates mContainer, which the next lines size and
        // install.
        setupView();
        ViewGroup.LayoutParams wrapContent = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mContainer.setLayoutParams(wrapContent);
        mPopupWindow.setContentView(mContainer);
    }

    public boolean isShowing() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    /**
     * Dismisses the bar only if it is showing, then drops any further queued copies of itself.
     */
    private final Runnable mHider = new Runnable() {
        public void run() {
            if (isShowing()) {
                mPopupWindow.dismiss();
            }
            mTarget.removeCallbacks(mHider);
        }
    };

    /**
     * Removing before posting makes repeated calls restart the 300 ms wait instead of queueing
     * several hides.
     */
    public void hideDelayed() {
        mTarget.removeCallbacks(mHider);
        mTarget.postDelayed(mHider, DELAY);
    }

    /**
     * Also cancels a pending delayed hide, so it cannot close a bar shown again later.
     */
    public void hide() {
        if (isShowing()) {
            mPopupWindow.dismiss();
        }
        mTarget.removeCallbacks(mHider);
    }

    /**
     * Any visible bar is closed first, so the updateLocation paths that return early leave nothing
     * on screen.
     */
    public void show(int x, int y) {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss(); //立即关掉
        }
        // Filled as start x, start y, end x and end y in content coordinates, then converted to
        // view coordinates.
        int[] handles = new int[4];
        mWebView.getSelectionHandles(handles);
        int start_x = mWebView.contentToViewX(handles[0]);
        int start_y = mWebView.contentToViewY(handles[1]);
        int end_x = mWebView.contentToViewX(handles[2]);
        int end_y = mWebView.contentToViewY(handles[3]);

        // x is the handles' horizontal midpoint with scroll removed. For example, start 100 and
        // end 300 with scrollX 0 give 200.
        x = (start_x + end_x) / 2 - mWebView.getScrollX();
        y = start_y - mWebView.getScrollY();
        updateLocation(x, y, end_x - mWebView.getScrollX(), end_y - mWebView.getScrollY());
    }

    /**
     * Builds a horizontal PopupLayout whose dividers appear only between children, then adds the
     * buttons. It always returns true.
     */
    private boolean setupView() {
        final PopupLayout popupLayout = new PopupLayout(mWebView.getContext());
        popupLayout.setOrientation(LinearLayout.HORIZONTAL);
        popupLayout.setDividerDrawable(mWebView.getContext().getResources().getDrawable(
                R.drawable.yi_list_divider_baidu_light));
        popupLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        popupLayout.setDividerPadding((int)mWebView.getContext().getResources().
                getDimension(R.dimen.yi_floating_bar_divider_padding));
        mContainer = popupLayout;
        mContainer.setBackgroundResource(
                com.android.internal.R.drawable.yi_text_edit_paste_window);
        addSubView();
        return true;
    }

    /**
     * The three buttons share one LayoutParams, and this view is the click listener for each.
     * Their order in the container sets their order on screen.
     */
    protected void addSubView() {
        final LayoutInflater inflater = (LayoutInflater) mWebView.getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup.LayoutParams wrapContent = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mSearchTextView = (TextView) inflater.inflate(POPUP_TEXT_LAYOUT, null);
        mSearchTextView.setLayoutParams(wrapContent);
        mSearchTextView.setText(R.string.websearch);
        mContainer.addView(mSearchTextView);
        mSearchTextView.setOnClickListener(this);
        mSearchTextView.setVisibility(View.VISIBLE);
        mSearchTextView.getBackground().setLevel(0);

        mBaikeTextView = (TextView) inflater.inflate(POPUP_TEXT_LAYOUT, null);
        mBaikeTextView.setLayoutParams(wrapContent);
        mBaikeTextView.setText(R.string.web_baike);
        mContainer.addView(mBaikeTextView);
        mBaikeTextView.setOnClickListener(this);
        mBaikeTextView.setVisibility(View.VISIBLE);
        mBaikeTextView.getBackground().setLevel(0);

        mTranslatorTextView = (TextView) inflater.inflate(POPUP_TEXT_LAYOUT, null);
        mTranslatorTextView.setLayoutParams(wrapContent);
        mTranslatorTextView.setText(R.string.web_translator);
        mContainer.addView(mTranslatorTextView);
        mTranslatorTextView.setOnClickListener(this);
        mTranslatorTextView.setVisibility(View.VISIBLE);
        mTranslatorTextView.getBackground().setLevel(0);
    }

    /**
     * Views are matched by identity. Any click still schedules a hide and ends the selection, even
     * if it matches none of the three buttons.
     */
    public void onClick(View v) {
        if (v == mSearchTextView) {
            startSemiView(SearchHelper.TYPE_WEB_SEARCH);
        } else if (v == mBaikeTextView) {
            startSemiView(SearchHelper.TYPE_BAIKE);
        } else if (v == mTranslatorTextView) {
            startSemiView(SearchHelper.TYPE_TRANSLATOR);
        }
        hideDelayed(); //默认延迟关掉这个PopupWindow
        mWebView.selectionDone(); // 结束选择
    }

    /**
     * Converts the start handle to window coordinates: content to view, plus the target's offset
     * in the window, minus scroll. A view x of 120, window x 0 and scrollX 20 give 100.
     */
    private void startSemiView(int type) {
        int[] handles = new int[4];
        mWebView.getSelectionHandles(handles);
        int startPointerX = mWebView.contentToViewX(handles[0]);
        int startPointerY = mWebView.contentToViewY(handles[1]);
        final int[] locationInWindow = new int[2];
        mTarget.getLocationInWindow(locationInWindow);
        startPointerX += locationInWindow[0] - mWebView.getScrollX();
        startPointerY += locationInWindow[1] - mWebView.getScrollY();
        SearchHelper.startSearch(mWebView.getContext(), mWebView.getSelection(), startPointerX,
                startPointerY, type);
    }

    protected void recordScreenSize() {
        ((WindowManager)mWebView.getContext().getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay().getMetrics(mDisplayMetrics);
    }

    /**
     * x and y are the selection's centre and top, and endx and endy the end handle, all in view
     * coordinates with scroll removed.
     */
    protected void updateLocation(int x, int y, int endx, int endy) {
        recordScreenSize();

        Rect localR = new Rect();
        mTarget.getLocalVisibleRect(localR);

        int widthMeasureSpec = ViewGroup.LayoutParams.WRAP_CONTENT; //spec;
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = ViewGroup.LayoutParams.WRAP_CONTENT; //spec;
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                heightMeasureSpec, View.MeasureSpec.UNSPECIFIED);
        // The container is measured here so its width and height are known before the bar is
        // positioned.
        mContainer.measure(widthMeasureSpec, heightMeasureSpec);
        mContainerWidth = mContainer.getMeasuredWidth();
        mContainerHeight = mContainer.getMeasuredHeight();
        mTarget.getLocationInWindow(mLocation);

        // Centres the bar on x and puts its bottom edge 40 px above y. With x 200, window x 0 and
        // width 300, left is 50.
        mBounds.left = x + mLocation[0] - mContainerWidth / 2;
        mBounds.top = y + mLocation[1] - mContainerHeight - 40;
        int containerHeight = mContainerHeight;
        //ActionBar高度
        TypedValue actionbar = new TypedValue();
        // Falls back to 72 when the theme does not resolve actionBarSize; a resolved value is in
        // pixels.
        int actionbarheight = 72;
        if (mWebView.getContext().getTheme().resolveAttribute(
                android.R.attr.actionBarSize, actionbar, true)) {
            actionbarheight = (int) actionbar.getDimension(mDisplayMetrics);
        }
        //
        int titleHeight = 0;
        if (mTarget instanceof WebViewClassic.TitleBarDelegate) {
            titleHeight = ((WebViewClassic.TitleBarDelegate)mTarget).getTitleHeight();
        }
        // The action bar height counts only when the target is a title bar delegate reporting a
        // non-zero title height.
        int innerOffset = (titleHeight == 0) ? 0 : actionbarheight;
        // 选区不可见时不显示
        if (endy + mWebView.getScrollY() <= localR.top + innerOffset
                || y + mWebView.getScrollY() >= localR.bottom) {
            return;
        }
        // Because x is the midpoint, 2 * x - endx + scrollX works out to the start handle's x, up
        // to integer rounding. The bar is skipped when the end handle is left of the visible area
        // or the start handle is right of it.
        if (endx + mWebView.getScrollX() <= localR.left ||
                2 * x - endx + mWebView.getScrollX() >= localR.right) {
            return;
        }

        // If the bar would come within 20 px of the visible top, it flips below the end handle
        // instead, and 0 rather than the height is passed to setXY.
        if (mBounds.top + mWebView.getScrollY() - mLocation[1] + 20 <=
                localR.top + innerOffset) {
            containerHeight = 0;
            mBounds.top = endy + mLocation[1] + 40;
        }
        int shift, tmp;
        tmp = shift = 0;
        // dw is the largest left edge that keeps the bar on screen, or 0 when the bar is wider
        // than the screen.
        int dw = mDisplayMetrics.widthPixels - mContainerWidth;
        dw = dw > 0 ? dw : 0;
        // For example, left −30 with dw 780 clamps to 1, giving a shift of 31.
        tmp = clamp(mBounds.left, 0, dw);
        if (mBounds.left != tmp) {
            shift = tmp - mBounds.left;
            mBounds.left = tmp;
        }
        int width = ((PopupLayout) mContainer).getDrawableWidth();
        // The offset is the bar's centre minus the horizontal shift, kept one drawable width from
        // each end. A width of 300 and a shift of 31 give 119.
        shift = mContainerWidth / 2 - shift;
        tmp = clamp(shift, width, mContainerWidth - width);
        if (shift != tmp) {
            shift = tmp;
        }
        ((PopupLayout) mContainer).setXY(shift, containerHeight);
        // NO_GRAVITY places the popup by its top-left corner at the given offsets.
        mPopupWindow.showAtLocation(mTarget, Gravity.NO_GRAVITY, mBounds.left, mBounds.top);
    }

    /**
     * Both bounds are exclusive: a value at or below min becomes min + 1, and a value at or above
     * max becomes max − 1.
     */
    protected int clamp(int val, int min, int max) {
        if (val <= min) return (min + 1);
        if (val >= max) return (max -1);
        return val;
    }
}
