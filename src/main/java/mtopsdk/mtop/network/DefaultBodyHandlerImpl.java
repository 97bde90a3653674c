package mtopsdk.mtop.network;

import anetwork.channel.IBodyHandler;

/**
 * Hands out a byte array as a request body, one buffer at a time.
 */
public class DefaultBodyHandlerImpl implements IBodyHandler {
    private final byte[] data;
    private int offset = 0;

    public DefaultBodyHandlerImpl(byte[] data) {
        // Null data becomes an empty array, so isCompleted is true from the start.
        this.data = data == null ? new byte[0] : data;
    }

    @Override
    public int read(byte[] buffer) {
        if (buffer == null || isCompleted()) {
            // Returns 0 both for a null buffer and after the end; isCompleted tells the two apart.
            return 0;
        }
        // Copies at most the bytes left: 10 bytes through a 4-byte buffer read 4, 4, 2, then 0.
        int len = Math.min(buffer.length, data.length - offset);
        System.arraycopy(data, offset, buffer, 0, len);
        offset += len;
        return len;
    }

    @Override
    public boolean isCompleted() {
        return offset >= data.length;
    }
}
