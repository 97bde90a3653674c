/*
 * Extracts a zip archive entry by entry into a target folder and reports progress to a
 * CopyFileListener.
 */
package com.ucweb.db.xlib.tools;

import com.ucweb.db.xlib.impl.CopyFileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipTools {

	/**
	 * Extracts zipFile into folderPath on the calling thread: onCreate(entry count) before any
	 * entry is written, update per chunk, then onFinish or onError before it returns.
	 */
	public static void upZipFile(File zipFile, String folderPath, CopyFileListener<String> listener) {
		ZipFile zf = null;
		try {
			zf = new ZipFile(zipFile);
			// The count from size() includes directory entries, which add no bytes and trigger no
			// update calls.
			listener.onCreate(zf.size(), zipFile.getName());
			File folder = new File(folderPath);
			byte[] buf = new byte[8192];
			for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
				ZipEntry entry = en.nextElement();
				File out = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are created here because a file entry may come before its folder
				// entry, or the archive may hold no folder entry at all.
				out.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream os = new FileOutputStream(out);
				try {
					int n;
					while ((n = in.read(buf)) != -1) {
						os.write(buf, 0, n);
						listener.update(n, entry.getName());
					}
				} finally {
					os.close();
					in.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			listener.onError(e.toString());
			// A failure reports onError and returns before onFinish. Files written so far stay on
			// disk, and the finally block still closes the archive.
			return;
		} finally {
			if (zf != null) {
				try {
					zf.close();
				} catch (Exception e) {
				}
			}
		}
		// onFinish runs only after the archive has been closed, and it receives the target folder
		// rather than the zip.
		listener.onFinish(folderPath);
	}
}
