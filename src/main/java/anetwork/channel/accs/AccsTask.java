/*
 * Runs one ACCS request on a worker thread and routes the response either into a
 * SyncAccsTaskFuture (sync mode, chosen in the constructor) or to the inherited repeater (listener
 * mode). async picks the future, submits doRequest and arms a 20-second timeout; doRequest gets a
 * session, retrying once after 1000 ms, and sendRequest registers callbacks that record the
 * status, buffer or forward body chunks and end in onFinish. The isFinish flag is shared by the
 * callbacks, the retry and the timeout so they can decide which path completes the request, and
 * onFinish removes the timeout and delivers the final status.
 */
package anetwork.channel.accs;

import android.os.Handler;

import anet.channel.NoAvailStrategyException;
import anet.channel.NoNetworkException;
import anet.channel.RequestCb;
import anet.channel.Session;
import anet.channel.SessionCenter;

import anetwork.channel.Header;
import anetwork.channel.Response;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.aidl.adapter.ParcelableFutureResponse;
import anetwork.channel.anet.ErrorFutureResponse;
import anetwork.channel.anet.ResponseHelper;
import anetwork.channel.bytes.ByteArray;
import anetwork.channel.entity.RequestConfig;
import anetwork.channel.entity.Task;
import anetwork.channel.http.NetworkStatusHelper;
import anetwork.channel.task.DelayTaskMgr;
import anetwork.channel.util.ThreadPoolExecutorFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import mtopsdk.common.util.TBSdkLog;

public class AccsTask extends Task {
    private static final String TAG = "ANet.AServerTask";

    /*
     * compressed data
     */
    private boolean bGZip = false;

    /**
     * Created only when the response headers declare gzip; the compressed body is buffered here
     * and decompressed once the final chunk arrives.
     */
    private ByteArrayOutputStream gzipStream = null;

    /**
     * Trace sink opened on the first chunk; each handled chunk is copied into it and it is
     * concluded when the body ends.
     */
    private ByteArrayOutputStream traceStream = null;

    /**
     * Number of chunks handled so far; 0 means no body data yet, which triggers the first-chunk
     * statistics.
     */
    private int dataChunkIndex = 0;

    /**
     * Body length parsed from the response headers and passed to the repeater with each
     * uncompressed chunk.
     */
    private int contentLength = 0;

    /**
     * Sum of chunk lengths as received, so for gzip bodies it counts compressed bytes.
     */
    private int dataReceived = 0;

    /**
     * Latest status: a negative code set by tryGetSession, or the HTTP code from onResponseCode;
     * reported by onFinish when retries run out or the body ends.
     */
    private int statusCode = 0;

    /**
     * Assigned in async before the worker is submitted; in sync mode the callbacks cast it to
     * SyncAccsTaskFuture.
     */
    private Future<Response> futureResponse = null;

    /**
     * Shared completion flag; paths that use getAndSet(true) claim completion, so only the first
     * of them goes on to finish the request.
     */
    private AtomicBoolean isFinish = new AtomicBoolean(false);

    /**
     * Future of the current doRequest attempt; replaced on retry so the timeout cancels the newest
     * attempt.
     */
    private Future<?> taskFuture;

    private anetwork.channel.task.Task timeoutTask;

    /**
     * Post-decremented in doRequest: the first failure sees 1 > 0 and retries, the second sees 0 >
     * 0 and finishes the task.
     */
    private int maxRetryTimes = 1;//网络失败的时候尝试建连的次数

    /**
     * True when results are gathered in a SyncAccsTaskFuture instead of being pushed through the
     * repeater.
     */
    private boolean isSync = false;

    /**
     * 序列号
     */
    private final String seqNum;

