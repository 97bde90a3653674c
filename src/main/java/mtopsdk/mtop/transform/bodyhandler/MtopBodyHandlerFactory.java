/*
 * Wraps request body bytes in a DefaultBodyHandlerImpl for the network channel, and returns null
 * when there is no body. The gzip variant compresses only when a positive threshold and a header
 * map are given and the body reaches that threshold. When compression succeeds it rewrites
 * content-length and content-encoding in the caller's header map so the headers match the
 * compressed bytes. When compression returns null it falls back to the raw body.
 */
package mtopsdk.mtop.transform.bodyhandler;

import anetwork.channel.IBodyHandler;

import java.util.Map;

import mtopsdk.common.util.GzipUtil;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.network.DefaultBodyHandlerImpl;

/**
 * Create and return a IBodyHandler instance.
 */
public class MtopBodyHandlerFactory {

    private static final String TAG = "mtopsdk.MtopBodyHandlerFactory";


    /**
     * Null and zero-length bodies both yield null, so callers must treat a null handler as meaning
     * no body.
     */
    public static IBodyHandler createBodyHandler(byte[] bodydata) {
        return (bodydata == null || bodydata.length == 0)? null: new DefaultBodyHandlerImpl(bodydata);
    }


    /**
     * Create Gzip BodyHandler and set the requstHeader.
     */
    public static IBodyHandler createGzipBodyHandler(byte[] bodydata, int gzipThreshold, Map<String, String> requestHeaders) {
        IBodyHandler handler = null;
        if (bodydata == null || bodydata.length == 0) {
            return handler;
        }
        int bodylength = bodydata.length;
        // Example: with a threshold of 1024, a 1024-byte body is compressed and a 1023-byte body
        // is sent unchanged; a threshold of 0 or less never compresses.
        if (gzipThreshold > 0 && requestHeaders != null && bodylength >= gzipThreshold) {
            byte[] gzippedBodyData = GzipUtil.gzip(bodydata);
            if (gzippedBodyData != null) {
                // reset requestContent-Length
                requestHeaders.put("content-length", String.valueOf(gzippedBodyData.length));
                // The header map is changed in place, so the caller's map must accept put calls.
                requestHeaders.put("content-encoding", "gzip");
                handler = new DefaultBodyHandlerImpl(gzippedBodyData);
                if(TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)){
                    TBSdkLog.d(TAG, "[createBodyHandler]" + "bodydata length=" + bodylength + ";gziped bodylength=" + gzippedBodyData.length);
                }
            } else {
                handler = new DefaultBodyHandlerImpl(bodydata);
                if(TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)){
                    TBSdkLog.d(TAG, "[createBodyHandler] gzip bodydata failed. ");
                }
            }
        } else {
            handler = new DefaultBodyHandlerImpl(bodydata);
        }
        return handler;
    }

}
