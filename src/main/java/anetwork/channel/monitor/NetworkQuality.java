/*
 * Accumulates per-protocol request counts, the shortest and longest oneWayTime_AEngine of
 * successful requests, and a running integer mean of their totalSize, logging the whole summary
 * after each update.
 */
package anetwork.channel.monitor;

import anetwork.channel.entity.ConnTypeEnum;
import anetwork.channel.statist.StatisticData;

import mtopsdk.common.util.TBSdkLog;

public class NetworkQuality {
    private static final String TAG = "ANet.NetworkQuality";
    ConnTypeEnum connType;
    public long mCallTime;
    public long mFailedTime;
    public long mSuccessTime;
    /**
     * Starts at Long.MAX_VALUE so the first success always replaces it; it stays at that value
     * until a success is recorded.
     */
    public long mShortestTime = Long.MAX_VALUE;
    public long mLongestTime = 0;
    public long mAverageSpeed;

    public NetworkQuality(ConnTypeEnum connType) {
        this.connType = connType;
    }

    public void update(StatisticData statData) {
        mCallTime++;
        if (statData.isRequestSuccess) {
            mSuccessTime++;
            long costTime = statData.oneWayTime_AEngine;
            if (mShortestTime > costTime) {
                mShortestTime = costTime;
            }
            if (mLongestTime < costTime) {
                mLongestTime = costTime;
            }
            // Incremental mean: new = ((n-1)*old + size)/n, truncated each step; e.g. old 100
            // after 2 successes and a third size of 130 gives (200+130)/3 = 110. n is at least 1
            // here, so there is no division by zero.
            mAverageSpeed = (((mSuccessTime - 1) * mAverageSpeed) + statData.totalSize)
                    / (mSuccessTime);
        } else {
            mFailedTime++;
        }
        TBSdkLog.i(TAG, this + "");
    }

    @Override
    public String toString() {
        return "协议 :" + connType + "  调用数  :" + mCallTime + "  成功数  :"
                + mSuccessTime + "  失败数  :" + mFailedTime + "  最短时间="
                + mShortestTime + "  最长时间  :" + mLongestTime + "  平均速度:"
                + mAverageSpeed;
    }
}
