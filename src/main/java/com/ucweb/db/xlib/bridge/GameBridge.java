/*
 * Static entry points for native game code: declared native methods bound through JNI, plus Java
 * methods the native side calls to drive the SDK plugin and query device, storage and app state.
 * The current activity and SDK plugin are looked up through AppManager on each call rather than
 * cached. SDK actions such as init, login, pay, logout and exit are posted to that activity's UI
 * thread, so they return before the action runs. Many device queries turn failures into an empty
 * string, "0" or another fixed text instead of throwing. The machine id is kept in three files,
 * written by updateDBMachineId and read back one at a time by getDBMachineId.
 */
package com.ucweb.db.xlib.bridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.Constants;
import com.ucweb.db.xlib.bean.PayInfo;
import com.ucweb.db.xlib.bean.UpdateParameterInfo;
import com.ucweb.db.xlib.impl.AbstractPlugin;
import com.ucweb.db.xlib.impl.DBSDKImpl;
import com.ucweb.db.xlib.tools.DBLog;
import com.ucweb.db.xlib.tools.FileTools;
import com.ucweb.db.xlib.tools.PhoneTools;
import com.ucweb.db.xlib.tools.network.NetTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameBridge {
    public static final String TAG = "GameBridge";

    /**
     * The native methods here have no Java body; they are bound through JNI, and calling one
     * before its library is loaded throws UnsatisfiedLinkError.
     */
    public static native void dbHideSoftInputHandler();

    public static native void dbShowSoftInputHandler();

    public static native void dbInitSDKFinished();

    /**
     * 合成补丁
     * 
     * @param oldFilePath
     * @param patchFilePath
     */
    public static native int dbAppendPatch(String oldFilePath,
            String patchFilePath);

    /**
     * Three-path variant used by installPatch, which returns this int result unchanged.
     */
    public static native int dbInstallPatch(String oldFilePath,
            String newFilePath, String patchFilePath);
   
    /**
     * 瘦身处理
     * 
     * @param filePath
     * @return
     */
    public static native int dbThin(String filePath);

    /**
     * 获取用户信息
     * 
     * @return
     */
    public static native String dbGetUserInfo();
    
    public static native String getPackageCodePath(String packageName, String apkFilePath);

    /**
     * 退出SDK
     */
    public static void dbGotoExitSDKJNI() {
        // The plugin is fetched inside the runnable, so the one registered when the UI thread runs
        // it is used, not the one present at call time.
        Activity gameActivity = shareGameActivity();
        gameActivity.runOnUiThread(new Runnable() {
            public void run() {
                DBSDKImpl sdkPlugin = shareDBSDKPlugin();
                sdkPlugin.exitSDK();
            }
        });
    }

    /**
     * 获取SDK初始化状态
     * 
     * @return
     */
    public static int dbGetInitSDKState() {
        // Passes AppManager's state value through unchanged; its meaning is defined there.
        return AppManager.getAppManager().getSDKInitState();
    }

    /**
     * 初始化SDK
     */
    public static void dbGotoInitSDKJNI() {
        Log.v(TAG, "dbGotoInitSDKJNI");
        Activity gameActivity = shareGameActivity();
        gameActivity.runOnUiThread(new Runnable() {
            public void run() {
                DBSDKImpl sdkPlugin = shareDBSDKPlugin();
                sdkPlugin.initSDK();
            }
        });
    }

    public static void dbGotoHomeJNI() {
        Log.v(TAG, "dbGotoHomeJNI");
        Activity gameActivity = shareGameActivity();
        gameActivity.runOnUiThread(new Runnable() {
            public void run() {
                DBSDKImpl sdkPlugin = shareDBSDKPlugin();
                sdkPlugin.gotoHome();
            }
        });
    }

    /**
     * 重启应用
     */
    public static void dbRebootJNI() {

        Log.v(TAG, "dbRebootJNI");
        Activity gameActivity = shareGameActivity();
        gameActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Builds the launch intent for this app's own package; startActivity is called
                // before exitApp, so the fresh launch is queued before the app shuts itself down.
                Intent reBootIntent = shareGameActivity().getBaseContext()
                        .getPackageManager()
                        .getLaunchIntentForPackage(shareGameActivity().getBaseContext().getPackageName());
                reBootIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                shareGameActivity().startActivity(reBootIntent);
                // 退出应用
                AppManager.getAppManager().exitApp();
            }
        });

    }

    /**
     * 登录
     */
    public static void dbGotoLoginJNI() {
        Log.v(TAG, "dbGotoLoginJNI");
        Activity gameActivity = shareGameActivity();
        gameActivity.runOnUiThread(new Runnable() {
            public void run() {

                DBSDKImpl sdkPlugin = shareDBSDKPlugin();
                sdkPlugin.gotoLogin();
            }
        });
    }

    /**
     * 登录指定SDK
     * 
     * @param sdkName
     */
    public static void dbGotoLoginJNI(final String sdkName) {
        Log.v(TAG, "dbGotoLoginJNI in " + sdkName);
        Activity gameActivity = shareGameActivity();
        gameActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The cast means this overload needs a plugin that extends AbstractPlugin; any
                // other DBSDKImpl throws ClassCastException on the UI thread.
                AbstractPlugin abstractPlugin = (AbstractPlugin) shareDBSDKPlugin();
                abstractPlugin.gotoLoginWithSDK(sdkName);
            }
        });

    }

    /**
     * Plain static holder with no synchronization, read and written only through the two accessors
     * below.
     */
    static String notifyURL = "";

    public static String getNotifyURL() {
        return notifyURL;
    }

    public static void setNotifyURL(String notifyURL) {
        GameBridge.notifyURL = notifyURL;
    }

    /**
     * 支付
     * 
     * @param payMsg
     */
    public static void dbGotoPayJNI(String payMsg) {
        Log.v(TAG, "dbGotoPayJNI");
        // The payment string is parsed into PayInfo on the calling thread, so parsing has finished
        // before anything is posted to the UI thread.
        final PayInfo payInfo = new PayInfo(payMsg);
        Activity gameActivity = shareGameActivity();
        gameActivity.runOnUiThread(new Runnable() {
            public void run() {
                DBSDKImpl sdkPlugin = shareDBSDKPlugin();
                sdkPlugin.gotoPay(payInfo);
            }

        });
    }

    /**
     * 安装APP
     * 
     * @param apkPath
     */
    public static void dbInstallAPKJNI(final String apkPath) {
        Log.v(TAG, "dbInstallAPKJNI");
        final Activity gameActivity = shareGameActivity();
        gameActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Opens the file at apkPath with ACTION_VIEW and the Android package MIME type,
                // handing it to whatever app handles package files; Uri.fromFile gives a file URI.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(
                        Uri.fromFile(new File(apkPath)),
                        "application/vnd.android.package-archive");
                shareGameActivity().startActivity(intent);
            }

        });

    }
    /**
     * 获取帐号信息
     * 
     * @return
     */
    public static String getLoginMsgJNI() {
        // These getters pass values from AppManager or the tool classes straight through, adding
        // no fallback of their own.
        return AppManager.getAppManager().getLoginMsg();
    }

    public static void  setLoginMsgJNI(String msg){
        AppManager.getAppManager().setLoginMsg(msg);
    }

    /**
     * 获取手机类型-型号
     * 
     * @return
     */
    public static String getPhoneModelJNI() {
        return AppManager.getAppManager().getSettingInfo().getMODEL();
    }

    /**
     * 获取应用版本号
     * 
     * @return
     */
    public static String getAppVersionJNI() {
        return AppManager.getAppManager().getPlatformInfo().getVersion();
    }

    /**
     * 获取当前网络类型
     * 
     * @return
     */
    public static int getNetTypeJNI() {
        // Stays 1 when NetTools throws, so the caller gets 1 rather than an error.
        int netType = 1;
        try {
            netType = NetTools.getNetConnectionType(AppManager.getAppManager()
                    .getCurActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return netType;
    }

    /**
     * 获取sdk类型
     * 
     * @return
     */
    public static int getSDKTypeJNI() {
        return AppManager.getAppManager().getPlatformInfo().getSdkType();
    }

    /**
     * 获取存储空间信息
     * 
     * @return
     */
    public static int getStorageFreeSizeJNI() {
        return FileTools.getAvailaleSize();
    }

    /**
     * 获取硬件mac地址
     * 
     * @return
     */
    public static String getLocalMacAddressJNI() {
        return PhoneTools.getLocalMacAddress();
    }

    /**
     * 获取游戏资源路径
     * 
     * @return
     */
    public static String getGameResPathJNI() {
        return AppManager.getAppManager().getSettingInfo().getGameResDir();
    }

    /**
     * 获得游戏导出的so、lib so
     * 
     * @return
     */
    public static String getGameLibPathJNI() {
        return AppManager.getAppManager().getSettingInfo().getGameLibDir();
    }

    /**
     * 获取SDK名称
     * 
     * @return
     */
    public static String getSDKNameJNI() {
        return AppManager.getAppManager().getPlatformInfo().getName();
    }

    /**
     * 获取可用内存大小
     * 
     * @return
     */
    public static float getAvailMemoryJNI() {
        return PhoneTools.getAvailMemory();
    }

    /**
     * 得到SD卡路径
     * 
     * @return
     */
    public static String getSDPathJNI() {
        return FileTools.getExternalStorageDirectory();
    }

    /**
     * 得到游戏doc路径
     * 
     * @return
     */
    public static String getGameDocPathJNI() {
        return AppManager.getAppManager().getSettingInfo().getGameDir();
    }

    /**
     * 发送sdk接口事件
     */
    public static void doAction2SDKJNI(String jsonParameter) {
        try {

            // Expects an object with string fields "action" and "parameter"; a missing field or
            // bad JSON throws JSONException, which is only logged, so nothing happens.
            JSONObject json = new JSONObject(jsonParameter);

            String activeName = json.getString("action");
            String parameter = json.getString("parameter");

            // Action "web" treats the parameter as a URI and opens it with ACTION_VIEW; any other
            // action name is forwarded with its parameter to the plugin's doActionFromGame, and is
            // skipped when no plugin is set.
            if (activeName.equals("web")) {
                Uri uri = Uri.parse(parameter);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                AppManager.getAppManager().getCurActivity().startActivity(it);
            } else {
                if (shareDBSDKPlugin() != null) {
                    shareDBSDKPlugin().doActionFromGame(activeName, parameter);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取共享游戏Activity对象
     * 
     * @return
     */
    public static Activity shareGameActivity() {
        return  AppManager.getAppManager().getCurActivity();
    }

    /**
     * get DBSDK
     */
    public static DBSDKImpl shareDBSDKPlugin(){
        // Returns null when AppManager holds no plugin, because instanceof is false for null.
        DBSDKImpl sdkPlugin = AppManager.getAppManager().getSDKPlugin();
        if( sdkPlugin instanceof DBSDKImpl ){
            return sdkPlugin;
        }
        return null;
    }

    /**
     * 获取资源路径
     * 
     * @return
     */
    public static String getAppDataPath() {
        Activity gameActivity = shareGameActivity();
        // Absolute path of the app's private files directory; one of the three machine id copies
        // lives here.
        return gameActivity.getApplicationContext()
                .getFilesDir().getAbsolutePath();
    }

    public static void doNativeCrash4JNI() {
        Log.e(TAG, "doNativeCrash4JNI");

        // 保存客户端时间戳
        long crashTime = System.currentTimeMillis();
        String fileTime = crashTime + "";
        // Writes the current System.currentTimeMillis value as decimal text. The resource
        // directory and the crash file name are joined with no separator, so the directory value
        // has to end with one.
        File crashFile = new File(AppManager.getAppManager().getSettingInfo()
                .getGameResDir()
                + Constants.FILE_NAME_CRASH_CLIENT_TIME);
        FileTools.writeString2File(fileTime, crashFile);
    }

    /**
     * 更新机器码
     * 
     * @param machineId
     * @return
     */
    public static boolean updateDBMachineId(String machineId) {
        String dbIdName = AppManager.getAppManager().getSettingInfo().getDbId();
        String filePath = getGameDocPathJNI() + dbIdName;
        // The copies in the app's files folder and in the shared Android folder, which
        // getDBMachineId(2) and getDBMachineId(1) read.
        FileTools.writeString2File(machineId, new File(getAppDataPath() + File.separatorChar + dbIdName));
        // The second copy goes under the "Android" folder of external storage, the same path
        // getDBMachineId(1) builds.
        FileTools.writeString2File(machineId, new File(FileTools.getExternalStorageDirectory()
                + File.separatorChar + "Android" + File.separatorChar + dbIdName));
        boolean isSuccess = false;
        int tryTime = 5;
        // The game-directory copy is written and read back up to five times, stopping at the first
        // read that equals machineId; the return value reflects only this copy, not the two
        // written above.
        while (!isSuccess && tryTime > 0) {
            File idFile = new File(filePath);
            FileTools.writeString2File(machineId, idFile);
            String readFile = FileTools.readStringFromFile(idFile);
            if (machineId.equals(readFile)) {
                isSuccess = true;
            }
            tryTime--;
        }

        return isSuccess;
    }

    /**
     * 获取机器码
     * 
     * @return
     */
    public static String getDBMachineId() {
        // Defaults to index 3, the game-directory copy.
        return getDBMachineId(3);
    }

    /**
     * 获取机器码
     * 
     * @return 机器码
     */
    public static String getDBMachineId(int index) {
        String machineId = "";
        // 机器码ID
        String dbIdName = AppManager.getAppManager().getSettingInfo().getDbId();

        String appPath = getAppDataPath() + File.separatorChar + dbIdName;
        String sdcardPath = FileTools.getExternalStorageDirectory()
                + File.separatorChar + "Android" + File.separatorChar
                + dbIdName;
        String gamePath = getGameDocPathJNI() + File.separatorChar + dbIdName;

        // All three files are read on every call, whichever index is asked for.
        String appMachineId = FileTools.readStringFromFile(new File(appPath));
        String sdcardMachineId = FileTools.readStringFromFile(new File(
                sdcardPath));
        String gameMachineId = FileTools.readStringFromFile(new File(gamePath));

        // Index 1 picks the external-storage copy, 2 the files-directory copy, 3 the
        // game-directory copy; a missing or empty file gives the literal text "null", and any
        // other index gives "". For example, getDBMachineId(2) with no file in the files directory
        // returns "null".
        switch (index) {
            case 1:
                if (sdcardMachineId != null && !"".equals(sdcardMachineId)) {
                    machineId = sdcardMachineId;
                } else {
                    machineId = "null";
                }

                break;
            case 2:
                if (appMachineId != null && !"".equals(appMachineId)) {
                    machineId = appMachineId;
                } else {
                    machineId = "null";
                }
                break;
            case 3:
                if (gameMachineId != null && !"".equals(gameMachineId)) {
                    machineId = gameMachineId;
                } else {
                    machineId = "null";
                }
                break;
            default:
                break;
        }

        return machineId;
    }

    /**
     * get IMEI fro telphone;
     * 
     * @return
     */
    public static String getTelephonyIMEI() {
        // Only a null from getDeviceId triggers the Wi-Fi MAC fallback; with no activity or no
        // telephony service IMEI stays "" and the fallback is skipped. Any exception sets the
        // fixed text "110", and a null MAC becomes "" at the end.
        String IMEI = "";
        try {
            TelephonyManager telephonyManager = null;
            Activity activity = AppManager.getAppManager().getCurActivity();
            if (activity != null) {
                telephonyManager = (TelephonyManager) activity
                        .getSystemService(Context.TELEPHONY_SERVICE);
            }
            if (telephonyManager != null) {
                IMEI = telephonyManager.getDeviceId();
            }
            if (IMEI == null) {
                IMEI = "";
                if (activity != null) {
                    WifiManager wifi = (WifiManager) activity
                            .getSystemService(Context.WIFI_SERVICE);
                    if (wifi != null) {
                        WifiInfo info = wifi.getConnectionInfo();
                        if (info != null) {
                            String macAddress = info.getMacAddress();
                            IMEI = macAddress;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            IMEI = "110";
        }
        if (IMEI == null) {
            IMEI = "";
        }
        return IMEI;
    }

    /**
     * 获取系统版本
     * 
     * @return
     */
    public static String getOSVersion() {
        String osVersion = "unknow";
        try {
            // SDK_INT turned into decimal text, for example API level 21 gives "21"; "unknow" is
            // kept only if this throws.
            osVersion = android.os.Build.VERSION.SDK_INT + "";
        } catch (Exception e) {
            e.printStackTrace();
            DBLog.e("getOSVersion Error");
        }
        return osVersion;
    }

    /**
     * 获取CPU类型
     * 
     * @return
     */
    public static String getCPUAPI() {
        String CPUAPI = "";
        try {
            CPUAPI = android.os.Build.CPU_ABI;
        } catch (Exception e) {
            e.printStackTrace();
            CPUAPI = "unknow";
        }
        return CPUAPI;

    }

    /**
     * 震动
     * 
     * @param time
     */
    public static void vibrate(int time) {
        Vibrator vib = (Vibrator) AppManager.getAppManager().getCurActivity()
                .getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrator.vibrate takes a duration in milliseconds, so time is treated as milliseconds.
        vib.vibrate(time);
    }

    /**
     * 获取所有系统ttf
     * 
     * @return
     */
    public static String getSystemTTFs() {

        String ttfsPath = "";
        try {
            // Lists /system/fonts and joins every entry, not only .ttf files, as full path plus
            // "|". Two files a.ttf and b.ttf give "/system/fonts/a.ttf|/system/fonts/b.ttf|" with
            // a trailing bar; an unreadable directory gives "".
            String path = File.separatorChar + "system" + File.separatorChar
                    + "fonts";
            File filepath = new File(path);
            String[] filelist = filepath.list();
            if (filelist != null) {
                for (int i = 0; i < filelist.length; i++) {
                    ttfsPath += (path + File.separatorChar + filelist[i] + "|");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ttfsPath;
    }

    /**
     * 加载OS库
     * 
     * @param filePath
     */
    public static void loadSOLib(String filePath) {
        // System.load needs an absolute path to the library file; a failure throws to the caller,
        // since nothing is caught here.
        System.load(filePath);
    }

    // 获取手机IMEI

    public static String getPhoneIMEI() {
        // Same lookup as getTelephonyIMEI without the Wi-Fi fallback: a null device id becomes ""
        // and an exception gives "110".
        String IMEI = "";

        try {
            TelephonyManager telephonyManager = null;
            Activity activity = AppManager.getAppManager().getCurActivity();
            if (activity != null) {
                telephonyManager = (TelephonyManager) activity
                        .getSystemService(Context.TELEPHONY_SERVICE);
            }
            if (telephonyManager != null) {
                IMEI = telephonyManager.getDeviceId();
            }
            if (IMEI == null) {
                IMEI = "";
            }

        } catch (Exception e) {
            e.printStackTrace();
            IMEI = "110";
        }

        return IMEI;
    }

    // 获取手机MAC

    public static String getPhoneMAC() {
        // Stays "" with no current activity or on any exception; a null MAC from WifiInfo is
        // normalized to "" below.
        String MAC = "";
        Activity activity = AppManager.getAppManager().getCurActivity();
        if (activity != null) {
            try {
                WifiManager wifi = (WifiManager) activity
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    WifiInfo info = wifi.getConnectionInfo();
                    if (info != null) {
                        String macAddress = info.getMacAddress();
                        MAC = macAddress;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (MAC == null) {
            MAC = "";
        }
        return MAC;
    }

    // 获取手机IMSI
    public static String getPhoneIMSI() {
        String imsi = "";
        Activity activity = AppManager.getAppManager().getCurActivity();
        if (activity != null) {
            try {
                TelephonyManager tm = (TelephonyManager) activity
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // A null subscriber id is turned into "" after the try block.
                    imsi = tm.getSubscriberId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (imsi == null) {
            imsi = "";
        }
        return imsi;
    }

    public static int installPatch(String patchMsg) {

        try {
            // Needs string fields oldFilePath, newFilePath and patchFilePath; a missing field or a
            // parse error returns -1, otherwise dbInstallPatch's result is returned.
            JSONObject patchMsgJson = new JSONObject(patchMsg);
            String oldFilePath = patchMsgJson.getString("oldFilePath");
            String newFilePath = patchMsgJson.getString("newFilePath");
            String patchFilePath = patchMsgJson.getString("patchFilePath");

            return dbInstallPatch(oldFilePath, newFilePath, patchFilePath);
        } catch (Exception e) {
            DBLog.e("intall patch error");
            e.printStackTrace();
        }
        return -1;
    }

    // / 安装u3d资源
    public static void installU3DAssets(String needDelFile, String needRenameFile) {

        // Replaces needDelFile with needRenameFile: any existing file at the target is deleted
        // first so renameTo can move the other file onto that path.
        File deletingFile = new File(needDelFile);
        if (deletingFile.exists()) {
            FileTools.deleteFileSafely(deletingFile);
        }
        File renamingFile = new File(needRenameFile);
        deletingFile = new File(needDelFile);
        renamingFile.renameTo(deletingFile);

    }

    public static String getZipAdler32(String filePath) {
        String checkSum = "";
        CheckedInputStream checkedinputstream = null;
        try {

            // A missing file returns "" without opening a stream.
            if (new File(filePath).exists()) {
                checkedinputstream = new CheckedInputStream(
                        new FileInputStream(filePath), new Adler32());
                byte[] buf = new byte[100 * 1024];
                // The file is read in 100 KiB chunks only to feed the Adler32 checksum; the data
                // itself is discarded, and the final checksum is returned as decimal text.
                while (checkedinputstream.read(buf) >= 0)
                    ;
                checkSum = checkedinputstream.getChecksum().getValue() + "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileTools.close(checkedinputstream);
        }
        return checkSum;
    }

    public static boolean isNeedBackBtnAction() {
        return AppManager.getAppManager().getPlatformInfo().isNeedBackKey();
    }

    public static void doBackBtnAction() {

        // Forwards the back key to the plugin only when the platform info asks for it through
        // isNeedBackKey and a plugin is registered.
        if (shareDBSDKPlugin() != null) {
            shareDBSDKPlugin().backMenuBtnAction();

        }
    }

    public static String getRunningTasks() {

        // Returns a JSON array of running process names, such as ["a","b"]; if the lookup throws,
        // the text "{}" is returned.
        JSONArray ret = new JSONArray();

        try {
            ActivityManager am = (ActivityManager) (AppManager
                    .getAppManager().getCurActivity()
                    .getSystemService(Context.ACTIVITY_SERVICE));

            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            for (int i = 0; i < list.size(); ++i) {
                String pn = list.get(i).processName;
                ret.put(pn);
            }
            return ret.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{}";
    }

    public static void startInitActivity(boolean isNeedClose) {

        // Does nothing when AppManager has no init activity class; otherwise starts it from the
        // current activity and, when isNeedClose is true, finishes the current activity
        // afterwards.
        Class<?> initClass = AppManager.getAppManager().getInitActivityClass();
        if (initClass != null) {
            Intent intent = new Intent();
            Activity curActivity = AppManager.getAppManager()
                    .getCurActivity();
            intent.setClass(AppManager.getAppManager().getCurActivity(),
                    initClass);
            curActivity.startActivity(intent);

            if (isNeedClose) {
                curActivity.finish();
            }

        }

    }
    
    
    /**
     * 登出
     */
    public static void logout(){
    	Log. v(TAG, "logout" );
    	Activity gameActivity = shareGameActivity();
        // Posted to the UI thread like the other SDK actions, with the plugin fetched when the
        // runnable runs.
        gameActivity.runOnUiThread( new Runnable() {
            public void run() {
                DBSDKImpl sdkPlugin = shareDBSDKPlugin();
                sdkPlugin.logout();
            }
        });
    }

    /**
     * 杀进程
     */
    public static void killAllRunningApp() {
        Activity activity = AppManager.getAppManager().getCurActivity();
        if (activity != null) {
            ActivityManager activityManager = (ActivityManager) activity
                    .getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();
            int count = 0;
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {

                String nameList = "";
                String processName = appProcessInfo.processName;
                // Skips this app's own process and any process whose name contains
                // "com.android.system"; for every other process, killBackgroundProcesses is called
                // on each package in its pkgList and the names are logged.
                if (!processName.contains("com.android.system")
                        && appProcessInfo.pid != android.os.Process.myPid()) {
                    String[] pkNameList = appProcessInfo.pkgList;
                    for (int i = 0; i < pkNameList.length; i++) {

                        String pkName = pkNameList[i];
                        activityManager.killBackgroundProcesses(pkName);
                        count++;
                        nameList += "  " + pkName;
                    }
                    Log.i(TAG, nameList + "---------------------");
                }
            }
        }
    }

    /**
     * The empty receiver exists only so registerReceiver can be called; for the sticky
     * ACTION_BATTERY_CHANGED broadcast, that call returns the last battery intent directly.
     */
    private static class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * 打印电量
     * @return
     */
    public static float getBattery() {

        BatteryReceiver receiver = new BatteryReceiver();

        Intent batteryInfoIntent = AppManager.getAppManager().getCurActivity()
                .getApplicationContext()
                .registerReceiver(receiver,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        float level, scale, battery;
        // level and scale are floats, so level 45 with scale 100 gives 0.45; missing extras
        // default to 0 and 100, which gives 0.
        level = batteryInfoIntent.getIntExtra("level", 0);
        scale = batteryInfoIntent.getIntExtra("scale", 100);
        battery = level / scale;

        // The receiver is unregistered straight after the read, since only the returned intent was
        // needed.
        AppManager.getAppManager().getCurActivity().getApplicationContext()
                .unregisterReceiver(receiver);

        return battery;
    }

    /**
     * 获取厂商信息
     * 
     * @return
     */
    public static String getBrand() {
        // Removes all whitespace from the brand, so "Some Brand" becomes "SomeBrand".
        String brand = android.os.Build.BRAND.replaceAll("\\s*", "");
        if (brand == null) {
            brand = "unknow";
        }
        return brand;
    }

    /**
     * 获取package 路径
     * 
     * @return
     */

    public static String getPackageResourcePath() {
        return AppManager.getAppManager().getPackageResourcePath();
    }

    /**
     * 获取安卓Id
     * 
     * @return
     */
    public static String getAndroidId() {

        // Returns TelephonyManager.getDeviceId, not a settings value; an exception or a null
        // result gives "".
        String androidId = "";
        try {
            TelephonyManager mngr = (TelephonyManager) AppManager
                    .getAppManager().getCurActivity()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            androidId = mngr.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (androidId == null) {
            androidId = "";
        }
        return androidId;
    }

    /**
     * 获取动态更新Url
     * 
     * @return
     */
    public static String getUpdateCheckUrl() {
        // A new UpdateParameterInfo is built on every call, and its URL is returned.
        UpdateParameterInfo updateParameterInfo = new UpdateParameterInfo();
        return updateParameterInfo.getUpdateCheckUrl();

    }

    /**
     * 获取基础版本Json
     * 
     * @return
     */
    public static String getBaseVersionJsonStr() {
        return AppManager.getAppManager().getBaseVersionJsonStr();
    }
    
    public static String getExVersionJsonStr(){
        return  AppManager.getAppManager().getExVersionJsonStr();
    }

    /**
     * 获取手机RAM内存
     * 
     * @return
     */
    public static String getTotalMemory() {

        String totalMemory = null;
        // /proc/meminfo读出的内核信息进行解释
        String memInfoPath = "/proc/meminfo";
        String firstLine;
        Activity activity = AppManager.getAppManager().getCurActivity();
        try {
            // Reads only the first line of /proc/meminfo, for example "MemTotal: 3887300 kB".
            // Splitting on whitespace puts the kB count at index 1, and times 1024 it gives bytes,
            // here 3980595200, which is then formatted for display; any failure returns "0".
            FileReader localFileReader = new FileReader(memInfoPath);
            BufferedReader localBufferedReader = new BufferedReader(
                    localFileReader, 8192);
            // 读取meminfo第一行系统总内存大小

            firstLine = localBufferedReader.readLine();
            String[] arrayOfString = firstLine.split("\\s+");// 分割字符串得到内存的值
            long initial_memory = Long.parseLong(arrayOfString[1]) * 1024;// 转换成byte大小
            localBufferedReader.close();
            totalMemory = Formatter.formatFileSize(activity.getBaseContext(),
                    initial_memory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (totalMemory == null) {
            totalMemory = "0";
        }
        return totalMemory;
    }

    public static String getTotalSDcardBlockSize() {

        String totalSize = null;

        Activity activity = AppManager.getAppManager().getCurActivity();

        try {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            // Total size is block count times block size, for example 1000000 blocks of 4096 bytes
            // give 4096000000 bytes, formatted for display; any failure returns "0".
            long blockSize = stat.getBlockSize();

            long totalBlocks = stat.getBlockCount();
            long total = totalBlocks * blockSize;
            totalSize = Formatter.formatFileSize(activity.getBaseContext(), total);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (totalSize == null) {
            totalSize = "0";
        }
        return totalSize;
    }
}
