/*
 * Shared integer ids and broadcast action names for the power-saving service; Policy compares its
 * mId against the policy ids and sends or schedules the action strings.
 */
package com.baidu.service.power;

public class PowerConstant {
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_SUPER = 1;

    public static final int NORMAL_MODE_ID = 0;
    public static final int SUPER_MODE_ID = 1;

    /**
     * Policy ids checked in Policy.doAction; the battery-low id also controls resetting
     * battery_in_recovery on unapply.
     */
    public static final int SCREEN_OFF_POLICY_ID = 0;
    public static final int SCREEN_ON_POLICY_ID = 1;
    public static final int BATTERY_LOW_POLICY_ID = 2;
    public static final int BATTERY_OK_POLICY_ID = 3;

    /**
     * Reasons stored through setSuperReason; enterBatteryLow reapplies recovery only for
     * CAUSED_BY_LOW_BATTERY.
     */
    public static final int CAUSED_BY_USER_CLICK = 1;
    public static final int CAUSED_BY_LOW_BATTERY = 0;

    public static final String ACTION_LOW_BATTERY_SHOW_DIALOG =
    "com.baidu.smartpm.ACTION_LOW_BATTERY_SHOW_DIALOG";

    public static final String ACTION_AUTO_CLEAN =
    "com.baidu.smartpm.ACTION_AUTO_CLEAN";

    public static final String ACTION_LOW_BATTERY_ANSWER =
    "com.baidu.smartpm.ACTION_LOW_BATTERY_ANSWER";

    public static final String ACTION_APPLY_SUPER_MODE =
    "com.baidu.smartpm.ACTION_APPLY_SUPER_MODE";

    public static final String ACTION_APPLY_NORMAL_MODE =
    "com.baidu.smartpm.ACTION_APPLY_NORMAL_MODE";

}
