package anetwork.channel.bytes;

/**
 * A piece of body: the first length bytes of buffer.
 */
public class ByteArray {
    private final byte[] buffer;
    private final int length;

    /**
     * length is not checked against the buffer.
     */
    public ByteArray(byte[] buffer, int length) {
        this.buffer = buffer;
        this.length = length;
    }

    public ByteArray(byte[] buffer) {
        this(buffer, buffer == null ? 0 : buffer.length);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getDataLength() {
        return length;
    }

    /** The bytes of this piece, copied when the buffer is longer. */
    public byte[] toBytes() {
        // When length equals the buffer length, the same array is returned, not a copy. Otherwise
        // e.g. an 8-byte buffer with length 5 gives a new 5-byte array.
        if (buffer == null || length == buffer.length) {
            return buffer;
        }
        byte[] copy = new byte[length];
        System.arraycopy(buffer, 0, copy, 0, length);
        return copy;
    }
}
