package anetwork.channel;

/**
 * Supplies a request body piece by piece: read fills the buffer and returns the bytes copied,
 * until isCompleted is true.
 */
public interface IBodyHandler {
    int read(byte[] buffer);

    boolean isCompleted();
}
