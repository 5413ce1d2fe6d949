/*
 * Exercises the dynamic permission manager against the running service: DpTestBase starts the
 * services and supplies the manager dpm, the calling uid, installs and clock moves. Each test
 * changes state through dpm and checks it through query calls. It also checks the UBC broadcasts,
 * which it reads through the data and skipString helpers, and the rows written to the logs
 * provider. Setters take effect only after caller(1000), and restarting through StartHelper.start
 * nulls the manager singleton, so dpm must be fetched again afterwards.
 */
package com.baidu.server.dp;

import static com.baidu.server.dp.DynamicPermissionManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.service.StartHelper;
import com.baidu.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/** Issue 7: state, trust, permissions, packages, backup/restore, UBC broadcasts, log rows. */
@RunWith(RobolectricTestRunner.class)
public class DynamicPermissionServiceTest extends DpTestBase {

    /** The metric data after its leading time stamp. */
    static ByteBuffer data(Intent i) {
        // Decodes the payload in the device's native byte order, so every later getInt reads the
        // same bytes the service packed.
        ByteBuffer b = ByteBuffer.wrap(i.getByteArrayExtra("METRICDATA")).order(ByteOrder.nativeOrder());
        b.getInt();
        return b;
    }

    /** Reads a UBC string (length, bytes) from b and checks it. */
    static void skipString(ByteBuffer b, String s) {
        // The length prefix sizes the array, and get then reads exactly that many bytes, leaving b
        // at the field that follows the string.
        byte[] v = new byte[b.getInt()];
        b.get(v);
        assertEquals(s, new String(v));
    }

    @Test
    public void startBuildsStateFromPackagesSavesItAndReadsItBack() {
        assertTrue(dpm.isOn());
        Map<String, Integer> perms = dpm.queryPermission(A);
        assertEquals(5, perms.size()); // no contacts permission held
        for (int v : perms.values()) {
            assertEquals(PERMISSION_USER, v);
        }
        assertTrue(dpm.isTrusted(SYS) && dpm.isPreInstalled(SYS));
        assertFalse(dpm.isTrusted(A) || dpm.isPreInstalled(A));
        // A trusted, pre-installed package has no permission map at all, while an ordinary app
        // gets one entry per dangerous permission it holds.
        assertNull(dpm.queryPermission(SYS));
        // The setters below are refused unless the caller's uid is 1000; the next test checks that
        // refusal.
        caller(1000);
        dpm.turnOff();
        dpm.setPermission(A, CALLLOG, PERMISSION_DENY);
        // The restart clears every singleton and starts the services again, so the state checked
        // below can only have come from what the service saved.
        StartHelper.start();
        dpm = DynamicPermissionManager.getInstance();
        assertFalse(dpm.isOn());
        assertEquals(PERMISSION_DENY, dpm.queryPermission(A, CALLLOG));
        assertTrue(dpm.isPreInstalled(SYS));
    }

    @Test
    public void settersRefusedForAppsAndReportedToUbcForSystem() {
        dpm.turnOff();
        dpm.setTrusted(A, true);
        dpm.setPermission(A, CALL_PHONE, PERMISSION_GRANT);
        assertTrue(dpm.isOn());
        assertFalse(dpm.isTrusted(A));
        assertEquals(PERMISSION_USER, dpm.queryPermission(A, CALL_PHONE));
        // A refused setter also sends no UBC event of any of the three kinds.
        assertTrue(ubc(0x01001903).isEmpty() && ubc(0x01001904).isEmpty() && ubc(0x01001905).isEmpty());

        caller(1000);
        dpm.turnOff();
        assertFalse(dpm.isOn());
        // The first int after the time stamp is the new switch state: 1 after turnOff, and 0 after
        // turnOn two lines down.
        assertEquals(1, data(ubc(0x01001903).get(0)).getInt());
        dpm.turnOn();
        assertTrue(dpm.isOn());
        assertEquals(0, data(ubc(0x01001903).get(1)).getInt());
        dpm.setTrusted(A, true);
        assertTrue(dpm.isTrusted(A));
        ByteBuffer b = data(ubc(0x01001904).get(0));
        skipString(b, A);
        // After the package name comes one byte with the trust flag that was just set.
        assertEquals(1, b.get());
        // a permission the package does not hold and an unknown one are not added
        dpm.setPermissionWithSrc(A, new String[] {CALL_PHONE, SMS, CONTACTS, "x"},
                new int[] {PERMISSION_GRANT, PERMISSION_DENY, PERMISSION_DENY, PERMISSION_DENY}, (byte) 3);
        assertEquals(PERMISSION_GRANT, dpm.queryPermission(A, CALL_PHONE));
        assertEquals(PERMISSION_DENY, dpm.queryPermission(A, SMS));
        // The map keeps five entries, so SMS was set but CONTACTS, which the package does not
        // hold, and "x" were skipped.
        assertEquals(5, dpm.queryPermission(A).size());
        assertEquals(PERMISSION_GRANT, dpm.queryPermission(A, CONTACTS));
        b = data(ubc(0x01001905).get(0));
        skipString(b, A);
        // The byte after the name is the source passed to setPermissionWithSrc, here 3.
        assertEquals(3, b.get());
        // The packed word starts all ones and has three two-bit fields changed: bits 0–1 become 0,
        // while bits 4–5 and 6–7 become 01. In the low byte that is 11111111 → 01011100, so the
        // whole int is 0xFFFFFF5C.
        assertEquals(-1 & ~3 & ~(3 << 6) & ~(3 << 4) | (1 << 6) | (1 << 4), b.getInt());
    }

