package com.ucweb.db.xlib.swan;

/**
 * Keys of a push message's id (long) and type (int) in the launcher's extras.
 */
public class SwanNotification {

	public static final String SWAN_KEY_SWAN_ID = "swan_id";
	public static final String SWAN_KEY_SWAN_TYPE = "swan_type";
}
