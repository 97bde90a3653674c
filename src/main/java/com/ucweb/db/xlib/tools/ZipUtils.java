/*
 * Packs a collection of files into one flat zip archive and passes any I/O error to the caller.
 */
package com.ucweb.db.xlib.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Zips the given files (by their names, directories skipped) into zipFile.
	 */
	public static void zipFiles(Collection<File> resFileList, File zipFile) throws IOException {
		ZipOutputStream zipout = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			byte[] buf = new byte[8192];
			for (File f : resFileList) {
				if (!f.isFile()) {
					continue;
				}
				// Only the file name is used, so the folder structure is lost; two files with the
				// same name make putNextEntry throw a ZipException.
				zipout.putNextEntry(new ZipEntry(f.getName()));
				InputStream in = new FileInputStream(f);
				try {
					int n;
					while ((n = in.read(buf)) != -1) {
						zipout.write(buf, 0, n);
					}
				} finally {
					in.close();
				}
				zipout.closeEntry();
			}
		} finally {
			// Closing writes the archive's central directory; after a failure, a partial zip stays
			// at zipFile.
			zipout.close();
		}
	}
}