    @Test
    public void savePackagePacksPermissionsAndTrustThatRestoreSetsBack() {
        caller(1000);
        dpm.setPermission(A, new String[] {CALL_PHONE, SEND_SMS}, new int[] {PERMISSION_GRANT, PERMISSION_DENY});
        int saved = dpm.savePackage(A);
        // The value is only compared and passed back to restorePackage, never split up here.
        assertEquals(0xffdffab4, saved);
        dpm.setTrusted(A, true);
        // Trust and three permissions are changed after saving, so that restoring has to undo all
        // of them.
        dpm.setPermission(A, new String[] {CALL_PHONE, SEND_SMS, LOCATION}, new int[] {1, 0, 1});
        dpm.restorePackage(A, saved);
        assertFalse(dpm.isTrusted(A));
        Map<String, Integer> perms = dpm.queryPermission(A);
        assertEquals(Integer.valueOf(PERMISSION_GRANT), perms.get(CALL_PHONE));
        assertEquals(Integer.valueOf(PERMISSION_DENY), perms.get(SEND_SMS));
        // LOCATION was still at its default when saved, so restoring puts it back to
        // PERMISSION_USER and does not keep the grant set in between.
        assertEquals(Integer.valueOf(PERMISSION_USER), perms.get(LOCATION));
        // An unknown package saves as -1.
        assertEquals(-1, dpm.savePackage("com.ex.none"));
    }

    @Test
    public void managerMadeBeforeServiceRegisteredAnswersDefaults() {
        // Removing the registered service and the cached manager makes getInstance build a manager
        // that finds no service.
        ShadowServiceManager.reset();
        ReflectionHelpers.setStaticField(DynamicPermissionManager.class, "sInstance", null);
        dpm = DynamicPermissionManager.getInstance();
        // None of these calls may throw without a service. The asserts below show the fallbacks:
        // false for flags, GRANT for a single check, null for the map and -1 for a save.
        dpm.turnOn();
        dpm.turnOff();
        dpm.restorePackage(A, 0);
        assertFalse(dpm.isTrusted(A) || dpm.isPreInstalled(A));
        assertEquals(PERMISSION_GRANT, dpm.queryPermission(A, SMS));
        assertNull(dpm.queryPermission(A));
        assertEquals(-1, dpm.savePackage(A));
    }

