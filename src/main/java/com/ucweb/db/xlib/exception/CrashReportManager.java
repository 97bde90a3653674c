/*
 * Detects crash output left in the log folder under the game resource directory, zips that folder
 * and posts the archive with device and version details as a multipart HTTP request. autoCheck
 * drives the flow: checkLogDir scans the listing from getLogFiles, doZipLogDir rebuilds log.zip
 * inside the same folder, and doUploadCrashZip sends it. Only when the server reports success does
 * it delete the archive and clear the folder. The crash timestamp written by DBUncaughtException
 * and a start timestamp are turned here into an alive time, which is cached in the log folder.
 */
package com.ucweb.db.xlib.exception;

import android.os.Build;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.Constants;
import com.ucweb.db.xlib.bridge.GameBridge;
import com.ucweb.db.xlib.tools.DBLog;
import com.ucweb.db.xlib.tools.FileTools;
import com.ucweb.db.xlib.tools.JsonTools;
import com.ucweb.db.xlib.tools.ZipUtils;
import com.ucweb.db.xlib.tools.network.NetTools;
import com.ucweb.db.xlib.ui.activity.base.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class CrashReportManager {
	public static native void initBreakPad(final String logDir);

	/**
	 * getManager returns this instance, creating it on the first call.
	 */
	static CrashReportManager crashReportManager = null;

	public static CrashReportManager getManager() {
		if (crashReportManager == null) {
			crashReportManager = new CrashReportManager();
		}
		return crashReportManager;
	}

	public static final String CRASH_MSG_TXT = "crash_msg.txt";

	public static final String LOG_DIR = "log";

	public final String LOG_ZIP = "log.zip";

	/**
	 * Lists resDir + "log"; the resource directory path is joined without a separator, so it has
	 * to end with one. Returns null when the path is not a directory or did not exist; in the
	 * second case the folder is created so later calls find it.
	 */
	public File[] getLogFiles() {
		File[] files = null;
		String resDirPath = AppManager.getAppManager().getSettingInfo()
				.getGameResDir();
		String logDirPath = resDirPath + LOG_DIR; 
		File logDir = new File(logDirPath);
		if (logDir.exists()) {
			if (logDir.isDirectory()) {
				files = logDir.listFiles();
			}
		} else {
			logDir.mkdirs();// 创建
			logDir.mkdir();
		}
		return files;
	}

	/**
	 * True when any entry's name ends in "dmp", which includes the ".log.jdmp" text logs written
	 * by DBUncaughtException; a null listing gives false.
	 */
	public boolean checkLogDir() {
		boolean isThereCrashFile = false;
		File[] files = getLogFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().endsWith("dmp")) {
					isThereCrashFile = true;
				}
			}
		}
		return isThereCrashFile;
	}

	/**
	 * Packs every entry of the log folder into log.zip inside that same folder and returns its
	 * absolute path, or null when the folder could not be listed or zipping threw.
	 */
	public String doZipLogDir() {
		String zipDirPath = null;
		String resDirPath = AppManager.getAppManager().getSettingInfo()
				.getGameResDir();
		File logZipFile = new File(resDirPath + LOG_DIR + File.separator + LOG_ZIP);
		// The old archive is removed first so a stale log.zip from an earlier run is not listed
		// and packed into the new one.
		if (logZipFile.exists()) {
			FileTools.deleteFileSafely(logZipFile);
		}
		File[] files = getLogFiles();
		if (files != null) {
			ArrayList<File> fileList = new ArrayList<File>();
			Collections.addAll(fileList, files);
			try {
				ZipUtils.zipFiles(fileList, logZipFile);
				zipDirPath = logZipFile.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return zipDirPath;
	}

	/**
	 * Posts the archive to the configured upload URL with 5-second connect and read timeouts, and
	 * returns true only when the response is JSON whose "result" is "1". Any exception, including
	 * the one BasicResponseHandler throws for a status of 300 or more, leaves the result false.
	 */
	public boolean doUploadCrashZip(BaseActivity act, final String zipPath) {
		boolean isUploaded = false;
		File logZipFile = new File(zipPath);

		String url = AppManager.getAppManager().getSettingInfo()
				.getUpLoadFileUrl();
		System.out.println("url = " + url);
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParams = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 5 * 1000);
		HttpPost httppost = new HttpPost(url);

		try {
			MultipartEntity entityBuilder = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			FileBody uploadFilePart = new FileBody(logZipFile);
			entityBuilder.addPart("REPORT_FILE", uploadFilePart);
			// Whitespace is stripped from the model name, e.g. "ABC 12" is sent as "ABC12".
			entityBuilder.addPart("mobile", new StringBody(Build.MODEL
					.replaceAll("\\s*", "")));
			// Stays 0 if the lookup throws, so the upload still goes ahead without a network type.
			int netType = 0;
			try {
				netType = NetTools.getNetConnectionType(act);
			} catch (Exception e) {
				e.printStackTrace();
			}
			entityBuilder.addPart("net", new StringBody(netType + ""));// 联网方式
			entityBuilder.addPart("os", new StringBody("android"));
			entityBuilder
					.addPart("imei", new StringBody(GameBridge.getPhoneIMEI()));// 手机IMEI号
			entityBuilder.addPart("imsi",
					new StringBody(GameBridge.getPhoneIMSI()));// 手机IMSI号
			entityBuilder.addPart("brand", new StringBody(GameBridge.getBrand()));// 手机品牌型号
			entityBuilder.addPart("app_v",
					new StringBody(act.getVersionName()));// app版本号
			entityBuilder.addPart("os_v",
					new StringBody(GameBridge.getOSVersion()));// 系统版本ROM Version
			entityBuilder.addPart("cpu_t", new StringBody(GameBridge.getCPUAPI()));// CPU型号
			entityBuilder.addPart("device_id",
					new StringBody(GameBridge.getAndroidId()));
			entityBuilder.addPart("device_mark",
					new StringBody(GameBridge.getDBMachineId()));

			entityBuilder.addPart("ram",
					new StringBody(GameBridge.getTotalMemory() + ""));
			entityBuilder.addPart("rom", new StringBody(GameBridge
					.getTotalSDcardBlockSize()
					+ ""));

			// res_v
			File versionJSonFile = new File(AppManager.getAppManager()
					.getSettingInfo().getGameResDir()
					+ "version.json");

			// res_v and lib_v are optional parts: each is added only when its version.json exists
			// and has a "version" string.
			if (versionJSonFile.exists()) {
				JSONObject versionJson = JsonTools
						.inputStream2Json(new FileInputStream(versionJSonFile));
				try {
					String res_v = versionJson.getString("version");
					entityBuilder
							.addPart("res_v", new StringBody(res_v));// 资源版本号
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// lib_v
			File libVersionJSonFile = new File(
					AppManager.getAppManager().getSettingInfo().getGameResDir()
							+ "libs" + File.separator + "version.json");
			if (libVersionJSonFile.exists()) {
				JSONObject versionJson = JsonTools
						.inputStream2Json(new FileInputStream(libVersionJSonFile));
				try {
					String lib_v = versionJson.getString("version");

					entityBuilder
							.addPart("lib_v", new StringBody(lib_v));// 外部库版本号
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			File clt_file = new File(AppManager.getAppManager()
					.getSettingInfo().getGameResDir()
					+ Constants.FILE_NAME_CRASH_CLIENT_TIME);
			File slt_file = new File(AppManager.getAppManager()
					.getSettingInfo().getGameResDir()
					+ Constants.FILE_NAME_START_CLIENT_TIME);

			File cat_file = new File(AppManager.getAppManager()
					.getSettingInfo().getGameResDir()
					+ LOG_DIR
					+ File.separator
					+ Constants.FILE_NAME_CLIENT_ALIVE_TIME);

			// A stored alive time is reused when present and no newer crash timestamp is waiting.
			// Otherwise it is derived from the crash and start timestamps.
			if (cat_file.exists() && !clt_file.exists()) {
				try {
					long client_alive_dt = Long.parseLong(FileTools
							.readStringFromFile(cat_file));
					entityBuilder.addPart("act_time", new StringBody(client_alive_dt
							+ ""));// 程序存活时间
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Alive time in seconds: a crash time of 1000120000 ms and a start time of
				// 1000000000 ms give 120. Only a positive value is sent and cached in the
				// alive-time file, and then both timestamp files are deleted so later uploads
				// reuse the cached value; zero or less leaves all three files untouched.
				if (clt_file.exists() && slt_file.exists()) {
					try {
						long clt = Long.parseLong(FileTools
								.readStringFromFile(clt_file));
						long slt = Long.parseLong(FileTools
								.readStringFromFile(slt_file));
						long client_alive_dt = (clt - slt) / 1000;
						if (client_alive_dt > 0) {
							entityBuilder.addPart("act_time", new StringBody(
									client_alive_dt + ""));// 程序存活时间
							FileTools.writeString2File(client_alive_dt + "",
									cat_file);
							FileTools.deleteFileSafely(clt_file);
							FileTools.deleteFileSafely(slt_file);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			httppost.setEntity(entityBuilder);

			String response = null;
			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			response = httpclient.execute(httppost, responseHandler);
			String result = new String(response.getBytes(), "UTF-8");

			DBLog.e(result);
			if (result != null && !result.equals("")) {
				JSONObject resObj = new JSONObject(result);
				final String successCode = "1";
				// A missing "result" field defaults to "0" and counts as failure, as does an empty
				// body.
				String flag = resObj.optString("result", "0");
				if (flag != null) {
					if (successCode.equals(flag)) {
						isUploaded = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// make sure data is uploaded
			if (isUploaded) {
				// Cleanup runs only after a confirmed success, so a failed upload keeps the
				// archive and the logs for the next autoCheck.
				FileTools.deleteFileSafely(logZipFile);
				String resDirPath = AppManager.getAppManager()
						.getSettingInfo().getGameResDir();
				String logDirPath = resDirPath + LOG_DIR;
				delLogDir(logDirPath);
			}
		}
		return isUploaded;
	}

	/**
	 * Empties the log folder by deleting and recreating it, which also removes the cached
	 * alive-time file kept there. If an "ignore.tag" file is present in the folder, nothing is
	 * deleted.
	 */
	private void delLogDir(String logDirPath) {
		File logDir = new File(logDirPath);
		File ignoreFile = new File(logDirPath + File.separator + "ignore.tag");
		if (logDir.exists()) {
			if (!ignoreFile.exists()) {
				FileTools.delete(logDir);
				logDir.mkdirs();// 创建
				logDir.mkdir();
			}
		}
	}

	/**
	 * Runs scan, zip and upload in sequence on the calling thread, so it can block for up to the
	 * 5-second timeouts; if zipping fails nothing is sent and the logs remain.
	 */
	public void autoCheck(BaseActivity act) {

		if (checkLogDir()) {
			DBLog.v(" crash happend last time ");
			String zipPath = doZipLogDir();
			if (zipPath != null) {
				DBLog.v("zip success");
				boolean isOK = doUploadCrashZip(act,zipPath);
				DBLog.v("upload zip " + isOK);
			} else {
				DBLog.v("zip faile");
			}
		} else {
			DBLog.v("no crash");
		}
	}

}
