/*
 * Small string helpers: a null-or-empty test and reading a whole stream as UTF-8 text.
 */
package com.ucweb.db.xlib.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringTools {

	public static boolean isEmptyOrNull(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String InputStreamTOString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// The bytes are decoded only once the stream is done, so a multi-byte character split
			// across two 4096-byte reads stays whole.
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			// The stream is closed even when a read fails; the IOException still reaches the
			// caller.
			in.close();
		}
	}
}
