package com.taobao.accs.utl;

import com.taobao.accs.ut.UTAdapterUtil;

import java.util.Map;

/**
 * Commits ACCS statistics records to UT analytics (through UTAdapterUtil and UTAdapter).
 */
public class UTMini {

    /**
     * Built eagerly when the class loads.
     */
    private static final UTMini instance = new UTMini();

    public static UTMini getInstance() {
        return instance;
    }

    public void commitEvent(int eventId, String page, String arg1, String arg2, String arg3, Map<String, String> args) {
        // UTAdapterUtil takes the page before the event id.
        UTAdapterUtil.commit(page, eventId, arg1, arg2, arg3, args);
    }
}
