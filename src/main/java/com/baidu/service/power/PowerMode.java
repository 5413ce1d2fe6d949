/*
 * Binder-exposed power mode that holds an id, name, type, active flag and profile. applyMode and
 * unapplyMode only set the active flag and then persist every mode through the PowerModeManager
 * singleton; neither uses its Context argument.
 */
package com.baidu.service.power;

import android.content.Context;
import android.os.RemoteException;

public class PowerMode extends IPowerMode.Stub {
    int mId;
    String mName;
    boolean mIsActive;
    int mType;
    protected Profile mProfile;

    public Profile getProfile() {
        return mProfile;
    }

    public void setProfile(Profile profile) {
        mProfile = profile;
    }

    /**
     * Persists through storeModes even when the flag was already set, so repeated calls rewrite
     * the stored modes.
     */
    public void applyMode(Context ctx) {
        if (!mIsActive) {
           mIsActive = true;
        }
        PowerModeManager manager = PowerModeManager.getInstance();
        if (manager != null) {
            manager.storeModes();
        }
    }

    public void unapplyMode(Context ctx) {
        if (mIsActive) {
            mIsActive = false;
        }
        PowerModeManager manager = PowerModeManager.getInstance();
        if (manager != null) {
            manager.storeModes();
        }
    }

    public int getId() throws RemoteException {
        return mId;
    }

    public int getType() throws RemoteException {
        return mType;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public String getName() {
        return mName;
    }
}
