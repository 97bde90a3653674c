/*
 * Keeps one process-wide instance whose init stores the application context, app name, version and
 * server base URL, which the getters expose to the rest of the SDK. getNgdid first asks
 * NgdidStorage for a kept value. When that is empty, it sends a request through NgdidRequester
 * with the context from init, so init must come first. On a usable answer it saves the ngdid
 * before passing it to the listener.
 */
package com.brivovia.base.ngdid;

import android.content.Context;
import android.text.TextUtils;

import com.brivovia.base.common.http.JsonResponseHandler;

import org.json.JSONObject;

/**
 * Entry point of the NGDID SDK: gives the device's ngdid, from storage when one is kept, else from the
 * server's generate request, which is then saved.
 */
public class NGDIDGenerator {
    private static volatile NGDIDGenerator instance;
    private Context context;
    private String appName;
    private String appVer;
    private String serverBaseUrl;

    public interface NgdidListener {
        void onNgdid(String ngdid);

        void onError(int errorCode, String errorMsg);
    }

    public static NGDIDGenerator getInstance() {
        // Double-checked locking: the volatile field makes a fully built instance visible to other
        // threads, and the second check keeps two threads that both saw null from each creating
        // one.
        if (instance == null) {
            synchronized (NGDIDGenerator.class) {
                if (instance == null) {
                    instance = new NGDIDGenerator();
                }
            }
        }
        return instance;
    }

    /**
     * @param serverBaseUrl the device-id server, e.g. http://host:port
     */
    public void init(Context context, String appName, String appVer, String serverBaseUrl) {
        // The application context outlives any activity that is passed in, so the singleton keeps
        // no activity alive.
        this.context = context.getApplicationContext();
        this.appName = appName;
        this.appVer = appVer;
        this.serverBaseUrl = serverBaseUrl;
    }

    public Context getContext() {
        return context;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVer() {
        return appVer;
    }

    public String getServerBaseUrl() {
        return serverBaseUrl;
    }

    /**
     * Answers at once with a kept ngdid; otherwise asks the server and answers from the request's thread.
     */
    public void getNgdid(final NgdidListener listener) {
        String ngdid = NgdidStorage.getInstance().loadNgdid();
        if (!TextUtils.isEmpty(ngdid)) {
            listener.onNgdid(ngdid);
            return;
        }
        new NgdidRequester().requestNgdid(context, new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, int statusCode, String message) {
                JSONObject data = response.optJSONObject("data");
                // The ngdid is read from response.data.ngdid. A missing data object or an empty
                // value is reported through onError with the HTTP status code, and nothing is
                // saved.
                String generated = data == null ? "" : data.optString("ngdid");
                if (TextUtils.isEmpty(generated)) {
                    listener.onError(statusCode, "No ngdid in the answer: " + message);
                    return;
                }
                NgdidStorage.getInstance().saveNgdid(generated);
                listener.onNgdid(generated);
            }

            @Override
            public void onFailure(JSONObject errorResponse, int statusCode, String errorMsg, Throwable error) {
                listener.onError(statusCode, errorMsg);
            }
        });
    }
}
