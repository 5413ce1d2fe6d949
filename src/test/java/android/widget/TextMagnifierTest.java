package android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSelectionTest;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The TextView magnifier, called as the TextView's selection handles call it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "hdpi")
public class TextMagnifierTest {
    private Activity mActivity;
    private EditText mText;
    /**
     * The selection bounds come from layout positions rather than fixed character indices, so they
     * follow whatever font metrics the hdpi configuration produces.
     */
    private int mStart;
    private int mEnd;

    @Before
    public void setUp() {
        // setup() drives the activity to resumed, so the content view set below is attached to a
        // window and gets laid out.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mText = new EditText(mActivity);
        mText.setText("The quick brown fox jumps over the lazy dog. Pack my box with five dozen"
                + " liquor jugs. Sphinx of black quartz, judge my vow.");
        FrameLayout frame = new FrameLayout(mActivity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(400, -2, Gravity.TOP | Gravity.LEFT);
        // The 200-pixel top margin leaves room above the first lines for the lens;
        // lensGoesBelowLineWithoutRoomAbove sets it to 0 to take that room away.
        lp.setMargins(40, 200, 0, 0);
        frame.addView(mText, lp);
        mActivity.setContentView(frame);
        // getLayout() is only built by the measure and layout pass that this idle runs, and
        // offsetAt needs it.
        ShadowLooper.idleMainLooper();
        mStart = offsetAt(0, 150);
        mEnd = offsetAt(1, 200);
        mText.setSelection(mStart, mEnd);
    }

    /**
     * x is in the layout's own coordinates, without padding; the result is the offset nearest that
     * position on the given line.
     */
    private int offsetAt(int line, int x) {
        return mText.getLayout().getOffsetForHorizontal(line, x);
    }

    /**
     * The popup's root view carries the window params, and their x and y are the top-left corner
     * of the lens window.
     */
    private static WindowManager.LayoutParams at(MagnifierController m) {
        return (WindowManager.LayoutParams) m.mPopupWindow.getContentView().getRootView().getLayoutParams();
    }

    /** Window x of the offset, and window y of its line's top (or bottom). */
    private int[] point(int offset, boolean bottom) {
        int[] loc = new int[2];
        mText.getLocationInWindow(loc);
        Layout l = mText.getLayout();
        int line = l.getLineForOffset(offset);
        // Adds the view's window location, its total padding and the layout position of the
        // offset, so the result is in the same window coordinates as the popup params read by
        // at().
        return new int[] {loc[0] + mText.getTotalPaddingLeft() + (int) l.getPrimaryHorizontal(offset),
                loc[1] + mText.getTotalPaddingTop() + (bottom ? l.getLineBottom(line) : l.getLineTop(line))};
    }

    /**
     * Checks that the lens is centred horizontally on the offset to within one pixel, and that its
     * bottom edge sits exactly gap pixels above the top of the offset's line.
     */
    private void assertLensAbove(MagnifierController m, int offset, int gap) {
        int[] p = point(offset, false);
        assertTrue(m.isShowing());
        assertEquals(p[0], at(m).x + m.mContainerWidth / 2, 1);
        assertEquals(p[1] - gap, at(m).y + m.mContainerHeight);
    }

    @Test
    public void showPlacesLensAboveLineAtOffsetAndBroadcasts() {
        MagnifierController m = new MagnifierController(mText);
        m.show(MagnifierController.START);
        // START expects a 40-pixel gap above the line, while END and CENTER expect none; CENTER is
        // checked against the start offset's position.
        assertLensAbove(m, mStart, 40);
        m.show(MagnifierController.END);
        assertLensAbove(m, mEnd, 0);
        m.show(MagnifierController.CENTER);
        assertLensAbove(m, mStart, 0);
        // Only the last broadcast from the application is checked, so any earlier ones sent by the
        // show calls do not matter.
        List<Intent> sent = shadowOf(mActivity.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.baidu.network.action.FeatureData", last.getAction());
        assertEquals("mag_text", last.getStringExtra("com.baidu.network.extra.id"));
    }

    @Test
    public void updateFollowsSelectionThenHides() {
        MagnifierController m = new MagnifierController(mText);
        // update on a controller that was never shown must also show the lens, because
        // assertLensAbove requires isShowing.
        m.update(MagnifierController.END);
        assertLensAbove(m, mEnd, 0);
        mText.setSelection(mStart, offsetAt(2, 250));
        m.update(MagnifierController.END);
        assertLensAbove(m, offsetAt(2, 250), 0);
        // The lens must still show after 299 ms of main-looper time and be gone after 300 ms,
        // which pins the hide delay to exactly 300 ms.
        m.hideDelayed();
        ShadowLooper.idleMainLooper(299, TimeUnit.MILLISECONDS);
        assertTrue(m.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertFalse(m.isShowing());
        m.show(MagnifierController.END);
        // dismiss hides the lens at once, without any looper idling.
        m.dismiss();
        assertFalse(m.isShowing());
    }

    @Test
    public void lensGoesBelowLineWithoutRoomAbove() {
        ((FrameLayout.LayoutParams) mText.getLayoutParams()).topMargin = 0;
        mText.requestLayout();
        ShadowLooper.idleMainLooper();
        MagnifierController m = new MagnifierController(mText);
        m.show(MagnifierController.START);
        assertTrue(at(m).y >= point(mStart, true)[1]);
    }

    @Test
    public void lensShowsTextViewPixelsAtOffset() {
        // Transparent text keeps glyphs out of the lens, so it shows only the background pattern.
        mText.setTextColor(Color.TRANSPARENT);
        mText.setBackground(new ColorDrawable());
        ShadowLooper.idleMainLooper();
        Layout l = mText.getLayout();
        int line = l.getLineForOffset(mEnd);
        // The pattern is centred on the end offset's x and on the vertical middle of its line, in
        // view coordinates.
        mText.setBackground(WebSelectionTest.pattern(mText.getTotalPaddingLeft() + (int) l.getPrimaryHorizontal(mEnd),
                mText.getTotalPaddingTop() + (l.getLineTop(line) + l.getLineBottom(line)) / 2));
        MagnifierController m = new MagnifierController(mText);
        m.show(MagnifierController.END);
        // The container's own drawing must show the pattern zoomed at (75, 75).
        WebSelectionTest.assertZoomedAt(WebSelectionTest.draw(m.mContainer), 75, 75);
    }

    @Test
    public void magnifierView2DrawsZoomedPixelsAbovePoint() {
        // The target is measured and laid out by hand at 480 by 500, with no window; the lens is
        // laid out the same size, so both share coordinates.
        View target = new View(mActivity);
        target.setBackground(WebSelectionTest.pattern(200, 300));
        target.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        target.layout(0, 0, 480, 500);
        MagnifierView2 lens = new MagnifierView2(mActivity, target);
        lens.updateMagnifierPosition(200, 300);
        lens.layout(0, 0, 480, 500);
        Bitmap b = Bitmap.createBitmap(480, 500, Bitmap.Config.ARGB_8888);
        lens.draw(new Canvas(b));
        // The zoomed pattern is expected 75 pixels above the point given to
        // updateMagnifierPosition, at (200, 225).
        WebSelectionTest.assertZoomedAt(b, 200, 300 - 75);
    }
}
