package com.ucweb.db.xlib.impl;

/**
 * Progress of a copy or an unzip: onCreate with the number of entries before anything is written,
 * update with the bytes of each chunk, then onFinish or onError.
 */
public interface CopyFileListener<T> {

	public void onCreate(int all, T name);

	/**
	 * part is the byte count of one chunk, not a running total, so sum it for progress.
	 */
	public void update(long part, T name);

	public void onFinish(T path);

	public void onError(T error);
}
