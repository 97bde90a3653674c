/*
 * Stand-in for the security SDK's static data store (com.taobao.securityjni.StaticDataStore), which holds the app
 * keys. Here the key of each index comes from a setting: the system property "securityguard.appkey.<index>".
 */
package com.taobao.securityjni;

import android.content.ContextWrapper;

import com.taobao.securityjni.tools.DataContext;

public class StaticDataStore {

    public StaticDataStore(ContextWrapper context) {
    }

    /** The app key stored at the context's index, or null when none is set. */
    public String getAppKey(DataContext dataContext) {
        if (dataContext == null) {
            return null;
        }
        return System.getProperty("securityguard.appkey." + dataContext.index);
    }
}
