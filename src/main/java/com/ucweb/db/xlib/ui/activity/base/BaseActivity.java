/*
 * Base activity that, on creation, registers itself with AppManager as the current activity and
 * installs a process-wide uncaught exception handler. It keeps the screen on only between resume
 * and pause. It also offers a version-name lookup and a two-button confirmation dialog, which
 * X8InitActivity overrides.
 */
package com.ucweb.db.xlib.ui.activity.base;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.R;
import com.ucweb.db.xlib.exception.DBUncaughtException;
import com.ucweb.db.xlib.tools.DBLog;
import com.ucweb.db.xlib.ui.dialog.DBDialog;

public class BaseActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().setCurActivity(this);
        // Each created activity installs a new handler, replacing the default for all threads.
        Thread.setDefaultUncaughtExceptionHandler(new DBUncaughtException());
    }

    @Override
    public void onPause() {
        // The flag is cleared on pause and added again on resume, so the screen is held on only
        // while this activity is in the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void onResume() {
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public String getVersionName() {
        // Returned unchanged when the package manager cannot find this package.
        String versionName = "0.0.0";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DBLog.e("获取APK版本信息异常");
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 弹出必须确认的对话框
     */
    public void confirm(String title, String message, String leftBtnTxt, final View.OnClickListener leftEvent,
                        String rightBtnTxt, final View.OnClickListener rightEvent) {
        Activity curActivity = this;
        // Climbs to the outermost parent activity so the dialog uses the top-level window.
        while (curActivity.getParent() != null) {
            curActivity = curActivity.getParent();
        }

        final DBDialog dialog = new DBDialog(curActivity, R.style.XDialog);// 创建自定义样式dialog
        // The dialog is shown first, and its buttons, message and title are looked up and filled
        // afterwards, before this method returns.
        dialog.show();

        Button leftBtn = (Button) dialog.findViewById(R.id.dialog_button_cancel);
        leftBtn.setText(leftBtnTxt);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the caller's listener, then dismisses the dialog.
                leftEvent.onClick(v);
                dialog.dismiss();
            }
        });

        Button rightBtn = (Button) dialog.findViewById(R.id.dialog_button_ok);
        rightBtn.setText(rightBtnTxt);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightEvent.onClick(v);
                dialog.dismiss();
            }
        });

        TextView dialogMsgTextView = (TextView) dialog.findViewById(R.id.dialog_msg);
        dialogMsgTextView.setText(message);

        TextView titleTV = (TextView) dialog.findViewById(R.id.dialog_title);
        titleTV.setText(title);

        // These take effect even though they are set after show, so only the two buttons close the
        // dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }
}
