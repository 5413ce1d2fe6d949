/*
 * Fires when a matching broadcast arrives. The Intent stored under "intent" supplies the action
 * and categories for the IntentFilter. The receiver keeps the arriving Intent and posts onTrigger
 * to the handler. buildExtraData then hands that broadcast's extras to the actions as mExtra.
 */
package com.baidu.ifttt.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.baidu.ifttt.util.JsonUtil;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastTrigger  extends Trigger {
    private Intent mIntent;
    private Intent mReceiveIntent;
    
    public BroadcastTrigger(Intent intent) {
        super(TRIGGER_TYPE_BROADCAST);
        mIntent = intent;
        
    }
    
    /**
     * Unlike the action classes, this constructor ignores a missing "intent" and leaves mIntent
     * null.
     */
    public BroadcastTrigger(JSONObject json) {
        super(json);
        try {
            JSONObject jsonIntent = json.getJSONObject("intent");
            mIntent = JsonUtil.Intent4Json(jsonIntent.toString());
        } catch (JSONException e) {
        }
    }
    
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("intent", JsonUtil.Intent2Json(mIntent));
            return json;
        } catch (JSONException e) {
        }
        return null;
    }
    
    @Override
    public void registerTrigger() {
        IntentFilter broFilter = new IntentFilter();
        
        // A filter with no action matches no broadcast, so registration is skipped.
        String action = mIntent.getAction();
        if (action == null) {
            return;
        }
        broFilter.addAction(action);
        // An incoming broadcast matches only if each of its categories is among these; a broadcast
        // with no categories still matches.
        Set<String> cats = mIntent.getCategories();
        if (cats != null) {
            Iterator<String> it = cats.iterator();
            while (it.hasNext()) {
                broFilter.addCategory(it.next());
            }
        }
        
        mContext.registerReceiver(mReceiver, broFilter);
    }

    @Override
    public void unRegisterTrigger() {
        // Mirrors the early return in registerTrigger, so a receiver that was never registered is
        // not unregistered.
        if (mIntent.getAction() == null) {
            return;
        }
        mContext.unregisterReceiver(mReceiver);
    }
    
    @Override
    protected boolean buildExtraData() {
        // getExtras returns null for a broadcast without extras, so mExtra can be null here.
        mExtra = mReceiveIntent.getExtras();
        return true;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Kept in a field because onTrigger takes no arguments; buildExtraData reads it when
            // the posted runnable runs.
            mReceiveIntent = intent;
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    onTrigger();
                }
            });
        }
    };
}