    public AccsTask(RequestConfig conf, ParcelableObject cookie, Handler handler,
                    ParcelableNetworkListener listener) {
        super(conf, cookie, handler, listener);
        // The same sequence number tags this task's log lines, statistics and repeater.
        seqNum = appendSeqNo(conf.getSeqNo(), "AServerTask");
        statistcs.setSeqNo(seqNum);
        repeater.setSeqNo(seqNum);
        // If getListenerState throws, the exception is swallowed and isSync stays false, so
        // listener mode is used.
        try {
            // 未设置listener参数 或者 listener的返回参数为0时 isSync为true
            if (listener == null || ((listener.getListenerState() & 0x1f) == 0)) {
                isSync = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 启动异步任务，返回异步任务future
     */
    public ParcelableFuture async() {
        if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
            TBSdkLog.i(TAG, seqNum, "[async] AServer request. Url=" + config.getOrigUrl().toString());
        }

        // With no network, no worker or timeout is started and the error future carries code -2 at
        // once.
        if (!NetworkStatusHelper.isNetworkAvailable()) {
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
                TBSdkLog.i(TAG, seqNum, "[async]network unavailable " + NetworkStatusHelper.getNetworkDetail());
            }
            futureResponse = new ErrorFutureResponse(-2, repeater, statistcs);
        } else {
            // futureResponse is assigned before the worker is submitted, since the callbacks cast
            // it when in sync mode.
            if (isSync) {
                futureResponse = new SyncAccsTaskFuture(this);
            } else {
                futureResponse = new AccsTaskFuture(this);
            }
            // The timeout is armed right after submission, so its 20 seconds also cover the
            // session lookup and any retry.
            taskFuture = ThreadPoolExecutorFactory.getNonBlockingThreadPoolExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    doRequest();
                }
            });
            commitTimeoutTask();
        }
        return new ParcelableFutureResponse(futureResponse);
    }

    private void doRequest() {
        // Runs again on each retry, since every attempt re-enters doRequest.
        statistcs.onStarted();
        Session session = tryGetSession();
        if (session == null) {
            // 网络失败重试
            if (maxRetryTimes-- > 0) {
                // Waits 1000 ms before retrying. The resubmitted attempt replaces taskFuture, so a
                // timeout cancels the newest attempt; a task finished during the wait is not retried.
                DelayTaskMgr.sendTaskDelayed(new anetwork.channel.task.Task(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinish.get()) {
                            return;
                        }
                        taskFuture = ThreadPoolExecutorFactory.getNonBlockingThreadPoolExecutor().submit(new Runnable() {
                            @Override
                            public void run() {
                                doRequest();
                            }
                        });
                    }
                }), 1000L);
            } else if (!isFinish.get()) {
                // Retries are used up and nothing else finished the task, so it ends with the code
                // tryGetSession stored, e.g. -20 after a ConnectException.
                onFinish(statusCode);
            }
        } else {
            // Only the exact string GET maps to GET; any other value, including null or lower-case
            // get, is sent as POST.
            Session.Method method = "GET".equals(config.getMethod()) ? Session.Method.GET : Session.Method.POST;
            Map<String, String> headerMap = new HashMap<String, String>();
            // Headers are flattened into a map, so a repeated header name keeps only its last
            // value.
            for (Header headerItem : config.getHeaders()) {
                headerMap.put(headerItem.getName(), headerItem.getValue());
            }
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
                TBSdkLog.i(TAG, seqNum, "[doRequest] request heads: " + headerMap.toString());
            }
            sendRequest(session, method, headerMap);
            TBSdkLog.i(TAG, seqNum, "[doRequest] send request. ");
        }
    }

    /**
     * 从accs的SessionCenter中获取session
     */
    private Session tryGetSession() {
        try {
            // Elapsed nanoseconds are divided by 1,000,000 for the debug log, e.g. 35,000,000 ns
            // logs 35.
            long start = System.nanoTime();
            // Blocks up to the configured connect timeout; each failure sets statusCode (-2 no
            // network, -22 timeout, -20 connect failure or no usable strategy, -23 anything else),
            // records it in statistics and returns null so doRequest can retry.
            Session session = SessionCenter.getInstance().getThrowsException(config.getOrigUrl().toString(),
                    config.getConnectTimeout());
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                TBSdkLog.d(TAG, seqNum, "[tryGetSession] get session cost: " + (System.nanoTime() - start) / 1000000L);
            }
            statistcs.onConnected();
            return session;
        } catch (NoNetworkException e) {
            statusCode = -2;
            statistcs.onException(statusCode, "NO NET", e);
            TBSdkLog.e(TAG, seqNum, "[tryGetSession]NO Network");
        } catch (TimeoutException e) {
            statusCode = -22;
            statistcs.onException(statusCode, "ACCS Timeout Exception", e);
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.ErrorEnable)) {
                TBSdkLog.e(TAG, seqNum, "[tryGetSession]ACCS TimeoutException" + NetworkStatusHelper.getNetworkDetail() + config.getOrigUrl(), e);
            }
        } catch (ConnectException e) {
            statusCode = -20;
            statistcs.onException(statusCode, "ACCS Connect Exception", e);
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.ErrorEnable)) {
                TBSdkLog.e(TAG, seqNum, "[tryGetSession]ACCS ConnectException " + NetworkStatusHelper.getNetworkDetail() + config.getOrigUrl(), e);
            }
        } catch (NoAvailStrategyException e) {
            statusCode = -20;
            statistcs.onException(statusCode, "ACCS No Available Strategy Exception", e);
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.ErrorEnable)) {
                TBSdkLog.e(TAG, seqNum, "[tryGetSession]no available strategy " + config.getOrigUrl(), e);
            }
        } catch (Exception e) {
            statusCode = -23;
            statistcs.onException(statusCode, "ACCS Exception", e);
            TBSdkLog.e(TAG, seqNum, "[tryGetSession]error happened", e);
        }
        return null;
    }

    private void sendRequest(Session session, Session.Method method, Map<String, String> headerMap) {
        if (session != null) {
            if (statistcs.isNeedTrace()) {
                statistcs.onTraceRequest(config, session.getIp(), String.valueOf(session.getPort()));
            }
            // These callbacks can run after the timeout or an error has already finished the task,
            // so each one checks isFinish before touching state.
            session.request(config.getOrigUrl(), method, headerMap, config.getRequestBody(), new RequestCb() {
                @Override
                public void onResponseCode(int code, Map<String, List<String>> header) {
                    if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
                        StringBuilder message = new StringBuilder("[onResponseCode]");
                        message.append("responseCode:").append(code);
                        if (header != null) {
                            message.append(", header:").append(header.toString());
                        }
                        TBSdkLog.i(TAG, seqNum, message.toString());
                    }
                    if (!isFinish.get()) {
                        try {
                            ResponseHelper.storeCookies(config.getOrigUrl().toString(), header, seqNum);
                            statusCode = code;
                            // Sync mode keeps the headers in the future for the final
                            // NetworkResponse; listener mode forwards them through the repeater.
                            if (isSync) {
                                ((SyncAccsTaskFuture) futureResponse).setHeader(header);
                            } else {
                                repeater.onResponseCode(code, header);
                            }
                            statistcs.onResponseCode(code, header);
                            statistcs.onTraceResponse(code, header);
                            // Responses without a body finish here: 304, 204 and every 1xx code,
                            // e.g. 204 calls onFinish(204) while 200 falls through to set up gzip
                            // and content-length handling.
                            if (code != HttpURLConnection.HTTP_NOT_MODIFIED
                                    && code != HttpURLConnection.HTTP_NO_CONTENT
                                    && (code < 100 || code >= 200)) {
                                if (ResponseHelper.parseContentEncoding(header)) {
                                    bGZip = true;
                                    gzipStream = new ByteArrayOutputStream(1024);
                                }
                                // 解析content-length
                                contentLength = ResponseHelper.parseBodyLength(header);
                            } else {
                                onFinish(code);
                            }
                        } catch (Exception e) {
                            TBSdkLog.w(TAG, seqNum, "[onResponseCode] error.", e);
                            statistcs.onException(-21, "ACCS OnResponse Error", e);
                            // Any failure while handling headers ends the task with -21.
                            onFinish(-21);
                        }
                    }
                }

                @Override
                public void onDataReceive(byte[] data, long length, boolean isFinished) {
                    if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                        TBSdkLog.d(TAG, seqNum, "[onDataReceive] fin=" + isFinished + ", data:" + new String(data, 0, (int) length));
                    }
                    // Non-final chunks are handled only while the task is unfinished; a final
                    // chunk passes here but must then win getAndSet(true), so it is handled at
                    // most once and dropped if a timeout or error finished the task first.
                    if (isFinished || !isFinish.get()) {
                        if (!isFinished || !isFinish.getAndSet(true)) {
                            try {
                                // First chunk: record first-byte statistics and open the trace
                                // stream.
                                if (dataChunkIndex == 0) {
                                    statistcs.onDataFirstReceived();
                                    traceStream = statistcs.createResponseTraceStream();
                                }
                                // The long length is narrowed to int and bounds how much of data
                                // is used.
                                int len = (int) length;
                                dataChunkIndex++;
                                dataReceived += len;

                                if (bGZip) { // GZip
                                    //全部数据接收完成后才能解压返回
                                    gzipStream.write(data, 0, len);
                                } else { // NON GZIP
                                    // 同步模式
                                    if (isSync) {
                                        ((SyncAccsTaskFuture) futureResponse).writeData(data, len);
                                    } else {// repeater模式
                                        // Uncompressed chunks go out immediately with the header
                                        // length as the total; gzip chunks reach no consumer until
                                        // the body is complete.
                                        repeater.onDataReceiveSize(dataChunkIndex, contentLength, new ByteArray(data, len));
                                    }
                                }
                                statistcs.traceResponseData(traceStream, data, len);

                                if (isFinished) {
                                    if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
                                        TBSdkLog.i(TAG, seqNum, "[onDataReceive] all data receive. length=" + dataReceived);
                                    }
                                    if (bGZip) {
                                        // The whole compressed body is decompressed in one step
                                        // and delivered as a single block, reporting its
                                        // decompressed length as the size.
                                        data = ResponseHelper.unGZip(gzipStream.toByteArray());
                                        // 同步模式
                                        if (isSync) {
                                            ((SyncAccsTaskFuture) futureResponse).writeData(data, data.length);
                                        } else {// repeater模式
                                            repeater.onDataReceiveSize(dataChunkIndex, data.length, new ByteArray(data));
                                        }

                                        try {
                                            gzipStream.close();
                                        } catch (IOException e) {
                                            // do nothing
                                        }
                                    }
                                    statistcs.onDataFinished(dataReceived);
                                    statistcs.concludeTraceResponse(traceStream);
                                    // statusCode still holds the HTTP code stored by
                                    // onResponseCode.
                                    onFinish(statusCode);
                                }
                            } catch (Exception e) {
                                TBSdkLog.w(TAG, seqNum, "[onDataReceive] error.", e);
                                statistcs.onException(-21, "ACCS Receive Data Error", e);
                                // A failure while handling a chunk ends the task with -21.
                                onFinish(-21);
                            }
                        }
                    }
                }

                @Override
                public void onException(int errorId, String detail) {
                    if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.WarnEnable)) {
                        TBSdkLog.w(TAG, seqNum, "[onException] errorId:" + errorId + " detail:" + detail);
                    }
                    // The original errorId is kept only in statistics; the request itself finishes
                    // with -21.
                    if (!isFinish.getAndSet(true)) {
                        statistcs.onException(errorId, String.format("ACCS Exception Detail: %s", detail), null);
                        onFinish(-21);
                    }
                }
            });
        }
    }

    /**
     * 提交网络请求超时task，超时20秒
     */
    private void commitTimeoutTask() {
        // Arms the timeout with a 20000 ms delay; onFinish removes it from DelayTaskMgr if the
        // request ends first.
        timeoutTask = new anetwork.channel.task.Task(new Runnable() {
            @Override
            public void run() {
                // Acts only if nothing else claimed completion: the current attempt is cancelled
                // with interruption and the request finishes with -22.
                if (!isFinish.getAndSet(true)) {
                    TBSdkLog.i(TAG, seqNum, "[commitTimeoutTask]time out");
                    if (taskFuture != null) {
                        taskFuture.cancel(true);
                    }
                    onFinish(-22);
                }
            }
        });
        DelayTaskMgr.sendTaskDelayed(timeoutTask, 20000L);
    }

    /**
     * Request finish
     */
    void onFinish(int statusCode) {
        // Sets the flag without checking it, so each caller decides whether finishing is allowed.
        isFinish.set(true);
        if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
            TBSdkLog.i(TAG, seqNum, "[onFinish] statusCode: " + statusCode);
        }
        DelayTaskMgr.removeTask(timeoutTask);
        // One finish event feeds statistics and, in listener mode, the repeater.
        DefaultFinishEvent finishEvent = new DefaultFinishEvent(statusCode, statistcs.getStatisticData());

        statistcs.onFinish(finishEvent, false);
        // In sync mode the code is stored before the future's onFinish releases its latch, so the
        // waiting get sees it.
        if (isSync) {
            ((SyncAccsTaskFuture) futureResponse).setHttpCode(statusCode);
            ((SyncAccsTaskFuture) futureResponse).onFinish(statistcs.getStatisticData());
        } else {
            repeater.onFinish(finishEvent);
        }
    }
}
