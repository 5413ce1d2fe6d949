/*
 * Reads the "uri" string into the inherited mUri and writes it back out in toJson; everything else
 * comes from BaseProviderTrigger.
 */
package com.baidu.ifttt.trigger;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderTrigger extends BaseProviderTrigger {
    
    public ProviderTrigger(JSONObject json) {
        super(json);
        String strUri;
        try {
            strUri = json.getString("uri");
            // getString throws for a missing key. The exception is swallowed, so mUri keeps
            // whatever value the base class gave it.
            if (strUri != null) {
                mUri = Uri.parse(strUri);
            }
        } catch (JSONException e) {
        }
    }
    
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("uri", mUri.toString());
            return json;
        } catch (JSONException e) {
        }
        return null;
    }
}
