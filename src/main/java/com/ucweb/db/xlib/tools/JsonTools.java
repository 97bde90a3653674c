/*
 * Reads a whole input stream into a string and parses it with org.json as an object or an array,
 * printing stack traces instead of throwing.
 */
package com.ucweb.db.xlib.tools;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonTools {
	
	/**
	 * 将字符串流转成JSON
	 * @param input
	 * @return
	 */
	public static JSONObject inputStream2Json(InputStream input){
		String inputStr = "";
		JSONObject json = null;
		try {
			inputStr = StringTools.InputStreamTOString(input);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// If reading fails, inputStr stays empty and parsing it throws JSONException, so both
			// read and parse failures return null; callers must check for null.
			json = new JSONObject(inputStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	
	/**
	 * 将字符串数组流，转成JSONArray形式
	 * @param input
	 * @return
	 */
	public static JSONArray inputStream2JsonArray(InputStream input){
		String inputStr = "";
		JSONArray json = null;
		try {
			inputStr = StringTools.InputStreamTOString(input);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			json = new JSONArray(inputStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
}
