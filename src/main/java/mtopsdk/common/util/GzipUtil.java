package mtopsdk.common.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {

    /**
     * Returns the gzipped bytes, or null when the input is empty or compression fails.
     */
    public static byte[] gzip(byte[] data) {
        // Empty input gives null, not an empty gzip stream, so callers must check for null.
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            gos.write(data);
            // close() writes the gzip trailer and must come before toByteArray().
            gos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            TBSdkLog.e("mtopsdk.GzipUtil", "gzip error", e);
            return null;
        }
    }
}
