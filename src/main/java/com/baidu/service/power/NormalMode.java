package com.baidu.service.power;

import android.content.Context;

/**
 * The everyday mode. Leaving it records the current settings into its profile, and entering it
 * again applies them, so the settings in use before super mode come back.
 */
public class NormalMode extends PowerMode {

    @Override
    public void applyMode(Context ctx) {
        if (!mIsActive) {
            mProfile.applyProfile(ctx, mId);
        }
        super.applyMode(ctx);
    }

    @Override
    public void unapplyMode(Context ctx) {
        if (mIsActive) {
            Profile.createCurrentProfile(ctx, mProfile);
        }
        ProfileStateMachine.reset(mId);
        super.unapplyMode(ctx);
    }
}
