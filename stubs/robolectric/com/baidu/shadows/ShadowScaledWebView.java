/*
 * Stand-in for the host: a Robolectric shadow of android.webkit.WebView whose provider does the
 * two things the selection popups rely on, which Robolectric's blank provider leaves undone. It
 * takes the frame that layout gives (as the Chromium provider does through PrivateAccess), so a
 * laid-out WebView has a size, and it reports the zoom scale: the display density, the default
 * scale of a page shown at its natural width.
 */
package com.baidu.shadows;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowScaledWebView extends ShadowWebView {

    @RealObject
    private WebView mRealWebView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return mRealWebView.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Implementation
    protected float getScale() {
        return mRealWebView.getResources().getDisplayMetrics().density;
    }
}
