/*
 * Checks the server for asset, native library and app updates, then downloads and installs them
 * while reporting each stage to the owning InitActivity through numbered handler messages.
 * doCheckUpdateResqust parses the reply into a sorted download list and resets the progress
 * counters. startDownLoad and AssetsDownloadTaskListener.finishDownload then chain one
 * DownloadTask per entry, advancing downLoadIndex, and run an MD5 check on a background thread at
 * the end. doInstallAction then walks the same list backwards from that index, recursing after
 * each successful install and saving versions through saveUpdatedVersion. The static downloadTask
 * is shared by every instance and is cancelled before a new check or download replaces it.
 */
package com.ucweb.db.xlib.ui.activity;

import android.os.Message;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.Constants;
import com.ucweb.db.xlib.bean.DownloadInfo;
import com.ucweb.db.xlib.bean.ExtendAssetsVersionInfo;
import com.ucweb.db.xlib.bean.UpdateParameterInfo;
import com.ucweb.db.xlib.bridge.GameBridge;
import com.ucweb.db.xlib.impl.CopyFileListener;
import com.ucweb.db.xlib.impl.DBCallbackListener;
import com.ucweb.db.xlib.impl.NetCallbackListener;
import com.ucweb.db.xlib.tools.FileTools;
import com.ucweb.db.xlib.tools.Installer;
import com.ucweb.db.xlib.tools.Log2CS;
import com.ucweb.db.xlib.tools.ZipTools;
import com.ucweb.db.xlib.tools.network.DownloadTask;
import com.ucweb.db.xlib.tools.network.DownloadTaskListener;
import com.ucweb.db.xlib.tools.network.NetTools;
import com.ucweb.db.xlib.ui.notification.DBNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAssetManager
{

    /**
     * 更新参数信息
     */
    private UpdateParameterInfo updateParameterInfo = null;

    /** 下载列表 */
    private List<DownloadInfo> downloadList = new ArrayList<DownloadInfo>();

    /** 上一层UI */
    private InitActivity initActivity;

    /**
     * Created lazily by startAutoAdd and discarded by cancelAutoAdd, so a restart after cancelling
     * gets a fresh Timer.
     */
    private Timer autoTimer;

    /**
     * The single scheduled tick task; any previous one is cancelled before a new one is scheduled.
     */
    private AutoAddTimerTask autoTimerTask;

    /**
     * Index of the entry being downloaded; after the last download it equals the list size, which
     * is the starting point doInstallAction decrements from.
     */
    private int downLoadIndex = 0;

    /**
     * Sum of the declared sizes of all entries, used as the denominator for every progress
     * percentage.
     */
    private long allDownLoadSize = 0;

    /**
     * Sum of the declared sizes of fully finished entries; the bytes of the entry in progress are
     * added separately in updateProcess.
     */
    private long allDownloadedSize = 0;

    /**
     * Last percentage reported to the UI, kept so updateProcess can skip updates smaller than
     * about one percent.
     */
    private float percent = 0;

    /**
     * Static, so a check or download started from any instance cancels a task started by another.
     */
    public static DownloadTask downloadTask = null;

    /**
     * Set true when a download starts and false only after the last entry finishes; an error
     * leaves it true unless setDownloading is called.
     */
    private boolean isDownloading = false;

    public UpdateAssetManager(InitActivity initActivity)
    {
        this.initActivity = initActivity;

        // Downloads are written directly into this directory, so it must exist before any task
        // starts.
        File gameRes = new File(AppManager.getAppManager().getSettingInfo().getGameResDir());
        if (!gameRes.exists())
        {
            gameRes.mkdirs();
        }

        this.updateParameterInfo = new UpdateParameterInfo();
    }

    public void showParameterInfo()
    {

        // Code 11 asks the activity's handler to display the update parameters; nothing is
        // computed here.
        Message msg = new Message();
        msg.what = 11;
        initActivity.getUpdateAssetHandler().sendMessage(msg);

    }

    /**
     * 获取更新参数对象
     */
    public UpdateParameterInfo getUpdateParameterInfo()
    {
        return updateParameterInfo;
    }

    /**
     * 获取下载列表
     */
    public List<DownloadInfo> getDownloadList()
    {
        return downloadList;
    }

    /**
     * 更新请求
     */
    public void doCheckUpdateResqust()
    {
        // A running download would keep writing files for the old list, so it is stopped before
        // the list is rebuilt.
        if (downloadTask != null)
        {
            downloadTask.cancel(true);
        }

        updateParameterInfo.doRequest(new NetCallbackListener<String>()
        {

            public void onCreate(String param)
            {

            }

            /**
             * 检查更新COmplete
             */
            public void onFinish(String response)
            {

                // All progress state is reset on every successful reply, so counts from an earlier
                // check never leak into the new list.
                downloadList = new ArrayList<DownloadInfo>();
                downLoadIndex = 0;
                allDownLoadSize = 0;
                allDownloadedSize = 0;
                percent = 0;
                try
                {
                    JSONObject rootJson = new JSONObject(response).getJSONObject("args");

                    // When the server returns a device mark different from the one the native side
                    // holds, the native side is updated to the server's value.
                    String device_mark = rootJson.getString("device_mark");
                    if (device_mark != null && !device_mark.equals(GameBridge.getDBMachineId()))
                    {
                        GameBridge.updateDBMachineId(device_mark);
                    }
                    // Each element becomes one DownloadInfo; an empty array means the client is
                    // current and produces code 3 instead of code 2.
                    JSONArray array = rootJson.getJSONArray("update_cfg");
                    if (array.length() > 0)
                    {
                        for (int i = 0; i < array.length(); i++)
                        {
                            DownloadInfo info = new DownloadInfo(array.getJSONObject(i));
                            downloadList.add(info);
                        }
                        // 对下下载列表进行排序
                        Collections.sort(downloadList);
                        // Computed after sorting and before the UI is told, so the prompt and
                        // later percentages share the same total.
                        allDownLoadSize = getDownLoadSize();
                        // 提示更新内容
                        Message msg = new Message();
                        msg.what = 2;
                        initActivity.getUpdateAssetHandler().sendMessage(msg);
                    }
                    else
                    {
                        // 运行时请求 -- 服务器无更新
                        Message msg = new Message();
                        msg.what = 3;
                        initActivity.getUpdateAssetHandler().sendMessage(msg);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // A malformed reply is reported with the same failure code 1 as a network
                    // error, with the text "json" as its detail.
                    sendMsg("json");
                }

            }

            public void onError(String error)
            {
                sendMsg(error);
            }

            private void sendMsg(String error)
            {
                // 提示更新失败！
                Message msg = new Message();
                msg.what = 1;
                msg.obj = error;
                initActivity.getUpdateAssetHandler().sendMessage(msg);
            }

        });

    }

    /**
     * 获取最新的软件版本
     */
    public String getNewAppVersion()
    {
        // Starts from the installed platform version; if the list holds several "app" entries, the
        // last one in sorted order wins.
        String version = AppManager.getAppManager().getPlatformInfo().getVersion();
        for (int i = 0; i < downloadList.size(); i++)
        {
            DownloadInfo info = downloadList.get(i);
            if (info.type.equals("app"))
            {
                version = info.version;
            }
        }
        return version;
    }

    /**
     * 获取最新资源版本
     */
    public String getNewResVersion()
    {
        // Defaults to the first entry of resVersionList, replaced by the version of the last
        // "res1" entry in the list, if there is one.
        String version = updateParameterInfo.resVersionList.get(0);
        for (int i = 0; i < downloadList.size(); i++)
        {
            DownloadInfo info = downloadList.get(i);
            if (info.type.equals("res1"))
            {
                version = info.version;
            }
        }
        return version;
    }

    /**
     * 获取当前下载大小
     */
    public long getDownLoadSize()
    {
        long size = 0;
        for (int i = 0; i < downloadList.size(); i++)
        {
            DownloadInfo info = downloadList.get(i);
            size = size + info.size;
        }
        return size;
    }

    /**
     * 开始下载
     */
    public void startDownLoad()
    {

        isDownloading = true;
        // Reaching the end of the list hands control to the native reboot call.
        if (downLoadIndex >= downloadList.size())
        {
            GameBridge.dbRebootJNI();
        }
        DownloadInfo dlTarget = downloadList.get(downLoadIndex);

        String url = dlTarget.url;

        try
        {
            String path = AppManager.getAppManager().getSettingInfo().getGameResDir();
            String fileName = dlTarget.getDlFileName();
            // Only one task runs at a time; the previous one is cancelled before the shared field
            // is overwritten.
            if (downloadTask != null)
            {
                downloadTask.cancel(true);
            }
            downloadTask =
                    new DownloadTask(initActivity, url, path, fileName,
                            new AssetsDownloadTaskListener());

            downloadTask.execute();

            // The start is logged only after execute returns without throwing, so a failed setup
            // produces error code 5 and no log entry.
            dlTarget.sendActionLog2CS(Log2CS.START_DOWNLOAD_RES);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = 5;
            msg.obj = Constants.NET_DOWNLOAD_ERROR_CODE_UNKONW;
            initActivity.getUpdateAssetHandler().sendMessage(msg);
        }

    }

    /**
     * 获取本地已下载的大小(中断续传)
     */
    public long getDownLoadedFileSize()
    {
        // Counts bytes already on disk for every entry, finished or partial, by checking the file
        // each entry downloads to.
        long size = 0;
        for (int i = 0; i < downloadList.size(); i++)
        {

            File dlTmp = getDownloadTempFile(downloadList.get(i).getDlFileName());
            if (dlTmp.exists())
            {
                size += dlTmp.length();
            }
        }
        return size;
    }

    /**
     * Resolves the same location startDownLoad passes to DownloadTask, which is why size and MD5
     * checks find the files there.
     */
    private File getDownloadTempFile(String fileName)
    {
        String path = AppManager.getAppManager().getSettingInfo().getGameResDir();
        return new File(path, fileName);
    }

    /**
     * 自动添加的进度值
     */
    public int autoSecondAdd;

    /**
     * 开始自动添加下载进度
     */
    public void startAutoAdd()
    {

        // The Timer is reused across restarts; only the task is replaced, so calling startAutoAdd
        // twice never leaves two tickers running.
        if (autoTimer == null)
        {

            autoTimer = new Timer();
        }

        if (autoTimerTask != null)
        {
            autoTimerTask.cancel();
            autoTimerTask = null;
        }

        this.autoSecondAdd = 0;
        autoTimerTask = new AutoAddTimerTask();
        // The first tick fires after one second and then repeats every second, raising the value
        // by one per second.
        autoTimer.schedule(autoTimerTask, 1 * 1000, 1 * 1000);
    }

    /**
     * 取消自动添加~
     */
    public void cancelAutoAdd()
    {
        // Both must be set for anything to happen, so calling this without a prior startAutoAdd
        // leaves autoSecondAdd unchanged.
        if (autoTimer != null && autoTimerTask != null)
        {
            autoTimerTask.cancel();
            autoTimerTask = null;
            autoTimer.cancel();
            autoTimer = null;
            // Setting 100 marks completion; the ticking task itself never goes past 99.
            autoSecondAdd = 100;
        }
    }

    /**
     * Runs on the Timer thread, so its results reach the UI only through the handler message with
     * code 8.
     */
    public class AutoAddTimerTask extends TimerTask
    {

        public void run()
        {

            // Caps the value at 99, but a message is still sent on every tick, so the UI keeps
            // receiving 99 until cancelAutoAdd runs.
            if (autoSecondAdd < 99)
            {
                autoSecondAdd++;
            }
            Message msg = new Message();
            msg.what = 8;
            msg.obj = autoSecondAdd;
            initActivity.getUpdateAssetHandler().sendMessage(msg);

        }
    }

    /**
     * 下载文件Task的Listener
     */
    public class AssetsDownloadTaskListener implements DownloadTaskListener
    {

        public void preDownload()
        {

        }

        /**
         * 通知View更新百分比
         * 
         * @param persent
         *            百分比
         */
        private void notifiUI(float persent)
        {
            Message msg = new Message();
            msg.what = 4;
            msg.obj = persent;
            initActivity.getUpdateAssetHandler().sendMessage(msg);
        }

        /**
         * 结束下载
         */
        private void endDownload()
        {
            Message msg = new Message();
            msg.what = 7;
            initActivity.getUpdateAssetHandler().sendMessage(msg);

        }

        /**
         * Called repeatedly by the running task; it combines finished entries with the current
         * task's bytes to give an overall percentage.
         */
        public void updateProcess(DownloadTask task)
        {
            // 当前百分比
            float curPercent = (allDownloadedSize + task.getDownloadSize()) * 100 / allDownLoadSize;

            // Throttles updates so the UI, notification and speed message (code 13) fire only when
            // progress has grown by more than 0.9 points since the last report.
            if (curPercent - percent > 0.9)
            {

                percent = curPercent;
                // 通知UI
                notifiUI(percent);

                // 更新百分比显示
                String tittle = AppManager.getAppManager().getSettingInfo().getNotifyTitle();
                DBNotificationManager.getNotificationManager().setProgressNotification(percent,
                        tittle);

                Message msg = new Message();
                msg.what = 13;
                msg.obj = task.getDownloadSpeed();
                initActivity.getUpdateAssetHandler().sendMessage(msg);

            }

        }

        /**
         * Advances through the list by restarting startDownLoad for the next entry; the last entry
         * instead triggers MD5 verification.
         */
        public void finishDownload(DownloadTask task)
        {

            // Adds the entry's declared size rather than the bytes actually written, so the total
            // reaches 100 only when the declared sizes are accurate.
            allDownloadedSize = allDownloadedSize + downloadList.get(downLoadIndex).size;

            float curPercent = allDownloadedSize * 100 / allDownLoadSize;

            // 通知UI
            notifiUI(curPercent);

            // After the last entry this leaves downLoadIndex equal to the list size, which
            // doInstallAction relies on.
            downLoadIndex++;
            if (downLoadIndex < downloadList.size())
            {
                // 继续下载
                startDownLoad();
            }
            else
            {
                // The notification is cleared before verification because the MD5 check runs on a
                // separate thread and reports on its own.
                isDownloading = false;
                // 下载结束
                DBNotificationManager.getNotificationManager().clearNotification();
                checkMd5ForDownloaded();

            }

        }

        /**
         * Hashing large files is slow, so it is done off the calling thread and the result is sent
         * back as code 6 (mismatch) or code 7 (all good).
         */
        private void checkMd5ForDownloaded()
        {
            new Thread()
            {
                public void run()
                {
                    List<DownloadInfo> errorList = new ArrayList<DownloadInfo>();
                    System.out.println("downloadList.size() = " + downloadList.size());
                    for (int i = 0; i < downloadList.size(); i++)
                    {

                        File dlTmp =
                                getDownloadTempFile(downloadList.get(i).getDlFileName());
                        // Entries with no file on disk are skipped, so they neither count as
                        // errors nor get an end-of-download log.
                        if (dlTmp.exists())
                        {

                            String fileMd5 = FileTools.getFileMD5(dlTmp.getAbsolutePath());
                            fileMd5 = fileMd5.toLowerCase(Locale.ENGLISH);

                            // Comparison ignores case; a mismatching file is deleted so the next
                            // download starts from scratch instead of resuming a corrupt file.
                            if (!fileMd5.equalsIgnoreCase(downloadList.get(i).md5))
                            {

                                errorList.add(downloadList.get(i));

                                FileTools.deleteFileSafely(dlTmp);

                            }
                            else
                            {
                                downloadList.get(i).sendActionLog2CS(Log2CS.END_DOWNLOAD_RES);
                            }
                        }
                    }

                    if (errorList.size() > 0)
                    {
                        Message msg = new Message();
                        msg.what = 6;
                        initActivity.getUpdateAssetHandler().sendMessage(msg);
                    }
                    else
                    {
                        endDownload();
                    }

                    super.run();
                }

            }.start();

        }

        /**
         * Turns a DownloadTask error code into a user message and always sends it as code 5;
         * unknown codes keep the generic text.
         */
        public void errorDownload(int error, DownloadTask task)
        {
            String msgStr = Constants.NET_DOWNLOAD_ERROR_CODE_UNKONW;

            System.out.println("errorDownload = " + error);
            switch (error)
            {
                case DownloadTask.ERROR_NO_SPACE:
                    // 空间不足
                    long needToDLSize = getDownLoadSize() - getDownLoadedFileSize();
                    // Example: total 300 MB, 100 MB already on disk, 50 MB free gives 200 - 50 =
                    // 150 MB more needed.
                    long needMoreSize = needToDLSize - FileTools.getAvailaleSize();
                    msgStr = String.format(Constants.INIT_NEED_MORE_SPACE, NetTools.size(needMoreSize));

                    // When a partial download exists, the amount already saved is appended on a
                    // new line so the user knows progress is kept.
                    if (getDownLoadedFileSize() > 0)
                    {
                        msgStr =
                                msgStr
                                        + "\n("
                                        + String.format(
                                                Constants.NET_DOWNLOAD_DOWNLOADED_SIZE,
                                                NetTools.size(getDownLoadedFileSize())) + ")";
                    }
                    break;
                case DownloadTask.ERROR_BREAK:
                    msgStr = Constants.NET_DOWNLOAD_ERROR_CODE_BREAK;
                    break;
                case DownloadTask.ERROR_NETWORK:
                    msgStr = Constants.NET_DOWNLOAD_ERROR_CODE_BREAK;
                    // Both branches set the same text, so whether the task reports being online
                    // does not change the message.
                    if (task.isOnline())
                    {
                        msgStr = Constants.NET_DOWNLOAD_ERROR_CODE_BREAK;
                    }
                    break;
                default:
                    break;
            }

            // 提示更新失败！
            Message msg = new Message();
            msg.what = 5;
            msg.obj = msgStr;
            initActivity.getUpdateAssetHandler().sendMessage(msg);

        }

    }

    /**
     * 执行安装动作
     */
    public void doInstallAction()
    {

        // Install runs from the end of the list toward the start: after the downloads
        // downLoadIndex equals the size, so the first call installs the last sorted entry.
        downLoadIndex--;
        // Clamps an index beyond the list to the last entry, so extra decrements past the end
        // cannot skip entries.
        if (downLoadIndex >= downloadList.size())
        {
            downLoadIndex = downloadList.size() - 1;
        }
        // Each successful install calls this method again, moving one entry back; once the index
        // drops below zero, every entry is done and code 10 is sent.
        if (downLoadIndex >= 0)
        {

            final DownloadInfo dlInfo = downloadList.get(downLoadIndex);
            dlInfo.sendActionLog2CS(Log2CS.START_PATCH);

            if (dlInfo.isRes())
            {
                // 如果是资源文件~
                Installer.installRes(dlInfo, this.getUpdateParameterInfo().extendAssetsList,
                        new DBCallbackListener<String>()
                        {

                            public void callBack(int code, String detail)
                            {
                                // Only success saves the version and continues the chain; any
                                // failure stops installing and reports code 9.
                                if (code == Installer.INATSLL_SUCCESS)
                                {
                                    saveUpdatedVersion(dlInfo);

                                    doInstallAction();
                                }
                                else
                                {
                                    // code == -2 时将版本置为 0
                                    if (code == Installer.INATSLL_OLD_FILE_MD5_ERROR)
                                    {
                                        dlInfo.version = "0";
                                        saveUpdatedVersion(dlInfo);
                                    }

                                    String errorMsg = Constants.INSTALL_ERROR_RES;

                                    // For a storage shortage, the detail from the installer is
                                    // inserted into the space message instead of the generic
                                    // resource error.
                                    if (code == Installer.INATSLL_NO_SDCARD_SIZE)
                                    {
                                        errorMsg =
                                                String.format(Constants.INIT_NEED_MORE_SPACE,
                                                        detail);
                                    }
                                    // 提示失败
                                    Message msg = new Message();
                                    msg.what = 9;
                                    msg.obj = errorMsg;
                                    initActivity.getUpdateAssetHandler().sendMessage(msg);
                                }

                            }

                        });

            }
            else if (dlInfo.isSO())
            {
                // 如果是SO文件
                final AppManager app = AppManager.getAppManager();

                // The archive path joins the directory and file name without adding a separator.
                File zipFile = new File(app.getSettingInfo().getGameResDir() + dlInfo.getDlFileName());
                ZipTools.upZipFile(zipFile, app.getSettingInfo().getSoDirPathAtSDcard(),
                        new CopyFileListener<String>()
                        {

                            // Runs before extraction: makes sure the library directory is a real
                            // directory, then removes the old library and its version.json so
                            // stale files cannot mix with the new ones.
                            public void onCreate(int all, String name)
                            {

                                String libDirPath = app.getSettingInfo().getSoDirPathAtSDcard() + File.separator;
                                File libDir = new File(libDirPath);

                                // If a plain file occupies the directory path, it is deleted and
                                // replaced with a directory.
                                if (!libDir.isDirectory())
                                {
                                    FileTools.deleteFileSafely(libDir);
                                    libDir.mkdir();
                                }

                                // 删除之前的SO文件
                                File libFile = new File(
                                        libDirPath + app.getSettingInfo().getSoFileName());
                                if (libFile.exists())
                                {
                                    FileTools.deleteFileSafely(libFile);
                                }

                                // 删除之前的SO版本文件
                                File libVersionFile = new File(
                                        libDirPath + "version.json");
                                if (libVersionFile.exists())
                                {
                                    FileTools.deleteFileSafely(libVersionFile);
                                }

                            }

                            public void update(long part, String name)
                            {

                            }

                            public void onFinish(String path)
                            {

                                // 安装~
                                String version = Installer.synLib();

                                // A version of "0.0.0" from synLib is treated as a failed library
                                // install and stops the chain with code 9.
                                if ("0.0.0".equals(version))
                                {
                                    // 提示失败
                                    Message msg = new Message();
                                    msg.what = 9;
                                    msg.obj = Constants.INSTALL_ERROR_LIB_INSTALL;
                                    initActivity.getUpdateAssetHandler().sendMessage(msg);
                                    return;
                                }
                                else
                                {

                                    saveUpdatedVersion(dlInfo);
                                    doInstallAction();

                                }
                            }

                            // A failed unzip reports a different message from a failed synLib,
                            // both with code 9, and neither saves a version.
                            public void onError(String error)
                            {
                                // 提示失败
                                Message msg = new Message();
                                msg.what = 9;
                                msg.obj = Constants.INSTALL_ERROR_LIB;
                                initActivity.getUpdateAssetHandler().sendMessage(msg);
                            }

                        });

            }
            else if (dlInfo.isApp())
            {
                // 如果是APP文件
                Installer.installApp(dlInfo);
            }
        }
        else
        {
            // 下载Apk 结束~ || 全部安装完成 ~ 进入运行时~~~~~
            Message msg = new Message();
            // Sent only after the whole list is installed; an app entry does not recurse, so the
            // chain ends there without this message.
            msg.what = 10;
            initActivity.getUpdateAssetHandler().sendMessage(msg);

        }
    }

    /**
     * Logs the end of patching for every entry, but only resource entries write version data;
     * library and app entries stop after the log.
     */
    public void saveUpdatedVersion(final DownloadInfo dlInfo)
    {
        dlInfo.sendActionLog2CS(Log2CS.END_PATCH);

        JSONObject versionJson = new JSONObject();
        // Order 1 is the base resource package written to version.json; any other order is an
        // extended asset stored in the extended-assets file.
        if (dlInfo.isRes())
        {
            if (dlInfo.getOrder().intValue() != 1)
            {
                // Orders start at 2 for extended assets, so order 2 maps to index 0, order 3 to
                // index 1, and so on.
                List<ExtendAssetsVersionInfo> extAssetsList =
                        this.getUpdateParameterInfo().extendAssetsList;

                // 下标从0开始~
                ExtendAssetsVersionInfo exInfo = extAssetsList
                        .get((dlInfo.getOrder().intValue() - 2));

                // The matching extended asset takes the new version, size and MD5; the entire list
                // is then rewritten, not only the changed entry.
                if (exInfo != null)
                {
                    exInfo.version = Integer.parseInt(dlInfo.version);
                    exInfo.size = dlInfo.size;
                    exInfo.md5 = dlInfo.md5;

                }

                JSONArray array = new JSONArray();
                for (int i = 0; i < extAssetsList.size(); i++)
                {
                    array.put(extAssetsList.get(i).toJsonObject());
                }

                String filePath =
                        AppManager.getAppManager().getSettingInfo().getGameResDir()
                                + Constants.EX_JSON_FILE_NAME;
                File versionFile = new File(filePath);

                // The in-memory copy is updated before the file so both hold the same JSON text
                // once the write finishes.
                AppManager.getAppManager().setExVersionJsonStr(array.toString());
                FileTools.writeString2File(array.toString(), versionFile);

            }
            else
            {
                // 更新version.json文件

                try
                {
                    // Every value is stored as a string, and md5 is taken from targetMd5 rather
                    // than md5.
                    versionJson.put("size", (dlInfo.size + ""));

                    versionJson.put("md5", dlInfo.targetMd5 + "");

                    versionJson.put("version", dlInfo.version + "");

                    String xDataPath =
                            AppManager.getAppManager().getSettingInfo().getGameResDir()
                                    + AppManager.getAppManager().getSettingInfo().getResPackName();
                    // The checksum is computed from the installed resource pack, so this must run
                    // after the package has been installed.
                    versionJson.put("adler32", (GameBridge.getZipAdler32(xDataPath)) + "");

                    String filePath =
                            AppManager.getAppManager().getSettingInfo().getGameResDir()
                                    + "version.json";
                    File versionFile = new File(filePath);

                    // The in-memory copy and version.json receive identical text; the catch below
                    // swallows a JSON failure and leaves both untouched.
                    AppManager.getAppManager().setBaseVersionJsonStr(versionJson.toString());
                    FileTools.writeString2File(versionJson.toString(), versionFile);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * 清除所有临时文件.
     */
    public void cleanDLTempFile()
    {
        // Deletes only files ending in ".tmp" directly inside the resource directory, not in
        // subdirectories.
        String cleanPath = AppManager.getAppManager().getSettingInfo().getGameResDir();
        File cleanDir = new File(cleanPath);
        File[] allFiles = cleanDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, which is treated as
        // nothing to clean.
        if (allFiles == null)
        {
            return;
        }
        for (int i = 0; i < allFiles.length; i++)
        {
            if (allFiles[i].getName().endsWith(".tmp"))
            {
                FileTools.deleteFileSafely(allFiles[i]);
            }
        }

    }

    /**
     * Reports the flag set by startDownLoad and cleared when the last entry finishes or when
     * setDownloading changes it.
     */
    public boolean isDownloading()
    {
        return isDownloading;
    }

    public void setDownloading(boolean isDownloading)
    {
        this.isDownloading = isDownloading;
    }

}
