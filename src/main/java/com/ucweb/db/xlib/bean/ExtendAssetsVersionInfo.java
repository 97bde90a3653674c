/*
 * Holds one extra asset's version entry parsed from JSON, sorts entries by index, and writes the
 * same seven keys back out through toJsonObject.
 */
package com.ucweb.db.xlib.bean;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtendAssetsVersionInfo implements Comparable<ExtendAssetsVersionInfo>{
    public String target;
    public int version;
    public int index;
    public long size;
    public String md5;
    public boolean isZip = false;
	
    /**
     * Any exception stops parsing at the failing key and leaves the rest at their defaults; isZip
     * alone is optional and defaults to false.
     */
    public ExtendAssetsVersionInfo(JSONObject jsonObject) {
	   infoJson = jsonObject;
	   try {
			target = infoJson.getString("target");
			version = infoJson.getInt("version");
			index = infoJson.getInt("index");
			size = infoJson.getLong("size");
			md5 = infoJson.getString("md5").toLowerCase(Locale.ENGLISH);
			isZip = infoJson.optBoolean("isZip", false);
			adler32 = infoJson.getString("adler32");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * These initializers run before the constructor body despite their position, so the values the
     * constructor assigns are kept.
     */
    private JSONObject infoJson=null;
    public String adler32 = "";
    
    public JSONObject getInfoJson(){
    	return infoJson;
    }
    
    public Integer getOrder() {

	return index;
    }

    /**
     * Sorts ascending by index, so index 1 comes before index 3.
     */
    @Override
    public int compareTo(ExtendAssetsVersionInfo another) {
	return getOrder().compareTo(another.getOrder());
    }
    public JSONObject toJsonObject(){
    	JSONObject jsonObject = new JSONObject();
    	try {
			jsonObject.put("target", target);
			jsonObject.put("version", version);
			jsonObject.put("index", index);
			jsonObject.put("size", size);
			jsonObject.put("md5", md5);
			jsonObject.put("isZip", isZip);
			jsonObject.put("adler32", adler32);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	return jsonObject;
    }
    
    
    
}
