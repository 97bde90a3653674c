package com.ucweb.db.xlib.impl;

/**
 * Result of an install step: code 1 ok, -1 failed, -2 old file MD5 wrong, -3 no space (msg = MB
 * short), see Installer.INATSLL_*.
 */
public interface DBCallbackListener<T> {

	public void callBack(int code, T msg);
}
