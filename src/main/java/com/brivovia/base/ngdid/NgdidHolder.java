/*
 * Mutable holder for one NGDID string; null until setNgdid is called.
 */
package com.brivovia.base.ngdid;

public class NgdidHolder {
    private String ngdid;

    public String getNgdid() {
        return ngdid;
    }

    public void setNgdid(String ngdid) {
        this.ngdid = ngdid;
    }
}
