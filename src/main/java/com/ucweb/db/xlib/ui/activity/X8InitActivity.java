/*
 * Drives the pre-game update screen: it configures the base updater, shows download progress,
 * speed and version text, and once the update finishes loads the game's native library and hands
 * control to the subclass. init binds the views and settings before calling super.init, and the
 * superclass then calls back into the overridden display methods. startClient attaches an optional
 * device id, writes crash and start-time files on a worker thread, and then returns to the UI
 * thread to start the analytics SDK and the base client.
 */
package com.ucweb.db.xlib.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.uc.dp.sdk.SDK;

import com.brivovia.base.swan.SwanManager;
import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.Constants;
import com.ucweb.db.xlib.R;
import com.ucweb.db.xlib.bean.SettingInfo;
import com.ucweb.db.xlib.bean.UpdateParameterInfo;
import com.ucweb.db.xlib.exception.CrashReportManager;
import com.ucweb.db.xlib.swan.SwanApplication;
import com.ucweb.db.xlib.swan.SwanNotification;
import com.ucweb.db.xlib.tools.DBLog;
import com.ucweb.db.xlib.tools.FileTools;
import com.ucweb.db.xlib.tools.network.NetTools;
import com.ucweb.db.xlib.ui.activity.immersivemode.ImmersiveMode;

import java.io.File;
import java.util.HashMap;

public abstract class X8InitActivity extends InitActivity {
    // 进度显示的imageView
    private ImageView progressBar = null;
    // 进度显示的imageView的宽度
    private int progressBarWidth = 0;
    // 进度条的背景图片
    private ImageView progressBarBg = null;
    // 网上显示速度的view
    private TextView netSpeedView;
    //百分比的view
    private TextView percentAgeTextView;

    static {
        // Runs once when the class is loaded, so this library is in memory before any instance
        // exists and before loadLib adds the game library.
        System.loadLibrary("openal");
    }

    private void setInitProgress(float progress) {
        ClipDrawable clipImage = (ClipDrawable) progressBar.getDrawable();
        // Progress is a percentage from 0 to 100, and multiplying by 100 maps it onto the drawable
        // level range of 0 to 10000. For example, 42.5 gives level 4250, while the int cast makes
        // the label read "42%".
        int level = (int) (progress * 100);
        percentAgeTextView.setText((int) progress + "%");
        clipImage.setLevel(level);
    }


    /**
     * Runs before super.init, so the base class sees these texts, the patch type and the library,
     * resource folder and upload values already set. The version templates take the app and
     * resource versions, so "1.2" and "35" end in "1.2.35".
     */
    private void initCustom() {
        //不需要的写为空
        Constants.VERSION_MSG_LOCAL = "本地版本：%1$s.%2$s";
        Constants.VERSION_MSG_NEW = "最新版本：%1$s.%2$s";
        Constants.DIALOG_BTN_ESC = "";
        Constants.DIALOG_BTN_GET_NOW = "";
        Constants.DIALOG_BTN_RETRY = "";
        Constants.CANCEL_BTN = "";
        Constants.YES_BTN = "";
        Constants.INSTALL_SUCCESS = "二营长，把老子的意大利炮拉上来";
        Constants.DOWNLOAD_AT_BACKGROUND_BTN = "";
        AppManager.getAppManager().setPatchType(2);
        AppManager.getAppManager().getSettingInfo().setSoFileName("libcocos2dlua.so");
        AppManager.getAppManager().getSettingInfo().setGameResDirName("Resource");
        AppManager.getAppManager().getSettingInfo().setUpLoadFileUrl("v2/log/LogUpload");

    }

    @Override
    public void init() {
        // The views are bound before super.init because the progress, percentage and speed
        // callbacks write to these fields and would throw NullPointerException if they ran first.
        percentAgeTextView = (TextView) findViewById(R.id.percentage);
        progressBar = (ImageView) findViewById(R.id.progressBar);
        progressBarWidth = progressBar.getLayoutParams().width;
        netSpeedView = (TextView) findViewById(R.id.netSpeedView);
        initCustom();
        ImmersiveMode.addCurrentActivity();
        initPlatformInfo();
        ShareSDK.initSDK(this);
        super.init();
    }


