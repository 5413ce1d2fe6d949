/*
 * Tests NotificationDefenseManager: blocking a package cancels the notifications it has posted,
 * and defense() says whether a notification from a blocked package is stopped. Each stopped
 * notification is logged as a row inserted at NfLogs.CONTENT_URI. The blocked set is saved to
 * /data/system/notifydefense_policy.xml and read back after a restart through StartHelper.start().
 * Changes need the STATUS_BAR_SERVICE permission.
 */
package com.baidu.notificationdefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;

import com.baidu.service.StartHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;

@RunWith(RobolectricTestRunner.class)
public class NotificationDefenseTest {

    @Test
    public void blockedPackageIsCancelledDefendedLoggedAndKept() {
        // The policy and its backup are deleted first, so every package starts enabled.
        new File("/data/system/notifydefense_policy.xml").delete();
        new File("/data/system/notifydefense_policy.xml.bak").delete();
        Application app = StartHelper.start();
        String pkg = app.getPackageName();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Icon, number, when, ticker, title and text are all set so each can be checked in the log
        // row.
        Notification n = new Notification.Builder(app).setSmallIcon(android.R.drawable.star_on)
                .setNumber(3).setWhen(1234L).setTicker("tick")
                .setContentTitle("title").setContentText("text").build();
        nm.notify(1, n);
        NotificationDefenseManager m = NotificationDefenseManager.getInstance(app);

        // Blocking another package leaves this app's notification in place; blocking this app's
        // own package then cancels it.
        m.setNotificationsEnabledForPackage("other.pkg", false);
        StartHelper.idle();
        assertEquals(1, shadowOf(nm).size());
        m.setNotificationsEnabledForPackage(pkg, false);
        StartHelper.idle();
        assertEquals(0, shadowOf(nm).size());
        assertFalse(m.areNotificationsEnabledForPackage(pkg));
        assertTrue(m.areNotificationsEnabledForPackage("third.pkg"));
        // defense returns true only for a blocked package; the unblocked call logs nothing.
        assertFalse(m.defense("third.pkg", 5, n));
        assertTrue(m.defense(pkg, 5, n));
        StartHelper.idle();

        List<InsertStatement> logs = shadowOf(app.getContentResolver()).getInsertStatements();
        // Exactly one row is inserted, from the single defense call that returned true.
        assertEquals(1, logs.size());
        assertEquals(NfLogs.CONTENT_URI, logs.get(0).getUri());
        ContentValues v = logs.get(0).getContentValues();
        assertEquals(pkg, v.getAsString(NfLogs.PKG));
        assertEquals(5, (int) v.getAsInteger(NfLogs.NF_ID));
        assertEquals(android.R.drawable.star_on, (int) v.getAsInteger(NfLogs.ICON));
        assertEquals(3, (int) v.getAsInteger(NfLogs.NUMBER));
        assertEquals(1234L, (long) v.getAsLong(NfLogs.WHEN));
        assertEquals("tick", v.getAsString(NfLogs.TICKERTEXT));
        assertEquals("title", v.getAsString(NfLogs.CONTENTTITLE));
        assertEquals("text", v.getAsString(NfLogs.CONTENTTEXT));

        // After a restart both blocked packages are read back from the saved policy.
        m = NotificationDefenseManager.getInstance(StartHelper.start());
        assertFalse(m.areNotificationsEnabledForPackage(pkg));
        assertFalse(m.areNotificationsEnabledForPackage("other.pkg"));
        // Once unblocked, defense returns false, and the next restart must see pkg enabled and
        // other.pkg still blocked.
        m.setNotificationsEnabledForPackage(pkg, true);
        assertFalse(m.defense(pkg, 5, n));
        m = NotificationDefenseManager.getInstance(StartHelper.start());
        assertTrue(m.areNotificationsEnabledForPackage(pkg));
        assertFalse(m.areNotificationsEnabledForPackage("other.pkg"));
    }

    @Test
    public void packageWrittenWithAnEndTagIsReadOnce() throws Exception {
        // A hand-written policy whose package element has a separate end tag; saving b.pkg must
        // keep a.pkg through a restart.
        Files.write(new File("/data/system/notifydefense_policy.xml").toPath(), ("<notification-policy version=\"1\">"
                + "<blocked-packages><package name=\"a.pkg\"></package></blocked-packages></notification-policy>").getBytes());
        NotificationDefenseManager.getInstance(StartHelper.start()).setNotificationsEnabledForPackage("b.pkg", false);
        NotificationDefenseManager m = NotificationDefenseManager.getInstance(StartHelper.start());
        assertFalse(m.areNotificationsEnabledForPackage("a.pkg"));
        assertFalse(m.areNotificationsEnabledForPackage("b.pkg"));

        // With the permission denied, the setter must throw and c.pkg must stay enabled.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.STATUS_BAR_SERVICE);
        assertThrows(SecurityException.class, () -> m.setNotificationsEnabledForPackage("c.pkg", false));
        assertTrue(m.areNotificationsEnabledForPackage("c.pkg"));
    }
}
