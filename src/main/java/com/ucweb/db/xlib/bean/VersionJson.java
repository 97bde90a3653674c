package com.ucweb.db.xlib.bean;

/**
 * The values of assets/version.json: total size of the bundled resources and their version.
 */
public class VersionJson {
	/**
	 * A long, so totals beyond Integer.MAX_VALUE still fit.
	 */
	public long size;
	public int version;

	public VersionJson(long size, int version) {
		this.size = size;
		this.version = version;
	}
}
