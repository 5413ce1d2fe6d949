/*
 * Calls onTrigger on each change reported for mUri or its descendants, through a ContentObserver
 * running on mHandler; mUri must hold the URI by the time registerTrigger runs, and
 * unRegisterTrigger removes only the observer made by the latest registration.
 */
package com.baidu.ifttt.trigger;

import android.database.ContentObserver;
import android.net.Uri;

import org.json.JSONObject;

public class BaseProviderTrigger extends Trigger {
    protected Uri mUri;
    private ContentObserver mObserver;

    public BaseProviderTrigger(JSONObject json) {
        super(json);
    }

    @Override
    public void registerTrigger() {
        mObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                onTrigger();
            }
        };
        mContext.getContentResolver().registerContentObserver(mUri, true, mObserver);
    }

    @Override
    public void unRegisterTrigger() {
        mContext.getContentResolver().unregisterContentObserver(mObserver);
    }
}
