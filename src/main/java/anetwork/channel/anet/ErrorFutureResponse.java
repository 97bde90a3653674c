/*
 * The whole outcome is settled in the constructor. It builds the NetworkResponse, finishes the
 * statistics, then tells the repeater, which reports to Monitor and the listener. The Future
 * methods only read that fixed state and never block.
 */
package anetwork.channel.anet;

import anetwork.channel.Response;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.entity.Repeater;
import anetwork.channel.statist.Statistics;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A request that ends before it is sent (e.g. -2, no network): it finishes at once with its code.
 */
public class ErrorFutureResponse implements Future<Response> {
    private final NetworkResponse response;

    public ErrorFutureResponse(int code, Repeater repeater, Statistics statistcs) {
        response = new NetworkResponse(code);
        // Without statistics, the response and the finish event carry null statistic data.
        response.setStatisticData(statistcs == null ? null : statistcs.getStatisticData());
        DefaultFinishEvent event = new DefaultFinishEvent(code, response.getStatisticData());
        if (statistcs != null) {
            statistcs.onFinish(event, true);
        }
        if (repeater != null) {
            repeater.onFinish(event);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The request has already ended, so cancelling always fails and isCancelled stays false.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public Response get() {
        return response;
    }

    @Override
    public Response get(long timeout, TimeUnit unit) {
        // The timeout is ignored, since the response exists from construction.
        return response;
    }
}
