/*
 * Wraps the native command entry of the JNICLibrary singleton in three typed calls. Each call
 * passes a fixed command code with int, string and object argument arrays, then casts the returned
 * Object to the type it expects. The Context given at construction is forwarded only by
 * checkStrings. runStringCommand and runBooleanCommand return null or false on empty input or on
 * any exception, while checkStrings lets SecException propagate.
 */
package com.taobao.wireless.security.adapter.command;

import android.content.Context;

import com.alibaba.wireless.security.open.SecException;
import com.taobao.wireless.security.adapter.JNICLibrary;
import com.taobao.wireless.security.adapter.common.ValidationUtils;

import java.util.HashSet;

public final class CommandAdapter {

    private Context	context;
    private JNICLibrary jniLibrary;

    public CommandAdapter(Context context) {
        this.jniLibrary = JNICLibrary.getInstance();
        this.context = context;
    }

    // 去掉空串和重复项后交给本地命令1503处理
    public final int checkStrings(String... values) throws SecException {
        // The HashSet drops duplicates, so the native side receives the values in set iteration
        // order rather than argument order.
        HashSet<String> hashSet = new HashSet<String>();
        // A null varargs array, or one with only empty strings, still reaches the native call,
        // with an empty array and count 0.
        if(values != null) {
            for(String value : values) {
                if(!ValidationUtils.hasEmpty(value)) {
                    hashSet.add(value);
                }
            }
        }
        String[] nonEmptyValues = new String[hashSet.size()];
        hashSet.toArray(nonEmptyValues);
        // The int array carries the count of distinct values, and the object array carries the
        // values and the context. The result is unboxed from Integer.
        return (Integer)jniLibrary.doCommandNative(1503, new int[]{nonEmptyValues.length}, null, null, new Object[]{nonEmptyValues, context});
    }

    // 执行本地命令1501，结果按UTF-8转为字符串
    public final String runStringCommand(String command, String password, int commandIndex) {
        // If either string is empty, the method returns null without calling native code.
        if(ValidationUtils.hasEmpty(command, password))
            return null;
        String result = null;
        try {
            // commandIndex is the only int argument, while command and password go in the string
            // array.
            byte[] bytes = (byte[]) jniLibrary.doCommandNative(1501,
                                                              new int[] { commandIndex },
                                                              new String[]{command, password},
                                                              null,
                                                              null);
            if (bytes != null) {
                result = new String(bytes, "UTF-8");
            }
        } catch (Exception e) {
        }
        // Null when the native call returned null or any exception was thrown, including a failed
        // cast to byte[].
        return result;
    }
    

    // 执行本地命令1502，失败时返回false
    public final boolean runBooleanCommand(String command) {
        // Stays false for empty input and whenever the native call or the Boolean cast throws.
        boolean result = false;
        if(ValidationUtils.hasEmpty(command))
            return result;
        try {
            result = (Boolean) jniLibrary.doCommandNative(1502,
                                                          null,
                                                          new String[] { command },
                                                          null,
                                                          null);
        } catch (Exception e) {
        }
        return result;
    }
}
