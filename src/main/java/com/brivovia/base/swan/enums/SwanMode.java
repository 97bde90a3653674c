/*
 * Enumerates the three current-mode values, TEST, PREVIEW and ONLINE, with no extra data.
 */
package com.brivovia.base.swan.enums;

/**
 * 当前的模式
 * 
 */
public enum SwanMode{
    TEST,PREVIEW,ONLINE
}
