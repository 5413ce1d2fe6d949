/*
 * Subclasses supply toJson. The serialized string is built once and cached, and equals and
 * hashCode both compare that cached string.
 */
package com.baidu.ifttt.util;

import org.json.JSONObject;

public abstract class Jsonable {
    /**
     * Once set, the cache is not rebuilt, so later changes to subclass state do not affect
     * equality or hashing.
     */
    private String mJsonString = null;
    
    public String getJsonString() {
        if (mJsonString == null) {
            JSONObject json = toJson();
            if (json != null) mJsonString = json.toString();
        }
        return mJsonString;
    }
    
    public abstract JSONObject toJson();
    
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        String stringObj = ((Jsonable)object).getJsonString();
        // This call fills mJsonString for this object before the comparison below.
        getJsonString();
        
        // Two objects whose toJson returns null are never equal, not even to themselves.
        if (stringObj == null || mJsonString == null) {
            return result;
        }
        
        if (stringObj.equals(mJsonString)) result = true;
        return result;
    }
    
    @Override
    public int hashCode() {
        String stringThis = getJsonString();
        return stringThis.hashCode();
    }

}
