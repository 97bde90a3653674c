package anet.channel;

import java.util.List;
import java.util.Map;

/**
 * Receives the answer to one request sent on a Session.
 */
public interface RequestCb {
    void onResponseCode(int code, Map<String, List<String>> headers);

    /**
     * fin marks the last call for a request; length is the byte count of data.
     */
    void onDataReceive(byte[] data, long length, boolean fin);

    void onException(int errorCode, String detail);
}
