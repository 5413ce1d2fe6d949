/*
 * Binder-exposed container of profile elements that applies or snapshots them as a group. Elements
 * are appended with addProfileElement and kept in insertion order; each apply variant forwards to
 * the matching method of every active element, and createCurrentProfile fills each active
 * element's value from the device's current state.
 */
package com.baidu.service.power;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class Profile extends IProfile.Stub {
    
    /**
     * Package-private so createCurrentProfile and getProfileElements can read it directly.
     */
    ArrayList<ProfileElement> mProfileElements = new ArrayList<ProfileElement>();
    
    public void addProfileElement( ProfileElement profileElement ) {
        mProfileElements.add(profileElement);
    }
    
    ArrayList<ProfileElement> getProfileElements() {
        return mProfileElements;
    }
    
    @Override
    public int getProfileElements( List<IBinder> binders ) throws RemoteException{
        if (null == binders) {
            return 0;
        }

        for ( ProfileElement profileElement : mProfileElements ) {
            binders.add(profileElement.asBinder());
        }
        return mProfileElements.size();
    }
    
    /**
     * Inactive elements are skipped; prefId is passed through to each element unchanged.
     */
    public void applyProfile( Context context, int prefId) {
        for ( ProfileElement element : mProfileElements ) {
            if ( element.mIsActive ) {
                element.apply(context, prefId);
            }
        }
    }
    
    public void applyProfileWithoutSM(Context context) { //apply without SettingManager

        for ( ProfileElement element : mProfileElements ) {
            if ( element.mIsActive ) {
                element.applyWithoutSM(context);
            }
        }
    }
    
    public void applyProfileMerge(Context context) {
        for ( ProfileElement element : mProfileElements ) {
            if ( element.mIsActive ) {
                element.applyMerge(context);
            }
        }
    }
    
    static void createCurrentProfile(Context context, Profile profile) {
        Log.d("SmartPowerService", "createCurrentProfile!");
        for ( ProfileElement pe : profile.mProfileElements ) {
            if (pe.mIsActive) {
                // Any id not handled below leaves the value at 0.
                int value = 0;
                switch (pe.mId) {
                case 2:
                    // Switch states are stored as 1 or 0, while ids 13 and 14 store the integer
                    // reading directly.
                    value = ProfileUtil.getAirplane(context)?1:0;
                    break;
                case 3:
                    value = ProfileUtil.getMobileData(context)?1:0;
                    break;
                case 5:
                    value = ProfileUtil.getAutoSync(context)?1:0;
                    break;
                case 6:
                    value = ProfileUtil.getWifi(context)?1:0;
                    break;
                case 7:
                    value = ProfileUtil.getBluetooth(context)?1:0;
                    break;
                case 8:
                    value = ProfileUtil.getGPS(context)?1:0;
                    break;
                case 9:
                    value = ProfileUtil.getSoundEffects(context)?1:0;
                    break;
                case 11:
                    value = ProfileUtil.getAutoRotate(context)?1:0;
                    break;
                case 13:
                    value = ProfileUtil.getBackLight(context);
                    break;
                case 14:
                    value = ProfileUtil.getScreenTimeout(context);
                    break;
                case 15:
                    float [] animations = ProfileUtil.getOperateAnimations();
                    // Stores 1 when either of the first two animation values is positive; both
                    // must be 0 or below to store 0.
                    if( (animations[0] > 0) || (animations[1] > 0) ) {
                        value = 1;
                    }else {
                        value = 0;
                    }
                    break;
                case 16:
                    value = ProfileUtil.getVibrate(context)?1:0;
                    break;
                }
                // Only active elements are updated; inactive ones keep their previous value.
                pe.mValue = value;
                Log.d("SmartPowerService", "element id = "+pe.mId + ", value = " + value);
            }
        }
    }
}
