/*
 * Screen that runs with no visible UI: on creation it zips the game's log directory, uploads the
 * zip on a background thread as a multipart form with device and crash metadata, and then
 * finishes. It reads the upload URL and the game document directory from its intent. Every path,
 * successful or not, ends in finish() through errorAlert(). When the server replies "1", the zip
 * is deleted and the log directory is emptied, unless it holds an ignore.tag file.
 */
package com.ucweb.db.xlib.ui.activity;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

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

public class ErrorReportActivity extends BaseActivity{
	final String LOG_DIR = "log";
	final String LOG_ZIP = "log.zip" ;
	final String CRASH_MSG_TXT="crash_msg.txt";
	String uploadUrl;
	StringBuilder reportContent;
	String gameDocDirStr;
	private ProgressDialog progressDialog;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("ErrorActivity", "ErrorActivity::onCreate...");
		uploadUrl = getIntent().getStringExtra(Constants.UPLOAD_LOG_FILE_URL);
		// The extra must end with a path separator, since "Resource/" is appended directly; a
		// missing extra gives "nullResource/".
		gameDocDirStr = getIntent().getStringExtra(Constants.GAME_DOC_DIR) + "Resource/";
		Log.v("ErrorActivity", uploadUrl);
		Log.v("ErrorActivity", gameDocDirStr);
		super.onCreate(savedInstanceState);
		try {
			// Zipping runs synchronously on the main thread; only the upload is moved to a worker
			// thread.
			getZip();
		} catch (IOException e) {
			errorAlert();
			e.printStackTrace();
		}
	}
	
	/**
	 * Empty hook; the loading messages passed here are never shown.
	 */
	public void showLoading(String msg) {
	}
	
	public void hideLoading() {
	}
	
	private void delLogDir(String logDirPath){
		File logDir = new File(logDirPath);
		File ignoreTagFile = new File(logDirPath + File.separator + "ignore.tag");
		// 存在ignore.tag时保留日志目录
		if(logDir.exists() && !ignoreTagFile.exists()){
			FileTools.deleteFileSafely(logDir);
			logDir.mkdirs();
		}
		hideLoading();
		// Always ends the activity, whether or not anything was deleted.
		errorAlert();
	}
	
	private void getZip() throws IOException{
		Log.e("ErrorActivity", "getZip");
		showLoading("正在收集错误日志.....");
		String logDirPath = gameDocDirStr + LOG_DIR;
		Log.e("ErrorActivity", "ziping");
		boolean isOk = true;
		ArrayList<File> list = FileTools.refreshFileList(logDirPath);
		Log.e("ErrorActivity", "list size " + list.size());
		// The zip is written next to the log directory, at <GAME_DOC_DIR>Resource/log.zip.
		final File logZip = new File(gameDocDirStr + LOG_ZIP);
		try {
			Log.e("ErrorActivity", "zipFile" + logDirPath + ".zip");
			ZipUtils.zipFiles(list, logZip);
		} catch (Exception e) {
			e.printStackTrace();
			isOk = false;
		} 
		Log.e("ErrorActivity", "isOk=" + isOk + "logZip.exists() = " + logZip.exists() );
		if(isOk && logZip.exists()){
			Log.e("ErrorActivity", "ziping");
			
			// Android forbids network I/O on the main thread, so the upload runs on its own
			// thread.
			new Thread(){
				public void run() {
					postZip(logZip,logDirPath);
				};
			}.start();
		
		}else{
			// A zip failure finishes immediately without uploading and leaves the logs untouched.
			finish();
		}
	}
	
	
	private boolean postZip(final File logZip,final String logDirPath){
		boolean isSuccess = false;
		String url = uploadUrl;
		System.out.println("url = "+url);
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		// Connect and read timeouts are 2 seconds each; a timeout is caught below and counts as
		// failure.
		HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
		HttpConnectionParams.setSoTimeout(httpParams, 2000); 
		HttpPost post = new HttpPost(url);   
		File crashMsgFile = new File(gameDocDirStr+CRASH_MSG_TXT);
		try {   
			MultipartEntity entity = new MultipartEntity( 
					HttpMultipartMode.BROWSER_COMPATIBLE);   
			FileBody fileBody = new FileBody(logZip);   
			
			entity.addPart("REPORT_FILE", fileBody);   
			// Whitespace is removed from the device model, e.g. "Pixel 7" is sent as "Pixel7".
			entity.addPart("mobile", new StringBody(android.os.Build.MODEL.replaceAll("\\s*", "")));   
			int net = 0;
			try {
				// If the network type cannot be read, 0 (closed) is sent.
				net = NetTools.getNetConnectionType(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			entity.addPart("net", new StringBody("" + net));   
			String verNo = getVersionName();
			entity.addPart("app_v", new StringBody(verNo));   
			String osVersion = GameBridge.getOSVersion();
			entity.addPart("os_v", new StringBody(osVersion));   
			String cpu_api = GameBridge.getCPUAPI();
			entity.addPart("cpu_api", new StringBody(cpu_api));   
			// Each of these three fields is sent as "-1" unless crash_msg.txt supplies the JSON
			// keys pp, lib_v and res1_v.
			String passport = "-1";
			String lib_v = "-1";
			String res_v = "-1";
			
			
			
			if(crashMsgFile.exists()){
				JSONObject msgJSon = JsonTools.inputStream2Json(new FileInputStream(crashMsgFile));
				if(msgJSon!=null){
					 passport = msgJSon.getString("pp");
					 lib_v = msgJSon.getString("lib_v");
					 res_v = msgJSon.getString("res1_v");
				}
			}
			entity.addPart("passport", new StringBody(passport));   
			entity.addPart("lib_v", new StringBody(lib_v));   
			entity.addPart("res_v", new StringBody(res_v));   
			post.setEntity(entity);  
			ResponseHandler<String> responseHandler = new BasicResponseHandler();   
			// BasicResponseHandler throws for any status of 300 or above, so error statuses reach
			// the catch and count as failure.
			String response = client.execute(post, responseHandler);   
			
			byte temp[] = response.getBytes();
			String s = new String(temp, "UTF-8");

			DBLog.e(s);
			// Only a body of exactly "1" counts as success; any other reply keeps the zip and the
			// logs.
			if(s!=null&&s.equals("1")){
				isSuccess = true;
				FileTools.deleteFileSafely(logZip);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						delLogDir(logDirPath);
					}
				});
				
			}
		} catch (Exception e) {   
			e.printStackTrace(); 
		}finally{
			// A failed upload keeps the logs for the next report.
			if(!isSuccess){
				// Because errorAlert() only calls finish(), a failed upload closes the screen and
				// leaves both the zip and the log directory on disk.
				errorAlert();
			}else if(!crashMsgFile.exists()){
				FileTools.deleteFileSafely(logZip);
				//del logdir
				delLogDir(logDirPath);
			}else{
				delLogDir(logDirPath);
			}
		}
		return isSuccess;
	}
	
	private void errorAlert() {
		finish();
	}

	@Override
	public String getVersionName() {
		 String verName="0";
		try {
			// Falls back to "0" when the package lookup fails.
			verName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		 return verName;
	}
	
}
