/*
 * Stand-in for the security SDK's data context (com.taobao.securityjni.tools.DataContext): which stored entry to use.
 */
package com.taobao.securityjni.tools;

public class DataContext {

    public int index;

    public Object extData;

    public DataContext(int index, Object extData) {
        this.index = index;
        this.extData = extData;
    }
}
