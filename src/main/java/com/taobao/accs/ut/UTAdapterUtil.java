/*
 * Adapts event arguments to UTAdapter's six-argument commit and formats the same values as
 * readable text for logs. The int and map-less overloads all funnel into the String-and-Map
 * commit. That method flattens the map into "key=value" strings and swallows any Throwable. The
 * getCommitInfo overloads join the values into one "eventId=...;arg1=..." line.
 */
package com.taobao.accs.ut;

import com.taobao.accs.utl.ALog;

import java.util.Iterator;
import java.util.Map;

public class UTAdapterUtil {

    
    private static final String TAG = "UTAdapterUtil";

    
    private UTAdapterUtil() {
        // 空
    }

    public static void commit(String pageName, int eventId, int arg1, String arg2, String arg3) {
        commit(pageName, eventId, String.valueOf(arg1), arg2, arg3, null);
    }

    public static void commit(String pageName, int eventId, int arg1, String arg2, String arg3,
                              Map<String, String> args) {
        commit(pageName, eventId, String.valueOf(arg1), arg2, arg3, args);
    }

    public static void commit(String pageName, int eventId, String arg1, String arg2, String arg3) {
        commit(pageName, eventId, arg1, arg2, arg3, null);
    }

    public static void commit(String pageName, int eventId, String arg1, String arg2, String arg3,
                              Map<String, String> args) {
        try {
            UTAdapter.commit(pageName, eventId, arg1, arg2, arg3, mapToArray(args));
        } catch (Throwable ex) {
            ALog.d(TAG, "commit failed." + ex.toString());
        }
    }

    /**
     * A null or empty map yields an empty array, so the reflected call always gets a non-null
     * String[].
     */
    private static String[] mapToArray(Map<String, String> args) {
        String[] array;

        if (args == null || args.isEmpty()) {
            array = new String[0];
        } else {

            int len = args.size();

            array = new String[len];

            int i = 0;
            String key = null;
            String value = null;

            for (Iterator<Map.Entry<String, String>> it = args.entrySet().iterator(); it.hasNext(); i++) {
                Map.Entry<String, String> entry = it.next();
                key = entry.getKey();
                value = entry.getValue();

                // An entry with a null key still takes its slot as an empty string; a null value
                // prints as "null", e.g. {"a":"1"} gives "a=1".
                if (key == null) {
                    array[i] = "";
                } else {
                    array[i] = key + "=" + value;
                }
            }
        }
        return array;
    }

    public static String getCommitInfo(int eventId, String arg1, String arg2, String arg3) {
        // The String overload is picked for "", so e.g. (66001, "x", null, null) gives
        // "eventId=66001;arg1=x;arg2=null;arg3=null;args=".
        return getCommitInfo(eventId, arg1, arg2, arg3, "");
    }

    public static String getCommitInfo(int eventId, String arg1, String arg2, String arg3, Map<String, String> args) {
        StringBuilder sb = new StringBuilder();
        sb.append("eventId=").append(eventId);
        sb.append(";arg1=").append(arg1);
        sb.append(";arg2=").append(arg2);
        sb.append(";arg3=").append(arg3);
        if (args != null) {
            // The map is appended in its toString form, such as {k=v}.
            sb.append(";").append("args=").append(args.toString());
        }

        return sb.toString();
    }

    public static String getCommitInfo(int eventId, String arg1, String arg2, String arg3, String args) {
        StringBuilder sb = new StringBuilder();
        sb.append("eventId=").append(eventId);
        sb.append(";arg1=").append(arg1);
        sb.append(";arg2=").append(arg2);
        sb.append(";arg3=").append(arg3);
        if (args != null) {
            sb.append(";").append("args=").append(args);
        }

        return sb.toString();
    }

}
