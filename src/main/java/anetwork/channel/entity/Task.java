package anetwork.channel.entity;

import android.os.Handler;

import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.statist.Statistics;

/**
 * Base of the request tasks: the request's settings, its statistics and the repeater to its
 * listener.
 */
public abstract class Task {
    protected RequestConfig config;
    protected Statistics statistcs;
    protected Repeater repeater;

    /**
     * Each task gets its own Statistics and Repeater, built from the arguments given here.
     */
    public Task(RequestConfig config, ParcelableObject context, Handler handler, ParcelableNetworkListener listener) {
        this.config = config;
        // Built from the same config the task runs, so its record describes this request.
        this.statistcs = new Statistics(config);
        this.repeater = new Repeater(listener, handler, context);
    }

    /** "seqNo-tag", e.g. "ANet7-HttpTask". */
    protected String appendSeqNo(String seqNo, String tag) {
        return seqNo + "-" + tag;
    }
}
