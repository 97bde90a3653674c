/*
 * Thin wrappers over Android Log that share one tag and write output only when the AppManager
 * print-log flag is set.
 */
package com.ucweb.db.xlib.tools;

import android.util.Log;

import com.ucweb.db.xlib.AppManager;

public class DBLog {
	public static String DBLOGTAG = "DBLog";
	
	public static void e(String log) {
		// A null message is replaced with the text "null", so it is still logged as readable text.
		if(log==null){
			log = "null";
		}
		if(AppManager.getAppManager().isPrintLog()){
			Log.e(DBLOGTAG, log);
		}
	}
	public static void v(String log) {
		if(log==null){
			log = "null";
		}
		if(AppManager.getAppManager().isPrintLog()){
			Log.v(DBLOGTAG, log);
		}
	}
	public static void w(String log) {
		if(log==null){
			log = "null";
		}
		if(AppManager.getAppManager().isPrintLog()){
			Log.w(DBLOGTAG, log);
		}
	}
	public static void i(String log) {
		if(log==null){
			log = "null";
		}
		if(AppManager.getAppManager().isPrintLog()){
			Log.i(DBLOGTAG, log);
		}
	}
}
