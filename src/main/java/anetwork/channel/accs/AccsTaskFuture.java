/*
 * Future returned in listener mode, where results reach the caller through the listener; only
 * cancellation works, while isDone and both get methods throw RuntimeException.
 */
package anetwork.channel.accs;

import anetwork.channel.Response;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AccsTaskFuture implements Future<Response> {
    private AccsTask accsTask;

    private boolean isCanceled;

    public AccsTaskFuture(AccsTask task) {
        accsTask = task;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Finishes the task with -5 and always reports success, even if the task had already
        // finished.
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
        throw new RuntimeException("NOT SUPPORT!");
    }

    @Override
    public Response get() throws InterruptedException, ExecutionException {
        throw new RuntimeException("NOT SUPPORT!");
    }

    @Override
    public Response get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        throw new RuntimeException("NOT SUPPORT!");
    }
}
