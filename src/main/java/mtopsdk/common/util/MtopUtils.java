/*
 * Saves and loads one object per file with Java serialisation. Saving swallows errors and returns
 * a flag, while loading throws to the caller.
 */
package mtopsdk.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MtopUtils {

    /**
     * Writes the object with Java serialisation to dir/fileName; false on any failure.
     */
    public static boolean writeObject(Serializable obj, File dir, String fileName) {
        ObjectOutputStream out = null;
        try {
            // The folder is created on demand, so the first save works in a fresh directory.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // An existing file of that name is truncated and overwritten.
            out = new ObjectOutputStream(new FileOutputStream(new File(dir, fileName)));
            out.writeObject(obj);
            return true;
        } catch (Exception e) {
            TBSdkLog.w("mtopsdk.MtopUtils", "[writeObject] error", e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static Object readObject(File dir, String fileName) throws Exception {
        // A missing file throws FileNotFoundException here instead of returning null, so callers
        // must catch it.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, fileName)));
        try {
            return in.readObject();
        } finally {
            // The stream is closed even when readObject fails, for example on a
            // ClassNotFoundException.
            in.close();
        }
    }
}
