/*
 * Holds one request and response pair for tracing and renders it as text. The byte bodies are
 * decoded as UTF-8 only inside toString, so the fields keep the raw bytes that TraceUtils passes
 * on.
 */
package anetwork.channel.trace;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class TraceRecord implements Serializable {

    private static final long       serialVersionUID = -1154392029504559525L;
    public String                   url;
    public int                      statusCode;
    public Map<String, List<String>> requestHeaders;
    public Map<String, List<String>> responseHeaders;
    public byte[]                   requestBody;
    public byte[]                   responseBody;
    /**
     * Defaults to true, so TraceUtils.isNeedTrace is decided by the global trace switch alone
     * unless a caller sets this to false.
     */
    public boolean isMatchHost = true;

    @Override
    public String toString() {
        // Each body stays null when it is absent or cannot be decoded, and then prints as "null".
        // A failing decode never stops the rest of the string from being built.
        String requestBodyStr = null;
        String responseBodyStr = null;
        try{
            if(requestBody != null){
                requestBodyStr = new String(requestBody, "utf-8");
            }
        }catch(Throwable e){
            // ignore
        }
        try{
            if(responseBody != null){
                responseBodyStr = new String(responseBody, "utf-8");
            }
        }catch(Throwable e){
            // ignore
        }
        StringBuilder builder = new StringBuilder("TraceRecord [");
        
        builder.append(" url=").append(url);
        builder.append(", requestHeaders=").append(requestHeaders);
        builder.append(", requestBody=").append(requestBodyStr);
        builder.append(", statusCode=").append(statusCode);
        builder.append(", responseHeaders=").append(responseHeaders);
        builder.append(", responseBody=").append(responseBodyStr);
        builder.append("]");
        return builder.toString();
    }
}
