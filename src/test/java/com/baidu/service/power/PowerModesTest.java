/*
 * Drives the smart power service through its binder interfaces to check how power modes, their
 * profiles and the policies are loaded, changed, saved and applied. Each test begins with
 * PowerTests.start, which deletes the saved XML files so the shipped defaults load; restart keeps
 * the files and reloads from them. Before a restart or a file read, the tests drain the loopers
 * with PowerTests.idle so pending work has run. Results are read back both through the service and
 * through ProfileUtil and the platform services that hold the device settings.
 */
package com.baidu.service.power;

import static com.baidu.service.StartHelper.remote;
import static com.baidu.service.power.PowerTests.app;
import static com.baidu.service.power.PowerTests.element;
import static com.baidu.service.power.PowerTests.mode;
import static com.baidu.service.power.PowerTests.policy;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;


import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerModesTest {

    /**
     * Reads the saved modes file from the app's data directory as text; Files.readAllBytes throws
     * if the service has not written it.
     */
    private static String modesFile() throws Exception {
        return new String(Files.readAllBytes(
                new File(app.getApplicationInfo().dataDir, "power_modes.xml").toPath()));
    }

    @Test
    public void startLoadsShippedModesAndPolicys() throws Exception {
        ISmartPowerService s = PowerTests.start();
        // Modes are picked by their position in the list from getPowerModeList: index 0 is the
        // normal mode and index 1 the super power saving mode.
        IPowerMode normal = mode(s, 0), sup = mode(s, 1);
        // Joins id, type, active flag and name so one assertion covers all four; of the two modes
        // only the normal one starts active.
        assertEquals("0 0 true Normal", normal.getId() + " " + normal.getType() + " "
                + normal.isActive() + " " + normal.getName());
        assertEquals("1 1 false", sup.getId() + " " + sup.getType() + " " + sup.isActive());
        // Expected trigger type of policy i: the four shipped policies have types 2, 2, 1, 1, and
        // the i % 2 check below expects policies 0 and 2 active and 1 and 3 inactive.
        int[] trigger = {2, 2, 1, 1};
        for (int i = 0; i < 4; i++) {
            IPolicy p = policy(s, i);
            assertEquals(i, p.getId());
            assertEquals(i % 2 == 0, p.isActive());
            assertNull(p.getProfile());
            assertEquals(trigger[i], ITrigger.Stub.asInterface(remote(p.getTrigger())).getType());
        }
        // Follows policy 2's trigger to its condition; the shipped battery-low condition has type
        // 0 and a data1 threshold of 20.
        ITriggerCondition low = ITriggerCondition.Stub.asInterface(
                remote(ITrigger.Stub.asInterface(remote(policy(s, 2).getTrigger())).getCondition()));
        assertEquals("0 20", low.getType() + " " + low.getData1());
        // Element values are read through the mode's profile; the shipped super mode sets the
        // backlight to 40.
        assertEquals(40, element(s, 1, ProfileElement.ELEMENT_BACKLIGHT_ID).getValue());
        // A mode id with no mode gives a null profile rather than an exception.
        assertNull(s.getProfile(7));
        // The modes file already exists after the first start, holding the shipped super mode's
        // name.
        assertTrue(modesFile().contains("name=\"Super power saving\""));
    }

    @Test
    public void settersPersistAndTheSavedCopiesAreLoaded() throws Exception {
        ISmartPowerService s = PowerTests.start();
        IProfileElement e = element(s, 1, ProfileElement.ELEMENT_TIMEOUT_ID);
        // These changes touch the super mode's timeout element and policy 0; all of them must
        // survive the restart below.
        e.setValue(30000);
        e.setActive(false);
        IPolicy off = policy(s, 0);
        off.setActive(false);
        off.setDisableData(true);
        off.setAutoClean(true);
        // the battery-OK policy's threshold follows the battery-low one
        ITriggerCondition.Stub.asInterface(remote(ITrigger.Stub.asInterface(
                remote(policy(s, 2).getTrigger())).getCondition())).setData1(15);
        // Drains pending work so the changes reach the XML files before the restart reads them.
        PowerTests.idle();

        // restart keeps the files, so the values below come from the saved copies, not from the
        // shipped defaults.
        s = PowerTests.restart();
        e = element(s, 1, ProfileElement.ELEMENT_TIMEOUT_ID);
        assertEquals(30000, e.getValue());
        assertFalse(e.isActive());
        off = policy(s, 0);
        assertFalse(off.isActive());
        assertTrue(off.isDisableData() && off.isAutoClean());
        // The 15 written to policy 2's condition shows up in policy 3's condition after reloading.
        assertEquals(15, ITriggerCondition.Stub.asInterface(remote(ITrigger.Stub.asInterface(
                remote(policy(s, 3).getTrigger())).getCondition())).getData1());
    }

    @Test
    public void aTooShortSavedCopyGivesTheShippedModes() throws Exception {
        PowerTests.start();
        // Overwrites the saved modes with an empty root element; the restart must then fall back
        // to the shipped modes instead of loading none.
        Files.write(new File(app.getApplicationInfo().dataDir, "power_modes.xml").toPath(),
                "<modes></modes>".getBytes());
        ISmartPowerService s = PowerTests.restart();
        assertEquals("Super power saving", mode(s, 1).getName());
    }

    @Test
    public void applyModeAppliesEachProfileAndSavesTheChoice() throws Exception {
        ISmartPowerService s = PowerTests.start();
        // Turns every switch on and sets backlight 100 and timeout 60000, so super mode has values
        // to change and normal mode has values to bring back.
        setAll(true);
        ProfileUtil.setBackLight(app, 100);
        ProfileUtil.setScreenTimeout(app, 60000);

        // The super profile turns the switches off and sets backlight 40, timeout 15000 and the
        // first animation scale 0; the active flag moves from mode 0 to mode 1, and the saved file
        // records it.
        s.applyMode(PowerConstant.SUPER_MODE_ID);
        PowerTests.idle();
        assertTrue(mode(s, 1).isActive());
        assertFalse(mode(s, 0).isActive());
        assertSettings(false);
        assertEquals(40, ProfileUtil.getBackLight(app));
        assertEquals(15000, ProfileUtil.getScreenTimeout(app));
        assertEquals(0f, ProfileUtil.getOperateAnimations()[0], 0f);
        assertTrue(modesFile().contains("<mode id=\"1\" active=\"true\""));

        // normal mode brings back what was in use when it was left
        s.applyMode(PowerConstant.NORMAL_MODE_ID);
        PowerTests.idle();
        assertSettings(true);
        // 100 and 60000 are the values set before the switch, so they come from what was in use
        // when normal mode was left, not from its profile.
        assertEquals(100, ProfileUtil.getBackLight(app));
        assertEquals(60000, ProfileUtil.getScreenTimeout(app));
        assertEquals(1f, ProfileUtil.getOperateAnimations()[1], 0f);
        assertTrue(modesFile().contains("<mode id=\"0\" active=\"true\""));

        // a timeout below 15000 over a long one
        element(s, 1, ProfileElement.ELEMENT_TIMEOUT_ID).setValue(10000);
        // The current timeout is 60000 after returning to normal; the element's 10000 replaces it
        // as is.
        s.applyMode(PowerConstant.SUPER_MODE_ID);
        PowerTests.idle();
        assertEquals(10000, ProfileUtil.getScreenTimeout(app));
    }

    @Test
    public void aSavedPolicysAlarmTimeAndProfileAreLoaded() throws Exception {
        ISmartPowerService s = PowerTests.start();
        // Appends a fifth policy to the saved policies file by replacing the closing root tag: an
        // alarm trigger of type 3 with a time string, an action, and a profile holding element 14
        // at 15000.
        File f = new File(app.getApplicationInfo().dataDir, "power_policys.xml");
        Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath())).replace("</policys>",
                "<policy id=\"4\" name=\"At 8\" active=\"false\" visibility=\"true\">"
                + "<trigger id=\"4\" type=\"3\" name=\"At 8\"><alarm time=\"0 0 8 * * ?\" /></trigger>"
                + "<action id=\"4\" type=\"0\" value=\"0\" recovery=\"0\"><actionintent action=\"a\" /></action>"
                + "<profile><element id=\"14\" value=\"15000\" active=\"true\" visibility=\"true\" />"
                + "</profile></policy></policys>").getBytes());
        s = PowerTests.restart();
        List<IBinder> l = new ArrayList<IBinder>();
        // The reloaded policy 4 has a profile whose first element keeps the value 15000 from the
        // file.
        IProfile.Stub.asInterface(remote(policy(s, 4).getProfile())).getProfileElements(l);
        assertEquals(15000, IProfileElement.Stub.asInterface(remote(l.get(0))).getValue());
        // written again from what was loaded
        f.delete();
        // With the file deleted, changing policy 4 makes the service write the file again, and the
        // alarm time in it shows the trigger was kept intact through loading.
        policy(s, 4).setAutoClean(true);
        PowerTests.idle();
        assertTrue(new String(Files.readAllBytes(f.toPath())).contains("time=\"0 0 8 * * ?\""));
    }

    @Test
    public void airplaneAndRingerElementsApplyTheirValues() throws Exception {
        ISmartPowerService s = PowerTests.start();
        // Both elements are given values and set active so that applying super mode acts on them.
        IProfileElement airplane = element(s, 1, ProfileElement.ELEMENT_AIR_PLANE_ID);
        airplane.setValue(1);
        airplane.setActive(true);
        IProfileElement ringer = element(s, 1, ProfileElement.ELEMENT_VIBRATION);
        ringer.setValue(ProfileUtil.RINGER_MODE_VIBRATE_ONLY);
        ringer.setActive(true);
        // The asserts come with no idle call, so the test expects both values to be in place by
        // the time applyMode returns.
        s.applyMode(PowerConstant.SUPER_MODE_ID);
        assertTrue(ProfileUtil.getAirplane(app));
        // The vibrate-only ringer value becomes AudioManager's vibrate ringer mode.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE,
                app.getSystemService(AudioManager.class).getRingerMode());
    }

    /**
     * Sets airplane mode and every switch that assertSettings checks to the same state.
     */
    private static void setAll(boolean on) {
        ProfileUtil.setAirPlane(app, on);
        ProfileUtil.setMobileData(app, on);
        ProfileUtil.setAutoSync(app, on);
        ProfileUtil.setWifi(app, on);
        ProfileUtil.setBluetooth(app, on);
        ProfileUtil.enableGPS(app, on);
        ProfileUtil.enableSoundEffects(app, on);
        ProfileUtil.setAutoRotate(app, on);
    }

    /** Each on/off setting through ProfileUtil's getter and as the host keeps it. */
    private static void assertSettings(boolean on) {
        ContentResolver cr = app.getContentResolver();
        boolean[] expected = {on, on, on, on, on, on, on};
        // ProfileUtil's getters, in the same order as the platform reads below, so a failing index
        // points to the same setting in both arrays.
        assertArrayEquals(expected, new boolean[] {ProfileUtil.getMobileData(app),
                ProfileUtil.getAutoSync(app), ProfileUtil.getWifi(app), ProfileUtil.getBluetooth(app),
                ProfileUtil.getGPS(app), ProfileUtil.getSoundEffects(app), ProfileUtil.getAutoRotate(app)});
        // Reads the same settings straight from the platform services and the system settings
        // table, so ProfileUtil cannot agree with itself while the device disagrees; the
        // sound-effects switch is checked through the haptic feedback setting.
        assertArrayEquals(expected, new boolean[] {
                app.getSystemService(TelephonyManager.class).isDataEnabled(),
                ContentResolver.getMasterSyncAutomatically(),
                app.getSystemService(WifiManager.class).isWifiEnabled(),
                BluetoothAdapter.getDefaultAdapter().isEnabled(),
                app.getSystemService(LocationManager.class).isLocationEnabled(),
                Settings.System.getInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1,
                Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0) == 1});
    }
}
