/*
 * Stand-in for the host: a Robolectric shadow of android.telephony.TelephonyManager that, as a
 * device does, gives a TelephonyManager for the default data subscription from
 * createForSubscriptionId (ConnectivityManager.getMobileDataEnabled reads through it). Robolectric
 * gives null unless a test set one for that id; here it is the TelephonyManager itself, whose
 * calls already go to the default subscription.
 */
package com.baidu.shadows;

import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TelephonyManager.class)
public class ShadowTelephonyManager extends org.robolectric.shadows.ShadowTelephonyManager {

    @Implementation
    @Override
    protected TelephonyManager createForSubscriptionId(int subId) {
        TelephonyManager tm = super.createForSubscriptionId(subId);
        return tm == null && subId == SubscriptionManager.getDefaultDataSubscriptionId()
                ? realTelephonyManager : tm;
    }
}
