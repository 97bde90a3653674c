/*
 * Fetches a versioned archive from a URL into an app-private folder and records in the "ACCS_SDK"
 * preferences which version folder is ready to load. tryUpdate compares the offered version with
 * the stored one and runs download on a background thread. download streams the bytes to a file
 * and calls onDownloadSucc only when the copy finished without an exception. onDownloadSucc builds
 * a DexClassLoader over that file and writes the folder, version and done flag in one commit.
 */
package com.taobao.accs.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class UpdateManager {


	private static UpdateManager sInstance = null;

	private Context mContext;

	/**
	 * True from the moment a download thread is scheduled until it ends; it is read and written
	 * only under this instance's lock, so at most one download runs at a time.
	 */
	private boolean updating = false;

	private UpdateManager(Context context) {
		mContext = context;
	}

	public static synchronized UpdateManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new UpdateManager(context);
		}
		return sInstance;
	}

	public synchronized void tryUpdate(final String url, final int version) {

		if (updating) {
			return;
		}

		SharedPreferences sp = mContext.getSharedPreferences("ACCS_SDK", 0);
		boolean update_done =sp.getBoolean("update_done", false);
		int cur_version = sp.getInt("update_verion", 138);

		// Until some download has completed, any offered version is fetched; after that only a
		// higher one is, e.g. with 140 stored, 141 is fetched and 140 is skipped.
		boolean need_update = update_done ? cur_version < version : true;

		if (!need_update) {
			return;
		}

		updating = true;

		new Thread() {
			public void run() {

				String fileName = "accs.zip";

				// Each version gets its own folder, e.g. version 141 is written to "version141".
				String dirName = "version" + version;

				download(url, fileName, dirName, version);
				// A finished or failed download lets a later offer try again.
				synchronized (UpdateManager.this) {
					updating = false;
				}
			}

		}.start();

	}

	private void download(String httpUrl, String fileName, String dir, int version) {

		File dirFile = new File(mContext.getDir("accs", 0), dir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		URL url = null;
		File targetFile = new File(dirFile, fileName);

		try {
			url = new URL(httpUrl);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return;
		}

		try {
			URLConnection conn = url.openConnection();
			// Both streams are closed also when a read or write fails.
			try (InputStream inStream = conn.getInputStream();
					FileOutputStream fs = new FileOutputStream(targetFile)) {
				byte[] buffer = new byte[1204];
				int byteread = 0;
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
			}
			// Reached only when the whole stream was copied; on an I/O error the catches below
			// skip it, so the stored preferences stay as they were and a later tryUpdate fetches
			// again.
			onDownloadSucc(fileName, dir, version);
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
	}

	private void onDownloadSucc(String fileName, String dir, int version) {
		SharedPreferences sp = mContext.getSharedPreferences("ACCS_SDK", 0);

		SharedPreferences.Editor editor = sp.edit();

		if (!TextUtils.isEmpty(dir)) {
			editor.putString("update_folder", dir);
		}

		editor.putInt("update_verion", version);
		File dirFile = new File(mContext.getDir("accs", 0), dir);
		File jarFile = new File(dirFile, fileName);
		DexClassLoader dexClassLoader = new DexClassLoader(jarFile.getAbsolutePath(), dirFile.getAbsolutePath(), null,
				UpdateManager.class.getClassLoader());
		if(dexClassLoader!=null){
			editor.putBoolean("update_done", true);
		}

		editor.commit();

	}

}
