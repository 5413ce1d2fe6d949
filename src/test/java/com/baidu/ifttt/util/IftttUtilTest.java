/*
 * Checks three helpers: JsonUtil turning an Intent into JSON and back, DateUtil's fixed-width
 * timestamp format and its next-time calculation from a cron string, and ActivityUtil resolving an
 * intent to an activity's label and icon.
 */
package com.baidu.ifttt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IftttUtilTest {

    @Test
    public void intentJsonRoundTrip() {
        Intent i = new Intent("t.ACT");
        i.addCategory("t.CAT1");
        i.addCategory("t.CAT2");
        i.setDataAndType(Uri.parse("content://t/x?q=1"), "text/plain");
        i.setPackage("t.pkg");
        Intent back = JsonUtil.Intent4Json(JsonUtil.Intent2Json(i).toString());
        // filterEquals compares action, data, type, package, component and categories, which are
        // exactly the fields set above.
        assertTrue(back.filterEquals(i));
    }

    @Test
    public void dateFormatsAndCron() {
        Calendar c = Calendar.getInstance();
        c.set(2014, Calendar.MARCH, 5, 7, 8, 9);
        c.set(Calendar.MILLISECOND, 0);
        // Four-digit year, then two digits each from month to second, in local time: 2014-03-05
        // 07:08:09 gives "20140305070809".
        assertEquals("20140305070809", DateUtil.formatMils(c.getTimeInMillis()));
        assertEquals(c.getTimeInMillis(), DateUtil.parseMils("20140305070809"));
        // Input that does not parse gives 0 rather than an exception.
        assertEquals(0, DateUtil.parseMils("x"));

        long now = System.currentTimeMillis();
        // "30 * * * * *" matches second 30 of every minute, so the next time falls within 60 s of
        // now and on a whole second.
        Date next = DateUtil.testGetNextTimer("30 * * * * *");
        assertTrue(next.getTime() > now && next.getTime() <= now + 60000);
        assertEquals(30, next.getSeconds());
        assertEquals(0, next.getTime() % 1000);
        // February 30 never occurs, so no next time exists and -1 is returned; a malformed string
        // also gives -1.
        assertEquals(-1, DateUtil.getNextTimer("0 0 0 30 2 *"));
        assertEquals(-1, DateUtil.getNextTimer("bad"));
        // testGetNextTimer with bad input still returns a date, not before now.
        assertTrue(DateUtil.testGetNextTimer("bad").getTime() >= now);
    }

    @Test
    public void activityUtilResolvesLabelAndIcon() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cn = new ComponentName(app.getPackageName(), "t.Shown");
        // Adds a fake activity to the shadow package manager, with a label and a "t.SHOW" filter,
        // for resolveInfo to find.
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        info.nonLocalizedLabel = "Shown";
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, new IntentFilter("t.SHOW"));
        ActivityUtil util = new ActivityUtil(app);
        assertTrue(util.resolveInfo(new Intent("t.SHOW")));
        assertEquals("Shown", util.mLabel);
        assertTrue(util.mIcon.getIntrinsicWidth() > 0);
        // mBm is a bitmap of the icon at its intrinsic width.
        assertEquals(util.mIcon.getIntrinsicWidth(), util.mBm.getWidth());
        assertFalse(util.resolveInfo(new Intent("t.NONE")));
    }
}
