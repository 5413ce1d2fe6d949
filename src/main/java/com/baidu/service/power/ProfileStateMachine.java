/*
 * Arbitrates device settings that several requesters share, keeping one static int bitmask per
 * setting with one bit per requester id. A request to turn a setting off sets that requester's bit
 * and is written at once. A request to turn it on clears the bit and is written only when no bit
 * is left. Most setters first return when the device already matches the request, leaving the mask
 * untouched. The reset methods clear bits without changing any device setting.
 */
package com.baidu.service.power;

import android.content.Context;

class ProfileStateMachine {
    static int mAirPlane;
    static int mMobileData;
    static int mAutoSync;
    static int mWifi;
    static int mBluetooth;
    static int mGps;
    static int mFeedback;
    static int mAutoRotate;
    static int mCpu;
    static int mScreenTimeout;
    static int mAnimation;
    static int mVibrate;

    /**
     * Screen timeouts in milliseconds are split at this value: above 15000 counts as on, and 15000
     * or less counts as off, for masking.
     */
    static final int TIMEOUT_MIN = 15000;

    /**
     * Clears every requester's bit in every mask, while the device settings stay as they are.
     */
    static void reset() {
        mAirPlane = 0;
        mMobileData = 0;
        mAutoSync = 0;
        mWifi = 0;
        mBluetooth = 0;
        mGps = 0;
        mFeedback = 0;
        mAutoRotate = 0;
        mCpu = 0;
        mScreenTimeout = 0;
        mAnimation = 0;
        mVibrate = 0;
    }

    /**
     * Drops one requester's holds; id 3 clears bit value 8 (1 << 3) in every mask. A setting that
     * requester held off stays off until some requester asks for it on.
     */
    static void reset(int id) {
        mAirPlane &= ~(1 << id);
        mMobileData &= ~(1 << id);
        mAutoSync &= ~(1 << id);
        mWifi &= ~(1 << id);
        mBluetooth &= ~(1 << id);
        mGps &= ~(1 << id);
        mFeedback &= ~(1 << id);
        mAutoRotate &= ~(1 << id);
        mCpu &= ~(1 << id);
        mScreenTimeout &= ~(1 << id);
        mAnimation &= ~(1 << id);
        mVibrate &= ~(1 << id);
    }

    static void setAirPlane(Context ct, int id, boolean desired) {
        boolean value = ProfileUtil.getAirplane(ct);
        // A request that matches the device records no bit. If airplane mode is already off, an
        // off request leaves the mask as it was, so that requester holds nothing.
        if (value && desired || !value && !desired) {
            return ;
        }

        if (desired) {
            mAirPlane &= ~(1 << id);
        } else {
            mAirPlane |= (1 << id);
        }

        // Off is written at once. On is written only when the mask is empty, so one remaining
        // holder keeps the setting off.
        if (!desired || desired && mAirPlane == 0) {
            ProfileUtil.setAirPlane(ct, desired);
        }
    }

    static void setMobileData(Context ct, int id, boolean desired) {
        boolean value = ProfileUtil.getMobileData(ct);
        if (value && desired || !value && !desired) {
            return ;
        }

        if (desired) {
            mMobileData &= ~(1 << id);
        } else {
            mMobileData |= (1 << id);
        }

        if (!desired || desired && mMobileData == 0) {
            ProfileUtil.setMobileData(ct, desired);
        }
    }

    static void setAutoSync(Context ct, int id, boolean desired) {
        boolean value = ProfileUtil.getAutoSync(ct);
        if (value && desired || !value && !desired) {
            return ;
        }

        if (desired) {
            mAutoSync &= ~(1 << id);
        } else {
            mAutoSync |= (1 << id);
        }

        if (!desired || desired && mAutoSync == 0) {
            ProfileUtil.setAutoSync(ct, desired);
        }
    }

    /**
     * Trace: requester 1 turns Wi-Fi off, so mWifi = 0b10 and Wi-Fi goes off. The user turns it
     * on, and requester 3 asks off, giving mWifi = 0b1010 with Wi-Fi off. Requester 1 asks on:
     * mWifi becomes 0b1000, not zero, so Wi-Fi stays off. Requester 3 asks on: mWifi becomes 0 and
     * Wi-Fi turns on.
     */
    static void setWifi(Context ct, int id, boolean desired) {
        Log.d("SmartPowerService", "setWifi----> desired = " + desired + ", count = " + mWifi + ", id = " + id);

        boolean value = ProfileUtil.getWifi(ct);
        if (value && desired || !value && !desired) {
            return ;
        }

        if (desired) {
            mWifi &= ~(1 << id);
        } else {
            mWifi |= (1 << id);
        }

        Log.d("SmartPowerService", "setWifi----> desired = " + desired + ", count = " + mWifi);

        if (!desired || desired && mWifi == 0) {
            ProfileUtil.setWifi(ct, desired);
        }
    }

