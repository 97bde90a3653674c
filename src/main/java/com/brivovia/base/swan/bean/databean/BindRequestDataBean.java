/*
 * The constructor sets the app key, utdid and alias; the class has no getters or setters.
 */
package com.brivovia.base.swan.bean.databean;

/**
 * Data of the /report/user/setAlias report.
 */
public class BindRequestDataBean {
    private long appKey;
    private String utdid;
    private String alias;

    public BindRequestDataBean(long appKey, String utdid, String alias) {
        this.appKey = appKey;
        this.utdid = utdid;
        this.alias = alias;
    }
}
