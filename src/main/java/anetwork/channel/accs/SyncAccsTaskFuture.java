/*
 * Collects a whole response for sync mode: AccsTask writes headers, body chunks and the status
 * code into it from its callbacks, then calls onFinish, which releases a one-count latch that
 * get(timeout, unit) waits on. Only the timed get is supported.
 */
package anetwork.channel.accs;

import anetwork.channel.Response;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.entity.Result;
import anetwork.channel.statist.StatisticData;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SyncAccsTaskFuture implements Future<Response> {
    private AccsTask accsTask;
    private boolean isCanceled;
    private CountDownLatch countDownLatch;
    private boolean isDone;
    private ByteArrayOutputStream bos;
    private Result result;
    private StatisticData statisticData;

    public SyncAccsTaskFuture(AccsTask task) {
        super();
        countDownLatch = new CountDownLatch(1);
        result = new Result();
        accsTask = task;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        accsTask.onFinish(-5);
        isCanceled = true;
        return true;
    }

    @Override
    public boolean isCancelled() {
        return isCanceled;
    }

    @Override
    public boolean isDone() {
        return isDone;
    }

    @Override
    public Response get() throws InterruptedException, ExecutionException {
        throw new RuntimeException("NOT SUPPORT!");
    }

    @Override
    public Response get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The await result is ignored, so when the wait runs out a response is still built from
        // whatever was collected instead of throwing TimeoutException.
        countDownLatch.await(timeout, unit);
        NetworkResponse rlt = new NetworkResponse(result.httpCode, result.out, result.header);
        rlt.setStatisticData(statisticData);
        return rlt;
    }

    public void setHttpCode(int code) {
        result.httpCode = code;
    }

    public void setHeader(Map<String, List<String>> header) {
        result.header = header;
    }

    public void writeData(byte[] data, int len) {
        // The buffer is created on the first write, so a response with no body leaves result.out
        // unset.
        if (bos == null) {
            bos = new ByteArrayOutputStream(1024);
        }
        bos.write(data, 0, len);
    }

    public void onFinish(StatisticData statisticData) {
        this.statisticData = statisticData;
        if (bos != null) {
            result.out = bos.toByteArray();
        }
        // The status code must already be set, because countDown wakes the waiting get.
        isDone = true;
        countDownLatch.countDown();
    }
}
