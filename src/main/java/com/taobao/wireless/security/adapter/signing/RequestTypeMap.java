package com.taobao.wireless.security.adapter.signing;

/**
 * Maps a request type (the index) to the type RequestSigner works with.
 */
final class RequestTypeMap {

    private RequestTypeMap() {
    }

    /**
     * Action type of each request type: the request type plus one, so that the native side gets the
     * request type back (RequestSigner sends actionType - 1). Request type 17 thus reaches the
     * INPUT+ATLAS form, 3 the crash report, 4 and 15 the AVMP forms, 7 INPUT+ENCRYPTEDKEY, 9 STR1/STR2.
     */
    static final class LocalType {
        /**
         * The index is the request type (0 to 18) and entry i holds i + 1, so request type 0 gives
         * 1. Request type 19 or above falls outside the table.
         */
        static final int[] TYPES = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
    }

    /**
     * AES type of each request type, which RequestSigner turns into an action type: as above the
     * request type plus one, except request type 0, which takes the INPUT+SEEDKEY form (action type 3);
     * 0 means the request type has no AES form.
     */
    static final class AesType {
        /**
         * Indexed like LocalType with 19 entries, so the two tables must grow together.
         */
        static final int[] TYPES = { 1, 4, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 6, 7 };
    }
}
