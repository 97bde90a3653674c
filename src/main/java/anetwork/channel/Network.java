package anetwork.channel;

/**
 * Sends a request in process and waits for its response.
 */
public interface Network {
    Response syncSend(Request request, Object context);
}
