/*
 * post returns at once after queuing the exchange on a shared cached pool of daemon threads. The
 * worker opens an HttpURLConnection, writes the body as UTF-8 JSON, and reads the answer, taking
 * it from the error stream when the status is 400 or above. It then reports to the handler on that
 * same worker thread. A 2xx status goes to sendSuccessMessage. Any other status, or an
 * IOException, goes to sendFailureMessage, with status -1 if no response code was read.
 */
package com.brivovia.base.common.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends HTTP requests on a background thread and hands the answer to a {@link ResponseHandlerInterface}
 * on that thread.
 */
public class AsyncHttpClient {
    /**
     * Used as both the connect timeout and the read timeout, so each phase may take up to 15 s.
     */
    private static final int timeoutMs = 15000;
    private static final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "brivovia-http");
            // Daemon threads let the pool's idle workers end with the process.
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * POST a JSON text body to url.
     */
    public void post(Context context, final String url, final String body, final ResponseHandlerInterface responseHandler) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                sendRequest(url, body, responseHandler);
            }
        });
    }

    private static void sendRequest(String url, String body, ResponseHandlerInterface handler) {
        HttpURLConnection conn = null;
        // Stays -1 when the failure comes before a response code, for example on a refused
        // connection.
        int status = -1;
        // Stays null if reading fails, so a failure after the status still reports that status
        // with no body.
        byte[] answer = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            status = conn.getResponseCode();
            // For 4xx and 5xx, getInputStream would throw; getErrorStream gives the body instead,
            // possibly null, which readAll turns into null.
            InputStream in = status >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
            answer = readAll(in);
        } catch (IOException e) {
            if (handler != null) {
                // Runs before the finally block, so the handler is called while the connection is
                // still open.
                handler.sendFailureMessage(status, answer, e);
            }
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (handler == null) {
            return;
        }
        // Only 200 to 299 count as success; a 304, for example, reaches sendFailureMessage with
        // its body.
        if (status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_MULT_CHOICE) {
            handler.sendSuccessMessage(status, answer);
        } else {
            handler.sendFailureMessage(status, answer, new IOException("HTTP status " + status + " from " + url));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            // The stream is closed even when a read throws.
            in.close();
        }
    }
}
