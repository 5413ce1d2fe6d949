/*
 * One power-profile setting exposed as a binder object: an id picks which device setting it
 * controls and an integer value gives the target. Three entry points push that value to the
 * device. apply routes through ProfileStateMachine, so several requesters, told apart by a bit
 * index, can hold a setting off. applyWithoutSM writes straight through ProfileUtil, and
 * applyMerge combines the value with the device's current state before writing. The value and
 * active setters also ask the PowerModeManager singleton, when one exists, to store all modes.
 */
package com.baidu.service.power;

import android.content.Context;
import android.os.RemoteException;

public class ProfileElement extends IProfileElement.Stub {
    /**
     * These ids are the values of mId that the apply switches match on. Ids with no case in any of
     * the three switches, such as the auto-killer, background-data and manual-backlight ids, reach
     * default and change nothing.
     */
    public static final int ELEMENT_AUTO_KILLER_ID = 1;
    public static final int ELEMENT_AIR_PLANE_ID = 2;
    public static final int ELEMENT_MOBILE_DATA_ID = 3;
    public static final int ELEMENT_BACKGROUND_DATA_ID = 4;
    public static final int ELEMENT_AUTO_SYNC_ID = 5;
    public static final int ELEMENT_WIFI_ID = 6;
    public static final int ELEMENT_BT_ID = 7;
    public static final int ELEMENT_GPS_ID = 8;
    public static final int ELEMENT_FEED_BACK_ID = 9;
    public static final int ELEMENT_BACKLIGHT_MANUAL_ID = 10;
    public static final int ELEMENT_AUTO_ROTATE_ID = 11;
    public static final int ELEMENT_CPU_FREQ_ID = 12;
    public static final int ELEMENT_BACKLIGHT_ID = 13;
    public static final int ELEMENT_TIMEOUT_ID = 14;
    public static final int ELEMENT_ANIMATION_ID = 15;
    public static final int ELEMENT_VIBRATION = 16;

    // the unique id of one profile item
    int mId;

    // the value of the profile item
    int mValue;

    // whether the item is activated
    boolean mIsActive;

    // whether the item should be visiable
    boolean mVisibility;

