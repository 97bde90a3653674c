package com.brivovia.base.common.http;

/**
 * Receives the outcome of a request sent by {@link AsyncHttpClient}: the status code and the raw response body.
 */
public interface ResponseHandlerInterface {

    /**
     * Called with the answer's status code and raw body; JsonResponseHandler reads a null body as
     * empty.
     */
    void sendSuccessMessage(int statusCode, byte[] responseBody);

    /**
     * @param statusCode HTTP status, or a negative code when no answer came
     * @param responseBody the error body, may be null
     */
    void sendFailureMessage(int statusCode, byte[] responseBody, Throwable error);
}
