/*
 * Records an uncaught throwable before the app exits. It first stamps the current time into the
 * crash-time file that CrashReportManager pairs with the start time. It then writes the message,
 * thread name, stack trace and direct cause with its stack into a timestamped ".log.jdmp" file in
 * the log folder, whose "dmp" suffix lets CrashReportManager.checkLogDir find it on the next
 * check.
 */
package com.ucweb.db.xlib.exception;

import android.util.Log;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.Constants;
import com.ucweb.db.xlib.tools.FileTools;

import java.io.File;

public class DBUncaughtException implements Thread.UncaughtExceptionHandler {

    /**
     * Reports an already caught exception as if it were uncaught on the current thread, which also
     * ends the app.
     */
    public void uncaughtException(Exception e) {
        uncaughtException(Thread.currentThread(), e);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.v("DBUncaughtException", "DBUncaughtException DBUncaughtException...");
        // Written before the null check, so a crash time is stored even when ex is null.
        String currentTime = System.currentTimeMillis() + "";
        FileTools.writeString2File(
                currentTime,
                new File(AppManager.getAppManager().getSettingInfo().getGameResDir()
                        + Constants.FILE_NAME_CRASH_CLIENT_TIME));

        if (null != ex) {

            Log.e("UncaughtException", String.valueOf(ex.getMessage()));

            StringBuilder sb = new StringBuilder();
            String temp = ex.getMessage();
            if (temp != null) {
                sb.append(temp);
            }
            sb.append("\r\n");
            sb.append(thread.getName()).append(" Trace: \r\n");
            StackTraceElement[] sts = ex.getStackTrace();
            if (sts != null) {
                int length = sts.length;
                for (int i = 0; i < length; i++) {
                    StackTraceElement st = sts[i];
                    temp = st.toString();
                    if (temp != null) {
                        sb.append(temp);
                    }
                    sb.append("\r\n");
                }
            }
            sb.append("Cause: ");
            Throwable cause = ex.getCause();
            if (cause != null) {
                temp = cause.toString();
                if (temp != null) {
                    sb.append(temp);
                }
            }
            sb.append("\r\nCause Stack:\r\n");
            // Only the first-level cause is recorded; deeper causes are not followed.
            cause = ex.getCause();
            if (cause != null) {
                sts = cause.getStackTrace();
                if (sts != null) {
                    int length = sts.length;
                    for (int i = 0; i < length; i++) {
                        StackTraceElement st = sts[i];
                        temp = st.toString();
                        if (temp != null) {
                            sb.append(temp);
                        }
                        sb.append("\r\n");
                    }

                }
            }

            Log.i("UncaughtException", sb.toString());
            String resDirPath = AppManager.getAppManager().getSettingInfo()
                    .getGameResDir();
            // The millisecond timestamp in the name keeps repeated crashes from overwriting each
            // other's logs.
            File crashLog = new File(resDirPath + CrashReportManager.LOG_DIR
                    + File.separator + System.currentTimeMillis() + ".log.jdmp");
            if (!crashLog.getParentFile().exists()) {
                crashLog.getParentFile().mkdirs();
            }
            FileTools.writeString2File(sb.toString(), crashLog);
            Log.e("UncaughtException", "end");
            // Reached only for a non-null throwable; with null, the process keeps running after
            // the timestamp is written.
            AppManager.getAppManager().exitApp();
        }
    }

}
