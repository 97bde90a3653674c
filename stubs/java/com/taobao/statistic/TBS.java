/*
 * Stand-in for the UT analytics SDK's event entry (com.taobao.statistic.TBS and its nested Ext, which ACCS's
 * UTAdapter looks up by reflection). It uploads nothing: each committed event is logged and kept in memory, in order,
 * so that it can be read back.
 */
package com.taobao.statistic;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TBS {

    public static class Ext {

        private static final List<Object[]> events = new ArrayList<Object[]>();

        public static void commitEvent(String page, int eventId, Object arg1) {
            record(page, eventId, arg1, null, null, null);
        }

        public static void commitEvent(String page, int eventId, Object arg1, Object arg2, Object arg3, String... args) {
            record(page, eventId, arg1, arg2, arg3, args);
        }

        public static void commitEvent(int eventId, Object arg1, Object arg2, Object arg3) {
            record(null, eventId, arg1, arg2, arg3, null);
        }

        private static synchronized void record(String page, int eventId, Object arg1, Object arg2, Object arg3, String[] args) {
            Object[] event = { page, eventId, arg1, arg2, arg3, args };
            events.add(event);
            Log.i("TBS.Ext", "commitEvent " + page + " " + eventId + " " + arg1 + " " + arg2 + " " + arg3 + " "
                    + (args == null ? "" : Arrays.toString(args)));
        }

        /** The committed events, oldest first: page, eventId, arg1, arg2, arg3, String[] args. */
        public static synchronized List<Object[]> getEvents() {
            return new ArrayList<Object[]>(events);
        }
    }
}
