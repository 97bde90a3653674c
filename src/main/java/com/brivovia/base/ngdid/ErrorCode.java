package com.brivovia.base.ngdid;

/**
 * Error codes written to the log as "BE: code".
 */
class ErrorCode {
    // a device fact could not be read
    static final int BE_201 = 201;
    // the sd block device could not be probed
    static final int BE_202 = 202;
    // the ngdid could not be loaded from storage
    static final int BE_203 = 203;
    // the ngdid could not be saved to storage
    static final int BE_204 = 204;
}
