/*
 * Robolectric tests, rendered with native graphics at hdpi, that drive the selection action bar
 * and the magnifier lenses against a real WebView in an activity. setUp lays out the WebView,
 * records its window offset in mLoc and gives a WebViewClassic a fixed selection. Each test then
 * reads a popup's window layout parameters through at() or renders a view with draw() and checks
 * its pixels. pattern() marks a target point with colour edges 8 px from it. assertZoomedAt() then
 * requires a lens that zooms 1.5 times around that point to show those edges 12 px from its
 * centre.
 */
package android.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The web selection's action bar and magnifiers, called as WebView's selection code calls them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "hdpi")
public class WebSelectionTest {
    private Activity mActivity;
    private WebView mWebView;
    private WebViewClassic mClassic;
    /**
     * Window position of the WebView; mLoc[1] is added to view y values wherever a test expects
     * window coordinates.
     */
    private final int[] mLoc = new int[2];

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mWebView = new WebView(mActivity);
        mActivity.setContentView(mWebView);
        // Runs pending layout so the window location read next is the laid-out position.
        ShadowLooper.idleMainLooper();
        mWebView.getLocationInWindow(mLoc);
        mClassic = new WebViewClassic(mWebView);
        // scale 1.5: the handles are at (150, 300) and (300, 330) in the view
        mClassic.setSelection("hello", 100, 200, 200, 220);
    }

    static WindowManager.LayoutParams at(PopupWindow p) {
        // A popup's window parameters sit on the root of its content view, so their x and y are
        // the window position the popup was given.
        return (WindowManager.LayoutParams) p.getContentView().getRootView().getLayoutParams();
    }

    /** Quadrants: red where x < px - 8, green where y < py - 8, blue everywhere. */
    public static ColorDrawable pattern(final int px, final int py) {
        return new ColorDrawable() {
            @Override
            public void draw(Canvas c) {
                Paint p = new Paint();
                c.drawColor(Color.BLUE);
                p.setColor(Color.MAGENTA);
                // The 5000 extents reach past every edge of the views drawn here, so each band
                // runs to the edge.
                c.drawRect(0, 0, px - 8, 5000, p);
                p.setColor(Color.CYAN);
                c.drawRect(px - 8, 0, 5000, py - 8, p);
                p.setColor(Color.WHITE);
                c.drawRect(0, 0, px - 8, py - 8, p);
            }
        };
    }

    /** At (cx, cy) the lens shows the pattern's point zoomed 1.5 times: its edges 12 px away. */
    public static void assertZoomedAt(Bitmap lens, int cx, int cy) {
        // At 9 px from the centre the pixel maps to under 8 px from the point, still the inner
        // colour; at 15 px it maps to 10 px, past the edge.
        assertTrue(Color.red(lens.getPixel(cx - 9, cy)) < 64);
        assertTrue(Color.red(lens.getPixel(cx - 15, cy)) > 192);
        assertTrue(Color.green(lens.getPixel(cx, cy - 9)) < 64);
        assertTrue(Color.green(lens.getPixel(cx, cy - 15)) > 192);
    }

    public static Bitmap draw(View v) {
        // MeasureSpec 0 is UNSPECIFIED, so the view takes its preferred size, and that size then
        // sets the bitmap.
        v.measure(0, 0);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void barShowsAboveSelectionOrBelowWhenNoRoom() {
        PopupWindowView bar = new PopupWindowView(mWebView, mClassic);
        bar.show(0, 0);
        ViewGroup v = (ViewGroup) bar.mPopupWindow.getContentView();
        assertTrue(bar.isShowing());
        // The bar is centred on the midpoint of the two handles' x, (150 + 300) / 2 = 225, within
        // 1 px.
        assertEquals(225, at(bar.mPopupWindow).x + v.getMeasuredWidth() / 2, 1);
        // Its bottom edge sits 40 px above the start handle's y of 300, shifted into window
        // coordinates.
        assertEquals(mLoc[1] + 300 - 40, at(bar.mPopupWindow).y + v.getMeasuredHeight());
        int[] labels = {com.android.internal.R.string.websearch, com.android.internal.R.string.web_baike,
                com.android.internal.R.string.web_translator};
        for (int i = 0; i < 3; i++) {
            assertEquals(mActivity.getString(labels[i]), ((TextView) v.getChildAt(i)).getText().toString());
        }
        // at the top of the page: below the end handle
        mClassic.setSelection("hello", 100, 10, 200, 20);
        bar.show(0, 0);
        // The end handle's y becomes 20 × 1.5 = 30; with the start handle at 15 there is no room
        // above, so the bar's top goes 40 px below the end handle.
        assertEquals(mLoc[1] + 30 + 40, at(bar.mPopupWindow).y);
    }

    @Test
    public void barStaysOnScreenWithArrowAtSelection() {
        mClassic.setSelection("hello", 250, 200, 310, 220); // midpoint 420 in the view
        PopupWindowView bar = new PopupWindowView(mWebView, mClassic);
        bar.show(0, 0);
        int x = at(bar.mPopupWindow).x;
        Bitmap b = draw(bar.mPopupWindow.getContentView());
        // With its centre at 420 the bar would cross the 480 px screen edge, so it is moved left
        // to fit.
        assertTrue(x + b.getWidth() <= 480);
        // The arrow, drawn white 10 px above the bar's bottom, stays at the selection midpoint
        // while the bar shifts; 20 px to its left is not arrow.
        assertEquals(Color.WHITE, b.getPixel(420 - x, b.getHeight() - 10));
        assertTrue(Color.WHITE != b.getPixel(420 - x - 20, b.getHeight() - 10));
    }

    @Test
    public void buttonsSearchSelectedTextThenEndSelectionAndHideBar() {
        PopupWindowView bar = new PopupWindowView(mWebView, mClassic);
        // Index 0 is web search, which is checked by action and query instead of a URI, hence
        // null.
        String[] uris = {null, "https://baike.baidu.com/item/hello", "https://fanyi.baidu.com/#auto/zh/hello"};
        for (int i = 0; i < 3; i++) {
            mClassic.setSelection("hello", 100, 200, 200, 220);
            bar.show(0, 0);
            ((ViewGroup) bar.mPopupWindow.getContentView()).getChildAt(i).performClick();
            Intent intent = shadowOf(mActivity.getApplication()).getNextStartedActivity();
            if (i == 0) {
                assertEquals(Intent.ACTION_WEB_SEARCH, intent.getAction());
                assertEquals("hello", intent.getStringExtra(SearchManager.QUERY));
            } else {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals(uris[i], intent.getDataString());
            }
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            // The source bounds are an empty rect at the start handle, (150, 300) in the view,
            // with mLoc[1] added to its y.
            assertEquals(new Rect(150, mLoc[1] + 300, 150, mLoc[1] + 300), intent.getSourceBounds());
            // Clicking ends the selection at once, but the bar stays up until a delay runs out;
            // the 300 ms idle covers that delay.
            assertNull(mClassic.getSelection());
            assertTrue(bar.isShowing());
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            assertFalse(bar.isShowing());
        }
    }

    @Test
    public void barHidesWhenSelectionOutOfViewOrAsked() {
        PopupWindowView bar = new PopupWindowView(mWebView, mClassic);
        bar.show(0, 0);
        // Scaled by 1.5 this selection lies at y 750 to 780, out of the WebView's bounds, so the
        // next show hides the bar instead of moving it.
        mClassic.setSelection("hello", 100, 500, 200, 520);
        bar.show(0, 0);
        assertFalse(bar.isShowing());
        mClassic.setSelection("hello", 100, 200, 200, 220);
        bar.show(0, 0);
        bar.hide();
        assertFalse(bar.isShowing());
        bar.show(0, 0);
        bar.hideDelayed();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The second hideDelayed restarts the timer: 400 ms after the first call the bar still
        // shows, and it hides 300 ms after the second call.
        bar.hideDelayed();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(bar.isShowing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(bar.isShowing());
    }

    @Test
    public void lensFollowsDraggedHandleOverWebView() {
        // The target point (200, 350) is where the second show puts the handle.
        mWebView.setBackground(pattern(200, 350));
        MagnifierSelectionPopupWindowView m = new MagnifierSelectionPopupWindowView(mWebView, mClassic);
        m.show(true, 150, 300, 220, 200);
        m.show(true, 200, 350, 220, 200);
        WindowManager.LayoutParams lp = at(m.mPopupWindow);
        // The lens popup covers the whole WebView: it starts at the WebView's top and matches its
        // width and height.
        assertEquals(mLoc[1], lp.y);
        assertEquals(mWebView.getWidth(), lp.width);
        assertEquals(mWebView.getHeight(), lp.height);
        View lens = ((ViewGroup) m.mPopupWindow.getContentView()).getChildAt(0);
        // Translation puts the lens's centre column, 75 px in, on x 200, and its top 150 px above
        // y 350.
        assertEquals(200 - 75, lens.getTranslationX(), 0);
        assertEquals(350 - 150, lens.getTranslationY(), 0);
        m.updateView();
        // updateView refreshes the zoomed content before drawing; the target point must appear at
        // the lens centre.
        assertZoomedAt(draw(lens), 75, 75);
        m.hide();
        assertFalse(m.isShowing());
    }

    @Test
    public void rectLensSitsAboveDraggedHandle() {
        MagnifierSelectionPopupWindowView_Rect m = new MagnifierSelectionPopupWindowView_Rect(mWebView, mClassic);
        // End x is 160 and then 200, so the end handle's scaled x is 240 and then 300.
        for (int end = 160; end <= 200; end += 40) {
            mClassic.setSelection("hello", 100, 200, end, 220);
            m.show(false, 320, 330, 220, 200);
            WindowManager.LayoutParams lp = at(m.mPopupWindow);
            // The rect lens is centred on the end handle's scaled x, not on the x given to show.
            assertEquals(end * 3 / 2, lp.x + m.mContainerWidth / 2);
            // Its bottom sits 40 px above y 330, the end handle's scaled y, in window coordinates.
            assertEquals(mLoc[1] + 330 - 40, lp.y + m.mContainerHeight);
        }
        m.hide();
        assertFalse(m.isShowing());
    }

    @Test
    public void rectLensDrawsZoomedPixelsAroundPoint() {
        // at x 100 the cut starts left of the view
        for (int x = 200; x >= 100; x -= 100) {
            mWebView.setBackground(pattern(x, 150));
            MagnifierView_Rect rect = new MagnifierView_Rect(mActivity, mWebView);
            // the cut ends at the handle, 40 px tall: its middle is 19 px above
            rect.updateMagnifierPosition(x, new int[] {0, 169, 0, 0, 20}, true);
            // The point lands at (120, 45) in the rect view for both x values, so the case whose
            // cut starts left of the view keeps the same placement.
            assertZoomedAt(draw(rect), 120, 45);
        }
    }

    @Test
    public void lensKeepsPointCentredAtTargetCorner() {
        // With the target at (12, 12) the pattern's edges sit 4 px from the corner, and part of
        // the zoomed area lies outside the WebView.
        mWebView.setBackground(pattern(12, 12));
        MagnifierView lens = new MagnifierView(mActivity, mWebView);
        lens.updateMagnifierPosition(12, 12);
        // The point still shows at the lens centre rather than moving toward the corner.
        assertZoomedAt(draw(lens), 75, 75);
    }
}