    /**
     * prefId is the requester's bit index in ProfileStateMachine's int masks. Only 0 to 31 are
     * distinct, because Java takes a shift count modulo 32, so id 32 lands on the same bit as id
     * 0. Toggle ids pass true only when mValue is exactly 1, so a value of 2 counts as off.
     * Backlight, timeout and animation pass the raw number. Vibration skips the masks and sets the
     * ringer mode directly.
     */
    public void apply(Context ct, int prefId) {
        Log.d("SmartPowerService", "apply profile element: id = " + mId + ", value = " + mValue);

        switch (mId){
            case ProfileElement.ELEMENT_AIR_PLANE_ID:
                ProfileStateMachine.setAirPlane(ct, prefId, mValue == 1);
                break;
            case ProfileElement.ELEMENT_MOBILE_DATA_ID:
                ProfileStateMachine.setMobileData(ct, prefId, mValue == 1);
                break;
            case ProfileElement.ELEMENT_AUTO_SYNC_ID:
                ProfileStateMachine.setAutoSync(ct, prefId, mValue == 1);
                break;
            case ProfileElement.ELEMENT_WIFI_ID:
                ProfileStateMachine.setWifi(ct, prefId, mValue == 1);
                break;
            case ProfileElement.ELEMENT_BT_ID:
                ProfileStateMachine.setBluetooth(ct, prefId, mValue == 1);
                break;
            case ProfileElement.ELEMENT_GPS_ID:
                ProfileStateMachine.enableGPS(ct, prefId, mValue == 1);
                break;
            case ProfileElement.ELEMENT_AUTO_ROTATE_ID:
                ProfileStateMachine.setAutoRotate(ct, prefId, mValue == 1);
                break;
            case ProfileElement.ELEMENT_FEED_BACK_ID:
                ProfileStateMachine.enableFeedback(ct, prefId, mValue == 1);
                break;
            case ProfileElement.ELEMENT_ANIMATION_ID:
                // setAnimations takes the value first and the id second, the reverse of the
                // neighbouring calls.
                ProfileStateMachine.setAnimations(mValue, prefId);
                break;
            case ProfileElement.ELEMENT_BACKLIGHT_ID:
                ProfileStateMachine.setBackLight(ct, prefId, mValue);
                break;
            case ProfileElement.ELEMENT_TIMEOUT_ID:
                ProfileStateMachine.setScreenTimeout(ct, prefId, mValue);
                break;
            case ProfileElement.ELEMENT_VIBRATION:
                ProfileStateMachine.setRinger(ct, mValue);
                break;
            case ProfileElement.ELEMENT_CPU_FREQ_ID:
                ProfileStateMachine.downCpuFreq(ct, prefId, mValue == 1);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same id-to-setting mapping as apply, but calls ProfileUtil directly. No requester
     * bits are recorded or checked, so the value replaces the device state even while another
     * requester is holding that setting off through apply.
     */
    public void applyWithoutSM(Context ct) {
        Log.d("SmartPowerService", "apply profile element: id = " + mId + ", value = " + mValue);

        switch (mId){
            case ProfileElement.ELEMENT_AIR_PLANE_ID:
                ProfileUtil.setAirPlane(ct, mValue == 1);
                break;
            case ProfileElement.ELEMENT_MOBILE_DATA_ID:
                ProfileUtil.setMobileData(ct, mValue == 1);
                break;
            case ProfileElement.ELEMENT_AUTO_SYNC_ID:
                ProfileUtil.setAutoSync(ct, mValue == 1);
                break;
            case ProfileElement.ELEMENT_WIFI_ID:
                ProfileUtil.setWifi(ct, mValue == 1);
                break;
            case ProfileElement.ELEMENT_BT_ID:
                ProfileUtil.setBluetooth(ct, mValue == 1);
                break;
            case ProfileElement.ELEMENT_GPS_ID:
                ProfileUtil.enableGPS(ct, mValue == 1);
                break;
            case ProfileElement.ELEMENT_AUTO_ROTATE_ID:
                ProfileUtil.setAutoRotate(ct, mValue == 1);
                break;
            case ProfileElement.ELEMENT_FEED_BACK_ID:
                ProfileUtil.enableSoundEffects(ct, mValue == 1);
                break;
            // Both scales, index 0 and 1, get the same value. operateAnimations skips an index
            // whose scale is already above zero when the new value is above zero too.
            case ProfileElement.ELEMENT_ANIMATION_ID:
                ProfileUtil.operateAnimations(0, mValue);
                ProfileUtil.operateAnimations(1, mValue);
                break;
            case ProfileElement.ELEMENT_BACKLIGHT_ID:
                ProfileUtil.setBackLight(ct, mValue);
                break;
            case ProfileElement.ELEMENT_TIMEOUT_ID:
                ProfileUtil.setScreenTimeout(ct, mValue);
                break;
            case ProfileElement.ELEMENT_VIBRATION:
                ProfileUtil.setRinger(ct, mValue);
                break;
            case ProfileElement.ELEMENT_CPU_FREQ_ID:
                ProfileUtil.downCpuFreq(ct, mValue == 1);
                break;
            default:
                break;
        }
    }

    /**
     * For toggles the written state is mValue OR the current state, so a setting that is already
     * on stays on. Example: mValue 0 with Wi-Fi on gives 0|1 = 1, so true is written; both 0 give
     * false. The OR is compared with exactly 1, so any mValue other than 0 or 1 yields false.
     * Airplane, animation, vibration and CPU ids are written without reading the current state.
     */
    public void applyMerge(Context ct) {
        Log.d("SmartPowerService", "apply profile element: id = " + mId + ", value = " + mValue);

        int previous = 0;
        switch (mId){
            case ProfileElement.ELEMENT_AIR_PLANE_ID:
                ProfileUtil.setAirPlane(ct, mValue == 1);
                break;
            case ProfileElement.ELEMENT_MOBILE_DATA_ID:
                previous = ProfileUtil.getMobileData(ct) ? 1 : 0;
                ProfileUtil.setMobileData(ct, (mValue | previous) == 1);
                break;
            case ProfileElement.ELEMENT_AUTO_SYNC_ID:
                previous = ProfileUtil.getAutoSync(ct) ? 1 : 0;
                ProfileUtil.setAutoSync(ct, (mValue | previous) == 1);
                break;
            case ProfileElement.ELEMENT_WIFI_ID:
                previous = ProfileUtil.getWifi(ct) ? 1 : 0;
                ProfileUtil.setWifi(ct, (mValue | previous) == 1);
                break;
            case ProfileElement.ELEMENT_BT_ID:
                previous = ProfileUtil.getBluetooth(ct) ? 1 : 0;
                ProfileUtil.setBluetooth(ct, (mValue | previous) == 1);
                break;
            case ProfileElement.ELEMENT_GPS_ID:
                previous = ProfileUtil.getGPS(ct) ? 1 : 0;
                ProfileUtil.enableGPS(ct, (mValue | previous) == 1);
                break;
            case ProfileElement.ELEMENT_AUTO_ROTATE_ID:
                previous = ProfileUtil.getAutoRotate(ct) ? 1 : 0;
                ProfileUtil.setAutoRotate(ct, (mValue | previous) == 1);
                break;
            case ProfileElement.ELEMENT_FEED_BACK_ID:
                previous = ProfileUtil.getSoundEffects(ct) ? 1 : 0;
                ProfileUtil.enableSoundEffects(ct, (mValue | previous) == 1);
                break;
            case ProfileElement.ELEMENT_ANIMATION_ID:
                ProfileUtil.operateAnimations(0, mValue);
                ProfileUtil.operateAnimations(1, mValue);
                break;
            case ProfileElement.ELEMENT_BACKLIGHT_ID:
                previous = ProfileUtil.getBackLight(ct);
                ProfileUtil.setBackLight(ct, mValue);
                break;
            // The longer timeout wins: mValue 30000 against a current 60000 writes 60000, while
            // mValue 120000 writes 120000.
            case ProfileElement.ELEMENT_TIMEOUT_ID:
                previous = ProfileUtil.getScreenTimeout(ct);
                ProfileUtil.setScreenTimeout(ct, mValue > previous ? mValue : previous);
                break;
            case ProfileElement.ELEMENT_VIBRATION:
                ProfileUtil.setRinger(ct, mValue);
                break;
            case ProfileElement.ELEMENT_CPU_FREQ_ID:
                ProfileUtil.downCpuFreq(ct, mValue == 1);
                break;
            default:
                break;
        }
    }

    /**
     * The getters only return fields; the RemoteException in their signatures comes from the
     * binder interface this class implements.
     */
    public int getId() throws RemoteException {
        return mId;
    }

    public int getValue() throws RemoteException {
        return mValue;
    }

    public boolean isActive() throws RemoteException {
        return mIsActive;
    }

    public boolean isVisible() throws RemoteException {
        return mVisibility;
    }

    /**
     * Stores the change through storeModes when getInstance returns a manager; with null the field
     * still changes but nothing is saved. The new value is not pushed to the device until an apply
     * method runs.
     */
    public void setValue(int value) throws RemoteException {
        mValue = value;
        PowerModeManager manager = PowerModeManager.getInstance();
        if (manager != null) {
            manager.storeModes();
        }
    }

    /**
     * Same storing rule as setValue; the active flag by itself changes no device setting here.
     */
    public void setActive(boolean isActive) throws RemoteException {
        mIsActive = isActive;
        PowerModeManager manager = PowerModeManager.getInstance();
        if (manager != null) {
            manager.storeModes();
        }
    }
}
