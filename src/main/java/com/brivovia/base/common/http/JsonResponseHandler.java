/*
 * Turns the raw bytes from AsyncHttpClient into JSONObject callbacks. A success body that parses
 * goes to onSuccess with its message field; one that does not parse becomes onFailure with a null
 * object. A failure body is parsed when possible, and its message, or else the error's text,
 * becomes errorMsg.
 */
package com.brivovia.base.common.http;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * Parses a response body as a JSON object and hands it to {@link #onSuccess} or {@link #onFailure}.
 * The servers answer {"code":..,"message":..,"data":{..}}; message is handed on with the object.
 */
public abstract class JsonResponseHandler implements ResponseHandlerInterface {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public abstract void onSuccess(JSONObject response, int statusCode, String message);

    public abstract void onFailure(JSONObject errorResponse, int statusCode, String errorMsg, Throwable error);

    @Override
    public void sendSuccessMessage(int statusCode, byte[] responseBody) {
        JSONObject response;
        try {
            // A null body becomes the empty string, which fails to parse and so goes to onFailure.
            response = new JSONObject(new String(responseBody == null ? new byte[0] : responseBody, UTF8));
        } catch (JSONException e) {
            onFailure(null, statusCode, "Response is not a JSON object.", e);
            return;
        }
        // optString gives "" when the message key is absent.
        onSuccess(response, statusCode, response.optString("message"));
    }

    @Override
    public void sendFailureMessage(int statusCode, byte[] responseBody, Throwable error) {
        JSONObject errorResponse = null;
        if (responseBody != null) {
            try {
                errorResponse = new JSONObject(new String(responseBody, UTF8));
            } catch (JSONException e) {
                // An unparsable error body leaves the object null, so the message comes from the
                // Throwable.
                errorResponse = null;
            }
        }
        String errorMsg = errorResponse != null ? errorResponse.optString("message") : null;
        // For a body {"code":1} with status 500, the message is "", so errorMsg becomes the
        // IOException's text naming status 500.
        if ((errorMsg == null || errorMsg.length() == 0) && error != null) {
            errorMsg = error.toString();
        }
        onFailure(errorResponse, statusCode, errorMsg, error);
    }
}
