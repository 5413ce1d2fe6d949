/*
 * Carries one app's auto-launch state between processes as a Parcelable: package name, launch-type
 * bits, application flags, whether auto-launch is allowed, and an app state. writeToParcel and the
 * private Parcel constructor must handle the same five fields in the same order. The launchers map
 * is not written, so a copy read from a Parcel always has it null.
 */
package com.baidu.security.bm;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * <pre>
 * 系统优化内部类，用于封装应用自启动设置状态等信息。
 * 在获取应用自启动状态、更改应用自启动状态时，需要使用。
 *
 * 使用示例：
 * <code>
 * BroadcastManager manager = BroadcastManager.getInstance();
 *
 * // 获取当前自启动应用的状态信息
 * AutoLaunchAppInfo[] blackList = manager.getCurrentAutoLaunchApps();
 * </code>
 *
 * </pre>
 */
public class AutoLaunchAppInfo implements Parcelable {

    /**
     * 应用的包名
     */
    public String packageName;
    /**
     * 应用启动标识，为 AUTO_LAUNCH_TYPE_* 标识的按位或
     */
    public int launchFlags = AUTO_LAUNCH_TYPE_NONE;

    /**
     * 没有发现应用有订阅的启动类型
     */
    public static final int AUTO_LAUNCH_TYPE_NONE = 0;
    /**
     * 开机启动类型
     */
    public static final int AUTO_LAUNCH_TYPE_BOOT_COMPLETED = 1;
    /**
     * 后台启动类型
     */
    public static final int AUTO_LAUNCH_TYPE_BACKGROUND = 1 << 1;

    /**
     * 应用的applicationInfo.flags值
     */
    public int appFlags = 0;

    /**
     * 应用是否被允许自启动
     */
    public boolean enabled = true;

    /**
     * 组件启动状态
     */
    public static class LauncherComponentInfo {
        /** 组件名 */
        public ComponentName mComponentName;
        /** 组件订阅的广播 */
        public LinkedList<String> mActions = new LinkedList<String>();
        /** 组件的启动标识 */
        public int mLaunchFlags;
        /** 组件是否被允许自启动 */
        public boolean mEnabled;
    }

    /**
     * 应用的自启动组件及其状态，从 Parcel 读取时为 null
     */
    public HashMap<ComponentName, LauncherComponentInfo> launchers;

    /**
     * 应用状态：正常
     */
    public static final int STATE_OK = 0;
    /** 应用状态：被第三方禁用 */
    public static final int STATE_DISABLED_BY_THIRD_PARTY = 1;
    /** 应用状态，取值为 STATE_* */
    public int appState = STATE_OK;

    public AutoLaunchAppInfo() {
    }

    /**
     * launchFlags is a bitwise OR of AUTO_LAUNCH_TYPE_* values; for example, BOOT_COMPLETED (1) |
     * BACKGROUND (2) gives 3. enabled keeps its default true and appState keeps STATE_OK.
     */
    public AutoLaunchAppInfo(String packageName, int launchFlags, int appFlags) {
        this.packageName = packageName;
        this.launchFlags = launchFlags;
        this.appFlags = appFlags;
    }

    @Override
    public String toString() {
        return "AutoLaunchAppInfo{" + packageName + ", " + launchFlags + ", "
                + appFlags + ", " + enabled + ", " + appState + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelableFlags) {
        // The order of these writes is the wire format. Reordering them, or adding a write without
        // the matching read in the Parcel constructor, shifts every later value.
        dest.writeString(packageName);
        dest.writeInt(launchFlags);
        dest.writeInt(appFlags);
        // enabled travels as an int, 1 or 0, and the reader treats any non-zero value as true.
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(appState);
    }

    /**
     * Android finds the unmarshalling factory through a static field named CREATOR, so the name
     * must stay.
     */
    public static final Parcelable.Creator<AutoLaunchAppInfo> CREATOR = new Parcelable.Creator<AutoLaunchAppInfo>() {
        @Override
        public AutoLaunchAppInfo createFromParcel(Parcel source) {
            return new AutoLaunchAppInfo(source);
        }

        public AutoLaunchAppInfo[] newArray(int size) {
            return new AutoLaunchAppInfo[size];
        }
    };

    private AutoLaunchAppInfo(Parcel source) {
        packageName = source.readString();
        launchFlags = source.readInt();
        appFlags = source.readInt();
        enabled = source.readInt() != 0;
        appState = source.readInt();
        // launchers is never parcelled, so the receiving side cannot see per-component state.
        launchers = null;
    }

}
