/*
 * Copies bundled game resources from the APK assets into the game resource directory and reports
 * progress to InitActivity through its handler. checkVersionAsy compares the version in the
 * bundled version.json with the one already on storage and sends message 1 carrying whether a copy
 * is needed. startCopy then walks a file list read from assets, copying one entry per background
 * thread and moving to the next from the copy listener's callbacks. fileIndex, copySize and
 * errorCount are shared across those threads, and the handler receives message 3 for progress, 4
 * for failure and 5 when every entry is done.
 */
package com.ucweb.db.xlib.ui.activity;

import android.content.res.AssetManager;
import android.os.Message;
import android.widget.Toast;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.bean.VersionJson;
import com.ucweb.db.xlib.bridge.GameBridge;
import com.ucweb.db.xlib.impl.CopyFileListener;
import com.ucweb.db.xlib.tools.DBLog;
import com.ucweb.db.xlib.tools.FileTools;
import com.ucweb.db.xlib.tools.JsonTools;
import com.ucweb.db.xlib.tools.Log2CS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitAssetManager {
	/**
	 * Stays 0 when no version.json exists in the resource directory, so any positive bundled
	 * version counts as newer.
	 */
	private int versionInSD = 0;
	private VersionJson versionJson = null;
	private ArrayList<String> assetsFilesList = new ArrayList<String>();
	/**
	 * Position in assetsFilesList of the entry being copied; it only advances after an entry
	 * finishes or is made as a directory.
	 */
	private int fileIndex = 0;
	/**
	 * Bytes reported by the copy listener, summed over all files rather than reset per file.
	 */
	public long copySize = 0;
	/**
	 * Counts failures across the whole copy and is never reset, so the 15-retry limit is shared by
	 * all files.
	 */
	private int errorCount = 0;
	private HashMap<String, String> extendArgs = new HashMap<String, String>();
	private InitActivity activity;

	public InitAssetManager(InitActivity activity) {
		this.activity = activity;
	}

	public void checkVersionAsy() {
		new Thread() {
			public void run() {
				initVersionJson();
				versionInSD = getResVersionInSDCard();
				// Strictly greater: equal versions need no copy. Bundled version 3 against a
				// missing file (0) gives true.
				boolean needUpdate = versionJson.version > versionInSD;
				DBLog.e("versionInAssets = " + versionJson.version
						+ "versionInSD = " + versionInSD);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = needUpdate;
				activity.getInitAssetHandler().sendMessage(msg);// 信息回调
			};

		}.start();
	}

	private int initVersionJson() {
		String fileName = "version.json";
		int version = 0;
		long size = 0;
		// Resetting to (0, 0) first means any read or parse failure leaves zeros rather than a
		// previous run's values.
		versionJson = new VersionJson(size, version);
		if (FileTools.existsFileInAssest(activity.getAssets(), fileName)) {
			InputStream inputStream;
			try {
				inputStream = activity.getAssets().open(fileName);
				JSONObject json = JsonTools.inputStream2Json(inputStream);
				if (json != null) {

					String value = json.getString("version");
					if (value != null && !"".equals(value)) {
						version = Integer.parseInt(value);
					}

					value = json.getString("size");
					if (value != null && !"".equals(value)) {
						size = Long.parseLong(value);
					}
					// Both fields are assigned only here, so if reading "size" throws, version is
					// also left at 0 in versionJson even if it parsed.
					versionJson.size = size;
					versionJson.version = version;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return version;

	}

	/**
	 * The directory string is joined directly to the file name, so it has to end with a path
	 * separator.
	 */
	private int getResVersionInSDCard() {
		String fileName = "version.json";
		fileName = AppManager.getAppManager().getSettingInfo().getGameResDir()
				+ fileName;
		File file = new File(fileName);
		int version = 0;
		if (file.exists()) {
			InputStream inputStream;
			try {
				inputStream = new FileInputStream(file);
				JSONObject json = JsonTools.inputStream2Json(inputStream);
				if (json != null) {
					String ver = json.getString("version");
					if (ver != null && !"".equals(ver)) {
						version = Integer.parseInt(ver);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return version;
	}

	public boolean isDiskSpaceEnough() {
		int availaleSize = FileTools.getAvailaleSize();
		// Bytes to whole megabytes by integer division: 52,428,800 bytes gives 50, and anything
		// under 1 MB gives 0.
		int assetSize = (int) (versionJson.size / 1024 / 1024);

		// Equal sizes count as not enough.
		if (availaleSize > assetSize)
			return true;
		else
			return false;
	}

	public int getDiskSpaceNeed() {
		int availaleSize = FileTools.getAvailaleSize();
		int assetSize = (int) (versionJson.size / 1024 / 1024);

		// Positive means a shortfall; with 50 MB needed and 80 available it returns -30.
		return assetSize - availaleSize;
	}

	/**
	 * Uses versionJson and versionInSD, so checkVersionAsy must have finished first.
	 */
	public void startCopy() {
		new Log2CS(Log2CS.BEGINE_UNZIP, "" + versionInSD, "" + versionJson.version,
				"res1")
				.sendLog();
		// Directories are created before copying because copyAssets2SD creates entries with mkdir,
		// which makes no missing parents.
		makeSureDirs();
		initAssetsFilesList();
		// Starts the chain at fileIndex; later entries are started from the listener callbacks,
		// not from here.
		copyAssets2SD(assetsFilesList.get(fileIndex));
	}

	/**
	 * The asset file name and the JSON array key both come from the setting info; entries are
	 * appended in array order, which is the copy order.
	 */
	private void initAssetsFilesList() {
		InputStream inputStream;
		try {
			inputStream = activity.getAssets().open(
					AppManager.getAppManager().getSettingInfo()
							.getFileListName());
			JSONObject json = JsonTools.inputStream2Json(inputStream);
			if (json != null) {
				try {
					JSONArray jsonArray = json.getJSONArray(AppManager
							.getAppManager().getSettingInfo()
							.getFileListNameMember());
					int length = jsonArray.length();
					for (int i = 0; i < length; i++) {
						DBLog.v(Integer.toString(i));
						assetsFilesList.add(jsonArray.getString(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void makeSureDirs() {
		String path = AppManager.getAppManager().getSettingInfo()
				.getGameResDir();
		String nomedia = AppManager.getAppManager().getSettingInfo()
				.getGameResDir() + ".nomedia";

		File nomediaFile = new File(nomedia);
		File resDir = new File(path);

		if (!resDir.exists()) {
			resDir.mkdirs();
		}
		if (!nomediaFile.exists()) {
			try {
				nomediaFile.createNewFile();
			} catch (IOException e) {
				DBLog.e("\u521b\u5efanomediaFile\u5931\u8d25");
			}

		}

	}

	/**
	 * Each call starts a new thread, and the next entry is started from inside the callbacks, so
	 * entries are copied one after another.
	 */
	private void copyAssets2SD(final String fileName) {

		new Thread() {
			public void run() {
				AssetManager asset = activity.getAssets();
				String filePathInSD = AppManager.getAppManager()
						.getSettingInfo().getGameResDir() + fileName;
				// An entry that is not an asset file is treated as a directory: it is created and
				// skipped without adding to copySize.
				if (!FileTools.existsFileInAssest(asset, fileName)) {
					DBLog.e(" a empty dir" + fileIndex);
					File file = new File(filePathInSD);
					if (!file.exists())
						file.mkdir();
					fileIndex++;
					if (fileIndex < assetsFilesList.size()) {
						copyAssets2SD(assetsFilesList.get(fileIndex));
					} else {
						finishCopyCallBack();
					}
					return;
				}
				CopyFileListener<String> listener = new CopyFileListener<String>() {

					@Override
					public void onError(String error) {
						// A retry recopies the same fileIndex. With 15 earlier failures the 16th
						// sends message 4 instead.
						errorCount++;
						if (errorCount <= 15) {

							copyAssets2SD(assetsFilesList.get(fileIndex));
							activity.runOnUiThread(new Runnable() {
								public void run() {
									String msg = "\u521d\u59cb\u5316\u5931\u8d25\uff08+"
											+ errorCount + "\u6b21\uff09\uff0c\u6b63\u5728\u91cd\u65b0\u5c1d\u8bd5\u3002\u8bf7\u7a0d\u540e...";
									Toast.makeText(
					                        activity.getApplicationContext(),
					                        msg,
					                        Toast.LENGTH_SHORT).show();
								}
							});
							
						} else {
							Message msg = new Message();
							msg.what = 4;
							activity.getInitAssetHandler().sendMessage(msg);
						}
					}

					@Override
					public void onFinish(String path) {
						DBLog.e("" + fileIndex);
						// Advancing here is the only way the copy moves past a file that copyFile
						// reported.
						fileIndex++;
						if (fileIndex < assetsFilesList.size()) {
							copyAssets2SD(assetsFilesList.get(fileIndex));
						} else {
							finishCopyCallBack();// 拷贝完成回调
						}
					}

					@Override
					public void update(long copiedSize, String name) {
						copySize += copiedSize;
						// The running copySize against the total asset size from version.json. If
						// that size is 0 the division yields infinity or NaN.
						double percent = (copySize * 100.0) / versionJson.size;
						DBLog.e("" + percent);
						// Values above 99 are shown as 100; 99.5 becomes 100, and the int cast
						// turns 98.7 into 98.
						if (percent > 99) {
							percent = 100.0;
						}

						Message msg = new Message();
						msg.what = 3;
						msg.obj = (int) percent;
						activity.getInitAssetHandler().sendMessage(msg);

					}

					@Override
					public void onCreate(int all, String name) {
					}

				};
				// An exception thrown by copyFile sends message 4 right away, without the retry
				// path used by onError.
				try {
					FileTools.copyFile(fileName, activity, filePathInSD,
							listener);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 4;
					activity.getInitAssetHandler().sendMessage(msg);
				}
			};
		}.start();

	}

	/**
	 * Sends message 5 to the handler once the last list entry is copied or created.
	 */
	private void finishCopyCallBack() {
		new Log2CS(Log2CS.END_UNZIP, "" + versionInSD, "" + versionJson.version,
				"res1")
				.sendLog();
		Message msg = new Message();
		msg.what = 5;
		activity.getInitAssetHandler().sendMessage(msg);

	}

	public VersionJson getVersionJson() {
		return versionJson;
	}

	public HashMap<String, String> getStartClientParam(String appVersion) {
		// The device fields are put into the stored extendArgs map itself, so they stay in it and
		// replace any same-named keys set through setExtendArgs.
		HashMap<String, String> param = getExtendArgs();
		param.put("os", "android");
		param.put("os_ver", GameBridge.getOSVersion());
		param.put("imei", GameBridge.getPhoneIMEI());
		param.put("mac", GameBridge.getPhoneMAC());
		param.put("imsi", GameBridge.getPhoneIMSI());
		param.put("brand", GameBridge.getBrand());
		param.put("mobile", GameBridge.getPhoneModelJNI());
		param.put("app_ver", appVersion);
		param.put("cpu_t", GameBridge.getCPUAPI());
		param.put("net", "" + GameBridge.getNetTypeJNI());
		param.put("device_mark", GameBridge.getDBMachineId());
		param.put("device_id", GameBridge.getAndroidId());
		param.put("provider", AppManager.getAppManager().getPlatformInfo()
				.getName());
		param.put("game_mark", AppManager.getAppManager().getGameMarkStr());
		param.put("ram", "" + GameBridge.getTotalMemory());

		param.put("rom", "" + GameBridge.getTotalSDcardBlockSize());

		return param;
	}

	public HashMap<String, String> getExtendArgs() {
		return extendArgs;
	}

	public void setExtendArgs(HashMap<String, String> extendArgs) {
		this.extendArgs = extendArgs;
	}

}
