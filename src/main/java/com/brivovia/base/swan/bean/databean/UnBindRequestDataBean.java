/*
 * Same fields as the alias-binding data (app key, utdid and alias), set once by the constructor.
 */
package com.brivovia.base.swan.bean.databean;

/**
 * Data of the /report/user/removeAlias report.
 */
public class UnBindRequestDataBean {
    private long appKey;
    private String utdid;
    private String alias;

    public UnBindRequestDataBean(long appKey, String utdid, String alias) {
        this.appKey = appKey;
        this.utdid = utdid;
        this.alias = alias;
    }
}
