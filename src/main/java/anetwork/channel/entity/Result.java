package anetwork.channel.entity;

import java.util.List;
import java.util.Map;

/**
 * The outcome of one HTTP exchange, with what the caller should do next.
 */
public class Result {
    public int httpCode;
    public byte[] out;
    public Map<String, List<String>> header;
    public boolean needRedirect;
    public boolean needRetry;
    /**
     * Set only together with needRetry, when the failed exchange went to an HTTP-DNS address.
     */
    public boolean forceRetry;
}
