/*
 * Reads and writes whole files as byte arrays. Both methods report problems through their return
 * value, false or null, instead of throwing, log IO errors as warnings, and close the stream in
 * finally while ignoring close failures.
 */
package anetwork.channel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import anet.channel.util.HttpUtil;
import mtopsdk.common.util.TBSdkLog;

public class FileUtil {
    private static final String TAG = "ANet.FileUtil";

    /** Writes the bytes to the file, replacing it; false for a null file or data, or on failure. */
    public static boolean byteToFile(byte[] data, File file) {
        if (data == null || file == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so old contents are replaced, not
            // appended to.
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            TBSdkLog.w(TAG, "[byteToFile] " + file, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    // A failed close is ignored, and the result already decided stands.
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** The file's bytes; null for a null or unreadable file. */
    public static byte[] filetoByte(File file) {
        // isFile is false for a missing path or a directory, so both give null without opening a
        // stream.
        if (file == null || !file.isFile()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return HttpUtil.readAll(in);
        } catch (IOException e) {
            TBSdkLog.w(TAG, "[filetoByte] " + file, e);
            // An IOException during open or read gives null, never a partial array.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
