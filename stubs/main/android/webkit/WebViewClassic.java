package android.webkit;

import android.content.Context;

/**
 * Stand-in for android.webkit.WebViewClassic, Android 4.2's WebView provider, absent from SDK 35.
 * It wraps a WebView and keeps what the selection popups read: the selection handles and the
 * selected text that the selection code sets, and it converts between content and view
 * coordinates with the WebView's scale and title bar height, as 4.2 did.
 */
public class WebViewClassic {
	/** A WebView with a title bar above its content. */
	public interface TitleBarDelegate {
		int getTitleHeight();
	}

	private final WebView mWebView;
	private final int[] mSelectionHandles = new int[4];
	private String mSelection;

	public WebViewClassic(WebView webView) {
		mWebView = webView;
	}

	public Context getContext() {
		return mWebView.getContext();
	}

	public int getScrollX() {
		return mWebView.getScrollX();
	}

	public int getScrollY() {
		return mWebView.getScrollY();
	}

	public int getWidth() {
		return mWebView.getWidth();
	}

	public int getHeight() {
		return mWebView.getHeight();
	}

	/** The selection: its text and its start and end handles (x, y), in content coordinates. */
	public void setSelection(String text, int startX, int startY, int endX, int endY) {
		mSelection = text;
		mSelectionHandles[0] = startX;
		mSelectionHandles[1] = startY;
		mSelectionHandles[2] = endX;
		mSelectionHandles[3] = endY;
	}

	/** Start x, start y, end x, end y of the selection handles, in content coordinates. */
	public void getSelectionHandles(int[] handles) {
		System.arraycopy(mSelectionHandles, 0, handles, 0, 4);
	}

	public String getSelection() {
		return mSelection;
	}

	/** Ends the selection. */
	public void selectionDone() {
		setSelection(null, 0, 0, 0, 0);
		mWebView.invalidate();
	}

	public int contentToViewX(int x) {
		return Math.round(x * mWebView.getScale());
	}

	public int contentToViewY(int y) {
		return Math.round(y * mWebView.getScale()) + getTitleHeight();
	}

	public int viewToContentX(int x) {
		return Math.round(x / mWebView.getScale());
	}

	public int viewToContentY(int y) {
		return Math.round((y - getTitleHeight()) / mWebView.getScale());
	}

	private int getTitleHeight() {
		return mWebView instanceof TitleBarDelegate ? ((TitleBarDelegate) mWebView).getTitleHeight() : 0;
	}
}
