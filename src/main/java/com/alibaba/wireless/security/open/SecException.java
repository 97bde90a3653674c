package com.alibaba.wireless.security.open;

/**
 * Failure of a SecurityGuard call, with its numeric error code (601: invalid input, 606: the seed
 * key can't be resolved).
 */
public class SecException extends Exception {

    /**
     * Kept apart from the message so callers can branch on the code.
     */
    private final int errorCode;

    public SecException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
