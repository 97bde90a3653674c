/*
 * Describes one downloadable update item parsed from server JSON: an app package, a lib, or a
 * numbered res pack. Sorting a list of these puts app first, then lib, then res1, res2 and so on.
 * The class also names each item's temp file. sendActionLog2CS reports a result code with the
 * version being replaced, but only when the init screen is in front.
 */
package com.ucweb.db.xlib.bean;

import android.app.Activity;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.tools.Log2CS;
import com.ucweb.db.xlib.tools.network.NetTools;
import com.ucweb.db.xlib.ui.activity.InitActivity;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadInfo implements Comparable<DownloadInfo> {
    /** 下载type: app包, lib包, res1包, ... */
    public String type;
    public String version;
    public int must;
    public long size;
    public String url;
    public String md5;

    // 针对与资源类型的下载信息
    /*** 下载资源的Md5 */
    public String targetMd5 = null;
    public long targetSize = 0;

    /**
     * A JSONException stops parsing at the first missing or mistyped key, leaving later fields
     * null or 0. md5 values are lowercased so that comparisons ignore hex case.
     */
    public DownloadInfo(JSONObject jsonObject) {
        netJson = jsonObject;
        try {
            url = netJson.getString("url");
            version = netJson.getString("ver");
            must = netJson.getInt("must");
            size = netJson.getLong("size");
            type = netJson.getString("type");
            md5 = netJson.getString("md5").toLowerCase(Locale.ENGLISH);
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;
            // Only types beginning with "res" carry targetMd5 and targetSize.
            if (type.startsWith("res")) {
                targetMd5 = netJson.getString("targetMd5").toLowerCase(Locale.ENGLISH);
                targetSize = netJson.getLong("targetSize");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject netJson;

    public JSONObject getNetJson() {
        return netJson;
    }

    /**
     * True whenever md5 and targetMd5 differ. That includes every non-res item, because its
     * targetMd5 stays null.
     */
    public boolean isResPatch() {
        return !md5.equals(targetMd5);
    }

    public boolean isApp() {
        return "app".equals(type);
    }

    /**
     * 是否下载sdk so库
     */
    public boolean isSO() {
        return "lib".equals(type);
    }

    public boolean isRes() {
        return type.startsWith("res");
    }

    /**
     * 下载顺序: app, lib, res1, res2, ...
     */
    public Integer getOrder() {
        // "app" gives -1, "lib" gives 0, and "resN" gives N (for example, "res2" gives 2). Any
        // other type also gives -1, and a bare "res" makes parseInt throw.
        Integer order = -1;
        if (isApp())
            order = -1;
        else if (isSO())
            order = 0;
        else if (isRes())
            order = Integer.parseInt(type.replace("res", ""));
        return order;
    }

    @Override
    public int compareTo(DownloadInfo another) {
        return getOrder().compareTo(another.getOrder());
    }

    /**
     * 获取下载文件名
     */
    public String getDlFileName() {
        // For example, version "1.2" gives the name NetTools takes from the URL followed by
        // "_1.2.tmp".
        return NetTools.getFileNameFromUrl(url) + "_" + version + ".tmp";
    }

    /**
     * 发送下载统计
     */
    public void sendActionLog2CS(int code) {
        Activity curActivity = AppManager.getAppManager().getCurActivity();
        if (curActivity instanceof InitActivity) {
            try {
                InitActivity initActivity = (InitActivity) curActivity;
                String oldVersion = "0";
                if (isRes()) {
                    List<String> resVersionList = initActivity.getUpdateAssetManager().getUpdateParameterInfo().resVersionList;
                    // Res orders start at 1, so res1 reads index 0 of the old version list; any
                    // exception here skips the log.
                    oldVersion = resVersionList.get(getOrder() - 1);
                }
                if (isApp()) {
                    oldVersion = AppManager.getAppManager().getPlatformInfo().getVersion();
                }
                if (isSO()) {
                    oldVersion = AppManager.getAppManager().getSoLibVersion();
                }
                Log2CS log2cs = new Log2CS(code, oldVersion, version, type);
                log2cs.sendLog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