    @Override
    public void onFinishedUpdate() {
        // Temporary download files are removed and automatic progress is stopped first. loadLib
        // must then load the native game library before onEnterGame starts code that uses it.
        getUpdateAssetManager().cleanDLTempFile();
        TextView mStateMsgTextView = (TextView) findViewById(R.id.state_msg_text_view);
        mStateMsgTextView.setText(Constants.INSTALL_SUCCESS);
        getUpdateAssetManager().cancelAutoAdd();
        //进度条走完之后 在这里加载c++层

        //loadLib 加载其他库之前调用
        loadLib();

        onEnterGame();
    }

    @Override
    public void updatePercentView(float percent) {
        //界面百分比更新
        setInitProgress(percent);
    }

    @Override
    public void updatePercentAge(String percent) {
        //百分比进度
        //界面百分比更新
        String str = percent.replace("%", "");
        // The text must be a whole number with an optional percent sign. "57%" becomes 57.0, while
        // "57.5%" or an empty string makes Integer.parseInt throw NumberFormatException.
        float percentage = Integer.parseInt(str);
        setInitProgress(percentage);
    }

    @Override
    public void showLoacalVersion() {
        UpdateParameterInfo updateParameterInfo = getUpdateAssetManager().getUpdateParameterInfo();
        String appVersion = updateParameterInfo.appVersion;
        // Only the first resource version is shown, and an empty list throws
        // IndexOutOfBoundsException here.
        String resVersion = updateParameterInfo.resVersionList.get(0);
        String stringValue = String.format(Constants.VERSION_MSG_LOCAL, appVersion, resVersion);
        localVersionTextView.setText(stringValue);
    }

    @Override
    public void showNetSpeed(long speedInKb) {
        // The speed arrives in kilobytes and is converted to bytes before formatting, so 512
        // becomes 524288, followed by "/S".
        netSpeedView.setText(NetTools.size(1024 * speedInKb) + "/S");
    }

    @Override
    public void showNewVersionInfo() {
        super.showNewVersionInfo();
        UpdateAssetManager assetManager = getUpdateAssetManager();
        String appVersion = assetManager.getNewAppVersion();
        String resVersion = assetManager.getNewResVersion();
        // This formats the same way as stareDownLoad after the superclass step, so the new-version
        // label is set whichever path runs.
        String stringValue = String.format(Constants.VERSION_MSG_NEW, appVersion, resVersion);
        netVersionTextView.setText(stringValue);
    }

    @Override
    public void stareDownLoad() {
        super.stareDownLoad();
        UpdateAssetManager assetManager = getUpdateAssetManager();
        String appVersion = assetManager.getNewAppVersion();
        String resVersion = assetManager.getNewResVersion();
        String stringValue = String.format(Constants.VERSION_MSG_NEW, appVersion, resVersion);
        netVersionTextView.setText(stringValue);
    }

    @Override
    public void showInstalling() {
        // The speed label is cleared for the install phase. autoSecondAdd is assigned after
        // super.showInstalling, so it replaces any value the superclass set.
        netSpeedView.setText("");
        super.showInstalling();
        getUpdateAssetManager().autoSecondAdd = 15;
    }

