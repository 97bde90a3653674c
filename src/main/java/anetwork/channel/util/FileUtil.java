package anetwork.channel.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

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
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            TBSdkLog.w(TAG, "[byteToFile] " + file, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** The file's bytes; null for a null or unreadable file. */
    public static byte[] filetoByte(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            TBSdkLog.w(TAG, "[filetoByte] " + file, e);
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
