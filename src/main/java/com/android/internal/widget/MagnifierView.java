package com.android.internal.widget;

import android.content.Context;
import android.text.Layout;
import android.widget.TextView;

/**
 * The TextView twin of android.webkit.MagnifierView: it magnifies the TextView's pixels around a
 * text offset, which the TextView's Layout turns into a point in view coordinates.
 */
public class MagnifierView extends android.webkit.MagnifierView {
	private final TextView mTextView;

	public MagnifierView(Context context, TextView textView) {
		super(context, textView);
		mTextView = textView;
	}

	public void updateMagnifierPosition(int textOffset) {
		Layout layout = mTextView.getLayout();
		if (layout == null) {
			return;
		}
		int line = layout.getLineForOffset(textOffset);
		int x = (int) layout.getPrimaryHorizontal(textOffset) + mTextView.getTotalPaddingLeft()
				- mTextView.getScrollX();
		int y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2 + mTextView.getTotalPaddingTop()
				- mTextView.getScrollY();
		updateMagnifierPosition(x, y);
	}
}
