package com.baidu.service.power;

import android.content.Context;

/**
 * The power saving mode. Entering it applies its profile; leaving it releases the holds that
 * profile took, so the mode entered next can switch those features back on.
 */
public class SuperMode extends PowerMode {

    @Override
    public void applyMode(Context ctx) {
        if (!mIsActive) {
            mProfile.applyProfile(ctx, mId);
        }
        super.applyMode(ctx);
    }

    @Override
    public void unapplyMode(Context ctx) {
        ProfileStateMachine.reset(mId);
        super.unapplyMode(ctx);
    }
}
