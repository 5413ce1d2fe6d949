package com.baidu.security.bm;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

/**
 * Broadcasts and packages the auto-launch control works with.
 */
public class YiProtectedBroadcasts {
	/**
	 * Actions an app may be launched on in the background. Element 0 is the boot action
	 * (launch flag 1), every other action counts as a background launch (launch flag 2).
	 */
	public static final String[] MAIN_CONCERN_ACTINS = {
		Intent.ACTION_BOOT_COMPLETED,
		ConnectivityManager.CONNECTIVITY_ACTION,
		Intent.ACTION_USER_PRESENT,
		Intent.ACTION_POWER_CONNECTED,
		Intent.ACTION_POWER_DISCONNECTED,
		Intent.ACTION_MEDIA_MOUNTED,
		Intent.ACTION_MEDIA_UNMOUNTED,
	};

	/**
	 * Broadcasts only the system sends that also wake apps in the background.
	 */
	public static final String[] MAIN_PROTECTED_SYSTEM_ACTIONS = {
		Intent.ACTION_MEDIA_REMOVED,
		Intent.ACTION_MEDIA_SHARED,
		Intent.ACTION_MEDIA_BAD_REMOVAL,
		Intent.ACTION_BATTERY_LOW,
		Intent.ACTION_BATTERY_OKAY,
		Intent.ACTION_TIME_CHANGED,
		Intent.ACTION_TIMEZONE_CHANGED,
		Intent.ACTION_DATE_CHANGED,
		Intent.ACTION_LOCALE_CHANGED,
		Intent.ACTION_AIRPLANE_MODE_CHANGED,
		Intent.ACTION_NEW_OUTGOING_CALL,
		TelephonyManager.ACTION_PHONE_STATE_CHANGED,
		Telephony.Sms.Intents.SMS_RECEIVED_ACTION,
		WifiManager.WIFI_STATE_CHANGED_ACTION,
		WifiManager.NETWORK_STATE_CHANGED_ACTION,
	};

	/**
	 * The system's own packages: never listed for auto-launch control nor cleaned.
	 */
	public static final String[] APP_WHITE_LIST = {
		"com.baidu.bsf.system",
		"com.baidu.bsf.service",
		"com.baidu.security",
	};

	/**
	 * Packages that keep receiving broadcasts after they are cleaned.
	 */
	public static final String[] TRUSTED_SILENT_APPS = {
		"com.baidu.onekeywidget",
		"com.baidu.dialpad",
	};
}
