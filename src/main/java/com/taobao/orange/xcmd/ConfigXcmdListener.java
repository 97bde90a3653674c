/*
 * Receives command events whose value holds key=value segments joined by "&", and parses them on
 * the shared scheduled executor rather than the calling thread. The parsed fields are cdn, md5 and
 * resourceId. When both cdn and resourceId are non-empty, it builds an https URL from them and
 * hands that URL and md5 to ConfigCenter to update its index.
 */
package com.taobao.orange.xcmd;

import android.text.TextUtils;

import com.taobao.orange.ConfigCenter;
import com.taobao.orange.OThreadPoolExecutorFactory;
import com.taobao.orange.util.OLog;

import mtopsdk.mtop.domain.IMTOPDataObject;
import mtopsdk.mtop.xcommand.NewXcmdEvent;
import mtopsdk.mtop.xcommand.NewXcmdListener;

/**
 * 监听XCMD事件并更新配置索引
 */
public class ConfigXcmdListener implements IMTOPDataObject, NewXcmdListener {
    private static final String TAG = "ConfigXcmdListener";

    private static final String XCMD_VALUE_SEPARATE = "&";


    /**
     * Carries one parsed event. Any field stays null when its key does not appear in the value.
     */
    static class XcmdInfo {
        public static final String XCMD_KEY_CDN = "cdn";
        public static final String XCMD_KEY_MD5 = "md5";
        public static final String XCMD_KEY_RESOURCEID = "resourceId";

        public String cdn;
        public String md5;
        public String resourceId;

        @Override
        public String toString() {
            // Pairs are appended with no separator between them, so cdn "c", resourceId "r" and
            // md5 "m" print as "cdn=cresourceId=rmd5=m".
            StringBuilder sb = new StringBuilder();
            sb.append(XCMD_KEY_CDN).append("=").append(cdn);
            sb.append(XCMD_KEY_RESOURCEID).append("=").append(resourceId);
            sb.append(XCMD_KEY_MD5).append("=").append(md5);
            return sb.toString();
        }
    }


    @Override
    public void onEvent(final NewXcmdEvent oXcmd) {
        if (oXcmd == null) {
            OLog.e(TAG, "oXcmd null");
            return;
        }
        OLog.i(TAG, null, "onEvent", oXcmd.getValue());
        // Only the null check and logging run on the event thread. The value is read again inside
        // the task and parsed there.
        OThreadPoolExecutorFactory.getScheduledExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String value = oXcmd.getValue();
                XcmdInfo xcmdInfo = parseValue(value);
                // cdn and resourceId must both be non-empty, but md5 may still be null here and is
                // passed on as it is.
                if (xcmdInfo != null && !TextUtils.isEmpty(xcmdInfo.cdn) && !TextUtils.isEmpty(xcmdInfo.resourceId)) {
                    StringBuilder urlSb = new StringBuilder();
                    urlSb.append("https://").append(xcmdInfo.cdn).append("/").append(xcmdInfo.resourceId);
                    ConfigCenter.getInstance().updateIndex(urlSb.toString(), xcmdInfo.md5);
                }
            }
        });
    }

    /**
     * Returns null only for a null or empty value. Any other value yields an XcmdInfo, possibly
     * with every field null.
     */
    private XcmdInfo parseValue(String value) {
        XcmdInfo xcmdInfo = null;
        if (TextUtils.isEmpty(value)) {
            OLog.e(TAG, "parseValue value null");
        } else {
            // "&" has no special meaning as a regex, so this splits on the literal character, and
            // split drops trailing empty segments.
            String[] infos = value.split(XCMD_VALUE_SEPARATE);
            if (infos != null) {
                xcmdInfo = new XcmdInfo();
                for (String info : infos) {
                    if (info != null) {
                        // Takes everything after the first "=", so "md5=ab=c" yields "ab=c". A
                        // segment with no "=" gives indexOf -1, and the whole segment is kept.
                        String infoValue = info.substring(info.indexOf("=") + 1);
                        // Keys are matched by prefix, and a later segment with the same key
                        // overwrites an earlier one.
                        if (info.startsWith(XcmdInfo.XCMD_KEY_CDN)) {
                            xcmdInfo.cdn = infoValue;
                        } else if (info.startsWith(XcmdInfo.XCMD_KEY_MD5)) {
                            xcmdInfo.md5 = infoValue;
                        } else if (info.startsWith(XcmdInfo.XCMD_KEY_RESOURCEID)) {
                            xcmdInfo.resourceId = infoValue;
                        }
                    }
                }
            }
        }
        return xcmdInfo;
    }
}
