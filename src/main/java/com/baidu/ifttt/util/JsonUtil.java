/*
 * Copies an Intent's action, categories, data URI (as a string), MIME type and package into a
 * JSONObject and rebuilds an Intent from such JSON. No other Intent fields are carried.
 * Intent4Json reads each key in its own try block, so a missing or malformed key skips that field
 * only and the rest still apply.
 */
package com.baidu.ifttt.util;

import android.content.Intent;
import android.net.Uri;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	public static final String TAG = "Ifttt-JsonUtil";
	
	/**
	 * Returns null if any put throws JSONException. With org.json, putting a null action removes
	 * the "action" key instead of storing null.
	 */
	public static JSONObject Intent2Json(Intent nextIntent) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", nextIntent.getAction());
			JSONArray array = new JSONArray();
			Set<String> nextCategory = nextIntent.getCategories();
			if (nextCategory != null) {
    			Iterator<String> iterator = nextCategory.iterator();
    			while (iterator.hasNext()) {
    				array.put(iterator.next());
    			}
    			// The "category" key is written only when the intent has categories.
    			json.put("category", array);
            }
			if (nextIntent.getData() != null) {
			    json.put("data", nextIntent.getData().toString());
			}
			if (nextIntent.getType() != null) {
			    json.put("type", nextIntent.getType());
			}
			if (nextIntent.getPackage() != null) {
			    json.put("package", nextIntent.getPackage());
			}
			return json;
		} catch (JSONException e) {
		}
		return null;
	}
	
	/**
	 * Never returns null. Text that is not a JSON object yields an empty Intent.
	 */
	public static Intent Intent4Json(String jsonStr) {
	    Intent nextIntent = new Intent();
        JSONObject json = null;
        
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            return nextIntent;
        }
        
        try {
            nextIntent.setAction(json.getString("action"));
        } catch (JSONException e) {
            
        }
        
        try {
            // getString coerces non-string elements to their string form before addCategory.
            JSONArray array = json.getJSONArray("category");
            for (int i = 0; i < array.length(); i++) {
                String cat = array.getString(i);
                if (cat != null) {
                    nextIntent.addCategory(array.getString(i));
                }
            }
        } catch (JSONException e) {
        }
        // data, type and uri are declared outside the try blocks so the combined check below can
        // see whether both were read.
        String data = null;
        String type = null;
        Uri uri = null;
        try {
            data = json.getString("data");
            uri = Uri.parse(data);
            nextIntent.setData(uri);
        } catch (JSONException e) {
        }
        try {
            type = json.getString("type");
            nextIntent.setType(type);
        } catch (JSONException e) {
        }
        
        // setData and setType clear each other, so set both together
        if (data != null && type != null) {
            nextIntent.setDataAndType(uri, type);
        }
        String pkg = null;
        try {
            pkg = json.getString("package");
            // A missing "package" key leaves the package unset.
            nextIntent.setPackage(pkg);
        } catch (JSONException e) {
        }
        
        return nextIntent;
	}
}
