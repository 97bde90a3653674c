package com.ucweb.db.xlib.impl;

/**
 * Callbacks of one HTTP request made through NetTools, called on its worker thread: onCreate
 * before the request, onFinish with the body on HTTP 200, onError with the status or "-1".
 */
public interface NetCallbackListener<T> {

	public void onCreate(T param);

	/**
	 * Runs on NetTools' worker thread, so work on views has to be posted to the UI thread.
	 */
	public void onFinish(T response);

	public void onError(T error);
}
