/*
 * Converts between an Intent and a JSON object with the keys action, category, data, type and
 * package. intent2Json writes the action, then adds each optional field only when the intent has
 * it. intent4Json reads each key in its own try block, so a missing key skips just that field. The
 * JSON format produced by one is read back by the other.
 */
package com.baidu.service.power;

import android.content.Intent;
import android.net.Uri;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    /**
     * Returns null if any put throws JSONException.
     */
    public static JSONObject intent2Json(Intent intent) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            String action = intent.getAction();
        	jsonObject.put("action", action);
        	
        	JSONArray jsonArray = new JSONArray();
        	
        	Set<String> categories = intent.getCategories();
        	// The category key is omitted entirely when the intent has no categories.
        	if (categories != null) {
            	Iterator<String> iterator = categories.iterator();
            	
            	while(iterator.hasNext()) {
            		jsonArray.put(iterator.next());
            	}
            	jsonObject.put("category", jsonArray);
			}
        	
        	if (intent.getData() != null) {
            	jsonObject.put("data", intent.getData().toString());
			}
        	
        	if (intent.getType() != null) {
        		jsonObject.put("type", intent.getType());
        	} 

        	if (intent.getPackage() != null) {
        		jsonObject.put("package", intent.getPackage());
        	}
        	
        	return jsonObject;
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Never returns null. Unparseable input produces an Intent with nothing set.
     */
    public static Intent intent4Json(String string) {
        JSONObject jsonObject;
        
        Intent intent = new Intent();
        
        try {
        	jsonObject = new JSONObject(string);
        } catch(JSONException e) {
        	return intent;
        }
        
        try {
        	intent.setAction(jsonObject.getString("action"));
		} catch (JSONException e) {
		}
        
        // A missing or non-array category key throws and skips every category.
        try {
        	JSONArray jsonArray = jsonObject.getJSONArray("category");
            for(int i = 0; i < jsonArray.length(); i++){
                String category = jsonArray.getString(i);
                if (category != null) {
                    intent.addCategory(jsonArray.getString(i));
				}
            }
        } catch (JSONException e) {
		}
        
        //处理data和type字段
        Uri dataUri=null;
        // These stay null when their keys are absent, which decides whether the combined
        // data-and-type step runs.
        String dataString = null;
        String type = null;
        
        try {
        	// The data string is parsed with Uri.parse.
        	dataString = jsonObject.getString("data");
            dataUri = Uri.parse(dataString);
            intent.setData(dataUri);
		} catch (JSONException e) {
		}
        
        try {
        	type = jsonObject.getString("type");
            intent.setType(type);
		} catch (JSONException e) {
		}
        
        // setData and setType each clear the other, so set both together
        if (dataString != null && type != null) {
        	intent.setDataAndType(dataUri, type);
		}
        
        try {
        	// Restricts the intent to this package when the key is present.
        	String packageName = jsonObject.getString("package");
            intent.setPackage(packageName);
		} catch (JSONException e) {
		}
        
        return intent;
    }
}