    /**
     * 弹出必须确认的对话框
     */
    @Override
    public void confirm(String title, String message, String leftBtnTxt, View.OnClickListener leftEvent,
                        String rightBtnTxt, View.OnClickListener rightEvent) {
        // Climbs to the outermost parent activity so the dialog attaches to the top-level window.
        Activity curActivity = this;
        while (curActivity.getParent() != null) {
            curActivity = curActivity.getParent();
        }

        final Dialog dialog = new Dialog(curActivity, R.style.InitDialog);// 创建自定义样式dialog
        LayoutInflater li = LayoutInflater.from(curActivity);
        View view = li.inflate(R.layout.x3_dialog, null);
        dialog.setContentView(view);

        Button leftBtn = (Button) dialog.findViewById(R.id.leftBtnView);
        leftBtn.setText(leftBtnTxt);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button runs the caller's listener first and then closes the dialog.
                leftEvent.onClick(v);
                dialog.dismiss();
            }
        });


        Button rightBtn = (Button) dialog.findViewById(R.id.rightBtnView);
        rightBtn.setText(rightBtnTxt);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightEvent.onClick(v);
                dialog.dismiss();

            }
        });

        TextView dialogMsgTextView = (TextView) dialog.findViewById(R.id.dialogTextView);
        dialogMsgTextView.setText(message);
        // Back presses and outside touches are ignored, so only the two buttons can close the
        // dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void setStateMsgTextView(String stateMsgTextView) {
        super.setStateMsgTextView(stateMsgTextView);
    }

    @Override
    public void startClient() {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            // A failed lookup is only printed, so setExtendArgs still runs, possibly with an empty
            // map.
            if (SwanManager.getUtdid(getApplicationContext()) != null) {
                // 设置utdid
                map.put("utdid", SwanManager.getUtdid(getApplicationContext()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        getInitAssetManager().setExtendArgs(map);
        //检查闪退数据
        new Thread() {
            @Override
            public void run() {
                // The crash check and the file write run on this worker thread. The SDK start and
                // the client start are then posted back to the UI thread.
                super.run();
                CrashReportManager.getManager().autoCheck(X8InitActivity.this);

                try {
                    long starClientTimeLong = System.currentTimeMillis();
                    String starClientTime = starClientTimeLong + "";
                    // Stores the current time in milliseconds as text in the game resource folder.
                    // A write failure is printed and does not stop the client start.
                    FileTools.writeString2File(starClientTime, new File(AppManager.getAppManager().getSettingInfo().getGameResDir() + Constants.FILE_NAME_START_CLIENT_TIME));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String appId = SwanApplication.DP_SDK_APP_ID;
                        String apiToken = SwanApplication.DP_SDK_APP_TOKEN;
                        //子渠道号
                        String ch = AppManager.getAppManager().getPlatformInfo().getName();
                        SDK.getInstance().init(X8InitActivity.this, appId, apiToken, ch, cn.uc.dp.sdk.Constants.Mode.PRODUCTION);
                        SDK.getInstance().setLoggerEnabled(false);
                        // X8InitActivity.super calls the base implementation, since a plain
                        // startClient() would re-enter this override. The call is skipped when
                        // this activity is not its task's root, matching onCreate.
                        if (isTaskRoot()) {
                            X8InitActivity.super.startClient();
                        }
                    }
                });

            }
        }.start();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // An id of 0, the default when the extra is absent, means nothing is reported. A
            // failure in the report is only logged, so the screen still opens.
            long msgId = getIntent().getLongExtra(SwanNotification.SWAN_KEY_SWAN_ID, 0);
            int type = getIntent().getIntExtra(SwanNotification.SWAN_KEY_SWAN_TYPE, 0);
            if (msgId != 0) {
                SwanManager.reportMsgOp(getApplicationContext(), msgId, type, null);
            }
        } catch (Exception e) {
            DBLog.i("No SwanManager.reportMsgOp");
        }
        // An instance that is not the root of its task closes right away.
        if (!isTaskRoot()) {
            finish();
        }

    }


    @Override
    public void loadLib() {
        //重写父类方法,加载c++库
        SettingInfo settingInfo = AppManager.getAppManager().getSettingInfo();
        // The path joins the data-side library folder with the file name set in initCustom. If the
        // file is missing, nothing is loaded and no error is raised.
        File loadFile = new File(settingInfo.getSoDirPathAtData() + File.separator + settingInfo.getSoFileName());
        if (loadFile.exists()) {
            System.load(loadFile.getAbsolutePath());
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        SDK.getInstance().onCheck();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SDK.getInstance().onStop();
    }

    /**
     * Called from init before ShareSDK and the base init. It must set the platform info whose name
     * startClient passes to the SDK as the sub-channel.
     */
    public abstract void initPlatformInfo();


    /**
     * Called from onFinishedUpdate after the native library has been loaded.
     */
    public abstract void onEnterGame();
}
