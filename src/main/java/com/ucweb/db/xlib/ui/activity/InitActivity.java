/*
 * Runs a game client's startup screen. onCreate sets the layout, finds the views and calls init,
 * which loads a native library, records the package path and creates the init asset handler and
 * manager before startClient registers the device with the control server. When the server accepts
 * the device, initAssetManager.checkVersionAsy takes over; the other public methods drive the
 * copy, update-check, download and install screens, ending in enterGameActivity. Every dialog
 * offers exit through EndGameOnClickListener plus a retry or continue action, and network
 * callbacks post their UI work with runOnUiThread.
 */
package com.ucweb.db.xlib.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.Constants;
import com.ucweb.db.xlib.R;
import com.ucweb.db.xlib.bean.SettingInfo;
import com.ucweb.db.xlib.bridge.GameBridge;
import com.ucweb.db.xlib.handler.InitAssetHandler;
import com.ucweb.db.xlib.handler.UpdateAssetHandler;
import com.ucweb.db.xlib.impl.NetCallbackListener;
import com.ucweb.db.xlib.tools.DBLog;
import com.ucweb.db.xlib.tools.network.NetTools;
import com.ucweb.db.xlib.ui.activity.base.BaseActivity;
import com.ucweb.db.xlib.ui.notification.DBNotificationManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InitActivity extends BaseActivity {

	private InitAssetHandler initAssetHandler;
	/**
	 * Created in init before startClient, which reads it at once and again from the network
	 * callback.
	 */
	private InitAssetManager initAssetManager;
	private UpdateAssetHandler updateAssetHandler;
	/**
	 * Null until startUpdate's worker thread assigns it, so the retry listeners that use it need
	 * startUpdate to have run; onKeyDown checks it for null.
	 */
	private UpdateAssetManager updateAssetManager;

	public TextView stateMsgTextView = null;
	public TextView stateMsgTextViewBg = null;
	private TextView percentAgeTextView = null;
	public TextView localVersionTextView = null; 
	public TextView netVersionTextView = null; 
	private Animation loadingAnimation;		

	/**
	 * showLoadingUI only changes views while this is false; initUI as written sets it to true.
	 */
	private boolean isCustomUI = false;

	/**
	 * Read by onCreate before setContentView, so a different layout must be assigned before
	 * onCreate runs; that layout must still provide every id that initUI looks up.
	 */
	public int contentViewId = R.layout.activity_init;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(this.contentViewId);

		// The views must be found before init, because startClient's callbacks can show dialogs
		// and set text.
		initUIString();
		initUI();
		init();
	}

	public void initUI() {
		// Rotates around the view's own centre for 1200 ms; repeat count 1 gives two turns, and
		// onAnimationEnd restarts it on the loading view so the spinner keeps turning.
		loadingAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		loadingAnimation.setInterpolator(new LinearInterpolator());
		loadingAnimation.setRepeatCount(1);
		loadingAnimation.setFillAfter(true);
		loadingAnimation.setDuration(1200);
		loadingAnimation.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {					
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.loading).startAnimation(animation);
			}
		});

		stateMsgTextView = (TextView) findViewById(R.id.state_msg_text_view);
		percentAgeTextView = (TextView) findViewById(R.id.percentage);
		localVersionTextView = (TextView)findViewById(R.id.localVersionMsg);
		netVersionTextView = (TextView)findViewById(R.id.netVersionMsg);

		isCustomUI = true;
	}

	public void initUIString() {
	}
	

	public void preLoadPatch() {
		// Patch type 1 loads "patch"; any other value loads "xpack". init calls this before doing
		// anything else.
		if(AppManager.getAppManager().getPatchType() == 1){
			System.loadLibrary("patch");
		}else{
			System.out.println("loading type 2 ");
			System.loadLibrary("xpack");		
		}
	}

	/**
	 * true shows the spinner and percentage and starts the rotation; false hides them with
	 * INVISIBLE, which keeps their layout space.
	 */
	public void showLoadingUI(boolean ispre){
		if(!isCustomUI){
			int visibility;

			if(ispre){
				visibility = View.VISIBLE;
			}else{
				visibility = View.INVISIBLE;
			}

			findViewById(R.id.loading).setVisibility(visibility);
			percentAgeTextView.setVisibility(visibility);

			if(ispre){
				findViewById(R.id.loading).startAnimation(loadingAnimation);
			}
		}				
	}

	public void init() {
		preLoadPatch();

		// Stores the APK path (getPackageCodePath) in the shared AppManager for later use.
		AppManager.getAppManager().setPackageResourcePath(this.getPackageCodePath());

		initAssetHandler = new InitAssetHandler(this);
		initAssetManager = new InitAssetManager(this);
		startClient();
	}

	public InitAssetHandler getInitAssetHandler() {
		return initAssetHandler;
	}

	public InitAssetManager getInitAssetManager() {
		return initAssetManager;
	}

	public UpdateAssetHandler getUpdateAssetHandler() {
		return updateAssetHandler;
	}

	public UpdateAssetManager getUpdateAssetManager() {
		return updateAssetManager;
	}

	public void enterGameActivity() {
		// With no game class set, nothing happens and this screen stays open.
		Class<?> gameClass = AppManager.getAppManager().getGameActivityClass();
		if (null != gameClass) {
			Intent intent = new Intent();
			intent.setClass(this, gameClass);
			this.startActivity(intent);

			// Finishing means the back key in the game does not return to this screen.
			this.finish();
		}
	}

	public void setStateMsgTextView(String msg) {
		stateMsgTextView.setText(msg);
	}


	
	/**
	 * Same text as showNetWorkError; retry reruns the update check through updateAssetManager, not
	 * startClient.
	 */
	public void showNetWorkErrorAtStartClient(String httpCode){
		String msg2Show = String.format(Constants.UPDATE_REQUEST_ERROR, httpCode);
		confirm(Constants.DIALOG_TITLE, msg2Show, Constants.DIALOG_BTN_ESC, new EndGameOnClickListener(), Constants.DIALOG_BTN_RETRY, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateAssetManager.doCheckUpdateResqust();
			}
		});
	}

	public void showNetWorkError(String httpCode){
		String msg2Show = String.format(Constants.UPDATE_REQUEST_ERROR, httpCode);
		confirm(Constants.DIALOG_TITLE, msg2Show, Constants.DIALOG_BTN_ESC, new EndGameOnClickListener(), Constants.DIALOG_BTN_RETRY, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateAssetManager.doCheckUpdateResqust();
			}
		});
	}
 
	public void showNetSpeed(long netSpeed){
	}

	public void showLoacalVersion(){
	}

	public void showNeedMoreSpaceDialog(int needSpaceMB) {
		showLoadingUI(false);

		// needSpaceMB is formatted into INIT_NEED_MORE_SPACE, so 120 gives the template filled
		// with 120.
		String msg2Show = String.format(Constants.INIT_NEED_MORE_SPACE, needSpaceMB);
		confirm(Constants.DIALOG_TITLE, msg2Show, Constants.DIALOG_BTN_ESC, new EndGameOnClickListener(), Constants.DIALOG_BTN_RETRY,
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry posts what 1 with obj Boolean true to the init handler, which decides what
				// to do next.
				Message msg = new Message();
				msg.what = 1;
				msg.obj = true;
				InitActivity.this.getInitAssetHandler().sendMessage(msg);
			}
		});
	}

	/**
	 * Clears the version labels and percentage before the first asset copy and shows the spinner.
	 */
	public void initUI2InitCopy(){		
		netVersionTextView.setText("");
		localVersionTextView.setText("");
		percentAgeTextView.setText("");
		setStateMsgTextView(Constants.INIT_INT_FIRST_START_COPY);
		showLoadingUI(true);
	}

	public void updatePercentAge(String percent) {
		percentAgeTextView.setText(percent);
	}

	public void startUpdate() {
		showLoadingUI(false);

		this.setStateMsgTextView(Constants.UPDATE_INT_MSG);

		// Created here on the calling thread, before the worker thread starts.
		updateAssetHandler = new UpdateAssetHandler(this);

		// The manager is built and the update request sent on a new thread, so the
		// updateAssetManager field may still be null just after this method returns.
		new Thread(new Runnable(){
			public void run() {
				InitActivity.this.updateAssetManager = new UpdateAssetManager(InitActivity.this);
				updateAssetManager.showParameterInfo();
				updateAssetManager.doCheckUpdateResqust();
			}
		}).start();
	}

	public void loadLib() {

		SettingInfo setting = AppManager.getAppManager().getSettingInfo();

		// Path is the settings' so-directory plus File.separator plus the file name; if the file
		// is missing, nothing is loaded and no error is raised.
		File soFile = new File(setting.getSoDirPathAtData() + File.separator + setting.getSoFileName());

		if(soFile.exists()){
			System.load(soFile.getAbsolutePath());
		}

	}

	public void showNewVersionInfo(){//show is there have a new version.
		String size = NetTools.size(updateAssetManager.getDownLoadSize());
		String msg2Show = String.format(Constants.UPDATE_FOUND_SHOW_MSG, size);
		long downloadedSize = updateAssetManager.getDownLoadedFileSize();
		// Zero downloaded bytes shows only the size message; any partial download adds a second
		// line with the size already fetched.
		if(downloadedSize > 0){
			msg2Show += String.format(Constants.UPDATE_FOUND_SHOW_MSG_CONTINU,NetTools.size(downloadedSize));
		}

		confirm(Constants.DIALOG_TITLE, msg2Show, Constants.DIALOG_BTN_ESC, new EndGameOnClickListener(), Constants.DIALOG_BTN_GET_NOW,
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stareDownLoad();
			}
		});

	}

	public void stareDownLoad(){//show download UI
		showLoadingUI(true);
		// Resets the percentage to "0%" before startDownLoad so an old value is not shown.
		percentAgeTextView.setText("0%");

		setStateMsgTextView(Constants.DOWNLOAD_ING);
		updateAssetManager.startDownLoad();
	}

	//show download percent
	public void updatePercentView(float downLoadPercent){		
		// The cast truncates, so 57.9 shows "57%" and 99.99 shows "99%".
		percentAgeTextView.setText(((int)downLoadPercent) + "%");
	}

	////show is there have download error
	public void showDownLoadError(String msgStr){
		// Retry repeats stareDownLoad's steps: spinner, "0%", downloading message, then
		// startDownLoad.
		confirm(Constants.DIALOG_TITLE,msgStr, Constants.DIALOG_BTN_ESC, new EndGameOnClickListener(), 
				Constants.DIALOG_BTN_RETRY, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoadingUI(true);
				percentAgeTextView.setText("0%");

				setStateMsgTextView(Constants.DOWNLOAD_ING);
				updateAssetManager.startDownLoad();
			}
		});
	}

	////show is there have download error
	public void showDownLoadMd5Error(){
		confirm(Constants.DIALOG_TITLE, Constants.GET_MD5_FAIL, Constants.DIALOG_BTN_ESC, new EndGameOnClickListener(), 
				Constants.DIALOG_BTN_RETRY, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A checksum failure restarts from the update check, not from the download.
				updateAssetManager.doCheckUpdateResqust();
			}
		});
	}

	//show install UI
	public void showInstalling() {
		DBNotificationManager.getNotificationManager().clearNotification();		
		this.getUpdateAssetManager().startAutoAdd();
		this.setStateMsgTextView(Constants.GET_MD5_SUCCESS);
	}

	public void showInstallError(String msgStr) {
		// Retry stops the auto-add step before GameBridge.dbRebootJNI.
		confirm(Constants.DIALOG_TITLE, Constants.INSTALL_ERROR_RES, Constants.DIALOG_BTN_ESC, new EndGameOnClickListener(), 
				Constants.DIALOG_BTN_RETRY, 
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateAssetManager.cancelAutoAdd();
				GameBridge.dbRebootJNI();
			}
		});
	}

	public void onFinishedUpdate() {
		// Temp files are cleaned and auto-add stopped before the percentage is forced to 100 and
		// the game activity starts.
		getUpdateAssetManager().cleanDLTempFile();
		setStateMsgTextView(Constants.INSTALL_SUCCESS);
		getUpdateAssetManager().cancelAutoAdd();
		updatePercentView(100);
		enterGameActivity();
	}

	class EndGameOnClickListener implements View.OnClickListener {
		/**
		 * Clears the notification before exiting so none is left behind after the app ends.
		 */
		public void onClick(View v) {
			DBNotificationManager.getNotificationManager().clearNotification();
			AppManager.getAppManager().exitApp();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// During a download, back offers to move the app to the background; otherwise it asks
			// whether to quit.
			if (updateAssetManager != null && updateAssetManager.isDownloading()) {
				confirmCancelDownload();
			} else {
				confirmEndInitActivity();
			}
			// Returning true consumes the key, so back never finishes this activity directly; menu
			// is consumed too.
			return true;
		case KeyEvent.KEYCODE_MENU:

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	private void confirmEndInitActivity() {
		confirm(Constants.DIALOG_TITLE, Constants.ESC_INIT_ACTIVITY, Constants.YES_BTN, new EndGameOnClickListener(), Constants.CANCEL_BTN, new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
	}

	private void confirmCancelDownload() {
		confirm(Constants.DIALOG_TITLE, Constants.DOWNLOAD_AT_BACKGROUND_MSG, Constants.DIALOG_BTN_ESC, new EndGameOnClickListener(), 
				Constants.DOWNLOAD_AT_BACKGROUND_BTN, new View.OnClickListener() {
			public void onClick(View v) {
				// Only moves the task to the back; the activity is not finished.
				InitActivity.this.moveTaskToBack(true);
			}
		});
	}

	public void startClient() {
		DBLog.i("client start.......");

		// Request parameters are built from the app's version name.
		HashMap<String, String> paramMap = initAssetManager.getStartClientParam(getVersionName());

		String urlR = AppManager.getAppManager().getSettingInfo().getControlHostUrl() + "v2/servlet/DeviceInit";

		// Callbacks are not assumed to run on the UI thread, so every dialog below is posted with
		// runOnUiThread.
		NetTools.defaultHttpPostAsy(urlR,paramMap, new NetCallbackListener<String>() {

			@Override
			public void onCreate(String param) {

			}

			@Override
			public void onFinish(String response) {
				try {
					JSONObject responseJson = new JSONObject(response);
					// A missing "result" or "args" key throws JSONException and ends in the catch
					// below.
					if(responseJson.getInt("result")==1){					
						//get device id and update to cpp
						JSONObject args = responseJson.getJSONObject("args");
						// Only a true return continues to the version check; false shows code
						// "444". Any result other than 1 shows "999", and a transport error shows
						// "500".
						if(GameBridge.updateDBMachineId(args.getString("device_mark"))){
							initAssetManager.checkVersionAsy();
						}else{
							InitActivity.this.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									showNetWorkErrorOnStartClient("444");
								}
							});

						}				
					}else{
						InitActivity.this.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								showNetWorkErrorOnStartClient("999");
							}
						});
					}				

				} catch (JSONException e) {
					// A malformed response gets the same error dialog, with retry, as a failed
					// result.
					e.printStackTrace();
					InitActivity.this.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							showNetWorkErrorOnStartClient("999");
						}
					});
				}
			}

			@Override
			public void onError(String error) {
				//show error msg
				InitActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						showNetWorkErrorOnStartClient("500");
					}
				});
			}
		});
	}

	/**
	 * Integer.parseInt needs a numeric code; each caller here passes "444", "999" or "500". Only
	 * 444 switches to INIT_STARTC_CLIENT_ERROR.
	 */
	public void showNetWorkErrorOnStartClient(String httpCode) {
		String msg2Show = String.format(Constants.UPDATE_REQUEST_ERROR, httpCode);

		if(Integer.parseInt(httpCode) == 444)
			msg2Show = String.format(Constants.INIT_STARTC_CLIENT_ERROR, httpCode);


		confirm(Constants.DIALOG_TITLE, msg2Show, Constants.DIALOG_BTN_ESC, new EndGameOnClickListener(), Constants.DIALOG_BTN_RETRY, 
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry repeats the whole DeviceInit request from scratch.
				startClient();
			}
		});		
	}
}
