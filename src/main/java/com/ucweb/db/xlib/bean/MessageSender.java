package com.ucweb.db.xlib.bean;

/**
 * Delivers a Java-side event (action, key, message) to the game.
 */
public interface MessageSender {

	/**
	 * Receives an action id, a key and a message text for the game.
	 */
	public void send(String ActionID, String key, String msg);
}
