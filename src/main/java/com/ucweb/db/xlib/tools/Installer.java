/*
 * Installs downloaded updates: game resource packages are patched, unzipped or renamed into place,
 * and a native library is copied from SD card storage into app storage and checked by MD5.
 * installRes picks file paths from the DownloadInfo order and the extension asset list. It checks
 * the old file's MD5, hands the patch work to GameBridge, then verifies or thins the result and
 * reports a status code through the callback. synLib reads a version.json stored next to the SD
 * card library and calls installSOSys only when the app storage copy differs. All paths and modes
 * come from the shared AppManager settings.
 */
package com.ucweb.db.xlib.tools;

import android.content.Intent;
import android.net.Uri;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.bean.DownloadInfo;
import com.ucweb.db.xlib.bean.ExtendAssetsVersionInfo;
import com.ucweb.db.xlib.bean.SettingInfo;
import com.ucweb.db.xlib.bridge.GameBridge;
import com.ucweb.db.xlib.impl.CopyFileListener;
import com.ucweb.db.xlib.impl.DBCallbackListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Installer {

	/**
	 * Status codes passed to callbacks; inside installRes a value of 0 means the native patch step
	 * returned success and the result still has to be verified.
	 */
	public static final int INATSLL_CODE_FAIL = -1;
	public static final int INATSLL_OLD_FILE_MD5_ERROR = -2;
	public static final int INATSLL_NO_SDCARD_SIZE = -3;
	public static final int INATSLL_SUCCESS = 1;



	/**
	 * 安装游戏资源文件
	 * @param dlInfo
	 * @param exAssetsList
	 * @param callback
	 */
	public static void installRes(final DownloadInfo dlInfo,final List<ExtendAssetsVersionInfo> exAssetsList,final DBCallbackListener<String> callback){
		// The work runs on a new thread, so the callback fires off the caller's thread; code and
		// msg are thread fields so the unzip listener can also set them.
		new Thread(){
			int code = 0;
			String msg = "";
			public void run() {
				super.run();
				boolean isZip = false;
				String oldFilePath = "";
				String newFilePath = "";
				String patchFilePath = "";
				String md5 = "";
				String gameResPath =  AppManager.getAppManager().getSettingInfo().getGameResDir();

				// Order 1 is the first package, named by settings and checked against the md5 in
				// version.json. Order n of 2 or more maps to exAssetsList index n-2, so order 3
				// uses element 1. Zip assets leave every path empty.
				if(dlInfo.getOrder()==1){//第一回包
					//旧文件路径
					String fileName = AppManager.getAppManager().getSettingInfo().getResPackName();
					oldFilePath = gameResPath+fileName;
					// The patch output goes beside the old file with an .ing suffix and replaces
					// it only after it is verified.
					newFilePath = gameResPath+fileName+".ing";
					patchFilePath = gameResPath+dlInfo.getDlFileName();
					md5 = getFirstPackageMd5();
				}else{//增量/全量
					int index = dlInfo.getOrder()-2;
					isZip = exAssetsList.get(index).isZip;

					if(!isZip){
						oldFilePath = gameResPath+exAssetsList.get(index).target;
						newFilePath = oldFilePath+".ing";
						patchFilePath = gameResPath+dlInfo.getDlFileName();
						md5 = exAssetsList.get(index).md5;
					}
				}


				if(dlInfo.isResPatch() && !isZip){
					try {
						String fileMd5 = FileTools.getFileMD5(oldFilePath);
						// Stops with OLD_FILE_MD5_ERROR when the existing file's MD5 is null or
						// differs from the expected one, and removes any partial .ing output;
						// patch type 2 skips this check.
						if (!(fileMd5!=null && fileMd5.equalsIgnoreCase(md5)) && AppManager.getAppManager().getPatchType()!=2){
							File newFile = new File(newFilePath);
							if(newFile.exists()){
								FileTools.deleteFileSafely(newFile);
							}
							code = Installer.INATSLL_OLD_FILE_MD5_ERROR;

						}else {
							int availaleSDCardSize = FileTools.getAvailaleSize();

							if(AppManager.getAppManager().getPatchType()==1){
								JSONObject patchJson = new JSONObject();
								patchJson.put("oldFilePath", oldFilePath);
								patchJson.put("newFilePath", newFilePath);
								patchJson.put("patchFilePath", patchFilePath);

								// Needed space is the old size plus the patch size, each cut down
								// to whole megabytes. A 300.9 MB old file and a 20.5 MB patch give
								// 300+20=320, and installPatch runs only if the reported available
								// size is greater than 320.
								long newFileSize = new File(oldFilePath).length()/1024/1024;
								newFileSize = newFileSize+new File(patchFilePath).length()/1024/1024;
								if(availaleSDCardSize>newFileSize){
									code = GameBridge.installPatch(patchJson.toString());
								}else{
									code = INATSLL_NO_SDCARD_SIZE;
								}

							}else if(AppManager.getAppManager().getPatchType()==2){
								DBLog.w("oldFilePath = "+oldFilePath);
								DBLog.w("patchFilePath = "+patchFilePath);

								// Type 2 appends the patch straight onto the old file; any nonzero
								// native result becomes CODE_FAIL, while zero stays 0 and moves on
								// to the checks below.
								int InstallPatchCode = GameBridge.dbAppendPatch(oldFilePath, patchFilePath);
								DBLog.w("code = "+InstallPatchCode);
								if(InstallPatchCode!=0){
									code = INATSLL_CODE_FAIL;
								}else{
									code = InstallPatchCode;
								}

							}
							// Zero means the patch step succeeded, and the code becomes SUCCESS
							// only after the result passes the checks for its patch type.
							if(code==0){
								//拼接成功，MD5校验
								if(AppManager.getAppManager().getPatchType()==1){
									String targetMd5 = FileTools.getFileMD5(newFilePath);
									// The new file must match the target MD5 from DownloadInfo.
									// The old file is then deleted and the new one renamed onto
									// its path; a failed rename sets CODE_FAIL, but the patch file
									// is still removed.
									if(targetMd5.equalsIgnoreCase(dlInfo.targetMd5)){
										code = INATSLL_SUCCESS;
										//将旧文件删掉，将新文件修改名字，将patch文件删掉
										File oldFile = new File(oldFilePath);
										if(oldFile.exists()){
											FileTools.deleteFileSafely(oldFile);
										}
										File newFile = new File(newFilePath);
										if(!newFile.renameTo(oldFile)){
											code = INATSLL_CODE_FAIL;
										}

										File tmpFile = new File(patchFilePath);
										if(tmpFile.exists()){
											FileTools.deleteFileSafely(tmpFile);
										}
									}else{
										code = INATSLL_CODE_FAIL;
										//将新文件删掉
										File newFile = new File(newFilePath);
										if(newFile.exists()){
											FileTools.deleteFileSafely(newFile);
										}
									}
								}else if(AppManager.getAppManager().getPatchType()==2){
									File oldFile = new File(oldFilePath);
									int thinStatusCode = INATSLL_SUCCESS;
									// Thinning runs only when the patched file is larger than the
									// target by more than 50 whole megabytes: 400 MB against a 300
									// MB target gives 100 > 50, while 340 MB gives 40 and skips
									// it. The patch file is deleted only on success.
									if((oldFile.length()-dlInfo.targetSize)/1024/1024>50){
										thinStatusCode = GameBridge.dbThin(oldFilePath);
									}
									if(thinStatusCode!=INATSLL_SUCCESS){
										code = INATSLL_CODE_FAIL;
									}else{
										code = INATSLL_SUCCESS;
										File tmpFile = new File(patchFilePath);
										if(tmpFile.exists()){
											FileTools.deleteFileSafely(tmpFile);
										}
									}
								}

							}else if(code==INATSLL_NO_SDCARD_SIZE){
								// Only the type 1 branch can set this code; msg carries the
								// shortfall worked out the same way, so 320 needed with 300
								// available reports "20".
								long newFileSize = new File(oldFilePath).length()/1024/1024;
								newFileSize = newFileSize+new File(patchFilePath).length()/1024/1024;
								msg = (newFileSize-availaleSDCardSize)+"";
							}else{
								// Any other code, such as a nonzero result from installPatch, is
								// turned into CODE_FAIL.
								code = INATSLL_CODE_FAIL;
							}

						} 
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception during hashing, JSON building or native patching ends with
						// CODE_FAIL.
						code = INATSLL_CODE_FAIL;
					}


				}else if(isZip){
					// Zip packages are extracted into the game resource directory; the listener's
					// onFinish and onError set code to SUCCESS or CODE_FAIL.
					AppManager app = AppManager.getAppManager();
					File zipFile = new File(app.getSettingInfo().getGameResDir()+dlInfo.getDlFileName());
					ZipTools.upZipFile(
							zipFile,
							new File(app.getSettingInfo().getGameResDir()).getAbsolutePath(), 
							new CopyFileListener<String>(){

								@Override
								public void update(long finished,String msg) {

								}

								@Override
								public void onFinish(String success) {
									code = INATSLL_SUCCESS;

								}

								@Override
								public void onError(String error) {
									code = INATSLL_CODE_FAIL;

								}

								@Override
								public void onCreate(int max,String title) {

								}}
							);
				}else{
					// Downloads that are neither patches nor zips, including a first package that
					// is not a patch, replace the target: the old file is deleted and the
					// downloaded file is renamed onto its path.
					File oldFile = new File(oldFilePath);
					if(oldFile.exists()){
						FileTools.deleteFileSafely(oldFile);
					}
					File newFile = new File(patchFilePath);
					code = newFile.renameTo(oldFile) ? INATSLL_SUCCESS : INATSLL_CODE_FAIL;
				}
				// Reports the final code and msg once; msg stays empty except in the low-space
				// case.
				callback.callBack(code, msg);
			}
		}.start();
	}


	/**
	 * 安装SO文件
	 */
	public static void installSOAsy(final DBCallbackListener<String> callback){
		// Copies the library from SD card storage to app data storage on a worker thread, then
		// reports SUCCESS without comparing checksums.
		new Thread(){
			public void run() {
				super.run();
				SettingInfo setting =  AppManager.getAppManager().getSettingInfo();
				String soPathAtSDcard = setting.getSoDirPathAtSDcard()+File.separator+setting.getSoFileName();
				String soPathAtData = setting.getSoDirPathAtData() +File.separator+ setting.getSoFileName();
				File soFileAtSDcard = new File(soPathAtSDcard);
				FileTools.copyFile(soFileAtSDcard, new File(soPathAtData),true);
				callback.callBack(INATSLL_SUCCESS, "");
			}
		}.start();
	}




	/**
	 * 安装SO文件
	 */
	public static boolean installSOSys(){
		// Copies synchronously, then hashes both source and destination; returns true only when
		// the two digests are equal.
		SettingInfo setting =  AppManager.getAppManager().getSettingInfo();
		String soPathAtSDcard = setting.getSoDirPathAtSDcard()+File.separator+setting.getSoFileName();
		String soPathAtData = setting.getSoDirPathAtData() +File.separator+ setting.getSoFileName();
		File soFileAtSDcard = new File(soPathAtSDcard);
		FileTools.copyFile(soFileAtSDcard, new File(soPathAtData),true);

		String sdcardSoMd5 = FileTools.getFileMD5(soPathAtSDcard);
		String dataSoMd5 = FileTools.getFileMD5(soPathAtData);
		if(sdcardSoMd5.equals(dataSoMd5)){
			return true;
		}else{
			return false;
		}
	}


	/**
	 * 安装APP文件
	 */
	public static void installApp(DownloadInfo dlInfo){
		if(dlInfo.isApp()){
			AppManager app = AppManager.getAppManager();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(
					Uri.fromFile(new File(app.getSettingInfo().getGameResDir()+dlInfo.getDlFileName())),
					"application/vnd.android.package-archive");
			AppManager.getAppManager().getCurActivity().startActivity(intent);	
		}else{
			DBLog.e("error down load type  install app error ~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		}

	}

	/**
	 * 获取第一个包的MD5
	 * @return
	 */
	public static String getFirstPackageMd5(){
		// Returns the md5 field of version.json in the resource directory, lowercased with an
		// English locale so the result does not depend on the device's case rules. Returns an
		// empty string when the file is absent, cannot be parsed or lacks the field.
		String firstMd5 ="";

		SettingInfo setting = AppManager.getAppManager().getSettingInfo();
		String gameResPath = setting.getGameResDir();
		File versionFile = new File(gameResPath+"version.json");
		if(versionFile.exists()){
			InputStream is  = null;
			try {
				is = new FileInputStream(versionFile);
				JSONObject json = JsonTools.inputStream2Json(is);
				if(json!=null){
					String md5 = json.getString("md5");
					if(md5!=null){
						firstMd5 = md5.toLowerCase(Locale.ENGLISH);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return firstMd5;
	}

	/**
	 * Compares dotted major.minor.patch strings numerically, one part at a time, and returns true
	 * only when gameVersion is strictly newer. For example, "1.10.0" against "1.9.5" gives true
	 * because 10 > 9, and equal versions give false. A non-numeric part throws
	 * NumberFormatException, and fewer than three parts throws once the comparison reaches the
	 * missing index.
	 */
	public boolean compareVersionString(String gameVersion,String apkVersion){
		DBLog.e("gameVersion" + gameVersion  + "apkVersion" + apkVersion);
		boolean isGameSONew = false ;
		String[] gameVersions = gameVersion.split("\\.");
		String[] apkVersions = apkVersion.split("\\.");

		if(Integer.parseInt(gameVersions[0]) > Integer.parseInt(apkVersions[0])){
			isGameSONew = true;
		}else if(Integer.parseInt(gameVersions[0]) == Integer.parseInt(apkVersions[0])){
			if(Integer.parseInt(gameVersions[1])>Integer.parseInt(apkVersions[1])){
				isGameSONew = true;
			} else if(Integer.parseInt(gameVersions[1])==Integer.parseInt(apkVersions[1])){
				if(Integer.parseInt(gameVersions[2])>Integer.parseInt(apkVersions[2])){
					isGameSONew = true;
				}else{
					isGameSONew = false;
				}
			}
		}

		return isGameSONew;
	}


	/**
	 * Returns the version from version.json in the library folder under the resource directory. It
	 * returns "0.0.0" when that file is missing or unreadable, when the SD card library does not
	 * match its md5, or when copying it into app storage fails verification. If the app storage
	 * copy already matches, nothing is copied.
	 */
	public static String synLib(){
		String version = "0.0.0";
		SettingInfo setting =  AppManager.getAppManager().getSettingInfo();
		String versionFilePath = setting.getGameResDir()+setting.getSoDirName()+File.separator+"version.json";
		File versionFile = new File(versionFilePath);
		if(versionFile.exists()){
			InputStream is = null;
			try {
				is = new FileInputStream(versionFile);
				JSONObject versionJson = JsonTools.inputStream2Json(is);
				if(versionJson==null){
					return version;
				}
				String versionTmp = versionJson.getString("version");
				String md5 = versionJson.getString("md5");

				String soPathAtSDcard = setting.getSoDirPathAtSDcard()
						+File.separator+setting.getSoFileName();//SD卡上解压后的SO文件
				if(md5!=null && md5.equalsIgnoreCase(FileTools.getFileMD5(soPathAtSDcard))){
					File soFileAtSDcard = new File(soPathAtSDcard);
					if(soFileAtSDcard.exists()){
						String soPathAtData = setting.getSoDirPathAtData() +File.separator
								+ setting.getSoFileName();//syslib.so在应用存储目录的位置路径
						if(!md5.equalsIgnoreCase(FileTools.getFileMD5(soPathAtData))){
							if(installSOSys()){
								version = versionTmp;
							}
						}else{
							version = versionTmp;
						}
					}
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return version;
	}
}
