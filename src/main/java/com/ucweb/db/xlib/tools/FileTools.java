package com.ucweb.db.xlib.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import com.ucweb.db.xlib.impl.CopyFileListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

public class FileTools {

	public static String getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * Free space of the external storage in MB.
	 */
	public static int getAvailaleSize() {
		StatFs stat = new StatFs(getExternalStorageDirectory());
		// Whole MB rounded down: 1,572,864,000 free bytes gives 1500.
		return (int) (stat.getAvailableBytes() / 1024 / 1024);
	}

	/**
	 * True if name is a file in the APK's assets (a directory or a missing name gives false).
	 */
	public static boolean existsFileInAssest(AssetManager am, String name) {
		try {
			InputStream in = am.open(name);
			in.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies an asset to destPath, telling the listener the bytes of each chunk, then onFinish or
	 * onError.
	 */
	public static void copyFile(String assetName, Context context, String destPath, CopyFileListener<String> listener) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(assetName);
			File dest = new File(destPath);
			// destPath must name a folder, because mkdirs runs on its parent.
			dest.getParentFile().mkdirs();
			out = new FileOutputStream(dest);
			// Comes after both streams are open, so a failure to open reaches only onError.
			listener.onCreate(1, assetName);
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				listener.update(n, assetName);
			}
			// Closed before onFinish, so a failure on close is reported through onError. Setting
			// it to null keeps the finally block from closing it again.
			out.close();
			out = null;
			listener.onFinish(destPath);
		} catch (IOException e) {
			e.printStackTrace();
			listener.onError(e.toString());
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * Copies src to dst (making dst's folder); an existing dst is kept unless overwrite.
	 */
	public static boolean copyFile(File src, File dst, boolean overwrite) {
		// Returns false without copying when src is not a regular file, or when dst exists and
		// overwrite is off.
		if (!src.isFile() || (dst.exists() && !overwrite)) {
			return false;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			dst.getParentFile().mkdirs();
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * Writes exactly content (UTF-8) to file, making its folder.
	 */
	public static boolean writeString2File(String content, File file) {
		OutputStream out = null;
		try {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			// Opening truncates any old content, so the file ends up holding only this text.
			out.write(content.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * The whole content of file, or null when it can't be read.
	 */
	public static String readStringFromFile(File file) {
		if (!file.isFile()) {
			return null;
		}
		try {
			// InputStreamTOString closes the stream itself.
			return StringTools.InputStreamTOString(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Deletes a file or a whole folder; it is renamed first so that a new file of the same name
	 * can be made at once.
	 */
	public static boolean deleteFileSafely(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		// The temporary name is the path with the current millis appended, so /a/b at 123456
		// becomes /a/b123456.
		File tmp = new File(file.getAbsolutePath() + System.currentTimeMillis());
		if (file.renameTo(tmp)) {
			return delete(tmp);
		}
		// If the rename fails, the file is deleted where it is.
		return delete(file);
	}

	/**
	 * Deletes a file or a folder with all it holds.
	 */
	public static boolean delete(File file) {
		// listFiles is null for a plain file, so one call handles both files and folders. Children
		// go first because a folder must be empty to delete, and the result reflects only the top
		// entry.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	/**
	 * Hex MD5 of the file, null when it can't be read.
	 */
	public static String getFileMD5(String path) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// Two lowercase hex digits per byte, so an MD5 is 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure, including a missing file, gives null.
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * All files under dir, folders walked through.
	 */
	public static ArrayList<File> refreshFileList(String dir) {
		ArrayList<File> list = new ArrayList<File>();
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// Folders themselves are not listed, only their files. A missing or unreadable
					// dir gives an empty list.
					list.addAll(refreshFileList(f.getAbsolutePath()));
				} else {
					list.add(f);
				}
			}
		}
		return list;
	}

	/**
	 * Accepts null, and errors from close are dropped.
	 */
	public static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
