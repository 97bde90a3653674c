/*
 * The constructor sets the app key, message id, type and tag; the class exposes no accessors.
 */
package com.brivovia.base.swan.bean.databean;

/**
 * Data of the /report/msg/msgArrive report.
 */
public class MsgArriveRequestDataBean {
    private long appKey;
    private long msgId;
    private int type;
    private String msgTag;

    public MsgArriveRequestDataBean(long appKey, long msgId, int type, String msgTag) {
        this.appKey = appKey;
        this.msgId = msgId;
        this.type = type;
        this.msgTag = msgTag;
    }
}
