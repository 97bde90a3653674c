/*
 * Same shape as the arrival data, except that the last field is a statistics tag; the constructor
 * sets all four.
 */
package com.brivovia.base.swan.bean.databean;

/**
 * Data of the /report/msg/msgOp report.
 */
public class MsgOpRequestDataBean {
    private long appKey;
    private long msgId;
    private int type;
    private String statisticsTag;

    public MsgOpRequestDataBean(long appKey, long msgId, int type, String statisticsTag) {
        this.appKey = appKey;
        this.msgId = msgId;
        this.type = type;
        this.statisticsTag = statisticsTag;
    }
}