    static void setBluetooth(Context ct, int id, boolean desired) {
        boolean value = ProfileUtil.getBluetooth(ct);
        if (value && desired || !value && !desired) {
            return ;
        }

        if (desired) {
            mBluetooth &= ~(1 << id);
        } else {
            mBluetooth |= (1 << id);
        }

        Log.d("SmartPowerService", "setBluetooth----> desired = " + desired + ", count = " + mBluetooth);

        if (!desired || desired && mBluetooth == 0) {
            ProfileUtil.setBluetooth(ct, desired);
        }
    }

    static void enableGPS(Context ct, int id, boolean desired) {
        boolean value = ProfileUtil.getGPS(ct);
        if (value && desired || !value && !desired) {
            return ;
        }

        if (desired) {
            mGps &= ~(1 << id);
        } else {
            mGps |= (1 << id);
        }

        Log.d("SmartPowerService", "enableGPS----> desired = " + desired + ", count = " + mGps);

        if (!desired || desired && mGps == 0) {
            ProfileUtil.enableGPS(ct, desired);
        }
    }

    static void enableFeedback(Context ct, int id, boolean desired) {
        boolean value = ProfileUtil.getSoundEffects(ct);
        if (value && desired || !value && !desired) {
            return ;
        }

        if (desired) {
            mFeedback &= ~(1 << id);
        } else {
            mFeedback |= (1 << id);
        }

        if (!desired || desired && mFeedback == 0) {
            ProfileUtil.enableSoundEffects(ct, desired);
        }
    }

    static void setAutoRotate(Context ct, int id, boolean desired) {
        boolean value = ProfileUtil.getAutoRotate(ct);
        if (value && desired || !value && !desired) {
            return ;
        }

        if (desired) {
            mAutoRotate &= ~(1 << id);
        } else {
            mAutoRotate |= (1 << id);
        }

        if (!desired || desired && mAutoRotate == 0) {
            ProfileUtil.setAutoRotate(ct, desired);
        }
    }

    /**
     * No read of the current state comes first, so every call updates the mask. true, lowering the
     * frequency, is written only when the mask is empty, while false is written at once.
     */
    static void downCpuFreq(Context ct, int id, boolean desired) {
        if (desired) {
            mCpu &= ~(1 << id);
        } else {
            mCpu |= (1 << id);
        }

        if (!desired || desired && mCpu == 0) {
            ProfileUtil.downCpuFreq(ct, desired);
        }
    }

    /**
     * Backlight has no mask: id is not read and the value goes straight to ProfileUtil. setRinger
     * below works the same way.
     */
    static void setBackLight(Context ct, int id, int value) {
        ProfileUtil.setBackLight(ct, value);
    }

    /**
     * Values are compared by class, not by number. Value 60000 with current 30000 are both above
     * TIMEOUT_MIN, so the call returns with nothing written. Value 30000 with current 10000 clears
     * the bit and writes 30000 only if the mask is then zero. Value 10000 with current 30000 sets
     * the bit and writes 10000.
     */
    static void setScreenTimeout(Context ct, int id, int value) {

        int current = ProfileUtil.getScreenTimeout(ct);

        if (value > TIMEOUT_MIN && current > TIMEOUT_MIN || value <= TIMEOUT_MIN && current <= TIMEOUT_MIN) {
            return ;
        }

        if (value > TIMEOUT_MIN) {
            mScreenTimeout &= ~(1 << id);
        } else {
            mScreenTimeout |= (1 << id);
        }

        if (value <= TIMEOUT_MIN || value > TIMEOUT_MIN && mScreenTimeout == 0) {
            ProfileUtil.setScreenTimeout(ct, value);
        }
    }

    /**
     * current holds the window and transition scales. A value above zero returns if either scale
     * is above zero, and zero returns if either scale is zero, so a device with one scale off and
     * one on ignores both kinds of request. Otherwise both scales are written together under the
     * same off-at-once, on-when-empty rule.
     */
    static void setAnimations(int value, int id) {

        float[] current = ProfileUtil.getOperateAnimations();

        if (value > 0 && (current[0] > 0 || current[1] > 0) || value == 0 && (current[0] == 0 || current[1] == 0)) {
            return ;
        }

        if (value > 0) {
            mAnimation &= ~(1 << id);
        } else {
            mAnimation |= (1 << id);
        }

        if (value == 0 || value > 0 && mAnimation == 0) {
            ProfileUtil.operateAnimations(0, value);
            ProfileUtil.operateAnimations(1, value);
        }
    }

    static void setRinger(Context ct, int value) {
        ProfileUtil.setRinger(ct, value);
    }
}
