/*
 * Stand-in for the TLog trace logger (com.taobao.tao.log.trace.TraceLog), which the network SDK
 * looks up by reflection: it keeps the records written to it in memory so that they can be read
 * back, and answers the colouring parameters set on it.
 */
package com.taobao.tao.log.trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TraceLog {
    private static final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
    private static final Map<String, String> eagleEyeParams = new HashMap<String, String>();

    public static synchronized void write(String category, Map<String, Object> data) {
        Map<String, Object> record = new HashMap<String, Object>(data);
        record.put("category", category);
        records.add(record);
    }

    public static synchronized List<Map<String, Object>> getRecords() {
        return new ArrayList<Map<String, Object>>(records);
    }

    public static synchronized void setEagleEyeParam(String key, String value) {
        eagleEyeParams.put(key, value);
    }

    public static synchronized Map<String, String> getEagleEyeParamsMap() {
        return new HashMap<String, String>(eagleEyeParams);
    }
}
