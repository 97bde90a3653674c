/*
 * Copies text to and reads text from the system clipboard through the activity that AppManager
 * reports as current. With no current activity, copying does nothing and pasting returns an empty
 * string.
 */
package com.ucweb.db.xlib.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.ucweb.db.xlib.AppManager;

public class DBClipboard {
    /**
     * Label attached to every clip that clipboardCopy creates.
     */
    static final String DBClipboardLabel = "DBClipboardLabel";

    @SuppressLint("NewApi")
    public static void clipboardCopy(final String text) {
        final Activity activity = AppManager.getAppManager().getCurActivity();
        if (activity != null) {
            try {
                // The write is posted to the UI thread, so clipboardCopy returns before the clip
                // is set; the surrounding catch covers only the posting, not the write that runs
                // later.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cmb != null) {
                            ClipData textCd = ClipData.newPlainText(DBClipboardLabel, text);
                            cmb.setPrimaryClip(textCd);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    public static String clipboardPaste() {
        // Stays empty when there is no current activity, no clipboard service, no text on the
        // first item, or any exception while reading, since the catch below swallows it.
        String msg = "";
        
        Activity activity = AppManager.getAppManager().getCurActivity();
        if (activity != null) {
            try {
                ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cmb != null) {
                    // Only the first item of the primary clip is read; an item that carries no
                    // text leaves the result empty.
                    ClipData.Item item = cmb.getPrimaryClip().getItemAt(0);
                    if (item.getText() != null) {
                        msg = item.getText().toString();
                    }
                }
            } catch (Exception e) {
            
            }
        }
        
        return msg;
    }
}
