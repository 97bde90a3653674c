package com.taobao.accs.ut.statistics;

/**
 * A statistics record that commits itself to UT.
 */
public interface UTInterface {

    /**
     * Implementations send their own record to UT.
     */
    void commitUT();
}
