package com.ucweb.db.xlib.impl;

/**
 * Progress of a copy or an unzip: onCreate with the number of entries before anything is written,
 * update with the bytes of each chunk, then onFinish or onError.
 */
public interface CopyFileListener<T> {

	public void onCreate(int all, T paremt);

	public void update(long part, T paremt);

	public void onFinish(T paremt);

	public void onError(T paremt);
}