    @Test
    public void addedPackageTakesDefaultsFromDbAndRemovedPackageLosesAll() throws Exception {
        File dbFile = new File(app.getCacheDir(), "dp.db");
        // Deleting first keeps rows from an earlier run out of the table that is created below.
        dbFile.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE default_permission(pkgname TEXT, signature BLOB, permissions INTEGER)");
        for (String[] row : new String[][] {{"com.ex.b", "com.ex.b"}, {"com.ex.c", "other"}}) {
            ContentValues v = new ContentValues();
            v.put("pkgname", row[0]);
            // Row b stores the MD5 of its own package name and row c the MD5 of a different
            // string. The test expects only b's default to be applied.
            v.put("signature", MessageDigest.getInstance("MD5").digest(row[1].getBytes()));
            // 0xAAA puts 10 in each two-bit field. Clearing bits 6–7 and 2–3 and then setting bit
            // 2 gives 0xA26.
            v.put("permissions", 0xAAA & ~(3 << 6) & ~(3 << 2) | (1 << 2)); // SMS grant, SEND_SMS deny
            db.insert("default_permission", null, v);
        }
        db.close();
        Field path = DefaultPermissionSettings.class.getDeclaredField("mDatabasePath");
        path.setAccessible(true);
        Object old = path.get(null);
        // The static path is pointed at this file only while the packages are added, and the
        // finally block restores it even if an add throws.
        path.set(null, dbFile.getPath());
        try {
            // The package manager has to know a package before its ADDED broadcast arrives.
            // Package c declares no READ_SMS.
            install("com.ex.b", 10060, false, SEND_SMS, "android.permission.READ_SMS");
            install("com.ex.c", 10061, false, SEND_SMS);
            packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.ex.b", 10060);
            packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.ex.c", 10061);
        } finally {
            path.set(null, old);
        }
        assertEquals(PERMISSION_DENY, dpm.queryPermission("com.ex.b", SEND_SMS));
        assertEquals(PERMISSION_GRANT, dpm.queryPermission("com.ex.b", SMS));
        assertEquals(PERMISSION_USER, dpm.queryPermission("com.ex.c", SEND_SMS)); // signature differs
        ByteBuffer b = data(ubc(0x01001905).get(0));
        skipString(b, "com.ex.b");
        // Defaults applied on install are reported with source byte 0, and the packed value
        // matches what savePackage returns for the package.
        assertEquals(0, b.get());
        assertEquals(dpm.savePackage("com.ex.b"), b.getInt());
        // Each of the two added packages sends one trust event.
        assertEquals(2, ubc(0x01001904).size());

        caller(1000);
        dpm.setTrusted("com.ex.b", true);
        // The package is removed from the package manager before the REMOVED broadcast, the same
        // order as on install.
        shadowOf(app.getPackageManager()).removePackage("com.ex.b");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.ex.b", 10060);
        assertNull(dpm.queryPermission("com.ex.b"));
        assertFalse(dpm.isTrusted("com.ex.b"));
        ShadowContentResolver.DeleteStatement del =
                shadowOf(app.getContentResolver()).getDeleteStatements().get(0);
        assertEquals("content://com.baidu.dperm/logs", del.getUri().toString());
        // Removing a package also deletes its log rows, selected by package name.
        assertArrayEquals(new String[] {"com.ex.b"}, del.getSelectionArgs());
    }

    @Test
    public void checksWriteLogRowsOncePerTenSecondsForTrustedAccess() {
        caller(1000);
        dpm.setPermission(A, SEND_SMS, PERMISSION_GRANT);
        dpm.setTrusted(A, true);
        caller(UID);
        // Two checks at the same clock time write only one row, as asserted below.
        assertEquals(PERMISSION_GRANT, dpm.checkPermissionSync(LOCATION));
        assertEquals(PERMISSION_GRANT, dpm.checkPermissionSync(LOCATION));
        // Log rows are inserted from queued work, so they appear only after the loopers are idled.
        StartHelper.idle();
        List<ShadowContentResolver.InsertStatement> rows =
                shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(1, rows.size());
        ContentValues v = rows.get(0).getContentValues();
        assertEquals("content://com.baidu.dperm/logs", rows.get(0).getUri().toString());
        assertEquals(A, v.getAsString("app_name"));
        assertEquals(LOCATION, v.getAsString("perm_name"));
        assertEquals(Integer.valueOf(2), v.getAsInteger("grant")); // granted, trusted
        // Once the clock has moved on ten seconds, the same check writes a second row.
        later(10);
        assertEquals(PERMISSION_GRANT, dpm.checkPermissionSync(LOCATION));
        StartHelper.idle();
        rows = shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(2, rows.size());
        caller(1000);
        dpm.setTrusted(A, false);
        caller(UID);
        // Once trust is withdrawn, the SEND_SMS grant set at the start still answers the check.
        assertEquals(PERMISSION_GRANT, dpm.checkSendSmsPermission("1", null, "x", null, null));
        StartHelper.idle();
        rows = shadowOf(app.getContentResolver()).getInsertStatements();
        v = rows.get(2).getContentValues();
        assertEquals(SEND_SMS, v.getAsString("perm_name"));
        assertEquals(Integer.valueOf(1), v.getAsInteger("grant")); // granted, remembered
    }
}
